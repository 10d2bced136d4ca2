// Stands in for the platform class kd.hr.hbp.formplugin.web.imp.MultiEntityRowData.
package kd.hr.hbp.formplugin.web.imp;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One imported row of a multi-entity import: its sheet (main entity), option, row number and the object built from it.
 */
public class MultiEntityRowData {

    private final String mainEntity;
    private final String optionCode;
    private final int rownum;
    private final DynamicObject opEntity;

    public MultiEntityRowData(String mainEntity, String optionCode, int rownum, DynamicObject opEntity) {
        this.mainEntity = mainEntity;
        this.optionCode = optionCode;
        this.rownum = rownum;
        this.opEntity = opEntity;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    public String getOptionCode() {
        return optionCode;
    }

    public int getRownum() {
        return rownum;
    }

    public DynamicObject getOpEntity() {
        return opEntity;
    }
}
