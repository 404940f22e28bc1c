// Stand-in for the host platform (kd.bos API): what form to show and how.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only records what is set; toString lists the settings, with the callback's action id, on one
 * line.
 */
public class FormShowParameter {

    private String formId;
    private String caption;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @Override
    public String toString() {
        return "form=" + formId + " caption=" + caption + " showType=" + openStyle.getShowType() + " customParams=" + customParams
                + " callback=" + (closeCallBack == null ? null : closeCallBack.getActionId());
    }
}
