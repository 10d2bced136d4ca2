/*
 * Marks every bill in a start-up operation as waiting for onboarding with its process waiting,
 * stamps the start time, and saves the whole batch through the onboarding-bill domain service
 * inside the operation's transaction.
 */
package kd.hr.hom.business.opplugin.onbrd;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.constant.OnbrdPersonFieldConstants;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.ProcessStatusEnum;

/**
 * 启动入职流程操作插件（startupsave、startupsaveext）：入职单据进入待入职，入职流程进行中，记录启动时间
 */
public class OnbrdStartUpOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] onbrdBills = args.getDataEntities();
        // Taken once before the loop, so all bills in one operation share exactly the same start
        // time.
        Date startTime = new Date();
        for (DynamicObject onbrdBill : onbrdBills) {
            onbrdBill.set(OnbrdPersonFieldConstants.ENROLLSTATUS, OnbrdStatusEnum.WAIT_ONBRD.getValue());
            onbrdBill.set(OnbrdPersonFieldConstants.PROCESSSTATUS, ProcessStatusEnum.WAIT_PROCESS.getValue());
            onbrdBill.set(OnbrdPersonFieldConstants.STARTTIME, startTime);
        }
        // One batch save after the loop, so no bill is saved with only some of its three fields
        // set.
        IOnbrdBillDomainService.getInstance().saveOnbrdBillInfos(onbrdBills);
    }
}
