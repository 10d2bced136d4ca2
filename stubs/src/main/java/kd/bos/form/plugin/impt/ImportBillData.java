// Stands in for the platform class kd.bos.form.plugin.impt.ImportBillData.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/**
 * One bill read from an import sheet: its data and the sheet rows it came from.
 */
public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;
    private final String sheetName;

    public ImportBillData(JSONObject data, int startIndex, int endIndex, String sheetName) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.sheetName = sheetName;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
