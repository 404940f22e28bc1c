// Stand-in for the host platform (kd.bos API): the base of list form plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {
}
