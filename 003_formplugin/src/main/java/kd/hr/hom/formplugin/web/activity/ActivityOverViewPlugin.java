/*
 * Drives the onboarding activity overview form. When data is bound, it fills each activity row of
 * the entry grid from its activity instance, counts completed activities and activities near their
 * deadline, colours each row's status cell, and shows either the retry or the refresh button. The
 * view-details operation checks the selected row and opens the form that matches the activity
 * type. The retry operation sends the onboarding record's activity plan to the workflow again,
 * resets the record's bill and audit status, and asks the parent view to refresh. Every handler
 * reads the onboarding record id from the custom parameter onbrdid of the form show parameter.
 */
package kd.hr.hom.formplugin.web.activity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hom.business.application.hrcs.IHomToHrcsAppService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.activity.IActivityCommonInfoService;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.impl.onbrd.OnbrdStartUpProcessService;
import kd.hr.hom.common.enums.AcceptManageEnum;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.ActivityStatusEnum;
import kd.hr.hom.common.enums.ActivityinsTaskSwitchEnum;
import kd.hr.hom.common.enums.AuditStatusEnum;
import kd.hr.hom.common.enums.BillStatusEnum;
import kd.hr.hom.common.enums.CollectApproveStatusEnum;
import kd.hr.hom.common.enums.CollectManageStatusEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.PreEnrollStatusEnum;
import kd.hr.hom.common.enums.WorkflowSchemeStatusEnum;
import kd.hr.hom.common.util.DateUtils;
import kd.hr.hom.formplugin.common.CheckHelper;
import kd.hr.hom.formplugin.common.InviteHelper;

public class ActivityOverViewPlugin extends HRDataBaseEdit {

    /**
     * VIEW_DETAILS is both the operation key handled in beforeDoOperation and the operate item
     * hidden on OPERATIONCOLUMNAP for rows that have no activity instance.
     */
    private static final String VIEW_DETAILS = "view_details";
    private static final String OPERATIONCOLUMNAP = "operationcolumnap";
    /**
     * Acceptance form ids, chosen by showAcceptFormWindow from the collect record's acceptstatus.
     */
    private static final String HOM_ACCEPTMANAGEPASS = "hom_acceptmanagepass";
    private static final String HOM_ACCEPTMANAGEUNPASS = "hom_acceptmanageunpass";
    private static final String HOM_ACCEPTMANAGEING = "hom_acceptmanageing";
    /**
     * Button keys whose visibility beforeBindData switches; RETRY is also the operation key
     * handled in beforeDoOperation.
     */
    private static final String REFRESH = "refresh";
    private static final String RETRY = "retry";


    /**
     * Handles two operation keys: view_details opens the selected activity's own form, and retry
     * restarts the activity plan for the onboarding record.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (VIEW_DETAILS.equals(operate.getOperateKey())) {
            // The current row of the entry grid is the activity the user picked; its activity,
            // instance and bound bill are all read from this row.
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject activityDetailDy = getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
            Long activityId = activityDetailDy.getLong("activity.id");
            String activityAppId = activityDetailDy.getString("activity.app.id");
            // Activities of this one app are not opened here: the operation is cancelled and a tip
            // points the user to another page.
            if (HRStringUtils.equals(activityAppId, "0VO5EV13=I9W")) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请前往“薪酬福利云-薪酬管理-定调薪管理-候选人定薪协作”查看详情", "ActivityOverViewPlugin_3", "hr-hom-formplugin", new Object[0]));
                return;
            }
            DynamicObject activityIns = activityDetailDy.getDynamicObject("activityins");
            // The containsProperty guard lets instances without a taskswitch field pass; value
            // STR_THREE blocks details, with a tip naming the HR shared service centre.
            if (activityIns.containsProperty("taskswitch") && ActivityinsTaskSwitchEnum.STR_THREE.getValue().equals(activityIns.getString("taskswitch"))) {
                this.getView().showTipNotification(ResManager.loadKDString("该活动已进入HR共享服务中心，此处无法查看活动详情。", "ActivityOverViewPlugin_5", "hr-hom-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Long currUserId = RequestContext.get().getCurrUserId();
            // When the instance has a handler list, only a user in it may go on; a null list skips
            // this check, so any user passes.
            MulBasedataDynamicObjectCollection handlers = (MulBasedataDynamicObjectCollection) activityDetailDy.get("activityins.handlers");
            if (handlers != null) {
                boolean flag = handlers.stream().anyMatch(dynamicObject -> currUserId.equals(dynamicObject.getLong("fbasedataid_id")));
                if (!flag) {
                    // 非活动处理人不能查看活动详情
                    args.setCancel(true);
                    String activityName = activityDetailDy.getString("activity.name");
                    this.getView().showTipNotification(ResManager.loadKDString(MessageFormat.format("您不是{0}协作活动的处理人，无法查看详情，请前往入职协作管理处理。", activityName), "ActivityOverViewPlugin_0", "hr-hom-formplugin", new Object[0]));
                    return;
                }
            }
            long bindBizBillId = activityDetailDy.getLong("bindbizbillid");
            // onbrdObj carries checkinstatus and preenrollstatus, which only the CHECKININFO and
            // APPOINTMENT branches read.
            Long onbrdId = (Long) getView().getFormShowParameter().getCustomParam("onbrdid");
            DynamicObject onbrdObj=HomCommonRepository.queryDynamicObjectByPk("hom_onbrdbilltpl", "checkinstatus,preenrollstatus", onbrdId);
            String taskStatus = activityDetailDy.getString("activityins.taskstatus");
            // 进入活动表单
            ActivityNumberEnum activityNumberEnum = ActivityNumberEnum.getEnumById(activityId);
            // Activity ids unknown to ActivityNumberEnum get the generic activity handling page,
            // the same as the default branch.
            if (Objects.isNull(activityNumberEnum)) {
                this.showDefaultActivityInfoView(activityId, onbrdId);
                return;
            }
            switch (activityNumberEnum) {
                case INFOCOLLECTION:
                case INFOAUDIT:
                    this.showCollectFormWindow(activityId, bindBizBillId);
                    break;
                case INDUCTIONINVITATION:
                    InviteHelper.showInvite(bindBizBillId, this.getView());
                    break;
                case CHECKININFO:
                    // When a check-in task is processing or rejected and the onboarding record has
                    // no check-in status yet, only a tip is shown and no form opens; otherwise the
                    // check bill opens with mode "2".
                    if((ActivityStatusEnum.PROCESSING.getValue().equals(taskStatus) || ActivityStatusEnum.REJECTED.getValue().equals(taskStatus))&&StringUtils.isBlank(onbrdObj.getString("checkinstatus"))){
                        this.getView().showTipNotification(ResManager.loadKDString("待入职人员的报到协作已被驳回，请重新预约之后再进行报到，请重新预约", "ActivityOverViewPlugin_4", "hr-hom-formplugin", new Object[0]));

                    }else{
                        CheckHelper.showCheckBill(String.valueOf(bindBizBillId), this.getView(), "2", null);
                    }
                    break;
                case DATAACCEPTANCE:
                    this.showAcceptFormWindow(bindBizBillId);
                    break;
                case APPOINTMENT:
                    String tipMessage = null;
                    // An appointment always opens the check bill with mode "1"; a completed task
                    // whose record is back to waiting for reservation adds a tip asking the user
                    // to book again.
                    if (ActivityStatusEnum.COMPLETED.getValue().equals(taskStatus) && PreEnrollStatusEnum.WAIT_RESERVATION.getValue().equals(onbrdObj.getString("preenrollstatus"))) {
                        tipMessage = ResManager.loadKDString("待入职人员的报到协作已被驳回，需重新预约", "ActivityOverViewPlugin_3", "hr-hom-formplugin", new Object[0]);
                    }
                    CheckHelper.showCheckBill(String.valueOf(bindBizBillId), this.getView(), "1", tipMessage);
                    break;
                default:
                    this.showDefaultActivityInfoView(activityId, onbrdId);
                    break;
            }
        }
        if (RETRY.equals(operate.getOperateKey())) {
            Long onbrdId = (Long) getView().getFormShowParameter().getCustomParam("onbrdid");
            // The service returns a message per onboarding id; a non-blank message for this id
            // ends the retry before any status change.
            Map<Long, String> resultMap = new OnbrdStartUpProcessService().sendOnbrdActivityPlanIdToWorkflow(Collections.singletonList(onbrdId));
            String tip = resultMap.getOrDefault(onbrdId, "");
            if (StringUtils.isNotBlank(tip)) {
                getView().showTipNotification(tip);
                return;
            }

            // The status is saved first, so the parent's refreshactivity operation reads the reset
            // record.
            setBillStatus(onbrdId);
            // 刷新父视图概览信息
            IFormView view = getView().getParentView();
            if (view != null) {
                // sendFormAction pushes the actions queued on the parent view to the client along
                // with this view's response.
                view.invokeOperation("refreshactivity");
                getView().sendFormAction(view);
            }
        }
    }

    /**
     * Loads the hom_onbrdinfo record and sets both statuses by whether an audit flow exists: with
     * one, both become submitted; without one, the bill becomes audit-passed and the audit
     * deal-complete; then it saves the records.
     */
    private void setBillStatus(Long onbrdId) {
        DynamicObject[] dynamicObjects = HomCommonRepository.queryDynamicObjectByPks("hom_onbrdinfo",
                "billstatus,auditstatus,billno,org",
                new Object[]{onbrdId});
        for (DynamicObject data : dynamicObjects) {
            boolean hasAuditFlow = IActivityDomainService.getInstance().isHasAuditFlow(data);
            data.set("billstatus", hasAuditFlow ? BillStatusEnum.SUBMIT.getCode() : BillStatusEnum.AUDIT_PASS.getCode());
            data.set("auditstatus", hasAuditFlow ? AuditStatusEnum.SUBMIT.getCode() : AuditStatusEnum.DEAL_COMPLETE.getCode());
        }
        HomCommonRepository.saveDynamicObjects("hom_onbrdinfo", dynamicObjects);
    }

    /**
     * 默认活动展示页面
     *
     * @param activityId 活动id
     * @param onbrdId    入职档案id
     */
    private void showDefaultActivityInfoView(Long activityId, Long onbrdId) {
        // 获取activityid，对应活动实例id
        QFilter typeFilter = new QFilter("activity.id", "=", activityId);
        QFilter onbFilter = new QFilter("onbrdid", "=", onbrdId);
        // Finds the activity instance of this activity for this onboarding record; if several
        // match, the first one's id is opened in hom_activehandle.
        DynamicObject[] dynamicObjects = IActivityCommonInfoService.getInstance().getActivityInfo(new QFilter[]{typeFilter, onbFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("活动的实例数据不存在", "ActivityOverViewPlugin_2", "hr-hom-formplugin", new Object[0]));
            return;
        }
        // 活动实例的id,对应协作活动体id
        Long cooperationId = dynamicObjects[0].getLong("id");
        IActivityCommonInfoService.getInstance().linkLoad(this.getView(), "hom_activehandle", cooperationId);
    }

    /**
     * Opens the data-acceptance form of the bound collect record; which of the three accept forms
     * opens depends on acceptstatus.
     */
    private void showAcceptFormWindow(long bindBizBillId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        DynamicObject dyo = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "acceptstatus,onboard.id,onboard.name,onboard.enrollstatus,templateresult", bindBizBillId);
        // A templateresult of "0" means no info-collection scheme was matched, per the message, so
        // nothing opens.
        if ("0".equals(dyo.getString("templateresult"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("该待入职人员暂未匹配到信息采集方案，请核对后进入信息采集列表重新匹配", "CollectActivityListPlugin_7", "hr-hom-formplugin", new Object[0]));
            return;
        }
        String acceptStatus = dyo.getString("acceptstatus");
        // A record whose onboarding was broken off, or whose acceptstatus is "40", has no details
        // to show.
        if (OnbrdStatusEnum.BREAK_UP.toString().equals(dyo.getString("onboard.enrollstatus")) || acceptStatus.equals("40")) {
            this.getView().showErrorNotification(ResManager.loadKDString("已终止的单据暂无详情", "CollectActivityListPlugin_0", "hr-hom-formplugin", new Object[0]));
            return;
        }
        billShowParameter.setPkId(bindBizBillId);
        String candidateName = dyo.getString("onboard.name");
        billShowParameter.setCaption(MessageFormat.format(ResManager.loadKDString("资料验收-{0}", "ACCEPTMANAGE_5", "hr-hom-formplugin"), candidateName));
        // Only the three acceptance statuses map to a form; any other status returns silently
        // without opening anything.
        String biilFormId = "";
        if (AcceptManageEnum.ACCEPTMANAGEING.getStatus().equals(acceptStatus)) {
            biilFormId = HOM_ACCEPTMANAGEING;
        }
        if (AcceptManageEnum.ACCEPTMANAGEPASS.getStatus().equals(acceptStatus)) {
            biilFormId = HOM_ACCEPTMANAGEPASS;
        }
        if (AcceptManageEnum.ACCEPTMANAGEUNPASS.getStatus().equals(acceptStatus)) {
            biilFormId = HOM_ACCEPTMANAGEUNPASS;
        }
        if (StringUtils.isBlank(biilFormId)) {
            return;
        }
        billShowParameter.setFormId(biilFormId);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(billShowParameter);
    }

    /**
     * Opens the info-collection or info-audit form of the bound collect record, as a new main tab
     * captioned with the candidate's name.
     */
    private void showCollectFormWindow(Long activityId, Long bindBizBillId) {
        DynamicObject dynamicObject = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "", bindBizBillId);
        if ("0".equals(dynamicObject.getString("templateresult"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("该待入职人员暂未匹配到信息采集方案，请核对后进入信息采集列表重新匹配", "CollectActivityListPlugin_7", "hr-hom-formplugin", new Object[0]));
            return;
        }
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(bindBizBillId);
        String candidateName = dynamicObject.getString("onboard.name");
        String tabName = String.format(ResManager.loadKDString("信息采集-%s", "CollectActivityListPlugin_6", "hr-hom-formplugin", new Object[0]), candidateName);
        String formId;
        // For the audit activity, the page comes from approvestatus and the approve flag "1" is
        // passed; for collection, it comes from collectstatus.
        if (ActivityNumberEnum.INFOAUDIT.getId().equals(activityId)) {
            formId = CollectApproveStatusEnum.valueByStatus(dynamicObject.getString("approvestatus")).getPageId();
            billShowParameter.setCustomParam("approve", "1");
            tabName = String.format(ResManager.loadKDString("信息审核-%s", "CollectActivityListPlugin_6", "hr-hom-formplugin", new Object[0]), candidateName);
        } else {
            formId = CollectManageStatusEnum.valueByStatus(dynamicObject.getString("collectstatus")).getPageId();
            billShowParameter.setCaption(String.format(ResManager.loadKDString("信息审核-%s", "CollectActivityListPlugin_6", "hr-hom-formplugin", new Object[0]), candidateName));
        }
        billShowParameter.setFormId(formId);
        // tabName, set by the branch above, becomes the final caption.
        billShowParameter.setCaption(tabName);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(billShowParameter);
    }

    /**
     * Sets button visibility, then derives each grid row's display fields, the completion count
     * and the warning count before the form is bound.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        String flowWorkSchemeStatus = (String) getModel().getValue("flowworkschemestatus");
        Long onbrdId = (Long) getView().getFormShowParameter().getCustomParam("onbrdid");
        DynamicObject onbrdObj=HomCommonRepository.queryDynamicObjectByPk("hom_onbrdbilltpl", "enrollstatus", onbrdId);
        String enrollStatus=onbrdObj.getString("enrollstatus");
        // Only a record waiting for onboarding shows a button: retry while the workflow scheme
        // waits to match or failed to match, refresh otherwise; any other enrollment status hides
        // both.
        if(OnbrdStatusEnum.WAIT_ONBRD.getValue().equals(enrollStatus)){
            if (WorkflowSchemeStatusEnum.WAIT_MATCH.getValue().equals(flowWorkSchemeStatus) || WorkflowSchemeStatusEnum.MATCH_FAIL.getValue().equals(flowWorkSchemeStatus)) {
                getView().setVisible(Boolean.TRUE, new String[]{RETRY});
                getView().setVisible(Boolean.FALSE, new String[]{REFRESH});
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{REFRESH});
                getView().setVisible(Boolean.FALSE, new String[]{RETRY});
            }
        }else{
            getView().setVisible(Boolean.FALSE, new String[]{REFRESH});
            getView().setVisible(Boolean.FALSE, new String[]{RETRY});
        }
        int finishActivityNum = 0;
        DynamicObjectCollection entryentityDys = this.getModel().getEntryEntity("entryentity");
        // 预警活动数目
        int earlyWarnActivityNum = 0;
        boolean isTerminated = false;
        // The loop is indexed because a row without an instance hides its view-details item by row
        // index.
        for (int i = 0; i < entryentityDys.size(); i++) {
            DynamicObject entryentityDy = entryentityDys.get(i);
            DynamicObject activityins = entryentityDy.getDynamicObject("activityins");
            if (activityins != null) {
                // Handlers and task status are read again from the instance service; the dates
                // come from the row's own activityins.
                DynamicObject activityInsByIdObj = IHomToHrcsAppService.getInstance()
                        .getActivityInsById("handlers,activity,taskstatus", activityins.getLong("id"));
                String taskStatus = activityInsByIdObj.getString("taskstatus");
                if (ActivityStatusEnum.TERMINATED.getValue().equals(taskStatus)) {
                    isTerminated = true;
                }
                if (ActivityStatusEnum.COMPLETED.getValue().equals(taskStatus)) {
                    finishActivityNum++;
                }
                DynamicObjectCollection handlersDys = activityInsByIdObj.getDynamicObjectCollection("handlers");
                // Handler names are joined with ";" and blank names dropped, e.g. names A, blank
                // and B give "A;B".
                String handlersShow = handlersDys.stream()
                        .map(dynamicObject -> dynamicObject.getString("fbasedataid.name"))
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.joining(";"));
                entryentityDy.set("handlersshow", handlersShow);
                entryentityDy.set("starttimetmp", activityins.getDate("createtime"));
                entryentityDy.set("handletimetmp", activityins.getDate("handletime"));
                entryentityDy.set("taskstatus", taskStatus);
                Date handleTime = activityins.getDate("handletime");
                Date createTime = activityins.getDate("createtime");
                // A handled activity shows the time from creation to handling; an open one shows
                // the time left until latestdeadline instead.
                if (handleTime != null) {
                    String dateStr = DateUtils.getDayAndHour(createTime, handleTime);
                    entryentityDy.set("activitytime", dateStr);
                } else {
                    // 剩余时间
                    String dateStr = DateUtils.getDayAndHour(new Date(), entryentityDy.getDate("latestdeadline"));
                    entryentityDy.set("dayremaining", dateStr);
                    // 预警活动
                    long hour = DateUtils.getHour(new Date(), entryentityDy.getDate("latestdeadline"));
                    // An open activity with 72 hours or fewer before its deadline counts as a
                    // warning, e.g. a deadline 50 hours away adds one.
                    if (hour <= 72) {
                        earlyWarnActivityNum++;
                    }
                }
            } else {
                // 未生成的活动 隐藏查看按钮
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
                List<String> operationKeys = new ArrayList<>();
                operationKeys.add(VIEW_DETAILS);
                entryGrid.hideOperateItems(OPERATIONCOLUMNAP, i, operationKeys);
            }
        }
        // Rows without an instance still count in the total, e.g. 3 completed of 5 rows gives
        // "3/5".
        getModel().setValue("completionschedule", finishActivityNum + "/" + entryentityDys.size());
        // 未生成实例的活动标记为未开始
        if (!isTerminated) {
            for (DynamicObject entryentityDy : entryentityDys) {
                DynamicObject activityins = entryentityDy.getDynamicObject("activityins");
                if (activityins == null) {
                    entryentityDy.set("taskstatus", ActivityStatusEnum.NOSTART.getValue());
                }
            }
        }
        // 设置字段的颜色
        for (int i = 0; i < entryentityDys.size(); i++) {
            DynamicObject entryentityDy = entryentityDys.get(i);
            String taskStatus = entryentityDy.getString("taskstatus");
            if (ActivityStatusEnum.COMPLETED.getValue().equals(taskStatus)) {
                setGridFiledStyle(i, "#26B175");
            } else {
                setGridFiledStyle(i, "#FC8555");
            }
        }
        getModel().setValue("earlywarnactivitnum", earlyWarnActivityNum);
    }


    /***
     * 设置字段的颜色
     */
    private void setGridFiledStyle(int num, String color) {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        List<CellStyle> cellStyleList = new ArrayList<>();
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(num);
        cellStyle.setFieldKey("taskstatus");
        cellStyle.setForeColor(color);
        cellStyleList.add(cellStyle);
        entryGrid.setCellStyle(cellStyleList);
    }


}
