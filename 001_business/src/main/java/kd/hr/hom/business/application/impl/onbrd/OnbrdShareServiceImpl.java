/*
 * Builds the button set for a personal-centre page of an onboarding activity. The entry point
 * takes activityId and activityNumber and handles only the number "hom_onbrdapprove". For it, the
 * code loads the hom_collect record by id and reads the linked onboarding's enrollstatus and the
 * record's approvestatus. Enrollment status picks the branch: waiting-to-onboard varies the
 * buttons by approval status, while onboarded and break-up each give only an exit button. Each
 * answer is a map with a success flag and either a message or a data map holding activityId, the
 * button list and a form id taken from the approval status.
 */
package kd.hr.hom.business.application.impl.onbrd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hom.business.application.onbrd.IOnbrdShareService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.common.enums.CollectApproveStatusEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;

/**
* 描述: 个人中心办理入职插件服务类
*/
public class OnbrdShareServiceImpl implements IOnbrdShareService {

    private static final Log LOGGER = LogFactory.getLog(OnbrdShareServiceImpl.class);
    /**
     * Each button key is paired with the operation key the page runs for it, and both go into
     * buildButtonInfo together.
     */
    private static final String APPROVE_PASS_KEY = "approvepass";
    private static final String APPROVE_PASS_OP = "donothing_approvepass";
    private static final String APPROVE_REJECT_KEY = "approvereject";
    private static final String APPROVE_REJECT_OP = "donothing_approvereject";
    private static final String APPROVE_FAIL_KEY = "approvefail";
    private static final String APPROVE_FAIL_OP = "donothing_approvefail";

    /**
     * The exit button uses the close operation; every other button uses a donothing_ operation
     * key.
     */
    private static final String CLOSE_KEY = "bar_close";
    private static final String CLOSE_OP = "close";

    private static final String SUBMIT_KEY = "submit";
    private static final String SUBMIT_OP = "donothing_submit";

    private static final String NOTICE_KEY = "notice";
    private static final String NOTICE_OP = "donothing_notice";

    /**
     * 个人中心办理任务按钮信息
     * @param params 入参，包含 activityId 与 activityNumber
     * @return 前端渲染所需信息
     */
    @Override
    public Map<String, Object> getButtonViewByActivityId(Map<String, Object> params) {
        LOGGER.info("OnbrdServiceImpl.getButtonViewByActivityId params:{}", params);
        // 1.入参校验
        Map<String, Object> responseMap = new HashMap<>(16);
        Object activityId = params.get( "activityId");
        Object activityNumber = params.get( "activityNumber");
        // Missing either input returns success false with a message and skips the record lookup.
        if (HRObjectUtils.isEmpty(activityId) || HRObjectUtils.isEmpty(activityNumber)){
            responseMap.put( "success", false);
            responseMap.put( "message", "activityId || activityNumber is null");
            return responseMap;
        }

        // 2.构造不同数据
        if ("hom_onbrdapprove".equals(String.valueOf(activityNumber))) {
            // The cast requires activityId to be a Long; an Integer or String value throws
            // ClassCastException.
            return getButtonViewCollect((Long) activityId);
        }

        // 3.返回结果
        responseMap.put( "success", false);
        responseMap.put( "message", "activityNumber is not match");
        return responseMap;

    }

    private Map<String, Object> getButtonViewCollect(long activityId) {
        Map<String, Object> responseMap = new HashMap<>(16);

        // Loads only onboard and approvestatus; the enrollment status is then read through the
        // onboard reference.
        DynamicObject collectDy = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "onboard,approvestatus", activityId);
        if (HRObjectUtils.isEmpty(collectDy)) {
            responseMap.put( "success", false);
            responseMap.put( "message", "not find anyone record by activityId");
            return responseMap;
        }

        String enrollStatus = collectDy.getString("onboard.enrollstatus");
        String approveStatus = collectDy.getString("approvestatus");

        OnbrdStatusEnum onbrdStatusEnum = OnbrdStatusEnum.getOnbrdStatusEnumByValue(enrollStatus);

        List<Map<String, String>> buttons = new ArrayList<>();
        // An enrollment status outside these three cases leaves the button list empty, yet the
        // response still reports success.
        switch (onbrdStatusEnum) {
            // 待入职 根据审核状态好展示不同按钮
            case WAIT_ONBRD:
                buttons = getButtonInfoWaitOnBrdByAuditStatus(approveStatus);
                break;
                //已入职 展示退出
            case HAS_ONBRD:
                buttons = getButtonInfoHasOnBrdByAuditStatus(approveStatus);
                break;
                //离职 展示退出
            case BREAK_UP:
                buttons = getButtonInfoBreakUpOnBrdByAuditStatus(approveStatus);
                break;
            default:
                break;
        }
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put( "activityId", activityId);
        dataMap.put( "buttons", buttons);
        // The form to show depends on the approval status alone, whatever the enrollment status
        // is.
        CollectApproveStatusEnum collectApproveStatusEnum = CollectApproveStatusEnum.valueByStatus(approveStatus);
        dataMap.put( "showform", collectApproveStatusEnum.getPageId());

        responseMap.put( "success", true);
        responseMap.put( "data", dataMap);
        return responseMap;
    }

    /**
     * A broken-up onboarding offers only the exit button, whatever the approval status.
     */
    private List<Map<String, String>> getButtonInfoBreakUpOnBrdByAuditStatus(String approveStatus) {
            List<Map<String, String>> buttonList = new ArrayList<>();
            buttonList.add(buildButtonInfo(CLOSE_KEY, CLOSE_OP,  ResManager.loadKDString("退出", "OnbrdShareServiceImpl_4", "hr-hom-business")));
            return buttonList;
    }

    /**
     * An onboarded candidate likewise gets only the exit button.
     */
    private List<Map<String, String>> getButtonInfoHasOnBrdByAuditStatus(String approveStatus) {
            List<Map<String, String>> buttonList = new ArrayList<>();
            buttonList.add(buildButtonInfo(CLOSE_KEY, CLOSE_OP,  ResManager.loadKDString("退出", "OnbrdShareServiceImpl_4", "hr-hom-business")));
            return buttonList;
    }

    private List<Map<String, String>> getButtonInfoWaitOnBrdByAuditStatus(String approveStatus) {
            List<Map<String, String>> buttonList = new ArrayList<>();
            // 获取枚举
            CollectApproveStatusEnum collectApproveStatusEnum = CollectApproveStatusEnum.valueByStatus(approveStatus);
            // APPROVING gives pass, reject, fail and exit in that order; REJECT gives submit,
            // one-click reminder and exit; PASS, FAIL and REMIT give exit alone; any other status
            // gives an empty list.
            switch (collectApproveStatusEnum) {
                case APPROVING:
                    buttonList.add(buildButtonInfo(APPROVE_PASS_KEY, APPROVE_PASS_OP,  ResManager.loadKDString("审核通过", "OnbrdShareServiceImpl_1", "hr-hom-business")));
                    buttonList.add(buildButtonInfo(APPROVE_REJECT_KEY, APPROVE_REJECT_OP,  ResManager.loadKDString("驳回修改", "OnbrdShareServiceImpl_2", "hr-hom-business")));
                    buttonList.add(buildButtonInfo(APPROVE_FAIL_KEY, APPROVE_FAIL_OP,  ResManager.loadKDString("审核不通过", "OnbrdShareServiceImpl_3", "hr-hom-business")));
                    buttonList.add(buildButtonInfo(CLOSE_KEY, CLOSE_OP,  ResManager.loadKDString("退出", "OnbrdShareServiceImpl_4", "hr-hom-business")));
                    break;
                case REJECT:
                    buttonList.add(buildButtonInfo(SUBMIT_KEY, SUBMIT_OP,  ResManager.loadKDString("提交", "OnbrdShareServiceImpl_5", "hr-hom-business")));
                    buttonList.add(buildButtonInfo(NOTICE_KEY, NOTICE_OP,  ResManager.loadKDString("一键提醒", "OnbrdShareServiceImpl_6", "hr-hom-business")));
                    buttonList.add(buildButtonInfo(CLOSE_KEY, CLOSE_OP,  ResManager.loadKDString("退出", "OnbrdShareServiceImpl_4", "hr-hom-business")));
                    break;
                case PASS:
                case FAIL:
                case REMIT:
                    buttonList.add(buildButtonInfo(CLOSE_KEY, CLOSE_OP,  ResManager.loadKDString("退出", "OnbrdShareServiceImpl_4", "hr-hom-business")));
                    break;
                default:
                    break;
            }
            return buttonList;

    }

    /**
     * A new map per button holds btnkey, the localized btnname and opkey, the three fields the
     * front end renders.
     */
    private Map<String, String> buildButtonInfo(String btnKey, String opKey, String btnName) {
        Map<String, String> buttonMap = new HashMap<>(16);
        buttonMap.put( "btnkey", btnKey);
        buttonMap.put( "btnname", btnName);
        buttonMap.put( "opkey", opKey);
        return buttonMap;
    }
}
