/*
 * Drives the edit page of a pre-onboarding application, where each row of the "entryentity" grid
 * describes one incoming person. Field edits go through propertyChangedMap to handlers that fill
 * dependent row values: the company from the admin org, the level and grade schemes from the job,
 * and the probation fields and transfer date. Adding rows issues candidate numbers and caches them
 * in the page cache, and deleting rows hands those cached numbers back for reuse.
 * beforeDoOperation checks save, submit and unsubmit against bill status and row data, and
 * afterDoOperation switches the form to view mode and refreshes it after any of them succeeds. The
 * bind events lock or unlock the job-dependent fields on each row and draw the colored status
 * label.
 */
package kd.hr.hom.formplugin.web.preonbrd;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DefaultValueCalculator;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.hom.business.application.utils.RuleCodeUtils;
import kd.hr.hom.business.domain.service.common.IBaseDataDomainService;
import kd.hr.hom.business.domain.service.handler.HPFSTemplatePropertyHandler;
import kd.hr.hom.business.domain.service.preonbrd.IPreOnBrdService;
import kd.hr.hom.common.constant.AffactionConstants;
import kd.hr.hom.common.constant.BaseDataIdConstants;
import kd.hr.hom.common.enums.PreOnBrdBillStatusEnum;
import kd.hr.hom.common.enums.PreOnBrdOperateTypeEnum;
import kd.hr.hom.common.util.DateUtils;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.hr.hom.common.util.PreOnBrdCommonUtil;
import kd.hr.hom.common.util.UpdateControlUtil;
import kd.hr.hom.formplugin.common.PreOnBrdHelper;
import kd.hr.hom.formplugin.common.PropertyChange;
import kd.sdk.hr.hpfs.utils.RepositoryUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 预入职申请编辑页面
 */
public class PreOnBrdBillEdit extends HRCoreBaseBillEdit implements EntryGridSetRowDataListener {

    /**
     * Used only in afterAddRow, to log the generated number list for each added row.
     */
    private static final Log LOGGER = LogFactory.getLog(PreOnBrdBillEdit.class);

    /**
     * Keys into the per-job map that getJobLevelGradeRangeInfoByJobIds returns in setValueByJob:
     * the RANGES keys hold lists of candidate level or grade objects, and the SCMID keys hold the
     * scheme ids.
     */
    public static final String JOBLEVEL_RANGES = "joblevelRanges";
    public static final String JOBGRADE_RANGES = "jobgradeRanges";
    public static final String JOBLEVEL_SCMID = "joblevelScmid";
    public static final String JOBGRADE_SCMID = "jobgradeScmid";

    /**
     * Maps a changed field key to its handler, and propertyChanged looks up the event's property
     * name here, so a field missing from this map gets no linkage. Guava's builder rejects
     * duplicate keys when build() runs, so each field can have only one handler.
     */
    private final Map<String, PropertyChange> propertyChangedMap = ImmutableMap.<String, PropertyChange>builder()
        .put("isprobation", this::changeWithIsprobation)
        .put("ajob", this::changeWithJob)
        .put("jobgradescm", this::changeWithJobgradeScm)
        .put("joblevelscm", this::changeWithJoblevelScm)
        .put("aadminorg", this::changeWithAdminOrg)
        .put("plaborrelstatus", this::changeWithLaborrelstatus)
        .put("effectdate", this::changeWithEffectDate)
        .put("probationtime", this::changeWithProbationTime)
        .put("perprobationtime", this::changeWithPerProbationTime)
        .put("name",this::changeWithName)
        .build();

    /**
     * Clears the level when the newly chosen level scheme differs from the scheme the current
     * level belongs to. Example: the level belongs to scheme 100 and the user picks scheme 200, so
     * 100 != 200 and joblevel is cleared. Clearing the scheme gives a current id of 0, which also
     * triggers the clear.
     */
    private void changeWithJoblevelScm(PropertyChangedArgs propertyChangedArgs) {
        // Only the first entry of the change set is used, and its row index selects the grid row
        // to read.
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        DynamicObject dynamicObject = this.getModel().getEntryEntity("entryentity").get(rowIndex);
        DynamicObject ajoblevel = dynamicObject.getDynamicObject("joblevel");
        DynamicObject joblevelScm = dynamicObject.getDynamicObject("joblevelscm");

        if(HOMObjectUtils.isNotEmpty(ajoblevel)){
            // Reads the owning scheme id through a dotted path on the referenced level object.
            long lastscmId = ajoblevel.getLong("joblevelscm.id");
            long currentscmId = HOMObjectUtils.isEmpty(joblevelScm) ? 0 : joblevelScm.getLong("id");
            if(lastscmId != currentscmId){
                this.getModel().setValue("joblevel",null);
            }
        }
    }

    /**
     * Does for grade and grade scheme what changeWithJoblevelScm does for level: a grade whose
     * scheme id no longer matches the chosen scheme (or 0 when the scheme is empty) is cleared.
     */
    private void changeWithJobgradeScm(PropertyChangedArgs propertyChangedArgs) {
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        DynamicObject dynamicObject = this.getModel().getEntryEntity("entryentity").get(rowIndex);
        DynamicObject ajobgrade = dynamicObject.getDynamicObject("jobgrade");
        DynamicObject jobgradeScm = dynamicObject.getDynamicObject("jobgradescm");

        if(HOMObjectUtils.isNotEmpty(ajobgrade)){
            long lastscmId = ajobgrade.getLong("jobgradescm.id");
            long currentscmId = HOMObjectUtils.isEmpty(jobgradeScm) ? 0 : jobgradeScm.getLong("id");
            if(lastscmId != currentscmId){
                this.getModel().setValue("jobgrade",null);
            }
        }
    }

    /**
     * Trims each locale value of the multi-language name in place; the new value is cast to
     * LocaleDynamicObjectCollection, so this handler expects the name field to be multilingual.
     */
    private void changeWithName(PropertyChangedArgs propertyChangedArgs) {
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        LocaleDynamicObjectCollection newValueColl = (LocaleDynamicObjectCollection)changeData.getNewValue();
        for(DynamicObject newValue :newValueColl){
              newValue.set("name",newValue.getString("name").trim());
        }
    }

    /**
     * 带出转入日期（试用期 修改）
     *
     * @param propertyChangedArgs 试用期 修改事件参数
     */
    private void changeWithPerProbationTime(PropertyChangedArgs propertyChangedArgs) {
        // The probation period, the probation time and the effect date all feed the transfer date,
        // so all three handlers delegate to the same recalculation.
        setTransdDateByChangeField(propertyChangedArgs);
    }

    /**
     * 带出转入日期（试用期限 修改）
     *
     * @param propertyChangedArgs 试用期限 修改事件参数
     */
    private void changeWithProbationTime(PropertyChangedArgs propertyChangedArgs) {
        setTransdDateByChangeField(propertyChangedArgs);
    }

    /**
     * 带出转入日期（生效日期 修改）
     *
     * @param propertyChangedArgs 生效日期 修改事件参数
     */
    private void changeWithEffectDate(PropertyChangedArgs propertyChangedArgs) {
        setTransdDateByChangeField(propertyChangedArgs);
    }

    /**
     * Recomputes the row's transfer date from the row object's current values through
     * DateUtils.setTransDate, then writes it back to the same row index.
     */
    private void setTransdDateByChangeField(PropertyChangedArgs propertyChangedArgs){
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        DynamicObject dynamicObject = this.getModel().getEntryEntity("entryentity").get(rowIndex);
        this.getModel().setValue("transdate", DateUtils.setTransDate(dynamicObject), rowIndex);
        // Repaints only that cell so the recomputed date shows without a full view refresh.
        this.getView().updateView("transdate", rowIndex);
    }

    /**
     * 带出试用期限，带出试用期（用工关系状态变更）
     *
     * @param propertyChangedArgs 用工关系状态 变更事件参数
     */
    private void changeWithLaborrelstatus(PropertyChangedArgs propertyChangedArgs) {
        setValueByLaborrelstatus(propertyChangedArgs);
    }

    /**
     * 带出试用期限、试用期（用工关系状态 变更时）
     *
     * @param propertyChangedArgs 用工关系状态变更事件参数
     */
    private void setValueByLaborrelstatus(PropertyChangedArgs propertyChangedArgs) {
        // Resolves the grid row from the change event and hands it to setProbationView, which
        // decides the probation values from the new status.
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        DynamicObject dynamicObject = this.getModel().getEntryEntity("entryentity").get(rowIndex);
        setProbationView(rowIndex, dynamicObject);
    }

    /**
     * 根据用工关系状态类别设置试用期信息
     *
     * @param rowIndex      分录行号
     * @param dynamicObject 分录行数据
     */
    private void setProbationView(int rowIndex, DynamicObject dynamicObject) {
        // Reads the status category id through the nested reference. When it equals
        // HBSS_LABRELSTATUSCLS_1010, the row gets probation time 6, per-probation time 1, the
        // probation flag and a computed transfer date, and both probation fields become required.
        // Any other category clears those values and makes the fields optional.
        Long laborrelstatuscls = dynamicObject.getLong("plaborrelstatus.labrelstatuscls.id");
        if (BaseDataIdConstants.HBSS_LABRELSTATUSCLS_1010.equals(laborrelstatuscls)) {
            this.getModel().setValue("probationtime", 6, rowIndex);
            this.getModel().setValue("perprobationtime", 1, rowIndex);
            this.getModel().setValue("isprobation", true, rowIndex);
            // Written after the probation values, so the transfer date calculation reads the new
            // defaults from the same row object.
            this.getModel().setValue("transdate", DateUtils.setTransDate(dynamicObject), rowIndex);
            UpdateControlUtil.setMustInput(this.getView(), new String[]{"probationtime", "perprobationtime"}, true);
        } else {
            this.getModel().setValue("probationtime", null, rowIndex);
            this.getModel().setValue("perprobationtime", null, rowIndex);
            this.getModel().setValue("isprobation", false, rowIndex);
            this.getModel().setValue("transdate", null, rowIndex);
            UpdateControlUtil.setMustInput(this.getView(), new String[]{"probationtime", "perprobationtime"}, false);
        }
    }

    /**
     * 根据行政组织带出公司（行政组织 修改）
     *
     * @param propertyChangedArgs 行政组织 修改事件参数
     */
    private void changeWithAdminOrg(PropertyChangedArgs propertyChangedArgs) {
        this.setValueByAdminOrg(propertyChangedArgs);
    }

    /**
     * 根据行政组织带出公司（行政组织变更时带出公司）
     *
     * @param propertyChangedArgs 行政组织变更事件参数
     */
    private void setValueByAdminOrg(PropertyChangedArgs propertyChangedArgs) {
        // Fills the row's company from the chosen admin org through a remote lookup. When the org
        // is cleared it returns early and leaves the existing company untouched.
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        DynamicObject dynamicObject = this.getModel().getEntryEntity("entryentity").get(rowIndex);
        DynamicObject adminOrg = (DynamicObject) changeData.getNewValue();

        if (ObjectUtils.isEmpty(adminOrg)) {
            return;
        }

        Long adminOrgId = adminOrg.getLong("id");

        // The lookup is batched by design but is called here with a single id, and its result is
        // keyed by admin org id.
        Map<Long, Long> orgCompanyMap = IBaseDataDomainService.getInstance().getCompanyMapWithAdminorgByRPC(Collections.singletonList(adminOrgId));

        // Writing through the row object targets this exact row, not the focused one. When the map
        // has no company for the org, id 0 is written.
        this.getModel().setItemValueByID(dynamicObject.getDataEntityType().getProperties().get("acompany"), dynamicObject, orgCompanyMap.getOrDefault(adminOrgId, 0L));

    }

    /**
     * 根据职位带出职级方案、职等方案（职位 修改）
     *
     * @param propertyChangedArgs 职位 修改事件参数
     */
    private void changeWithJob(PropertyChangedArgs propertyChangedArgs) {
        this.setValueByJob(propertyChangedArgs);
    }

    /**
     * 带出职务等级方案、职等方案，带出职务等级和职等范围只有一条数据时带出该数据
     *
     * @param propertyChangedArgs 职位变更事件参数
     */
    private void setValueByJob(PropertyChangedArgs propertyChangedArgs) {
        // 先清空职级、职等及其方案
        this.getModel().setValue("joblevelscm", null);
        this.getModel().setValue("jobgradescm", null);
        this.getModel().setValue("joblevel", null);
        this.getModel().setValue("jobgrade", null);
        // After the four fields are cleared, the new job value is read. An empty job returns
        // below, so all four stay cleared and setJobFieldIsLocked is not reached.
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        DynamicObject entryEntityDy = this.getModel().getEntryEntity("entryentity").get(rowIndex);
        DynamicObject aJobDy = (DynamicObject) changeData.getNewValue();
        // 判断职位是否为空
        if (ObjectUtils.isEmpty(aJobDy)) {
            return;
        }

        // 获取当前职位id
        Long aJobId = aJobDy.getLong("id");
        // 设置职务等级和职等是否能编辑
        setJobFieldIsLocked(rowIndex, aJobDy);

        // 获取职位id对应的职级方案、职等方案及职级、职等范围
        Map<Long, Map<String, Object>> jobRelationInfoMap = IBaseDataDomainService.getInstance().getJobLevelGradeRangeInfoByJobIds(Collections.singletonList(aJobId));

        // 获取当前职位对应的职级方案、职等方案及职级、职等范围
        Map<String, Object> jobRelationInfo = jobRelationInfoMap.get(aJobId);
        // Scheme ids are taken as returned and written into the row even when absent, so a job
        // with no level scheme leaves joblevelscm without a value.
        Object joblevelscm = jobRelationInfo.get(JOBLEVEL_SCMID);
        Object jobgradescm = jobRelationInfo.get(JOBGRADE_SCMID);

        // 设置职级方案、职等方案
        this.getModel().setItemValueByID(entryEntityDy.getDataEntityType().getProperties().get("joblevelscm"), entryEntityDy, joblevelscm);
        this.getModel().setItemValueByID(entryEntityDy.getDataEntityType().getProperties().get("jobgradescm"), entryEntityDy, jobgradescm);

        // Unchecked casts: the range entries are expected to be lists of DynamicObject carrying an
        // "id".
        List<DynamicObject> jobLevelInfos = (List<DynamicObject>) jobRelationInfo.get(JOBLEVEL_RANGES);
        List<DynamicObject> jobGradeInfos = (List<DynamicObject>) jobRelationInfo.get(JOBGRADE_RANGES);

        // 带出相应数据
        if (joblevelscm != null && CollectionUtils.isNotEmpty(jobLevelInfos) && jobLevelInfos.size() == 1) {
            this.getModel().setItemValueByID(entryEntityDy.getDataEntityType().getProperties().get("joblevel"), entryEntityDy, jobLevelInfos.get(0).get("id"));
        }
        if (jobgradescm != null && CollectionUtils.isNotEmpty(jobGradeInfos) && jobGradeInfos.size() == 1) {
            this.getModel().setItemValueByID(entryEntityDy.getDataEntityType().getProperties().get("jobgrade"), entryEntityDy, jobGradeInfos.get(0).get("id"));
        }

    }

    /**
     * 联动试用期限、试用期（是否试用期 修改）
     *
     * @param propertyChangedArgs 是否试用期 修改事件参数
     */
    private void changeWithIsprobation(PropertyChangedArgs propertyChangedArgs) {
        // Sets or clears the probation values, then refreshes the whole view so the changed
        // required-field markers show.
        this.setIsprobation(propertyChangedArgs);
        this.getView().updateView();
    }

    /**
     * 联动试用期限、试用期
     *
     * @param propertyChangedArgs 是否试用期变更事件参数
     */
    private void setIsprobation(PropertyChangedArgs propertyChangedArgs) {
        // The flag is read back from the row after the change. True sets the defaults 6 and 1 and
        // makes both fields required; false clears them and makes them optional. Unlike
        // setProbationView, this leaves transdate alone.
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        DynamicObject entryEntityDy = this.getModel().getEntryEntity("entryentity").get(rowIndex);
        boolean isprobation = entryEntityDy.getBoolean("isprobation");
        if (isprobation) {
            this.getModel().setValue("probationtime", 6, rowIndex);
            this.getModel().setValue("perprobationtime", 1, rowIndex);
            UpdateControlUtil.setMustInput(this.getView(), new String[]{"probationtime", "perprobationtime"}, true);

        } else {
            this.getModel().setValue("probationtime", null, rowIndex);
            this.getModel().setValue("perprobationtime", null, rowIndex);
            UpdateControlUtil.setMustInput(this.getView(), new String[]{"probationtime", "perprobationtime"}, false);

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs the base checks first; the cases below can only add a cancel.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
                beforeSaveAndSubmitValidate(args, PreOnBrdOperateTypeEnum.SAVE);
                break;
            case "submit":
                // The status check runs before the data checks; on failure it has already
                // cancelled the operation and shown the error, so the data checks are skipped.
                if (!submitStatusValidate(args, this.getModel().getDataEntity())) {
                    return;
                }
                beforeSaveAndSubmitValidate(args, PreOnBrdOperateTypeEnum.SUBMIT);
                break;
            case "unsubmit":
                // For unsubmit the bill status is reloaded from storage by primary key, so the
                // check uses the persisted status, not the page model's copy. The key is cast to
                // Long.
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                DynamicObject batchRegBill = IPreOnBrdService.getInstance().queryOne("billstatus", (Long) pkValue);
                IPreOnBrdService.getInstance().beforeValidateUnSubmit(this, args, batchRegBill.getString("billstatus"));
                break;
            default:
                break;
        }
    }

    /**
     * 提交操作的校验，仅状态为已暂存/待重新提交可提交
     *
     * @param args         页面操作事件参数
     * @param batchRegBill 预入职申请单据
     * @return 校验结果true/false
     */
    private boolean submitStatusValidate(BeforeDoOperationEventArgs args, DynamicObject batchRegBill) {
        // Only the TEMPSTORAGE and WAITRESUBMIT codes pass. Any other value, including an empty
        // status, shows an error, cancels the operation and returns false.
        String billStatus = batchRegBill.getString("billstatus");
        if (!PreOnBrdBillStatusEnum.TEMPSTORAGE.getCode().equals(billStatus) && !PreOnBrdBillStatusEnum.WAITRESUBMIT.getCode().equals(billStatus)) {
            String msg = ResManager.loadKDString("只有单据状态为暂存或待重新提交的单据才允许提交。",
                    "PreOnBrdBillEdit_0", "hr-hom-formplugin");
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * 保存和提交操作的前置校验：入职人员信息不能为空，并校验数据合规性
     *
     * @param args            页面操作事件参数
     * @param operateTypeEnum 保存和提交操作
     */
    private void beforeSaveAndSubmitValidate(BeforeDoOperationEventArgs args, PreOnBrdOperateTypeEnum operateTypeEnum) {
        // Copies the rows into a list. An empty grid cancels with its own message before any
        // compliance check runs.
        List<DynamicObject> entryData = Lists.newArrayList(this.getModel().getEntryEntity("entryentity"));
        if (HRCollUtil.isEmpty(entryData)) {
            this.getView().showErrorNotification(ResManager.loadKDString("入职人员信息不能为空，发起预入职申请时至少存在一行完整的信息。",
                    "PreOnBrdBillEdit_1", "hr-hom-formplugin"));
            args.setCancel(true);
            return;
        }

        if (!validateDataCompliance(args)) {
            args.setCancel(true);
        }
    }

    /**
     * 页面数据完整性、合法性及唯一性校验
     *
     * @param args 页面操作事件参数
     * @return 校验结果true/false
     */
    private boolean validateDataCompliance(BeforeDoOperationEventArgs args) {
        // Runs four checks in order and stops at the first failure: required fields, format,
        // uniqueness of person fields, then pre-onboarding uniqueness. The first three work on
        // objects built by buildOnbrdInfo and treat an empty message as a pass. The last works on
        // the raw rows and the header and fails whenever any message is present.
        DynamicObject preOnBrd = this.getModel().getDataEntity();
        DynamicObjectCollection preOnBrdDytColl = preOnBrd.getDynamicObjectCollection("entryentity");
        //对页面数据构建实体对象
        List<DynamicObject> onBrdList = PreOnBrdHelper.buildOnbrdInfo(preOnBrdDytColl, preOnBrd);
        //非空字段校验
        Optional<String> mustInputValidateResult = PreOnBrdHelper.mustInputValidate(onBrdList);
        if (mustInputValidateResult.isPresent() && !mustInputValidateResult.get().isEmpty()) {
            // The failure text becomes the cancel message and is also shown as a tip; the caller
            // then sets the cancel flag.
            args.setCancelMessage(mustInputValidateResult.get());
            this.getView().showTipNotification(args.getCancelMessage());
            return false;
        }
        //字段合法性校验
        Optional<String> formatValidateResult = PreOnBrdHelper.formatValidate(onBrdList);
        if (formatValidateResult.isPresent() && !formatValidateResult.get().isEmpty()) {
            args.setCancelMessage(formatValidateResult.get());
            this.getView().showTipNotification(args.getCancelMessage());
            return false;
        }
        //入职人员信息字段唯一性校验
        Optional<String> fieldUniqueValidateResult = PreOnBrdHelper.fieldUniqueValidate(onBrdList);
        if (fieldUniqueValidateResult.isPresent() && !fieldUniqueValidateResult.get().isEmpty()) {
            args.setCancelMessage(fieldUniqueValidateResult.get());
            this.getView().showTipNotification(args.getCancelMessage());
            return false;
        }
        //预入职唯一性校验
        Optional<String> preUniqueValidateResult = PreOnBrdHelper.preUniqueValidate(preOnBrdDytColl, preOnBrd);
        if(preUniqueValidateResult.isPresent()){
            args.setCancelMessage(preUniqueValidateResult.get());
            this.getView().showTipNotification(args.getCancelMessage());
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A missing or unsuccessful result leaves the page in its current state.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            // Unsubmit falls through to the save and submit branch, so all three put the form into
            // view mode and reload it.
            case "unsubmit":
                //设定完状态后刷新页面
            case "save":
            case "submit":
                this.getView().setStatus(OperationStatus.VIEW); //将单据设置为查看状态
                // Reloading picks up the stored status, which afterBindData then renders in the
                // status label.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Each added row gets its own generated number and its own check of the default change
        // action.
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        IPageCache pageCache = this.getView().getPageCache();
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            //生成流水号
            List<String> generateBillList = PreOnBrdHelper.generateBillNo(1);
            LOGGER.info("PreOnBrdBillEdit.afterAddRow.generateBillList={}", generateBillList);
            DynamicObject dataEntity = rowDataEntity.getDataEntity();
            if (generateBillList.size() == 1) {
                String generateBillNo = generateBillList.get(0);
                // The page-cache key "candidatenumber" + number is what recycleNumber looks up on
                // delete, so only numbers cached here can be recycled.
                dataEntity.set("pbillno", generateBillNo);
                //将生成的候选人编号缓存到该页面
                pageCache.put("candidatenumber" + generateBillNo, generateBillNo);
            }
            // Resolves the paffaction field from the entity metadata to compute its configured
            // default, and repeats this for every added row.
            MainEntityType type = EntityMetadataCache.getDataEntityType("hom_preonbrdbasebill"); //获取主实体
            IDataEntityProperty prop = type.getAllEntities().get("entryentity").getProperties().get("paffaction");  //获取属性
            FieldDefValue defValue2 = ((IFieldHandle) prop).getDefValue2(); //获取当前设置的默认值
            // The calculator evaluates the default against the header entity with row index 0, so
            // every added row gets the same computed default.
            DefaultValueCalculator calculator = new DefaultValueCalculator(getModel(), getModel().getDataEntity(), 0); //初始化计算器
            Object defaultAffaction = calculator.getValue2(getModel(), getModel().getDataEntity(), prop, defValue2);  //计算返回值
            //检查异动模型
            boolean businessValue = HPFSTemplatePropertyHandler.isNewChgAction("hom_onbrd_hpfs_new");
            //获取默认的异动模型信息
            DynamicObject affaction = RepositoryUtils.queryDynamicObject("hpfs_chgaction",
                    "id, number, isnewchgaction",  new QFilter[]{new QFilter("id", "=", defaultAffaction)});
            // Keeps the default change action only if it exists and its isnewchgaction flag
            // matches the template setting; otherwise it is replaced. Example: the template
            // reports true but the default action's flag is false, so the row gets
            // HOM_AFFACTION_NEW; with the template reporting false it gets HOM_AFFACTION.
            if(HRObjectUtils.isEmpty(affaction) || (businessValue != affaction.getBoolean("isnewchgaction"))) {
                if(businessValue) {
                    this.getModel().setItemValueByID(dataEntity.getDataEntityType().getProperties().get("paffaction"), dataEntity, AffactionConstants.HOM_AFFACTION_NEW);
                } else {
                    this.getModel().setItemValueByID(dataEntity.getDataEntityType().getProperties().get("paffaction"), dataEntity, AffactionConstants.HOM_AFFACTION);
                }
            }
        }
        // One full refresh after all rows are handled shows the numbers and change actions written
        // straight to the row objects.
        this.getView().updateView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //值相关字段联动
        String name = e.getProperty().getName();
        // Dispatch by field key; handlers run after the base class has processed the change.
        PropertyChange propertyChange = propertyChangedMap.get(name);
        if (propertyChange != null) {
            propertyChange.doSomethings(e);
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Loaded rows get the same field locking an edit of the job would give: rows with a job
        // have their level and grade fields enabled, and rows without a job have them disabled.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            DynamicObject jobDy = dynamicObject.getDynamicObject("ajob");
            setJobFieldIsLocked(i, jobDy);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Builds the colored status label from the bill status after the data is bound.
        this.setAuditStatusLabelWithColorful(this.getModel().getDataEntity().getString("billstatus"));
    }

    /**
     * 预入职申请对应状态栏设置
     *
     * @param labelValue 单据状态
     */
    private void setAuditStatusLabelWithColorful(String labelValue) {
        // The helper builds label metadata for the status, and the control is rebuilt from it at
        // runtime under the same key.
        LabelAp statusLabel = PreOnBrdCommonUtil.setAuditStatusLabelWithColorful("lblbillstatus", labelValue);
        this.getView().updateControlMetadata(statusLabel.getKey(), statusLabel.createControl());
    }


    /**
     * Enables or disables the four level and grade fields on one row, depending on whether the row
     * has a job.
     */
    private void setJobFieldIsLocked(int rowIndex, DynamicObject jobDy) {
        if (ObjectUtils.isNotEmpty(jobDy)) {
            getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"joblevel", "jobgrade", "joblevelscm", "jobgradescm"});
        } else {
            getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"joblevel", "jobgrade", "joblevelscm", "jobgradescm"});
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // Reads the mode the form was opened in; recycling depends on it below.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        EntryGrid entryGrid = this.getControl("entryentity");//获取分录
        int[] selectRows = entryGrid.getSelectRows();  //获取选中的行
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection removeCol = new DynamicObjectCollection();
        // With no selected rows nothing is collected and the deletion proceeds without recycling.
        if (selectRows == null || selectRows.length <= 0) {
            return;
        }
        for (int selectRow : selectRows) {
            DynamicObject entryEntity = entity.get(selectRow);
            removeCol.add(entryEntity);
        }
        // Numbers go back for reuse only in ADDNEW or EDIT mode; in any other mode the deleted
        // rows keep their numbers.
        if (OperationStatus.ADDNEW.equals(status) || OperationStatus.EDIT.equals(status)) {
            //然后将选中需要删除的回收给复用
            recycleNumber(removeCol);
        }
    }

    /**
     * 回收编号，将对应单号回收到候选人编号表
     *
     * @param entryEntity 待删除的分录行
     */
    private void recycleNumber(DynamicObjectCollection entryEntity) {
        for (DynamicObject entity : entryEntity) {
            // Only numbers cached by afterAddRow in this page session are found. Rows loaded from
            // storage have no cache entry and are skipped.
            String candidateNumber = this.getView().getPageCache().get("candidatenumber" + entity.getString("pbillno"));
            if (HOMObjectUtils.isEmpty(candidateNumber)) {
                continue;
            }
            // A fresh helper and an empty candidate-number object are created for each recycled
            // number and passed with the number to RuleCodeUtils.recycleNumber.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hom_candidatenumber");
            DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
            RuleCodeUtils.recycleNumber(dynamicObject, candidateNumber);
        }
    }

    /**
     * 界面打开事件
     *
     * @param e 表单事件参数
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // Only ADDNEW mode gets the custom caption; edit and view keep the default title.
        OperationStatus status = formShowParameter.getStatus();
        // 新增时设置标题
        if (status == OperationStatus.ADDNEW) {
            this.setAddCaption(formShowParameter,
                    ResManager.loadKDString("新增预入职申请", "PreOnBrdBillEdit_2", "hr-hom-formplugin"));
        }
    }

    /**
     * 设置新增标题
     *
     * @param formShowParameter 界面参数
     * @param caption           标题
     */
    private void setAddCaption(FormShowParameter formShowParameter, String caption) {
        // Changes only the caption held by the show parameter, which is applied when the form
        // opens.
        formShowParameter.setCaption(caption);
    }

}
