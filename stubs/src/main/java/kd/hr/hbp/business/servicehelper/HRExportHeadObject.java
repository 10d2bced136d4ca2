// Stands in for the platform class kd.hr.hbp.business.servicehelper.HRExportHeadObject.
package kd.hr.hbp.business.servicehelper;

/**
 * 导出文件的一列：数据键与列标题
 */
public class HRExportHeadObject {

    private final String key;

    private final String name;

    public HRExportHeadObject(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
