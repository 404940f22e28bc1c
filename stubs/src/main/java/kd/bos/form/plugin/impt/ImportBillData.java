// Stand-in for the host platform (kd.bos API): one row of an import file, as JSON.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final JSONObject data;
    private final int dataIndex;

    public ImportBillData(JSONObject data, int dataIndex) {
        this.data = data;
        this.dataIndex = dataIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getDataIndex() {
        return dataIndex;
    }
}
