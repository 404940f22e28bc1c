// Stand-in for the host platform (kd.bos API): a form's view over one business object. Controls are made
// on first use, their kind told by their key; what the view shows is recorded for the host runner.
package kd.bos.mvc.form;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import standin.Recorder;

public class FormView implements IFormView {

    private final String pageId;
    private final DynamicObject dataEntity;
    private final Map<String, Control> controls = new LinkedHashMap<>();

    public FormView(String pageId, DynamicObject dataEntity) {
        this.pageId = pageId;
        this.dataEntity = dataEntity;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, FormView::create);
    }

    private static Control create(String key) {
        String k = key.toLowerCase();
        if (k.contains("iframe")) {
            return new IFrame(key);
        }
        if (k.startsWith("toolbar") || k.equals("tbmain")) {
            return new Toolbar(key);
        }
        if (k.startsWith("billlist")) {
            return new BillList(key);
        }
        return k.startsWith("button") || k.startsWith("btn") || k.startsWith("tb") ? new Button(key) : new BasedataEdit(key);
    }

    public Collection<Control> getControls() {
        return controls.values();
    }

    @Override
    public IDataModel getModel() {
        return new IDataModel() {
            public Object getValue(String key) {
                return dataEntity.get(key);
            }

            public void setValue(String key, Object value) {
                dataEntity.set(key, value);
            }

            public DynamicObject getDataEntity() {
                return dataEntity;
            }
        };
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void showErrorNotification(String message) {
        Recorder.add("error notification: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Recorder.add("success notification: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        Recorder.add("tip notification: " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Recorder.add("show form: " + parameter);
    }

    @Override
    public void invokeOperation(String operateKey) {
        // Only records the key in this stub. The platform's view runs the operation, which fires
        // the plug-ins' beforeDoOperation and afterDoOperation; neither happens here.
        Recorder.add("invoke operation: " + operateKey);
    }
}
