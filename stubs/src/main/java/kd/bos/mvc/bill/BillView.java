// Stands in for the platform class kd.bos.mvc.bill.BillView.
package kd.bos.mvc.bill;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The view of a bill or base-data form: its model holds one object of the form's entity, which the operations
 * save, submit (billstatus B), unsubmit (A), audit (C), delete and refresh work on in the store; selecttplprint
 * prints it with the form's print template. Saving a bill
 * without a number numbers it by the entity's code rule; a successful operation says so in its result message.
 */
public class BillView extends FormView {

    private static final String BILL_STATUS = "billstatus";
    private static final String BILL_NO = "billno";
    private static final String APP = "bos-mvc";

    private Map<String, List<DataRowSet>> printed;

    public BillView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }

    @Override
    protected IDataModel createModel() {
        return new BillModel(getEntityId(), getPluginProxy());
    }

    /** The primary key the bill was opened with (BillShowParameter's pkId), or null for a new bill. */
    public Object getOpenPkId() {
        FormShowParameter parameter = getFormShowParameter();
        return parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
    }

    /** The bill's operations work on the data the page holds. */
    @Override
    protected DynamicObject[] getOperationData() {
        return new DynamicObject[] {getModel().getDataEntity()};
    }

    @Override
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        OperationResult result = super.doOperation(operateKey, option);
        DynamicObject data = getModel().getDataEntity();
        switch (operateKey) {
            case "save":
                save(data, result);
                result.setMessage(ResManager.loadKDString("保存成功", "BillView_0", APP, new Object[0]));
                break;
            case "submit":
                data.set(BILL_STATUS, "B");
                save(data, result);
                result.setMessage(ResManager.loadKDString("提交成功", "BillView_1", APP, new Object[0]));
                break;
            case "unsubmit":
                data.set(BILL_STATUS, "A");
                save(data, result);
                result.setMessage(ResManager.loadKDString("撤销成功", "BillView_2", APP, new Object[0]));
                break;
            // Audits from any status, unlike the platform's audit, which refuses a bill that has
            // not been submitted.
            case "audit":
                data.set(BILL_STATUS, "C");
                save(data, result);
                result.setMessage(ResManager.loadKDString("审核成功", "BillView_3", APP, new Object[0]));
                break;
            case "delete":
                Object pk = data.getPkValue();
                if (isSaved(pk)) {
                    DeleteServiceHelper.delete(data.getDataEntityType().getName(),
                        new QFilter[] {new QFilter("id", "=", pk)});
                    result.getSuccessPkIds().add(pk);
                    result.setMessage(ResManager.loadKDString("删除成功", "BillView_4", APP, new Object[0]));
                }
                break;
            case "refresh":
                refresh();
                break;
            case "selecttplprint":
                printed = FormHost.print(getFormShowParameter().getFormId(), data.getPkValue());
                break;
            case "modify":
            case "edit":
                setStatus(OperationStatus.EDIT);
                break;
            default:
                break;
        }
        return result;
    }

    /** Host: what the last print (selecttplprint) printed, by the template's data source; null before. */
    public Map<String, List<DataRowSet>> getPrinted() {
        return printed;
    }

    private void save(DynamicObject data, OperationResult result) {
        String entity = data.getDataEntityType().getName();
        if (data.getDataEntityType().getProperty(BILL_NO) != null && StringUtils.isBlank(data.getString(BILL_NO))) {
            data.set(BILL_NO, CodeRuleServiceHelper.getNumber(CodeRuleServiceHelper.getCodeRule(entity, data, null),
                data));
        }
        SaveServiceHelper.save(new DynamicObject[] {data});
        result.getSuccessPkIds().add(data.getPkValue());
        getModel().setDataChanged(false);
        if (getStatus() == OperationStatus.ADDNEW) {
            setStatus(OperationStatus.EDIT);
        }
    }

    /** Reloads the saved object from the store and fires afterLoadData. */
    private void refresh() {
        Object pk = getModel().getDataEntity().getPkValue();
        if (isSaved(pk) && ((BillModel) getModel()).load(pk)) {
            getPluginProxy().fireAfterLoadData(new EventObject(this));
        }
    }

    private static boolean isSaved(Object pk) {
        return pk != null && !(pk instanceof Number && ((Number) pk).longValue() == 0L);
    }
}
