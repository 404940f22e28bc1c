// Stand-in for the host platform (kd.bos API): what list form to show and how.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final List<String> custPlugins = new ArrayList<>();

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    @Override
    public String toString() {
        return super.toString() + " billFormId=" + billFormId + " lookUp=" + lookUp + " multiSelect=" + multiSelect
                + " filter=" + listFilterParameter.getFilter() + " custPlugins=" + custPlugins;
    }
}
