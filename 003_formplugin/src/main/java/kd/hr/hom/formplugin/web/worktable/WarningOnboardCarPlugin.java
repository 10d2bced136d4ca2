/*
 * Drives an onboarding-warning card on a workbench. When the "vectorap" control is fetched, it
 * reads the business-unit and admin-org scope from the parent view's page cache. It then queries
 * four counts (check-in abnormal, check-in overdue, not logged in, not submitted), writes them to
 * labels and hides a reminder button when its count is zero. It also stores the login and submit
 * counts in this view's page cache. Operation clicks either open a list tab filtered by a type
 * code or open the "hom_wbtips" modal with those cached counts. When the modal closes, its
 * callback id selects whether login or submit reminders are sent over the same scope.
 */
package kd.hr.hom.formplugin.web.worktable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hom.business.application.impl.onbrd.OnbrdWorkTableServiceImpl;
import kd.hr.hom.business.application.onbrd.IOnbrdWorkTableService;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.business.domain.service.impl.collect.CollectServiceImpl;
import kd.hr.hom.business.domain.service.impl.invite.OnbrdInviteDomainService;
import kd.hr.hom.business.domain.service.invite.IOnbrdInviteDomainService;
import kd.hr.hom.common.enums.CollectManageStatusEnum;
import kd.hr.hom.common.enums.ExceptionCauseEnum;
import kd.hr.hom.common.enums.LoginStatusEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.SendStatusEnum;

/**
 * 工作台入职预警卡片
 */
public class WarningOnboardCarPlugin extends HRDynamicFormBasePlugin {
    /**
     * The services are static, so one instance of each is shared by every card instance of this
     * plugin.
     */
    private static final Log LOGGER = LogFactory.getLog(WarningOnboardCarPlugin.class);
    private static final IOnbrdWorkTableService WORK_TABLE_SERVICE = new OnbrdWorkTableServiceImpl();
    private static final ICollectService COLLECT_SERVICE = new CollectServiceImpl();
    private static final IOnbrdInviteDomainService DOMAIN_SERVICE = new OnbrdInviteDomainService();

    /**
     * These two codes only pick which exception-cause set getExceptionCause returns.
     */
    private static final String EXCEPTION_TYPE1 = "1";
    private static final String EXCEPTION_TYPE2 = "2";

    //未登录人数
    private static final String LBLINTEN = "lblinten";
    //未提交人数
    private static final String LBLINTEN1 = "lblinten1";
    //报到异常人数
    private static final String LBLINTEN2 = "lblinten2";
    //报到逾期人数
    private static final String LBLINTEN3 = "lblinten3";
    //提醒登录
    private static final String LOGIN_TIPS = "logintips";
    //提醒提交
    private static final String COMMIT_TIPS = "sendtips";
    //提醒登录按钮
    private static final String BUTTONAP1 = "buttonap1";
    //提醒提交按钮
    private static final String BUTTONAP = "buttonap";

    //查看-未登录
    private static final String DONOTHING_NOLOGIN = "donothing_nologin";
    //查看-未提交
    private static final String DONOTHING_NOCOMMIT = "donothing_nocommit";
    //查看-报到异常
    private static final String DONOTHING_EXPCOME = "donothing_expcome";
    //查看-报到逾期
    private static final String DONOTHING_OUTTIME = "donothing_outtime";

    /**
     * Called for each control fetched; only "vectorap" triggers a refresh. The scope is read from
     * the parent view, so the host page must already have put "hrbuids" and "adminorgids" in its
     * cache.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        LOGGER.info("==WarningOnboardCarPlugin==");
        if (!"vectorap".equals(e.getKey())) {
            return;
        }
        LOGGER.info("==WarningOnboardCarPlugin==");
        HRPageCache pageCache = new HRPageCache(this.getView().getParentView());
        pageCacheChange(pageCache);
    }

    /**
     * 按页面缓存中的组织范围刷新各项统计数量
     *
     * @param pageCache 页面缓存
     */
    public void pageCacheChange(HRPageCache pageCache) {
        // The cached lists go unchanged into the query map and the count services, whatever their
        // value.
        List<Long> hrbuids = pageCache.get("hrbuids", List.class);
        List<Long> adminorgids = pageCache.get("adminorgids", List.class);
        // One map serves both warning counts: "ExceptionCause" is overwritten before the second
        // query, so each put must come right before its own getWarningConut call.
        Map<String, Object> map = new HashMap<>();
        map.put("hrbuids", hrbuids);
        map.put("adminorgids", adminorgids);

        // 报到异常个数设置
        List<String> causeList = getExceptionCause(EXCEPTION_TYPE1);
        map.put("ExceptionCause", causeList);
        // The code "5" is the same type code that DONOTHING_EXPCOME passes to loadList, so the
        // number shown and the list opened share one code (likewise "6" for overdue).
        int checkinAbnormal = WORK_TABLE_SERVICE.getWarningConut(map, "5");
        upDateLabel(LBLINTEN2, String.valueOf(checkinAbnormal));

        // 报到逾期个数设置
        causeList = getExceptionCause(EXCEPTION_TYPE2);
        map.put("ExceptionCause", causeList);
        int checkinOverdue = WORK_TABLE_SERVICE.getWarningConut(map, "6");
        upDateLabel(LBLINTEN3, String.valueOf(checkinOverdue));

        //未登录人数
        int loginNum = DOMAIN_SERVICE.workTableInviteCountNum(OnbrdStatusEnum.WAIT_ONBRD.getValue(),
            SendStatusEnum.HAS_SEND.getValue(), LoginStatusEnum.NO_LOGIN.getValue(), adminorgids, hrbuids);
        // The count covers pending hires whose invitation has been sent but who have not logged
        // in. If it is zero, the login reminder button is hidden.
        upDateButton(loginNum, BUTTONAP1);
        upDateLabel(LBLINTEN, String.valueOf(loginNum));
        // Stored as a string so that showOnboardInfo can forward it under "loginNum" to the
        // reminder modal.
        this.getView().getPageCache().put("loginNum", String.valueOf(loginNum));

        //未提交人数
        int collectNum = COLLECT_SERVICE.workTableCollectCountNum(OnbrdStatusEnum.WAIT_ONBRD.getValue(),
            CollectManageStatusEnum.SUBMIT.getStatus(), adminorgids, hrbuids);
        // For example, collectNum = 0 hides "buttonap", and the label shows "0" in the grey colour
        // set by upDateLabel.
        upDateButton(collectNum, BUTTONAP);
        upDateLabel(LBLINTEN1, String.valueOf(collectNum));
        this.getView().getPageCache().put("commitNum", String.valueOf(collectNum));
    }

    /**
     * This only hides. A count of 1 or more leaves visibility unchanged, so a button hidden by an
     * earlier refresh in this view stays hidden.
     */
    private void upDateButton(int num, String name) {
        if (num < 1) {
            this.getView().setVisible(Boolean.FALSE, name);
        }
    }

    /**
     * 获取异常行动类型的异常原因
     *
     * @param type 异常行动类型
     * @return 异常原因
     */
    private List<String> getExceptionCause(String type) {
        // Type "1" yields three cause numbers and type "2" yields one. Any other type gives an
        // empty list.
        List<String> list = new ArrayList<>();
        if (EXCEPTION_TYPE1.equals(type)) {
            list.add(ExceptionCauseEnum.GPS.getNumber());
            list.add(ExceptionCauseEnum.NO_REACHED.getNumber());
            list.add(ExceptionCauseEnum.NO_STARTED.getNumber());
        }
        if (EXCEPTION_TYPE2.equals(type)) {
            list.add(ExceptionCauseEnum.NO_CHECKIN.getNumber());
        }
        return list;
    }

    /**
     * 更新标签文本，数量为0时置灰
     *
     * @param lable 标签
     * @param text  文本
     */
    private void upDateLabel(String lable, String text) {
        // The label key must exist on the form, because the control is used without a null check.
        Label label = this.getView().getControl(lable);
        label.setText(text);
        // The colour changes only when the text is exactly "0". A later non-zero value does not
        // restore the original colour.
        if (String.valueOf(0).equals(text)) {
            // A new LabelAp carrying only the key and the fore colour is turned into control
            // metadata and replaces the label's metadata in the view.
            LabelAp labelAp = new LabelAp();
            labelAp.setForeColor("#666666");
            labelAp.setKey(lable);
            this.getView().updateControlMetadata(lable, labelAp.createControl());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String key = eventArgs.getOperateKey();
        // Operation keys that match none of the cases are ignored.
        switch (key) {
            case LOGIN_TIPS:
                loginSend();
                break;
            case COMMIT_TIPS:
                commitTips();
                break;
            case DONOTHING_NOLOGIN:
                // 7:未登录
                loadList("7", "hom_collaborationmanage");
                break;
            case DONOTHING_NOCOMMIT:
                // 8:未提交
                loadList("8", "hom_collaborationmanage");
                break;
            case DONOTHING_EXPCOME:
                //5:报到异常
                loadList("5", "hom_collaborationmanage");
                break;
            case DONOTHING_OUTTIME:
                //6:报到逾期
                loadList("6", "hom_collaborationmanage");
                break;
            default:
                break;
        }
    }

    /**
     * 跳转至列表页
     *
     * @param type   异常情况类型或者待处理类型代码
     * @param pageId 跳转至列表页面
     */
    private void loadList(String type, String pageId) {
        // The list opens in a new main tab in view status, and the code goes in custom param
        // "type" for the target form to read.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(pageId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("type", type);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开提醒登录弹窗
     */
    private void loginSend() {
        // The action id "LOGINTIPSCALLBACK" set here is the one closedCallBack matches to route
        // the modal result to loginSend(Map, List, List).
        String loginName = ResManager.loadKDString("提醒待入职人员登录",
            "WarningOnboardCarPlugin_0", "hr-hom-formplugin", new Object[0]);
        showOnboardInfo("LOGINTIPSCALLBACK", loginName);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The scope is read again from the parent cache at close time rather than reused from the
        // last count refresh.
        super.closedCallBack(closedCallBackEvent);
        HRPageCache pageCache = new HRPageCache(this.getView().getParentView());
        List<Long> hrbuids = pageCache.get("hrbuids", List.class);
        List<Long> adminorgids = pageCache.get("adminorgids", List.class);
        // When the modal returns no data, neither branch runs and no reminder is sent. The action
        // id alone decides which send method handles a non-null result.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "LOGINTIPSCALLBACK")
            && closedCallBackEvent.getReturnData() != null) {
            @SuppressWarnings("unchecked")
            Map<String, String> resultMap = (Map<String, String>)closedCallBackEvent.getReturnData();
            loginSend(resultMap, hrbuids, adminorgids);
        }
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "SENDTIPSCALLBACK")
            && closedCallBackEvent.getReturnData() != null) {
            @SuppressWarnings("unchecked")
            Map<String, String> resultMap = (Map<String, String>)closedCallBackEvent.getReturnData();
            collectSend(resultMap, hrbuids, adminorgids);
        }
    }

    /**
     * 发送提醒登录通知
     *
     * @param hrbuids     人力业务单元ID
     * @param adminorgids 行政组织ID
     * @param resultMap   返回结果，判定是否全部提醒
     */
    private void loginSend(Map<String, String> resultMap, List<Long> hrbuids, List<Long> adminorgids) {
        // A null result means the map was absent, and in that case nothing is sent.
        Boolean isAll = getBooleanIsAll(resultMap);
        if (isAll == null) {
            return;
        }
        try {
            // The success toast appears only after the service returns. Any exception is shown
            // with its message appended and is also logged.
            DOMAIN_SERVICE.workTableInviteSendNotice(OnbrdStatusEnum.WAIT_ONBRD.getValue(),
                SendStatusEnum.HAS_SEND.getValue(), LoginStatusEnum.NO_LOGIN.getValue(), adminorgids, hrbuids, isAll);
            String msg =
                ResManager.loadKDString("提醒发送成功", "WarningOnboardCarPlugin_2", "hr-hom-formplugin", new Object[0]);
            this.getView().showSuccessNotification(msg);
        } catch (Exception exception) {
            String msg =
                ResManager.loadKDString("提醒发送失败", "WarningOnboardCarPlugin_3", "hr-hom-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg + ":" + exception.getMessage());
            LOGGER.error("collectSend_error_msg:", exception);
        }
    }

    /**
     * 发送提醒提交通知
     *
     * @param resultMap   返回结果，判定是否全部提醒
     * @param hrbuids     人力业务单元
     * @param adminorgids 行政组织
     */
    private void collectSend(Map<String, String> resultMap, List<Long> hrbuids, List<Long> adminorgids) {
        // Same flow as loginSend, but through the collect service with the submit status.
        Boolean isAll = getBooleanIsAll(resultMap);
        if (isAll == null) {
            return;
        }
        try {
            COLLECT_SERVICE.workTableSendNotice(OnbrdStatusEnum.WAIT_ONBRD.getValue(),
                CollectManageStatusEnum.SUBMIT.getStatus(), adminorgids, hrbuids, isAll);
            String msg = ResManager.loadKDString("提醒发送成功", "WarningOnboardCarPlugin_2", "hr-hom-formplugin");
            this.getView().showSuccessNotification(msg);
        } catch (Exception exception) {
            String msg = ResManager.loadKDString("提醒发送失败", "WarningOnboardCarPlugin_3", "hr-hom-formplugin");
            this.getView().showErrorNotification(msg + ":" + exception.getMessage());
            LOGGER.error("collectSend_error_msg:", exception);
        }

    }

    /**
     * 获取布尔值
     *
     * @param resultMap 返回的集合
     * @return True False
     */
    private Boolean getBooleanIsAll(Map<String, String> resultMap) {
        // A null map yields null rather than a Boolean, and both callers treat that as "do
        // nothing".
        if (Objects.isNull(resultMap)) {
            return null;
        }
        Boolean isAll = Boolean.FALSE;
        // For example, {"isAll":"No"} gives TRUE. {"isAll":"Yes"}, a missing key or an empty map
        // gives FALSE.
        if ("No".equals(resultMap.get("isAll"))) {
            isAll = Boolean.TRUE;
        }
        return isAll;
    }

    /**
     * 提交提醒
     */
    private void commitTips() {
        // The action id "SENDTIPSCALLBACK" routes the modal result to collectSend in
        // closedCallBack.
        String commitName = ResManager.loadKDString("提醒待入职人员提交",
            "WarningOnboardCarPlugin_1", "hr-hom-formplugin", new Object[0]);
        showOnboardInfo("SENDTIPSCALLBACK", commitName);
    }

    /**
     * 弹窗
     *
     * @param callBackKey 回调key
     * @param name        主题名称
     */
    public void showOnboardInfo(String callBackKey, String name) {
        // The modal receives the callback key plus the "commitNum" and "loginNum" page-cache
        // entries that pageCacheChange writes. The CloseCallBack with the same key is what makes
        // closedCallBack see that key as its action id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hom_wbtips");
        showParameter.setCustomParam("callbackkey", callBackKey);
        showParameter.setCustomParam("commitNum", this.getPageCache().get("commitNum"));
        showParameter.setCustomParam("loginNum", this.getPageCache().get("loginNum"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, callBackKey));
        showParameter.setCaption(name);
        this.getView().showForm(showParameter);
    }
}
