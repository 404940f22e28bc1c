/*
 * Form plugin that wires a base-data field and three buttons to itself and reacts to them.
 * registerListener must run first: it attaches this instance as the F7 listener of the "process"
 * field and as the click listener of buttonap, buttonap1 and buttonap2, so that beforeF7Select and
 * click receive events. Before the "process" lookup list opens, beforeF7Select narrows it to
 * statuses A, B and C and adds an extra list plugin. Clicking buttonap prints the current user's
 * phone to standard output. A private helper builds random float vectors of DIMENSION length.
 */
package kd.di.aiqia.formplugin;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Random;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class TestAiCallbackPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(TestAiCallbackPlugin.class);
    private static final String PROCESS = "process";


    private static final String HOST = "203.0.113.10";
    private static final int PORT = 19530;
    private static final String USER = "demo_user";
    private static final String PASSWORD = "<PASSWORD>";
    /**
     * Length of each vector built by generateVectors, so every vector holds 128 floats.
     */
    private static final int DIMENSION = 128;
    private static final String COLLECTION_NAME = "demo_collection_sf_v1";







    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The control key must match PROCESS, because beforeF7Select compares it against the
        // property name before acting.
        BasedataEdit process = this.getView().getControl("process");
        process.addBeforeF7SelectListener(this);


        Button buttonap = this.getView().getControl("buttonap");
        Button buttonap1 = this.getView().getControl("buttonap1");
        Button buttonap2 = this.getView().getControl("buttonap2");
        buttonap.addClickListener(this);
        buttonap1.addClickListener(this);
        buttonap2.addClickListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals("buttonap", source.getKey())) {
            // Filters on the logged-in user's id and selects only the phone field, so the single
            // bos_user_information record for that user is read from the cache.
            QFilter qFilter = new QFilter("id", "=", RequestContext.get().getCurrUserId());
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user_information", "phone", new QFilter[]{qFilter});
            String phone = dynamicObject.getString("phone");
            System.out.println(phone);

        } else if (StringUtils.equals("buttonap1", source.getKey())) {

        } else if (StringUtils.equals("buttonap2", source.getKey())) {

        }
    }



    /**
     * Builds two vectors of DIMENSION floats each, with every value in [0, 1) as Random.nextFloat
     * returns. getInstanceStrong throws NoSuchAlgorithmException when no strong algorithm is
     * available, which is why the method declares it.
     */
    private static List<List<Float>> generateVectors() throws NoSuchAlgorithmException {
        Random random = SecureRandom.getInstanceStrong();
        List<List<Float>> vectors = new ArrayList<>(1024);
        for (int i = 0; i < 2; i++) {
            List<Float> vector = new ArrayList<>(DIMENSION);
            for (int j = 0; j < DIMENSION; j++) {
                vector.add(random.nextFloat());
            }
            vectors.add(vector);
        }
        return vectors;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(PROCESS, propertyName)) {
            FormShowParameter fsp = beforeF7SelectEvent.getFormShowParameter();
            // Only list-style lookups receive the custom parameters below; any other show
            // parameter, or none at all, leaves the lookup unchanged.
            if (fsp == null || !(fsp instanceof ListShowParameter)) {
                return;
            }
            ListShowParameter lsp = (ListShowParameter) fsp;
            // The fixed A/B/C status filter is passed as its serialized string under
            // CustomListQFilter, so it travels with the show parameter together with the named
            // list plugin.
            QFilter filter = new QFilter("status", "in", new ArrayList<>(Arrays.asList("A", "B", "C")));
            lsp.addCustPlugin("kd.bos.ext.di.formplugin.SentenceShowListFormPlugin");
            lsp.setCustomParam("CustomListQFilter", filter.toSerializedString());
        }
    }



}
