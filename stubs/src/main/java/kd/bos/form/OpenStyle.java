// Stand-in for the host platform (kd.bos API): the style a form opens in.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
