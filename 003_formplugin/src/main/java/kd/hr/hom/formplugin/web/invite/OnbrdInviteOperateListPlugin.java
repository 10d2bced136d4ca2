/*
 * A list-page handler for onboarding invitation bills that runs two batch actions after the
 * platform operation succeeds: sending invitations and reminding candidates to log in.
 * afterDoOperation routes to sendInvite or remindLogin. A single selected row is handled in place;
 * several rows open a modal confirm page whose returned ids come back through closedCallBack. A
 * single resend confirmation returns through confirmCallBack and reads bills cached by sendInvite
 * in the page cache. Short messages, mails and task completion run on a shared thread pool with
 * the caller's request context, while result pages and list refreshes run on the request thread.
 */
package kd.hr.hom.formplugin.web.invite;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.utils.SendMessageUtil;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.common.ISendMessageService;
import kd.hr.hom.business.domain.service.invite.IOnbrdInviteDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.LoginStatusEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;
import kd.hr.hom.common.enums.SendStatusEnum;
import kd.hr.hom.common.util.ComboPropValueUtils;
import kd.hr.hom.formplugin.common.InviteHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the list's operations through platform callbacks and keeps no per-instance state beyond
 * the page cache. The page-cache keys "onbrdid" and "invitesendbillobjs" are written here and read
 * by later callbacks.
 */
public class OnbrdInviteOperateListPlugin extends HRDataBaseList {
    private static final Log LOGGER =
        LogFactory.getLog(OnbrdInviteOperateListPlugin.class);
    /**
     * Static, so every instance of this list shares one pool. Each task is submitted together with
     * RequestContext.get(), which lets the background code act for the current user and tenant
     * after the request has returned.
     */
    private static final ThreadPool threadPool =
        ThreadPools.newCachedThreadPool("OnbrdInviteOperateListPlugin", 5, 1000);
    /**
     * Callback ids tie each modal page or confirm box to the branch that handles its result. These
     * three must match the ids passed to CloseCallBack and ConfirmCallBackListener below.
     */
    private static final String SENDINVITESINGLE = "sendinvitesingle";
    private static final String SENDINVITEMULTI = "sendinvitemulti";
    private static final String REMINDLOGINMULTI = "remindloginmulti";
    /**
     * Keys in the map returned by the invite and remind confirm pages. The same names are used as
     * custom parameters when those pages are opened.
     */
    private static final String FLOWPERSONID = "flowpersonid";
    private static final String WAITSENDID = "waitsendid";
    private static final String ISEXCLUDEHASSEND = "isexcludehassend";
    private static final String SENDINVITE = "sendinvite";
    private static final String REMINDLOGIN = "remindlogin";
    private static final String FEEDBACK = "feedback";
    private static final String FITPERSONID = "fitpersonid";
    /**
     * Dotted property path that reads the id of the bill's referenced onboarding record.
     */
    private static final String ONBRD_ID = "onbrd.id";

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        IFormView formView = this.getView();
        if (formView instanceof IListView) {
            String actionId = closedCallBackEvent.getActionId();
            Object returnData = closedCallBackEvent.getReturnData();
            switch (actionId) {
                case SENDINVITEMULTI:
                    sendInviteMutil(returnData);
                    break;
                case REMINDLOGINMULTI:
                    LOGGER.info("OnbrdInviteOperateListPlugin-closedCallBack-remindloginmulti-satrt");
                    // The page returns a Map when the user confirms. Any other return value, such
                    // as null on cancel, skips the whole branch.
                    if (returnData instanceof Map) {
                        Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
                        // Holds only the fit bill ids that remindLoginMulti sent to the page. The
                        // page returns them as a fastjson JSONArray.
                        JSONArray flowPersonId = (JSONArray)returnDataMap.get(FITPERSONID);
                        DynamicObject[] inviteSendBillObjs =
                            ServiceFactory.getService(IOnbrdInviteDomainService.class).getInviteSendBillObjs(flowPersonId.toArray());
                        List<Long> ids = Arrays.stream(inviteSendBillObjs).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                        // Every id passed back from the page counts as a success and the fail
                        // count is fixed at 0. showOnBrdResultPage therefore always opens the
                        // all-success form here.
                        int successOpCount = ids.size();
                        int failOpCount = 0;
                        String successOperation =
                            ResManager.loadKDString("操作成功", "OnbrdConfirmPlugin_14", "hr-hom-formplugin");
                        String failOperation =
                            ResManager.loadKDString("操作失败", "OnbrdConfirmPlugin_15", "hr-hom-formplugin");
                        this.showOnBrdResultPage(successOpCount, successOperation, failOpCount, failOperation,
                            this.getExportDataListWithConfirmCount(inviteSendBillObjs, "2"));
                        List<DynamicObject> remindInfoObjs = new ArrayList<>(ids.size());
                        // The bills are loaded a second time, and only this second set gets its
                        // remindnum incremented and saved. The first set is still used for the
                        // background message task.
                        DynamicObject[] inviteSendBillObjSuccessIds =
                            ServiceFactory.getService(IOnbrdInviteDomainService.class).getInviteSendBillObjs(ids.toArray());
                        // Adds one hom_remindinfo row per bill, recording the bill id, the current
                        // time and the current user. All rows are saved in one batch call.
                        for(Long successId : ids) {
                            DynamicObject remindInfoObj =
                                new HRBaseServiceHelper("hom_remindinfo").generateEmptyDynamicObject();
                            remindInfoObj.set("inductioninvite", successId);
                            remindInfoObj.set("reminddate", new Date());
                            remindInfoObj.set("operator", RequestContext.get().getCurrUserId());
                            remindInfoObjs.add(remindInfoObj);
                        }
                        HomCommonRepository.updateDynamicObjects("hom_remindinfo", remindInfoObjs.toArray(new DynamicObject[remindInfoObjs.size()]));
                        for(DynamicObject inviteSendBillObj : inviteSendBillObjSuccessIds) {
                            // Increments the stored reminder counter by one per bill. For example,
                            // a bill with remindnum 2 is saved with 3.
                            inviteSendBillObj.set("remindnum", inviteSendBillObj.getInt("remindnum") + 1);
                        }
                        HomCommonRepository.updateDynamicObjects("hom_invitesendbill", inviteSendBillObjSuccessIds);

                        // The messages go out after the counters and remind rows are already
                        // saved, and the list is refreshed without waiting for them. A send
                        // failure therefore does not roll back the recorded reminder.
                        threadPool.execute(() -> {
                            LOGGER.info("OnbrdInviteOperateListPlugin-closedCallBack-remindloginmulti-threadPool-satrt");
                            Map<String, List<DynamicObject>> paramMap =
                                Arrays.stream(inviteSendBillObjs).collect(Collectors.groupingBy(onbrdObj -> onbrdObj.getString("org.number")));
                            ServiceFactory.getService(ISendMessageService.class).batchSendShortInfo(paramMap, RuleEngineSceneNumberEnum.LOGIN_REMIND_MESSAGE, ids);
                            LOGGER.info("OnbrdInviteOperateListPlugin-closedCallBack-remindloginmulti-threadPool-satrt");
                        }, RequestContext.get());

                        this.getView().invokeOperation("refresh");
                    }
                    LOGGER.info("OnbrdInviteOperateListPlugin-closedCallBack-remindloginmulti-end");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the close of the invite confirm page for several rows. It picks ids, starts three
     * background tasks, shows a result page and refreshes the list. A non-Map return, such as on
     * cancel, does nothing apart from logging.
     */
    private void sendInviteMutil(Object returnData) {
        LOGGER.info("OnbrdInviteOperateListPlugin-closedCallBack-sendinvitemulti-satrt");
        if (returnData instanceof Map) {
            Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
            JSONArray flowPersonId = (JSONArray)returnDataMap.get(FLOWPERSONID);
            JSONArray waitSendId = (JSONArray)returnDataMap.get(WAITSENDID);
            // Unboxing throws if the map lacks this key. The confirm page is expected to always
            // return it alongside both id arrays.
            boolean isExcludeHasSend = (Boolean)returnDataMap.get(ISEXCLUDEHASSEND);
            Long[] ids;
            // When the user chose to exclude bills already sent, only the waiting ids are used;
            // otherwise every flow id is used. For example, with flow ids {1,2,3} and waiting ids
            // {2}, true gives [2] and false gives [1,2,3].
            if (isExcludeHasSend) {
                ids = (Long[])waitSendId.toArray(new Long[0]);
            } else {
                ids = (Long[])flowPersonId.toArray(new Long[0]);
            }
            DynamicObject[] inviteSendBillObjs =
                ServiceFactory.getService(IOnbrdInviteDomainService.class).getInviteSendBillObjs(ids);
            // Stops with no result page and no refresh when none of the ids resolve to bills.
            if (HRArrayUtils.isEmpty(inviteSendBillObjs)) {
                return;
            }
            DynamicObject[] successIdObjs =
                ServiceFactory.getService(IOnbrdInviteDomainService.class).getInviteSendBillObjs(ids);
            // All three calls only submit work to the pool and return at once. They run
            // concurrently and in no fixed order relative to each other or to the result page
            // below.
            sendShort(successIdObjs);
            sendMail(successIdObjs);
            workflow(successIdObjs);

            // The count comes from the number of ids chosen, not the number of bills loaded, and
            // the fail count is fixed at 0.
            int successOpCount = ids.length;
            int failOpCount = 0;
            String successOperation = ResManager.loadKDString("操作成功", "OnbrdConfirmPlugin_14", "hr-hom-formplugin");
            String failOperation = ResManager.loadKDString("操作失败", "OnbrdConfirmPlugin_15", "hr-hom-formplugin");
            this.showOnBrdResultPage(successOpCount, successOperation, failOpCount, failOperation,
                this.getExportDataListWithConfirmCount(successIdObjs, "1"));
            this.getView().invokeOperation("refresh");
        }
        LOGGER.info("OnbrdInviteOperateListPlugin-closedCallBack-sendinvitemulti-end");
    }

    /**
     * Runs in the background. It completes the pending invitation task for each onboarding record
     * whose bill is still waiting to be sent, then updates the invite data for all of the bills.
     */
    private void workflow(DynamicObject[] successIdObjs) {
        threadPool.execute(() -> {
            LOGGER.info("OnbrdInviteOperateListPlugin-closedCallBack-sendinvitemulti-workflow-start");

            // 收集待发送状态的入职单id，批量完成待办
            List<Long> workflowIds = new ArrayList<>();
            for (DynamicObject inviteSendBillObj : successIdObjs) {
                DynamicObject onbrdObj = inviteSendBillObj.getDynamicObject("onbrd");
                // Reads sendstatus from the objects as they were loaded, before updateInviteDatas
                // runs on them in the next steps of this task. Bills that were already sent are
                // left out of task completion.
                if (SendStatusEnum.WAIT_SEND.getValue().equals(inviteSendBillObj.getString("sendstatus"))) {
                    workflowIds.add(onbrdObj.getLong("id"));
                }
            }
            // An empty list skips the activity service entirely; see batchConsentTask.
            sendWorkflow(workflowIds);
            InviteHelper.updateInviteDatas(successIdObjs);
            LOGGER.info("OnbrdInviteOperateListPlugin-closedCallBack-sendinvitemulti-workflow-end");
        }, RequestContext.get());
    }

    /**
     * Runs in the background. It builds one mail payload per bill whose onboarding record has a
     * usable personal address, then sends them in one batch keyed by bill id.
     */
    private void sendMail(DynamicObject[] successIdObjs) {
        threadPool.execute(() -> {
            LOGGER.info("OnbrdInviteOperateListPlugin-closedCallBack-sendinvitemulti-email-start");

            // 按白名单配置筛选个人邮箱后批量发送邮件
            Map<Long, Map<String, Object>> emailInfoMaps = new HashMap<>(successIdObjs.length);
            Tuple<String, String> sysWhiteListConfig = SendMessageUtil.smsWhiteList();
            for (DynamicObject inviteSendBillObj : successIdObjs) {
                DynamicObject onbrdObj = inviteSendBillObj.getDynamicObject("onbrd");
                String perEmail = onbrdObj.getString("peremail");
                // Blank addresses are always skipped. A non-blank address is used either when
                // item1 of the whitelist tuple is "0" or when item2 contains the address. Because
                // item2 is a String, this is a substring containment check.
                if (!HRStringUtils.isBlank(perEmail) && ("0".equals(sysWhiteListConfig.item1)
                    || sysWhiteListConfig.item2.contains(perEmail))) {
                    // Keying by bill id means at most one mail per bill.
                    Long bizId = inviteSendBillObj.getLong("id");
                    IOnbrdInviteDomainService inviteDomainService =
                        ServiceFactory.getService(IOnbrdInviteDomainService.class);
                    Map<String, Object> emailInfoMap = inviteDomainService.getEmailInfoMap(inviteSendBillObj, onbrdObj);
                    emailInfoMaps.put(bizId, emailInfoMap);
                }
            }
            ServiceFactory.getService(ISendMessageService.class).batchSendmail(emailInfoMaps);
            LOGGER.info("OnbrdInviteOperateListPlugin-closedCallBack-sendinvitemulti-email-end");
        }, RequestContext.get());
    }

    /**
     * Runs in the background. It sends invite short messages in one batch from three parallel maps
     * that share the same bill-id keys.
     */
    private void sendShort(DynamicObject[] successIdObjs) {
        threadPool.execute(() -> {
            LOGGER.info("OnbrdInviteOperateListPlugin-closedCallBack-sendinvitemulti-shortInfo-satrt");

            // 参数：业务单据id分别对应消息模板id、onbrd.phone列表、onbrd.id
            Map<Long, Long> bizIdAndMessageTplIdMap = Arrays.stream(successIdObjs)
                .collect(Collectors.toMap(inviteSendBillObj -> inviteSendBillObj.getLong("id"), inviteSendBillObj -> inviteSendBillObj.getLong("sendinvitemessagetpl.id")));
            Map<Long, List<String>> bizIdAndPhoneListMap = Arrays.stream(successIdObjs)
                .collect(Collectors.toMap(inviteSendBillObj -> inviteSendBillObj.getLong("id"), inviteSendBillObj -> ImmutableList.of(inviteSendBillObj.getString("onbrd.phone"))));
            Map<Long, Long> bizIdAndOnbrdIdMap = Arrays.stream(successIdObjs)
                .collect(Collectors.toMap(successIdObj -> successIdObj.getLong("id"), successIdObj -> successIdObj.getLong("onbrd.id")));
            ServiceFactory.getService(ISendMessageService.class).batchSendShortInfo(bizIdAndMessageTplIdMap, bizIdAndPhoneListMap, bizIdAndOnbrdIdMap);

            LOGGER.info("OnbrdInviteOperateListPlugin-closedCallBack-sendinvitemulti-shortInfo-end");
        }, RequestContext.get());
    }

    /**
     * Thin wrapper that discards the OperationResult from batchConsentTask.
     */
    private void sendWorkflow(List<Long> workflowIds) {
        batchConsentTask(workflowIds);
    }

    /**
     * Opens a modal summary page whose form depends on the counts. Zero failures opens
     * hom_result_success, zero successes opens hom_result_fail, and anything else opens
     * hom_result_all with a different caption. Both counts being 0 takes the success form, because
     * that test comes first.
     */
    private void showOnBrdResultPage(Integer successOpCount, String successOperation, Integer failOpCount,
        String failOperation, List<Map<String, Object>> templateExportDataList) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        String excelName = ResManager.loadKDString("操作确认", "OnbrdConfirmPlugin_16", "hr-hom-formplugin");
        if (failOpCount == 0) {
            formShowParameter.setFormId("hom_result_success");
        } else if (successOpCount == 0) {
            formShowParameter.setFormId("hom_result_fail");
        } else {
            formShowParameter.setFormId("hom_result_all");
            excelName = ResManager.loadKDString("操作提示", "OnbrdConfirmPlugin_17", "hr-hom-formplugin");
        }
        // The loaded format has one %s placeholder that takes the count. For example, a success
        // count of 3 fills it with "3".
        formShowParameter.setCustomParam("successperson",
            String.format(ResManager.loadKDString("%s人", "OnbrdConfirmPlugin_18", "hr-hom-formplugin"),
                successOpCount.toString()));
        formShowParameter.setCustomParam("successoperation", successOperation);
        formShowParameter.setCustomParam("failperson",
            String.format(ResManager.loadKDString("%s人", "OnbrdConfirmPlugin_18", "hr-hom-formplugin"),
                failOpCount));
        formShowParameter.setCustomParam("failoperation", failOperation);
        formShowParameter.setCaption(excelName);
        formShowParameter.setCustomParam("excelname", excelName);

        // The same column list is shown on the page and used for its Excel export, so its keys
        // must match those built in getExportDataListData.
        List<HRExportHeadObject> headDataList = getHeadDataListWithConfirmCount();
        formShowParameter.setCustomParam("headdatalist", headDataList);
        formShowParameter.setCustomParam("exportdatalist", templateExportDataList);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IFormView formView = this.getView();
        if (formView instanceof IListView) {
            String actionId = messageBoxClosedEvent.getCallBackId();
            MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.equals(resultValue) && SENDINVITESINGLE.equals(actionId)) {
                IPageCache pageCache = this.getView().getService(IPageCache.class);
                DynamicObject[] inviteSendBillObjs = SerializationUtils
                    .deSerializeFromBase64(pageCache.get("invitesendbillobjs"));
                if (HRArrayUtils.isEmpty(inviteSendBillObjs)) {
                    return;
                }
                // Only the first cached bill is used. This path is reached only when exactly one
                // bill was selected.
                DynamicObject inviteSendBillObj = inviteSendBillObjs[0];
                // The bill data is updated, the success notice is shown and the list is refreshed
                // before the messages are sent, so the notice does not depend on the messages
                // being delivered.
                InviteHelper.updateInviteDatas(new DynamicObject[] {inviteSendBillObj});
                // 提示
                this.getView().showSuccessNotification(ResManager.loadKDString("发送邀约成功",
                    "OnbrdInviteOperateListPlugin_17", "hr-hom-formplugin"));
                this.getView().invokeOperation("refresh");
                // 发送短信和邮件
                InviteHelper.sendShortAndEmail(inviteSendBillObj);
            }
        }
    }

    /**
     * 批量完成待办
     *
     * @param onbrdIds 入职单id集合
     * @return OperationResult
     */
    private OperationResult batchConsentTask(List<Long> onbrdIds) {
        // An empty or null id list returns a new successful result without calling the activity
        // service.
        if (CollectionUtils.isEmpty(onbrdIds)) {
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(true);
            return operationResult;
        }
        return IActivityDomainService.getInstance().batchConsentTask(onbrdIds, ActivityNumberEnum.INDUCTIONINVITATION);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Does nothing, not even the base class handling, when the operation produced no result or
        // did not succeed. Invites and reminders therefore run only after a successful platform
        // operation.
        if (HRObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the sendinvite and remindlogin operation keys have handling here; every other key
        // only gets the base behaviour.
        switch (operateKey) {
            case SENDINVITE:
                sendInvite();
                break;
            case REMINDLOGIN:
                remindLogin();
                break;
            default:
                break;
        }
    }

    /**
     * 提醒登录：单条直接发送，多条弹出确认页面
     */
    private void remindLogin() {
        LOGGER.info("OnbrdInviteOperateListPlugin-remindLogin-start");
        IFormView formView = this.getView();
        if (formView instanceof IListView) {
            IListView listView = (IListView)formView;
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // Nothing happens when no rows are selected.
            if (selectedRows.size() == 0) {
                return;
            }
            // 校验按钮权限
            IOnbrdCommonAppService onbrdCommonAppService = IOnbrdCommonAppService.getInstance();
            // Stops silently when the user lacks the given permission item on hom_onbrdinvite. Any
            // message is left to the permission service.
            if (!onbrdCommonAppService.checkPermission("hom_onbrdinvite",
                "25S0CDISAJ8D")) {
                return;
            }
            DynamicObject[] inviteSendBillObjs =
                ServiceFactory.getService(IOnbrdInviteDomainService.class).getInviteSendBillObjs(selectedRows.getPrimaryKeyValues());
            // Reads each bill's onboarding id in the same order as the bills. A bill with no
            // onboarding record gives whatever getLong returns for the missing path.
            Long[] onbrdIds = Arrays.stream(inviteSendBillObjs).map(inviteSendBillObj -> inviteSendBillObj.getLong(ONBRD_ID)).toArray(Long[]::new);
            // 入职单id存入缓存
            this.getPageCache().put("onbrdid", SerializationUtils.toJsonString(Arrays.asList(onbrdIds)));
            if (inviteSendBillObjs.length == 1) {
                // A true return means a check stopped the send, and it only skips the end log
                // line. Both cases then fall through to the end of the method.
                if (remindLoginSingle(inviteSendBillObjs[0])) return;
            } else {
                remindLoginMulti(inviteSendBillObjs);
            }
            LOGGER.info("OnbrdInviteOperateListPlugin-remindLogin-end");
        }
    }

    /**
     * Sorts the bills into fit and not fit for a login reminder, then opens the remind confirm
     * page. Its close comes back through closedCallBack as REMINDLOGINMULTI.
     */
    private void remindLoginMulti(DynamicObject[] inviteSendBillObjs) {
        Set<Long> notFitPersonIdSet = new HashSet<>(inviteSendBillObjs.length);
        for (DynamicObject inviteSendBillObj : inviteSendBillObjs) {
            String enrollStatus = inviteSendBillObj.getString("onbrd.enrollstatus");
            // A bill is not fit when its onboarding has ended (HAS_ONBRD or BREAK_UP), or when the
            // candidate has already logged in or the invite is still waiting to be sent. The
            // enroll status is compared through the enum's toString(), while the login and send
            // statuses are compared through getValue().
            if (HRStringUtils.equals(OnbrdStatusEnum.HAS_ONBRD.toString(), enrollStatus)
                || HRStringUtils.equals(OnbrdStatusEnum.BREAK_UP.toString(), enrollStatus)) {
                notFitPersonIdSet.add(inviteSendBillObj.getLong("id"));
            } else {
                String loginStatus = inviteSendBillObj.getString("loginstatus");
                String sendStatus = inviteSendBillObj.getString("sendstatus");
                if (LoginStatusEnum.HAS_LOGIN.getValue().equals(loginStatus) || SendStatusEnum.WAIT_SEND.getValue().equals(sendStatus)) {
                    notFitPersonIdSet.add(inviteSendBillObj.getLong("id"));
                }
            }
        }
        // Fit bills are the complement of the not-fit set. For example, with 5 selected bills of
        // which 2 are not fit, fitperson is 3 and FITPERSONID holds those 3 ids.
        Set<Long> fitPersonIdSet = Arrays.stream(inviteSendBillObjs)
            .filter(inviteSendBillObj1 -> !notFitPersonIdSet.contains(inviteSendBillObj1.getLong("id")))
            .map(inviteSendBillObj1 -> inviteSendBillObj1.getLong("id"))
            .collect(Collectors.toSet());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("hom_remindloginconfirm");
        formShowParameter.setCustomParam("allperson", inviteSendBillObjs.length);
        formShowParameter.setCustomParam("fitperson", inviteSendBillObjs.length - notFitPersonIdSet.size());
        formShowParameter.setCustomParam("nofitperson", notFitPersonIdSet.size());
        formShowParameter.setCustomParam(FITPERSONID, fitPersonIdSet);
        List<HRExportHeadObject> headDataList = getHeadDataListWithConfirmCount();
        String excelName = ResManager.loadKDString("提醒登录确认", "OnbrdInviteOperateListPlugin_15", "hr-hom-formplugin");
        formShowParameter.setCustomParam("excelname", excelName);
        formShowParameter.setCustomParam("headdatalist", headDataList);
        // The export rows list every selected bill, fit or not, each with feedback built under
        // type "2".
        List<Map<String, Object>> templateExportDataList = getExportDataListWithConfirmCount(inviteSendBillObjs, "2");
        formShowParameter.setCustomParam("exportdatalist", templateExportDataList);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, REMINDLOGINMULTI));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Reminds one candidate directly. It returns true when a status check blocks the send, and
     * false once a send has been tried, whether it worked or not.
     */
    private boolean remindLoginSingle(DynamicObject inviteSendBillObj) {
        // 已入职/已终止入职或尚未发送邀约时不发送提醒
        String sendStatus = inviteSendBillObj.getString("sendstatus");
        DynamicObject onbrdObj = inviteSendBillObj.getDynamicObject("onbrd");
        String enrollStatus = onbrdObj.getString("enrollstatus");
        // Checks run in a fixed order: ended onboarding, then a not-yet-sent invite, then an
        // existing login. Only the first failing check's tip is shown.
        if (HRStringUtils.equals(OnbrdStatusEnum.HAS_ONBRD.toString(), enrollStatus) || HRStringUtils.equals(OnbrdStatusEnum.BREAK_UP.toString(), enrollStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("此待入职人员已入职/已终止入职，不可发送提醒登录消息", "OnbrdInviteOperateListPlugin_13", "hr-hom-formplugin"));
            return true;
        }
        if (SendStatusEnum.WAIT_SEND.getValue().equals(sendStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先操作发送邀约。", "OnbrdInviteOperateListPlugin_23", "hr-hom-formplugin"));
            return true;
        }
        //已登录时，不进行发送
        String loginStatus = inviteSendBillObj.getString("loginstatus");
        if (LoginStatusEnum.HAS_LOGIN.getValue().equals(loginStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("此待入职人员的已完成入职服务平台登录，不可发送提醒登录消息", "OnbrdInviteOperateListPlugin_14", "hr-hom-formplugin"));
            return true;
        }
        // 发送提醒登录消息
        Map<String, Object> resultMap = IOnbrdInviteDomainService.getInstance().sendShortInfo(onbrdObj, RuleEngineSceneNumberEnum.LOGIN_REMIND_MESSAGE);
        // Success is read from the "success" entry of the result map, and only Boolean.TRUE
        // counts. On failure the "message" entry is shown as text, which appears as "null" if it
        // is missing.
        if (Boolean.TRUE.equals(resultMap.get("success"))) {
            // The reminder is recorded and the list refreshed only when the send reports success.
            IOnbrdInviteDomainService.getInstance().updateRemindInfo(inviteSendBillObj, this.getView());
            // 刷新列表
            this.getView().invokeOperation("refresh");
        } else {
            this.getView().showErrorNotification(String.valueOf(resultMap.get("message")));
        }
        return false;
    }

    /**
     * Sends invitations for the selected bills. One bill is handled in place, possibly after a
     * resend confirmation, while several bills are filtered and shown on the invite confirm page.
     */
    private void sendInvite() {
        LOGGER.info("OnbrdInviteOperateListPlugin-sendInvite-start");
        IFormView formView = this.getView();
        if (formView instanceof IListView) {
            IListView listview = (IListView)formView;
            ListSelectedRowCollection selectedRows = listview.getSelectedRows();
            if (selectedRows.size() == 0) {
                return;
            }
            // 校验按钮权限
            IOnbrdCommonAppService onbrdCommonAppService = IOnbrdCommonAppService.getInstance();
            if (!onbrdCommonAppService.checkPermission("hom_onbrdinvite",
                "25S0ARLJONHL")) {
                return;
            }
            DynamicObject[] inviteSendBillObjs =
                ServiceFactory.getService(IOnbrdInviteDomainService.class).getInviteSendBillObjs(selectedRows.getPrimaryKeyValues());
            Long[] onbrdIds = Arrays.stream(inviteSendBillObjs).map(inviteSendBillObj -> inviteSendBillObj.getLong(ONBRD_ID)).toArray(Long[]::new);

            // 入职单id和邀约单据存入缓存
            this.getPageCache().put("onbrdid", SerializationUtils.toJsonString(Arrays.asList(onbrdIds)));
            // Must be cached before showConfirm, because confirmCallBack reads the bills back from
            // this key in a later request.
            this.getPageCache().put("invitesendbillobjs", SerializationUtils.serializeToBase64(inviteSendBillObjs));
            if (inviteSendBillObjs.length == 1) {
                DynamicObject inviteSendBillObj = inviteSendBillObjs[0];
                DynamicObject onbrdObj = inviteSendBillObj.getDynamicObject("onbrd");
                // sendInviteOne acts as a gate. When it returns false the process stops here, and
                // the view is passed so that it can show its own message.
                if (!InviteHelper.sendInviteOne(inviteSendBillObj, this.getView())) {
                    return;
                }
                String sendStatus = inviteSendBillObj.getString("sendstatus");
                // A bill still waiting is sent at once. Any other send status counts as already
                // sent and needs the user's confirmation, which goes through confirmCallBack under
                // SENDINVITESINGLE.
                if (SendStatusEnum.WAIT_SEND.getValue().equals(sendStatus)) {
                    InviteHelper.sendInvite(onbrdObj, inviteSendBillObj, this.getView(), true);
                } else {
                    // 已经发送过，先消息确认，再发送
                    this.getView().showConfirm(ResManager.loadKDString("已向该入职员工发送过入职欢迎信，请确认再次发送？",
                        "OnbrdInviteOperateListPlugin_20", "hr-hom-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(SENDINVITESINGLE, this));
                }
            } else {
                // 多个 弹页面

                // 判断是否入职终止或者已入职
                DynamicObject[] enrolledInfos = IOnbrdBillDomainService.getInstance().isEnrolledInfos(onbrdIds);
                // Ids of onboarding records that isEnrolledInfos returns. Bills pointing at them
                // are dropped before the fit check.
                Set<Long> pkId = Arrays.stream(enrolledInfos).map(enrolledInfo -> enrolledInfo.getLong("id"))
                    .collect(Collectors.toSet());
                List<DynamicObject> notEnrolledInfos = Arrays.stream(inviteSendBillObjs)
                    .filter(inviteSendBillObj -> !pkId.contains(inviteSendBillObj.getLong(ONBRD_ID)))
                    .collect(Collectors.toList());
                // 剔除不符合条件的数据，原因记入messageMap
                Map<Long, String> messageMap =
                    Maps.newHashMapWithExpectedSize(notEnrolledInfos.size());
                // notFitData returns the bills to reject and writes a reason per bill into
                // messageMap. Those reasons are later shown in each row's feedback column.
                List<DynamicObject> notFits =
                    IOnbrdInviteDomainService.getInstance().notFitData(notEnrolledInfos, messageMap);
                notEnrolledInfos.removeAll(notFits);
                // 统计可发起的人员和待发送的人员
                Set<Long> flowPersonIdSet = notEnrolledInfos.stream().map(notEnrolledInfo -> notEnrolledInfo.getLong("id"))
                    .collect(Collectors.toSet());
                // Waiting bills are a subset of the flow bills, so sendperson counts flow bills
                // already sent. For example, with 10 selected, 2 enrolled and 1 not fit,
                // flowperson is 7; with 4 of those waiting, sendperson is 3.
                Set<Long> waitSendIdSet = notEnrolledInfos.stream().filter(
                        notEnrolledInfo -> SendStatusEnum.WAIT_SEND.getValue().equals(notEnrolledInfo.getString("sendstatus")))
                    .map(enrolledInfo -> enrolledInfo.getLong("id")).collect(Collectors.toSet());

                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("hom_onbrdinviteconfirm");
                formShowParameter.setCustomParam("allperson", inviteSendBillObjs.length);
                formShowParameter.setCustomParam("endperson", enrolledInfos.length);
                formShowParameter.setCustomParam("nofitperson", notFits.size());
                formShowParameter.setCustomParam("flowperson", flowPersonIdSet.size());
                formShowParameter.setCustomParam("sendperson", flowPersonIdSet.size() - waitSendIdSet.size());
                formShowParameter.setCustomParam(FLOWPERSONID, flowPersonIdSet);
                formShowParameter.setCustomParam(WAITSENDID, waitSendIdSet);
                List<HRExportHeadObject> headDataList = getHeadDataListWithConfirmCount();
                String excelName = ResManager.loadKDString("入职邀约确认", "OnbrdInviteOperateListPlugin_8", "hr-hom-formplugin");
                formShowParameter.setCustomParam("excelname", excelName);
                formShowParameter.setCustomParam("headdatalist", headDataList);
                List<Map<String, Object>> templateExportDataList =
                    getExportDataListWithConfirmCount(inviteSendBillObjs, "1", messageMap);
                formShowParameter.setCustomParam("exportdatalist", templateExportDataList);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, SENDINVITEMULTI));
                this.getView().showForm(formShowParameter);
            }
            LOGGER.info("OnbrdInviteOperateListPlugin-sendInvite-end");
        }
    }

    /**
     * Builds the ten export columns shared by the confirm and result pages. Each key must equal a
     * key written by getExportDataListData, or that column stays blank.
     */
    private List<HRExportHeadObject> getHeadDataListWithConfirmCount() {
        List<HRExportHeadObject> headDataList = new ArrayList<>(8);
        headDataList.add(new HRExportHeadObject("name",
            ResManager.loadKDString("姓名", "OnbrdInviteOperateListPlugin_0", "hr-hom-formplugin")));
        headDataList.add(new HRExportHeadObject("candidatenumber",
            ResManager.loadKDString("候选人编号", "OnbrdInviteOperateListPlugin_1", "hr-hom-formplugin")));
        headDataList.add(new HRExportHeadObject("employeeno",
            ResManager.loadKDString("工号", "OnbrdInviteOperateListPlugin_2", "hr-hom-formplugin")));
        headDataList.add(new HRExportHeadObject("effectdate",
            ResManager.loadKDString("入职日期", "OnbrdInviteOperateListPlugin_3", "hr-hom-formplugin")));
        headDataList.add(new HRExportHeadObject("enrollstatus",
            ResManager.loadKDString("入职状态", "OnbrdInviteOperateListPlugin_4", "hr-hom-formplugin")));
        headDataList.add(new HRExportHeadObject("sendstatus",
            ResManager.loadKDString("发送状态", "OnbrdInviteOperateListPlugin_5", "hr-hom-formplugin")));
        headDataList.add(new HRExportHeadObject("welcomelettersendstatus",
            ResManager.loadKDString("欢迎信发送状态", "OnbrdInviteOperateListPlugin_21", "hr-hom-formplugin")));
        headDataList.add(new HRExportHeadObject("invitemessagesendstatus",
            ResManager.loadKDString("邀约消息发送状态", "OnbrdInviteOperateListPlugin_22", "hr-hom-formplugin")));
        headDataList.add(new HRExportHeadObject("loginstatus",
            ResManager.loadKDString("登录状态", "OnbrdInviteOperateListPlugin_6", "hr-hom-formplugin")));
        headDataList.add(new HRExportHeadObject(FEEDBACK,
            ResManager.loadKDString("校验反馈", "OnbrdInviteOperateListPlugin_7", "hr-hom-formplugin")));
        return headDataList;
    }

    /**
     * Builds one export row per bill with no prior reasons. Type "1" is used for invites and "2"
     * for login reminders.
     */
    private List<Map<String, Object>> getExportDataListWithConfirmCount(DynamicObject[] dynamicObjects, String type) {
        List<Map<String, Object>> exportdatalist = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            StringBuilder feedback = new StringBuilder();
            getExportDataListWithConfirmCountInfo(type, exportdatalist, dynamicObject, feedback);
        }
        return exportdatalist;
    }

    private List<Map<String, Object>> getExportDataListWithConfirmCount(DynamicObject[] dynamicObjects, String type,
        Map<Long, String> messageMap) {
        List<Map<String, Object>> exportdatalist = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            StringBuilder feedback = new StringBuilder();
            // Looked up by bill id. Bills without an entry, such as those rejected as enrolled
            // rather than not fit, start with empty feedback.
            String message = messageMap.get(dynamicObject.getLong("id"));
            if (StringUtils.isNotBlank(message)) {
                feedback.append(message);
            }
            getExportDataListWithConfirmCountInfo(type, exportdatalist, dynamicObject, feedback);
        }
        return exportdatalist;
    }

    /**
     * Appends the standard status notes to the feedback and adds the finished row to
     * exportdatalist, which this method changes in place.
     */
    private void getExportDataListWithConfirmCountInfo(String type, List<Map<String, Object>> exportdatalist,
        DynamicObject dynamicObject, StringBuilder feedback) {
        DynamicObject onbrdObj = dynamicObject.getDynamicObject("onbrd");
        String enrollStatus = onbrdObj.getString("enrollstatus");
        // Notes are appended back to back with no separator. For example, a bill for an ended
        // onboarding that is still waiting, under type "1", gets the ended-process note followed
        // directly by the send-invite-first note.
        if (HRStringUtils.equals(OnbrdStatusEnum.HAS_ONBRD.toString(), enrollStatus) || HRStringUtils.equals(OnbrdStatusEnum.BREAK_UP.toString(), enrollStatus)) {
            feedback.append(ResManager.loadKDString("入职流程已结束", "OnbrdInviteOperateListPlugin_9", "hr-hom-formplugin"));
        }
        // The logged-in note applies only to reminders (type "2"), since for an invite a prior
        // login does not block the send.
        if ("2".equals(type)) {
            String loginStatus = dynamicObject.getString("loginstatus");
            if (LoginStatusEnum.HAS_LOGIN.getValue().equals(loginStatus)) {
                feedback.append(ResManager.loadKDString("登录状态已登录",
                    "OnbrdInviteOperateListPlugin_16", "hr-hom-formplugin"));
            }
        }
        String sendStatus = dynamicObject.getString("sendstatus");
        if (SendStatusEnum.WAIT_SEND.getValue().equals(sendStatus)) {
            feedback.append(ResManager.loadKDString("请先操作发送邀约。", "OnbrdInviteOperateListPlugin_23", "hr-hom-formplugin"));
        }
        Map<String, Object> personInfoMap =
            getExportDataListData(dynamicObject, feedback.toString());
        exportdatalist.add(personInfoMap);
    }

    /**
     * 获取导出数据
     */
    private Map<String, Object> getExportDataListData(DynamicObject dynamicObject, String feedback) {
        Map<String, Object> resultMap = new HashMap<>(16);
        DynamicObject onbrdInfoObj = dynamicObject.getDynamicObject("onbrd");
        resultMap.put("name", onbrdInfoObj.getString("name"));
        resultMap.put("candidatenumber", onbrdInfoObj.getString("candidate.number"));
        resultMap.put("employeeno", onbrdInfoObj.getString("employeeno"));
        Date effectDate = onbrdInfoObj.getDate("effectdate");
        // A null effect date leaves the key out, so the cell stays empty instead of showing a
        // formatted value.
        if (Objects.nonNull(effectDate)) {
            resultMap.put("effectdate", HRDateTimeUtils.format(effectDate, "yyyy/MM/dd"));
        }
        // The captions come from the combo definitions on the named entities. A stored value that
        // has no caption maps to null and shows as an empty cell.
        Map<String, String> enrollStatusComboPropValueMap =
            ComboPropValueUtils.comboPropValue("hom_onbrdbilltpl", "enrollstatus");
        resultMap.put("enrollstatus", enrollStatusComboPropValueMap.get(onbrdInfoObj.getString("enrollstatus")));
        Map<String, String> sendStatusComboPropValueMap =
            ComboPropValueUtils.comboPropValue("hom_invitesendbill", "sendstatus");
        resultMap.put("sendstatus", sendStatusComboPropValueMap.get(dynamicObject.getString("sendstatus")));
        Map<String, String> welcomeLetterSendStatusMap =
            ComboPropValueUtils.comboPropValue("hom_invitesendbill", "welcomelettersendstatus");
        resultMap.put("welcomelettersendstatus", welcomeLetterSendStatusMap.get(dynamicObject.getString("welcomelettersendstatus")));
        Map<String, String> inviteMessageSendStatusMap =
            ComboPropValueUtils.comboPropValue("hom_invitesendbill", "invitemessagesendstatus");
        resultMap.put("invitemessagesendstatus", inviteMessageSendStatusMap.get(dynamicObject.getString("invitemessagesendstatus")));
        Map<String, String> loginStatusComboPropValueMap =
            ComboPropValueUtils.comboPropValue("hom_invitesendbill", "loginstatus");
        resultMap.put("loginstatus", loginStatusComboPropValueMap.get(dynamicObject.getString("loginstatus")));
        // The feedback string is stored as given; an empty string means no notes.
        resultMap.put(FEEDBACK, feedback);
        return resultMap;
    }

}
