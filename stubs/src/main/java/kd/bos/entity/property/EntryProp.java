// Stands in for the platform class kd.bos.entity.property.EntryProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * An entry (table) of a bill; its value holds the rows, of the item type (an EntryType).
 */
public class EntryProp extends DynamicCollectionProperty {

    private static final long serialVersionUID = 1L;

    private boolean entryMustInput;
    private int defaultRowCount;

    public boolean isEntryMustInput() {
        return entryMustInput;
    }

    public void setEntryMustInput(boolean entryMustInput) {
        this.entryMustInput = entryMustInput;
    }

    /** Host: the rows a new data object's entry starts with (the designer's default row count). */
    public int getDefaultRowCount() {
        return defaultRowCount;
    }

    public void setDefaultRowCount(int defaultRowCount) {
        this.defaultRowCount = defaultRowCount;
    }
}
