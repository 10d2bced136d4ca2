/*
 * Drives a mobile form where a new hire books or changes the expected onboarding date and place on
 * an onboarding bill, whose id arrives as the onbrdid custom parameter. Before binding, the bill
 * is loaded, its date and place are copied into the page model, and button visibility, the status
 * label and the allowed date range are set from its pre-enrollment status. After binding, the page
 * is locked to view when the bill's validity has passed or check-in has begun. Custom parameters
 * on the show parameter carry state between these steps: preenrollstatus, operationStatus
 * (switched by the edit operation) and validuntil (set only once the validity has passed). Confirm
 * validates the chosen date and then calls the reservation service; cancel asks first and cancels
 * in the callback.
 */
package kd.hr.hom.formplugin.mobile.onbrd;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.mobile.IMobCommonAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdReservationService;
import kd.hr.hom.business.application.onbrd.IValidEntryDateService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.CheckinStatusEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.PreEnrollStatusEnum;
import kd.hr.hom.common.util.UpdateControlUtil;

/**
 * 入职预约插件
 */
public class ReservationMobilePlugin extends AbstractMobFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(ReservationMobilePlugin.class);

    /**
     * Field list loaded by getOnbrdBill; every field read from that bill in this class must be
     * listed here, or the read will not find it.
     */
    private static final String PROPERTIES_SHOWPAGE =
        "id,preenrollstatus,preeneffectdate,preenonbrdtcity,checkinstatus,effectdate,onbrdtcity,validuntil,baselocation,enrollstatus";

    private static final String LBL_PREENROLLSTATUS = "lbl_preenrollstatus";

    private static final String BTN_CONFIRM = "btn_confirm";

    private static final String BTN_CANCEL = "btn_cancel";

    private static final String BTN_EDIT = "btn_edit";

    /**
     * Operation keys compared against FormOperate.getOperateKey(); OPCODE_CANCEL also serves as
     * the confirm-dialog callback id.
     */
    private static final String OPCODE_CONFIRM = "confirm";

    private static final String OPCODE_CANCEL = "cancel_appoint";

    private static final String OPCODE_EDIT = "edit";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        // 获取人力云提示信息
        IMobCommonAppService.getInstance().getTipByHRCS(this.getView(), 1408709680645143552L, "htmlap");

        // 获取入职单
        DynamicObject onbrdBillInfo = this.getOnbrdBill();
        // enrollstatus is read before the null check below, so a missing bill yields null here and
        // the date field stays enabled.
        String enrollStatus = onbrdBillInfo == null ? null : onbrdBillInfo.getString("enrollstatus");
        if (HRStringUtils.equals(enrollStatus, OnbrdStatusEnum.HAS_ONBRD.toString())) {
            // 已入职状态，则入职日期不可修改
            this.getView().setEnable(Boolean.FALSE, new String[] {"preeneffectdate"});
        }

        if (HRObjectUtils.isEmpty(onbrdBillInfo)) {
            LOGGER.info("cannot find onbrdBill");
            getView().showErrorNotification(ResManager.loadKDString("\u627e\u4e0d\u5230\u6570\u636e\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458",
                "ReservationMobilePlugin_5", "hr-hom-formplugin", new Object[0]));
            // With no bill there is nothing to book or edit, so only confirm and edit are hidden
            // and the rest of setup is skipped.
            getView().setVisible(Boolean.FALSE, new String[] {BTN_CONFIRM, BTN_EDIT});
            return;
        }

        // 预入职状态
        String preEnrollStatus = onbrdBillInfo.getString("preenrollstatus");
        // Kept on the show parameter so setStatus, which runs after binding, can read the status
        // without parsing the bill again.
        this.getView().getFormShowParameter().setCustomParam("preenrollstatus", preEnrollStatus);

        // 带入入职单数据
        this.getModel().setValue("preeneffectdate", onbrdBillInfo.getDate("preeneffectdate"));
        this.getModel().setValue("preenonbrdtcity", onbrdBillInfo.getDynamicObject("preenonbrdtcity"));

        // For a bill still waiting for reservation, the place copied from the bill is replaced by
        // the default place of its base location, or by 0 when none is found.
        if (HRStringUtils.equals(PreEnrollStatusEnum.WAIT_RESERVATION.getValue(), preEnrollStatus)) {
            // 待预约不可取消，并带出默认办公地点
            getView().setVisible(Boolean.FALSE, new String[] {BTN_CANCEL});
            UpdateControlUtil.changeCtrlBcColor(getView(), LBL_PREENROLLSTATUS, "#276ff5");
            // The status label shows a fixed localized text here, while the other branch shows the
            // enum's description for the stored status.
            this.setLabelText(LBL_PREENROLLSTATUS,
                ResManager.loadKDString("\u5f85\u9884\u7ea6", "ReservationMobilePlugin_0", "hr-hom-formplugin", new Object[0]));
            this.getModel().setValue("preenonbrdtcity", queryDefaultPlace(onbrdBillInfo));
        } else {
            // 已预约，需要更改名称
            UpdateControlUtil.changeCtrlBcColor(getView(), LBL_PREENROLLSTATUS, "#1BA854");
            UpdateControlUtil.changeCtrlName(getView(), BTN_CONFIRM,
                ResManager.loadKDString("\u786e\u8ba4\u4fee\u6539", "ReservationMobilePlugin_6", "hr-hom-formplugin", new Object[0]));
            this.setLabelText(LBL_PREENROLLSTATUS, PreEnrollStatusEnum.getEnumByValue(preEnrollStatus).getDesc());
            getView().setVisible(Boolean.TRUE, new String[] {BTN_CANCEL});
        }

        // 操作状态
        String operationStatus = (String)getView().getFormShowParameter().getCustomParam("operationStatus");

        // This decision is separate from the one above: an already reserved bill shows only edit,
        // unless operationStatus is EDIT, in which case confirm is shown as in the waiting case.
        // Example: a reserved bill plus operationStatus EDIT gives confirm visible and edit
        // hidden.
        if (HRStringUtils.equals(PreEnrollStatusEnum.HAS_RESERVATION.getValue(), preEnrollStatus)
            && !HRStringUtils.equalsIgnoreCase(operationStatus, OperationStatus.EDIT.name())) {
            // 已预约
            getView().setVisible(Boolean.FALSE, new String[] {BTN_CONFIRM, BTN_CANCEL});
            getView().setVisible(Boolean.TRUE, new String[] {BTN_EDIT});
        } else {
            // 待预约或者修改状态可以确认
            getView().setVisible(Boolean.TRUE, new String[] {BTN_CONFIRM});
            getView().setVisible(Boolean.FALSE, new String[] {BTN_EDIT});
        }

        // 更新【确认／修改】按钮可点击状态
        this.updateConfirmBtnStatus();

        // 设置入职日期可选范围
        this.initScopeForPreEffectDate(onbrdBillInfo);
    }

    /**
     * Requeries the bill on each call using the onbrdid custom parameter; both beforeBindData and
     * setStatus call it, so each gets its own load.
     */
    private DynamicObject getOnbrdBill() {
        Long onbrdBillId =
            HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid"));
        QFilter qFilter = new QFilter("id", "=", onbrdBillId);
        return IOnbrdBillDomainService.getInstance().findOnbrdBill(PROPERTIES_SHOWPAGE, new QFilter[] {qFilter});
    }

    /** 查询默认办公地点 **/
    private long queryDefaultPlace(DynamicObject onbrdBillInfo) {
        DynamicObject baselocation = onbrdBillInfo.getDynamicObject("baselocation");
        if (HRObjectUtils.isEmpty(baselocation)) {
            return 0;
        }

        HRBaseServiceHelper placeHelper = new HRBaseServiceHelper("hom_placeentry");
        QFilter qFilter = new QFilter("city", "=", baselocation.getLong("id"));
        qFilter.and(new QFilter("isdefaultaddress", "=", "1"));
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject defaultOnbrdPlace = placeHelper.queryOne(new QFilter[] {qFilter});
        long defaultPlaceId = defaultOnbrdPlace == null ? 0 : defaultOnbrdPlace.getLong("id");
        LOGGER.info("queryDefaultPlace:{}", String.valueOf(defaultPlaceId));
        return defaultPlaceId;
    }

    private void initScopeForPreEffectDate(DynamicObject onbrdBillInfo) {
        // The time part is dropped so the minimum selectable date is today, regardless of the
        // current hour.
        Date today = HRDateTimeUtils.truncateDate(new Date());
        DateEdit effectDateEdit = getView().getControl("preeneffectdate");
        effectDateEdit.setMinDate(today);
        Date validuntilDate = onbrdBillInfo.getDate("validuntil");
        if (validuntilDate != null) {
            effectDateEdit.setMaxDate(validuntilDate);
            // When the validity date is already before today, a tip is shown and validuntil is
            // stored as a custom parameter, which setStatus takes as the signal to lock the page.
            if (HRDateTimeUtils.dayBefore(validuntilDate, today)) {
                getView().showTipNotification(ResManager.loadKDString("\u60a8\u7684\u5165\u804c\u6d41\u7a0b\u5df2\u8d85\u671f\uff0c\u8bf7\u8054\u7cfbHR\u5904\u7406",
                    "ReservationMobilePlugin_9", "hr-hom-formplugin", new Object[0]));
                getView().getFormShowParameter().setCustomParam("validuntil", validuntilDate.toString());
            }
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        // Runs after beforeBindData, so the preenrollstatus and validuntil custom parameters it
        // reads are already set.
        this.setStatus();
    }

    /** 设置页面状态 **/
    private void setStatus() {
        String validuntilDate = (String)getView().getFormShowParameter().getCustomParam("validuntil");

        // 判断是否已登记或登记待确认
        DynamicObject onbrdBillInfo = this.getOnbrdBill();
        if (HRObjectUtils.isEmpty(onbrdBillInfo)) {
            return;
        }
        String checkinstatus = onbrdBillInfo.getString("checkinstatus");
        // Both a completed check-in and a check-in waiting for confirmation count as registered
        // and block changes.
        boolean checkinStatusBoolean = HRStringUtils.equals(CheckinStatusEnum.HAS_CHECKIN.toString(), checkinstatus)
            || HRStringUtils.equals(CheckinStatusEnum.CHECKIN_WAIT_CONFIRM.toString(), checkinstatus);

        // Editable only when validuntil was not stored (validity not passed) and check-in has not
        // begun. Example: validuntil absent, not checked in, status HAS_RESERVATION and
        // operationStatus not EDIT gives VIEW; the same with operationStatus EDIT gives EDIT.
        if (!HRStringUtils.isNotEmpty(validuntilDate) && !checkinStatusBoolean) {
            String preEnrollStatus = (String)getView().getFormShowParameter().getCustomParam("preenrollstatus");
            // 操作状态
            String operationStatus = (String)getView().getFormShowParameter().getCustomParam("operationStatus");
            if (HRStringUtils.equals(PreEnrollStatusEnum.HAS_RESERVATION.getValue(), preEnrollStatus)
                && !HRStringUtils.equalsIgnoreCase(operationStatus, OperationStatus.EDIT.name())) {
                this.getView().setStatus(OperationStatus.VIEW);
            } else {
                this.getView().setStatus(OperationStatus.EDIT);
            }
        } else {
            // 已超期或已登记，则不可修改
            this.getView().setStatus(OperationStatus.VIEW);
            // All three action buttons are disabled, not hidden, so whatever visibility
            // beforeBindData chose still shows but cannot be clicked.
            getView().setEnable(Boolean.FALSE, new String[] {BTN_CONFIRM, BTN_EDIT, BTN_CANCEL});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Any field change re-evaluates the confirm button, so it becomes clickable as soon as
        // both date and place are filled.
        this.updateConfirmBtnStatus();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();

        if (HRStringUtils.equals(OPCODE_CONFIRM, operateKey)) {
            // 校验信息是否完整
            boolean isSuccess = this.validateBeforeSave();
            LOGGER.info("ReservationMobilePlugin_beforeDoOperation:{}", isSuccess);
            if (isSuccess) {
                isSuccess = this.saveReservationInfo();
            }

            if (isSuccess) {
                // 提示保存成功
                getView().getParentView().updateView();
                getView().getParentView().showSuccessNotification(ResManager.loadKDString("\u5165\u804c\u9884\u7ea6\u6210\u529f",
                    "ReservationMobilePlugin_2", "hr-hom-formplugin", new Object[0]));
                getView().sendFormAction(getView().getParentView());
                getView().close();
            }
        } else if (HRStringUtils.equals(OPCODE_EDIT, operateKey)) {
            // 修改状态
            getView().getFormShowParameter().setCustomParam("operationStatus", OperationStatus.EDIT.name());
            getView().updateView();
        } else if (HRStringUtils.equals(OPCODE_CANCEL, operateKey)) {
            // 确认取消
            getView().showConfirm(
                ResManager.loadKDString("\u53d6\u6d88\u9884\u7ea6\u786e\u8ba4", "ReservationMobilePlugin_7", "hr-hom-formplugin", new Object[0]),
                ResManager.loadKDString("\u53d6\u6d88\u9884\u7ea6\u540e\u9700\u91cd\u65b0\u9884\u7ea6\u5165\u804c\u65e5\u671f/\u5730\u70b9\uff0c\u65b9\u53ef\u524d\u5f80\u516c\u53f8\u62a5\u5230", "ReservationMobilePlugin_8",
                    "hr-hom-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(OPCODE_CANCEL, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Acts only for the cancel callback id and a result value equal to Yes; any other answer
        // leaves the bill unchanged.
        if (HRStringUtils.equals(OPCODE_CANCEL, callBackId)
            && HRStringUtils.equals(MessageBoxResult.Yes.name(), messageBoxClosedEvent.getResultValue())) {
            Long onbrdBillId =
                HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid"));
            // The view is refreshed only when the service reports success, so the page is rebuilt
            // from the cancelled bill.
            boolean result = IOnbrdReservationService.getInstance().cancelReservation(getView(), onbrdBillId);
            if (result) {
                getView().updateView();
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure: required date and place, then org-field
     * and validity checks merged into one message, then the quit-date rule.
     */
    private boolean validateBeforeSave() {
        DynamicObject pageInfo = this.getModel().getDataEntity();

        Date preEffectDate = pageInfo.getDate("preeneffectdate");
        DynamicObject preOnbrdCity = pageInfo.getDynamicObject("preenonbrdtcity");
        if (HRObjectUtils.isEmpty(preEffectDate) || HRObjectUtils.isEmpty(preOnbrdCity)) {
            getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5b8c\u5584\u9884\u7ea6\u4fe1\u606f", "ReservationMobilePlugin_3",
                "hr-hom-formplugin", new Object[0]));
            return false;
        }

        // 校验生效日期与组织之间的关系
        String properties =
            "id,effectdate,aadminorg,aposition,stdposition,ajob,validuntil,apositiontype,preeneffectdate,viewtype,personfield,personindexid";
        Long onbrdBillId =
            HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid"));
        DynamicObject onbrdBill = IOnbrdBillDomainService.getInstance().findOnbrdBill(properties,
            new QFilter[] {new QFilter("id", "=", onbrdBillId)});
        // The in-memory bill gets the chosen date as effectdate so the org check validates the
        // proposed date; this method does not save the bill.
        onbrdBill.set("effectdate", preEffectDate);
        String errMsg = IOnbrdCommonAppService.getInstance().validateEffectDateWithOrgField(onbrdBill);

        Date validuntil = onbrdBill.getDate("validuntil");
        if (preEffectDate != null && validuntil != null && HRDateTimeUtils.dayAfter(preEffectDate, validuntil)) {
            // Messages are joined with a semicolon. Example: org check returns "A" and the date is
            // after validuntil, giving "A;" plus the validity message with validuntil formatted as
            // yyyy-MM-dd; with a null org message only the validity message remains.
            errMsg = (errMsg == null ? "" : errMsg + ";")
                + String.format(ResManager.loadKDString("\u5165\u804c\u6709\u6548\u671f\u4e3a%s\uff0c\u5165\u804c\u65e5\u671f\u9700\u5728\u6709\u6548\u671f\u5185",
                    "ReservationOnbrdPlugin_3", "hr-hom-formplugin", new Object[0]),
                    HRDateTimeUtils.format(validuntil, "yyyy-MM-dd"));
        }

        String prefix = ResManager.loadKDString("\u5165\u804c\u9884\u7ea6\u5931\u8d25\uff0c", "ReservationMobilePlugin_11", "hr-hom-formplugin", new Object[0]);
        if (HRStringUtils.isNotEmpty(errMsg)) {
            LOGGER.info("validateBeforeSave_fail:{}", errMsg);
            this.getView().showErrorNotification(prefix + errMsg);
            return false;
        }
        // 校验入职日期与离职日要求
        Map<Long, Optional<String>> validEntryDateOfQuitDateMap =
            IValidEntryDateService.getInstance().validEntryDateOfQuitDate(new DynamicObject[] {onbrdBill}, false);
        // Results are keyed by the bill's personfield id; a missing entry defaults to empty and
        // counts as passing.
        Optional<String> message =
            validEntryDateOfQuitDateMap.getOrDefault(onbrdBill.getLong("personfield.id"), Optional.empty());
        if (message.isPresent()) {
            this.getView().showErrorNotification(prefix + message.get());
            return false;
        }
        return true;
    }

    /**
     * Confirm is enabled only when both the date and the place are filled; either one empty
     * disables it.
     */
    private void updateConfirmBtnStatus() {
        DynamicObject pageInfo = this.getModel().getDataEntity();

        Date preEffectDate = pageInfo.getDate("preeneffectdate");
        DynamicObject preOnbrdCity = pageInfo.getDynamicObject("preenonbrdtcity");
        if (HRObjectUtils.isEmpty(preEffectDate) || HRObjectUtils.isEmpty(preOnbrdCity)) {
            getView().setEnable(Boolean.FALSE, new String[] {BTN_CONFIRM});
        } else {
            getView().setEnable(Boolean.TRUE, new String[] {BTN_CONFIRM});
        }
    }

    private boolean saveReservationInfo() {
        LOGGER.info("ReservationMobilePlugin_saveReservationInfo");

        Long onbrdBillId =
            HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid"));
        DynamicObject pageInfo = this.getModel().getDataEntity();

        // Date and place come from the page model, not the stored bill, so the user's current
        // choices are what gets booked.
        Date preEffectDate = pageInfo.getDate("preeneffectdate");
        DynamicObject preOnbrdCity = pageInfo.getDynamicObject("preenonbrdtcity");
        return IOnbrdReservationService.getInstance().doReservation(getView(), onbrdBillId, preEffectDate, preOnbrdCity);
    }

    /**
     * 设置文本值，为空时显示"-"
     */
    private void setLabelText(String key, String value) {
        Label label = this.getView().getControl(key);
        // An empty value shows "-" so the label is never left blank.
        if (HRStringUtils.isEmpty(value)) {
            label.setText("-");
        } else {
            label.setText(value);
        }
    }

}
