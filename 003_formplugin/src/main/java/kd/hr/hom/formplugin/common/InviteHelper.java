/*
 * Opens, checks and sends onboarding invitation bills stored in hom_invitesendbill. sendInviteOne
 * is the pre-send check. It shows a tip and returns false when the person has already ended
 * onboarding, or when the invite domain service reports a message for the bill. sendInvite then
 * runs the send in a fixed order: mark the bill sent and save it, send SMS and email, complete the
 * invitation activity task, notify the user, and refresh or close the page. All methods are static
 * and share no state beyond the logger.
 */
package kd.hr.hom.formplugin.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.invite.IOnbrdInviteDomainService;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.SendStatusEnum;

/**
 * 入职邀约的打开、校验与发送
 */
public class InviteHelper {
    private static final Log LOGGER = LogFactory.getLog(InviteHelper.class);

    /**
     * Entity number used for every query, form open and save of invitation bills in this helper.
     */
    private static final String HOM_INVITESENDBILL = "hom_invitesendbill";

    private InviteHelper() {
    }

    /**
     * 在新页签打开入职邀约单
     *
     * @param inviteId 入职邀约单id
     * @param view 当前视图
     */
    public static void showInvite(Long inviteId, IFormView view) {
        // Only the onboarding id and name are loaded, for the custom parameter and the caption. If
        // no bill is found, the form still opens by primary key, with the default caption and no
        // onbrdid parameter.
        DynamicObject inviteSendBill = HomCommonRepository.queryDynamicObjectByPk(HOM_INVITESENDBILL, "onbrd.id,onbrd.name", inviteId);
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(HOM_INVITESENDBILL);
        billShowParameter.setPkId(inviteId);
        billShowParameter.setStatus(OperationStatus.EDIT);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The id is passed both as the primary key and as the custom parameter "id".
        billShowParameter.setCustomParam("id", inviteId);
        if (inviteSendBill != null) {
            billShowParameter.setCustomParam("onbrdid", inviteSendBill.getLong("onbrd.id"));
            // The localized pattern receives the person's name in place of %s, so the tab shows
            // the pattern text followed by that name.
            billShowParameter.setCaption(String.format(ResManager.loadKDString("入职邀约-%s", "InviteHelper_0", "hr-hom-formplugin"),
                    inviteSendBill.getString("onbrd.name")));
        }
        view.showForm(billShowParameter);
    }

    /**
     * 把邀约单标记为已发送并记录发送时间
     *
     * @param inviteSendBillObjs 邀约单
     */
    public static void updateInviteDatas(DynamicObject[] inviteSendBillObjs) {
        // Null or empty input returns before any timestamp is taken or any repository call is
        // made.
        if (inviteSendBillObjs == null || inviteSendBillObjs.length == 0) {
            return;
        }
        // One timestamp is taken before the loop, so every bill in the batch gets the same
        // sendtime.
        Date sendTime = new Date();
        for (DynamicObject inviteSendBillObj : inviteSendBillObjs) {
            inviteSendBillObj.set("sendstatus", SendStatusEnum.HAS_SEND.getValue());
            inviteSendBillObj.set("sendtime", sendTime);
        }
        // The changes above exist only in memory until this single batch update writes all the
        // bills.
        HomCommonRepository.updateDynamicObjects(HOM_INVITESENDBILL, inviteSendBillObjs);
    }

    /**
     * 发送入职邀约的短信和欢迎信邮件
     *
     * @param inviteSendBillObj 邀约单
     */
    public static void sendShortAndEmail(DynamicObject inviteSendBillObj) {
        IOnbrdInviteDomainService.getInstance().sendShortAndEmail(inviteSendBillObj);
    }

    /**
     * 单条发送前校验：已入职/已终止入职、登录方案、消息模板和消息渠道
     *
     * @param inviteSendBillObj 邀约单
     * @param view 当前视图，校验不通过时在其上提示
     * @return 可以发送时为true
     */
    public static boolean sendInviteOne(DynamicObject inviteSendBillObj, IFormView view) {
        IOnbrdInviteDomainService inviteDomainService = IOnbrdInviteDomainService.getInstance();
        // This check runs first, so a person who has finished or ended onboarding gets this
        // message even if other checks would also fail.
        if (inviteDomainService.isEndOnbrd(inviteSendBillObj)) {
            view.showTipNotification(ResManager.loadKDString("此待入职人员已入职/已终止入职，不可发送入职邀约", "InviteHelper_1", "hr-hom-formplugin"));
            return false;
        }
        Map<Long, String> messageMap = new HashMap<>(2);
        // notFitData takes a list, so the single bill is wrapped in a mutable list. The service
        // puts any problem text into messageMap, keyed by bill id.
        List<DynamicObject> inviteSendBills = new ArrayList<>(Collections.singletonList(inviteSendBillObj));
        inviteDomainService.notFitData(inviteSendBills, messageMap);
        String message = messageMap.get(inviteSendBillObj.getLong("id"));
        // A missing or empty message for this bill's id means all checks passed.
        if (HRStringUtils.isNotEmpty(message)) {
            view.showTipNotification(message);
            return false;
        }
        return true;
    }

    /**
     * 首次发送入职邀约：标记已发送、发送短信和邮件、完成入职邀约活动任务
     *
     * @param onbrdObj 入职单
     * @param inviteSendBillObj 邀约单
     * @param view 当前视图
     * @param isList 当前视图是否为邀约列表
     */
    public static void sendInvite(DynamicObject onbrdObj, DynamicObject inviteSendBillObj, IFormView view, boolean isList) {
        // The bill is saved as sent before the SMS and email go out, and before the activity task
        // is completed.
        updateInviteDatas(new DynamicObject[] {inviteSendBillObj});
        sendShortAndEmail(inviteSendBillObj);
        long onbrdId = onbrdObj.getLong("id");
        LOGGER.info("sendInvite onbrdId:{}", onbrdId);
        // Completes the INDUCTIONINVITATION activity task for this one onboarding bill.
        IActivityDomainService.getInstance().batchConsentTask(Collections.singletonList(onbrdId), ActivityNumberEnum.INDUCTIONINVITATION);
        view.showSuccessNotification(ResManager.loadKDString("发送邀约成功", "InviteHelper_2", "hr-hom-formplugin"));
        // A list view refreshes itself. A bill view goes through closeOrRefreshPage, which checks
        // where it was opened from.
        if (isList) {
            view.invokeOperation("refresh");
        } else {
            closeOrRefreshPage(view);
        }
    }

    /**
     * 发送后的页面处理：从邀约列表打开的邀约单刷新列表并关闭，否则刷新当前页面
     *
     * @param view 邀约单视图
     */
    public static void closeOrRefreshPage(IFormView view) {
        IFormView parentView = view.getParentView();
        // When opened from a list, the list is refreshed and its pending action is pushed to the
        // client with sendFormAction, then this bill view closes.
        if (parentView instanceof IListView) {
            parentView.invokeOperation("refresh");
            view.sendFormAction(parentView);
            view.close();
        } else {
            // Otherwise the bill view stays open and is redrawn with its updated data.
            view.updateView();
        }
    }
}
