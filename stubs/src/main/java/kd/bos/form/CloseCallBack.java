// Stand-in for the host platform (kd.bos API): whom to tell, under which action id, when a shown form closes.
package kd.bos.form;

public class CloseCallBack {

    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
