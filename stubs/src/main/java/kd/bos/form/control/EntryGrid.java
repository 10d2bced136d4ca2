// Stands in for the platform class kd.bos.form.control.EntryGrid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

/**
 * The grid of an entry: keeps the selected rows, the focus row, column properties, cell styles and hidden
 * operation items; its rows are the entry rows of the view's model (entry key = control key unless set).
 */
public class EntryGrid extends Control {

    private String entryKey;
    private int[] selectRows = new int[0];
    private int focusRow = -1;
    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final Map<String, Map<Integer, List<String>>> hiddenOperateItems = new HashMap<>();

    public String getEntryKey() {
        return entryKey == null ? getKey() : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    /** Selects the rows; the focus row becomes the entry's current row in the model. */
    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
        this.focusRow = focusRow;
        if (focusRow >= 0 && getModel() != null) {
            getModel().setEntryCurrentRowIndex(getEntryKey(), focusRow);
        }
    }

    /** All rows of the entry. */
    public EntryData getEntryData() {
        DynamicObject[] rows = getRows();
        return new EntryData(rows, 0, rows.length);
    }

    /** The rows from startIndex (inclusive) to endIndex (exclusive) of the entry. */
    public EntryData getEntryData(int pageIndex, int startIndex, int endIndex, int pageSize, int pageCount,
        int rowCount, boolean fromCache) {
        DynamicObject[] rows = getRows();
        int start = Math.max(0, Math.min(startIndex, rows.length));
        int end = Math.max(start, Math.min(endIndex, rows.length));
        return new EntryData(Arrays.copyOfRange(rows, start, end), start, end);
    }

    private DynamicObject[] getRows() {
        IDataModel model = getModel();
        DynamicObjectCollection rows = model == null ? null : model.getEntryEntity(getEntryKey());
        return rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]);
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.computeIfAbsent(columnKey, k -> new HashMap<>()).put(property, value);
    }

    public void setCellStyle(List<CellStyle> styles) {
        if (styles != null) {
            cellStyles.addAll(styles);
        }
    }

    public void hideOperateItems(String operationColumnKey, int row, List<String> operationKeys) {
        hiddenOperateItems.computeIfAbsent(operationColumnKey, k -> new HashMap<>())
            .put(row, operationKeys == null ? new ArrayList<>() : new ArrayList<>(operationKeys));
    }

    public void addCellClickListener(CellClickListener listener) {
        addListener(CellClickListener.class, listener);
    }

    /** The user clicked a cell (or card) of the grid: the row becomes the selected row, then cellClick. */
    public void cellClick(int row, String fieldKey) {
        selectRows(row);
        CellClickEvent evt = new CellClickEvent(this, row, fieldKey);
        for (CellClickListener listener : getListeners(CellClickListener.class)) {
            listener.cellClick(evt);
        }
    }
}
