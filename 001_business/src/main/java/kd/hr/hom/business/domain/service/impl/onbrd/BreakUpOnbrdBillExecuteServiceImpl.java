/*
 * Checks and carries out the ending of onboarding for a single bill, and is annotated with the
 * service key "breakup". Validation runs three checks in order and returns at the first one that
 * fails. The user must hold the permission item on hom_personwaitonbrd, the bill's process must
 * not already be in the end state, and its enroll status must still be waiting-for-onboarding.
 * Execution passes only the bill id and the remark to the break-up application service and turns
 * its Boolean into a tuple.
 */
package kd.hr.hom.business.domain.service.impl.onbrd;

import java.util.Collections;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.common.Service;
import kd.hr.hom.business.application.onbrd.IOnbrdBreakupAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.common.IBaseDataDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillExecuteService;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.ProcessStatusEnum;

/**
 * description: 终止入职
 */
@Service("breakup")
public class BreakUpOnbrdBillExecuteServiceImpl implements IOnbrdBillExecuteService {

    @Override
    public Tuple<Boolean, String> validateOnbrdBill(DynamicObject onbrdBill) {
        // The permission check comes first. On failure, the same item id is used to look up a
        // readable permission name for the localized message.
        boolean checkPermission = ServiceFactory.getService(IOnbrdCommonAppService.class).checkPermission("hom_personwaitonbrd","24IKE4ZWX1B7");
        if(!checkPermission){
            String permItemName = IBaseDataDomainService.getInstance().getPermItemNameById("24IKE4ZWX1B7");
            String msg = String.format(ResManager.loadKDString("无“%s”的权限，请联系管理员。", "OnbrdCommonAppServiceImpl_1", "hr-hom-business", new Object[0]), permItemName);
            return Tuple.create(false, msg);
        }
        // A bill whose process status already equals the end value is rejected with a "status
        // changed, cannot repeat" message. This keeps a second request from ending it again.
        String processStatus = onbrdBill.getString("processstatus");
        if (HRStringUtils.equals(ProcessStatusEnum.END_PROCESS.getValue(), processStatus)) {
            return Tuple.create(false, ResManager.loadKDString("流程状态已发生变更，不能重复执行操作；", "OnbrdBreakupEdit_16", "hr-hom-formplugin", new Object[0]));
        }
        // Only the waiting-for-onboarding enroll status passes. Every other status value is
        // refused with the "only bills in onboarding can be terminated" message.
        String enrollStatus = onbrdBill.getString("enrollstatus");
        if(!HRStringUtils.equals(OnbrdStatusEnum.WAIT_ONBRD.getValue(), enrollStatus)){
            return Tuple.create(false, ResManager.loadKDString("只可终止入职流程中的单据", "IOnbrdBillExecuteService_1", "hr-hom-business", new Object[0]));
        }
        return Tuple.create(true, "");
    }

    @Override
    public Tuple<Boolean, String> executeOnbrdBill(DynamicObject onbrdBill, String remark)  {
        // The service receives a one-element id list, the remark, and null for its other three
        // arguments.
        Boolean result = IOnbrdBreakupAppService.getInstance().doSomethingsWithBreakup(
                Collections.singletonList(onbrdBill.getLong("id")), null, null, remark, null);
        // Success pairs true with an empty description, and failure pairs false with a generic
        // localized failure text.
        String desc = result ? "" : ResManager.loadKDString("终止入职失败", "IOnbrdBillExecuteService_2", "hr-hom-business",
            new Object[0]);
        return Tuple.create(result, desc);

    }
}
