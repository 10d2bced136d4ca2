/*
 * Checks and completes onboarding bills read from an import sheet. Each HomCommonWrapper carries
 * one bill as bizData along with the error and warning messages gathered for it. Most checks
 * follow one pattern: gather ids from every row, load the related base data in one batch, then
 * walk the rows, appending messages or writing derived fields back onto the bill.
 * validateImportMustInput runs the position, probation, job, role, workplace, date and permission
 * steps in an order where later steps read fields that earlier ones clear or fill. Duplicate
 * checks compare rows with each other and with stored bills that getEnrollFilter counts as in
 * process. Failures are reported as row messages rather than thrown.
 */
package kd.hr.hom.business.application.impl.rule;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.common.ReentryRuleService;
import kd.hr.hom.business.application.common.enums.OnboardChgEnum;
import kd.hr.hom.business.application.hpfs.IPersonFileIntegrateService;
import kd.hr.hom.business.application.hrcs.IHomToHrcsAppService;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.rule.IOnbrdCommonValidator;
import kd.hr.hom.business.application.staff.IStaffUseService;
import kd.hr.hom.business.application.utils.BlackListValidUtil;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.common.IBaseDataDomainService;
import kd.hr.hom.business.domain.service.handler.HPFSTemplatePropertyHandler;
import kd.hr.hom.business.domain.service.hbpm.IHbpmDataDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdService;
import kd.hr.hom.business.domain.service.preonbrd.IPreOnBrdService;
import kd.hr.hom.common.constant.BaseDataConstants;
import kd.hr.hom.common.constant.BaseDataIdConstants;
import kd.hr.hom.common.entity.DimValueResultDTO;
import kd.hr.hom.common.entity.HomCommonWrapper;
import kd.hr.hom.common.enums.EmployeeNoSchemeEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.PositionTypeEnum;
import kd.hr.hom.common.enums.SynchStatusEnum;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.hr.hom.common.util.HbpmResultUtils;
import kd.sdk.hr.common.plugin.perm.CommonPermissionValidateService;

/**
 * Holds no per-call state beyond a static logger and a constant list, so one instance can serve
 * any number of batches. Each public method changes the bizData of the given wrappers in place and
 * appends messages to them.
 */
public class OnbrdCommonValidator implements IOnbrdCommonValidator {

    private static final Log LOGGER = LogFactory.getLog(OnbrdCommonValidator.class);
    //变动操作走新规则时不校验的字段
    private static final List<String> KEY_POSTYPE_POSSTATUS = Arrays.asList("postype", "posstatus");

    /**
     * The order of these steps matters. validatePositionWithAdminorg clears the position fields
     * the row's mode does not use. initAndCheckJobInfo then derives ajob, the job scheme org and
     * the scheme from what remains. initRoleByAposition reads aposition to set the role. The
     * permission check runs last, after those derived fields have been written.
     */
    @Override
    public void validateImportMustInput(List<HomCommonWrapper> rowDataWrapperList) {
        //岗模式校验
        validatePositionWithAdminorg(rowDataWrapperList);
        //试用期校验
        validateProbationtime(rowDataWrapperList);

        // Derives the job, the job scheme and the level and grade references from the position
        // mode settled just above, so it must come after the position check.
        initAndCheckJobInfo(rowDataWrapperList);
        //根据岗位带出角色
        initRoleByAposition(rowDataWrapperList);
        //校验协议工作地
        initConLoc(rowDataWrapperList);
        //校验入职日期
        validateEffectDate(rowDataWrapperList);
        //权限校验
        validAjobScmOrgPermission(rowDataWrapperList);

        LOGGER.info("=====");
    }

    /**
     * Prepares every row before validation. leadertype is overwritten with "0" whatever the sheet
     * held. phone is rebuilt from locationcode and phonecode, so the later format and duplicate
     * checks see a single phone field.
     */
    @Override
    public void setDefaultValueBeforeValidate(List<HomCommonWrapper> rowDataWrapperList) {
        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            onbrdBillFromExcel.set("leadertype", "0");

            String locationCodeStr = onbrdBillFromExcel.getString("locationcode");
            String phoneCodeStr = onbrdBillFromExcel.getString("phonecode");
            //excel中没有移动电话相关信息直接跳过
            if (HRStringUtils.isEmpty(locationCodeStr) && HRStringUtils.isEmpty(phoneCodeStr)) {
                // Clearing phone, rather than leaving it alone, stops a value imported into phone
                // itself from surviving when both parts are empty. The format and duplicate checks
                // then skip the row.
                onbrdBillFromExcel.set("phone", null);
                continue;
            }
            // Joins the two parts with a hyphen. For example, locationcode "86" and phonecode
            // "1234" give "86-1234", which validateDataFormat later turns into "+86-1234".
            String phone = locationCodeStr + "-" + phoneCodeStr;
            onbrdBillFromExcel.set("phone", phone);
        }
    }

    /**
     * 岗模式校验
     */
    private void validatePositionWithAdminorg(List<HomCommonWrapper> rowDataWrapperList) {
        // Ids come from every row whatever its mode, so the single batch query below covers all
        // rows that name a position.
        Set<Long> apositionIdSet = rowDataWrapperList.stream().map(rowData -> rowData.getBizData().getLong("aposition.id"))
                .collect(Collectors.toSet());

        // Loads each position's adminorg in one query. The map is keyed by position id and read in
        // the position branch below.
        Map<Long, DynamicObject> apositionMap =
                IBaseDataDomainService.getInstance().getBaseDataInfoByIds("hbpm_positionhr", apositionIdSet, "adminorg");

        // Only standard-position rows that have a standard position filled are sent for the
        // org/position pairing check, each as an orgId and standardPositionId pair.
        List<Map<String, Long>> orgStdPositions = rowDataWrapperList.stream().filter(rowDataWrapper -> {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            String apositiontype = onbrdBillFromExcel.getString("apositiontype");
            return HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue(), apositiontype)
                    && !HRObjectUtils.isEmpty(onbrdBillFromExcel.getDynamicObject("stdposition"));
        }).map(rowDataWrapper -> {
            Map<String, Long> infoMap = new HashMap<>(4);
            infoMap.put("orgId", rowDataWrapper.getBizData().getLong("aadminorg.id"));
            infoMap.put("standardPositionId", rowDataWrapper.getBizData().getLong("stdposition.id"));
            return infoMap;
        }).collect(Collectors.toList());

        // The result is read with keys of the form orgId-stdPositionId. For example, org 101 and
        // standard position 202 give "101-202". A pair missing from the map counts as failed.
        Map<String, Boolean> orgStdPositionMap = IBaseDataDomainService.getInstance().valideStdPositionAndOrg(orgStdPositions);

        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            String apositiontype = onbrdBillFromExcel.getString("apositiontype");
            // There are three modes: standard position, position, and everything else. Everything
            // else, including a blank apositiontype, is handled as job mode.
            if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue(), apositiontype)) {
                DynamicObject stdposition = onbrdBillFromExcel.getDynamicObject("stdposition");
                if (HRObjectUtils.isEmpty(stdposition)) {
                    rowDataWrapper.addErrMsg(ResManager.loadKDString("任岗模式为入职到标准岗位，标准岗位必填",
                            "OnbrdCommonValidator_0", "hr-hom-business", new Object[0]));
                } else {
                    String key = onbrdBillFromExcel.getLong("aadminorg.id") + "-" + onbrdBillFromExcel.getLong("stdposition.id");
                    Boolean ifPassed = orgStdPositionMap.get(key);
                    // On success aposition and ajob are cleared, so setAjobByPosition can later
                    // fill ajob from the standard position's own data instead of an imported
                    // value.
                    if (ifPassed != null && ifPassed) {
                        onbrdBillFromExcel.set("aposition", null);
                        onbrdBillFromExcel.set("ajob", null);
                        //如果任岗模式是标准岗位，则入职岗位放空。
                    } else {
                        LOGGER.info("key:{}", key);
                        rowDataWrapper.addErrMsg(ResManager.loadKDString("所填标准岗位非入职部门下岗位，请核对",
                                "OnbrdCommonValidator_22", "hr-hom-business", new Object[0]));
                    }
                }
            } else if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), apositiontype)) {
                DynamicObject aposition = onbrdBillFromExcel.getDynamicObject("aposition");
                if (HRObjectUtils.isEmpty(aposition)) {
                    rowDataWrapper.addErrMsg(ResManager.loadKDString("任岗模式为入职到岗位，岗位必填",
                            "OnbrdCommonValidator_1", "hr-hom-business", new Object[0]));
                } else {
                    // In position mode stdposition and ajob are cleared. ajob is then derived from
                    // the position in setAjobByPosition.
                    onbrdBillFromExcel.set("stdposition", null);
                    onbrdBillFromExcel.set("ajob", null);
                    long adminorgId = onbrdBillFromExcel.getLong("aadminorg.id");
                    DynamicObject apositionInfo = apositionMap.get(aposition.getLong("id"));
                    // The position must belong to the same admin org as the row. For example, row
                    // org 101 with a position under org 102 gets the mismatch error.
                    if (adminorgId != apositionInfo.getLong("adminorg.id")) {
                        rowDataWrapper.addErrMsg(ResManager.loadKDString("所填岗位非入职部门下岗位，请核对",
                                "OnbrdCommonValidator_3", "hr-hom-business", new Object[0]));
                    }
                }
            } else {
                DynamicObject job = onbrdBillFromExcel.getDynamicObject("ajob");
                if (HRObjectUtils.isEmpty(job)) {
                    rowDataWrapper.addErrMsg(ResManager.loadKDString("任岗模式为入职到职位，职位必填",
                            "OnbrdCommonValidator_2", "hr-hom-business", new Object[0]));
                } else {
                    // Job mode keeps only ajob and clears both position references, so later
                    // lookups treat the row purely by its job.
                    onbrdBillFromExcel.set("aposition", null);
                    onbrdBillFromExcel.set("stdposition", null);
                }
            }
        }
    }

    /**
     * 试用期校验
     */
    private void validateProbationtime(List<HomCommonWrapper> rowDataWrapperList) {

        // The status ids of all rows, duplicates included, feed one batch query for each status's
        // classification.
        List<Long> laborrelstatusIds = rowDataWrapperList.stream().map((rowDataWrapper) -> {
            return rowDataWrapper.getBizData().getLong("laborrelstatus.id");
        }).collect(Collectors.toList());

        Map<Long, DynamicObject> laborrelstatusMap =
                IBaseDataDomainService.getInstance().getBaseDataInfoByIds("hbss_laborrelstatus", laborrelstatusIds, "labrelstatuscls");

        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            boolean flag = onbrdBillFromExcel.getBoolean("isprobation");
            if (flag) {
                Object probationTime = onbrdBillFromExcel.get("probationtime");
                Object perprobationTime = onbrdBillFromExcel.get("perprobationtime");
                // When probation is set to yes, both the period and its unit must be filled.
                if (HRObjectUtils.isEmpty(probationTime) || HRObjectUtils.isEmpty(perprobationTime)) {
                    rowDataWrapper.addErrMsg(ResManager
                            .loadKDString("是否试用期输入\"是\"，试用期和试用期限单位必填", "OnbrdImportValidator_4",
                                    "hr-hom-business", new Object[0]));
                }
            } else {
                // Without probation the period is forced to 0 and the unit to code "4", so any
                // imported values in these two fields are discarded.
                onbrdBillFromExcel.set("probationtime", 0);
                onbrdBillFromExcel.set("perprobationtime", "4");
            }

            long laborrelstatusId = onbrdBillFromExcel.getLong("laborrelstatus.id");
            DynamicObject laborrelstatus = laborrelstatusMap.get(laborrelstatusId);
            // isProbation is true only when the status was found and its classification id equals
            // HBSS_LABRELSTATUSCLS_1010.
            boolean isProbation = laborrelstatus != null && BaseDataIdConstants.HBSS_LABRELSTATUSCLS_1010
                    .equals(laborrelstatus.getLong("labrelstatuscls.id"));
            // The probation flag and the status classification must agree. Flag yes with a
            // non-matching classification adds one error, and flag no with a matching
            // classification adds another. A row can carry this error as well as the
            // missing-period error above.
            if (flag && !isProbation) {
                rowDataWrapper.addErrMsg(ResManager
                        .loadKDString("该员工的用工关系状态分类不等于试用，“是否有试用期”应为否、“试用期”应为空",
                                "OnbrdCommonValidator_21", "hr-hom-business", new Object[0]));
            } else if (!flag && isProbation) {
                rowDataWrapper.addErrMsg(ResManager
                        .loadKDString("该员工的用工关系状态分类等于试用，“是否有试用期”应为是、“试用期”应不为空",
                                "OnbrdCommonValidator_23", "hr-hom-business", new Object[0]));
            }

        }
    }

    /**
     * Runs in fixed stages, each relying on fields written by the one before. (1) Batch-load
     * position, standard-position and job data. (2) Clear the level and grade references that have
     * text. (3) Fill ajob and the schemes from the position. (4) Match level and grade text
     * against the position's or job's allowed ranges. (5) Recheck rows with no range through the
     * job's own ranges. (6) Resolve or verify the remaining level and grade against their schemes.
     */
    @Override
    public void initAndCheckJobInfo(List<HomCommonWrapper> rowDataWrapperList) {
        //查询岗位相关信息
        Set<Long> apositionIdSet = rowDataWrapperList.stream().map(rowData -> rowData.getBizData().getLong("aposition.id"))
                .collect(Collectors.toSet());
        //查询标准岗位相关信息
        Set<Long> stdpositionIdset = rowDataWrapperList.stream().map(rowData -> rowData.getBizData().getLong("stdposition.id"))
                .collect(Collectors.toSet());
        //查询职位相关信息
        List<Long> jobIdset = rowDataWrapperList.stream().map(rowData -> rowData.getBizData().getLong("ajob.id"))
                .collect(Collectors.toList());

        // The services take lists, so the deduplicated id sets are copied into lists.
        List<Long> apositionIdList = new ArrayList<>(apositionIdSet);
        List<Long> stdpositionIdList = new ArrayList<>(stdpositionIdset);

        // Both maps feed setAjobByPosition, which reads them with different key names. Standard
        // positions use "job.id", "jobscm.id" and "orgdesignbu.id". Positions use "job", "jobscm"
        // and "orgdesignbu".
        Map<Long, Map<String, Object>> stdpositionResultMap = IHbpmDataDomainService.getInstance().getBatchStandardBuScmJob(stdpositionIdList);
        Map<Long, Map<String, Object>> apositionResultMap = IHbpmDataDomainService.getInstance().getBatchHrBuScmJob(apositionIdList);

        // Each value is a per-position level and grade map. The row loop casts it to Map<String,
        // Object>, and HbpmResultUtils unpacks it.
        Map<Long, Object> stdpositionLevelAndGradeMap =
                IHbpmDataDomainService.getInstance().queryJobLevelAndJobGradeByStdPositionIds(stdpositionIdList);
        Map<Long, Object> apositionLevelAndGradeMap =
                IHbpmDataDomainService.getInstance().queryJobLevelAndJobGradeByPositionIds(apositionIdList);

        // Job ids are read before setAjobByPosition runs, so this map reflects the ajob values
        // present at this point. It is used only for job-mode rows, whose ajob is never derived
        // from a position.
        Map<Long, Map<String, List<DynamicObject>>> jobLevelGradeInfosMap =
                IBaseDataDomainService.getInstance().getJobLevelGradesByJobIds(jobIdset);

        // Must come before checkAjobLevelGrade. Clearing ajoblevel and ajobgrade wherever text is
        // given makes the later steps resolve them from that text.
        preCheckJoblevelgradeScm(rowDataWrapperList);
        // The returned map, bill id to job id, lists rows whose level and grade must be resolved
        // through the job's own ranges. The loop below adds more rows to it.
        Map<Long, Long> jobIdRecheckMap = setAjobByPosition(rowDataWrapperList, stdpositionResultMap, apositionResultMap);

        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            // A lookup yields null when the batch map is empty or has no entry for the row's id.
            // The level and grade helpers then find no range and return false.
            Map<String, Object> positionLevelGradeMap =
                    HRObjectUtils.isEmpty(apositionLevelAndGradeMap) ? null : (Map<String, Object>) apositionLevelAndGradeMap.get(onbrdBillFromExcel.getLong("aposition.id"));
            Map<String, Object> stdpositionLevelGradeMap =
                    HRObjectUtils.isEmpty(stdpositionLevelAndGradeMap) ? null
                            : (Map<String, Object>) stdpositionLevelAndGradeMap.get(onbrdBillFromExcel.getLong("stdposition.id"));

            Map<String, List<DynamicObject>> jobLevelGradeInfoMap =
                    HRObjectUtils.isEmpty(jobLevelGradeInfosMap) ? null : jobLevelGradeInfosMap.get(onbrdBillFromExcel.getLong("ajob.id"));

            // True when a level or grade text was given but the position, standard position or job
            // offered no range to match it against.
            boolean ifRecheck =
                    this.checkAjobLevelGrade(rowDataWrapper, positionLevelGradeMap, stdpositionLevelGradeMap, jobLevelGradeInfoMap);
            // A row is queued for the job-based recheck only if ajob is filled by now, whether
            // imported or set by setAjobByPosition. A second put for the same bill id replaces the
            // earlier job id.
            if (ifRecheck && !HOMObjectUtils.isEmptyWithDynamicObjectField(onbrdBillFromExcel, "ajob")) {
                Long jobId = HOMObjectUtils.getDynamicObjectFieldId(onbrdBillFromExcel, "ajob");
                jobIdRecheckMap.put(onbrdBillFromExcel.getLong("id"), jobId);
            }
        }

        // The job-based recheck runs first so that the schemes it fills in are visible to the
        // scheme check that follows.
        this.recheckAndSetValueWithJoblevelgrade(rowDataWrapperList, jobIdRecheckMap);
        this.checkJoblevelgradeScm(rowDataWrapperList);
    }

    /**
     * Level or grade text without its scheme is an error. The text also clears the matching
     * reference, so the text alone decides the level or grade in later steps.
     */
    private void preCheckJoblevelgradeScm(List<HomCommonWrapper> rowDataWrapperList) {
        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            String aJobLevelText = onbrdBillFromExcel.getString("ajobleveltext");
            long joblevelscmId = onbrdBillFromExcel.getLong("joblevelscm.id");

            if (HRStringUtils.isNotEmpty(aJobLevelText) && joblevelscmId == 0L) {
                rowDataWrapper.addErrMsg(ResManager.loadKDString("请填写职级对应的职级方案", "OnbrdCommonValidator_5",
                        "hr-hom-business", new Object[0]));
            }

            String aJobgradeText = onbrdBillFromExcel.getString("ajobgradetext");
            long jobgradescmId = onbrdBillFromExcel.getLong("jobgradescm.id");

            if (HRStringUtils.isNotEmpty(aJobgradeText) && jobgradescmId == 0L) {
                rowDataWrapper.addErrMsg(ResManager.loadKDString("请填写职等对应的职等方案", "OnbrdCommonValidator_9",
                        "hr-hom-business", new Object[0]));
            }

            if (HRStringUtils.isNotEmpty(aJobLevelText)) {
                onbrdBillFromExcel.set("ajoblevel", null);
            }

            if (HRStringUtils.isNotEmpty(aJobgradeText)) {
                onbrdBillFromExcel.set("ajobgrade", null);
            }
        }
    }

    /**
     * Resolves scheme ids and level and grade names for the queued rows. It uses the range info of
     * all queued jobs, loaded in one call.
     */
    private void recheckAndSetValueWithJoblevelgrade(List<HomCommonWrapper> rowDataWrapperList, Map<Long, Long> jobIdRecheckMap) {

        List<Long> jobIdList = new ArrayList<>(jobIdRecheckMap.values());
        Map<Long, Map<String, Object>> jobinfosMap =
                IBaseDataDomainService.getInstance().getJobLevelGradeRangeInfoByJobIds(jobIdList);
        LOGGER.info("jobinfosMap.size():{}, jobIdRecheckMap.keySet():{}", jobinfosMap.size(), jobIdRecheckMap.keySet());

        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            long jobId = HOMObjectUtils.getDynamicObjectFieldId(onbrdBillFromExcel, "ajob");
            Map<String, Object> jobinfo = jobinfosMap.get(jobId);
            // Rows that were not queued, or whose job returned no range info, are left untouched
            // here.
            if (!jobIdRecheckMap.containsKey(onbrdBillFromExcel.getLong("id")) || jobinfo == null) {
                LOGGER.info("jobId:{}", jobId);
                continue;
            }

            long joblevelscmIdExcel = onbrdBillFromExcel.getLong("joblevelscm.id");
            long joblevelscmIdQuery = HOMObjectUtils.getLongValOfCustomParam(jobinfo.get("joblevelScmid"));

            // Scheme rule: a sheet scheme that differs from the job's is an error, and an empty
            // sheet scheme takes the job's. A job without a scheme leaves the sheet value as it
            // is. For example, job scheme 7 with sheet 0 sets 7, and with sheet 9 adds the error.
            if (joblevelscmIdQuery != 0L && joblevelscmIdExcel != 0L && joblevelscmIdQuery != joblevelscmIdExcel) {
                rowDataWrapper.addErrMsg(ResManager.loadKDString("所填职级方案与职位信息不匹配，请仔细核对", "OnbrdCommonValidator_17",
                        "hr-hom-business", new Object[0]));
            } else if (joblevelscmIdQuery != 0L && joblevelscmIdExcel == 0L) {
                HOMObjectUtils.setDynamicObjectId(onbrdBillFromExcel, "joblevelscm", joblevelscmIdQuery);
            }

            long jobgradescmIdExcel = onbrdBillFromExcel.getLong("jobgradescm.id");
            long jobgradescmIdQuery = HOMObjectUtils.getLongValOfCustomParam(jobinfo.get("jobgradeScmid"));

            if (jobgradescmIdQuery != 0L && jobgradescmIdExcel != 0L && jobgradescmIdQuery != jobgradescmIdExcel) {
                rowDataWrapper.addErrMsg(ResManager.loadKDString("所填职等方案与职位信息不匹配，请仔细核对", "OnbrdCommonValidator_18",
                        "hr-hom-business", new Object[0]));
            } else if (jobgradescmIdQuery != 0L && jobgradescmIdExcel == 0L) {
                HOMObjectUtils.setDynamicObjectId(onbrdBillFromExcel, "jobgradescm", jobgradescmIdQuery);
            }

            List<DynamicObject> joblevelRanges = (List<DynamicObject>) jobinfo.get("joblevelRanges");
            String aJobLevelText = onbrdBillFromExcel.getString("ajobleveltext");
            DynamicObject aJobLevel = onbrdBillFromExcel.getDynamicObject("ajoblevel");
            // Text is matched only while ajoblevel is still empty, that is, when no earlier step
            // resolved it. Names are compared exactly, and when names repeat the last entry wins.
            if (joblevelRanges != null && joblevelRanges.size() > 0 && HRStringUtils.isNotEmpty(aJobLevelText) && aJobLevel == null) {
                Map<String, DynamicObject> joblevelRangeMap =
                        joblevelRanges.stream().collect(Collectors.toMap(joblevel -> joblevel.getString("name"), joblevel -> joblevel, (oldValue, newValue) -> newValue));

                aJobLevel = joblevelRangeMap.get(aJobLevelText);
                if (aJobLevel != null) {
                    onbrdBillFromExcel.set("ajoblevel", aJobLevel);
                } else {
                    rowDataWrapper.addErrMsg(ResManager.loadKDString("未匹配到职位信息可选范围内的职级，请仔细核对", "OnbrdCommonValidator_19",
                            "hr-hom-business", new Object[0]));
                }
            } else {
                LOGGER.info("joblevelRanges is empty OR aJobLevel != null");
            }


            // Grade follows the same steps as level above: match the text by exact name only while
            // ajobgrade is still empty.
            List<DynamicObject> jobgradeRanges = (List<DynamicObject>) jobinfo.get("jobgradeRanges");
            String aJobgradeText = onbrdBillFromExcel.getString("ajobgradetext");
            DynamicObject aJobgrade = onbrdBillFromExcel.getDynamicObject("ajobgrade");
            if (jobgradeRanges != null && jobgradeRanges.size() > 0 && HRStringUtils.isNotEmpty(aJobgradeText) && aJobgrade == null) {
                Map<String, DynamicObject> jobgradeRangeMap =
                        jobgradeRanges.stream().collect(Collectors.toMap(jobgrade -> jobgrade.getString("name"), jobgrade -> jobgrade, (oldValue, newValue) -> newValue));

                aJobgrade = jobgradeRangeMap.get(aJobgradeText);
                if (aJobgrade != null) {
                    onbrdBillFromExcel.set("ajobgrade", aJobgrade);
                } else {
                    rowDataWrapper.addErrMsg(ResManager.loadKDString("未匹配到职位信息可选范围内的职等，请仔细核对", "OnbrdCommonValidator_20",
                            "hr-hom-business", new Object[0]));
                }
            } else {
                LOGGER.info("jobgradeRanges is empty OR aJobgrade != null");
            }

        }
    }

    /**
     * Checks that each job-mode row's job is among the hjm_jobhr base data visible to the org ids
     * returned by getDimValueWithSub for hom_onbrdinfo and ajobscmorg.
     */
    private void checkPermissionWithJob(List<HomCommonWrapper> rowDataWrapperList) {
        DimValueResultDTO dimValueWithSub = IHomToHrcsAppService.getInstance().getDimValueWithSub("hom_onbrdinfo", "ajobscmorg");
        // A null dimension result, or one that covers all orgs, means no restriction, so no row is
        // checked.
        if (dimValueWithSub == null || dimValueWithSub.isAll()) {
            LOGGER.info("dimValueResult == null || dimValueResult.isAll()");
            return;
        }

        List<Long> jobIdset = rowDataWrapperList.stream().map(rowData -> rowData.getBizData().getLong("ajob.id"))
                .collect(Collectors.toList());
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("hjm_jobhr", dimValueWithSub.getOrgIds(), true);
        qFilter.and("id", "in", jobIdset);
        //key为jobid
        Map<Long, List<DynamicObject>> jobIdMaps = BaseDataServiceHelper.queryBaseData("hjm_jobhr", null, qFilter, "id")
                .stream().collect(Collectors.groupingBy(i -> i.getLong("id")));

        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            boolean isJobType = PositionTypeEnum.POSITIONTYPE_JOB.getValue().equals(onbrdBillFromExcel.getString("apositiontype"));
            boolean notExistCanUseJobId = HRObjectUtils.isEmpty(jobIdMaps.get(onbrdBillFromExcel.getLong("ajob.id")));
            if (isJobType && notExistCanUseJobId) {
                rowDataWrapper.addErrMsg(ResManager.loadKDString("填写的职位不在权限范围内，请核对",
                        "OnbrdCommonValidator_4", "hr-hom-business", new Object[0]));
            }
        }
    }

    /**
     * Final level and grade stage. It loads the scheme of every referenced level and grade,
     * resolves text that is still unresolved by scheme plus name, and checks that each referenced
     * level and grade belongs to the row's scheme.
     */
    private void checkJoblevelgradeScm(List<HomCommonWrapper> rowDataWrapperList) {
        IBaseDataDomainService baseDataDomainService = IBaseDataDomainService.getInstance();
        Set<Long> jobLevelIds = rowDataWrapperList.stream().map(rowData -> rowData.getBizData().getLong("ajoblevel.id")).collect(Collectors.toSet());
        Set<Long> jobGradeIds = rowDataWrapperList.stream().map(rowData -> rowData.getBizData().getLong("ajobgrade.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> jobLevelMap = baseDataDomainService.getBaseDataInfoByIds("hbjm_joblevelhr", jobLevelIds, "joblevelscm");
        Map<Long, DynamicObject> jobGradeMap = baseDataDomainService.getBaseDataInfoByIds("hbjm_jobgradehr", jobGradeIds, "jobgradescm");

        // Only rows with level text are sent. Each request carries the scheme id and the name, and
        // the result map is keyed as scheme-name; for example, scheme 5 and "P3" give "5-P3".
        List<Map<String, Object>> levelScmInfos = rowDataWrapperList.stream().filter(rowData -> HRStringUtils.isNotEmpty(rowData.getBizData().getString("ajobleveltext")))
                .map(rowData -> {
                    Map<String, Object> levelScmInfo = Maps.newHashMapWithExpectedSize(3);
                    DynamicObject onbrdBill = rowData.getBizData();
                    levelScmInfo.put("scmId", onbrdBill.getLong("joblevelscm.id"));
                    levelScmInfo.put("joblevelName", onbrdBill.getString("ajobleveltext"));
                    return levelScmInfo;
                }).collect(Collectors.toList());
        // The service call is skipped when no row has level text, leaving an empty map.
        Map<String, Map<String, Object>> levelQueryInfosMap = CollectionUtils.isEmpty(levelScmInfos) ?
                new HashMap<>() : baseDataDomainService.getJobLevelInfoByScmId(levelScmInfos);

        List<Map<String, Object>> gradeScmInfos = rowDataWrapperList.stream().filter(rowData -> HRStringUtils.isNotEmpty(rowData.getBizData().getString("ajobgradetext")))
                .map(rowData -> {
                    Map<String, Object> gradeScmInfo = Maps.newHashMapWithExpectedSize(3);
                    DynamicObject onbrdBill = rowData.getBizData();
                    gradeScmInfo.put("scmId", onbrdBill.getLong("jobgradescm.id"));
                    gradeScmInfo.put("jobgradeName", onbrdBill.getString("ajobgradetext"));
                    return gradeScmInfo;
                }).collect(Collectors.toList());
        Map<String, Map<String, Object>> gradeQueryInfosMap = CollectionUtils.isEmpty(gradeScmInfos) ?
                new HashMap<>() : baseDataDomainService.getJobGradeInfoByScmId(gradeScmInfos);

        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            long joblevelId = onbrdBillFromExcel.getLong("ajoblevel.id");
            String aJobLevelText = onbrdBillFromExcel.getString("ajobleveltext");
            long joblevelscmId = onbrdBillFromExcel.getLong("joblevelscm.id");

            // With both a level and a scheme, the level's own scheme must match the row's. With
            // text but no level, the text is looked up under that scheme. Rows with text but no
            // scheme fall through here, since preCheckJoblevelgradeScm already reported them.
            if (joblevelId != 0L && joblevelscmId != 0L) {
                if (jobLevelMap.get(joblevelId).getLong("joblevelscm.id") != joblevelscmId) {
                    rowDataWrapper.addErrMsg(ResManager.loadKDString("职级方案与职级不匹配，请核对", "OnbrdCommonValidator_7",
                            "hr-hom-business", new Object[0]));
                }
            } else if (HRStringUtils.isNotEmpty(aJobLevelText) && joblevelId == 0L && joblevelscmId != 0L) {
                String key = joblevelscmId + "-" + aJobLevelText;
                Map<String, Object> levelQueryInfo = levelQueryInfosMap.get(key);
                if (levelQueryInfo == null || HOMObjectUtils.isEmpty(levelQueryInfo.get("joblevel"))) {
                    LOGGER.info("cannot find joblevel:{}", key);
                    rowDataWrapper.addErrMsg(ResManager.loadKDString("职级与职级方案不匹配，请核对", "OnbrdCommonValidator_8",
                            "hr-hom-business", new Object[0]));
                } else {
                    onbrdBillFromExcel.set("ajoblevel", levelQueryInfo.get("joblevel"));
                }
            }


            // Grade follows the same rules as level above, using the scheme-name keys built from
            // the grade text.
            long jobgradeId = onbrdBillFromExcel.getLong("ajobgrade.id");
            String aJobgradeText = onbrdBillFromExcel.getString("ajobgradetext");
            long jobgradescmId = onbrdBillFromExcel.getLong("jobgradescm.id");

            if (jobgradeId != 0L && jobgradescmId != 0L) {
                if (jobGradeMap.get(jobgradeId).getLong("jobgradescm.id") != jobgradescmId) {
                    rowDataWrapper.addErrMsg(ResManager.loadKDString("职等方案与职等不匹配，请核对", "OnbrdCommonValidator_11",
                            "hr-hom-business", new Object[0]));
                }
            } else if (HRStringUtils.isNotEmpty(aJobgradeText) && jobgradeId == 0L && jobgradescmId != 0L) {
                String key = jobgradescmId + "-" + aJobgradeText;
                Map<String, Object> gradeQueryInfo = gradeQueryInfosMap.get(key);
                if (gradeQueryInfo == null || HOMObjectUtils.isEmpty(gradeQueryInfo.get("jobgrade"))) {
                    LOGGER.info("cannot find jobgrade:{}", key);
                    rowDataWrapper.addErrMsg(ResManager.loadKDString("职等与职等方案不匹配，请核对", "OnbrdCommonValidator_12",
                            "hr-hom-business", new Object[0]));
                } else {
                    onbrdBillFromExcel.set("ajobgrade", gradeQueryInfo.get("jobgrade"));
                }
            }
        }
    }

    /**
     * 岗位根据任岗模式带出角色
     */
    public void initRoleByAposition(List<HomCommonWrapper> rowDataWrapperList) {
        // Only position-mode rows are considered. Their position ids are gathered for one query of
        // each position's work role.
        Set<Long> positionIds = new HashSet<>(rowDataWrapperList.size());
        List<Long> rolesId = new ArrayList<>(rowDataWrapperList.size());
        List<DynamicObject> roleOnbrds = new ArrayList<>(rowDataWrapperList.size());
        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            String apositiontype = onbrdBillFromExcel.getString("apositiontype");
            if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), apositiontype)) {
                positionIds.add(onbrdBillFromExcel.getLong("aposition.id"));
                roleOnbrds.add(onbrdBillFromExcel);
            }
        }
        this.setRoleByAposition(positionIds, rolesId, roleOnbrds);
    }

    /**
     * Collects the names of all contract locations given, so setConLoc can check the workplace
     * flag in one lookup.
     */
    private void initConLoc(List<HomCommonWrapper> rowDataWrapperList) {
        Set<String> locName = new HashSet<>(rowDataWrapperList.size());

        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            DynamicObject contractLoc = onbrdBillFromExcel.getDynamicObject("contractlocation");
            if (contractLoc != null) {
                locName.add(contractLoc.getString("name"));
            }
        }

        this.setConLoc(rowDataWrapperList, locName);

    }

    /**
     * Checks each row's email and phone format, then its certificate number format. Errors from
     * all checks accumulate on the row; none stops at the first failure.
     */
    @Override
    public void validateDataFormat(List<HomCommonWrapper> rowDataWrapperList) {
        IOnbrdCommonAppService onbrdCommonAppService = IOnbrdCommonAppService.getInstance();
        for (HomCommonWrapper commonWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = commonWrapper.getBizData();

            //校验“个人邮箱”格式
            String email = onbrdBillFromExcel.getString("peremail");
            Optional<String> emailResult = onbrdCommonAppService.validateEmail(email);
            emailResult.ifPresent(commonWrapper::addErrMsg);

            //校验“移动电话”格式
            String phone = onbrdBillFromExcel.getString("phone");
            // A phone without a leading "+" gets one and is written back, so the stored value and
            // the duplicate checks use the prefixed form. For example, "86-1234" becomes
            // "+86-1234".
            if (HRStringUtils.isNotEmpty(phone) && !phone.startsWith("+")) {
                phone = new StringBuilder("+").append(phone).toString();
                onbrdBillFromExcel.set("phone", phone);
            }

            Optional<String> phoneResult = onbrdCommonAppService.validatePhone(phone);
            phoneResult.ifPresent(commonWrapper::addErrMsg);
        }
        // 校验证件号码格式
        this.validateFormatWithCertificate(rowDataWrapperList);
    }

    /**
     * Each row's certificate type and number go to validateCertificateNum together, so the number
     * format is judged per type. Any message returned is added to the row.
     */
    @Override
    public void validateFormatWithCertificate(List<HomCommonWrapper> rowDataWrapperList) {
        IOnbrdCommonAppService onbrdCommonAppService = IOnbrdCommonAppService.getInstance();
        for (HomCommonWrapper commonWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = commonWrapper.getBizData();
            DynamicObject credentialsType = onbrdBillFromExcel.getDynamicObject("certificatetype");
            String credentialsNumber = onbrdBillFromExcel.getString("certificatenumber");
            // 校验证件类型和证件号码格式
            Optional<String> creNumberResult = onbrdCommonAppService.validateCertificateNum(credentialsType, credentialsNumber);
            if (creNumberResult.isPresent()) {
                commonWrapper.addErrMsg(creNumberResult.get());
            }
        }
    }

    /**
     * 判断是否存在重复数据，同时判断导入数据之间和已有单据
     */
    @Override
    public void judgeIfDuplicate(List<HomCommonWrapper> rowDataWrapperList) {
        judgeCertificateIfDuplicate(rowDataWrapperList);
        judgeEmployeenoIfDuplicate(rowDataWrapperList);
        judgePhoneIfDuplicate(rowDataWrapperList);
        judgeEmailIfDuplicate(rowDataWrapperList);
        judgeDuplicateByHrpiRpc(rowDataWrapperList, null);
    }

    /**
     * 判断证件信息是否重复
     */
    @Override
    public void judgeCertificateIfDuplicate(List<HomCommonWrapper> rowDataWrapperList) {
        Set<Long> idSet = rowDataWrapperList.stream()
                .map(rowData -> rowData.getBizData().getLong("id"))
                .collect(Collectors.toSet());
        // The ids of the sheet's own rows are excluded, so a bill already stored under the same id
        // is not counted as its own duplicate.
        QFilter enrollStatusFilter = getEnrollFilter();
        QFilter idFilter = new QFilter("id", "not in", idSet);

        String properties = "id,candidate,enrollstatus,certificatetype,certificatenumber";
        DynamicObject[] onbrdBillsFromDB = IOnbrdBillDomainService.getInstance().findOnbrdBills(properties, new QFilter[]{enrollStatusFilter, idFilter});
        // Stored bills without a certificate type are left out. When several share a key the last
        // one is kept, since only presence matters.
        Map<String, DynamicObject> certificateDBMap = Stream.of(onbrdBillsFromDB)
                .filter(onbrdBill -> !HRObjectUtils.isEmpty(onbrdBill.getDynamicObject("certificatetype")))
                .collect(Collectors.toMap(onbrdBill -> getCertificateKey(onbrdBill), onbrdBill -> onbrdBill,
                        (oldValue, newValue) -> newValue));

        Map<String, HomCommonWrapper> certificateExcelMap = new HashMap<>(rowDataWrapperList.size());
        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            String key = getCertificateKey(onbrdBillFromExcel);
            if (certificateDBMap.get(key) != null) {
                rowDataWrapper.addErrMsg(MessageFormat.format(
                        ResManager.loadKDString("检测到证件号为{0}的人员已在入职流程中", "OnbrdImportValidator_1",
                                "hr-hom-business", new Object[0]),
                        onbrdBillFromExcel.getString("certificatenumber")));
            }
            // The first row with a key is remembered, and every later row with that key reports
            // that first row's number. For example, rows with rowIndex 0 and 3 sharing a key make
            // the second one report row 1.
            HomCommonWrapper preRowDataWrapper = certificateExcelMap.get(key);
            if (preRowDataWrapper != null) {
                rowDataWrapper.addErrMsg(String.format(
                        ResManager.loadKDString("检测到’证件类型+证件号码‘与第%s行的数据重复", "OnbrdImportValidator_2",
                                "hr-hom-business", new Object[0]), preRowDataWrapper.getRowIndex() + 1));
            } else {
                certificateExcelMap.put(key, rowDataWrapper);
            }
        }
    }

    @Override
    public void judgePhoneIfDuplicate(List<HomCommonWrapper> rowDataWrapperList) {
        //手机号码是否重复
        Map<String, HomCommonWrapper> phoneExcelMap = new HashMap<>();
        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            String phone = onbrdBillFromExcel.getString("phone");
            if (HRStringUtils.isEmpty(phone)) {
                continue;
            }
            if (phoneExcelMap.get(phone) != null) {
                rowDataWrapper.addErrMsg(String.format(Locale.ROOT,
                        ResManager.loadKDString("检测到’手机号‘与第%s行的数据重复;", "OnbrdImportInitServiceImpl_4",
                                "hr-hom-business", new Object[0]),
                        phoneExcelMap.get(phone).getRowIndex() + 1));
            } else {
                phoneExcelMap.put(phone, rowDataWrapper);
            }
        }
        validSameField(phoneExcelMap, "phone");
    }

    /**
     * Same two-step check as judgePhoneIfDuplicate, applied to employeeno: within the sheet first,
     * then against stored in-process bills.
     */
    @Override
    public void judgeEmployeenoIfDuplicate(List<HomCommonWrapper> rowDataWrapperList) {
        Map<String, HomCommonWrapper> numExcelMap = new HashMap<>();
        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            String employNo = onbrdBillFromExcel.getString("employeeno");
            if (HRStringUtils.isEmpty(employNo)) {
                continue;
            }
            if (numExcelMap.get(employNo) != null) {
                rowDataWrapper.addErrMsg(String.format(Locale.ROOT,
                        ResManager.loadKDString("检测到’工号‘与第%s行的数据重复;", "OnbrdImportInitServiceImpl_5",
                                "hr-hom-business", new Object[0]),
                        numExcelMap.get(employNo).getRowIndex() + 1));
            } else {
                numExcelMap.put(employNo, rowDataWrapper);
            }
        }
        validSameField(numExcelMap, "employeeno");
    }

    /**
     * Same two-step check as judgePhoneIfDuplicate, applied to peremail.
     */
    @Override
    public void judgeEmailIfDuplicate(List<HomCommonWrapper> rowDataWrapperList) {
        Map<String, HomCommonWrapper> emailMap = new HashMap<>(rowDataWrapperList.size());
        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            String email = onbrdBillFromExcel.getString("peremail");
            if (HRStringUtils.isEmpty(email)) {
                continue;
            }
            if (emailMap.get(email) != null) {
                rowDataWrapper.addErrMsg(String.format(Locale.ROOT,
                        ResManager.loadKDString("检测到’邮箱‘与第%s行的数据重复;", "OnbrdImportInitServiceImpl_24",
                                "hr-hom-business", new Object[0]),
                        emailMap.get(email).getRowIndex() + 1));
            } else {
                emailMap.put(email, rowDataWrapper);
            }
        }
        validSameField(emailMap, "peremail");
    }

    /**
     * Sends every bill to the person service together with the fields to compare. An empty or null
     * fieldList falls back to certificate type and number, employee number, email and phone.
     */
    @Override
    public void judgeDuplicateByHrpiRpc(List<HomCommonWrapper> rowDataWrapperList, List<String> fieldList) {
        //调用hrpi的rpc服务，判断【证件类型+证件号码】、工号、邮箱、移动电话、证件重复
        if (CollectionUtils.isEmpty(fieldList)) {
            fieldList = new ArrayList<>(8);
            //证件类型与号码
            fieldList.add("certificatetype.id");
            fieldList.add("certificatenumber");
            fieldList.add("employeeno");
            fieldList.add("peremail");
            fieldList.add("phone");
        }
        // Maps bill ids back to rows so that the result, which is keyed by bill id, can be
        // attached to the right row.
        Map<Long, HomCommonWrapper> checkPersonMap = new HashMap<>(rowDataWrapperList.size());
        List<DynamicObject> onbrdbills = new ArrayList<>(rowDataWrapperList.size());
        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            onbrdbills.add(onbrdBillFromExcel);
            checkPersonMap.put(onbrdBillFromExcel.getLong("id"), rowDataWrapper);
        }

        Map<Long, String> resultMap = IHomToHrpiAppService.getInstance().checkAndTipByPersonFields(onbrdbills, fieldList);
        if (CollectionUtils.isEmpty(resultMap)) {
            return;
        }
        //key为入职单id，value为重复字段的显示名称
        String msg = ResManager.loadKDString("与在职人员存在数据重复，请仔细核对", "HomToHrpi_0", "hr-hom-business", new Object[0]);
        // Each value holds the display names of the clashing fields. They are put before the
        // message, which ends with ";". Entries with no name add nothing.
        for (Map.Entry<Long, String> entry : resultMap.entrySet()) {
            String fieldDisplayName = entry.getValue();
            if (HRStringUtils.isEmpty(fieldDisplayName)) {
                continue;
            }
            HomCommonWrapper rowDataWrapper = checkPersonMap.get(entry.getKey());
            String buildMsg = fieldDisplayName + msg + ";";
            rowDataWrapper.addErrMsg(buildMsg);
        }
    }

    /**
     * Finds stored in-process bills that hold any of the sheet's values for the field named by
     * key, ignoring bills whose ids appear in the sheet. It then adds an in-process message to the
     * first sheet row holding each clashing value.
     */
    private void validSameField(Map<String, HomCommonWrapper> fieldExcelMap, String key) {
        if (CollectionUtils.isEmpty(fieldExcelMap)) {
            return;
        }
        Set<Long> idSet = fieldExcelMap.values().stream().map(rowData -> rowData.getBizData().getLong("id"))
                .collect(Collectors.toSet());

        QFilter filter = new QFilter(key, "in", fieldExcelMap.keySet());
        DynamicObject[] onbrdBills =
                IOnbrdBillDomainService.getInstance().findOnbrdBills(key, new QFilter[]{filter, getEnrollFilter()});
        // Bills with an empty value are dropped. The map goes from value to value and works as a
        // set of clashing values.
        Map<String, String> billMap = Stream.of(onbrdBills).filter(onbrdBill -> !idSet.contains(onbrdBill.getLong("id")))
                .filter(onbrdBill -> !HRStringUtils.isEmpty(onbrdBill.getString(key)))
                .collect(Collectors.toMap(onbrdBill -> onbrdBill.getString(key), onbrdBill -> onbrdBill.getString(key),
                        (oldValue, newValue) -> newValue));
        if (CollectionUtils.isEmpty(billMap)) {
            return;
        }

        for (Map.Entry<String, String> entry : billMap.entrySet()) {
            String value = entry.getKey();
            if (HRStringUtils.isEmpty(value)) {
                continue;
            }
            HomCommonWrapper rowDataWrapper = fieldExcelMap.get(value);
            if (rowDataWrapper != null) {
                String msg = "";
                // The message wording depends on the field name. employeeno and phone each have
                // their own; any other key gets the email wording.
                if (key.equals("employeeno"))
                    msg = String.format(
                            ResManager.loadKDString("检测到工号为%s的人员已在入职流程中;", "OnbrdImportInitServiceImpl_7",
                                    "hr-hom-business", new Object[0]),
                            value);
                else if (key.equals("phone"))
                    msg = String.format(
                            ResManager.loadKDString("检测到手机号为%s的人员已在入职流程中;", "OnbrdImportInitServiceImpl_6",
                                    "hr-hom-business", new Object[0]),
                            value);
                else
                    msg = String.format(
                            ResManager.loadKDString("检测到邮箱为%s的人员已在入职流程中;", "OnbrdImportInitServiceImpl_25",
                                    "hr-hom-business", new Object[0]),
                            value);
                rowDataWrapper.addErrMsg(msg);
            }
        }

    }

    /**
     * Builds the certificate key from the type's name, not its id, joined to the number. A missing
     * part is written as the text "null". For example, type "ID" and number "A1" give "ID:A1".
     */
    private String getCertificateKey(DynamicObject onbrdBillInfo) {
        String certificatetypeName = onbrdBillInfo.getString("certificatetype.name");
        String certificatenumber = onbrdBillInfo.getString("certificatenumber");
        return new StringBuilder(certificatetypeName == null ? "null" : certificatetypeName).append(":")
                .append(certificatenumber == null ? "null" : certificatenumber).toString();
    }

    /**
     * Loads the selectable change actions and their rule data once, then checks each row against
     * them.
     */
    @Override
    public void checkChgevent(List<HomCommonWrapper> rowDataWrapperList) {
        // item1 holds the ids of the selectable change actions. item2 holds their names, which are
        // shown in the out-of-range message.
        Tuple<List<Long>, String> tuple = IBaseDataDomainService.getInstance().getHpfsChgactionInfo();
        List<Long> chgeventKeys = tuple.item1;
        //获取到所有变动操作的规则数据
        Tuple<Map<Long, Map<String, List<Long>>>, Map<Long, Map<String, String>>> chgRuleInfo =
                IPersonFileIntegrateService.getInstance().getChgRuleInfo(chgeventKeys);
        rowDataWrapperList.stream().forEach((rowData) -> {
            this.checkChgeventData(rowData, tuple, chgRuleInfo);
        });

    }

    /**
     * Rows whose group is empty or not found are skipped. A found group must belong to business
     * field HBSS_BUSSINESSFIELD_103010.
     */
    @Override
    public void checkEmpgroup(List<HomCommonWrapper> rowDataWrapperList) {
        Set<Long> empgroupIds = rowDataWrapperList.stream()
                .map(rowDataWrapper1 -> rowDataWrapper1.getBizData().getLong("empgroup.id"))
                .collect(Collectors.toSet());
        IBaseDataDomainService baseDataDomainService = IBaseDataDomainService.getInstance();
        Map<Long, DynamicObject> empgroupMap = baseDataDomainService
                .getBaseDataInfoByIds("hbss_empgroup", empgroupIds, "bussinessfield");
        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            Long empgroupId = rowDataWrapper.getBizData().getLong("empgroup.id");
            DynamicObject empgroup = empgroupMap.get(empgroupId);
            if (empgroup == null) {
                continue;
            }
            Long bussinessfieldId = empgroup.getLong("bussinessfield.id");
            if (!BaseDataIdConstants.HBSS_BUSSINESSFIELD_103010.equals(bussinessfieldId)) {
                rowDataWrapper.addErrMsg(ResManager.loadKDString(
                        "只能选择所属业务类型为人事业务的人事人员组", "OnbrdImportValidator_11", "hr-hom-business", new Object[0]));
            }
        }
    }


    /**
     * 编制占用校验
     */
    @Override
    public void validateStaffUse(List<HomCommonWrapper> rowDataWrapperList) {
        // Only rows in WAIT_ONBRD status are checked for staffing use.
        DynamicObject[] onbrdBills = rowDataWrapperList.stream()
                .map(HomCommonWrapper::getBizData)
                .filter(onbrdBill -> HRStringUtils.equals(OnbrdStatusEnum.WAIT_ONBRD.getValue(), onbrdBill.getString("enrollstatus")))
                .toArray(DynamicObject[]::new);
        if (HRArrayUtils.isEmpty(onbrdBills)) {
            return;
        }

        IStaffUseService staffUseService = IStaffUseService.getInstance();
        List<Long> onbrdBillIds = Stream.of(onbrdBills).map(onbrdBill -> onbrdBill.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", onbrdBillIds);
        // Stored copies are loaded with the properties the staff service compares, so
        // getBillListChanged can pair them with the imported bills.
        DynamicObject[] onbrdBillFromDBs =
                IOnbrdBillDomainService.getInstance().findOnbrdBills(staffUseService.getSelectProperties(), new QFilter[]{filter});
        List<Tuple<DynamicObject, DynamicObject>> changedList = staffUseService.getBillListChanged(onbrdBillFromDBs, onbrdBills);
        if (CollectionUtils.isEmpty(changedList)) {
            LOGGER.info("These datas no change, size:{}", onbrdBills.length);
            return;
        }

        // Only the second item of each changed pair is sent for the quota check, with operation
        // "UPDATE".
        DynamicObject[] billChanged = changedList.stream().map(tuple -> tuple.item2).toArray(DynamicObject[]::new);
        LOGGER.info("change size:{}", billChanged.length);
        Map<Long, StaffQueryOutParam> queryOutParamMap = staffUseService.queryStaffUseInfos(billChanged, "UPDATE");
        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            // The result is keyed by candidate id, so the lookup uses candidate.id rather than the
            // bill id.
            Long candidateId = rowDataWrapper.getBizData().getLong("candidate.id");
            StaffQueryOutParam staffQueryOutParam = queryOutParamMap.get(candidateId);
            // A row is flagged only when the check is not allowed and reasons exist. The reasons
            // are joined with ";", for example "r1;r2".
            if (staffQueryOutParam != null && !staffQueryOutParam.isAllow() && !CollectionUtils.isEmpty(staffQueryOutParam.getReasonList())) {
                LOGGER.info("staffQueryOutParam:{}", HOMObjectUtils.toJSONString(staffQueryOutParam));
                StringJoiner stringJoiner = new StringJoiner(";");
                staffQueryOutParam.getReasonList().forEach(reason -> stringJoiner.add(reason));
                rowDataWrapper.addErrMsg(stringJoiner.toString());
            }
        }
    }

    @Override
    public void validateEffectDate(List<HomCommonWrapper> rowDataWrapperList) {
        DynamicObject[] onbrdBills = rowDataWrapperList.stream()
                .map(HomCommonWrapper::getBizData)
                .toArray(DynamicObject[]::new);
        // The service checks the effective date against org fields and returns a message per bill
        // id. Rows without an entry pass this part.
        Map<Long, String> validateResultMap = IOnbrdCommonAppService.getInstance().validateEffectDateWithOrgField(onbrdBills);
        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            long onbrdBillId = rowDataWrapper.getBizData().getLong("id");
            String validateResult = validateResultMap.get(onbrdBillId);
            if (HRStringUtils.isNotEmpty(validateResult)) {
                rowDataWrapper.addErrMsg(validateResult);
            }

            Date effectDate = rowDataWrapper.getBizData().getDate("effectdate");
            Date validunitl = rowDataWrapper.getBizData().getDate("validuntil");
            // Both dates must be set. When dayAfter reports the effect date as past validuntil,
            // the error shows validuntil formatted as yyyy-MM-dd.
            if (effectDate != null && validunitl != null && HRDateTimeUtils.dayAfter(effectDate, validunitl)) {

                String format = HRDateTimeUtils.format(validunitl, "yyyy-MM-dd");
                rowDataWrapper.addErrMsg(String.format(
                        ResManager.loadKDString("入职有效期为%s，入职日期需在有效期内", "ReservationOnbrdPlugin_3", "hr-hom-formplugin", new Object[0])
                        , format));

            }
        }
    }

    /**
     * Every row's isreplacenumber is reset to "0" first, so a flag from an earlier run does not
     * survive. A row whose employee number matches an existing record is then either flagged as
     * replacing it, with a warning, or rejected, depending on the switch.
     */
    @Override
    public void validNumber(List<HomCommonWrapper> rowDataWrapperList) {
        boolean replaceNumberSwitch = ReentryRuleService.getInstance().queryReplaceNumberSwitch();
        rowDataWrapperList.stream()
                .forEach(row -> {
                    row.getBizData().set("isreplacenumber", "0");
                });
        Set<String> numbers = rowDataWrapperList.stream()
                .filter(row -> StringUtils.isNotBlank(row.getBizData().getString("employeeno")))
                .map(row -> row.getBizData().getString("employeeno"))
                .collect(Collectors.toSet());
        DynamicObject[] dynamicObjects = ReentryRuleService.getInstance().queryEmpentrelInfoByNumber(numbers.toArray(new String[0]));
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // When numbers repeat, the first name found for a number wins.
        Map<String, String> numberToName = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getString("name"),
                        (k1, k2) -> k1));

        for (HomCommonWrapper homCommonWrapper : rowDataWrapperList) {

            DynamicObject dataEntity = homCommonWrapper.getBizData();
            String number = dataEntity.getString("employeeno");

            if (StringUtils.isBlank(number)) {
                continue;
            }
            // Rows whose number matches no existing record, or matches one with a blank name, are
            // skipped.
            String oldName = numberToName.getOrDefault(number, "");
            if (StringUtils.isBlank(oldName)) {
                continue;
            }
            // The switch matters only when isReplaceNumber holds for the row. Otherwise a matching
            // number adds nothing here.
            boolean replaceNumber = ReentryRuleService.getInstance().isReplaceNumber(dataEntity);
            if (replaceNumber) {
                if (replaceNumberSwitch) {
                    String newName = dataEntity.getString("name");
                    String msg = ResManager.loadKDString("%1$s将取代%2$s的工号%3$s", "OnbrdInfoEdit_20", "hr-hom-formplugin", new Object[0]);
                    // The pattern's arguments are, in order, the new name, the old name and the
                    // number. trim removes surrounding blanks from the result.
                    String format = String.format(Locale.ROOT, msg, newName, oldName, number).trim();
                    dataEntity.set("isreplacenumber", "1");
                    homCommonWrapper.addWarningMsg(format);
                } else {
                    String msg = ResManager.loadKDString("工号与系统人员重复，请重新输入", "OnbrdInfoEdit_21", "hr-hom-formplugin", new Object[0]);
                    homCommonWrapper.addErrMsg(msg);
                }

            }
        }
    }

    /**
     * Compares each row's employee number with the stored one, for bills whose stored scheme is
     * OLD_EMPLOYEE_NO. Rows with id 0, with no stored bill, or with another scheme are not
     * checked.
     */
    @Override
    public void validExtendEmployeeno(List<HomCommonWrapper> validatePassList) {

        DynamicObject[] dynamicObjects = HomCommonRepository.queryDynamicObjectByPks("hom_onbrdbilltpl", "employeenoscheme,employeeno", validatePassList.stream().map(row -> row.getBizData().getLong("id")).filter(row -> row != 0).toArray(Object[]::new));
        Map<Long, String> employeeNoMap = Arrays.stream(dynamicObjects)
                .filter(row -> EmployeeNoSchemeEnum.OLD_EMPLOYEE_NO.getValue().equals(row.getString("employeenoscheme")))
                .collect(Collectors.toMap(row -> row.getLong("id"), row -> row.getString("employeeno"), (k1, k2) -> k1));

        validatePassList.forEach(rowData -> {
            String newEmployeeNo = rowData.getBizData().getString("employeeno");
            String oldEmployeeNo = employeeNoMap.getOrDefault(rowData.getBizData().getLong("id"), "");
            if (StringUtils.isNotBlank(oldEmployeeNo) && !oldEmployeeNo.equals(newEmployeeNo)) {
                String msg = ResManager.loadKDString("是否继承工号为是，引入工号的值和原工号不一致,请重新输入", "OnbrdInfoEdit_22", "hr-hom-formplugin", new Object[0]);
                rowData.addErrMsg(msg);
            }
        });

    }

    /**
     * A cadre type may be filled only when iscadre is true.
     */
    @Override
    public void validateCadre(List<HomCommonWrapper> rowDataWrapperList) {

        for (HomCommonWrapper homCommonWrapper : rowDataWrapperList) {
            DynamicObject dataEntity = homCommonWrapper.getBizData();
            boolean isCadre = dataEntity.getBoolean("iscadre");
            DynamicObject dynamicObject = dataEntity.getDynamicObject("cadretype");
            if (!isCadre && !HRObjectUtils.isEmpty(dynamicObject)) {
                String msg = ResManager.loadKDString("员工为干部时，才允许填写干部类别", "OnbrdInfoEdit_26", "hr-hom-formplugin", new Object[0]);
                homCommonWrapper.addErrMsg(msg);
            }
        }
    }

    @Override
    public void validIsInBlackList(List<HomCommonWrapper> rowDataWrapperList) {
        DynamicObject[] onbrdBills = rowDataWrapperList.stream()
                .map(HomCommonWrapper::getBizData)
                .toArray(DynamicObject[]::new);
        // Returns a message per bill id. Rows without one pass.
        Map<Long, String> validResultMap = BlackListValidUtil.getInstance().blackListValid(onbrdBills);
        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            long onbrdBillId = rowDataWrapper.getBizData().getLong("id");
            String validateResult = validResultMap.get(onbrdBillId);
            if (HRStringUtils.isNotEmpty(validateResult)) {
                rowDataWrapper.addErrMsg(validateResult);
            }
        }
    }

    @Override
    public void validPreOnbrd(List<HomCommonWrapper> rowDataWrapperList) {
        List<DynamicObject> collect = rowDataWrapperList.stream().map(HomCommonWrapper::getBizData).collect(Collectors.toList());
        IPreOnBrdService service = ServiceFactory.getService(IPreOnBrdService.class);
        // Row keys are treated as 1-based positions in the array, hence the minus one; for
        // example, key 1 flags the first wrapper. The cell value is the in-progress pre-onboarding
        // record, and its batch bill number goes into the message.
        Table<Integer, String, DynamicObject> validatePreOnbrdMap = service.validatePreOnbrd(collect.toArray(new DynamicObject[0]));
        if (!validatePreOnbrdMap.isEmpty()) {
            Set<Table.Cell<Integer, String, DynamicObject>> cells = validatePreOnbrdMap.cellSet();
            for (Table.Cell<Integer, String, DynamicObject> cell : cells) {
                rowDataWrapperList.get(cell.getRowKey() - 1).addErrMsg(String.format(Locale.ROOT,
                        ResManager.loadKDString("检测到有在途的预入职申请：%s，不可为同一人员重复发起。", "OnbrdInfoEdit_23", "hr-hom-formplugin", new Object[0]), cell.getValue().getString("prebatchonbrd.billno")));
            }
        }
    }

    @Override
    public void validateVirtuallyOrg(List<HomCommonWrapper> rowDataWrapperList) {
        List<Long> adminOrgIds = rowDataWrapperList.stream()
                .map(warpper -> warpper.getBizData().getLong("aadminorg.id"))
                .collect(Collectors.toList());
        IOnbrdService service = ServiceFactory.getService(IOnbrdService.class);
        // The result is keyed by the org id as a string and checked against the current date, so
        // rows look it up with getString; for example, org 101 is found under "101". Only true
        // adds the error; false or missing passes.
        Map<String, Boolean> stringBooleanMap = service.validateVirtuallyOrg(adminOrgIds, new Date());
        if (!stringBooleanMap.isEmpty()) {
            for (HomCommonWrapper warpper : rowDataWrapperList) {
                String adminOrgId = warpper.getBizData().getString("aadminorg.id");
                Boolean result = stringBooleanMap.get(adminOrgId);
                if (!HRObjectUtils.isEmpty(result) && result) {
                    warpper.addErrMsg(
                            ResManager.loadKDString("该组织为虚拟组织，请选择其他组织", "OnbrdInfoEdit_27",
                                    "hr-hom-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void validateDepartPerson(List<HomCommonWrapper> rowDataWrapperList) {

        // Teacher ids are gathered only from rows that have a teacher. The remote status check
        // runs only when there is at least one.
        List<Long> ermanFileIds = rowDataWrapperList.stream()
                .filter(dataValidate -> !HRObjectUtils.isEmpty(dataValidate.getBizData().getDynamicObject("teacher")))
                .map(dataValidate -> {
                    DynamicObject ermanFile = dataValidate.getBizData().getDynamicObject("teacher");
                    return ermanFile.getLong("id");
                }).collect(Collectors.toList());

        Map<Long, Boolean> employeeStatusMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(ermanFileIds)) {
            employeeStatusMap = (Map<Long, Boolean>) HRMServiceHelper.invokeHRMPService(
                    "hrpi", "IHRPIEmployeeService", "checkEmployeeStatus", new Object[]{ermanFileIds, "person"});

        }

        // Loads isforbidden for the user who is each row's handler, for rows that have one.
        DynamicObject[] dynamicObjects = HomCommonRepository.queryDynamicObjectByPks("bos_user"
                , "id,isforbidden",
                rowDataWrapperList.stream().filter(data -> !HRObjectUtils.isEmpty(data.getBizData().get("handler")))
                        .map(data -> data.getBizData().getLong("handler.id")).toArray());

        Map<Long, Boolean> forbiddenMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dy -> dy.getLong("id"),
                        dynamicObject -> dynamicObject.getBoolean("isforbidden")));

        // Lambdas need an effectively final variable, and employeeStatusMap is reassigned above,
        // hence the copy.
        Map<Long, Boolean> finalEmployeeStatusMap = employeeStatusMap;
        rowDataWrapperList.forEach(dataValidate -> {

            DynamicObject onbrdBill = dataValidate.getBizData();

            if (!HRObjectUtils.isEmpty(onbrdBill.getDynamicObject("handler"))) {
                boolean isforbidden = forbiddenMap.getOrDefault(onbrdBill.getLong("handler.id"), false);
                String enable = onbrdBill.getString("handler.enable");
                // A handler counts as having left when forbidden, or when handler.enable is
                // anything other than "1".
                if (isforbidden || !"1".equals(enable)) {
                    String errorMsg = ResManager.loadKDString("该入职跟踪人已离职", "OnbrdCommonValidator_24", "hr-hom-business", new Object[0]);
                    dataValidate.addErrMsg(errorMsg);
                }
            }

            if (!HRObjectUtils.isEmpty(onbrdBill.getDynamicObject("teacher"))) {
                Long employeeId = onbrdBill.getLong("teacher.id");
                Boolean status = finalEmployeeStatusMap.get(employeeId);
                // A teacher is flagged only when the status is explicitly false. A missing status
                // passes.
                if (!HRObjectUtils.isEmpty(status) && !status) {
                    String errorMsg = ResManager.loadKDString("该导师已离职", "OnbrdCommonValidator_25", "hr-hom-business", new Object[0]);
                    dataValidate.addErrMsg(errorMsg);
                }
            }

        });
    }


    /**
     * A row with no change action has nothing to check. An action in the selectable list is
     * checked field by field against its rules. Any other action adds an out-of-range error naming
     * the selectable actions, or a no-data text when there are none.
     */
    private void checkChgeventData(HomCommonWrapper rowDataWrapper,
                                   Tuple<List<Long>, String> tuple, Tuple<Map<Long, Map<String, List<Long>>>,
            Map<Long, Map<String, String>>> chgRuleInfo) {
        DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
        List<Long> chgeventKeys = tuple.item1;
        String chgNames = tuple.item2;
        String chgNamesMsg = ResManager.loadKDString("没有数据可供选择", "OnbrdImportInitServiceImpl_17", "hr-hom-business", new Object[0]);
        String name = ResManager.loadKDString("变动操作", "OnbrdImportInitServiceImpl_23", "hr-hom-business", new Object[0]);
        DynamicObject affaction = onbrdBillFromExcel.getDynamicObject("affaction");
        if (ObjectUtils.isEmpty(affaction))
            return;
        if (!CollectionUtils.isEmpty(chgeventKeys) && chgeventKeys.contains(affaction.getLong("id"))) {
            //按变动操作的规则数据校验
            this.checkChgDataRule(chgRuleInfo, rowDataWrapper);
        } else {
            String tips = ResManager.loadKDString("录入的{0}值不在可选范围内：{1}", "OnbrdImportInitServiceImpl_16", "hr-hom-business", new Object[]{name, HRStringUtils.isEmpty(chgNames) ? chgNamesMsg : chgNames});
            rowDataWrapper.addErrMsg(tips);
        }
    }


    private void checkChgDataRule(Tuple<Map<Long, Map<String, List<Long>>>, Map<Long, Map<String, String>>> chgRuleInfo,
                                  HomCommonWrapper rowDataWrapper) {
        // Walks every rule field name. When the new-rule setting is on, postype and posstatus are
        // skipped.
        Arrays.stream(BaseDataConstants.RULEDATA_NAME).forEach((str) -> {
            //变动操作是否走新规则控制
            boolean businessValue = HPFSTemplatePropertyHandler.isNewChgAction("hom_onbrd_hpfs_new");
            if (businessValue)
                if (KEY_POSTYPE_POSSTATUS.contains(str))
                    return;
            this.setChgDataMsg(str, rowDataWrapper, chgRuleInfo);
        });
    }

    /**
     * Checks one rule field. An empty field passes. A filled field must be among the ids the rule
     * lists for it; when the rule lists none, the filled value is always out of range. The tip
     * names the allowed values and falls back to a no-data text.
     */
    private void setChgDataMsg(String str, HomCommonWrapper rowDataWrapper,
                               Tuple<Map<Long, Map<String, List<Long>>>, Map<Long, Map<String, String>>> chgRuleInfo) {
        DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
        DynamicObject affaction = onbrdBillFromExcel.getDynamicObject("affaction");
        Long affactionId = affaction.getLong("id");
        Map<Long, Map<String, List<Long>>> ruleDataMap = chgRuleInfo.item1;
        Map<Long, Map<String, String>> ruleDataName = chgRuleInfo.item2;
        if (ObjectUtils.isEmpty(affaction)) {
            return;
        }

        DynamicObject dynamicObject = onbrdBillFromExcel.getDynamicObject(str);

        Map<String, String> tipsMap = ruleDataName.get(affactionId);
        Map<String, List<Long>> dataMap = ruleDataMap.get(affactionId);
        String namesMsg = ResManager.loadKDString("没有数据可供选择", "OnbrdImportInitServiceImpl_17", "hr-hom-business", new Object[0]);

        String tip = tipsMap == null ? null : tipsMap.get(str);
        if (ObjectUtils.isEmpty(dynamicObject)) {
            //不存在跳过
            return;
        }

        if (!CollectionUtils.isEmpty(dataMap) && !CollectionUtils.isEmpty(dataMap.get(str))) {
            //有资料过滤
            List<Long> longs = dataMap.get(str);
            if (!longs.contains(dynamicObject.getLong("id"))) {
                String tips = ResManager.loadKDString("录入的{0}值不在可选范围内：{1}", "OnbrdImportInitServiceImpl_16", "hr-hom-business", new Object[]{OnboardChgEnum.getNameByNum(str), HRStringUtils.isEmpty(tip) ? namesMsg : tip});
                rowDataWrapper.addErrMsg(tips);
            }
        } else {
            String tips = ResManager.loadKDString("录入的{0}值不在可选范围内：{1}", "OnbrdImportInitServiceImpl_16", "hr-hom-business", new Object[]{OnboardChgEnum.getNameByNum(str), namesMsg});
            rowDataWrapper.addErrMsg(tips);
        }

    }

    /**
     * Fills ajobscmorg, ajobscm and ajob from the loaded data of the row's standard position or
     * position. It reports a sheet scheme that differs from the derived one. It returns bill id to
     * job id for rows whose level and grade must come from the job's ranges.
     */
    private Map<Long, Long> setAjobByPosition(List<HomCommonWrapper> rowDataWrapperList,
                                              Map<Long, Map<String, Object>> stdpositionResultMap,
                                              Map<Long, Map<String, Object>> apositionResultMap) {
        Map<Long, Long> jobIdRecheckMap = Maps.newHashMapWithExpectedSize(rowDataWrapperList.size());

        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            String apositionType = onbrdBillFromExcel.getString("apositiontype");

            DynamicObject aposition = onbrdBillFromExcel.getDynamicObject("aposition");
            DynamicObject stdposition = onbrdBillFromExcel.getDynamicObject("stdposition");

            long joblevelscmIdExcel = onbrdBillFromExcel.getLong("joblevelscm.id");
            long jobgradescmIdExcel = onbrdBillFromExcel.getLong("jobgradescm.id");

            if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue(), apositionType) && !HRObjectUtils.isEmpty(stdposition)
                    && !HRObjectUtils.isEmpty(stdpositionResultMap)
                    && !HRObjectUtils.isEmpty(stdpositionResultMap.get(stdposition.getLong("id")))) {
                Map<String, Object> resultMap = stdpositionResultMap.get(stdposition.getLong("id"));
                HOMObjectUtils.setDynamicObjectId(onbrdBillFromExcel, "ajobscmorg", resultMap.get("orgdesignbu.id"));
                HOMObjectUtils.setDynamicObjectId(onbrdBillFromExcel, "ajobscm", resultMap.get("jobscm.id"));
                Long jobId = HOMObjectUtils.getLongValOfCustomParam(resultMap.get("job.id"));
                HOMObjectUtils.setDynamicObjectId(onbrdBillFromExcel, "ajob", jobId);

                long joblevelscmIdQuery = HOMObjectUtils.getLongValOfCustomParam(resultMap.get("joblevelscm.id"));

                if (joblevelscmIdQuery != 0L && joblevelscmIdExcel != 0L && joblevelscmIdQuery != joblevelscmIdExcel) {
                    rowDataWrapper.addErrMsg(ResManager.loadKDString("所填职级方案与标准岗位不匹配，请仔细核对", "OnbrdCommonValidator_13",
                            "hr-hom-business", new Object[0]));
                }

                long jobgradescmIdQuery = HOMObjectUtils.getLongValOfCustomParam(resultMap.get("jobgradescm.id"));

                if (jobgradescmIdQuery != 0L && jobgradescmIdExcel != 0L && jobgradescmIdQuery != jobgradescmIdExcel) {
                    rowDataWrapper.addErrMsg(ResManager.loadKDString("所填职等方案与标准岗位不匹配，请仔细核对", "OnbrdCommonValidator_14",
                            "hr-hom-business", new Object[0]));
                }

                // Queues the job only when the standard position gave neither scheme. For example,
                // schemes 0 and 0 with job 55 record the bill id with 55.
                if (joblevelscmIdQuery == 0L && jobgradescmIdQuery == 0L && jobId != 0L) {
                    jobIdRecheckMap.put(onbrdBillFromExcel.getLong("id"), jobId);
                }

                LOGGER.info(HOMObjectUtils.toJSONString(resultMap));
            } else if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), apositionType) && !HRObjectUtils.isEmpty(aposition)
                    && !HRObjectUtils.isEmpty(apositionResultMap)
                    && !HRObjectUtils.isEmpty(apositionResultMap.get(aposition.getLong("id")))) {
                Map<String, Object> resultMap = apositionResultMap.get(aposition.getLong("id"));
                // Position results use plain keys (orgdesignbu, jobscm, job) and take their
                // schemes from highjoblevel and highjobgrade.
                HOMObjectUtils.setDynamicObjectId(onbrdBillFromExcel, "ajobscmorg", resultMap.get("orgdesignbu"));
                HOMObjectUtils.setDynamicObjectId(onbrdBillFromExcel, "ajobscm", resultMap.get("jobscm"));
                Long jobId = HOMObjectUtils.getLongValOfCustomParam(resultMap.get("job"));
                HOMObjectUtils.setDynamicObjectId(onbrdBillFromExcel, "ajob", jobId);
                long joblevelscmIdQuery = HOMObjectUtils.getLongValOfCustomParam(resultMap.get("highjoblevel.joblevelscm"));

                if (joblevelscmIdQuery != 0L && joblevelscmIdExcel != 0L && joblevelscmIdQuery != joblevelscmIdExcel) {
                    rowDataWrapper.addErrMsg(ResManager.loadKDString("所填职级方案与岗位不匹配，请仔细核对", "OnbrdCommonValidator_15",
                            "hr-hom-business", new Object[0]));
                }

                long jobgradescmIdQuery = HOMObjectUtils.getLongValOfCustomParam(resultMap.get("highjobgrade.jobgradescm"));

                if (jobgradescmIdQuery != 0L && jobgradescmIdExcel != 0L && jobgradescmIdQuery != jobgradescmIdExcel) {
                    rowDataWrapper.addErrMsg(ResManager.loadKDString("所填职等方案与岗位不匹配，请仔细核对", "OnbrdCommonValidator_16",
                            "hr-hom-business", new Object[0]));
                }

                if (joblevelscmIdQuery == 0L && jobgradescmIdQuery == 0L && jobId != 0L) {
                    jobIdRecheckMap.put(onbrdBillFromExcel.getLong("id"), jobId);
                }


                LOGGER.info(HOMObjectUtils.toJSONString(resultMap));
            } else if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_JOB.getValue(), apositionType)) {
                long jobId = onbrdBillFromExcel.getLong("ajob.id");
                if (jobId != 0L) {
                    jobIdRecheckMap.put(onbrdBillFromExcel.getLong("id"), jobId);
                }
            }
        }

        return jobIdRecheckMap;
    }

    /**
     * Matches level and grade text against the allowed ranges for the row's mode and writes the
     * matched references. Returns true when either text had no range to match against, which
     * queues the row for the job recheck. A name that fails to match an existing range adds an
     * error but does not queue the row. Blank text leaves its flag true.
     */
    private boolean checkAjobLevelGrade(HomCommonWrapper rowDataWrapper, Map<String, Object> positionLevelGradeMap,
                                        Map<String, Object> stdpositionLevelGradeMap,
                                        Map<String, List<DynamicObject>> jobLevelGradeInfoMap) {
        DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
        String aJobLevel = onbrdBillFromExcel.getString("ajobleveltext");
        String aJobgrade = onbrdBillFromExcel.getString("ajobgradetext");

        String apositionType = onbrdBillFromExcel.getString("apositiontype");
        DynamicObject aposition = onbrdBillFromExcel.getDynamicObject("aposition");
        DynamicObject stdposition = onbrdBillFromExcel.getDynamicObject("stdposition");
        boolean hasLevelInfos = true;
        boolean hasGradeInfos = true;

        if (StringUtils.isNotBlank(aJobLevel)) {
            if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), apositionType) && !HRObjectUtils.isEmpty(aposition)) {
                hasLevelInfos = this.levelAposition(rowDataWrapper, positionLevelGradeMap, aJobLevel);
            } else if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue(), apositionType) && !HRObjectUtils.isEmpty(stdposition)) {
                hasLevelInfos = this.levelStdAposition(rowDataWrapper, stdpositionLevelGradeMap, aJobLevel);
            } else if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_JOB.getValue(),
                    apositionType) && !HOMObjectUtils.isEmptyWithDynamicObjectField(onbrdBillFromExcel, "ajob")) {
                hasLevelInfos = this.levelWithAjob(rowDataWrapper, jobLevelGradeInfoMap, aJobLevel);
            }
        }

        if (StringUtils.isNotBlank(aJobgrade)) {
            if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), apositionType) && !HRObjectUtils.isEmpty(aposition)) {
                hasGradeInfos = this.gradeAposition(rowDataWrapper, positionLevelGradeMap, aJobgrade);
            } else if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue(), apositionType) && !HRObjectUtils.isEmpty(stdposition)) {
                hasGradeInfos = this.gradeStdAposition(rowDataWrapper, stdpositionLevelGradeMap, aJobgrade);
            } else if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_JOB.getValue(),
                    apositionType) && !HOMObjectUtils.isEmptyWithDynamicObjectField(onbrdBillFromExcel, "ajob")) {
                hasGradeInfos = this.gradeWithAjob(rowDataWrapper, jobLevelGradeInfoMap, aJobgrade);
            }
        }

        return !hasGradeInfos || !hasLevelInfos;
    }

    /**
     * The query matches contract locations by name, but each row is checked by id. A location
     * whose id is absent from the result, or whose iscontractworkplace is false, is an error.
     */
    private void setConLoc(List<HomCommonWrapper> rowDataWrapperList, Set<String> locName) {
        if (CollectionUtils.isEmpty(rowDataWrapperList) || CollectionUtils.isEmpty(locName)) {
            return;
        }
        QFilter filter = new QFilter("name", "in", locName);
        DynamicObject[] contractLocs = new HRBaseServiceHelper("hbss_workplace")
                .query("iscontractworkplace", new QFilter[]{filter});
        Map<Long, Boolean> contractLocMap = new HashMap<>(contractLocs.length);
        for (DynamicObject dy : contractLocs) {
            contractLocMap.put(dy.getLong("id"), dy.getBoolean("iscontractworkplace"));
        }

        for (HomCommonWrapper rowDataWrapper : rowDataWrapperList) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            DynamicObject conLoc = onbrdBillFromExcel.getDynamicObject("contractlocation");
            if (conLoc != null) {
                Long conLocId = conLoc.getLong("id");
                if (contractLocMap.get(conLocId) == null || !contractLocMap.get(conLocId)) {
                    rowDataWrapper.addErrMsg(ResManager
                            .loadKDString("协议工作地错误;", "OnbrdImportInitServiceImpl_3", "hr-hom-business", new Object[0]));
                }
            }
        }

    }

    /**
     * Sets the role from the position's work role. Rows whose position has no work role keep their
     * existing role.
     */
    private void setRoleByAposition(Set<Long> positionId, List<Long> rolesId, List<DynamicObject> roleOnbrds) {
        if (!CollectionUtils.isEmpty(roleOnbrds) && !CollectionUtils.isEmpty(positionId)) {
            QFilter filter = new QFilter("id", "in", positionId);
            DynamicObject[] hbpmPositions = new HRBaseServiceHelper("hbpm_positionhr")
                    .query("workrole", new QFilter[]{filter});
            Map<Long, DynamicObject> positionMap = new HashMap<>(hbpmPositions.length);
            for (DynamicObject hbpmPosition : hbpmPositions) {
                positionMap.put(hbpmPosition.getLong("id"), hbpmPosition);
            }

            for (DynamicObject onbrd : roleOnbrds) {
                DynamicObject aposition = onbrd.getDynamicObject("aposition");
                if (aposition != null) {
                    DynamicObject hbpmPosition = positionMap.get(aposition.getLong("id"));
                    DynamicObject workRole = hbpmPosition.getDynamicObject("workrole");
                    if (workRole != null) {
                        onbrd.set("role", workRole);
                        rolesId.add(hbpmPosition.getLong("workrole.id"));
                    }
                }
            }

        }
    }

    /**
     * Returns false only when the position offers no levels. Otherwise it returns true, whether
     * the name matched (level written) or not (error added).
     */
    private boolean levelAposition(HomCommonWrapper rowDataWrapper, Map<String, Object> levelGradeMap, String aJobLevelText) {
        List<DynamicObject> joblevels = HbpmResultUtils.getJobLevel(levelGradeMap);

        if (CollectionUtils.isEmpty(joblevels)) {
            LOGGER.info("levelAposition is empty");
            return false;
        }

        Map<String, DynamicObject> joblevelMap =
                joblevels.stream().collect(Collectors.toMap(joblevel -> joblevel.getString("name"), joblevel -> joblevel,
                        (oldValue, newValue) -> newValue));

        DynamicObject aJobLevel = joblevelMap.get(aJobLevelText);
        if (aJobLevel != null) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            onbrdBillFromExcel.set("ajoblevel", aJobLevel);
        } else {
            rowDataWrapper.addErrMsg(ResManager.loadKDString("未匹配到岗位可选范围内的职级，请仔细核对", "OnbrdImportInitServiceImpl_9",
                    "hr-hom-business", new Object[0]));
        }

        return true;
    }

    /**
     * Same return contract as levelAposition, using the standard position's level range.
     */
    private boolean levelStdAposition(HomCommonWrapper rowDataWrapper, Map<String, Object> levelGradeMap, String aJobLevelText) {
        List<DynamicObject> joblevels = HbpmResultUtils.getJobLevel(levelGradeMap);
        if (CollectionUtils.isEmpty(joblevels)) {
            LOGGER.info("levelStdAposition is empty");
            return false;
        }

        Map<String, DynamicObject> joblevelMap =
                joblevels.stream().collect(Collectors.toMap(joblevel -> joblevel.getString("name"), joblevel -> joblevel,
                        (oldValue, newValue) -> newValue));

        DynamicObject aJobLevel = joblevelMap.get(aJobLevelText);
        if (aJobLevel != null) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            onbrdBillFromExcel.set("ajoblevel", aJobLevel);
        } else {
            rowDataWrapper.addErrMsg(ResManager.loadKDString("未匹配到标准岗位可选范围内的职级，请仔细核对",
                    "OnbrdImportInitServiceImpl_11", "hr-hom-business", new Object[0]));
        }

        return true;
    }

    /**
     * Uses the job's "joblevel" list, with the same return contract as levelAposition.
     */
    private boolean levelWithAjob(HomCommonWrapper rowDataWrapper, Map<String, List<DynamicObject>> jobLevelGradeInfoMap,
                                  String aJobLevel) {
        DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();

        if (!HRObjectUtils.isEmpty(jobLevelGradeInfoMap) && !CollectionUtils.isEmpty(jobLevelGradeInfoMap.get("joblevel"))) {
            List<DynamicObject> jobLevelInfos = jobLevelGradeInfoMap.get("joblevel");
            Map<String, DynamicObject> joblevelMap = jobLevelInfos.stream().collect(
                    Collectors.toMap(jobLevelInfo -> jobLevelInfo.getString("name"), jobLevelInfo -> jobLevelInfo,
                            (oldValue, newValue) -> newValue));
            if (CollectionUtils.isEmpty(joblevelMap)) {
                LOGGER.info("levelWithAjob joblevelMap is empty");
                return false;
            }

            if (!joblevelMap.containsKey(aJobLevel)) {
                rowDataWrapper.addErrMsg(ResManager.loadKDString("未匹配到职位可选范围内的职级，请仔细核对", "OnbrdImportInitServiceImpl_10",
                        "hr-hom-business", new Object[0]));
            } else {
                DynamicObject aJobLevelDy = joblevelMap.get(aJobLevel);
                onbrdBillFromExcel.set("ajoblevel", aJobLevelDy);
            }
        } else {
            LOGGER.info("levelWithAjob is empty");
            return false;
        }

        return true;
    }

    /**
     * Grade counterpart of levelStdAposition: false only when the standard position offers no
     * grades.
     */
    private boolean gradeStdAposition(HomCommonWrapper rowDataWrapper, Map<String, Object> levelGradeMap, String aJobgradeText) {
        List<DynamicObject> jobGrades = HbpmResultUtils.getJobGrade(levelGradeMap);
        if (CollectionUtils.isEmpty(jobGrades)) {
            LOGGER.info("gradeStdAposition is empty");
            return false;
        }

        Map<String, DynamicObject> jobGradeMap =
                jobGrades.stream().collect(Collectors.toMap(jobGrade -> jobGrade.getString("name"), jobGrade -> jobGrade,
                        (oldValue, newValue) -> newValue));

        DynamicObject aJobgrade = jobGradeMap.get(aJobgradeText);

        if (aJobgrade != null) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            onbrdBillFromExcel.set("ajobgrade", aJobgrade);
        } else {
            rowDataWrapper.addErrMsg(ResManager.loadKDString("未匹配到标准岗位可选范围内的职等，请仔细核对",
                    "OnbrdImportInitServiceImpl_15", "hr-hom-business", new Object[0]));
        }

        return true;
    }

    /**
     * Grade counterpart of levelAposition: false only when the position offers no grades.
     */
    private boolean gradeAposition(HomCommonWrapper rowDataWrapper, Map<String, Object> levelGradeMap, String aJobgradeText) {
        List<DynamicObject> jobGrades = HbpmResultUtils.getJobGrade(levelGradeMap);
        if (CollectionUtils.isEmpty(jobGrades)) {
            LOGGER.info("gradeAposition is empty");
            return false;
        }

        Map<String, DynamicObject> jobGradeMap =
                jobGrades.stream().collect(Collectors.toMap(jobGrade -> jobGrade.getString("name"), jobGrade -> jobGrade,
                        (oldValue, newValue) -> newValue));

        DynamicObject ajobgrade = jobGradeMap.get(aJobgradeText);

        if (ajobgrade != null) {
            DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
            onbrdBillFromExcel.set("ajobgrade", ajobgrade);
        } else {
            rowDataWrapper.addErrMsg(ResManager.loadKDString("未匹配到岗位可选范围内的职等，请仔细核对", "OnbrdImportInitServiceImpl_13",
                    "hr-hom-business", new Object[0]));
        }

        return true;
    }

    /**
     * Uses the job's "jobgrade" list, with the same return contract as levelWithAjob.
     */
    private boolean gradeWithAjob(HomCommonWrapper rowDataWrapper, Map<String, List<DynamicObject>> jobLevelGradeInfoMap,
                                  String aJobgrade) {
        if (!HRObjectUtils.isEmpty(jobLevelGradeInfoMap) && !CollectionUtils.isEmpty(jobLevelGradeInfoMap.get("jobgrade"))) {

            List<DynamicObject> jobGradeInfos = jobLevelGradeInfoMap.get("jobgrade");
            Map<String, DynamicObject> jobGradeMap = jobGradeInfos.stream().collect(
                    Collectors.toMap(jobGradeInfo -> jobGradeInfo.getString("name"), jobGradeInfo -> jobGradeInfo,
                            (oldValue, newValue) -> newValue));
            if (CollectionUtils.isEmpty(jobGradeMap)) {
                LOGGER.info("gradeWithAjob jobGradeMap is empty");
                return false;
            }

            if (!jobGradeMap.containsKey(aJobgrade)) {
                rowDataWrapper.addErrMsg(ResManager.loadKDString("未匹配到职位可选范围内的职等，请仔细核对", "OnbrdImportInitServiceImpl_14",
                        "hr-hom-business", new Object[0]));
            } else {
                DynamicObject aJobgradeDy = jobGradeMap.get(aJobgrade);
                DynamicObject onbrdBillFromExcel = rowDataWrapper.getBizData();
                onbrdBillFromExcel.set("ajobgrade", aJobgradeDy);
            }
        } else {
            LOGGER.info("gradeWithAjob is empty");
            return false;
        }

        return true;
    }

    /**
     * In-process bills are those whose enrollstatus is WAIT_START, WAIT_ONBRD or HAS_ONBRD, taken
     * from the enums' toString values, and whose synchstatus is not SYNCH_SUCCESS.
     */
    private QFilter getEnrollFilter() {
        Set<String> enrollStatusSet = Sets.newHashSetWithExpectedSize(3);
        enrollStatusSet.add(OnbrdStatusEnum.WAIT_START.toString());
        enrollStatusSet.add(OnbrdStatusEnum.WAIT_ONBRD.toString());
        enrollStatusSet.add(OnbrdStatusEnum.HAS_ONBRD.toString());

        return new QFilter("enrollstatus", "in", enrollStatusSet)
                .and("synchstatus", "!=", SynchStatusEnum.SYNCH_SUCCESS.getValue());
    }

    /**
     * The permission service is built once over all bills and then asked about each bill. A blank
     * answer means the bill is within scope.
     */
    @Override
    public void validAjobScmOrgPermission(List<HomCommonWrapper> rowDataWrapperList) {
        List<DynamicObject> onbrdBills = rowDataWrapperList.stream()
                .map(HomCommonWrapper::getBizData)
                .collect(Collectors.toList());
        CommonPermissionValidateService validateService = new CommonPermissionValidateService(onbrdBills, "hom_onbrdinfo");
        for (HomCommonWrapper commonWrapper : rowDataWrapperList) {
            DynamicObject onbrdBill = commonWrapper.getBizData();
            //校验单据所填内容是否在权限范围内
            String errMsg = validateService.validate(onbrdBill);
            if (!HRStringUtils.isBlank(errMsg)) {
                commonWrapper.addErrMsg(errMsg);
            }
        }
    }
}
