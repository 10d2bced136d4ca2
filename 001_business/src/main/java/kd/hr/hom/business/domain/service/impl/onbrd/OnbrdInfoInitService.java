/*
 * Fills in and normalizes onboarding registration bills before they are saved, and supplies
 * helpers for bill numbers, HR business units, companies, change actions and talent-center data.
 * The entry point initFieldValue walks the same wrapper list through a fixed chain of steps: trim
 * name and employee number, set base fields, then (for new background creation only) match former
 * employees and assign bill numbers and statuses, then company, organizations, job-related fields,
 * and finally an extension plugin for the employee number. Every step writes directly into the
 * DynamicObject held by each HomCommonWrapper, and later steps read what earlier ones wrote, so
 * the order of calls matters. Organization and job data are fetched in batches through domain
 * services and RPC, then matched back to each bill by bill id, admin org or job id. syncInfoToHcf
 * is separate: it parses ID-card numbers and writes base and credential records to the
 * talent-center entities.
 */
package kd.hr.hom.business.domain.service.impl.onbrd;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.repository.common.HomConfigRepository;
import kd.hr.hom.business.domain.service.common.IBaseDataDomainService;
import kd.hr.hom.business.domain.service.hcf.IHcfDataDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdInfoInitService;
import kd.hr.hom.common.constant.BaseDataIdConstants;
import kd.hr.hom.common.constant.HcfCanCreConstants;
import kd.hr.hom.common.entity.HomCommonWrapper;
import kd.hr.hom.common.entity.IDCardInfo;
import kd.hr.hom.common.enums.BillStatusEnum;
import kd.hr.hom.common.enums.InitTypeEnum;
import kd.hr.hom.common.enums.OnbrdDataSourceEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.PositionTypeEnum;
import kd.hr.hom.common.enums.ProcessStatusEnum;
import kd.hr.hom.common.enums.SynchStatusEnum;
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.hr.hom.common.util.IDCardUtils;
import kd.sdk.hr.hom.business.onbrd.IOnbrdService;

/**
 * 入职登记初始化实现
 */
public class OnbrdInfoInitService implements IOnbrdInfoInitService {

    private static final Log LOGGER = LogFactory.getLog(OnbrdInfoInitService.class);

    @Override
    public void initFieldValue(DynamicObject[] onbrdBillInfos, String initType) {
        // Changes land on the passed DynamicObjects themselves; the wrappers, and any error
        // messages added to them during initialization, stay local to this call.
        List<HomCommonWrapper> onbrdBillWrapperList = Stream.of(onbrdBillInfos).map(HomCommonWrapper::new).collect(Collectors.toList());
        initFieldValue(onbrdBillWrapperList, initType);
    }

    @Override
    public void initFieldValue(List<HomCommonWrapper> onbrdBillWrapperList, String initType) {
        LOGGER.info("Start initializing OnbrdBillInfos, initType:" + initType);
        // Trimming runs first so every later step, including the name comparison in
        // setValueByJudgeFormerEmployee, sees trimmed values. initBillInfo must follow
        // initBaseInfo because initBaseInfo clears appdispatchnum for non-cadres, which then skips
        // the appointment lookup. extInitInfo runs last so the plugin's copy holds every field set
        // before it.
        autoFormatFieldValue(onbrdBillWrapperList);
        initBaseInfo(onbrdBillWrapperList, initType);
        initBillInfo(onbrdBillWrapperList, initType);
        initWorkInfo(onbrdBillWrapperList, initType);
        initRelationshipManagement(onbrdBillWrapperList, initType);
        initJobInfos(onbrdBillWrapperList, initType);
        extInitInfo(onbrdBillWrapperList, initType);
        LOGGER.info("End initializing OnbrdBillInfos, length:" + onbrdBillWrapperList.size());
    }

    /**
     * 通过扩展插件设置工号
     *
     * @param initType 初始化类型
     */
    private void extInitInfo(List<HomCommonWrapper> onbrdBillWrapperList, String initType) {
        // The lambda receives an IOnbrdService plugin from the proxy; its null return is not used,
        // since results are written straight into each bill.
        HRPluginProxy<IOnbrdService> hrPluginProxy = HRPlugInProxyFactory.create(null, IOnbrdService.class,
                "kd.sdk.hr.hom.business.onbrd.IOnbrdService", null);
        hrPluginProxy.callReplace(hrPlugin -> {
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hom_onbrdbilltpl");
            onbrdBillWrapperList.forEach(onbrdBillWrapper -> {
                DynamicObject bizData = onbrdBillWrapper.getBizData();
                // The plugin gets a fresh hom_onbrdbilltpl object filled by copying the bill, not
                // the bill itself, so only the returned employee number reaches the bill; an empty
                // return keeps the already trimmed employeeno.
                DynamicObject temp = hrBaseServiceHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(bizData, temp);
                String employeeNo = hrPlugin.setEmployeeNo(temp, initType);
                if (HRStringUtils.isNotEmpty(employeeNo)) {
                    bizData.set("employeeno", employeeNo);
                }
            });
            return null;
        });
    }

    /**
     * 去除姓名、工号前后空格
     */
    private void autoFormatFieldValue(List<HomCommonWrapper> onbrdBillWrapperList) {
        for (HomCommonWrapper onbrdBillWrapper : onbrdBillWrapperList) {
            DynamicObject onbrdBill = onbrdBillWrapper.getBizData();
            // 去除姓名前后空格
            ILocaleString name = onbrdBill.getLocaleString("name");
            // Only the value returned by getLocaleValue is trimmed; an empty or missing name is
            // left as is.
            if (name != null && !name.isEmpty() && name.getLocaleValue() != null) {
                name.setLocaleValue(name.getLocaleValue().trim());
                onbrdBill.set("name", name);
            }
            // A null employee number stays null; any other value, including an empty one, is
            // stored back trimmed.
            String employeeno = onbrdBill.getString("employeeno");
            if (employeeno != null) {
                onbrdBill.set("employeeno", employeeno.trim());
            }
        }

    }

    /**
     * 初始化一些基础字段，包括单据状态、创建人、修改人、数据来源等
     */
    private void initBaseInfo(List<HomCommonWrapper> onbrdBillWrapperList, String initType) {
        // User and time are read once, so every bill in the batch gets the same modifier and the
        // same timestamp.
        long userId = RequestContext.get().getCurrUserId();
        Date sysDate = new Date();
        for (HomCommonWrapper onbrdBillWrapper : onbrdBillWrapperList) {
            DynamicObject onbrdBill = onbrdBillWrapper.getBizData();
            // Status, creator and create time are set only for new imports; other init types keep
            // whatever the bill already holds.
            if (HRStringUtils.equals(InitTypeEnum.ONBRD_NEW_IMPORT.getValue(), initType)) {
                onbrdBill.set("billstatus", BillStatusEnum.SAVE.getCode());
                onbrdBill.set("creator", userId);
                onbrdBill.set("createtime", sysDate);
            }

            onbrdBill.set("modifier", userId);
            onbrdBill.set("modifytime", sysDate);
            // Copies the number of the referenced candidate into a plain field on the bill.
            onbrdBill.set("candidatenumber", onbrdBill.getString("candidate.number"));

            // 设置入职登记单据的来源
            if (HRStringUtils.equals(InitTypeEnum.ONBRD_NEW_ADDONE.getValue(), initType) ||
                    HRStringUtils.equals(InitTypeEnum.ONBRD_NEW_IMPORT.getValue(), initType)) {
                onbrdBill.set("datasource", OnbrdDataSourceEnum.HOM.getValue());
            } else if (HRStringUtils.equals(InitTypeEnum.ONBRD_NEW_INTEGERATE_TSC.getValue(), initType)) {
                onbrdBill.set("datasource", OnbrdDataSourceEnum.TSC.getValue());
            } else if (HRStringUtils.equals(InitTypeEnum.ONBRD_NEW_INTEGERATE_THIRDSYS.getValue(), initType)) {
                onbrdBill.set("datasource", OnbrdDataSourceEnum.THIRD_SYS.getValue());
            }

            // An empty leader type defaults to "0".
            if (HRStringUtils.isEmpty(onbrdBill.getString("leadertype"))) {
                onbrdBill.set("leadertype", "0");
            }

            // 非干部，清空任免关系、干部类型和拟任命文件单号
            if (Boolean.FALSE.equals(onbrdBill.getBoolean("iscadre"))) {
                onbrdBill.set("appremoverel", null);
                onbrdBill.set("cadretype", null);
                onbrdBill.set("appdispatchnum", "");
            }
        }
    }

    /**
     * 初始化业务信息字段
     */
    @Override
    public void initBillInfo(List<HomCommonWrapper> onbrdBillWrapperList, String initType) {
        // Only new background creation (import, TSC or third-system integration) continues; manual
        // add and update types return here with no bill number, status or view type set.
        boolean isNewBackground = HRStringUtils.equals(InitTypeEnum.ONBRD_NEW_IMPORT.getValue(), initType)
                || HRStringUtils.equals(InitTypeEnum.ONBRD_NEW_INTEGERATE_TSC.getValue(), initType)
                || HRStringUtils.equals(InitTypeEnum.ONBRD_NEW_INTEGERATE_THIRDSYS.getValue(), initType);
        if (!isNewBackground) {
            return;
        }
        // 判断是否前员工并设置相关字段
        setValueByJudgeFormerEmployee(onbrdBillWrapperList);

        // 按视图类型分组获取单据编码
        Map<String, List<HomCommonWrapper>> wrapperGroupMap = onbrdBillWrapperList.stream().collect(Collectors.groupingBy(onbrdBillWrapper -> onbrdBillWrapper.getBizData().getString("viewtype")));
        for (Map.Entry<String, List<HomCommonWrapper>> entry : wrapperGroupMap.entrySet()) {
            List<HomCommonWrapper> wrapperGroupList = entry.getValue();
            DynamicObject[] onbrdBills = wrapperGroupList.stream().map(HomCommonWrapper::getBizData).toArray(DynamicObject[]::new);
            String[] billNos = this.getBatchNumberByCodeRule("hom_onbrdbillbase", "", wrapperGroupList.size(), onbrdBills);
            // Numbers are handed out from the end of the array. Example: three bills and three
            // numbers give bill 1 billNos[2], bill 2 billNos[1], bill 3 billNos[0]; if only two
            // numbers come back, bill 1 gets billNos[1], bill 2 gets billNos[0] and bill 3 keeps
            // its current billno.
            int index = billNos.length;
            if (index < wrapperGroupList.size()) {
                LOGGER.info("Fail to getBatchNumber for onbrdbill, onbrdBillInfos:{}, billNos:{}", onbrdBillWrapperList.size(), index);
            }
            for (HomCommonWrapper onbrdBillWrapper : wrapperGroupList) {
                DynamicObject onbrdBill = onbrdBillWrapper.getBizData();
                // 从后面开始取编码
                if (--index >= 0) {
                    onbrdBill.set("billno", billNos[index]);
                }
            }
        }
        LOGGER.info("End getBatchNumberByCodeRule");

        // Every bill of these init types restarts as waiting to start and waiting to sync, and is
        // marked valid with "0"; processstatus is defaulted only when blank, so an incoming value
        // is kept.
        for (HomCommonWrapper onbrdBillWrapper : onbrdBillWrapperList) {
            DynamicObject onbrdBill = onbrdBillWrapper.getBizData();
            onbrdBill.set("enrollstatus", OnbrdStatusEnum.WAIT_START.getValue());
            onbrdBill.set("synchstatus", SynchStatusEnum.SYNCH_WAIT.getValue());
            if (HRStringUtils.isBlank(onbrdBill.getString("processstatus"))) {
                onbrdBill.set("processstatus", ProcessStatusEnum.WAIT_PROCESS.getValue());
            }
            onbrdBill.set("isinvalid", "0");
        }

    }

    /**
     * 初始化工作信息
     */
    private void initWorkInfo(List<HomCommonWrapper> onrdBillWrapperList, String initType) {
        DynamicObject[] onbrdBillInfos = onrdBillWrapperList.stream().map(HomCommonWrapper::getBizData).toArray(DynamicObject[]::new);
        // The returned map is keyed by bill id; a bill whose admin org has no company mapping gets
        // acompany set to null, replacing any earlier value.
        Map<Long, Long> orgCompanyMap = this.getOrgAcompanyMap(onbrdBillInfos);
        for (HomCommonWrapper onbrdBillWrapper : onrdBillWrapperList) {
            DynamicObject onbrdBill = onbrdBillWrapper.getBizData();
            Long onbrdBillId = onbrdBill.getLong("id");
            onbrdBill.set("acompany", orgCompanyMap.get(onbrdBillId));
        }
    }

    /**
     * 初始化组织相关关系，包括入职组织、职位体系组织、人力业务单元、挂靠行政组织
     */
    private void initRelationshipManagement(List<HomCommonWrapper> onrdBillWrapperList, String initType) {

        DynamicObject[] onbrdBillInfos = onrdBillWrapperList.stream().map(HomCommonWrapper::getBizData).toArray(DynamicObject[]::new);
        // The current organization from the request context is the fallback for an empty org or
        // ajobscmorg.
        long orgId = RequestContext.get().getOrgId();
        Map<Long, Long> hrBuOrgMap = this.getHRBuOrgMap(onbrdBillInfos);
        for (HomCommonWrapper onbrdBillWrapper : onrdBillWrapperList) {

            DynamicObject onbrdBill = onbrdBillWrapper.getBizData();

            if (HRObjectUtils.isEmpty(onbrdBill.get("org"))) {
                onbrdBill.set("org", orgId);
            }

            // 未填写时默认为当前组织
            if (HRObjectUtils.isEmpty(onbrdBill.get("ajobscmorg"))) {
                onbrdBill.set("ajobscmorg", orgId);
            }
            Long onbrdBillId = onbrdBill.getLong("id");
            // hrbu becomes null when the bill has no admin org or no business unit was found for
            // it; affiliateadminorg always mirrors aadminorg.
            onbrdBill.set("hrbu", hrBuOrgMap.get(onbrdBillId));
            onbrdBill.set("affiliateadminorg", onbrdBill.get("aadminorg"));
        }
    }

    /**
     * 初始化任职职位字段信息
     */
    @Override
    public void initJobInfos(List<HomCommonWrapper> onbrdBillWrapperList, String initType) {
        // 查询关联的字段信息
        List<Long> jobIds = onbrdBillWrapperList.stream().map(onbrdBillWrapper -> HOMObjectUtils.getDynamicObjectFieldId(onbrdBillWrapper.getBizData(), "ajob")).collect(Collectors.toList());
        Map<Long, Map<String, Object>> jobRelationInfoMap = IBaseDataDomainService.getInstance().getJobLevelGradeRangeInfoByJobIds(jobIds);
        // With no job information for any of the jobs, the whole step is skipped; a single bill
        // without information is skipped by the continue below.
        if (CollectionUtils.isEmpty(jobRelationInfoMap)) {
            return;
        }
        for (HomCommonWrapper onbrdBillWrapper : onbrdBillWrapperList) {
            DynamicObject onbrdBill = onbrdBillWrapper.getBizData();
            Long jobId = HOMObjectUtils.getDynamicObjectFieldId(onbrdBill, "ajob");
            Map<String, Object> jobRelationInfo = jobRelationInfoMap.get(jobId);
            if (CollectionUtils.isEmpty(jobRelationInfo)) {
                continue;
            }
            // Sequence, family and class come from the job whatever the position type is.
            HOMObjectUtils.setDesDyValueIfNotEmpty(onbrdBill, "jobseq", jobRelationInfo.get("jobseq"));
            HOMObjectUtils.setDesDyValueIfNotEmpty(onbrdBill, "jobfamily", jobRelationInfo.get("jobfamily"));
            HOMObjectUtils.setDesDyValueIfNotEmpty(onbrdBill, "jobclass", jobRelationInfo.get("jobclass"));

            String apositionType = onbrdBill.getString("apositiontype");
            // 任职类型为2时才设置职位体系相关字段
            if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_JOB.getValue(), apositionType)) {
                HOMObjectUtils.setDesDyValueIfNotEmpty(onbrdBill, "ajobscm", jobRelationInfo.get("jobscm"));
                // This runs after initRelationshipManagement has defaulted ajobscmorg to the
                // current org, so that default is what the helper sees on the bill.
                HOMObjectUtils.setDesDyValueIfNotEmpty(onbrdBill, "ajobscmorg", jobRelationInfo.get("createOrg"));
                // 通过excel导入的时候不走下面的逻辑
                if (!HRStringUtils.equals(InitTypeEnum.ONBRD_NEW_IMPORT.getValue(), initType) &&
                        !HRStringUtils.equals(InitTypeEnum.ONBRD_UPDATE_IMPORT.getValue(), initType)) {
                    HOMObjectUtils.setDesDyValueIfNotEmpty(onbrdBill, "joblevelscm", jobRelationInfo.get("joblevelScmid"));
                    HOMObjectUtils.setDesDyValueIfNotEmpty(onbrdBill, "jobgradescm", jobRelationInfo.get("jobgradeScmid"));

                    List<DynamicObject> jobLevelInfos = (List<DynamicObject>) jobRelationInfo.get("joblevelRanges");
                    List<DynamicObject> jobGradeInfos = (List<DynamicObject>) jobRelationInfo.get("jobgradeRanges");
                    // 职级范围只有一个时才设置
                    if (jobLevelInfos != null && jobLevelInfos.size() == 1) {
                        HOMObjectUtils.setDesDyValueIfNotEmpty(onbrdBill, "ajoblevel", jobLevelInfos.get(0));
                    }
                    // 职等范围只有一个时才设置
                    if (jobGradeInfos != null && jobGradeInfos.size() == 1) {
                        HOMObjectUtils.setDesDyValueIfNotEmpty(onbrdBill, "ajobgrade", jobGradeInfos.get(0));
                    }
                }
            }
        }
    }

    /**
     * 通过入职单的行政组织获取人力业务单元
     *
     * @param onbrdBillInfos 入职单信息
     * @return 入职单id和人力业务单元id的映射Map
     */
    @Override
    public Map<Long, Long> getHRBuOrgMap(DynamicObject[] onbrdBillInfos) {
        // Builds bill id to admin org id only for bills that have an admin org; the distinct org
        // ids are what the RPC is asked about.
        Map<Long, Long> hrBuOrgMap = Maps.newHashMapWithExpectedSize(onbrdBillInfos.length);
        Map<Long, Long> onbrdAdminOrgMap = Maps.newHashMapWithExpectedSize(onbrdBillInfos.length);
        Set<Long> adminorgIdSet = Sets.newHashSetWithExpectedSize(onbrdBillInfos.length);
        for (DynamicObject onbrdBillInfo : onbrdBillInfos) {
            Long onbrdBillId = onbrdBillInfo.getLong("id");
            DynamicObject aadminOrg = onbrdBillInfo.getDynamicObject("aadminorg");
            if (!HRObjectUtils.isEmpty(aadminOrg)) {
                Long orgID = aadminOrg.getLong("id");
                adminorgIdSet.add(orgID);
                onbrdAdminOrgMap.put(onbrdBillId, orgID);
            }
        }

        // 组装参数
        DynamicObject bussinessType = IBaseDataDomainService.getInstance()
                .getBaseDataInfoById("hrcs_bussinesstype", BaseDataIdConstants.HRCS_BUSSINESSTYPE_1010, "bussinesstype");
        // The business type id comes from the base data record behind HRCS_BUSSINESSTYPE_1010, or
        // 0L when that record is missing. Every admin org is mapped to this same one-element set;
        // the keys come from a set, so the merge function never fires.
        Set<Long> bussinessTypeIds = ImmutableSet.of(bussinessType == null ? 0L : bussinessType.getLong("bussinesstype.id"));
        Map<Long, Set<Long>> orgId2BusinessType = adminorgIdSet.stream()
                .collect(Collectors.toMap(adminorgId -> adminorgId, adminorgId -> bussinessTypeIds, (oldValue, newValue) -> newValue));
        // One RPC to the hrcs strategy service covers all admin orgs; each result map is read for
        // adminOrgId and hrBuId, and when two rows share an admin org the later row wins.
        List<Map<String, Long>> queryHrBuResultList = (List<Map<String, Long>>) HRMServiceHelper.invokeHRMPService(
                "hrcs", "IHRCSStrategyService", "getHrBuByBusinessType", new Object[]{orgId2BusinessType, 1010L});

        LOGGER.info(JSONObject.toJSONString(queryHrBuResultList));
        Map<Long, Long> adminHRBuOrgMap = queryHrBuResultList.stream()
                .collect(Collectors.toMap(hrBuInfoMap -> hrBuInfoMap.get("adminOrgId"),
                        hrBuInfoMap -> hrBuInfoMap.get("hrBuId"), (oldValue, newValue) -> newValue));

        // Bills without an admin org never enter onbrdAdminOrgMap, so they are absent from the
        // result and a lookup by their id yields null.
        for (Map.Entry<Long, Long> entry : onbrdAdminOrgMap.entrySet()) { // 获取每个行政组织对应的人力业务单元
            Long orgID = entry.getValue();
            Long hrBuOrg = adminHRBuOrgMap.getOrDefault(orgID,null);
            hrBuOrgMap.put(entry.getKey(), hrBuOrg);
        }
        return hrBuOrgMap;
    }


    /**
     * 通过入职单的行政组织获取人力业务单元，key为行政组织编码
     * @param onbrdBillInfos 入职单列表
     * @return map key-行政组织编码，value-人力业务单元id
     */
    @Override
    public Map<String, Long> getHRBuOrgMapNew(List<DynamicObject> onbrdBillInfos) {
        // Same lookup as getHRBuOrgMap, but the result is keyed by admin org number, so bills
        // sharing an admin org collapse into one entry and bills without one are skipped.
        Map<String, Long> hrBuOrgMap = Maps.newHashMapWithExpectedSize(onbrdBillInfos.size());
        Map<String, Long> onbrdAdminOrgMap = Maps.newHashMapWithExpectedSize(onbrdBillInfos.size());
        Set<Long> adminorgIdSet = Sets.newHashSetWithExpectedSize(onbrdBillInfos.size());
        for (DynamicObject onbrdBillInfo : onbrdBillInfos) {
            DynamicObject aadminOrg = onbrdBillInfo.getDynamicObject("aadminorg");
            if (HRObjectUtils.isEmpty(aadminOrg)) {
                continue;
            }
            Long orgID = aadminOrg.getLong("id");
            adminorgIdSet.add(orgID);
            onbrdAdminOrgMap.put(aadminOrg.getString("number"), orgID);
        }

        // 组装参数
        DynamicObject bussinessType = IBaseDataDomainService.getInstance()
                .getBaseDataInfoById("hrcs_bussinesstype", BaseDataIdConstants.HRCS_BUSSINESSTYPE_1010, "bussinesstype");
        Set<Long> bussinessTypeIds = ImmutableSet.of(bussinessType == null ? 0L : bussinessType.getLong("bussinesstype.id"));
        Map<Long, Set<Long>> orgId2BusinessType = adminorgIdSet.stream()
                .collect(Collectors.toMap(adminorgId -> adminorgId, adminorgId -> bussinessTypeIds, (oldValue, newValue) -> newValue));
        List<Map<String, Long>> queryHrBuResultList = (List<Map<String, Long>>) HRMServiceHelper.invokeHRMPService(
                "hrcs", "IHRCSStrategyService", "getHrBuByBusinessType", new Object[]{orgId2BusinessType, 1010L});

        LOGGER.info(JSONObject.toJSONString(queryHrBuResultList));
        Map<Long, Long> adminHRBuOrgMap = queryHrBuResultList.stream()
                .collect(Collectors.toMap(hrBuInfoMap -> hrBuInfoMap.get("adminOrgId"),
                        hrBuInfoMap -> hrBuInfoMap.get("hrBuId"), (oldValue, newValue) -> newValue));

        for (Map.Entry<String, Long> entry : onbrdAdminOrgMap.entrySet()) { // 获取每个行政组织对应的人力业务单元
            Long orgID = entry.getValue();
            Long hrBuOrg = adminHRBuOrgMap.getOrDefault(orgID, null);
            hrBuOrgMap.put(entry.getKey(), hrBuOrg);
        }
        return hrBuOrgMap;
    }

    /**
     * 根据行政组织获取组织所在的公司
     *
     * @param onbrdBillInfos 入职单信息
     * @return 入职单id和公司id的映射Map
     */
    @Override
    public Map<Long, Long> getOrgAcompanyMap(DynamicObject[] onbrdBillInfos) {

        Map<Long, Long> adminorgIdMap = Maps.newHashMapWithExpectedSize(onbrdBillInfos.length);
        // Admin org ids are collected for every bill, duplicates included, and resolved to
        // companies in one RPC; the result is then re-keyed by bill id.
        List<Long> adminOrgIds =
                Stream.of(onbrdBillInfos).map(onbrdBill -> onbrdBill.getLong("aadminorg.id")).collect(Collectors.toList());
        Map<Long, Long> orgCompanyMap =
                IBaseDataDomainService.getInstance().getCompanyMapWithAdminorgByRPC(adminOrgIds);
        for (DynamicObject onbrdBill : onbrdBillInfos) { // 获取每个行政组织所在的公司
            Long aadminOrgId = onbrdBill.getLong("aadminorg.id");
            adminorgIdMap.put(onbrdBill.getLong("id"), orgCompanyMap.get(aadminOrgId));
        }
        return adminorgIdMap;
    }

    /**
     * 根据证件类型和证件号判断是否前员工，设置视图类型、人员等字段
     *
     * @param onbrdBillWrapperList 入职单列表
     */
    private void setValueByJudgeFormerEmployee(List<HomCommonWrapper> onbrdBillWrapperList) {

        IHomToHrpiAppService homToHrpiAppService = IHomToHrpiAppService.getInstance();
        LOGGER.info("start isFormerEmployeeByCreNumberAndCreType");
        // Bills are grouped by certificate type id so each former-employee query concerns a single
        // certificate type.
        Map<Long, List<HomCommonWrapper>> wrapperGroupMap = onbrdBillWrapperList.stream().collect(Collectors.groupingBy(onbrdBillWrapper -> onbrdBillWrapper.getBizData().getLong("certificatetype.id")));
        for (Map.Entry<Long, List<HomCommonWrapper>> entry : wrapperGroupMap.entrySet()) {
            List<HomCommonWrapper> billWrapperList = entry.getValue();
            // 拿到所有非空的证件号
            List<String> certificateNumbers = new ArrayList<>();
            // Empty certificate numbers are left out of the query, so bills without one find no
            // match below and keep an empty view type until the final loop.
            billWrapperList.stream().filter(onbrdBillWrapper -> HRStringUtils.isNotEmpty(onbrdBillWrapper.getBizData().getString("certificatenumber"))).
                    forEach(onbrdBillWrapper -> certificateNumbers.add(onbrdBillWrapper.getBizData().getString("certificatenumber")));

            // 通过证件号和证件类型匹配员工
            Map<String, Map<String, Object>> resultMap = homToHrpiAppService.isFormerEmployeeByCreNumberAndCreType(certificateNumbers, entry.getKey());
            // 遍历入职单信息，进行相关属性赋值
            for (HomCommonWrapper onbrdBillWrapper : billWrapperList) {
                DynamicObject onbrdBill = onbrdBillWrapper.getBizData();
                // Matches are keyed by certificate number; a bill with no match keeps its current
                // fields.
                Map<String, Object> formerEmployeeMap = resultMap.get(onbrdBill.getString("certificatenumber"));
                if (CollectionUtils.isEmpty(formerEmployeeMap)) {
                    continue;
                }
                // personfield is turned into a string, or "" when the match carries none, for the
                // duplicate check and the appointment lookup.
                String personfield = formerEmployeeMap.get("personfield") == null ? "" : formerEmployeeMap.get("personfield").toString();
                String candidateNumStr = IOnbrdCommonAppService.getInstance().validPhoneAndNum(onbrdBill, "personfield", personfield);
                // A non-empty result is a candidate number that is reported as an error message,
                // but the bill is still marked as a former employee below.
                if (HRStringUtils.isNotEmpty(candidateNumStr)) {
                    String msg = String.format(ResManager.loadKDString("您填写的数据与候选人编号为%s的“姓名”存在重复，请仔细核对", "OnbrdInfoEdit_18", "hr-hom-business", new Object[0]), candidateNumStr);
                    onbrdBillWrapper.addErrMsg(msg);
                }
                // 进行任免关系的录入
                Boolean enableSihc = this.enableSihc();
                if (onbrdBill.containsProperty("appdispatchnum")) {
                    String appdispatchnum = onbrdBill.getString("appdispatchnum");
                    if (enableSihc && HRStringUtils.isNotEmpty(appdispatchnum) && HRStringUtils.isNotEmpty(personfield)) {
                        // personfield must be numeric here, since Long.parseLong throws on any
                        // other text.
                        DynamicObject[] appointRemovErels = IHomToHrpiAppService.getInstance().queryAppointRemovErels(Long.parseLong(personfield), appdispatchnum);
                        // Only a single matching appointment relation is applied; zero or several
                        // leave appremoverel unchanged.
                        if (appointRemovErels.length == 1) {
                            onbrdBill.set("appremoverel", appointRemovErels[0].getLong("id"));
                        }
                    }
                }
                // The raw personfield from the match is stored, not the string form built above.
                onbrdBill.set("viewtype", ViewTypeEnum.AGAIN.getCode());
                onbrdBill.set("personfield", formerEmployeeMap.get("personfield"));
                LOGGER.info("setValueByJudgeFormerEmployee number {},name {}, formerEmployeeMap name {}", onbrdBill.getString("certificatenumber"), onbrdBill.getLocaleString("name").getLocaleValue(), formerEmployeeMap.get("name"));
                // 通过证件号识别为前员工，但姓名与系统适配结果不匹配，则给出警告
                if (!HRStringUtils.equals(onbrdBill.getLocaleString("name").getLocaleValue(), formerEmployeeMap.get("name").toString())) {
                    onbrdBillWrapper.addErrMsg(ResManager.loadKDString("通过该人员的证件号，系统识别为前员工，但姓名与系统适配结果不匹配，请核对其信息；", "OnbrdInfoInitService_6", "hr-hom-business", new Object[0]));
                }
            }

        }
        LOGGER.info("start getPersonInfoFuzzyDedupByPhoneAndName");
        // Any bill still without a view type, matched or not, becomes ROUTINE; bills that came in
        // with a view type keep it.
        for (HomCommonWrapper onbrdBillWrapper : onbrdBillWrapperList) {
            DynamicObject onbrdBill = onbrdBillWrapper.getBizData();
            if (HRStringUtils.isEmpty(onbrdBill.getString("viewtype"))) {
                onbrdBill.set("viewtype", ViewTypeEnum.ROUTINE.getCode());
            }
        }
        LOGGER.info("end getPersonInfoFuzzyDedupByPhoneAndName");
    }

    public Boolean enableSihc() {
        // Reads the switch from the soecs SystemConfigMService and casts the result to Boolean.
        return (Boolean) HRMServiceHelper.invokeHRMPService("soecs",
                "SystemConfigMService", "enableSihc", new Object[0]);
    }

    /**
     * 根据单据的某一个数据实体信息，获取多个编码
     *
     * @param entityNumber 实体编号
     * @param orgID        编码规则所在的组织
     * @param count        要获取的编码数量
     * @param dataInfos    用来匹配编码规则的单据信息，只使用第一个，为空时按实体新建
     * @return 编码
     */
    @Override
    public String[] getBatchNumberByCodeRule(String entityNumber, String orgID, int count, DynamicObject[] dataInfos) {
        // With no usable sample bill, a blank object of the entity's own type is used so the code
        // rule can still be matched; only dataInfos[0] is passed on, whatever the array length.
        if (dataInfos == null || dataInfos.length == 0 || dataInfos[0] == null) {
            dataInfos = new DynamicObject[]{new DynamicObject(MetadataServiceHelper.getDataEntityType(entityNumber))};
        }
        DynamicObject dataInfo = dataInfos[0];
        return CodeRuleServiceHelper.getBatchNumber(entityNumber, dataInfo, orgID, count);
    }

    /**
     * 根据单据的某一个数据实体信息，获取一个编码
     *
     * @param entityNumber 实体编号
     * @param dataInfo     用来匹配编码规则的单据信息，具体根据真实编号规则的配置范围而定
     * @return 如果没有编码规则，则返回空字符串""
     */
    @Override
    public String getNumberByCodeRule(String entityNumber, String orgID, DynamicObject dataInfo) {
        // Asks for a single number with dataInfo as the sample and returns "" when nothing comes
        // back.
        String[] numbers = this.getBatchNumberByCodeRule(entityNumber, orgID, 1, new DynamicObject[]{dataInfo});
        if (HRArrayUtils.isEmpty(numbers)) {
            LOGGER.info("getNumberByCodeRule is empty!entityNumber:{},orgID:{}", entityNumber, orgID);
            return "";
        }
        return numbers[0];
    }

    /**
     * 根据单据的数据实体信息，获取多个编码
     *
     * @param dynamicObject 用来匹配编码规则的单据信息，实体编号取自其实体类型
     * @param orgID         编码规则所在的组织
     * @param count         要获取的编码数量
     * @return 编码
     */
    @Override
    public String[] getNumberByCodeRules(DynamicObject dynamicObject, String orgID, int count) {
        // The entity number is taken from the object's own entity type, so callers pass no entity
        // name.
        return CodeRuleServiceHelper.getBatchNumber(dynamicObject.getDataEntityType().getName(), dynamicObject, orgID,
                count);
    }

    /**
     * 根据入职登记的入职业务类型，获取对应的异动类型
     *
     * @param onbrdType 入职业务类型
     * @return 异动类型
     */
    @Override
    public Long getChgactionIdByOnbrdType(DynamicObject onbrdType) {

        // The config value is JSON mapping an onboarding type id to a change action id, both as
        // strings. Example: config {"11":"22"} and an onbrdType with id 11 load change action 22
        // and return its id; no config, no type, no mapping or no action found all give 0L.
        String relationInfo = HomConfigRepository.queryValueByBusinessKey("onbrdtype_relation_chgactionconfigid");
        if (!HRObjectUtils.isEmpty(onbrdType) && !HRStringUtils.isEmpty(relationInfo)) {
            Map<String, String> relationInfoMap = (Map<String, String>) JSONObject.parseObject(relationInfo, Map.class);
            String onBrdTypeId = onbrdType.getString("id");
            String chgActionId = relationInfoMap.get(onBrdTypeId);
            IBaseDataDomainService baseDataDomainService = IBaseDataDomainService.getInstance();
            DynamicObject chgaction = null;
            if (HRStringUtils.isNotEmpty(chgActionId)) {
                // A mapped value that is not numeric makes Long.parseLong throw.
                chgaction = baseDataDomainService.getHpfsChgActionById(Long.parseLong(chgActionId), "number");
            }
            return chgaction == null ? 0L : chgaction.getLong("id");
        }
        return 0L;
    }

    /**
     * 根据业务类型获取对应的基础数据信息
     *
     * @param entityNum   实体编号
     * @param relationKey 入职业务类型项目业务类型对应参数配置项
     * @return 基础数据信息
     */
    private Map<String, DynamicObject> getBaseDataInfoMapWithOnbrdType(String entityNum, String relationKey) {
        // 获取对应的业务类型配置
        Map<String, DynamicObject> relationResultMap = Maps.newHashMapWithExpectedSize(4);
        // The config value is JSON mapping an onboarding type number to a base data number. All
        // numbers are looked up in entityNum in one query, and the result is re-keyed by
        // onboarding type number, with null when a number was not found.
        String relationInfo = HomConfigRepository.queryValueByBusinessKey(relationKey);
        Map<String, String> relationInfoMap = (Map<String, String>) JSONObject.parseObject(relationInfo, Map.class);
        List<String> numberSet = new ArrayList<>(relationInfoMap.values());
        IBaseDataDomainService baseDataDomainService = IBaseDataDomainService.getInstance();
        // 根据编号查询获取具体的基础数据信息
        Map<String, DynamicObject> queryResult = baseDataDomainService.getBaseDataInfoByNumber(entityNum, numberSet, "number");
        for (Map.Entry<String, String> entry : relationInfoMap.entrySet()) {
            String onbrdTypeNumber = entry.getKey();
            String number = entry.getValue();
            relationResultMap.put(onbrdTypeNumber, queryResult.get(number));
        }
        return relationResultMap;
    }

    /**
     * Keeps an existing non-empty reference; otherwise sets the given value, or 0L when that value
     * is empty.
     */
    private void setDynFieldValueWithDefault(DynamicObject onbrdBill, String fieldName, DynamicObject value) {
        DynamicObject fieldValue = onbrdBill.getDynamicObject(fieldName);
        if (!HRObjectUtils.isEmpty(fieldValue)) {
            return;
        }
        onbrdBill.set(fieldName, HRObjectUtils.isEmpty(value) ? 0L : value);
    }

    /**
     * 将入职单数据同步到人才中心
     */
    @Override
    public void syncInfoToHcf(List<HomCommonWrapper> rowDataWrapperList) {
        // An empty list returns before any service call is made.
        if (CollectionUtils.isEmpty(rowDataWrapperList)) {
            return;
        }
        IHcfDataDomainService hcfDataDomainService = IHcfDataDomainService.getInstance();
        List<Long> candidateIds = rowDataWrapperList.stream().map(rowDataWrapper -> rowDataWrapper.getBizData().getLong("candidate.id")).collect(Collectors.toList());

        // 获取已存在的人才中心数据
        Map<String, String> entityFieldsMap = Maps.newHashMapWithExpectedSize(2);
        entityFieldsMap.put("hcf_canbaseinfo", "");
        entityFieldsMap.put("hcf_cancre", "");
        // Existing base and credential records are loaded for every candidate on the rows in one
        // call.
        Map<Long, Map<String, DynamicObjectCollection>> candidateInfoMaps = hcfDataDomainService.queryOrLoadHcfAttachedData(candidateIds, entityFieldsMap);

        // Each candidate gets its first base record and its major credential record, or its first
        // credential record when none is major.
        Map<Long, DynamicObject> canBaseInfoMap = getCanBaseInfoMap(candidateInfoMaps);
        Map<Long, DynamicObject> canMainCreInfoMap = getCanMainCreInfoMap(candidateInfoMaps);

        // 基础数据
        DynamicObject nationalityChina = IBaseDataDomainService.getInstance()
                .getBaseDataInfoById("hbss_nationality", BaseDataIdConstants.HBSS_NATIONALITY_1010, "number");

        DynamicObject sexMan = IBaseDataDomainService.getInstance()
                .getBaseDataInfoById("hbss_sex", BaseDataIdConstants.HBSS_SEX_1010, "number");
        DynamicObject sexWoman = IBaseDataDomainService.getInstance()
                .getBaseDataInfoById("hbss_sex", BaseDataIdConstants.HBSS_SEX_1020, "number");

        DynamicObjectCollection baseInfoCollection = new DynamicObjectCollection();
        DynamicObjectCollection creInfoCollection = new DynamicObjectCollection();
        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBill = rowDataWrapper.getBizData();
            Long candidateId = onbrdBill.getLong("candidate.id");
            DynamicObject canBaseInfo = canBaseInfoMap.get(candidateId);
            DynamicObject mainCreInfo = canMainCreInfoMap.get(candidateId);

            DynamicObject certificateType = onbrdBill.getDynamicObject("certificatetype");
            IDCardInfo idCardInfo = null;
            if (!HRObjectUtils.isEmpty(certificateType)) {
                long cerTypeNum = certificateType.getLong("id");
                // Only a certificate type id equal to the ID-card constant causes the number to be
                // parsed; other types never produce a base record.
                if (HcfCanCreConstants.CREDENTIALSTYPE_ID_IDCARD == cerTypeNum) {
                    idCardInfo = IDCardUtils.parse(onbrdBill.getString("certificatenumber"));
                }
            }
            // No base record is written when the certificate type is not an ID card or parsing
            // yields null.
            if (idCardInfo != null) {
                // 已有基础信息时复制一份，否则新建；只补全为空的国籍、性别、出生日期
                DynamicObject newCanBaseInfo;
                if (canBaseInfo == null) {
                    newCanBaseInfo = HOMObjectUtils.newHcfHisDynamicObject("hcf_canbaseinfo", candidateId);
                } else {
                    newCanBaseInfo = HOMObjectUtils.copyHcfHisDynamicObject("hcf_canbaseinfo", canBaseInfo);
                }
                // Nationality and gender are filled on the talent record only when empty there,
                // then copied to the bill, so an existing talent-center value overrides the bill's
                // own value.
                HOMObjectUtils.setFieldValueIfEmpty(newCanBaseInfo, "nationality", nationalityChina);
                onbrdBill.set("nationality", newCanBaseInfo.get("nationality"));
                // A true gender from the parsed ID card picks sexMan, false picks sexWoman.
                HOMObjectUtils.setFieldValueIfEmpty(newCanBaseInfo, "gender", (idCardInfo.getGender() ? sexMan : sexWoman));
                onbrdBill.set("gender", newCanBaseInfo.get("gender"));
                LOGGER.info("newCanBaseInfo-" + "birthday:" + newCanBaseInfo.get("birthday"));
                // Birthday is filled only on the talent record; the bill's own fields are not
                // touched for it.
                HOMObjectUtils.setFieldValueIfEmpty(newCanBaseInfo, "birthday", idCardInfo.getBirthDay());
                baseInfoCollection.add(newCanBaseInfo);
            }
            // Whether or not the certificate is an ID card, a candidate's existing main credential
            // is copied with its number replaced by the bill's certificate number; candidates
            // without a credential record add nothing.
            if (mainCreInfo != null) {
                DynamicObject newMainCreInfo = HOMObjectUtils.copyHcfHisDynamicObject("hcf_cancre", mainCreInfo);
                newMainCreInfo.set("number", onbrdBill.get("certificatenumber"));
                creInfoCollection.add(newMainCreInfo);
            }
        }
        Map<String, Collection<DynamicObject>> hcfEntityInfosMap = Maps.newHashMapWithExpectedSize(2);
        hcfEntityInfosMap.put("hcf_canbaseinfo", baseInfoCollection);
        hcfEntityInfosMap.put("hcf_cancre", creInfoCollection);
        LOGGER.info("baseInfoCollection.size():" + baseInfoCollection.size());
        // Both entities are saved in one call, even when either collection is empty.
        hcfDataDomainService.saveHcfAttachedData(hcfEntityInfosMap);
    }

    /**
     * 获取人才中心基础信息实体的基础信息数据
     */
    private Map<Long, DynamicObject> getCanBaseInfoMap(Map<Long, Map<String, DynamicObjectCollection>> candidateInfoMaps) {
        // Candidates with no base records are filtered out; each remaining candidate keeps its
        // first record.
        return candidateInfoMaps.entrySet().stream()
                .filter(entry -> {
                    Map<String, DynamicObjectCollection> entityMap = entry.getValue();
                    boolean isNoData = (CollectionUtils.isEmpty(entityMap) || CollectionUtils.isEmpty(entityMap.get("hcf_canbaseinfo")));
                    return !isNoData;
                })
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get("hcf_canbaseinfo").get(0), (oldValue, newValue) -> newValue));
    }

    /**
     * 获取人才中心证件信息实体的主证件信息，无主证件时取第一条
     */
    private Map<Long, DynamicObject> getCanMainCreInfoMap(Map<Long, Map<String, DynamicObjectCollection>> candidateInfoMaps) {
        return candidateInfoMaps.entrySet().stream()
                .filter(entry -> {
                    Map<String, DynamicObjectCollection> entityMap = entry.getValue();
                    boolean isNoData = (CollectionUtils.isEmpty(entityMap) || CollectionUtils.isEmpty(entityMap.get("hcf_cancre")));
                    return !isNoData;
                })
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                    DynamicObjectCollection creDyCollection = entry.getValue().get("hcf_cancre");
                    // The first record is the default and the first one flagged ismajor replaces
                    // it. Example: A not major, B major, C major gives B.
                    DynamicObject mainCreDy = creDyCollection.get(0);
                    for (DynamicObject dynamicObject : creDyCollection) {
                        if (dynamicObject.getBoolean("ismajor")) {
                            mainCreDy = dynamicObject;
                            break;
                        }
                    }
                    return mainCreDy;
                }, (oldValue, newValue) -> newValue));
    }
}
