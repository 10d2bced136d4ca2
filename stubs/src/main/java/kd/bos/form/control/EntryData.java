// Stands in for the platform class kd.bos.form.control.EntryData.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

/** A page of rows of an entry grid: the rows from startIndex (inclusive) to endIndex (exclusive). */
public class EntryData {

    private final DynamicObject[] dataEntitys;
    private final int startIndex;
    private final int endIndex;

    public EntryData(DynamicObject[] dataEntitys, int startIndex, int endIndex) {
        this.dataEntitys = dataEntitys == null ? new DynamicObject[0] : dataEntitys;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
