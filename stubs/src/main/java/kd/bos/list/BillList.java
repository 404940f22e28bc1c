// Stand-in for the host platform (kd.bos API): the list of a list form, with the rows the user ticked.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key) {
        super(key);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }
}
