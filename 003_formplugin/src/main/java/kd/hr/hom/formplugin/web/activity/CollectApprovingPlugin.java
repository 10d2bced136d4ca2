/*
 * Handles the three review outcomes on a hom_collect bill. Pass acts right after the
 * donothing_approvepass operation. It completes the info-audit activity, and only if that succeeds
 * it updates status, writes a log, messages the candidate and closes. Reject and fail open popups
 * whose show parameters come from strategy services looked up by name. The fail popup hands back a
 * reason through closedCallBack with action id approvefail. Both completed outcomes then run
 * updateApproveStatus, sendMessage and afterApprove in that order.
 */
package kd.hr.hom.formplugin.web.activity;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.common.IBuildShowFormStrategyService;
import kd.hr.hom.business.domain.service.common.ISendMessageService;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.CollectApproveStatusEnum;
import kd.hr.hom.common.enums.CollectLogOperateEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;
import kd.hr.hom.common.util.ErrorInfoUtils;

/**
 * 信息审核页面：审核通过、驳回修改、审核不通过
 */
public class CollectApprovingPlugin extends HRCoreBaseBillEdit {

    private static final String ENTITY_COLLECT = "hom_collect";

    /**
     * Compared with the action id of the close callback that carries the fail reason.
     */
    private static final String APPROVE_FAIL = "approvefail";

    /** 弹出页面的操作及构建其页面参数的策略 */
    private static final Map<String, String> SHOW_FORM_STRATEGY = ImmutableMap.of(
        "donothing_approvereject", "BuildApproveRejectFormStrategy",
        "donothing_approvefail", "BuildApproveFailFormStrategy");

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Missing or failed operation results stop here, so popups and status changes follow only
        // successful operations.
        if (HRObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        if ("donothing_approvepass".equals(operateKey)) {
            approvePass();
        } else if (SHOW_FORM_STRATEGY.containsKey(operateKey)) {
            showApproveForm(SHOW_FORM_STRATEGY.get(operateKey));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 不通过原因页面确认后返回原因
        if (APPROVE_FAIL.equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            // A null return, from a popup closed without confirming, is skipped. Otherwise the
            // returned String is stored as the log remark.
            DynamicObject collect = updateApproveStatus(CollectApproveStatusEnum.FAIL,
                CollectLogOperateEnum.APPROVE_FAIL, (String) closedCallBackEvent.getReturnData());
            sendMessage(collect, RuleEngineSceneNumberEnum.COLLECT_APPROVE_FAIL);
            afterApprove();
        }
    }

    private void approvePass() {
        // 完成信息审核活动，流程进入下一活动（资料验收）
        List<Long> onbrdIds = ImmutableList.of(getModel().getDataEntity().getLong("onboard.id"));
        // If completing the task fails, an error with the joined result messages is shown, and the
        // bill status and log stay untouched.
        OperationResult result = IActivityDomainService.getInstance().batchConsentTask(onbrdIds,
            ActivityNumberEnum.INFOAUDIT);
        if (!result.isSuccess()) {
            getView().showErrorNotification(ResManager.loadKDString("审核通过失败：", "CollectApprovingPlugin_0",
                "hr-hom-formplugin") + ErrorInfoUtils.getMessage(result));
            return;
        }
        // Pass records no reason, so the log remark is null.
        DynamicObject collect = updateApproveStatus(CollectApproveStatusEnum.PASS, CollectLogOperateEnum.APPROVE_PASS,
            null);
        sendMessage(collect, RuleEngineSceneNumberEnum.COLLECT_APPROVE_PASS);
        afterApprove();
    }

    private void showApproveForm(String strategy) {
        // The parameters carry this page's id to the strategy that builds the popup.
        Map<String, Object> params = Collections.singletonMap("pageId", getView().getPageId());
        try {
            FormShowParameter formShowParameter = ((IBuildShowFormStrategyService) ServiceFactory.getService(strategy))
                .buildFormShowParameter(getModel().getDataEntity().getLong("id"), params);
            getView().showForm(formShowParameter);
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * 更新采集单的审核状态、审核人、审核时间，并记审核日志
     */
    private DynamicObject updateApproveStatus(CollectApproveStatusEnum status, CollectLogOperateEnum operate,
                                              String reason) {
        // The same user id and timestamp go to both the bill and the log, so the two records
        // match.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject collect = getModel().getDataEntity();
        collect.set("approvestatus", status.getStatus());
        collect.set("approvemodifier", userId);
        collect.set("approvemodifytime", now);
        // The bill is saved first. The log row then points to it through collectactivity, the bill
        // id.
        HomCommonRepository.updateDynamicObject(ENTITY_COLLECT, collect);
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hom_collectlog");
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        log.set("approve", userId);
        log.set("approvetime", now);
        log.set("operatetype", operate.getOperateType());
        log.set("collectactivity", collect.getLong("id"));
        log.set("remark", reason);
        logHelper.saveOne(log);
        return collect;
    }

    private void sendMessage(DynamicObject collect, RuleEngineSceneNumberEnum scene) {
        Map<String, String> paramMap = new HashMap<>();
        // Builds a link such as domain + "/?formId=hom_collect&pkId=123" for the message template.
        paramMap.put("activityUrl", String.format(Locale.ROOT, "%s/?formId=%s&pkId=%s",
            UrlService.getDomainContextUrl(), ENTITY_COLLECT, collect.getLong("id")));
        Map<String, List<String>> concatMap = new HashMap<>();
        concatMap.put("phone", ImmutableList.of(collect.getString("onboard.phone")));
        concatMap.put("email", ImmutableList.of(collect.getString("onboard.peremail")));
        // The phone and email lists hold the onboarding person's single contact each. The
        // onboarding org number and id go along with the scene.
        ServiceFactory.getService(ISendMessageService.class).sendTextMessage(
            collect.getString("onboard.org.number"), collect.getLong("onboard.id"), scene, concatMap, paramMap);
    }

    private void afterApprove() {
        IFormView parentView = getView().getParentView();
        // The parent gets the notification and a refresh. sendFormAction pushes both to the client
        // in this request.
        if (parentView != null) {
            parentView.showSuccessNotification(ResManager.loadKDString("操作成功", "CollectApprovingPlugin_1",
                "hr-hom-formplugin"));
            parentView.invokeOperation("refresh");
            getView().sendFormAction(parentView);
        }
        // 该展示方式下不关闭页面
        if (!"hstc".equals(getView().getFormShowParameter().getCustomParam("showway"))) {
            getView().invokeOperation("close");
        }
    }
}
