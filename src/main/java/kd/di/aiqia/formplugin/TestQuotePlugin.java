/*
 * Form plugin whose only hook, beforeBindData, passes straight to the base class.
 */
package kd.di.aiqia.formplugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class TestQuotePlugin extends AbstractFormPlugin {


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }
}
