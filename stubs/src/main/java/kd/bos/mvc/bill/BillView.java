// Stand-in for the host platform (kd.bos API): the view of a bill form.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

    public BillView(String pageId, DynamicObject dataEntity) {
        super(pageId, dataEntity);
    }
}
