/*
 * Drives a single onboarding-confirmation dialog. beforeBindData fills the model from the form's
 * custom parameters. It keeps the incoming entry date as a string in the page cache and enables
 * the confirm button only for an entry date on or before today. Clicking confirm first runs
 * validateDataWithDB, which compares the cached date with the stored bill, and then validateDate,
 * which re-reads the bill and checks the validity period, quit date, organisation fields and staff
 * occupancy. Only when both pass does doOnbrdConfirm take a mutex on the bill, save the date
 * through updateOnbrdBill, run the confirm service, return its result to the parent view and
 * close.
 */
package kd.hr.hom.formplugin.web.personmange;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.field.DateEdit;
import kd.bos.kdtx.sdk.session.tcc.TCCGlobalSession;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffUseParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hom.business.application.impl.onbrd.OnbrdConfirmAppServiceImpl;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.onbrd.IValidEntryDateService;
import kd.hr.hom.business.application.rule.IOnbrdConfirmValidatorService;
import kd.hr.hom.business.application.staff.IStaffUseService;
import kd.hr.hom.business.domain.service.common.IHomDataMutexService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.hr.hom.formplugin.common.PermissionHelper;

/**
 * 录用确认编辑插件
 */
public class OnbrdConfirmSingleEdit extends HRDataBaseEdit {
    private static final Log LOGGER = LogFactory.getLog(OnbrdConfirmSingleEdit.class);

    private static final String BTN_CONFIRM = "btn_confirm";
    private static final String LABEL_TIPS = "label_tips";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //初始化数据
        this.initPageData();
        this.initScopeForEffectDateControl();
    }

    private void initPageData() {
        IDataModel model = this.getView().getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The id goes in first because updateCheckMessage, called further down, reads it back from
        // the data entity to load the bill for checking.
        model.setValue("id", formShowParameter.getCustomParam("id"));
        //头像
        model.setValue("picturefield", formShowParameter.getCustomParam("picturefield"));
        //姓名
        model.setValue("name", formShowParameter.getCustomParam("name"));
        //候选人
        Object candidate = formShowParameter.getCustomParam("candidate");
        // The candidate parameter only fills resumeno when it arrives as a JSON object, using its
        // "number" entry; any other shape leaves resumeno unset.
        if (candidate instanceof JSONObject) {
            model.setValue("resumeno", ((JSONObject) candidate).get("number"));
        }
        //员工工号
        model.setValue("employeeno", formShowParameter.getCustomParam("employeeno"));
        //证件类型
        Object certificateType = formShowParameter.getCustomParam("certificatetype");
        // The certificate type may arrive either as a JSON object, whose "id" is used, or as a
        // plain value, which is stored as is.
        if (certificateType instanceof JSONObject) {
            model.setValue("certificatetype", ((JSONObject) certificateType).get("id"));
        } else {
            model.setValue("certificatetype", certificateType);
        }
        //证件号
        model.setValue("certificatenumber", formShowParameter.getCustomParam("certificatenumber"));
        //入职日期
        String effectdateStr = (String) formShowParameter.getCustomParam("effectdate");
        model.setValue("effectdate", effectdateStr);
        //保存在缓存里，用于检查DB里值是否变化
        this.getView().getPageCache().put("effectdate", effectdateStr);
        // This runs after every field is set, because the check copies the page values onto the
        // bill it validates.
        updateCheckMessage();
        try {
            // With an empty date the button state is not changed here.
            if (HRStringUtils.isNotEmpty(effectdateStr)) {
                Date date = HRDateTimeUtils.parseDate(effectdateStr);
                this.updateBtnComfirmStatus(date);
            }
        } catch (ParseException ex) {
            LOGGER.error(ex);
            // A parse failure is reported, but the rest of the page still loads.
            this.getView().showErrMessage(ex.getMessage(), " Fail to Parse Date ! Reason: ");
        }
    }

    /**
     * 设置控件的作用域
     */
    private void initScopeForEffectDateControl() {
        DateEdit effectDateEdit = this.getView().getControl("effectdate");
        // Capping the picker at today matches updateBtnComfirmStatus, which disables confirmation
        // for any future date.
        effectDateEdit.setMaxDate(new Date());
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_CONFIRM});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String buttonKey = button.getKey();
            // Evaluation short-circuits. validateDate runs only after the cached date agrees with
            // the database, and confirmation runs only if both checks return true.
            if (BTN_CONFIRM.equals(buttonKey) && validateDataWithDB() && validateDate()) {
                this.doOnbrdConfirm();
            }
        }
    }

    private boolean validateDate() {
        IStaffUseService iStaffUseService = IStaffUseService.getInstance();
        Long id = HOMObjectUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        // The staff-use properties are loaded along with the bill fields so the dimension
        // comparison and the occupancy query below have the data they need.
        String selectProperties = "id,effectdate,aadminorg,aposition,stdposition,ajob,validuntil,apositiontype,"
                + iStaffUseService.getSelectProperties();
        DynamicObject onbrdBillUpdate = IOnbrdBillDomainService.getInstance().findOnbrdBill(selectProperties,
                new QFilter[]{new QFilter("id", "=", id)});
        //定义一个原始DynamicObject对象，用于跟更改后的DynamicObject对象进行比较
        if (onbrdBillUpdate == null) {
            this.getView().showErrorNotification("Cannot find onbrdBillUpdate!");
            return false;
        }
        DynamicObject onbrdBillFromDB = new DynamicObject(MetadataServiceHelper.getDataEntityType("hom_onbrdinfo"));
        HRDynamicObjectUtils.copy(onbrdBillUpdate, onbrdBillFromDB);

        // 校验入职日期是否早于有效期
        Date effectdate = this.getModel().getDataEntity().getDate("effectdate");
        Date validuntil = onbrdBillUpdate.getDate("validuntil");
        // The check fails only when the entry date falls after the validity end; if either date is
        // null it is skipped.
        if (effectdate != null && validuntil != null && HRDateTimeUtils.dayAfter(effectdate, validuntil)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            this.getView().showTipNotification(String
                    .format(ResManager.loadKDString("入职有效期为%s，入职日期需在有效期内", "ReservationOnbrdPlugin_3",
                            "hr-hom-formplugin", new Object[0]), simpleDateFormat.format(validuntil)));
            return false;
        }

        // The page date is applied before the quit-date and organisation checks, so both validate
        // the value the user intends to confirm.
        onbrdBillUpdate.set("effectdate", effectdate);
        // 校验入职日期早于离职日期
        Map<Long, Optional<String>> validEntryDateOfQuitDateMap =
                IValidEntryDateService.getInstance().validEntryDateOfQuitDate(new DynamicObject[]{onbrdBillUpdate}, false);
        // Results are keyed by person id. A person missing from the map counts as an empty
        // message, and the check passes.
        Optional<String> message = validEntryDateOfQuitDateMap.getOrDefault(onbrdBillUpdate.getLong("personfield.id"), Optional.empty());
        if (message.isPresent()) {
            this.getView().showTipNotification(message.get());
            return false;
        }
        //校验入职日期与组织信息
        String validateResult = IOnbrdCommonAppService.getInstance().validateEffectDateWithOrgField(onbrdBillUpdate);
        if (HRStringUtils.isNotEmpty(validateResult)) {
            this.getView().showErrorNotification(validateResult);
            return false;
        }
        //校验入职信息是否能够更新职位占岗
        StaffQueryOutParam staffQueryOutParam = null;
        // Occupancy is queried only when the compared dimensions differ. Otherwise
        // staffQueryOutParam stays null and validation succeeds.
        if (iStaffUseService.judgeIfChangedWithDimension(onbrdBillFromDB, onbrdBillUpdate, iStaffUseService.getDimensionSet())) {
            //查询占岗信息
            staffQueryOutParam = iStaffUseService.queryStaffUseInfo(onbrdBillUpdate, "UPDATE");
        }
        if (staffQueryOutParam == null) {
            return true;
        }
        // A result is rejected only when it is disallowed and also carries reasons. For example,
        // reasons A and B are shown as "A;B", while a disallowed result with no reasons passes.
        if (!staffQueryOutParam.isAllow() && !CollectionUtils.isEmpty(staffQueryOutParam.getReasonList())) {
            LOGGER.info("staffQueryOutParam:{}", JSONObject.toJSONString(staffQueryOutParam));
            StringJoiner stringJoiner = new StringJoiner(";");
            staffQueryOutParam.getReasonList().forEach(stringJoiner::add);
            this.getView().showErrorNotification(stringJoiner.toString());
            return false;
        }
        return true;
    }

    /**
     * Compares the cached date with the stored date by day. A later or missing stored date blocks
     * confirmation, an earlier one asks for a re-check, and an equal day passes.
     */
    private boolean validateDataWithDB() {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        Long onbrdId = dynamicObject.getLong("id");
        String effectdateCache = this.getView().getPageCache().get("effectdate");
        // If the cache is empty or unparsable, this stays null and is passed on to the comparisons
        // as null.
        Date effectDateInCache = null;
        try {
            if (HRStringUtils.isNotEmpty(effectdateCache)) {
                effectDateInCache = HRDateTimeUtils.parseDate(effectdateCache);
            }
        } catch (ParseException ex) {
            LOGGER.error(ex);
            this.getView().showErrMessage(ex.getMessage(), " Fail to Parse Date ! Reason: ");
        }

        QFilter idFilter = new QFilter("id", "=", onbrdId);

        DynamicObject onbrdInfo = IOnbrdBillDomainService.getInstance().findOnbrdBill("effectdate",
                new QFilter[]{idFilter});
        Date effectDateInDB = onbrdInfo.getDate("effectdate");
        boolean result = true;
        if (effectDateInDB == null || HRDateTimeUtils.dayAfter(HRDateTimeUtils.truncateDate(effectDateInDB),
                HRDateTimeUtils.truncateDate(effectDateInCache))) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("入职日期已被修改，暂不可确认入职！", "OnbrdConfirmSingleEdit_1", "hr-hom-formplugin", new Object[0]));
            result = false;
        } else if (HRDateTimeUtils.dayBefore(HRDateTimeUtils.truncateDate(effectDateInDB),
                HRDateTimeUtils.truncateDate(effectDateInCache))) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("入职日期已被修改，请再次核对后确认！", "OnbrdConfirmSingleEdit_2", "hr-hom-formplugin", new Object[0]));
            result = false;
        }
        // On a mismatch the model and the cache are both reset to the stored date, so the next
        // click compares against the new baseline.
        if (!result) {
            this.getModel().setValue("effectdate", effectDateInDB);
            if (effectDateInDB != null) {
                this.getView().getPageCache().put("effectdate",
                        new SimpleDateFormat("yyyy-MM-dd").format(effectDateInDB));
            }
        }
        return result;
    }


    private void doOnbrdConfirm() {
        if (PermissionHelper.lacksParentViewPerm(this.getView())) {
            return;
        }
        // operateKey stays null unless the parent is the check-in body form or one of the three
        // listed list forms; both branches set the same key.
        String operateKey = null;
        IFormView parentView = this.getView().getParentView();
        if (this.getView().getParentView() != null) {
            String billFormId = parentView.getFormShowParameter().getFormId();
            if ("hom_onbrdcheckinbody".equals(billFormId)) {
                operateKey = "btn_confirmcheckin";
            }
        }
        if (parentView instanceof IListView) {
            String billFormId = ((IListView) parentView).getBillFormId();
            if ("hom_waitcheckin".equals(billFormId) || "hom_exceptioncheckin".equals(billFormId)
                    || "hom_waitconfirm".equals(billFormId)) {
                operateKey = "btn_confirmcheckin";
            }
        }
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        try {
            //入职申请单ID
            ImmutableList<Long> ids = ImmutableList.of(dataEntity.getLong("id"));
            IHomDataMutexService homDataMutexService = IHomDataMutexService.getInstance();
            //取得互斥锁
            Map<Long, Boolean> batchRequireResult = homDataMutexService.batchRequire(ids, "hom_onbrdinfo", "doconfirm");
            List<Long> failLockIds = batchRequireResult.entrySet().stream().filter(entry -> !entry.getValue())
                    .map(Map.Entry::getKey).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(failLockIds)) {
                try {
                    //更新信息，如果更新错误，就不执行确认操作
                    String errMsg = updateOnbrdBill();
                    if (HRStringUtils.isEmpty(errMsg)) {
                        Map<String, Object> resultMap = new OnbrdConfirmAppServiceImpl()
                                .doComfirmWithSimpleInfo(userId, dataEntity, operateKey);
                        this.getView().returnDataToParent(resultMap);
                        this.getView().close();
                    } else {
                        this.getView().showErrorNotification(errMsg);
                    }
                } finally {
                    //释放互斥锁
                    homDataMutexService.batchRelease(ids, "hom_onbrdinfo", "doconfirm");
                }
            } else {
                // If the lock is held elsewhere, the mutex message names the affected bills and
                // nothing is saved.
                IOnbrdCommonAppService.getInstance().showMutexMsgWithOnbrdBill(this.getView(), failLockIds,
                        ResManager.loadKDString("确认入职", "OnbrdConfirmPlugin_5", "hr-hom-formplugin", new Object[0]));
            }
        } catch (KDException ex) {
            LOGGER.error(ex);
            this.getView().showErrMessage(ex.getMessage(), " Fail to do onbrdConfirm ! ");
        }
    }

    /**
     * Reloads the bill with its staff-use fields and applies the page date. Inside a required
     * transaction it registers a TCC try for staff use when there are parameters, then saves. Null
     * means success; otherwise it returns the error tip, and the transaction is marked for
     * rollback.
     */
    private String updateOnbrdBill() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long id = dataEntity.getLong("id");

        IOnbrdBillDomainService iOnbrdBillDomainService = IOnbrdBillDomainService.getInstance();
        IStaffUseService iStaffUseService = IStaffUseService.getInstance();
        String selectProperties = "effectdate," + iStaffUseService.getSelectProperties();
        DynamicObject onbrdInfo = iOnbrdBillDomainService.findOnbrdBillById(selectProperties, id);
        onbrdInfo.set("effectdate", dataEntity.get("effectdate"));

        TXHandle txHandle = TX.required();
        try {
            StaffUseParam staffUseParam = iStaffUseService.getStaffUseParamsForTCC(new DynamicObject[]{onbrdInfo}, "UPDATE");
            // The TCC try is skipped when there are no staff-use parameters, but the bill is still
            // saved.
            if (staffUseParam != null && !CollectionUtils.isEmpty(staffUseParam.getStaffUseInParamList())) {
                TCCGlobalSession.Try("hom_IHAOSStaffUseService", "hrmp", "haos",
                        "IHAOSStaffUseService", staffUseParam, null, DBRoute.of("hrb.hom"));
                LOGGER.info("staffUseParam:{}", HOMObjectUtils.toJSONString(staffUseParam));
            }
            iOnbrdBillDomainService.saveOnbrdBillInfo(onbrdInfo);
        } catch (Exception ex) {
            LOGGER.error(ex);
            txHandle.markRollback();
            return iStaffUseService.getErrorTipWithException(ex);
        } finally {
            txHandle.close();
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only entry-date changes refresh the tip label and the confirm button state.
        if ("effectdate".equals(propertyName)) {
            updateCheckMessage();
            Date date = this.getModel().getDataEntity().getDate("effectdate");
            this.updateBtnComfirmStatus(date);
        }
    }

    private void updateCheckMessage() {
        IDataModel model = this.getView().getModel();
        Label lblMsgText = this.getView().getControl(LABEL_TIPS);
        DynamicObject simpleInfo = model.getDataEntity();
        Set<Long> onbrdBillIdSet = new HashSet<>();
        onbrdBillIdSet.add(simpleInfo.getLong("id"));

        IOnbrdConfirmValidatorService onbrdConfirmValidatorService = IOnbrdConfirmValidatorService.getInstance();
        // Only one id is passed in, so only the first element of the result is used.
        DynamicObject onbrdBillInfoForCheck = onbrdConfirmValidatorService.getOnbrdBillForCheckValid(onbrdBillIdSet)[0];
        // Page values are copied onto the loaded bill, so the check reflects unsaved edits such as
        // a changed entry date.
        onbrdConfirmValidatorService.takeConfirmPageInfoToTargetObject(simpleInfo, onbrdBillInfoForCheck);
        //温馨提示信息
        String tips = onbrdConfirmValidatorService.checkOnbrdBillInfo(onbrdBillInfoForCheck);
        // When the check returns nothing, a default reminder to review the onboarding information
        // is shown instead.
        if (HRStringUtils.isEmpty(tips)) {
            tips = ResManager.loadKDString("请仔细核对入职信息！", "OnbrdConfirmSingleEdit_0", "hr-hom-formplugin", new Object[0]);
        }
        lblMsgText.setText(tips);
    }

    /**
     * 更新确认按钮的状态
     *
     * @param effectDate 入职日期
     */
    private void updateBtnComfirmStatus(Date effectDate) {
        Date nowDate = HRDateTimeUtils.truncateDate(new Date());
        // Both dates are truncated to the day. A null date or a date after today disables
        // confirmation, while today or any earlier day enables it.
        if (Objects.isNull(effectDate) ||
                HRDateTimeUtils.dayAfter(HRDateTimeUtils.truncateDate(effectDate), nowDate)) {
            this.getView().setEnable(Boolean.FALSE, BTN_CONFIRM);
        } else {
            this.getView().setEnable(Boolean.TRUE, BTN_CONFIRM);
        }
    }
}
