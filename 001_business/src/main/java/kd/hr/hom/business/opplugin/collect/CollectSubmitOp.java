/*
 * Submits information-collection records in two phases. Before the transaction, records with no
 * approval status have the collection task confirmed for their onboarding bills in one batch call,
 * and any failure cancels the whole operation with the task error appended. Inside the
 * transaction, each record's status is advanced, its information groups are marked completed, and
 * the record is written back to hom_collect one at a time.
 */
package kd.hr.hom.business.opplugin.collect;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.collect.ICollectGroupStatusService;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.CollectApproveStatusEnum;
import kd.hr.hom.common.enums.CollectManageStatusEnum;
import kd.hr.hom.common.util.ErrorInfoUtils;

/**
 * 信息采集提交操作插件（donothing_submit），同移动端提交：未审核的采集单先确认信息采集任务，
 * 再置为已提交（已有审核状态的置为待审核），驳回的信息组置为完成，保存采集单
 */
public class CollectSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // Only records whose approvestatus is empty go through task confirmation; records already
        // in approval skip it and later only get their approval status changed.
        List<Long> onbrdIds = Arrays.stream(args.getDataEntities())
                .filter(collect -> HRStringUtils.isEmpty(collect.getString("approvestatus")))
                .map(collect -> collect.getLong("onboard.id")).collect(Collectors.toList());
        // With nothing to confirm, the batch call is skipped and the operation goes on.
        if (onbrdIds.isEmpty()) {
            return;
        }
        OperationResult operationResult = IActivityDomainService.getInstance()
                .batchConsentTask(onbrdIds, ActivityNumberEnum.INFOCOLLECTION);
        // A single failed batch cancels the operation for every record; the message is the fixed
        // prefix followed by the details ErrorInfoUtils extracts.
        if (!operationResult.isSuccess()) {
            args.setCancelMessage(ResManager.loadKDString("确认并提交失败:", "CollectSubmitOp_0", "hr-hom-business")
                    + ErrorInfoUtils.getMessage(operationResult));
            args.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        for (DynamicObject collect : args.getDataEntities()) {
            // The same empty-status test as above picks the branch: unapproved records end
            // collection as finished, while the rest move to approving and keep their
            // collectstatus.
            if (HRStringUtils.isEmpty(collect.getString("approvestatus"))) {
                collect.set("collectstatus", CollectManageStatusEnum.FINISH.getStatus());
            } else {
                collect.set("approvestatus", CollectApproveStatusEnum.APPROVING.getStatus());
            }
            // Runs for every record whichever branch was taken; the onboarding id goes in as a
            // string and the record id as a long.
            ServiceFactory.getService(ICollectGroupStatusService.class)
                    .setActiveStatusCompleted(collect.getString("onboard.id"), collect.getLong("id"));
            // Persists the status set above for this record before the loop moves on to the next
            // one.
            HomCommonRepository.updateDynamicObject("hom_collect", collect);
        }
    }
}
