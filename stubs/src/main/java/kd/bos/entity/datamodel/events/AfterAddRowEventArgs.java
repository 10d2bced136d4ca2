// Stands in for the platform class kd.bos.entity.datamodel.events.AfterAddRowEventArgs.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String entryKey;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(Object source, String entryKey, RowDataEntity[] rowDataEntities) {
        super(source);
        this.entryKey = entryKey;
        this.rowDataEntities = rowDataEntities;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
