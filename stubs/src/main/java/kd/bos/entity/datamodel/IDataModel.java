// Stands in for the platform class kd.bos.entity.datamodel.IDataModel.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * The data of an opened form: one data object of the form's entity with its entry rows.
 * Row indexes count from 0; a field of an entry without a row index means the entry's current row.
 */
public interface IDataModel {

    /** Values set until endInit change silently (no propertyChanged, data not marked changed). */
    void beginInit();

    void endInit();

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntryEntity);

    /** Creates a new data object (plug-ins may hand one in through createNewData). */
    void createNewData();

    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    /** Sets a field of a sub-entry row under the given row of its parent entry. */
    void setValue(String key, Object value, int rowIndex, int parentRowIndex);

    void setItemValueByID(IDataEntityProperty property, DynamicObject dataEntity, Object id);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexs);

    void deleteEntryData(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    void moveEntryRowsUp(String entryKey, int[] rowIndexs);

    void moveEntryRowsDown(String entryKey, int[] rowIndexs);

    void setEntryRowTop(String entryKey, int[] rowIndexs);

    void setEntryRowBottom(String entryKey, int[] rowIndexs);

    /** Removes the entry rows that hold no value. */
    void clearNoDataRow();

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    /** The fields changed since the data was created, loaded or marked unchanged. */
    String getChangeDesc();

    void updateCache();
}
