// Stands in for the platform class kd.bos.entity.datamodel.AbstractFormDataModel.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The model of an opened form. It holds one data object of the form's entity (entry rows inside it) and fires
 * the model events (getEntityType, createNewData, propertyChanged, afterAddRow, beforeDeleteRow) on the
 * view's plug-ins; between beginInit and endInit values change silently.
 * <p>
 * Which entry a field belongs to: the entry that declares it (also one level down), else an entry whose rows
 * already hold it, else (with a row index) the entry last worked on, else the header.
 */
public abstract class AbstractFormDataModel implements IDataModel {

    private static final Log LOG = LogFactory.getLog(AbstractFormDataModel.class);

    private static final String SEQ = "seq";

    private final String entityId;
    private final FormViewPluginProxy plugins;
    private MainEntityType entityType;
    private DynamicObject dataEntity;
    private boolean resolvingType;
    private boolean creatingData;
    private int initDepth;
    private boolean dataChanged;
    private final Set<String> changedKeys = new LinkedHashSet<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Set<String> knownEntries = new LinkedHashSet<>();
    private String lastEntryKey;

    protected AbstractFormDataModel(String entityId, FormViewPluginProxy plugins) {
        this.entityId = entityId;
        this.plugins = plugins == null ? new FormViewPluginProxy() : plugins;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    public boolean isInitializing() {
        return initDepth > 0;
    }

    @Override
    public MainEntityType getDataEntityType() {
        if (entityType != null) {
            return entityType;
        }
        MainEntityType original = EntityMetadataCache.getDataEntityType(entityId);
        if (resolvingType) {
            return original;
        }
        resolvingType = true;
        try {
            GetEntityTypeEventArgs e = new GetEntityTypeEventArgs(this, original);
            plugins.fireGetEntityType(e);
            entityType = e.getNewEntityType() == null ? original : e.getNewEntityType();
        } finally {
            resolvingType = false;
        }
        return entityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null) {
            if (creatingData) {
                return new DynamicObject(getDataEntityType());
            }
            createNewData();
        }
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntryEntity) {
        // The flag is ignored in this stub, so the one data object comes back with its entry rows
        // either way; on the platform, getDataEntity(true) is the call that asks for the entry
        // data to be included.
        return getDataEntity();
    }

    @Override
    public void createNewData() {
        BizDataEventArgs e = new BizDataEventArgs(this);
        creatingData = true;
        try {
            plugins.fireCreateNewData(e);
        } finally {
            creatingData = false;
        }
        Object data = e.getDataEntity();
        if (data instanceof DynamicObject) {
            setDataEntity((DynamicObject) data);
            return;
        }
        DynamicObject newData = new DynamicObject(getDataEntityType());
        for (DynamicCollectionProperty entry : entryProperties(getDataEntityType())) {
            int rows = entry instanceof EntryProp ? ((EntryProp) entry).getDefaultRowCount() : 0;
            for (int i = 0; i < rows; i++) {
                newData.getDynamicObjectCollection(entry.getName()).addNew();
            }
        }
        setDataEntity(newData);
    }

    /** Host: loads the object with that primary key from the store into the model; false when there is none. */
    public boolean load(Object pk) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, entityId);
        if (data == null) {
            return false;
        }
        setDataEntity(data);
        return true;
    }

    /** Host: makes the object the model's data, unchanged. */
    public void setDataEntity(DynamicObject data) {
        dataEntity = data;
        currentRows.clear();
        setDataChanged(false);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        MainEntityType type = getDataEntityType();
        IDataEntityProperty property = type.getProperties().get(key);
        if (property != null) {
            return property;
        }
        for (DynamicCollectionProperty entry : entryProperties(type)) {
            property = entry.getItemType().getProperties().get(key);
            if (property != null) {
                return property;
            }
            for (DynamicCollectionProperty sub : entryProperties(entry.getItemType())) {
                property = sub.getItemType().getProperties().get(key);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject target = target(key, rowIndex);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key, rowIndex);
        int row = entry == null ? 0 : (rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(entry));
        DynamicObject target = entry == null ? getDataEntity() : rowOf(entry, row);
        if (target == null) {
            LOG.warn("setValue: no row " + row + " in entry " + entry + " for field " + key);
            return;
        }
        Object oldValue = target.get(key);
        Object oldComparable = comparable(oldValue);
        target.set(key, value);
        Object newValue = target.get(key);
        if (Objects.equals(oldComparable, comparable(newValue)) || isInitializing()) {
            return;
        }
        dataChanged = true;
        changedKeys.add(key);
        IDataEntityProperty property = getProperty(key);
        if (property == null) {
            DynamicProperty undeclared = new DynamicProperty();
            undeclared.setName(key);
            property = undeclared;
        }
        if (property instanceof MuliLangTextProp && newValue instanceof ILocaleString) {
            fireTextsChanged(property, row, target, oldValue, (ILocaleString) newValue);
            return;
        }
        ChangeData change = new ChangeData(row, target, oldValue, newValue);
        plugins.firePropertyChanged(new PropertyChangedArgs(property, new ChangeData[] {change}));
    }

    /**
     * A multi-language field changes as its rows per language (localeid and the field's text); what the plug-ins
     * write in the rows is the field's new texts.
     */
    private void fireTextsChanged(IDataEntityProperty property, int row, DynamicObject target, Object oldValue,
            ILocaleString texts) {
        String field = property.getName();
        LocaleDynamicObjectCollection rows =
            new LocaleDynamicObjectCollection(new DynamicObjectType(field + "_l"), target);
        for (Map.Entry<String, String> text : texts.entrySet()) {
            DynamicObject locale = rows.addNew();
            locale.set("localeid", text.getKey());
            locale.set(field, text.getValue());
        }
        ChangeData change = new ChangeData(row, target, oldValue, rows);
        plugins.firePropertyChanged(new PropertyChangedArgs(property, new ChangeData[] {change}));
        for (DynamicObject locale : rows) {
            texts.setItem(locale.getString("localeid"), locale.getString(field));
        }
    }

    @Override
    public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
        MainEntityType type = getDataEntityType();
        for (DynamicCollectionProperty entry : entryProperties(type)) {
            for (DynamicCollectionProperty sub : entryProperties(entry.getItemType())) {
                if (sub.getItemType().getProperty(key) != null) {
                    setEntryCurrentRowIndex(entry.getName(), parentRowIndex);
                }
            }
        }
        setValue(key, value, rowIndex);
    }

    @Override
    public void setItemValueByID(IDataEntityProperty property, DynamicObject dataEntity, Object id) {
        if (property == null || dataEntity == null) {
            LOG.warn("setItemValueByID: no property or data object");
            return;
        }
        property.setValue(dataEntity, id);
        if (!isInitializing()) {
            dataChanged = true;
            changedKeys.add(property.getName());
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        knownEntries.add(entryKey);
        lastEntryKey = entryKey;
        return rowsOf(entryKey);
    }

    private DynamicObjectCollection rowsOf(String entryKey) {
        DynamicObject data = getDataEntity();
        MainEntityType type = getDataEntityType();
        if (type.getProperty(entryKey) == null) {
            for (DynamicCollectionProperty entry : entryProperties(type)) {
                if (entry.getItemType().getProperty(entryKey) != null) {
                    DynamicObject parentRow = rowOf(entry.getName(), getEntryCurrentRowIndex(entry.getName()));
                    if (parentRow == null) {
                        return new DynamicObjectCollection(
                            ((DynamicCollectionProperty) entry.getItemType().getProperty(entryKey)).getItemType(), null);
                    }
                    return parentRow.getDynamicObjectCollection(entryKey);
                }
            }
        }
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return rowOf(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[rowCount];
        List<RowDataEntity> created = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = rows.addNew();
            indexes[i] = rows.size() - 1;
            row.set(SEQ, rows.size());
            created.add(new RowDataEntity(indexes[i], row));
        }
        afterRowsAdded(entryKey, indexes, created);
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int count = valueSetter.getCount();
        int[] indexes = new int[count];
        List<RowDataEntity> created = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            indexes[i] = rows.size() - 1;
            row.set(SEQ, rows.size());
            for (String field : valueSetter.getFieldNames()) {
                row.set(field, valueSetter.get(field, i));
            }
            created.add(new RowDataEntity(indexes[i], row));
        }
        afterRowsAdded(entryKey, indexes, created);
        return indexes;
    }

    private void afterRowsAdded(String entryKey, int[] indexes, List<RowDataEntity> created) {
        if (indexes.length == 0) {
            return;
        }
        currentRows.put(entryKey, indexes[indexes.length - 1]);
        if (!isInitializing()) {
            dataChanged = true;
        }
        plugins.fireAfterAddRow(new AfterAddRowEventArgs(this, entryKey, created.toArray(new RowDataEntity[0])));
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        if (rowIndexs == null || rowIndexs.length == 0) {
            return;
        }
        BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(this, entryKey, rowIndexs);
        plugins.fireBeforeDeleteRow(e);
        if (e.isCancel()) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        // Only beforeDeleteRow reaches the plug-ins in this stub. Once the rows are gone, no
        // afterDeleteRow event is fired, unlike the platform, which fires it after deleting entry
        // rows.
        renumber(rows);
        currentRows.put(entryKey, rows.isEmpty() ? -1 : Math.min(sorted[0], rows.size() - 1));
        if (!isInitializing()) {
            dataChanged = true;
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
        if (!isInitializing()) {
            dataChanged = true;
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = rowsOf(entryKey).size();
        Integer row = currentRows.get(entryKey);
        if (row != null && row >= 0 && row < size) {
            return row;
        }
        return size == 0 ? -1 : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        knownEntries.add(entryKey);
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int index : sorted) {
            if (index > 0 && index < rows.size()) {
                rows.add(index - 1, rows.remove(index));
            }
        }
        renumber(rows);
    }

    @Override
    public void moveEntryRowsDown(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            int index = sorted[i];
            if (index >= 0 && index < rows.size() - 1) {
                rows.add(index + 1, rows.remove(index));
            }
        }
        renumber(rows);
    }

    @Override
    public void setEntryRowTop(String entryKey, int[] rowIndexs) {
        moveRows(entryKey, rowIndexs, true);
    }

    @Override
    public void setEntryRowBottom(String entryKey, int[] rowIndexs) {
        moveRows(entryKey, rowIndexs, false);
    }

    private void moveRows(String entryKey, int[] rowIndexs, boolean top) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> moved = new ArrayList<>();
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                moved.add(0, rows.remove(sorted[i]));
            }
        }
        if (top) {
            rows.addAll(0, moved);
        } else {
            rows.addAll(moved);
        }
        renumber(rows);
    }

    @Override
    public void clearNoDataRow() {
        DynamicObject data = getDataEntity();
        for (DynamicCollectionProperty entry : entryProperties(getDataEntityType())) {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entry.getName());
            DynamicObjectType rowType = entry.getItemType();
            if (rows == null || rowType == null || rowType.getProperties().size() <= 1) {
                continue;
            }
            rows.removeIf(row -> isEmptyRow(row, rowType));
            renumber(rows);
        }
    }

    /** A row is empty when none of its declared fields holds a value (rows of undeclared types are kept). */
    private static boolean isEmptyRow(DynamicObject row, DynamicObjectType rowType) {
        for (IDataEntityProperty property : rowType.getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || SEQ.equals(name) || property instanceof DynamicCollectionProperty) {
                continue;
            }
            Object value = row.get(name);
            if (value instanceof ILocaleString) {
                value = ((ILocaleString) value).getLocaleValue();
            }
            if (value != null && !"".equals(value) && !Boolean.FALSE.equals(value)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
        if (!dataChanged) {
            changedKeys.clear();
        }
    }

    @Override
    public String getChangeDesc() {
        StringBuilder desc = new StringBuilder();
        for (String key : changedKeys) {
            IDataEntityProperty property = getProperty(key);
            String name = key;
            if (property != null && property.getDisplayName() != null
                    && property.getDisplayName().getLocaleValue() != null) {
                name = property.getDisplayName().getLocaleValue();
            }
            desc.append(desc.length() == 0 ? "" : ", ").append(name);
        }
        return desc.toString();
    }

    /** The stand-in keeps the model in memory: nothing to write back. */
    @Override
    public void updateCache() {
    }

    /** The object that holds the field at that row (the header for header fields), or null. */
    private DynamicObject target(String key, int rowIndex) {
        String entry = entryOf(key, rowIndex);
        if (entry == null) {
            return getDataEntity();
        }
        return rowOf(entry, rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(entry));
    }

    private DynamicObject rowOf(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = rowsOf(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    /** The entry the field belongs to, or null for the header. */
    private String entryOf(String key, int rowIndex) {
        MainEntityType type = getDataEntityType();
        if (type.getProperty(key) != null) {
            return null;
        }
        for (DynamicCollectionProperty entry : entryProperties(type)) {
            if (entry.getItemType().getProperty(key) != null) {
                return entry.getName();
            }
            for (DynamicCollectionProperty sub : entryProperties(entry.getItemType())) {
                if (sub.getItemType().getProperty(key) != null) {
                    return sub.getName();
                }
            }
        }
        DynamicObject data = getDataEntity();
        if (data.containsProperty(key)) {
            return null;
        }
        for (String entryKey : knownEntries) {
            for (DynamicObject row : rowsOf(entryKey)) {
                if (row.containsProperty(key)) {
                    return entryKey;
                }
            }
        }
        return rowIndex >= 0 ? lastEntryKey : null;
    }

    private static List<DynamicCollectionProperty> entryProperties(DynamicObjectType type) {
        List<DynamicCollectionProperty> entries = new ArrayList<>();
        if (type == null) {
            return entries;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty && type.getLocaleProperty() != property
                    && ((DynamicCollectionProperty) property).getItemType() != null) {
                entries.add((DynamicCollectionProperty) property);
            }
        }
        return entries;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set(SEQ, i + 1);
        }
    }

    /** What a change is judged by: base data by primary key, multi-language text by its text. */
    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }
}
