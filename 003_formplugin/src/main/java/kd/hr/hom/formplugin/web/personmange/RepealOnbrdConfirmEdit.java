/*
 * Drives the repeal confirmation. The confirm button invokes the confirm operation, and once that
 * operation has not failed, doRepeal loads the bill named by the custom parameter and has the
 * repeal service validate it. If validation passes, the personnel data is rolled back and the
 * employee's current assignment is put into the shared DataDiv context. The RPC notifications are
 * then sent with that context. Finally the bill is broken up with the dialog's repeal type, reason
 * and remarks, and the outcome goes back to the parent.
 */
package kd.hr.hom.formplugin.web.personmange;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.application.impl.onbrd.RepealOnbrdConfirmServiceImpl;
import kd.hr.hom.business.application.onbrd.IOnbrdBreakupAppService;
import kd.hr.hom.business.application.onbrd.IRepealOnbrdConfirmService;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.hpfs.IHpfsDataDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.constant.RepealConfirmConstants;
import kd.hr.hom.common.entity.DataDiv;
import kd.hr.hom.common.util.HOMObjectUtils;

/**
 * 撤回入职（废弃已确认的入职单）页面插件：校验后撤回人事档案、通知相关业务，并终止入职单
 */
public class RepealOnbrdConfirmEdit extends HRDataBaseEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(RepealConfirmConstants.BTN_CONFIRM);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control
                && RepealConfirmConstants.BTN_CONFIRM.equals(((Control) evt.getSource()).getKey())) {
            // The button does not repeal directly; the work waits for afterDoOperation, so it runs
            // only after the operation.
            this.getView().invokeOperation(RepealConfirmConstants.OP_CONFIRM);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A null operation result counts as success, so the repeal runs in that case too.
        if (RepealConfirmConstants.OP_CONFIRM.equals(afterDoOperationEventArgs.getOperateKey())
                && (afterDoOperationEventArgs.getOperationResult() == null
                || afterDoOperationEventArgs.getOperationResult().isSuccess())) {
            doRepeal();
        }
    }

    /**
     * 校验不通过时提示校验信息；通过则撤回人事档案数据、按当前任职通知相关业务，再终止入职单并关闭本页
     */
    private void doRepeal() {
        Long onbrdId = HOMObjectUtils.getLongValOfCustomParam(
                this.getView().getFormShowParameter().getCustomParam(RepealConfirmConstants.ONBRD_ID));
        DynamicObject onbrdBill = IOnbrdBillDomainService.getInstance()
                .findOnbrdBillById("id,billno,name,candidate,enrollstatus,synchstatus,affaction", onbrdId);
        IRepealOnbrdConfirmService repealService = ServiceFactory.getService(IRepealOnbrdConfirmService.class);
        // The returned DataDiv carries the error messages, tip messages and context parameters
        // that the rest of the method reads.
        DataDiv<DynamicObject> dataDiv = repealService.validStatusAndProcessBill(onbrdBill);
        // Errors are checked before tips, and either kind ends the repeal before anything is
        // rolled back. Messages are joined with a full-width semicolon.
        if (dataDiv.hasErrMsg()) {
            this.getView().showErrorNotification(String.join("；", dataDiv.getErrMsgs()));
            return;
        }
        if (dataDiv.hasTipMsg()) {
            this.getView().showTipNotification(String.join("；", dataDiv.getTipMsgs()));
            return;
        }
        // 撤回人事档案数据
        String failReason = ServiceFactory.getService(IHpfsDataDomainService.class)
                .dataRollback(onbrdId, onbrdBill.getLong("affaction.id"), onbrdBill.getString("billno"));
        // A non-empty reason stops the method before any notification or breakup.
        if (HRStringUtils.isNotEmpty(failReason)) {
            this.getView().showErrorNotification(failReason);
            return;
        }
        // 按雇员当前的任职通知合同、考勤等业务
        Object employeeId = dataDiv.getContextParam(RepealOnbrdConfirmServiceImpl.EMPLOYEE_ID);
        // Without an employee id in the context, the assignment lookup is skipped and the RPC call
        // gets the context without assignment info.
        if (employeeId != null) {
            // Only the employee's hrpi_depemp rows with businessstatus "1" are fetched; when
            // several come back, only the first is put into the context.
            DynamicObject[] depemps = IHomToHrpiAppService.getInstance().listFieldsFilterInfo("id,person,cmpemp",
                    new QFilter("employee", "=", employeeId).and("businessstatus", "=", "1"), "hrpi_depemp");
            if (HRArrayUtils.isNotEmpty(depemps)) {
                dataDiv.addContextParam(RepealOnbrdConfirmServiceImpl.DEPEMP_INFO, depemps[0]);
            }
        }
        // Runs after the rollback and before the breakup, using whatever the validation and the
        // lookup left in dataDiv.
        repealService.callRpcService(dataDiv);
        // 入职单终止，记录撤回的类型、原因与说明
        DynamicObject dataEntity = this.getModel().getDataEntity();
        IOnbrdBreakupAppService breakupAppService = IOnbrdBreakupAppService.getInstance();
        // The bill is queried again in the form the breakup service takes, and null is passed
        // where OnbrdBreakupEdit passes its plugin.
        boolean success = breakupAppService.breakupOnBrd(
                breakupAppService.queryOnbrdBillsForBreakup(Collections.singletonList(onbrdId)),
                dataEntity.getDynamicObject(RepealConfirmConstants.REPEAL_TYPE),
                dataEntity.getDynamicObject(RepealConfirmConstants.REPEAL_REASON),
                dataEntity.getString(RepealConfirmConstants.REPEAL_REMARKS), null);
        this.getView().returnDataToParent(success);
        this.getView().close();
    }
}
