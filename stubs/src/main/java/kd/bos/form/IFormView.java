// Stand-in for the host platform (kd.bos API): the view of an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    String getPageId();

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);

    void invokeOperation(String operateKey);
}
