// Stands in for the platform class kd.bos.mvc.list.ListView.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The view of a list of the bills of one entity. The host selects rows ({@link #setSelectedRows}); the rows are
 * read from the store on demand ({@link #getListData}); delete, submit (billstatus B), unsubmit (A) and audit (C)
 * work on the selected bills.
 */
public class ListView extends FormView implements IListView {

    private static final String BILL_LIST_KEY = "billlistap";
    private static final String BILL_STATUS = "billstatus";

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private List<FilterColumn> commonFilterColumns = new ArrayList<>();

    public ListView(FormShowParameter formShowParameter) {
        super(formShowParameter);
        registerControlType(BILL_LIST_KEY, BillList.class);
    }

    @Override
    protected IDataModel createModel() {
        return new FormDataModel(getBillFormId(), getPluginProxy());
    }

    /** The entity of the listed bills (ListShowParameter's bill form id, else the form id). */
    @Override
    public String getBillFormId() {
        FormShowParameter parameter = getFormShowParameter();
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            return ((ListShowParameter) parameter).getBillFormId();
        }
        return parameter.getFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Host: the common filter's columns (filterContainerInit); each filters the list by its chosen (default) value. */
    public void setCommonFilterColumns(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    /** Host: the user selects the rows of these primary keys (the first gets the focus). */
    public void setSelectedRows(Object... pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
        focusRowPkId = pks.length == 0 ? null : pks[0];
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The list reads its rows on demand: nothing to reload. */
    @Override
    public void refresh() {
    }

    /**
     * Host: a page of the list's rows: the preset filters and the grid's query filter, changed by the plug-ins in
     * setFilter, read by the data provider a plug-in may hand in through beforeCreateListDataProvider.
     */
    public DynamicObjectCollection getListData(int start, int limit) {
        List<QFilter> filters = new ArrayList<>();
        FormShowParameter parameter = getFormShowParameter();
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getListFilterParameter() != null) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        for (FilterColumn column : commonFilterColumns) {
            if (column.getDefaultValue() != null && !column.getDefaultValue().isEmpty()) {
                filters.add(new QFilter(column.getFieldName(), "=", column.getDefaultValue()));
            }
        }
        Object grid = getControl(BILL_LIST_KEY);
        FilterParameter queryFilter = grid instanceof BillList ? ((BillList) grid).getQueryFilterParameter() : null;
        if (queryFilter != null && queryFilter.getFilter() != null) {
            filters.add(queryFilter.getFilter());
        }
        SetFilterEvent setFilter = new SetFilterEvent(this, filters, null);
        getPluginProxy().fireSetFilter(setFilter);
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        getPluginProxy().fireBeforeCreateListDataProvider(args);
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider()
            : args.getListDataProvider();
        provider.setEntityId(getBillFormId());
        provider.setQFilters(setFilter.getQFilters());
        provider.setOrderBy(setFilter.getOrderBy());
        return provider.getData(start, limit);
    }

    /** Host: the user clicks the hyperlink of a field in a row (its index and primary key); the row gets the focus. */
    public void clickHyperLink(String fieldName, int rowIndex, Object pk) {
        focusRowPkId = pk;
        BillListHyperLinkClickEvent evt = new BillListHyperLinkClickEvent(this, fieldName, rowIndex,
            new ListSelectedRow(pk));
        getPluginProxy().fireBillListHyperLinkClick(new HyperLinkClickArgs(evt));
    }

    /** The list's operations work on the selected bills, as stored. */
    @Override
    protected DynamicObject[] getOperationData() {
        return BusinessDataServiceHelper.load(getBillFormId(), "",
            new QFilter[] {new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
    }

    @Override
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        OperationResult result = super.doOperation(operateKey, option);
        Object[] pks = selectedRows.getPrimaryKeyValues();
        switch (operateKey) {
            case "delete":
                if (pks.length > 0) {
                    DeleteServiceHelper.delete(getBillFormId(), new QFilter[] {new QFilter("id", "in", pks)});
                    for (Object pk : pks) {
                        result.getSuccessPkIds().add(pk);
                    }
                }
                break;
            case "submit":
                setBillStatus(pks, "B", result);
                break;
            case "unsubmit":
                setBillStatus(pks, "A", result);
                break;
            case "audit":
                setBillStatus(pks, "C", result);
                break;
            default:
                break;
        }
        return result;
    }

    private void setBillStatus(Object[] pks, String billStatus, OperationResult result) {
        for (Object pk : pks) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, getBillFormId());
            if (bill != null) {
                bill.set(BILL_STATUS, billStatus);
                SaveServiceHelper.save(new DynamicObject[] {bill});
                result.getSuccessPkIds().add(pk);
            }
        }
    }
}
