/*
 * Drives the edit form of an onboarding invitation bill (hom_invitesendbill). Before opening, it
 * sets the caption from the candidate's name and switches the form to view-only once the candidate
 * is enrolled. Before binding, it limits the embedded list to entries of this invitation and lets
 * the enrol status adjust the sendinvite and remindlogin buttons. After binding, it embeds a
 * read-only activity header form. afterDoOperation handles sending the invitation, reminding the
 * candidate to log in, and saving the login scheme. confirmCallBack finishes a repeat send once
 * the user confirms it.
 */
package kd.hr.hom.formplugin.web.invite;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.activity.IActivityCommonInfoService;
import kd.hr.hom.business.domain.service.common.IPreOpenFormCheckService;
import kd.hr.hom.business.domain.service.invite.IOnbrdInviteDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.LoginStatusEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;
import kd.hr.hom.common.enums.SendStatusEnum;
import kd.hr.hom.formplugin.common.InviteHelper;

/**
 * 入职邀约制单
 */
public class InviteSendBillPlugin extends HRDataBaseEdit {
    private static final Log LOG = LogFactory.getLog(InviteSendBillPlugin.class);

    private static final String ONBRDINVITEHEAD = "onbrdinvitehead";// 入职邀约子页面标识

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        IPreOpenFormCheckService.getInstance().isHandlerCheck(e);

        FormShowParameter formShowParameter = e.getFormShowParameter();
        // The show parameter is cast to BillShowParameter, so opening this form with another
        // parameter type throws ClassCastException.
        Long pkId = HRJSONUtils.getLongValOfCustomParam(((BillShowParameter) formShowParameter).getPkId());
        LOG.info("InviteSendBillPlugin.preOpenForm pkId:{}", pkId);

        // 获取待入职人员信息 设置页面标题
        DynamicObject dynamicObject = HomCommonRepository.queryDynamicObjectByPk("hom_invitesendbill",
                "onbrd.id,onbrd.name", pkId);
        // The caption is only replaced when the bill exists in the database.
        if (dynamicObject != null) {
            formShowParameter.setCaption(String.format(ResManager.loadKDString("入职邀约-%s", "InviteSendBillPlugin_0",
                    "hr-hom-formplugin", new Object[0]), dynamicObject.getString("onbrd.name")));
        }

        // The candidate id comes from the "onbrdid" custom parameter first and falls back to the
        // stored bill. With neither, the form opens in its requested status.
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("onbrdid"));
        if (onbrdId == null) {
            if (dynamicObject == null) {
                return;
            }
            onbrdId = dynamicObject.getLong("onbrd.id");
        }
        boolean isEnroll = IOnbrdBillDomainService.getInstance().isEnrolled(onbrdId);
        // An enrolled candidate forces view status, which also makes saveData skip persisting.
        if (isEnroll) {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 展示待入职人员信息页面
        Long onbrdId = this.getOnbrdId(this.getView());
        this.showPersonHeadView(onbrdId);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        Long pkId = IActivityCommonInfoService.getInstance().getId(this.getView());
        BillList list = (BillList) this.getControl("billlistap");
        FilterParameter param = new FilterParameter();
        // 设置过滤
        QFilter filter = new QFilter("inductioninvite", "=", pkId);
        param.setFilter(filter);
        list.setQueryFilterParameter(param);

        Long onbrdId = this.getOnbrdId(this.getView());

        // 根据入职状态控制页面展示
        IOnbrdBillDomainService.getInstance().generateViewForEnrollStatus(onbrdId, this.getView(),
                new String[]{"sendinvite", "remindlogin"});
    }

    /**
     * Reads sendstatus fresh from the database rather than the model, so an unsaved bill returns
     * early and no header is shown.
     */
    private void showPersonHeadView(Long onbrdId) {
        Long pkId = IActivityCommonInfoService.getInstance().getId(this.getView());
        DynamicObject dynamicObject = HomCommonRepository.queryDynamicObjectByPk("hom_invitesendbill",
                "sendstatus,loginstatus", pkId);
        if(dynamicObject == null){
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.VIEW);
        // The header is shown inside the ONBRDINVITEHEAD container and receives the candidate id,
        // the send status, the invitation activity id, and the description and status number of
        // the matching SendStatusEnum.
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);// 在容器内展示
        formShowParameter.getOpenStyle().setTargetKey(ONBRDINVITEHEAD);// 目标容器标识
        formShowParameter.setCustomParam("id", onbrdId); // 通过这一个参数来查询对应的待入职id
        formShowParameter.setCustomParam("sendstatus", dynamicObject.getString("sendstatus"));// 发送状态
        String sendStatus = dynamicObject.getString("sendstatus");
        Long activityId = ActivityNumberEnum.INDUCTIONINVITATION.getId();
        formShowParameter.setCustomParam("activity.id",activityId);
        formShowParameter.setFormId("hom_onbrdactivityhead");
        formShowParameter.setSendToClient(true);
        SendStatusEnum sendStatusEnum = SendStatusEnum.getEnumByValue(sendStatus);
        formShowParameter.setCustomParam("activitystatusdesc", sendStatusEnum.getDesc());
        formShowParameter.setCustomParam("statusNumber", sendStatusEnum.getStatusNumber());
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
        // Only a Yes result for the "sendinvitesingle" callback counts, which is the id registered
        // when a repeat send is asked for below. It updates the invitation data, sends the SMS and
        // email, then closes or refreshes the page.
        if (MessageBoxResult.Yes.equals(resultValue)) {
            if ("sendinvitesingle".equals(actionId)) {
                DynamicObject inviteSendBillObj = this.getModel().getDataEntity();
                InviteHelper.updateInviteDatas(new DynamicObject[]{inviteSendBillObj});
                InviteHelper.sendShortAndEmail(inviteSendBillObj);
                InviteHelper.closeOrRefreshPage(this.getView());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A failed operation stops all handling, while a missing result is treated as success.
        if (!HRObjectUtils.isEmpty(afterDoOperationEventArgs.getOperationResult())
                && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        DynamicObject inviteSendBillObj = this.getView().getModel().getDataEntity();// 邀约信息
        DynamicObject onbrdObj = inviteSendBillObj.getDynamicObject("onbrd");// 待入职人员对象

        switch (operateKey) {
            case "sendinvite": // 发送入职邀约
                // When sendInviteOne returns false, nothing is saved or sent.
                if(!InviteHelper.sendInviteOne(inviteSendBillObj, this.getView())){
                    return;
                }
                // Saving first means sendstatus is read from the model after any login URL has
                // been written onto the candidate object.
                this.saveData();
                String sendstatus = (String) this.getModel().getValue("sendstatus");
                // A bill still waiting to be sent goes out at once. Any other status asks for
                // confirmation, and the confirmed send runs in confirmCallBack.
                if (SendStatusEnum.WAIT_SEND.getValue().equals(sendstatus)) {
                    InviteHelper.sendInvite(onbrdObj, inviteSendBillObj, this.getView(), false);
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("已向该入职员工发送过入职欢迎信，请确认再次发送？",
                                    "OnbrdInviteOperateListPlugin_20", "hr-hom-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("sendinvitesingle", this));
                }
                break;
            case "remindlogin":
                // 判断是否已入职或已终止入职
                boolean endOnbrd = IOnbrdInviteDomainService.getInstance().isEndOnbrd(inviteSendBillObj);
                if (endOnbrd) {
                    this.getView().showTipNotification(ResManager.loadKDString("此待入职人员已入职/已终止入职，不可发送入职邀约",
                            "OnbrdInviteOperateListPlugin_11", "hr-hom-formplugin", new Object[0]));
                    return;
                }
                this.saveData();
                // The login status is taken from the in-memory entity, not re-read after the save.
                String loginStatus = inviteSendBillObj.getString("loginstatus");
                if (LoginStatusEnum.HAS_LOGIN.getValue().equals(loginStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("此待入职人员的已完成入职服务平台登录，不可发送提醒登录消息",
                            "OnbrdInviteOperateListPlugin_14", "hr-hom-formplugin", new Object[0]));
                    return;
                }

                // The candidate bill is reloaded from hom_onbrdbilltpl by the referenced id and
                // passed to the login-reminder message scene.
                DynamicObject onbrdBillByIdDy = HomCommonRepository.queryDynamicObjectByPk("hom_onbrdbilltpl", "", onbrdObj.getLong("id"));
                Map<String, Object> resultMap = IOnbrdInviteDomainService.getInstance().sendShortInfo(onbrdBillByIdDy, RuleEngineSceneNumberEnum.LOGIN_REMIND_MESSAGE);
                // Only a Boolean TRUE under "success" counts as sent. Otherwise the "message"
                // value is shown, and a missing value displays as the text "null".
                if (Boolean.TRUE.equals(resultMap.get("success"))) {
                    // 更新提醒登录信息
                    IOnbrdInviteDomainService.getInstance().updateRemindInfo(inviteSendBillObj, this.getView());
                    this.getView().updateView();
                } else {
                    this.getView().showErrorNotification(String.valueOf(resultMap.get("message")));
                }
                break;
            case "save":
                //触发保存事件  联动生成登录地址
                DynamicObject loginschemeObj = (DynamicObject) this.getModel().getValue("loginscheme");
                if (loginschemeObj != null) {
                    long onbrdbillId = onbrdObj.getLong("id");
                    Map<Long, Long> onbrdLoginConfigIdMap = Maps.newHashMapWithExpectedSize(1);
                    onbrdLoginConfigIdMap.put(onbrdbillId, loginschemeObj.getLong("id"));
                    IOnbrdCommonAppService.getInstance().saveOnbrdLoginConfig(onbrdbillId,onbrdLoginConfigIdMap);
                }
                this.getView().updateView();
                break;
            default:
                break;
        }


    }

    /**
     * Persists the model only when the form is not in VIEW status. It then stores the login scheme
     * link and copies any non-blank returned URL into the candidate object's "url" field, in
     * memory only, since this method does not save again after that.
     */
    private void saveData(){
        if(!"VIEW".equals(this.getView().getFormShowParameter().getStatus().name())){
            SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity()});
            DynamicObject loginschemeObj = (DynamicObject) this.getModel().getValue("loginscheme");
            if (loginschemeObj != null) {
                DynamicObject inviteSendBillObj = this.getModel().getDataEntity();// 邀约信息
                DynamicObject onbrdObj = inviteSendBillObj.getDynamicObject("onbrd");// 待入职人员对象
                long onbrdbillId = onbrdObj.getLong("id");
                Map<Long, Long> onbrdLoginConfigIdMap = Maps.newHashMapWithExpectedSize(1);
                onbrdLoginConfigIdMap.put(onbrdbillId, loginschemeObj.getLong("id"));
                String url = IOnbrdCommonAppService.getInstance().saveOnbrdLoginConfig(onbrdbillId,onbrdLoginConfigIdMap);
                if(StringUtils.isNotBlank(url)){
                    onbrdObj.set("url",url);
                }
            }
        }
    }


    /**
     * Uses the same order as preOpenForm: the "onbrdid" custom parameter first, then "onbrd.id"
     * from the current model.
     */
    private Long getOnbrdId(IFormView view) {
        Long onbrdId = HRJSONUtils
                .getLongValOfCustomParam(view.getFormShowParameter().getCustomParam("onbrdid"));
        if (null == onbrdId) {
            onbrdId = view.getModel().getDataEntity().getLong("onbrd.id");
        }
        LOG.info("InviteSendBillPlugin.getOnbrdId :{}", onbrdId);
        return onbrdId;
    }
}
