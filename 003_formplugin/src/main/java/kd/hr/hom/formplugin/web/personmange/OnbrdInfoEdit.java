/*
 * Drives the onboarding-record edit form: it fills defaults and sets visibility and must-input
 * rules when data binds, reacts to field edits, and runs a chain of checks when the record is
 * saved. The constructor builds propertyChangedMap, which maps a field key to its handler;
 * propertyChanged looks the handler up and then always refreshes the job panel. Most handlers read
 * the data entity, call domain services and write derived fields back through the model, so one
 * edit can set off further handlers. On "save", beforeDoOperation normalises values and then runs
 * checks in a fixed order, any of which can cancel the save; afterDoOperation then syncs candidate
 * data and switches the page to edit mode. State shared across events includes page-cache entries
 * (the ADDNEW marker, the generated candidate number, the FIRST flag and ignored blacklist ids)
 * and the static ThreadLocal tipNotification, which carries a deferred staff message from
 * beforeDoOperation to afterDoOperation.
 */
package kd.hr.hom.formplugin.web.personmange;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hom.business.application.blacklist.IBlackListService;
import kd.hr.hom.business.application.common.ReentryRuleService;
import kd.hr.hom.business.application.cvp.IHomFaceDetectService;
import kd.hr.hom.business.application.cvp.IHomToCvpAppService;
import kd.hr.hom.business.application.hbpm.IHrmpExternalService;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.hpfs.IPersonFileIntegrateService;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.application.impl.onbrd.OnbrdCommonAppServiceImpl;
import kd.hr.hom.business.application.impl.page.CertificatePageServiceImpl;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.onbrd.IValidEntryDateService;
import kd.hr.hom.business.application.staff.IStaffUseService;
import kd.hr.hom.business.application.utils.BlackListConfigUtil;
import kd.hr.hom.business.application.utils.RuleCodeUtils;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.base.IHomConfigDomainService;
import kd.hr.hom.business.domain.service.common.IBaseDataDomainService;
import kd.hr.hom.business.domain.service.common.IHomConfigService;
import kd.hr.hom.business.domain.service.hbjm.IHbjmDataDomainService;
import kd.hr.hom.business.domain.service.hbpm.IHbpmDataDomainService;
import kd.hr.hom.business.domain.service.impl.hcf.HcfDataDomainService;
import kd.hr.hom.business.domain.service.impl.onbrd.OnbrdInfoInitService;
import kd.hr.hom.business.domain.service.impl.onbrd.OnbrdInfoServiceImpl;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdInfoInitService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdService;
import kd.hr.hom.business.domain.service.preonbrd.IPreOnBrdService;
import kd.hr.hom.business.domain.service.rulecode.CodeServiceFactory;
import kd.hr.hom.business.domain.service.rulecode.IRuleCodeBusinessCheckService;
import kd.hr.hom.common.constant.BaseDataConstants;
import kd.hr.hom.common.constant.BaseDataIdConstants;
import kd.hr.hom.common.constant.HcfCanCreConstants;
import kd.hr.hom.common.constant.OnbrdPersonFieldConstants;
import kd.hr.hom.common.entity.BlacklistConfigDTO;
import kd.hr.hom.common.entity.HomCommonWrapper;
import kd.hr.hom.common.entity.IDCardInfo;
import kd.hr.hom.common.entity.ocr.FaceDetectResult;
import kd.hr.hom.common.enums.EmployeeNoSchemeEnum;
import kd.hr.hom.common.enums.HbssSexEnum;
import kd.hr.hom.common.enums.InitTypeEnum;
import kd.hr.hom.common.enums.OnbrdBlackListStatusEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.PositionTypeEnum;
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.hr.hom.common.util.DateUtils;
import kd.hr.hom.common.util.FileServiceUtils;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.hr.hom.common.util.HbpmResultUtils;
import kd.hr.hom.common.util.IDCardUtils;
import kd.hr.hom.common.util.PinyinUtil;
import kd.hr.hom.common.util.UpdateControlUtil;
import kd.hr.hom.formplugin.common.ApBuildUtils;
import kd.hr.hom.formplugin.common.OnBrdHandleHelper;
import kd.hr.hom.formplugin.common.PropertyChange;
import kd.sdk.hr.hom.service.IOnbrdInfoService;

/**
 * @Description: 入职档案编辑插件
 */
public class OnbrdInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(OnbrdInfoEdit.class);
    /**
     * Control keys for the panels and field sets that the bind and position-type logic show or
     * hide; they must match the form's control keys, or the setVisible calls below affect nothing.
     */
    private static final String PANEL_BASICINFO = "fs_basicinfo";
    private static final String PANEL_BREAKUPINFO = "fs_breakupinfo";
    private static final String FIELDGROUPPANELAP = "fieldgrouppanelap";
    private static final String FS_ONBOARDBASICINFO = "fs_onboardbasicinfo";
    private static final String FS_PERSONNELMATTERS = "fs_personnelmatters";
    private static final String FS_LEADER1 = "fs_leader1";
    /**
     * Panel holding business unit, job system and job fields; showJobInfoPlane recomputes its
     * visibility after every property change, so any hide applied elsewhere can be undone on the
     * next edit.
     */
    private static final String AJOBSCMORGAP = "ajobscmorgap";
    /**
     * When enrollstatus is WAIT_START, this backup field set replaces FS_CHECKIN, and
     * EFFECTDATEBAK and ONBRDTCITYBAK stand in for effectdate and onbrdtcity until save copies
     * them back.
     */
    private static final String FS_CHECKIN_BAK = "fs_checkin_bak";
    private static final String FS_CHECKIN = "fs_checkin";
    private static final String EFFECTDATEBAK = "effectdatebak";
    private static final String ONBRDTCITYBAK = "onbrdtcitybak";
    /**
     * Key of the read-only job mirror field, which always holds the value of ajob and is shown in
     * place of ajob unless the position type uses the job directly.
     */
    private static final String JOB = "job";
    /*
     * 各字段的changed事件处理
     *
     * */
    private Map<String, PropertyChange> propertyChangedMap;
    /**
     * Static, so it is shared by every instance that runs on the same thread; validateStaffUse
     * sets it during a save of a new or waiting bill, and afterDoOperation reads it, puts it in
     * the operation result and removes it. Both events must run on the same thread for the message
     * to arrive.
     */
    private static ThreadLocal<String> tipNotification = new ThreadLocal<>();
    /**
     * Page-cache key that lets afterCreateNewData copy the org from the grandparent page only on
     * the first data creation of this page.
     */
    private static final String FIRST = "first";


    /**
     * Every key must match a field key exactly; an edited field that is not listed only triggers
     * showJobInfoPlane. Some keys share one handler: certificatetype and certificatenumber both
     * run changeWithCertificate, and probationtime and perprobationtime both only recompute
     * transdate. The map is immutable, so a new field handler has to be added in this builder.
     */
    public OnbrdInfoEdit() {
        super();
        propertyChangedMap = ImmutableMap.<String, PropertyChange>builder()
                .put("apositiontype", (t) -> changeWithApositiontype(t))
                .put("stdposition", (t) -> changeWithStandAposition(t))
                .put("aposition", (t) -> changeWithAposition(t))
                .put("ajob", this::changeWithAjob)
                .put(JOB, this::changeWithJob)
                .put("ajobscm", this::changeWithAjobscm)
                .put("ajobscmorg", this::changeWithAjobscmorg)
                .put("ajobgrade", this::changeWithAjobgrade)
                .put("ajoblevel", this::changeWithAjoblevel)
                .put("jobgradescm", this::changeWithJobgradeScm)
                .put("joblevelscm", this::changeWithJoblevelScm)
                .put("aadminorg", this::changeWithAadminorg)
                .put("affaction", this::changeWithAffaction)
                .put("peremail", this::changeWithEmail)
                .put("phone", this::changeWithPhone)
                .put("name", this::changeWithName)
                .put("employeeno", this::changeWithEmployeeNo)
                .put("certificatetype", this::changeWithCertificate)
                .put("certificatenumber", this::changeWithCertificate)
                .put("picturefield", this::changeWithPicturefield)
                .put("teacher", this::changeWithTeacher)
                .put("isprobation", this::changeWithIsprobation)
                .put("baselocation", this::changeWithBaselocation)
                .put("laborrelstatus", this::changeWithLaborrelstatus)
                .put(EFFECTDATEBAK, this::changeWithEffectDateBak)
                .put("probationtime", this::calculateTransDate)
                .put("perprobationtime", this::calculateTransDate)
                .build();
    }


    /**
     * Prepares the form before values reach the controls: it picks how the header is shown, loads
     * defaults, and then sets visibility, must-input and editability from the enroll status, the
     * page status and whether a candidate is linked.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        DynamicObject onbrdBill = this.getModel().getDataEntity();
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        // With no parent page, the header panel is simply shown; under a parent whose form id
        // starts with "wf_", the header form is instead loaded into the "persononbrdhead"
        // container through showEntryBaseInfo, with an empty bill number.
        if (HRStringUtils.isEmpty(parentPageId)) {
            this.getView().setVisible(true, "persononbrdhead");
        } else {
            IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
            // The null check on the form id must come before startsWith, or a parent without a
            // form id would throw here.
            if (parentView.getFormShowParameter().getFormId() != null && parentView.getFormShowParameter().getFormId().startsWith("wf_")) {
                // 流程入口
                showEntryBaseInfo("hom_onbrddetailhead", "persononbrdhead", onbrdBill.getLong("id"), "");
            } else {
                this.getView().setVisible(true, "persononbrdhead");
            }
        }

        // 设置页面默认数据
        setDefaultVaule();
        // Limits the personal email input to 50 characters.
        ApBuildUtils.setTextMaxLen(this.getView(), 50, "peremail");

        String enrollStatus = onbrdBill.getString("enrollstatus");
        // The break-up panel appears only when enrollstatus equals the BREAK_UP value exactly; an
        // empty status also hides it.
        if (!HRStringUtils.equals(OnbrdStatusEnum.BREAK_UP.getValue(), enrollStatus)) {
            this.getView().setVisible(false, new String[]{PANEL_BREAKUPINFO});
        }
        // An empty enroll status is treated the same as the ADDNEW page status.
        if (HRStringUtils.isEmpty(enrollStatus) || OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            // 新增页面显示个人基础信息
            this.getView().setVisible(true, new String[]{PANEL_BASICINFO});
            this.getView().setVisible(false, "enterprisein", "managementscopein");
            HRPageCache pageCache = new HRPageCache(this.getView());
            // The marker stays in the page cache after the page switches to edit mode, so
            // afterDoOperation and validateCandidateNumber can still tell that this page began as
            // a new record.
            pageCache.put(OperationStatus.ADDNEW.toString(), OperationStatus.ADDNEW.toString());
            // Generates a candidate number by the coding rule; the number is also cached so it can
            // be recycled if the page closes without saving.
            setCandidateNumber();
            UpdateControlUtil.setMustInput(this.getView(), new String[]{"name", "gender",
                    "phone", "candidatenumber"}, true);

            // 字段设置为不可编辑状态
            this.getView().setEnable(false, new String[]{"ajoblevel", "ajobgrade", "joblevelscm", "jobgradescm"});
        } else {
            // 非新增页面，取消必录
            String[] mustFields = new String[]{"name", "candidatenumber", "certificatetype",
                    "gender", "phone", "certificatenumber"};
            // For an existing record the personal fields lose must-input, and the basic-info panel
            // is hidden, because these values are not edited here.
            UpdateControlUtil.setMustInput(
                    this.getView(),
                    mustFields,
                    false);
            this.getView().setVisible(false, new String[]{PANEL_BASICINFO});
            this.getView().setVisible(true, "enterprisein", "managementscopein");
        }

        // Waiting-to-start records edit the backup check-in fields; the real effectdate and
        // onbrdtcity are copied into them now and back again in beforeDoOperation on save.
        if (HRStringUtils.equals(OnbrdStatusEnum.WAIT_START.toString(), enrollStatus)) {
            this.getView().setVisible(false, new String[]{AJOBSCMORGAP, FS_CHECKIN});
            this.getView().setVisible(true, FS_CHECKIN_BAK);
            IDataModel iDataModel = this.getModel();
            // Writing effectdatebak also runs changeWithEffectDateBak through propertyChanged,
            // which writes the same value back to effectdate and recomputes transdate.
            iDataModel.setValue(EFFECTDATEBAK, iDataModel.getValue("effectdate"));
            iDataModel.setValue(ONBRDTCITYBAK, iDataModel.getValue("onbrdtcity"));
        } else {
            // For any other status, the backup field set is hidden and effectdate becomes
            // mandatory.
            this.getView().setVisible(false, new String[]{FS_CHECKIN_BAK});
            UpdateControlUtil.setMustInput(
                    this.getView(),
                    new String[]{"effectdate"},
                    true);
        }

        DynamicObject aadminOrg = onbrdBill.getDynamicObject("aadminorg");
        // Standard positions are chosen within a direct admin org, so the field stays disabled
        // until an org is set; setValueByAadminorg enables it again.
        if (HRObjectUtils.isEmpty(aadminOrg)) {
            getView().setEnable(false, new String[]{"stdposition"});
        }

        // 编辑页面显示字段控制
        DynamicObject candidate = onbrdBill.getDynamicObject("candidate");

        // 新增页面，入职档案编号由自定义参数带入
        if (HRObjectUtils.isEmpty(candidate)) {
            // The bill number for a new record comes from the "billno" custom parameter; if the
            // caller passed none, billno is set to null.
            String billNo = (String) this.getView().getFormShowParameter().getCustomParam("billno");
            getModel().setValue("billno", billNo);
        } else {
            // With a linked candidate, candidatenumber mirrors the candidate's number, and the
            // identity fields are locked so they cannot drift from the candidate.
            getModel().setValue("candidatenumber", candidate.getString("number"));
            this.getView().setEnable(false, new String[]{"candidatenumber", "certificatetype", "certificatenumber"});
            // View status locks attachments and hides the start panel, while edit status
            // re-enables the listed personal and onboarding fields; other statuses leave the
            // controls as they are.
            int status = this.getView().getFormShowParameter().getStatus().getValue();
            if (status == OperationStatus.VIEW.getValue()) {
                this.getView().setEnable(false, new String[]{"attachmentpanel"});
                this.getView().setVisible(false, new String[]{"startschemaflex"});
            } else if (status == OperationStatus.EDIT.getValue()) {
                this.getView().setEnable(true, new String[]{"name", "gender",
                        "phone", "peremail", "employeeno",
                        FIELDGROUPPANELAP, "handler", "validuntil", "isprobation",
                        "teacher", "resumeno", "offernumber", "effectdate"});
            }
        }
    }

    /**
     * 设置默认取值的字段
     */
    private void setDefaultVaule() {
        // The defaults are written between beginInit and endInit so they load as initial data
        // rather than as user edits; endInit must be reached for the model to leave init mode.
        this.getModel().beginInit();
        DynamicObject onbrdBill = this.getModel().getDataEntity();
        setPagePorp();
        // The job mirror is filled before setJobClassLongName, which reads it.
        this.getModel().setValue(JOB, getModel().getDataEntity().get("ajob"));
        // transdate is derived from the whole bill by DateUtils.setTransDate, using values such as
        // the effect date and the probation settings.
        this.getModel().setValue("transdate", DateUtils.setTransDate(onbrdBill));
        setJobClassLongName();

        OnBrdHandleHelper.setLeader(this.getView());

        // 设置负责人
        IPersonFileIntegrateService.getInstance().getResponsible(this.getView());

        // 人效试用期时长为空时设置默认值
        if (HRObjectUtils.isEmpty(this.getModel().getValue("perprobationtime"))) {
            this.getModel().setValue("perprobationtime", OnbrdPersonFieldConstants.PERPROBATIONTIME_VALUE_FORE);
        }
        this.getModel().endInit();
    }

    /**
     * Embeds another form in the container named by targetKey, in edit status, and passes on the
     * record id, the bill number and this page's viewtype. The new page id is cached under the
     * form number so the embedded page can be found later.
     */
    private void showEntryBaseInfo(String pageNumber, String targetKey, Long onbrdId, String billNo) {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        formShowParameter.setCustomParam("id", onbrdId);
        formShowParameter.setCustomParam("billno", billNo);
        formShowParameter.setCustomParam("viewtype", this.getView().getFormShowParameter().getCustomParam("viewtype"));
        formShowParameter.setFormId(pageNumber);
        formShowParameter.setStatus(OperationStatus.EDIT);
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        pageCache.put(pageNumber, formShowParameter.getPageId());
        this.getView().showForm(formShowParameter);
    }

    /**
     * 设置页面公共属性
     */
    private void setPagePorp() {
        // 异动原因为空时按入职类型带出异动原因（其中会调用setChgDefaultData()）
        setValueByOnbrdtype();
        // 设置试用期字段
        setIsprobation();
        // 按单位类型设置字段显隐
        setValueByApositionTye();
        // 设置教师编号
        setTeacherNum();
        // 设置任职经历中的经营单元
        setValueByAjobscmorg();
        // 设置任职经历中的职务体系
        setValueByAjobscm();
    }

    /**
     * Fills defaults for a new record: five base-data records fetched by fixed id are set only if
     * they are found and their enable flag is "1", so a disabled or missing record leaves the
     * field empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        IBaseDataDomainService instance = IBaseDataDomainService.getInstance();
        DynamicObject onbrdtype = instance.getBaseDataInfoById("hbss_onboardtype", BaseDataIdConstants.HBSS_ONBOARDTYPE_1010, "enable");
        if (onbrdtype != null && HRStringUtils.equals("1", onbrdtype.getString("enable"))) {
            getModel().setValue("onbrdtype", onbrdtype);
        }
        DynamicObject certificatetype = instance.getBaseDataInfoById("hbss_credentialstype", BaseDataIdConstants.HBSS_CREDENTIALSTYPE_1010, "enable");
        if (certificatetype != null && HRStringUtils.equals("1", certificatetype.getString("enable"))) {
            getModel().setValue("certificatetype", certificatetype);
        }
        DynamicObject empgroup = instance.getBaseDataInfoById("hbss_empgroup", BaseDataIdConstants.HBSS_EMPGROUP_1010, "enable");
        if (empgroup != null && HRStringUtils.equals("1", empgroup.getString("enable"))) {
            getModel().setValue("empgroup", empgroup);
        }

        DynamicObject dependencytype = instance.getBaseDataInfoById("hbss_depcytype", BaseDataIdConstants.HBSS_DEPCYTYPE_1010, "enable");
        if (dependencytype != null && HRStringUtils.equals("1", dependencytype.getString("enable"))) {
            getModel().setValue("dependencytype", dependencytype);
        }

        DynamicObject dependency = instance.getBaseDataInfoById("bd_country", BaseDataConstants.BD_COUNTRY_ID_CHINA, "enable");
        if (dependency != null && HRStringUtils.equals("1", dependency.getString("enable"))) {
            getModel().setValue("dependency", dependency);
        }

        OperationStatus pageStatus = this.getView().getFormShowParameter().getStatus();
        // compareTo of 0 means the page status is exactly ADDNEW.
        if (OperationStatus.ADDNEW.compareTo(pageStatus) == 0) {
            IFormView parentView = this.getView().getParentView();
            IPageCache pageCache = this.getView().getPageCache();
            // The FIRST flag is created as "true" on the first call, checked, and then set to
            // "false" at the end, so the org is copied from the grandparent page only once per
            // page.
            String first = pageCache.get(FIRST);
            if (first == null) {
                pageCache.put(FIRST, "true");
            }
            if (parentView != null && "true".equals(pageCache.get(FIRST))) {
                // The org comes from the grandparent page (the parent's parent), whose cache holds
                // "org_cache" as a JSON array of ids; for example "[100,200]" sets org to 100.
                parentView = parentView.getParentView();
                if (parentView != null) {
                    String org = parentView.getPageCache().get("org_cache");
                    if (org != null) {
                        JSONArray parse = JSON.parseArray(org);
                        getModel().setValue("org", parse.toJavaList(Long.class).get(0));
                    }
                }
            }
            pageCache.put(FIRST, "false");
        }
    }

    /**
     * Keeps teachernumber in line with the selected teacher; clearing the teacher sets it to an
     * empty string rather than null.
     */
    private void setTeacherNum() {
        DynamicObject teachDyo = getModel().getDataEntity().getDynamicObject("teacher");
        if (Objects.isNull(teachDyo)) {
            getModel().setValue("teachernumber", "");
        } else {
            getModel().setValue("teachernumber", teachDyo.get("number"));
        }
    }

    /**
     * Runs after every operation: first it moves any deferred staff message into the result, then
     * it handles follow-up work for a successful save or a candidate-info request.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // The deferred message is shown for whatever operation follows its creation, and is then
        // removed so it is not shown twice on this thread.
        String tipMsg = tipNotification.get();
        if (HRStringUtils.isNotEmpty(tipMsg)) {
            afterDoOperationEventArgs.getOperationResult().setMessage(tipMsg);
            LOGGER.info("tipNotification.get():{}", tipMsg);
            tipNotification.remove();
        }

        boolean success = false;
        // An empty operation result counts as a failure, so none of the follow-up work runs.
        if (!ObjectUtils.isEmpty(afterDoOperationEventArgs.getOperationResult())) {
            success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        }
        LOGGER.info(afterDoOperationEventArgs.getOperateKey());
        // 操作成功后续操作
        if (success && "save".equals(afterDoOperationEventArgs.getOperateKey())) {
            LOGGER.info("operationResult().getMessage():" + afterDoOperationEventArgs.getOperationResult().getMessage());
            DynamicObject onbrdBill = this.getModel().getDataEntity();
            DynamicObject candidate = onbrdBill.getDynamicObject("candidate");
            //如果候选人信息不存在，则不保存通信联系和基本资料
            if (HRObjectUtils.isEmpty(candidate)) {
                // A saved record without a candidate has nothing to sync to the candidate pool.
                return;
            }
            HRPageCache pageCache = new HRPageCache(this.getView());
            String addNew = pageCache.get(OperationStatus.ADDNEW.toString(), String.class);
            // The ADDNEW marker is not cleared in this class, so every successful save on a page
            // that began as new runs this sync again.
            if (OperationStatus.ADDNEW.toString().equals(addNew)) {
                saveHcfContactAndBaseInfo(onbrdBill, candidate);
            }
            String enrollStatus = onbrdBill.getString("enrollstatus");
            // Once a waiting record is saved, the page switches to edit status and redraws;
            // beforeClosed then releases the record lock instead of recycling the candidate
            // number.
            if (OnbrdStatusEnum.WAIT_START.toString().equals(enrollStatus) || OnbrdStatusEnum.WAIT_ONBRD.toString().equals(enrollStatus)) {
                this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                this.getView().updateView();
            }

        }
        if (success && "view_candidateinfo".equals(afterDoOperationEventArgs.getOperateKey())) {
            DynamicObject onbrdBill = this.getModel().getDataEntity();
            IOnbrdCommonAppService.getInstance().openOnbrdCandidateInfoPage(this.getView(), onbrdBill);
        }
    }

    /**
     * 保存通信联系和基本资料
     *
     * @param onbrdBill
     * @param candidate
     */
    private void saveHcfContactAndBaseInfo(DynamicObject onbrdBill, DynamicObject candidate) {
        // Writes the bill's contact data and basic data back to the candidate as new rows, saving
        // both entity types in one saveOrUpdateCandidates call.
        IHomToHcfAppService homToHcfAppService = IHomToHcfAppService.getInstance();
        DynamicObject candidateConInfo = homToHcfAppService.getSingleRowEntity(candidate.getLong("id"), "hcf_cancontactinfo");
        DynamicObject canBaseInfo = homToHcfAppService.getSingleRowEntity(candidate.getLong("id"), "hcf_canbaseinfo");
        DynamicObject candidateConInfoNew = new DynamicObject(MetadataServiceHelper.getDataEntityType("hcf_cancontactinfo"));
        DynamicObject canBaseInfoNew = new DynamicObject(MetadataServiceHelper.getDataEntityType("hcf_canbaseinfo"));
        // If basic data already exists it is copied, and id and sourcevid are reset to 0 so the
        // copy is stored as a new row; boid below links the row to the existing record, or stays
        // null when there is none.
        if (!HRObjectUtils.isEmpty(canBaseInfo)) {
            // 复制已有基本资料
            HRDynamicObjectUtils.copy(canBaseInfo, canBaseInfoNew);
            canBaseInfoNew.set("id", 0L);
            canBaseInfoNew.set("sourcevid", 0L);
        }
        // Only phone, peremail, candidate and boid are set on the new contact row; no other field
        // is copied from the existing contact data.
        candidateConInfoNew.set("phone", onbrdBill.get("phone"));
        candidateConInfoNew.set("peremail", onbrdBill.get("peremail"));
        candidateConInfoNew.set("candidate", candidate);
        candidateConInfoNew.set("boid", HRObjectUtils.isEmpty(candidateConInfo) ? null : candidateConInfo.getLong("boid"));

        String name = onbrdBill.getString("name");
        canBaseInfoNew.set("gender", onbrdBill.get("gender"));
        canBaseInfoNew.set("name", onbrdBill.get("name"));
        canBaseInfoNew.set("candidate", candidate);
        canBaseInfoNew.set("boid", HRObjectUtils.isEmpty(canBaseInfo) ? null : canBaseInfo.getLong("boid"));
        String pinyin = "";
        // Failing to convert the name to pinyin is only logged; nameen then falls back to an empty
        // string.
        try {
            pinyin = PinyinUtil.converterToSpell(name);
            LOGGER.info("name:{} pinyin:{}", name, pinyin);
        } catch (Exception exp) {
            LOGGER.error(exp);
        }
        // An English name that already exists is kept, because it was copied in above; pinyin is
        // used only when there is no basic data or its nameen is empty.
        if (canBaseInfo == null || HRStringUtils.isEmpty(canBaseInfo.getString("nameen"))) {
            canBaseInfoNew.set("nameen", pinyin);
        }
        DynamicObject certificateType = onbrdBill.getDynamicObject("certificatetype");
        if (!HRObjectUtils.isEmpty(certificateType)) {
            Long cerType = certificateType.getLong("id");
            // The birthday is derived from the certificate number only when the certificate type
            // is the ID-card type id.
            if (HcfCanCreConstants.CREDENTIALSTYPE_ID_IDCARD.equals(cerType)) {
                String certNum = onbrdBill.getString("certificatenumber");
                Date birthDay = IDCardUtils.getBirthDay(certNum);
                canBaseInfoNew.set("birthday", birthDay);
            }
        }

        // 国籍
        canBaseInfoNew.set("nationality", onbrdBill.getLong("nationality.id"));
        List<Map<String, DynamicObjectCollection>> candidates = new ArrayList<>();
        Map<String, DynamicObjectCollection> map = new HashMap<>();
        Map<String, DynamicObjectCollection> baseMap = new HashMap<>();
        // Each entity type goes in its own map holding a one-row collection, and both maps are
        // passed in one list.
        map.put("hcf_cancontactinfo", Arrays.stream(new DynamicObject[]{candidateConInfoNew}).collect(Collectors.toCollection(DynamicObjectCollection::new)));
        baseMap.put("hcf_canbaseinfo", Arrays.stream(new DynamicObject[]{canBaseInfoNew}).collect(Collectors.toCollection(DynamicObjectCollection::new)));
        candidates.add(map);
        candidates.add(baseMap);
        IHomToHcfAppService.getInstance().saveOrUpdateCandidates(candidates);
    }

    /**
     * Runs after values reach the controls: it sets the job panel visibility, resets the dirty
     * flag so values written during binding do not count as user edits, and locks isprobation,
     * whose value comes from the labor status.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置数据后立即设置控件显隐
        showJobInfoPlane();
        // 页面赋值完成后，设置模型未变更状态
        LOGGER.info("start to setDataChanged");
        getModel().setDataChanged(false);
        this.getView().setEnable(false, new String[]{"isprobation"});
        showCadreInfo();

        IDataModel iDataModel = this.getModel();
        // effectdatebak mirrors effectdate for every status here, not only for waiting records.
        iDataModel.setValue(EFFECTDATEBAK, iDataModel.getValue("effectdate"));
        LOGGER.info("end to setDataChanged");
    }

    /**
     * 入职干部相关信息是否显示
     */
    private void showCadreInfo() {
        // Cadre info is shown only when the "cadre.info.enable" config reads "true"
        // (Boolean.valueOf ignores case); a missing config defaults to "false".
        String cadreInfoEnable = ServiceFactory.getService(IHomConfigService.class).getConfVal("cadre.info.enable", "false");
        this.getView().setVisible(Boolean.valueOf(cadreInfoEnable), "cadreinfo");
    }


    /**
     * Only the "save" operation is handled. The steps run in a fixed order and any of them can
     * cancel and return, but some side effects happen before later checks: a candidate created in
     * the pool, a certificate synced, and model values rewritten. These stay in place even if a
     * later step cancels the save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();

        LOGGER.info("onbrdinfo opkey=={}", opKey);

        if (HRStringUtils.equals("save", opKey)) {
            // 等待开始时以备份字段的生效日期和入职城市为准
            IDataModel iDataModel = this.getModel();
            String enrollStatus = iDataModel.getDataEntity().getString("enrollstatus");
            // The backup check-in values become the real ones before any later check reads
            // effectdate.
            if (HRStringUtils.equals(OnbrdStatusEnum.WAIT_START.toString(), enrollStatus)) {
                iDataModel.setValue("effectdate", iDataModel.getValue(EFFECTDATEBAK));
                iDataModel.setValue("onbrdtcity", iDataModel.getValue(ONBRDTCITYBAK));
            } else {
                this.getView().setVisible(false, new String[]{FS_CHECKIN_BAK});
            }
            // 有试用期时处理试用期时长的默认值
            if (iDataModel.getDataEntity().getBoolean("isprobation")) {
                if (OnbrdPersonFieldConstants.PROBATIONTIME_VALUE_ZERO.equals(iDataModel.getDataEntity().get("probationtime"))) {
                    getModel().setValue("probationtime", null);
                }
                if (OnbrdPersonFieldConstants.PERPROBATIONTIME_VALUE_FORE.equals(iDataModel.getDataEntity().getInt("perprobationtime"))) {
                    getModel().setValue("perprobationtime", OnbrdPersonFieldConstants.PERPROBATIONTIME_VALUE_ONE);
                }
            }

            // 新增时校验候选人编号是否可用
            validateCandidateNumber();


            // 保存前姓名去除首尾空格
            ILocaleString name = getModel().getDataEntity().getLocaleString("name");
            // Only the value for the current locale is trimmed; other language values of the name
            // are left as they are.
            if (name != null && !name.isEmpty() && name.getLocaleValue() != null) {
                name.setLocaleValue(name.getLocaleValue().trim());
                getModel().setValue("name", name);
            }

            // 再入职时按工号衔接配置设置工号，并带出人员ID、人员身份ID
            if (ViewTypeEnum.AGAIN.getCode().equals(getModel().getValue("viewtype"))) {
                String ecSwitch = ServiceFactory.getService(IHomConfigDomainService.class)
                        .getConfig(this.getView(), "employeeno_connection_switch", "employeeno_connection_switch");

                if ("true".equals(ecSwitch)) {
                    getModel().setValue("employeeno", getModel().getValue("newemployeeno"));
                    getModel().setValue("oemployeeno", getModel().getValue("oldemployeeno"));
                }

                ReentryRuleService reentryRuleService = ReentryRuleService.getInstance();
                DynamicObject dataEntity = getModel().getDataEntity();
                QFilter qFilter = new QFilter("id", "=", dataEntity.getLong("personfield.id"));
                // The employee found through personfield.id supplies mid and, through its person
                // record, personindexid; if either lookup returns nothing, those fields keep their
                // current values.
                DynamicObject employeeObj = reentryRuleService.getCommonPersonObj("hrpi_employee", "person,mid", qFilter, true);
                if (employeeObj != null) {
                    getModel().setValue("mid", employeeObj.getLong("mid"));
                    long personId = employeeObj.getLong("person.id");
                    DynamicObject personIdObj = reentryRuleService.getCommonPersonObj("hrpi_person", "personindexid",
                            new QFilter("id", "=", personId), false);
                    if (personIdObj != null) {
                        getModel().setValue("personindexid", personIdObj.getLong("personindexid"));
                    }
                }
            }
            // 保存前工号去除两端空格
            String employeeno = getModel().getDataEntity().getString("employeeno");
            // Trimming runs after the re-entry copy, so a copied number is trimmed too.
            if (employeeno != null) {
                LOGGER.info("employeeno:{}", employeeno);
                getModel().setValue("employeeno", employeeno.trim());
            }

            // 黑名单校验
            String blacklistValidStatus = String.valueOf(getModel().getValue("passblackliststatus"));
            LOGGER.info("OnbrdInfoEdit.beforeDoOperation.passblackliststatus:{}", blacklistValidStatus);

            if (!HRStringUtils.equals(OnbrdBlackListStatusEnum.PASS.getValue(), blacklistValidStatus)) {
                // Runs as a button check: warning-level hits are shown again even if they were
                // ignored earlier, and the dialog opens on the parent view. Any hit cancels this
                // save; accepting the dialog sets PASS, so the next save skips this step.
                Boolean blacklistPassed = blackListValid(true, true);
                if (!blacklistPassed) {
                    args.setCancel(true);
                    args.setCancelMessage("inblacklist");
                    return;
                }
            }

            // 根据系统配置进行字段的动态必录
            if (ViewTypeEnum.AGAIN.getCode().equals(getModel().getValue("viewtype"))) {
                // Must-input for the connection schemes is relaxed only for re-entry records.
                switchSetMustInput();
            }

            //  扩展:保存前校验必录字段
            HRPluginProxy<IOnbrdInfoService> hrProxyService = HRPlugInProxyFactory.create(new OnbrdInfoServiceImpl(),
                    IOnbrdInfoService.class, "kd.sdk.hr.hom.service.IOnbrdInfoService", null);
            // The extension's result is captured in an AtomicReference because the lambda cannot
            // assign a local variable; an empty Optional means the mandatory-field check passed.
            AtomicReference<Optional<String>> validateMandatoryResult = new AtomicReference<>(Optional.empty());
            hrProxyService.callReplaceIfPresent(hrProxy -> {
                validateMandatoryResult.set(hrProxy.validateFieldMandatory(getView()));
                return null;
            });
            if (validateMandatoryResult.get().isPresent()) {
                args.setCancel(true);
                args.setCancelMessage(validateMandatoryResult.get().get());
                return;
            }

            // 数据合规检测
            if (!validateDataCompliance(args)) {
                args.setCancel(true);
                return;
            }

            // 校验是否存在在途的预入职申请
            IPreOnBrdService service = ServiceFactory.getService(IPreOnBrdService.class);
            Table<Integer, String, DynamicObject> validatePreOnbrdMap = service.validatePreOnbrd(new DynamicObject[]{this.getModel().getDataEntity()});

            // Any cell means another pre-onboarding request is in progress for this person; each
            // cell overwrites the cancel message, so only the bill number of the last cell
            // iterated is shown.
            if (!validatePreOnbrdMap.isEmpty()) {
                args.setCancel(true);
                Set<Table.Cell<Integer, String, DynamicObject>> cells = validatePreOnbrdMap.cellSet();
                for (Table.Cell<Integer, String, DynamicObject> cell : cells) {
                    args.setCancelMessage(String.format(Locale.ROOT, ResManager.loadKDString("检测到有在途的预入职申请：%s，不可为同一人员重复发起。", "OnbrdInfoEdit_23", "hr-hom-formplugin", new Object[0]), cell.getValue().getString("prebatchonbrd.billno")));
                }
                return;
            }

            // 校验直属组织不为虚拟组织
            List<Long> adminorgIds = new ArrayList<>();
            adminorgIds.add(this.getModel().getDataEntity().getLong("aadminorg.id"));
            // The service result is keyed by the org id as a string, so the lookup uses getString
            // on the same id; a missing key counts as not virtual.
            Map<String, Boolean> stringBooleanMap = ServiceFactory.getService(IOnbrdService.class).validateVirtuallyOrg(adminorgIds, new Date());
            if (!HRObjectUtils.isEmpty(stringBooleanMap) && stringBooleanMap.getOrDefault(this.getModel().getDataEntity().getString("aadminorg.id"), Boolean.FALSE)) {
                args.setCancelMessage(ResManager.loadKDString("该组织为虚拟组织，请选择其他组织", "OnbrdInfoEdit_27", "hr-hom-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 无候选人时在保存时生成候选人
            boolean isNewBill = false;
            DynamicObject candidate = this.getModel().getDataEntity().getDynamicObject("candidate");
            // No linked candidate means this is a new record: the candidate number must not clash
            // with an existing one, and a candidate plus its certificate are created before the
            // save continues.
            if (HRObjectUtils.isEmpty(candidate)) {
                isNewBill = true;
                boolean candidateDuplicated = validateDuplicateWithCandidateNum(args);
                if (candidateDuplicated) {
                    args.setCancel(true);
                    return;
                }
                // 创建候选人
                addCandiadteIfNotExist();

                // 同步证件信息到人才库
                synCanCertificate();
            }

            // 入职日期和直属组织日期校验
            String validateEffectDateResult = IOnbrdCommonAppService.getInstance().validateEffectDateWithOrgField(this.getModel().getDataEntity());
            if (HRStringUtils.isNotEmpty(validateEffectDateResult)) {
                args.setCancel(true);
                args.setCancelMessage(validateEffectDateResult);
                return;
            }

            // 编制占用校验
            Optional<String> validateStaffUseResult = validateStaffUse(isNewBill);
            if (validateStaffUseResult.isPresent()) {
                args.setCancel(true);
                args.setCancelMessage(validateStaffUseResult.get());
            }

            // Runs whether or not the staff check cancelled: removing the cached number stops
            // beforeClosed from recycling a candidate number that is now in use.
            this.getView().getPageCache().remove("candidatenumber");
        }

    }

    /**
     * Only ever removes must-input, based on three configs: with the panel switch off, both scheme
     * fields become optional; with either connection switch off, its own scheme field becomes
     * optional. The panel switch is read with the view, while the other two are read without it.
     */
    private void switchSetMustInput() {
        // 衔接方案字段组
        String cspSwitch = ServiceFactory.getService(IHomConfigDomainService.class)
                .getConfig(this.getView(), "connection_scheme_panel_switch", "connection_scheme_panel_switch");
        if (!"true".equals(cspSwitch)) {
            UpdateControlUtil.setMustInput(this.getView(), new String[]{"employeenoscheme", "serviceagescheme"}, false);
        }

        // 工号方案
        String ecSwitch = ServiceFactory.getService(IHomConfigDomainService.class)
                .getConfig("employeeno_connection_switch");
        // 为关闭时执行
        if (!"true".equals(ecSwitch)) {
            UpdateControlUtil.setMustInput(this.getView(), new String[]{"employeenoscheme"}, false);
        }
        // 司龄方案
        String scSwitch = ServiceFactory.getService(IHomConfigDomainService.class)
                .getConfig("seniority_connection_switch");
        if (!"true".equals(scSwitch)) {
            UpdateControlUtil.setMustInput(this.getView(), new String[]{"serviceagescheme"}, false);
        }
    }

    /**
     * The staff check has two modes. Existing records that are not waiting are checked as
     * "UPDATE", and only if a staff dimension differs from the stored bill. New or waiting records
     * are always checked as "NEW". Reasons are joined with ";", so reasons a and b give "a;b".
     */
    private Optional<String> validateStaffUse(boolean isNewBill) {
        DynamicObject onbrdBill = this.getModel().getDataEntity();

        boolean ifWaitStart = HRStringUtils.equals(OnbrdStatusEnum.WAIT_START.getValue(),
                onbrdBill.getString("enrollstatus"));
        StaffQueryOutParam staffQueryOutParam = null;
        IStaffUseService staffUseService = IStaffUseService.getInstance();
        if (!isNewBill && !ifWaitStart) {
            // 不是新增、且不是等待开始时，判断是否有相关字段变更
            QFilter filter = new QFilter("id", "=", onbrdBill.getLong("id"));
            // Only the properties that staffUseService needs are loaded from the stored bill, for
            // the dimension comparison.
            DynamicObject onbrdBillFromDB = IOnbrdBillDomainService.getInstance().
                    findOnbrdBill(staffUseService.getSelectProperties(), new QFilter[]{filter});
            if (staffUseService.judgeIfChangedWithDimension(onbrdBillFromDB, onbrdBill, staffUseService.getDimensionSet())) {
                staffQueryOutParam = staffUseService.queryStaffUseInfo(onbrdBill, "UPDATE");
            }

        } else {
            // 新增、等待开始时，直接进行校验
            staffQueryOutParam = staffUseService.queryStaffUseInfo(onbrdBill, "NEW");
        }

        if (staffQueryOutParam != null && !staffQueryOutParam.isAllow() && !CollectionUtils.isEmpty(staffQueryOutParam.getReasonList())) {
            LOGGER.info("staffQueryOutParam:{}", JSONObject.toJSONString(staffQueryOutParam));
            StringJoiner stringJoiner = new StringJoiner(";");
            staffQueryOutParam.getReasonList().forEach(stringJoiner::add);
            if (!isNewBill && !ifWaitStart) {
                // For existing records the failure becomes a blocking message, prefixed with
                // "validateStaffUseResult:".
                return Optional.of("validateStaffUseResult:" + stringJoiner);
            }
            // 新增、等待开始时仅在操作后提示
            tipNotification.set(stringJoiner.toString());
            LOGGER.info("tipNotification.set");
        }
        return Optional.empty();
    }

    /**
     * 保存前数据合规检测
     *
     * @return 数据合规检测是否通过
     */
    private boolean validateDataCompliance(BeforeDoOperationEventArgs args) {
        LOGGER.info("onbrdinfo validatedate");
        Optional<String> dateResult = validateEffectDate();
        if (dateResult.isPresent()) {
            LOGGER.info("onbrdinfo validatedate false");
            args.setCancelMessage(dateResult.get());
            return false;
        }
        DynamicObject data = getModel().getDataEntity();
        // The new-number check applies only to re-entry with the new-employee-number scheme.
        if (HRStringUtils.equals(data.getString("viewtype"), ViewTypeEnum.AGAIN.getCode()) &&
                HRStringUtils.equals(data.getString("employeenoscheme"),
                        EmployeeNoSchemeEnum.NEW_EMPLOYEE_NO.getValue())) {
            Optional<String> numberResult = validateEmpNumber();
            if (numberResult.isPresent()) {
                args.setCancelMessage(numberResult.get());
                return false;
            }
        }
        // A certificate tip returned by validateCertNum also counts as a failure here, so it
        // blocks the save.
        Optional<String> creNumberResult = validateCreNumber();
        if (creNumberResult.isPresent()) {
            args.setCancelMessage(creNumberResult.get());
            return false;
        }
        Optional<String> emailResult = validateEmail();
        if (emailResult.isPresent()) {
            args.setCancelMessage(emailResult.get());
            return false;
        }
        Optional<String> phoneResult = validatePhone();
        if (phoneResult.isPresent()) {
            args.setCancelMessage(phoneResult.get());
            return false;
        }

        Optional<String> employeeNoResult = validEmployeeNo();
        if (employeeNoResult.isPresent()) {
            args.setCancelMessage(employeeNoResult.get());
            return false;
        }

        Optional<String> nameResult = IOnbrdCommonAppService.getInstance().validateF7Name(getView());
        if (nameResult.isPresent()) {
            args.setCancelMessage(nameResult.get());
            return false;
        }


        // 校验在职人员是否存在
        Optional<String> personIsExistResult = validPersonIsExistByHspm("");
        if (personIsExistResult.isPresent()) {
            args.setCancelMessage(personIsExistResult.get());
            return false;
        }
        Optional<String> validNumberRes = validNumber(data, getView());
        if (validNumberRes.isPresent()) {
            args.setCancelMessage(validNumberRes.get());
            return false;
        }

        // 入职日期与离职日期校验
        DynamicObject dataEntity = getModel().getDataEntity();
        // Results are keyed by personfield.id; a person missing from the map counts as passing.
        Map<Long, Optional<String>> validEntryDateOfQuitDateMap = IValidEntryDateService
                .getInstance().validEntryDateOfQuitDate(new DynamicObject[]{dataEntity}, false);
        Optional<String> message = validEntryDateOfQuitDateMap
                .getOrDefault(dataEntity.getLong("personfield.id"), Optional.empty());
        if (message.isPresent()) {
            getView().showTipNotification(message.get());
            args.setCancelMessage(message.get());
            return false;
        }
        return true;

    }

    /**
     * Fails when the effect date is a day after the validity date; if either date is missing, the
     * check is skipped. The message shows the validity date as yyyy-MM-dd.
     */
    private Optional<String> validateEffectDate() {
        DynamicObject data = getModel().getDataEntity();
        Date effectDate = data.getDate("effectdate");
        Date validuntil = data.getDate("validuntil");
        if (effectDate != null && validuntil != null) {
            if (HRDateTimeUtils.dayAfter(effectDate, validuntil)) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                return Optional.of(String.format(ResManager.loadKDString("入职有效期为%s，入职日期需在有效期内", "ReservationOnbrdPlugin_3", "hr-hom-formplugin", new Object[0]), format.format(validuntil)));
            }
        }
        return Optional.empty();
    }

    /**
     * Fails when a non-blank employeeno equals the old number; it also clears newemployeeno, so
     * the user has to pick a new one.
     */
    private Optional<String> validateEmpNumber() {
        DynamicObject data = getModel().getDataEntity();
        String newEmpNo = data.getString("employeeno");
        String oldEmpNo = data.getString("oemployeeno");
        if (StringUtils.isNotBlank(newEmpNo) && HRStringUtils.equals(newEmpNo, oldEmpNo)) {
            // 清空新工号
            getModel().setValue("newemployeeno", "");
            return Optional.of(ResManager.loadKDString("新工号不允许与原工号相同。", "ReservationOnbrdPlugin_7", "hr-hom-formplugin", new Object[0]));
        }
        return Optional.empty();
    }

    private boolean validateDuplicateWithCandidateNum(BeforeDoOperationEventArgs args) {
        // 校验候选人编号是否重复
        String candidateNumber = getModel().getDataEntity().getString("candidatenumber");
        //如果候选人编号已存在，则不让保存并中断保存操作
        if(new OnbrdCommonAppServiceImpl().validateDuplicateWithCandidateNum(candidateNumber)){
            // Any earlier cancel message is kept and the duplicate notice is appended on a new
            // line, because the format string puts it in front of the %s.
            String oldCancelMessage = args.getCancelMessage() == null ? "" : args.getCancelMessage() + System.lineSeparator();
            args.setCancelMessage(
                    String.format(ResManager.loadKDString("%s候选人编号重复，请重新输入；", "OnbrdInfoEdit_1",
                            "hr-hom-formplugin", new Object[0]), oldCancelMessage));
            return true;
        }
        return false;
    }

    /**
     * 无候选人信息时执行，保存新增候选人到人才库
     */
    private void addCandiadteIfNotExist() {
        // Does nothing when a candidate already exists or the candidate number is empty; otherwise
        // it saves a minimal candidate (name and number) and links the saved result to the bill,
        // which the later steps and the save itself rely on.
        DynamicObject onbrdBill = this.getModel().getDataEntity();
        DynamicObject candidate = onbrdBill.getDynamicObject("candidate");
        if (!HRObjectUtils.isEmpty(candidate)) {
            return;
        }
        String candidateNumber = getModel().getDataEntity().getString("candidatenumber");
        if (HRStringUtils.isEmpty(candidateNumber)) {
            return;
        }
        // 保存候选人到人才库
        DynamicObject candidateNew = new DynamicObject(MetadataServiceHelper.getDataEntityType("hcf_candidate"));
        candidateNew.set("name", onbrdBill.getString("name"));
        candidateNew.set("number", candidateNumber);

        DynamicObject candidateFromDB = new HcfDataDomainService().saveCandidate(candidateNew);
        onbrdBill.set("candidate", candidateFromDB);
    }

    /**
     * 无候选人信息时执行，保存候选人证件信息到人才库
     */
    private void synCanCertificate() {
        // Must run after addCandiadteIfNotExist, because it reads candidate.id from the bill. It
        // stores one major certificate row with a freshly generated id. A failed save is only
        // logged and does not stop the onboarding save; the result map must contain "success".
        DynamicObject onbrdBill = this.getModel().getDataEntity();
        Long candidateId = onbrdBill.getLong("candidate.id");

        // 证件信息
        DynamicObject certificateType = onbrdBill.getDynamicObject("certificatetype");
        if (HRObjectUtils.isEmpty(certificateType)) {
            LOGGER.info("certificateType is empty");
            return;
        }
        long cerType = certificateType.getLong("id");
        String certificateNumber = onbrdBill.getString("certificatenumber");
        DynamicObject certificateDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("hcf_cancre"));
        // Birth date comes from the number only for the ID-card certificate type.
        if (HcfCanCreConstants.CREDENTIALSTYPE_ID_IDCARD.longValue() == cerType) {
            String certNum = onbrdBill.getString("certificatenumber");
            Date birthDay = IDCardUtils.getBirthDay(certNum);
            certificateDy.set("birthdate", birthDay);
        }
        certificateDy.set("id", ORM.create().genLongId("hcf_cancre"));
        certificateDy.set("candidate", candidateId);
        certificateDy.set("credentialstype", certificateType);
        certificateDy.set("number", certificateNumber);
        certificateDy.set("ismajor", Boolean.TRUE);
        certificateDy.set("percardname", onbrdBill.get("name"));
        certificateDy.set("gender", onbrdBill.get("gender"));
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.add(certificateDy);
        Map<String, DynamicObjectCollection> map = Maps.newHashMapWithExpectedSize(2);
        map.put("hcf_cancre", collection);
        List<Map<String, DynamicObjectCollection>> list = new ArrayList<>(1);
        list.add(map);

        Map<String, Object> result = IHomToHcfAppService.getInstance().saveOrUpdateCandidates(list);
        Boolean isSuccess = Boolean.valueOf(result.get("success").toString());
        if (!isSuccess) {
            LOGGER.error("Fail to synCanCertificate: " + String.valueOf(result.get("message")));
        }
    }


    /**
     * 字段值变更事件，按字段分发处理
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Handlers are chosen by field key; showJobInfoPlane runs after every change, handled or
        // not.
        String name = e.getProperty().getName();
        PropertyChange propertyChange = propertyChangedMap.get(name);
        if (propertyChange != null) {
            propertyChange.doSomethings(e);
        }
        showJobInfoPlane();

    }


    /**
     * 直属组织变更
     *
     * @param e 字段变更参数
     */
    private void changeWithAadminorg(PropertyChangedArgs e) {
        setValueByAadminorg(e);
    }

    /**
     * 经营单元变更
     *
     * @param e 字段变更参数
     */
    private void changeWithAjobscmorg(PropertyChangedArgs e) {
        setValueByAjobscmorg();

    }

    /**
     * 职务体系变更
     *
     * @param e 字段变更参数
     */
    private void changeWithAjobscm(PropertyChangedArgs e) {
        setValueByAjobscm();

    }

    /**
     * 职级变更
     *
     * @param e 字段变更参数
     */
    private void changeWithAjoblevel(PropertyChangedArgs e) {
        setValueByAjobLevel();
    }

    /**
     * 职等变更
     *
     * @param e 字段变更参数
     */
    private void changeWithAjobgrade(PropertyChangedArgs e) {
        setValueByAjobGrade();
    }

    /**
     * 职级体系变更时，职级不属于该体系则清空职级
     *
     * @param e 字段变更参数
     */
    private void changeWithJoblevelScm(PropertyChangedArgs e) {
        // Clears the job level when it belongs to a different level system than the one now
        // selected; an empty system counts as id 0. A level in system 5 is cleared when the system
        // becomes 7 or is emptied, and kept when it is 5.
        DynamicObject ajoblevel = getModel().getDataEntity().getDynamicObject("ajoblevel");
        DynamicObject joblevelScm = getModel().getDataEntity().getDynamicObject("joblevelscm");
        if (HOMObjectUtils.isNotEmpty(ajoblevel)) {
            // ajoblevel之前的职级体系
            long lastscmId = ajoblevel.getLong("joblevelscm.id");
            //当前修改之后的职级体系
            long currentscmId = HOMObjectUtils.isEmpty(joblevelScm) ? 0L : joblevelScm.getLong("id");
            if (lastscmId != currentscmId) {
                getModel().setValue("ajoblevel", null);
            }
        }

    }

    /**
     * 职等体系变更时，职等不属于该体系则清空职等
     *
     * @param e 字段变更参数
     */
    private void changeWithJobgradeScm(PropertyChangedArgs e) {

        // Does the same for grades: a grade whose grade system differs from the selected one, or
        // an empty system (counted as 0), is cleared.
        DynamicObject ajobgrade = getModel().getDataEntity().getDynamicObject("ajobgrade");
        DynamicObject jobgradeScm = getModel().getDataEntity().getDynamicObject("jobgradescm");
        if (HOMObjectUtils.isNotEmpty(ajobgrade)) {
            // ajobgrade之前的职等体系
            long lastscmId = ajobgrade.getLong("jobgradescm.id");
            //当前修改之后的职等体系
            long currentscmId = HOMObjectUtils.isEmpty(jobgradeScm) ? 0L : jobgradeScm.getLong("id");
            if (lastscmId != currentscmId) {
                getModel().setValue("ajobgrade", null);
            }
        }

    }

    /**
     * 单位类型变更，清空任职相关信息并重设字段显隐
     *
     * @param e 字段变更参数
     */
    private void changeWithApositiontype(PropertyChangedArgs e) {
        // 设置为空
        setNullWhenApositionTyeChange();
        this.getView().setEnable(false, new String[]{"ajoblevel",
                "ajobgrade", "joblevelscm", "jobgradescm"});
        // 单位类型
        setValueByApositionTye();
        OnBrdHandleHelper.setLeader(this.getView());
    }

    private void changeWithAjob(PropertyChangedArgs e) {
        // Handles a change of the directly chosen job.
        setValueByAjob();
    }

    /**
     * 标准岗位变更
     *
     * @param e 字段变更参数
     */
    private void changeWithStandAposition(PropertyChangedArgs e) {
        setValueByStandAposition();
    }

    /**
     * 岗位变更
     *
     * @param e 字段变更参数
     */
    private void changeWithAposition(PropertyChangedArgs e) {
        setValueByAposition();
    }


    /**
     * 更新合同工作地点
     *
     * @param propertyChangedArgs
     */
    private void changeWithBaselocation(PropertyChangedArgs propertyChangedArgs) {
        setContractLocation();
    }

    /**
     * 试用期信息默认设置
     *
     * @param propertyChangedArgs
     */
    private void changeWithLaborrelstatus(PropertyChangedArgs propertyChangedArgs) {
        setValueByLaborrelstatus();
    }

    /**
     * 设置试用期信息
     */
    private void setValueByLaborrelstatus() {
        // Probation follows the labor status classification: a match with the
        // HBSS_LABRELSTATUSCLS_1010 id turns probation on; anything else turns it off and writes
        // placeholder probation durations, which save swaps back. Setting isprobation also runs
        // changeWithIsprobation, which updates editability and transdate.
        DynamicObject onbrdBill = this.getModel().getDataEntity();
        Long laborrelstatuscls = onbrdBill.getLong("laborrelstatus.labrelstatuscls.id");
        if (BaseDataIdConstants.HBSS_LABRELSTATUSCLS_1010.equals(laborrelstatuscls)) {
            // 试用设置默认值为true
            this.getModel().setValue("isprobation", true);
        } else {
            // 否则设置为无试用期并重置试用期时长
            this.getModel().setValue("isprobation", false);
            this.getModel().setValue("probationtime", OnbrdPersonFieldConstants.PROBATIONTIME_VALUE_ZERO);
            this.getModel().setValue("perprobationtime", OnbrdPersonFieldConstants.PERPROBATIONTIME_VALUE_FORE);

        }
    }

    /**
     * 试用期信息默认设置
     *
     * @param args
     */
    private void changeWithIsprobation(PropertyChangedArgs args) {
        // Editability is updated before transdate is recomputed from the new probation flag.
        setIsprobation();
        calculateTransDate(args);
    }

    /**
     * 设置教师编号
     *
     * @param propertyChangedArgs
     */
    private void changeWithTeacher(PropertyChangedArgs propertyChangedArgs) {
        setTeacherNum();
    }

    /**
     * 头像识别
     *
     * @param propertyChangedArgs
     */
    private void changeWithPicturefield(PropertyChangedArgs propertyChangedArgs) {
        changeHeadPhoto();
    }

    /**
     * 设置异动默认数据
     *
     * @param propertyChangedArgs
     */
    private void changeWithAffaction(PropertyChangedArgs propertyChangedArgs) {
        setChgDefaultData();
    }


    /**
     * 校验工号是否存在
     *
     * @param propertyChangedArgs
     */
    private void changeWithEmployeeNo(PropertyChangedArgs propertyChangedArgs) {
        // The change set is only logged; the checks below read the current employeeno from the
        // data entity.
        ChangeData[] changeDatas = propertyChangedArgs.getChangeSet();
        if (changeDatas != null && changeDatas.length > 0) {
            for (ChangeData changeData : changeDatas) {
                LOGGER.info("OldValue:{},NewValue:{}", changeData.getOldValue(), changeData.getNewValue());
            }

        }
        DynamicObject dataEntity = getModel().getDataEntity();
        String number = dataEntity.getString("employeeno");
        // A blank number is not checked; the checks then run in order and stop at the first
        // failure. Each check shows its own notification, and the result is not used any further
        // here.
        if (HRStringUtils.isBlank(number)) {
            return;
        }
        LOGGER.info("employeeno:{}", number);
        Optional<String> numRes = validEmployeeNo();
        if (numRes.isPresent()) {
            return;
        }

        // 校验在职人员是否存在
        Optional<String> validPersonIsExist = validPersonIsExistByHspm("employeeno");
        if (validPersonIsExist.isPresent()) {
            return;
        }

        // 提示候选人编号或工号重复
        Optional<String> validNumberRes = validNumber(dataEntity, getView());
        if (validNumberRes.isPresent()) {
            return;
        }

    }

    /**
     * 提示候选人编号或工号重复
     *
     * @param dataEntity 入职档案
     * @param view       当前界面
     */
    private Optional<String> validNumber(DynamicObject dataEntity, IFormView view) {
        // Delegates the check for duplicate candidate numbers or employee numbers.
        return IOnbrdCommonAppService.getInstance().validNumber(dataEntity, view);
    }


    /**
     * Checks format and duplicates first, then in-service persons; the blacklist runs only if both
     * pass, as a field-change check that honours warnings ignored earlier.
     */
    private void changeWithPhone(PropertyChangedArgs propertyChangedArgs) {

        // 手机号码校验
        Optional<String> phoneRes = validatePhone();
        if (phoneRes.isPresent()) {
            return;
        }

        // 校验在职人员是否存在
        Optional<String> validPersonResult = validPersonIsExistByHspm("phone");
        if (validPersonResult.isPresent()) {
            return;
        }
        blackListValid(false, false);
    }

    private void changeWithName(PropertyChangedArgs propertyChangedArgs) {

        // A name change runs only the blacklist check.
        blackListValid(false, false);

    }

    private void changeWithEmail(PropertyChangedArgs propertyChangedArgs) {

        // The blacklist check runs before the email format check, whatever the format result.
        blackListValid(false, false);
        // 邮箱校验
        Optional<String> emailRes = validateEmail();
        if (emailRes.isPresent()) {
            return;
        }
        // 校验在职人员是否存在
        validPersonIsExistByHspm("peremail");
    }


    /**
     * Runs for both the type and the number. Order: format, then blacklist (a hit stops here),
     * then the former-employee check, which may close this page, then the in-service check, which
     * needs a non-empty number.
     */
    private void changeWithCertificate(PropertyChangedArgs propertyChangedArgs) {
        // 证件号码校验
        Optional<String> creNumRes = validateCreNumber();
        if (creNumRes.isPresent()) {
            return;
        }


        Boolean validResult = blackListValid(false, false);
        if (!validResult) {
            return;
        }
        // 原雇员校验
        this.formerEmployeeValid();

        // 校验在职人员是否存在
        String credentialsNumber = this.getModel().getDataEntity().getString("certificatenumber");
        if (HRStringUtils.isNotEmpty(credentialsNumber)) {
            Optional<String> result = validPersonIsExistByHspm("certificatenumber");
            if (result.isPresent()) {
                return;
            }
        }


    }

    /**
     * 常规入职时校验是否为原雇员，是则关闭当前页面并打开再入职申请
     */
    private void formerEmployeeValid() {
        // Applies only to routine onboarding and needs both a certificate type and a non-blank
        // number. If the person service finds a former employee for that number, a re-entry
        // application opens in a new main tab instead.
        String viewType = (String) this.getModel().getValue("viewtype");
        if (ViewTypeEnum.ROUTINE.getCode().equals(viewType)) {
            Long credentialsType = this.getModel().getDataEntity().getLong("certificatetype.id");
            String credentialsNumber = this.getModel().getDataEntity().getString("certificatenumber");
            if (credentialsType == 0 || HRStringUtils.isBlank(credentialsNumber)) {
                return;
            }
            Map<String, Map<String, Object>> result = IHomToHrpiAppService.getInstance()
                    .isFormerEmployeeByCreNumberAndCreType(ImmutableList.of(credentialsNumber), credentialsType);
            if (CollectionUtils.isEmpty(result)) {
                return;
            }
            Map<String, Object> resultMap = result.get(credentialsNumber);
            if (!CollectionUtils.isEmpty(resultMap)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setCaption(ResManager.loadKDString("新增再入职申请", "OnbrdInfoEdit_19",
                        "hr-hom-formplugin", new Object[0]));
                showParameter.setFormId("hom_persononbrdhandlebody");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.ADDNEW);
                // The page id is derived from this page's id, so repeating the action targets the
                // same tab instead of opening another.
                showParameter.setPageId(this.getView().getPageId() + "hom_persononbrdhandlebody");
                showParameter.setCustomParam("onbrdid", "0");
                showParameter.setCustomParam("candidateid", "0");
                showParameter.setCustomParam("viewtype", ViewTypeEnum.AGAIN.getCode());
                showParameter.setCustomParam("routine_skip", Boolean.TRUE);
                DynamicObject dynamicObject = new HRBaseServiceHelper("hom_reentrypersonconfirm").generateEmptyDynamicObject();
                dynamicObject.set("personfield", resultMap.get("personfield"));
                showParameter.setCustomParam("personindexid", resultMap.get("personindexid"));
                // The re-entry form gets the person field through a serialized
                // hom_reentrypersonconfirm object and the person index id as a separate parameter.
                showParameter.setCustomParam("piddata", SerializationUtils.serializeToBase64(dynamicObject));
                showParameter.setCustomParam("change_b_ermanfile", "1");
                // The model is marked unchanged and the parent view is closed before the new form
                // is shown, so no unsaved-data prompt blocks the switch.
                getModel().setDataChanged(false);
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.close();
                    this.getView().sendFormAction(parentView);
                }
                this.getView().showForm(showParameter);
            }
        }
    }


    /**
     * 控件显隐逻辑
     */
    private void showJobInfoPlane() {
        // The job panel is shown if any of business unit, job system or job is set, and always
        // when apositiontype is "2".
        IDataModel iDataModel = this.getModel();

        if (HRObjectUtils.isEmpty(iDataModel.getValue("ajobscmorg"))
                && HRObjectUtils.isEmpty(iDataModel.getValue("ajobscm"))
                && HRObjectUtils.isEmpty(iDataModel.getValue("ajob"))) {
            this.getView().setVisible(false, new String[]{AJOBSCMORGAP});
        } else {
            this.getView().setVisible(true, new String[]{AJOBSCMORGAP});

        }

        String apositionType = getModel().getDataEntity().getString("apositiontype");
        if (HRStringUtils.equals("2", apositionType)) {
            this.getView().setVisible(true, new String[]{AJOBSCMORGAP});
        }
    }

    /**
     * 工号校验
     */
    private Optional<String> validEmployeeNo() {
        // Checks employeeno for duplicates among onboarding records.
        return IOnbrdCommonAppService.getInstance().vaildSameFieldByHom("employeeno", this.getView());
    }

    /**
     * 工作地点为合同工作地点且合同工作地点为空时，带出合同工作地点
     */
    private void setContractLocation() {
        // Fills the contract location from the base location only when the base location is
        // flagged as a contract workplace and no contract location is set; an existing value is
        // never overwritten.
        DynamicObject baseLocDyo = getModel().getDataEntity().getDynamicObject("baselocation");
        DynamicObject contractLocDyo = getModel().getDataEntity().getDynamicObject("contractlocation");
        if (Objects.isNull(baseLocDyo)) {
            return;
        }
        if (baseLocDyo.getBoolean("iscontractworkplace") && Objects.isNull(contractLocDyo)) {
            getModel().setValue("contractlocation", baseLocDyo);
        }

    }

    /**
     * 如果当前异动原因是空的，根据入职类型获取默认的数据
     */
    private void setValueByOnbrdtype() {
        // The change action defaults from the onboarding type only when it is empty and a type is
        // set; its rule defaults are then applied directly through setChgDefaultData.
        DynamicObject affaction = getModel().getDataEntity().getDynamicObject("affaction");
        if (!HRObjectUtils.isEmpty(affaction)) {
            return;
        }

        DynamicObject onbrdType = getModel().getDataEntity().getDynamicObject("onbrdtype");
        if (HRObjectUtils.isEmpty(onbrdType)) {
            return;
        }
        OnbrdInfoInitService onbrdInfoInitService = new OnbrdInfoInitService();
        getModel().setValue("affaction", onbrdInfoInitService.getChgactionIdByOnbrdType(onbrdType));
        // 设置异动原因带出的默认数据
        setChgDefaultData();
    }

    /**
     * 选择职级时带出有权限的职级体系
     */
    private void setValueByAjobLevel() {
        // Needs both a job level and a business unit. The level's own system is kept only if it is
        // permitted for the unit's org; otherwise joblevelscm is set to null, which makes
        // changeWithJoblevelScm clear the level again (its system, say 5, no longer matches 0).
        DynamicObject ajoblevel = getModel().getDataEntity().getDynamicObject("ajoblevel");
        DynamicObject jobScmOrg = getModel().getDataEntity().getDynamicObject("ajobscmorg");
        if (HOMObjectUtils.isEmpty(ajoblevel) || HRObjectUtils.isEmpty(jobScmOrg)) {
            return;
        }
        Long joblevelscmId = ajoblevel.getLong("joblevelscm.id");
        List<Long> hasPermJobLevelScmIds = getHasPermJobLevelScmIds(Collections.singletonList(joblevelscmId), jobScmOrg.getLong("id"));
        getModel().setValue("joblevelscm", hasPermJobLevelScmIds.isEmpty() ? null : hasPermJobLevelScmIds.get(0));
    }

    /**
     * 选择职等时带出有权限的职等体系
     */
    private void setValueByAjobGrade() {
        // Grade version of the same rule: the grade's system is set only if permitted for the
        // business unit's org, and a null result makes changeWithJobgradeScm clear the grade.
        DynamicObject jobgrade = getModel().getDataEntity().getDynamicObject("ajobgrade");
        DynamicObject jobScmOrg = getModel().getDataEntity().getDynamicObject("ajobscmorg");
        if (HOMObjectUtils.isEmpty(jobgrade) || HRObjectUtils.isEmpty(jobScmOrg)) {
            return;
        }
        Long jobgradescmId = jobgrade.getLong("jobgradescm.id");
        List<Long> hasPermJobGradeScmIds = getHasPermJobGradeScmIds(Collections.singletonList(jobgradescmId), jobScmOrg.getLong("id"));
        getModel().setValue("jobgradescm", hasPermJobGradeScmIds.isEmpty() ? null : hasPermJobGradeScmIds.get(0));
    }

    /**
     * With the job position type, job-derived fields are reset and level/grade editability follows
     * whether a job is set. setNullWithAjobInfo leaves ajob untouched only when apositiontype is
     * "2".
     */
    private void setValueByAjob() {
        DynamicObject onbrdBillInfo = getModel().getDataEntity();
        String apositionType = getModel().getDataEntity().getString("apositiontype");
        //当单位类型为职务时，清空职务相关字段并按职务是否为空设置职级职等的可编辑性
        if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_JOB.getValue(), apositionType)) {
            // 初始化相关字段为null
            setNullWithAjobInfo();
            if (HOMObjectUtils.isEmpty(onbrdBillInfo.get("ajob"))) {
                getView().setEnable(false, new String[]{"ajoblevel",
                        "ajobgrade", "joblevelscm", "jobgradescm"});
            } else {
                getView().setEnable(true, new String[]{"ajoblevel",
                        "ajobgrade", "joblevelscm", "jobgradescm"});
            }
        }
        // 给任职信息的职务赋值
        getModel().setValue(JOB, getModel().getDataEntity().get("ajob"));
        // 根据职务初始化职务相关信息
        IOnbrdInfoInitService.getInstance().initJobInfos(ImmutableList.of(new HomCommonWrapper(onbrdBillInfo)), InitTypeEnum.ONBRD_NEW_ADDONE.getValue());
        getModel().setValue("ajobscmorg", onbrdBillInfo.get("ajobscmorg"));
        getModel().setValue("ajobscm", onbrdBillInfo.get("ajobscm"));
        getModel().setValue("jobseq", onbrdBillInfo.get("jobseq"));
        getModel().setValue("jobfamily", onbrdBillInfo.get("jobfamily"));
        getModel().setValue("jobclass", onbrdBillInfo.get("jobclass"));
    }

    /**
     * An org id of 0 gives no permitted systems. Otherwise the ids are checked against the org's
     * base-data filter, and the returned list is used only when the "flag" entry is true.
     */
    private List<Long> getHasPermJobLevelScmIds(List<Long> joblevelscmIds, Long orgId) {
        QFilter qFilter = null;
        if (orgId == 0L) {
            return new ArrayList<>(0);
        }
        qFilter = BaseDataServiceHelper.getBaseDataFilter("hbjm_joblevelscmhr", orgId);
        // 判断职级体系是否有权限，返回有权限的职级体系
        Map<String, Object> map = IHbjmDataDomainService.getInstance()
                .hasPermJobLevelScmIds(new HashSet<>(joblevelscmIds), qFilter, "hom", "hom_onbrdinfo", "joblevelscm");
        if ((Boolean) map.getOrDefault("flag", Boolean.FALSE)) {
            return (List<Long>) map.get("list");
        } else {
            return new ArrayList<>(0);
        }
    }


    private List<Long> getHasPermJobGradeScmIds(List<Long> jobgradescmIds, Long orgId) {
        QFilter qFilter = null;
        if (orgId == 0L) {
            return new ArrayList<>(0);
        }
        qFilter = BaseDataServiceHelper.getBaseDataFilter("hbjm_jobgradescmhr", orgId);
        // 判断职等体系是否有权限，返回有权限的职等体系
        Map<String, Object> map = IHbjmDataDomainService.getInstance()
                .hasPermJobGradeScmIds(new HashSet<>(jobgradescmIds), qFilter, "hom", "hom_onbrdinfo", "jobgradescm");
        if ((Boolean) map.getOrDefault("flag", Boolean.FALSE)) {
            return (List<Long>) map.get("list");
        } else {
            return new ArrayList<>(0);
        }
    }

    /**
     * 职务体系为空时清空职务并禁用职务
     */
    private void setValueByAjobscm() {
        // Skipped when apositiontype is "2". Without a job system the job is cleared and locked,
        // because a job is chosen within a system.
        String apositionType = getModel().getDataEntity().getString("apositiontype");
        if (HRStringUtils.equals("2", apositionType)) {
            return;
        }
        DynamicObject dyo = getModel().getDataEntity();
        if (HRObjectUtils.isEmpty(dyo.getDynamicObject("ajobscm"))) {
            getModel().setValue("ajob", "");
            getView().setEnable(false, new String[]{"ajob"});
        } else {
            getView().setEnable(true, new String[]{"ajob"});
        }
    }

    /**
     * 经营单元为空时清空职务体系和职务
     */
    private void setValueByAjobscmorg() {
        // 单位类型为职务时不处理
        String apositionType = getModel().getDataEntity().getString("apositiontype");
        if (HRStringUtils.equals("2", apositionType)) {
            return;
        }
        DynamicObject dyo = getModel().getDataEntity();
        if (HRObjectUtils.isEmpty(dyo.getDynamicObject("ajobscmorg"))) {
            getModel().setValue("ajobscm", "");
            getModel().setValue("ajob", "");
            getView().setEnable(false, new String[]{"ajobscm", "ajob"});
        } else {
            getView().setEnable(true, new String[]{"ajobscm"});
            getView().setEnable(false, new String[]{"ajob"});
        }

    }

    /**
     * Every position change resets the job-derived fields first. Clearing the position also clears
     * the role, clears the leader when leadertype is "0", and relocks level/grade for the position
     * type.
     */
    private void setValueByAposition() {
        DynamicObject onbrdBill = getModel().getDataEntity();
        DynamicObject aposition = onbrdBill.getDynamicObject("aposition");
        String apositionType = getModel().getDataEntity().getString("apositiontype");
        setNullWithAjobInfo();

        if (ObjectUtils.isEmpty(aposition)) {
            getModel().setValue("role", null);
            String leaderType = getModel().getDataEntity().getString("leadertype");
            if (HRStringUtils.equals("0", leaderType)) {
                getModel().setValue("leader", null);
            }

            // 岗位为空时职级职等不可编辑
            if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), apositionType)) {
                this.getView().setEnable(false, new String[]{"ajoblevel",
                        "ajobgrade", "joblevelscm", "jobgradescm"});
            }
            return;
        }
        if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), apositionType)) {
            this.getView().setEnable(true, new String[]{"ajoblevel",
                    "ajobgrade", "joblevelscm", "jobgradescm"});
        }

        if (HRObjectUtils.isEmpty(getModel().getValue("aadminorg"))) {
            // The org is filled from the position only when empty; because the old org value is
            // then empty, setValueByAadminorg leaves retFlag false and does not clear the position
            // just chosen.
            getModel().setValue("aadminorg", aposition.get("adminorg"));
        }
        Long aposionId = aposition.getLong("id");
        List<Long> aposionIds = ImmutableList.of(aposionId);
        // The position's business unit, job system, job and the systems of its highest level and
        // grade are applied together; an empty result leaves them cleared.
        Map<String, Object> resultMap = IHbpmDataDomainService.getInstance().getHrBuScmJob(aposionIds);
        if (!HRObjectUtils.isEmpty(resultMap)) {
            // 根据岗位设置经营单元、职务体系、职务
            getModel().setValue("ajobscmorg", resultMap.get("orgdesignbu"));
            getModel().setValue("ajobscm", resultMap.get("jobscm"));
            getModel().setValue("ajob", resultMap.get("job"));
            getModel().setValue("joblevelscm", resultMap.get("highjoblevel.joblevelscm"));
            getModel().setValue("jobgradescm", resultMap.get("highjobgrade.jobgradescm"));
            this.getView().setVisible(true, new String[]{AJOBSCMORGAP});
        }

        OnBrdHandleHelper.setLeader(this.getView());

        DynamicObject roleDy = aposition.getDynamicObject("workrole");
        // 设置工作角色
        getModel().setValue("role", roleDy);

        // 职级或职等只有一个时自动设置
        setJobleveGradeWhenOnlyOne();
    }

    /**
     * Same flow as setValueByAposition for standard positions, but the service result keys end in
     * ".id", and no org, leader or role is derived here.
     */
    private void setValueByStandAposition() {
        DynamicObject onbrdBill = getModel().getDataEntity();
        DynamicObject stdPosition = onbrdBill.getDynamicObject("stdposition");
        String apositionType = getModel().getDataEntity().getString("apositiontype");
        setNullWithAjobInfo();

        if (ObjectUtils.isEmpty(stdPosition)) {
            // Level/grade fields are relocked only when the type is the standard-position type.
            if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue(), apositionType)) {
                this.getView().setEnable(false, new String[]{"ajoblevel",
                        "ajobgrade", "joblevelscm", "jobgradescm"});
            }
        } else {
            this.getView().setEnable(true, new String[]{"ajoblevel",
                    "ajobgrade", "joblevelscm", "jobgradescm"});
            Long stdPositionId = onbrdBill.getLong("stdposition.id");
            List<Long> stdPositionIds = ImmutableList.of(stdPositionId);
            Map<String, Object> resultMap = IHbpmDataDomainService.getInstance().getStandardBuScmJob(stdPositionIds);
            if (!HRObjectUtils.isEmpty(resultMap)) {
                // 根据标准岗位设置经营单元、职务体系、职务
                getModel().setValue("ajobscmorg", resultMap.get("orgdesignbu.id"));
                getModel().setValue("ajobscm", resultMap.get("jobscm.id"));
                getModel().setValue("ajob", resultMap.get("job.id"));
                getModel().setValue("joblevelscm", resultMap.get("joblevelscm.id"));
                getModel().setValue("jobgradescm", resultMap.get("jobgradescm.id"));

                this.getView().setVisible(true, new String[]{AJOBSCMORGAP});
            }

            // 职级或职等只有一个时自动设置
            setJobleveGradeWhenOnlyOne();
        }
    }

    /**
     * 选择列表以后，如果职级或者职等只有一个，需要自动设置
     */
    private void setJobleveGradeWhenOnlyOne() {
        // Fills level and grade automatically when exactly one choice is possible. If both systems
        // are empty, the job's default systems are used. Ranges come from the standard position or
        // position, falling back to the job's ranges: one grade G1 sets ajobgrade to G1; two
        // grades leave it untouched.
        DynamicObject onbrdBillPage = getModel().getDataEntity();
        long jobId = onbrdBillPage.getLong("ajob.id");
        Map<String, Object> jobInfoMap = new HashMap<>();
        if (jobId != 0L) {
            jobInfoMap = IBaseDataDomainService.getInstance().getJobLevelGradeRangeInfoByJobId(jobId);
        }

        long joblevelscmId = HOMObjectUtils.getDynamicObjectFieldId(onbrdBillPage, "joblevelscm");
        long jobgradescmId = HOMObjectUtils.getDynamicObjectFieldId(onbrdBillPage, "jobgradescm");
        // The job defaults apply only when both systems are empty; if one is set, neither is
        // replaced.
        if (joblevelscmId == 0L && jobgradescmId == 0L && jobInfoMap != null) {
            // 职级体系和职等体系都为空时，带出职务的默认体系
            joblevelscmId = HOMObjectUtils.getLongValOfCustomParam(jobInfoMap.get("joblevelScmid"));
            jobgradescmId = HOMObjectUtils.getLongValOfCustomParam(jobInfoMap.get("jobgradeScmid"));

            this.getModel().setValue("joblevelscm", Long.valueOf(joblevelscmId));
            this.getModel().setValue("jobgradescm", Long.valueOf(jobgradescmId));
        }

        // 按标准岗位或岗位查询职级职等范围
        String apositionType = onbrdBillPage.getString("apositiontype");
        Map<String, Object> levelGradeMap = new HashMap<>();
        if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue(), apositionType)) {
            Long stdPositionId = onbrdBillPage.getLong("stdposition.id");
            Map<Long, Object> stdpositionLeveGradeMap = IHbpmDataDomainService.getInstance().queryJobLevelAndJobGradeByStdPositionIds(
                    ImmutableList.of(stdPositionId));
            if (!CollectionUtils.isEmpty(stdpositionLeveGradeMap)) {
                levelGradeMap = (Map<String, Object>) stdpositionLeveGradeMap.get(stdPositionId);
            }

        } else if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), apositionType)) {
            Long apositionId = onbrdBillPage.getLong("aposition.id");
            Map<Long, Object> positionLeveGradeMap = IHbpmDataDomainService.getInstance().queryJobLevelAndJobGradeByPositionIds(
                    ImmutableList.of(apositionId));
            if (!CollectionUtils.isEmpty(positionLeveGradeMap)) {
                levelGradeMap = (Map<String, Object>) positionLeveGradeMap.get(apositionId);
            }
        }
        // 职等：如果职等值只有一个，则自动设置
        List<DynamicObject> jobGrades = HbpmResultUtils.getJobGrade(levelGradeMap);
        // 如果岗位查询结果为空，取职务中的配置
        if (CollectionUtils.isEmpty(jobGrades) && jobInfoMap != null) {
            jobGrades = (List<DynamicObject>) jobInfoMap.get("jobgradeRanges");
        }
        if (!CollectionUtils.isEmpty(jobGrades) && jobGrades.size() == 1) {
            this.getModel().setValue("ajobgrade", jobGrades.get(0).get("id"));
        }
        // 职级：如果职级值只有一个，则自动设置
        List<DynamicObject> jobleves = HbpmResultUtils.getJobLevel(levelGradeMap);
        // 如果岗位查询结果为空，取职务中的配置
        if (CollectionUtils.isEmpty(jobleves) && jobInfoMap != null) {
            jobleves = (List<DynamicObject>) jobInfoMap.get("joblevelRanges");
        }
        if (!CollectionUtils.isEmpty(jobleves) && jobleves.size() == 1) {
            this.getModel().setValue("ajoblevel", jobleves.get(0).get("id"));
        }
    }

    private void setDyValueAndEnable(String key, Object value) {
        getModel().setValue(key, value);
        if (HOMObjectUtils.isEmptyWithDynamicObjectField(value)) {
            getView().setEnable(true, new String[]{key});
        } else {
            getView().setEnable(false, new String[]{key});
        }
    }

    /**
     * Clears every job-derived field; ajob itself is kept only when apositiontype is "2".
     */
    private void setNullWithAjobInfo() {
        String apositionType = getModel().getDataEntity().getString("apositiontype");
        if (!HRStringUtils.equals("2", apositionType)) {
            getModel().setValue("ajob", null);
        }

        getModel().setValue("ajobscm", null);
        getModel().setValue("ajobscmorg", null);
        getModel().setValue("ajoblevel", null);
        getModel().setValue("ajobgrade", null);
        getModel().setValue("joblevelscm", null);
        getModel().setValue("jobgradescm", null);
        getModel().setValue("jobseq", null);
        getModel().setValue("jobfamily", null);
        getModel().setValue("jobclass", null);
        getModel().setValue("jobclasslongname", null);
    }

    /**
     * 设置是否有试用期
     */
    private void setIsprobation() {
        // Probation duration fields are editable and mandatory only while probation is on.
        boolean isprobation = getModel().getDataEntity().getBoolean("isprobation");
        if (isprobation) {
            this.getView().setEnable(true, new String[]{"probationtime"});
            this.getView().setEnable(true, new String[]{"perprobationtime"});
            UpdateControlUtil.setMustInput(this.getView(), new String[]{"probationtime", "perprobationtime"}, true);
        } else {
            this.getView().setEnable(false, new String[]{"probationtime"});
            this.getView().setEnable(false, new String[]{"perprobationtime"});
            UpdateControlUtil.setMustInput(this.getView(), new String[]{"probationtime", "perprobationtime"}, false);
        }
    }

    /**
     * 按单位类型（职务、岗位、标准岗位）设置任职字段的显隐、必录和可编辑性
     */
    private void setValueByApositionTye() {
        // Resets the job controls to a baseline (ajob hidden, optional and locked, mirror shown)
        // and then applies one of three cases: the job type, the position type, or any other
        // value, including empty, which uses the standard-position rules.
        String apositionType = getModel().getDataEntity().getString("apositiontype");

        // 默认不开启，按单位类型再设置
        UpdateControlUtil.setMustInput(this.getView(), new String[]{"ajob"}, false);
        this.getView().setEnable(false, new String[]{"ajob"});
        this.getView().setVisible(true, new String[]{JOB});
        this.getView().setVisible(false, new String[]{"ajob"});

        Tips leaderTips = UpdateControlUtil.getTextTips(
                ResManager.loadKDString("任职到主负责岗，则优先取上级岗位的人，如果上级岗位无人，则取上级部门主负责人；任职到非主负责岗，则优先取上级岗位的人，如果上级岗位无人，则取入职部门主负责人；任职到职位、标准岗位，则取入职部门主负责人。", "OnbrdInfoEdit_28", "hr-hom-formplugin", new Object[0]));

        // For the job type the job is chosen directly, so ajob replaces its mirror and becomes
        // mandatory, while both position fields are hidden and optional.
        if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_JOB.getValue(), apositionType)) {
            this.getView().setVisible(false, new String[]{"aposition", "stdposition"});
            UpdateControlUtil.setMustInput(this.getView(), new String[]{"aposition", "stdposition"}, false);
            UpdateControlUtil.setMustInput(this.getView(),
                    new String[]{"ajob"},
                    true);
            this.getView().setEnable(true, new String[]{"ajob"});
            this.getView().setVisible(true, new String[]{"ajob"});
            this.getView().setVisible(false, new String[]{JOB});
            // 如果职务信息为空，则职级，职等不可编辑
            if (HOMObjectUtils.isEmpty(getModel().getDataEntity().getDynamicObject("ajob"))) {
                this.getView().setEnable(false, new String[]{"ajoblevel",
                        "ajobgrade", "joblevelscm", "jobgradescm"});
            }
            IPersonFileIntegrateService.getInstance().getResponsible(this.getView());
        } else if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), apositionType)) {
            LOGGER.info("===APOSITION true STDPOSITION false===");
            this.getView().setVisible(true, new String[]{"aposition"});
            this.getView().setVisible(false, new String[]{"stdposition"});
            UpdateControlUtil.setMustInput(this.getView(), new String[]{"aposition"}, true);
            UpdateControlUtil.setMustInput(this.getView(), new String[]{"stdposition"}, false);
            this.getView().setEnable(true, new String[]{"aadminorg"});
        } else {
            LOGGER.info("===STDPOSITION true APOSITION false===");
            this.getView().setVisible(false, new String[]{"aposition"});
            this.getView().setVisible(true, new String[]{"stdposition"});
            UpdateControlUtil.setMustInput(this.getView(), new String[]{"aposition"}, false);
            UpdateControlUtil.setMustInput(this.getView(), new String[]{"stdposition"}, true);
            this.getView().setEnable(true, new String[]{"aadminorg"});
            IPersonFileIntegrateService.getInstance().getResponsible(this.getView());
        }

        // The leader tip is attached in every case, and the three onboarding field sets are always
        // hidden at the end.
        UpdateControlUtil.setFieldTips(getView(), "leader", leaderTips);
        if (HRObjectUtils.isEmpty(getModel().getValue("stdposition"))
                && HRObjectUtils.isEmpty(getModel().getValue("aposition"))) {
            this.getView().setVisible(false, new String[]{AJOBSCMORGAP});
        }
        this.getView().setVisible(false, new String[]{FS_ONBOARDBASICINFO, FS_PERSONNELMATTERS, FS_LEADER1});

    }

    /**
     * 单位类型变更时清空任职相关字段
     */
    private void setNullWhenApositionTyeChange() {
        // Unlike setNullWithAjobInfo, this also clears both positions, the job mirror and the
        // leader, and clears ajob whatever the type.
        getModel().setValue("aposition", null);
        getModel().setValue("stdposition", null);
        getModel().setValue("ajob", null);
        getModel().setValue(JOB, null);
        getModel().setValue("ajoblevel", null);
        getModel().setValue("ajobgrade", null);
        getModel().setValue("leader", null);
        getModel().setValue("ajobscmorg", null);
        getModel().setValue("ajobscm", null);
        getModel().setValue("jobseq", null);
        getModel().setValue("jobfamily", null);
        getModel().setValue("jobclass", null);
        getModel().setValue("jobclasslongname", null);
        getModel().setValue("joblevelscm", null);
        getModel().setValue("jobgradescm", null);
    }

    /**
     * Reads only the first change row. retFlag is true when the org is cleared or changes from one
     * org to a different one; a first fill from empty leaves it false, so position data is kept.
     */
    private void setValueByAadminorg(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        boolean retFlag = false;
        // 组织被清空或被改为其他组织时，清空岗位信息
        if (HRObjectUtils.isEmpty(changeData.getNewValue()) || (!HRObjectUtils.isEmpty(changeData.getNewValue()) && (!HRObjectUtils.isEmpty(changeData.getOldValue())
                && !HRObjectUtils.equals(changeData.getNewValue(), changeData.getOldValue())))) {
            retFlag = true;
        }
        String apositionType = getModel().getDataEntity().getString("apositiontype");
        // The position type loses its position; any other type loses a standard position (only for
        // the standard-position type) and gets its leader recomputed.
        if (retFlag && HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), apositionType)) {
            getModel().setValue("aposition", null);

        } else if (retFlag) {
            if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue(), apositionType)) {
                getModel().setValue("stdposition", null);
            }
            OnBrdHandleHelper.setLeader(this.getView());
        }
        this.getView().getModel().setValue("responsible", "");
        DynamicObject aadminOrg = getModel().getDataEntity().getDynamicObject("aadminorg");

        // Without an org, all org-derived fields are cleared, the standard-position leader is
        // cleared, and standard positions are locked.
        if (HRObjectUtils.isEmpty(aadminOrg)) {
            getModel().setValue("affiliateadminorg", null);
            getModel().setValue("hrbu", null);
            getModel().setValue("acompany", null);
            this.getView().getModel().setValue("responsible", "");
            if (HRStringUtils.equals(apositionType, PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue())) {
                this.getView().getModel().setValue("leader", null);
            }
            this.getView().setEnable(false, new String[]{"stdposition"});
            return;
        }

        this.getView().setEnable(true, new String[]{"stdposition"});
        getModel().setValue("affiliateadminorg", aadminOrg);

        DynamicObject onbrdBill = this.getModel().getDataEntity();
        DynamicObject[] onbrdBillInfos = {onbrdBill};
        IOnbrdInfoInitService onbrdInfoInitService = new OnbrdInfoInitService();
        // The HR business unit map is keyed by the bill id, so the lookup uses this bill's id.
        Map<Long, Long> hrBuOrgMap = onbrdInfoInitService.getHRBuOrgMap(onbrdBillInfos);
        Long onbrdBillId = onbrdBill.getLong("id");
        getModel().setValue("hrbu", hrBuOrgMap.get(onbrdBillId));
        Long adminOrgId = aadminOrg.getLong("id");

        Map<Long, Long> orgCompanyMap = IBaseDataDomainService.getInstance().getCompanyMapWithAdminorgByRPC(ImmutableList.of(adminOrgId));
        // A missing company mapping sets acompany to 0L.
        getModel().setValue("acompany", orgCompanyMap.getOrDefault(adminOrgId, 0L));

        // 设置工作地点
        DynamicObject baselocDyo = aadminOrg.getDynamicObject("workplace");
        // The org's workplace becomes the base location only when none is set and the workplace
        // record is flagged as permanent.
        if (!Objects.isNull(baselocDyo) && Objects.isNull(this.getModel().getValue("baselocation"))) {
            DynamicObject baseDyo = IBaseDataDomainService.getInstance().getBaseDataInfoByNumber("hbss_workplace", baselocDyo.getString("number"), "ispermanworkplace");
            if (!Objects.isNull(baseDyo) && baseDyo.getBoolean("ispermanworkplace")) {
                getModel().setValue("baselocation", baselocDyo);
            }
        }

        IPersonFileIntegrateService.getInstance().getResponsible(this.getView());
    }

    /**
     * 校验证件号码
     *
     * @return
     */
    private Optional<String> validateCreNumber() {
        // Skipped when the type or the number is missing. A bad format shows an error and fails.
        // An ID card with no gender fills the gender. A tip from validateCertNum is shown and
        // returned, so callers treat it as a failure.
        DynamicObject dynamicObjectPage = getView().getModel().getDataEntity();
        DynamicObject credentialsType = dynamicObjectPage.getDynamicObject("certificatetype");
        String credentialsNumber = dynamicObjectPage.getString("certificatenumber");
        if (HRStringUtils.isEmpty(credentialsNumber) || credentialsType == null) {
            return Optional.empty();
        }
        boolean isPass = new CertificatePageServiceImpl().validateCreNumber(credentialsType, credentialsNumber);
        if (!isPass) {
            String msg = ResManager.loadKDString("证件号码格式有误，请重新填写", "OnbrdInfoEdit_0",
                    "hr-hom-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
            return Optional.of(msg);
        }
        long creType = credentialsType.getLong("id");

        DynamicObject gender = dynamicObjectPage.getDynamicObject("gender");
        // 输入身份证且性别为空时，则自动设置性别
        if (HcfCanCreConstants.CREDENTIALSTYPE_ID_IDCARD.longValue() == creType && Objects.isNull(gender)) {
            setValueByIdCardNumber(credentialsNumber);
        }

        //证件号码提示校验
        Optional<String> certNumInfo = IOnbrdBillDomainService.getInstance().validateCertNum(dynamicObjectPage.getLong("id"), credentialsType.getString("id"), credentialsNumber);
        if (certNumInfo.isPresent()) {
            getView().showTipNotification(certNumInfo.get());
            return certNumInfo;
        }
        return Optional.empty();
    }

    /**
     * 通过人员接口判断工号、手机号码、证件号码、邮箱是否与在职人员存在重复
     */
    private Optional<String> validPersonIsExistByHspm(String keyName) {
        // An empty key checks all four fields; otherwise only the named field. The result for this
        // bill id is wrapped in a duplicate notice, unless it equals the "no result from the
        // person interface" text, which is shown as it is.
        DynamicObject onbrdBillInfo = this.getView().getModel().getDataEntity();
        List<String> fieldNames;
        if (HRStringUtils.isEmpty(keyName)) {
            fieldNames = ImmutableList.of("employeeno", "phone", "certificatenumber", "peremail");
        } else {
            fieldNames = ImmutableList.of(keyName);
        }
        // 调用人员接口校验是否有个人信息与在职人员相同
        Map<Long, String> checkResultMap = IHomToHrpiAppService.getInstance().checkAndTipByPersonFields(
                ImmutableList.of(onbrdBillInfo), fieldNames);
        String validPersonResult = checkResultMap.get(onbrdBillInfo.getLong("id"));
        if (HRStringUtils.isNotEmpty(validPersonResult)) {
            String tmpStr = ResManager.loadKDString("您填写的", "OnbrdInfoEdit_11", "hr-hom-formplugin", new Object[0]);
            String msg = tmpStr + validPersonResult + ResManager.loadKDString(
                    "与在职人员存在数据重复，请仔细核对", "OnbrdInfoEdit_12", "hr-hom-formplugin", new Object[0]);
            if (HRStringUtils.equals(ResManager.loadKDString("人员接口没有返回该数据的查询结果",
                    "OnbrdInfoEdit_13", "hr-hom-formplugin", new Object[0]), validPersonResult)) {
                msg = validPersonResult;
            }
            this.getView().showTipNotification(msg);
            return Optional.of(msg);
        }
        return Optional.empty();
    }

    /**
     * 校验邮箱
     *
     * @return
     */
    private Optional<String> validateEmail() {
        // A format message is used only if it is present and non-empty; otherwise the email is
        // checked for duplicates among onboarding records.
        DynamicObject dynamicObjectPage = getView().getModel().getDataEntity();
        String email = dynamicObjectPage.getString("peremail");
        Optional<String> optEmail = IOnbrdCommonAppService.getInstance().validateEmail(email);
        if (optEmail.isPresent() && HRStringUtils.isNotEmpty(optEmail.get())) {
            getView().showErrorNotification(optEmail.get());
            return optEmail;
        }
        //邮箱重复校验
        return IOnbrdCommonAppService.getInstance().vaildSameFieldByHom("peremail", this.getView());
    }

    /**
     * 校验手机号码
     *
     * @return
     */
    private Optional<String> validatePhone() {
        DynamicObject dynamicObjectPage = getView().getModel().getDataEntity();
        String phone = dynamicObjectPage.getString("phone");

        // An empty phone passes without the format or duplicate check.
        if (HRStringUtils.isEmpty(phone)) {
            return Optional.empty();
        }

        //手机号码校验
        Optional<String> phoneResult = IOnbrdCommonAppService.getInstance().validatePhone(phone);
        if (phoneResult.isPresent()) {
            getView().showErrorNotification(phoneResult.get());
            return phoneResult;
        }
        //手机号码重复校验
        return IOnbrdCommonAppService.getInstance().vaildSameFieldByHom("phone", this.getView());
    }

    /**
     * 给控件注册监听选择事件，在选择之前进行过滤
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Seven base-data fields register this plugin for the pre-selection event; beforeF7Select
        // adds filters only for affaction and empgroup, and the others open without an added
        // filter.
        super.registerListener(e);
        BasedataEdit certificateTypeEdit = (BasedataEdit) this.getView().getControl("certificatetype");
        certificateTypeEdit.addBeforeF7SelectListener(this);

        BasedataEdit alaborreltypeEdit = (BasedataEdit) this.getView().getControl("laborreltype");
        alaborreltypeEdit.addBeforeF7SelectListener(this);

        BasedataEdit alaborrelstatusEdit = (BasedataEdit) this.getView().getControl("laborrelstatus");
        alaborrelstatusEdit.addBeforeF7SelectListener(this);

        BasedataEdit postypeEdit = (BasedataEdit) this.getView().getControl("postype");
        postypeEdit.addBeforeF7SelectListener(this);

        BasedataEdit posstatusEdit = (BasedataEdit) this.getView().getControl("posstatus");
        posstatusEdit.addBeforeF7SelectListener(this);
        //异动原因选择前过滤
        BasedataEdit affactionEdit = (BasedataEdit) this.getView().getControl("affaction");
        affactionEdit.addBeforeF7SelectListener(this);
        // 员工归属选择前过滤
        BasedataEdit empgroupEdit = (BasedataEdit) this.getView().getControl("empgroup");
        empgroupEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 选择基础资料前过滤
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取点击F7的字段编码
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        this.getModel().getDataEntity();

        QFilter filter = null;
        // Other registered fields leave the filter null, so nothing is added to the query.
        switch (propertyName) {
            case "affaction":
                // 异动原因选择前过滤
                filter = getQFilterChgevent();
                break;
            case "empgroup":
                // 员工归属选择前过滤
                filter = getQFilterWithEmpgroup();
                break;
            default:
                break;
        }

        if (!HRObjectUtils.isEmpty(filter)) {
            //设置过滤条件
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        }

    }

    private QFilter getQFilterWithStdposition() {
        Long aadminOrgId = getModel().getDataEntity().getLong("aadminorg.id");
        Map<Long, List<DynamicObject>> stdpositionMap = IBaseDataDomainService.getInstance()
                .queryStdPositionByOrg(ImmutableList.of(aadminOrgId));
        List<DynamicObject> standardPositions = stdpositionMap.get(aadminOrgId);
        if (standardPositions != null && !standardPositions.isEmpty()) {
            List<Long> ids = standardPositions.stream().map(dyInfo -> dyInfo.getLong("id")).collect(Collectors.toList());
            return new QFilter("id", "in", ids);
        }
        return new QFilter("id", "=", null);
    }

    private QFilter getQFilterWithAjob(DynamicObject ajobscm) {
        if (HRObjectUtils.isEmpty(ajobscm)) {
            return null;
        }
        return new QFilter("jobscm", "=", ajobscm.getLong("id"));
    }

    /**
     * 按职务查询职级范围和职等范围
     *
     * @return item1为职级范围，item2为职等范围
     */
    private Tuple<List<DynamicObject>, List<DynamicObject>> getLevelGradeRangesByJobId(Long jobId) {
        Map<String, Object> jobInfoMap = new HashMap<>();
        if (jobId != 0L) {
            jobInfoMap = IBaseDataDomainService.getInstance().getJobLevelGradeRangeInfoByJobId(jobId);
        }
        List<DynamicObject> jobGrades = new ArrayList<>();
        List<DynamicObject> jobleves = new ArrayList<>();
        if (jobInfoMap != null && !jobInfoMap.isEmpty()) {
            jobGrades = (List<DynamicObject>) jobInfoMap.get("jobgradeRanges");
            jobleves = (List<DynamicObject>) jobInfoMap.get("joblevelRanges");
        }
        return Tuple.create(jobleves, jobGrades);
    }

    private QFilter getQFilterWithJoblevelScm() {
        long joblevelscmId = getJobLevelGradeScmId().item1;
        return joblevelscmId == 0L ? null : new QFilter("id", "=", joblevelscmId);
    }

    private QFilter getQFilterWithJobgradeScm() {
        long jobgradescmId = getJobLevelGradeScmId().item2;
        return jobgradescmId == 0L ? null : new QFilter("id", "=", jobgradescmId);
    }

    /**
     * 按岗位、标准岗位或职务获取职级体系和职等体系
     *
     * @return item1为职级体系ID，item2为职等体系ID
     */
    private Tuple<Long, Long> getJobLevelGradeScmId() {
        long joblevelscmId = 0L;
        long jobgradescmId = 0L;
        DynamicObject onbrdBillPage = getModel().getDataEntity();
        String apositionType = onbrdBillPage.getString("apositiontype");
        if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue(), apositionType)) {
            Long stdPositionId = onbrdBillPage.getLong("stdposition.id");
            Map<String, Object> resultMap = IHbpmDataDomainService.getInstance()
                    .getStandardBuScmJob(ImmutableList.of(stdPositionId));
            if (!HRObjectUtils.isEmpty(resultMap)) {
                joblevelscmId = HOMObjectUtils.getLongValOfCustomParam(resultMap.get("joblevelscm.id"));
                jobgradescmId = HOMObjectUtils.getLongValOfCustomParam(resultMap.get("jobgradescm.id"));
            }
        } else if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), apositionType)) {
            Long apositionId = onbrdBillPage.getLong("aposition.id");
            Map<String, Object> resultMap = IHbpmDataDomainService.getInstance()
                    .getHrBuScmJob(ImmutableList.of(apositionId));
            if (!HRObjectUtils.isEmpty(resultMap)) {
                joblevelscmId = HOMObjectUtils.getLongValOfCustomParam(resultMap.get("highjoblevel.joblevelscm"));
                jobgradescmId = HOMObjectUtils.getLongValOfCustomParam(resultMap.get("highjobgrade.jobgradescm"));
            }
        }
        // 岗位未带出体系时，取职务的默认体系
        if (joblevelscmId == 0L || jobgradescmId == 0L) {
            long jobId = onbrdBillPage.getLong("ajob.id");
            Map<String, Object> jobInfoMap = new HashMap<>();
            if (jobId != 0L) {
                jobInfoMap = IBaseDataDomainService.getInstance().getJobLevelGradeRangeInfoByJobId(jobId);
            }
            if (jobInfoMap != null) {
                joblevelscmId = joblevelscmId == 0L
                        ? HOMObjectUtils.getLongValOfCustomParam(jobInfoMap.get("joblevelScmid")) : joblevelscmId;
                jobgradescmId = jobgradescmId == 0L
                        ? HOMObjectUtils.getLongValOfCustomParam(jobInfoMap.get("jobgradeScmid")) : jobgradescmId;
            }
        }
        return Tuple.create(joblevelscmId, jobgradescmId);
    }

    private QFilter getQFilterWithAjoblevel() {
        DynamicObject onbrdBillPage = getModel().getDataEntity();
        Long jobId = onbrdBillPage.getLong("ajob.id");
        QFilter qFilter = null;
        QFilter idFilter = null;
        long joblevelscmId = getModel().getDataEntity().getLong("joblevelscm.id");
        if (joblevelscmId != 0L) {
            qFilter = new QFilter("joblevelscm", "=", joblevelscmId);
        }
        String apositionType = onbrdBillPage.getString("apositiontype");
        Map<String, Object> positionLevelGradeMap = null;
        if (HRStringUtils.equals("1", apositionType)) {
            Long apositionId = getModel().getDataEntity().getLong("aposition.id");
            Map<Long, Object> jobInfoMap = IHbpmDataDomainService.getInstance()
                    .queryJobLevelAndJobGradeByPositionIds(ImmutableList.of(apositionId));
            if (!ObjectUtils.isEmpty(jobInfoMap)) {
                positionLevelGradeMap = (Map<String, Object>) jobInfoMap.get(apositionId);
            }
        } else if (HRStringUtils.equals("0", apositionType)) {
            Long stdPositionId = getModel().getDataEntity().getLong("stdposition.id");
            Map<Long, Object> jobInfoMap = IHbpmDataDomainService.getInstance()
                    .queryJobLevelAndJobGradeByStdPositionIds(ImmutableList.of(stdPositionId));
            if (!ObjectUtils.isEmpty(jobInfoMap)) {
                positionLevelGradeMap = (Map<String, Object>) jobInfoMap.get(stdPositionId);
            }
        }
        List<DynamicObject> jobleves = null;
        if (positionLevelGradeMap != null) {
            jobleves = HbpmResultUtils.getJobLevel(positionLevelGradeMap);
        }
        if (CollectionUtils.isEmpty(jobleves)) {
            Tuple<List<DynamicObject>, List<DynamicObject>> jobleveGradeTuple = getLevelGradeRangesByJobId(jobId);
            jobleves = jobleveGradeTuple.item1;
        }
        if (jobleves != null && !jobleves.isEmpty()) {
            List<Long> jobleveIdList = jobleves.stream().map(jobLevel -> jobLevel.getLong("id"))
                    .collect(Collectors.toList());
            idFilter = new QFilter("id", "in", jobleveIdList);
        }
        if (idFilter != null) {
            qFilter = qFilter == null ? idFilter : idFilter.and(qFilter);
        }
        LOGGER.info("qFilter:{}", qFilter == null ? "null" : qFilter.toString());
        return qFilter;
    }

    private QFilter getQFilterWithAjobgrade() {
        DynamicObject onbrdBillPage = getModel().getDataEntity();
        Long jobId = onbrdBillPage.getLong("ajob.id");
        QFilter qFilter = null;
        long jobgradeScmId = getModel().getDataEntity().getLong("jobgradescm.id");
        if (jobgradeScmId != 0L) {
            qFilter = new QFilter("jobgradescm", "=", jobgradeScmId);
        }
        QFilter idFilter = null;
        String apositionType = getModel().getDataEntity().getString("apositiontype");
        Map<String, Object> positionLevelGradeMap = null;
        if (HRStringUtils.equals("1", apositionType)) {
            Long apositionId = getModel().getDataEntity().getLong("aposition.id");
            Map<Long, Object> jobInfoMap = IHbpmDataDomainService.getInstance()
                    .queryJobLevelAndJobGradeByPositionIds(ImmutableList.of(apositionId));
            if (!ObjectUtils.isEmpty(jobInfoMap)) {
                positionLevelGradeMap = (Map<String, Object>) jobInfoMap.get(apositionId);
            }
        } else if (HRStringUtils.equals("0", apositionType)) {
            Long stdPositionId = getModel().getDataEntity().getLong("stdposition.id");
            Map<Long, Object> jobInfoMap = IHbpmDataDomainService.getInstance()
                    .queryJobLevelAndJobGradeByStdPositionIds(ImmutableList.of(stdPositionId));
            if (!ObjectUtils.isEmpty(jobInfoMap)) {
                positionLevelGradeMap = (Map<String, Object>) jobInfoMap.get(stdPositionId);
            }
        }
        List<DynamicObject> jobGrades = null;
        if (positionLevelGradeMap != null) {
            jobGrades = HbpmResultUtils.getJobGrade(positionLevelGradeMap);
        }
        if (CollectionUtils.isEmpty(jobGrades)) {
            jobGrades = getLevelGradeRangesByJobId(jobId).item2;
        }
        if (jobGrades != null && !jobGrades.isEmpty()) {
            List<Long> jobGradeIdList = jobGrades.stream().map(jobGrade -> jobGrade.getLong("id"))
                    .collect(Collectors.toList());
            idFilter = new QFilter("id", "in", jobGradeIdList);
        }
        if (idFilter != null) {
            qFilter = qFilter == null ? idFilter : idFilter.and(qFilter);
        }
        LOGGER.info("qFilter:{}", qFilter == null ? "null" : qFilter.toString());
        return qFilter;
    }


    /**
     * 异动原因过滤
     *
     * @return
     */
    private QFilter getQFilterChgevent() {
        // Limits change actions to records whose enable value is "1".
        return new QFilter("enable", "in", "1");
    }

    /**
     * 根据异动原因设置默认数据
     */
    private void setChgDefaultData() {
        // Applies the field defaults mapped to the selected change action. An empty action, or a
        // missing rule map, clears all rule fields. For re-entry, an empty labor status is then
        // defaulted and the probation rules applied.
        DynamicObject chgDyo = getModel().getDataEntity().getDynamicObject("affaction");
        if (Objects.isNull(chgDyo)) {
            this.setValue(null);
            return;
        }
        // 获取异动原因Id
        Long pkId = chgDyo.getLong("id");
        List<Long> ids = new ArrayList<>();
        ids.add(pkId);

        Tuple<Map<Long, Map<String, List<Long>>>, Map<Long, Map<String, String>>> chgRuleInfo =
                IPersonFileIntegrateService.getInstance().getChgRuleInfo(ids);
        // 异动规则映射
        Map<Long, Map<String, List<Long>>> infoMap = chgRuleInfo.item1;

        if (infoMap == null || infoMap.isEmpty()) {
            LOGGER.info("setChgDefaultData_null");
            this.setValue(null);
            return;
        }
        Map<String, List<Long>> ruleMap = infoMap.get(pkId);
        this.setValue(ruleMap);

        // 再入职且用工状态为空时设置默认用工状态
        String viewType = (String) this.getModel().getValue("viewtype");
        if (ViewTypeEnum.AGAIN.getCode().equals(viewType) && this.getModel().getValue("laborrelstatus") == null) {
            this.getModel().setValue("laborrelstatus", BaseDataIdConstants.HBSS_LABORRELSTATUS_1020);
            setValueByLaborrelstatus();
        }
    }

    /**
     * Every field in RULEDATA_NAME is cleared first and set only when its rule lists exactly one
     * id: [7] sets 7, while [7, 8] or a missing entry leaves null.
     */
    private void setValue(Map<String, List<Long>> ruleMap) {
        Arrays.stream(BaseDataConstants.RULEDATA_NAME).forEach(str -> {
            if (ruleMap == null) {
                this.getModel().setValue(str, null);
                return;
            }
            this.getModel().setValue(str, null);
            if ((ruleMap.get(str) != null) && (ruleMap.get(str).size() == 1)) {
                this.getModel().setValue(str, ruleMap.get(str).get(0));
            }
        });
    }

    /**
     * 新增时按编码规则生成候选人编号
     */
    private void setCandidateNumber() {
        // Generates one number by the hom_candidatenumber coding rule and caches it so
        // recycleNumber can return it; if no number is produced, the field is left unchanged.
        getView().setEnable(false, new String[]{"candidatenumber"});

        //获取编码规则
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hom_candidatenumber");
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();

        List<String> numberList = new ArrayList<>(1);
        RuleCodeUtils.codeRuleHandler(dynamicObject, numberList, 1, 1);
        if (!CollectionUtils.isEmpty(numberList)) {
            this.getView().getModel().setValue("candidatenumber", numberList.get(0));
            this.getView().getPageCache().put("candidatenumber", numberList.get(0));
        }
    }

    /**
     * 新增时校验候选人编号是否可用，不可用则重新生成
     */
    private void validateCandidateNumber() {
        // Runs only on pages flagged ADDNEW; an empty result from checkNumber generates a fresh
        // number in place of the current one.
        HRPageCache pageCache = new HRPageCache(this.getView());
        String status = pageCache.get(OperationStatus.ADDNEW.toString(), String.class);
        if (!OperationStatus.ADDNEW.toString().equals(status)) {
            return;
        }
        IRuleCodeBusinessCheckService service = CodeServiceFactory.getService("hom_candidatenumber");
        List<String> list = new ArrayList<>(1);
        list.add((String) this.getModel().getValue("candidatenumber"));
        List<String> number = service.checkNumber(list);
        if (CollectionUtils.isEmpty(number)) {
            this.setCandidateNumber();
        }
    }

    /**
     * Returns false when a hit opened the confirm dialog. Error-level hits always block. A
     * warning-level hit already ignored on this page passes field-change checks (ignorePagePache
     * false), and hasNotValidBlackList then restores its ignore reason and PASS status; save
     * checks pass true and always ask again.
     */
    private Boolean blackListValid(boolean ignorePagePache, boolean isButton) {
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        // Config is read for the record's org; when blacklist checking is disabled, everything
        // passes.
        BlacklistConfigDTO config = BlackListConfigUtil.getBlackListConfig(orgId);
        if (Boolean.FALSE.equals(config.getEnableBlacklistValid())) {
            return true;
        }
        // 阻断级校验
        BlacklistConfigDTO.ValidFieldDTO eConfigDto = config.getErrorValidFieldDto();
        Map<String, Object> checkedFieldMap = buildValidFieldDto(eConfigDto);
        IBlackListService blackListService = IBlackListService.getInstance();
        // An empty field map means a configured field is blank, so no query runs at that level.
        if (!HRMapUtils.isEmpty(checkedFieldMap)) {
            Map<String, Object> invokeResult = blackListService.queryBlackListSingle(checkedFieldMap);
            if (!HRMapUtils.isEmpty(invokeResult)) {
                if (isButton) {
                    showBlacklistValidConfirmForButton(invokeResult, "1");
                } else {
                    showBlacklistValidConfirm(invokeResult, "1");
                }
                return Boolean.FALSE;
            }
        }
        // 提示级校验，已忽略过的黑名单在字段变更时不再提示
        BlacklistConfigDTO.ValidFieldDTO wConfigDto = config.getWarnValidFieldDto();
        checkedFieldMap = buildValidFieldDto(wConfigDto);
        if (!HRMapUtils.isEmpty(checkedFieldMap)) {
            Map<String, Object> invokeResult = blackListService.queryBlackListSingle(checkedFieldMap);
            if (!HRMapUtils.isEmpty(invokeResult)) {
                String blackListId = String.valueOf(invokeResult.get("id"));
                if (!ignorePagePache && !hasNotValidBlackList(blackListId)) {
                    return true;
                }
                if (isButton) {
                    showBlacklistValidConfirmForButton(invokeResult, "2");
                } else {
                    showBlacklistValidConfirm(invokeResult, "2");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when this blacklist entry has no stored ignore reason; otherwise it puts the
     * stored reason and PASS status back on the model and returns false.
     */
    private boolean hasNotValidBlackList(String blackListId) {
        String hasIgnore = getPageCache().get(blackListId);
        if (HRStringUtils.isBlank(hasIgnore)) {
            return true;
        }
        this.getModel().setValue("ignorereason", hasIgnore);
        this.getModel().setValue("passblackliststatus", OnbrdBlackListStatusEnum.PASS.getValue());
        return false;
    }

    /**
     * 按黑名单配置组装需校验的字段，配置的字段有空值时返回空
     */
    private Map<String, Object> buildValidFieldDto(BlacklistConfigDTO.ValidFieldDTO configDto) {
        // Builds the query fields from the configured flags. If any enabled field is blank, the
        // whole map is empty and the level is skipped: with name and phone enabled and phone
        // blank, nothing is queried.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String, Object> checkedFieldMap = new HashMap<>(8);
        String name = dataEntity.getString("name");
        Long certificateType = dataEntity.getLong("certificatetype.id");
        String certificateNumber = dataEntity.getString("certificatenumber");
        String phone = dataEntity.getString("phone");
        String email = dataEntity.getString("peremail");
        if (Boolean.TRUE.equals(configDto.getName())) {
            if (HRStringUtils.isBlank(name)) {
                return Collections.emptyMap();
            }
            checkedFieldMap.put("name", name);
        }
        if (Boolean.TRUE.equals(configDto.getCertificate())) {
            if (HRStringUtils.isBlank(certificateNumber) || HRObjectUtils.isEmpty(certificateType)) {
                return Collections.emptyMap();
            }
            checkedFieldMap.put("cardtype", certificateType);
            checkedFieldMap.put("cardnumber", certificateNumber);
        }
        if (Boolean.TRUE.equals(configDto.getPhone())) {
            if (HRStringUtils.isBlank(phone)) {
                return Collections.emptyMap();
            }
            checkedFieldMap.put("phone", phone);
        }
        if (Boolean.TRUE.equals(configDto.getEmail())) {
            if (HRStringUtils.isBlank(email)) {
                return Collections.emptyMap();
            }
            checkedFieldMap.put("email", email);
        }
        return checkedFieldMap;
    }

    private void showBlacklistValidConfirm(Map<String, Object> blackListInfo, String validLevel) {
        FormShowParameter formShowParameter = setValidFormShowParameter(blackListInfo, validLevel);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Save-time checks open the dialog on the parent view rather than on this page.
     */
    private void showBlacklistValidConfirmForButton(Map<String, Object> blackListInfo, String validLevel) {
        FormShowParameter formShowParameter = setValidFormShowParameter(blackListInfo, validLevel);
        this.getView().getParentView().showForm(formShowParameter);
    }

    /**
     * A modal dialog whose close callback uses the form id as its action id, which closedCallBack
     * matches.
     */
    private FormShowParameter setValidFormShowParameter(Map<String, Object> blackListInfo, String validLevel) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("hom_blacklistvalidconfirm");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("blackListInfo", blackListInfo);
        formShowParameter.setCustomParam("validLevel", validLevel);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "hom_blacklistvalidconfirm"));
        return formShowParameter;
    }


    /**
     * A dialog closed without return data changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }

        if ("hom_blacklistvalidconfirm".equals(actionId)) {
            Map<String, String> returnDataMap = (Map<String, String>) returnData;
            String btnKey = returnDataMap.get("btnKey");
            String blackListId = returnDataMap.get("blackListId");
            String ignoreReason = returnDataMap.get("ignorereason");

            // Accepting caches the ignore reason under the blacklist id, so field-change checks
            // skip that warning, and sets PASS so save skips the blacklist step; the
            // former-employee check then runs, which certificate changes skip after a hit.
            if ("btnok".equals(btnKey)) {
                this.getView().getPageCache().put(blackListId, ignoreReason);
                getModel().setValue("ignorereason", ignoreReason);
                getModel().setValue("passblackliststatus", OnbrdBlackListStatusEnum.PASS.getValue());

                // 原雇员校验
                this.formerEmployeeValid();
            } else if ("btnno".equals(btnKey) || "btncancel".equals(btnKey)) {
                getModel().setValue("ignorereason", null);
                getModel().setValue("passblackliststatus", OnbrdBlackListStatusEnum.NO_PASS.getValue());
            }
        }
    }

    /**
     * 把身份证的性别值带到新增页面性别输入框中
     *
     * @param idCardNumber 身份证号
     */
    private void setValueByIdCardNumber(String idCardNumber) {
        // An unparseable number leaves the gender unchanged; otherwise a true gender flag maps to
        // male and false to female, and the gender control is redrawn.
        IDCardInfo idCardInfo = IDCardUtils.parse(idCardNumber);
        if (Objects.nonNull(idCardInfo)) {
            HbssSexEnum hbssSex = idCardInfo.getGender() ? HbssSexEnum.MALE : HbssSexEnum.FEMALE;
            getModel().setValue("gender", hbssSex.getId());
            this.getView().updateView("gender");
        }
    }

    /**
     * transdate is recomputed from the whole data entity, not from the changed field alone.
     */
    private void calculateTransDate(PropertyChangedArgs args) {
        DynamicObject dataEntity = getModel().getDataEntity();
        getModel().setValue("transdate", DateUtils.setTransDate(dataEntity));
    }

    /**
     * Edits to the backup effect date flow into the real effect date at once, keeping transdate
     * correct before save.
     */
    private void changeWithEffectDateBak(PropertyChangedArgs args) {
        IDataModel dataModel = this.getModel();
        dataModel.setValue("effectdate", dataModel.getValue(EFFECTDATEBAK));
        calculateTransDate(args);
    }

    /**
     * Looks up the job's class long name by its business object id and bsed date; a missing map
     * entry sets jobclasslongname to null.
     */
    private void setJobClassLongName() {
        DynamicObject job = (DynamicObject) this.getModel().getValue(JOB);
        if (!HRObjectUtils.isEmpty(job)) {
            long jobBoId = job.getLong("boid");
            Map<Long, String> jobClassLongNameMap = IHrmpExternalService.getInstance().getJobClassLongNameByJobAndBsed(
                    Lists.newArrayList(jobBoId), job.getDate("bsed"));
            this.getModel().setValue("jobclasslongname", jobClassLongNameMap.get(jobBoId));
        }
    }

    private void changeWithJob(PropertyChangedArgs propertyChangedArgs) {
        setJobClassLongName();
    }

    /**
     * 员工归属选择前过滤
     *
     * @return
     */
    private QFilter getQFilterWithEmpgroup() {
        // Limits employee groups to the business field with the HBSS_BUSSINESSFIELD_103010 id; if
        // that record is missing, no filter is added.
        DynamicObject bussinessfield = IBaseDataDomainService.getInstance().getBaseDataInfoById(
                "hbss_bussinessfield", BaseDataIdConstants.HBSS_BUSSINESSFIELD_103010, "id");
        if (bussinessfield == null) {
            return null;
        }
        return new QFilter("bussinessfield", "=", bussinessfield.getLong("id"));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // 编辑模式，在退出解锁入职档案
        if (HRStringUtils.equalsIgnoreCase(status.name(), "EDIT")) {
            Long onbrdBillId = getModel().getDataEntity().getLong("id");
            IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdBillId, "hom_onbrdinfo");
        }
        if (OperationStatus.ADDNEW.equals(status)) {
            recycleNumber();
        }
    }

    /**
     * A cached number exists only if one was generated and no save reached its final step; it goes
     * back to the coding rule.
     */
    private void recycleNumber() {
        String candidateNumber = getView().getPageCache().get("candidatenumber");
        if (HRStringUtils.isEmpty(candidateNumber)) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hom_candidatenumber");
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        RuleCodeUtils.recycleNumber(dynamicObject, candidateNumber);
    }

    /**
     * 头像识别事件
     */
    private void changeHeadPhoto() {
        // 获取图片路径
        String relativeUrl = getModel().getDataEntity().getString("picturefield");
        // With no picture, nothing happens; the full image URL is built before the OCR switch is
        // checked.
        if (HRStringUtils.isEmpty(relativeUrl)) {
            return;
        }

        String imageUrl = FileServiceUtils.getImageFullUrl(relativeUrl);

        // Face detection runs only when OCR is enabled.
        if (!IHomToCvpAppService.getInstance().ocrIsEnable()) {
            return;
        }

        FaceDetectResult faceDetectResult = IHomFaceDetectService.getInstance().detectFaceImage(imageUrl);
        LOGGER.info("===faceDetectResult.errorCode:{}===", faceDetectResult.getErrorCode());
        LOGGER.info("===faceDetectResult.description:{}==", faceDetectResult.getDescription());
        // 判断人脸检测是否成功
        if (!faceDetectResult.isRightFacePhoto()) {
            getView().showTipNotification(
                    ResManager.loadKDString("未识别到人像内容，请确保上传人像图片。", "OnbrdInfoEdit_7", "hr-hom-formplugin", new Object[0]));
        }
    }

}
