/*
 * Turns onboarding bills into the data that a person-change run needs, and adds the extra
 * sub-entity records that run does not create by itself. The per-bill hooks setPreProperty and
 * setBillProperty copy bill fields into change-template properties prefixed "bb_" and "ba_".
 * buildCustomPersonParams then takes the finished change results. It stops on the first failed
 * result and indexes the rest by bill id. It patches the records already held in each result's
 * entity-record map, builds new records (cadre, managing scope with its cmpemp, base location,
 * work calendar, job, probation, contract location, tutor, service length), and registers each one
 * on that bill's result. Last, it appends the listed entities' data objects to each result's
 * person params. The single shared instance holds no mutable state; all per-run state travels in
 * the bill-id map passed between the steps.
 */
package kd.hr.hom.business.domain.service.handler;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hbpm.IHrmpExternalService;
import kd.hr.hom.business.domain.repository.OnbrdBillRepository;
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.mservice.helper.ChgRecordHelper;
import kd.sdk.hr.hpfs.business.mservice.helper.HPFSNewChgHelper;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;
import kd.sdk.hr.hpfs.utils.ChgActionUtils;
import kd.sdk.hr.hpfs.utils.RepositoryUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 入职单异动中自定义实体的参数处理器
 */
public class HomHPFSTemplatePropertyHandler extends HPFSTemplatePropertyHandler {
    private static final Log LOGGER = LogFactory.getLog(HomHPFSTemplatePropertyHandler.class);
    /**
     * Single shared instance returned by getInstance; the class has no instance fields, so sharing
     * it across callers carries no per-call state.
     */
    private static final HomHPFSTemplatePropertyHandler handler = new HomHPFSTemplatePropertyHandler();
    /**
     * Entity numbers whose registered records setPersonParams copies into person params at the end
     * of setCustomPersonParams; each one names a record type that setCustomPersonParams builds and
     * registers.
     */
    private static final String[] CUSTOM_PARAM_ENTITY_NUMBERS =
        new String[] {"hrpi_cmpemp", "hrpi_managingscope", "hrpi_baselocation", "hrpi_empjobrel", "hrpi_contrworkloc",
            "hrpi_workcalenrel", "hrpi_emptutor", "hrpi_empcadre", "hrpi_trialperiod", "hrpi_trialperiodrst"};
    /**
     * Entities whose first newly added record is pointed at the freshly built cmpemp by
     * updateCmpEmp; each number must be present in the entity-record map or updateCmpEmp cannot
     * stream its list.
     */
    private static final String[] CMPEMP_PARAM_ENTITY_NUMBERS =
        new String[] {"hspm_ermanfile", "hrpi_depemp", "hrpi_empposorgrel", "hrpi_emporgrelall"};

    /**
     * Private so that instances come only through getInstance.
     */
    private HomHPFSTemplatePropertyHandler() {}

    public static HomHPFSTemplatePropertyHandler getInstance() {
        return handler;
    }

    /**
     * For a viewtype other than AGAIN, only the person change type is cleared; for AGAIN,
     * personfield must be set, because its person id is read without a null check and used to
     * fetch the ermanfile and fill the person tid. Both paths then copy the effective date and
     * candidate id.
     */
    @Override
    public void setPreProperty(DynamicObject dy) {
        // HRStringUtils.equals is used so that a null viewtype falls into the non-AGAIN branch
        // rather than throwing.
        if (!HRStringUtils.equals(dy.getString("viewtype"), ViewTypeEnum.AGAIN.getCode())) {
            dy.set("bb_p_chgtype", null);
        } else {
            long personfieldId = dy.getDynamicObject("personfield").getLong("person.id");
            DynamicObject erManFile = getErManFile(personfieldId);
            dy.set("b_ermanfile", erManFile);
            dy.set("bb_p_tid", personfieldId);
            // 人员基础信息的变化方式为不变化
            dy.set("bb_p_chgtype", ChgModeEnum.UNCHANGED.getChgMode());
        }
        // Runs after the branch, so every bill gets the effective date and candidate id whatever
        // its viewtype.
        dy.set("b_effectivedate", dy.get("effectdate"));
        dy.set("ba_e_candidateid", dy.get("candidate.id"));
    }

    /**
     * Throws KDBizException when the external service returns null, so an AGAIN bill with no
     * ermanfile for the person stops the whole pre-property step.
     */
    private DynamicObject getErManFile(Long personId) {
        DynamicObject dy = IHrmpExternalService.getInstance().getQuitErManFile(personId);
        if (dy == null) {
            throw new KDBizException("sync person error , getErManFile size is zero!  ");
        }
        return dy;
    }

    /**
     * Persists the bills through OnbrdBillRepository; no extra mapping happens here.
     */
    @Override
    public void saveEntryFields(DynamicObject[] dys) {
        OnbrdBillRepository.saveOnbrdBillInfos(dys);
    }

    /**
     * Maps bill fields onto the employment ("ba_e_") and dependency ("ba_d_") template properties.
     * Both start dates come from effectdate, and both end dates use the same fixed constant that
     * createDynamicObject uses.
     */
    @Override
    public void setBillProperty(DynamicObject dy) {
        // 任职经历
        dy.set("ba_e_enterprise", dy.get("enterprise"));
        dy.set("ba_e_empnumber", dy.get("employeeno"));
        dy.set("ba_e_startdate", dy.get("effectdate"));
        // The end-date constant is parsed from a string on every call with the year-month-day
        // pattern.
        dy.set("ba_e_enddate", DateUtils.stringToDate("2999-12-31", DatePattern.YYYY_MM_DD));
        dy.set("ba_e_laborreltype", dy.get("laborreltype"));
        dy.set("ba_e_laborrelstatus", dy.get("laborrelstatus"));
        // 隶属
        dy.set("ba_d_adminorg", dy.get("aadminorg"));
        dy.set("ba_d_position", dy.get("aposition"));
        dy.set("ba_d_job", dy.get("ajob"));
        dy.set("ba_d_stdposition", dy.get("stdposition"));
        dy.set("ba_d_empgroup", dy.get("empgroup"));
        dy.set("ba_d_org", dy.get("hrbu"));
        dy.set("ba_d_cmpemp", dy.get("managementscope"));
        dy.set("ba_d_affiliateadminorg", dy.get("affiliateadminorg"));
         // Runs before apositiontype is copied; it only fills the "before" position type and
         // status, and leaves postype itself untouched.
         setPosType(dy);// 属性填充
        dy.set("ba_d_apositiontype", dy.get("apositiontype"));
        // 隶属组织任职经历（业务默认）
        setIsPrimary(dy);
        dy.set("ba_d_startdate", dy.get("effectdate"));
        dy.set("ba_d_enddate", DateUtils.stringToDate("2999-12-31", DatePattern.YYYY_MM_DD));
    }

    /**
     * Defaults ba_d_isprimary to "1" only when it is empty, so a value already on the bill is
     * kept.
     */
    private void setIsPrimary(DynamicObject dy) {
        if (HRObjectUtils.isEmpty(dy.get("ba_d_isprimary"))) {
            dy.set("ba_d_isprimary", "1");
        }

    }

    /**
     * When the bill has no postype, it loads two base-data rows by fixed ids into the "before"
     * type and status fields. This costs two queries per such bill, and a bill that already has a
     * postype is left unchanged.
     */
    private void setPosType(DynamicObject dy) {
        if (HRObjectUtils.isEmpty(dy.getDynamicObject("postype"))) {
            DynamicObject postype = new HRBaseServiceHelper("hbss_postype").loadDynamicObject(
                new QFilter("id", "=", Long.valueOf(1040L)));
            dy.set("beforepostype", postype);
            DynamicObject poststate = new HRBaseServiceHelper("hbss_poststate").loadDynamicObject(
                new QFilter("id", "=", Long.valueOf(1020L)));
            dy.set("beforeposstatus", poststate);
        }
    }

    /**
     * 生成自定义实体
     * 自定义实体是不在异动中直接被使用，但是在生成异动时要单独处理的实体.
     */
    @Override
    public void buildCustomPersonParams(List<PerChgBizInfoNew> perChgBizInfoNews, DynamicObject[] bills) {
        // 保存单据id和异动信息的关系
        Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap =
            Maps.newHashMapWithExpectedSize(perChgBizInfoNews.size());

        // Fails fast: the first unsuccessful result throws with its message before any record is
        // built for any bill. If two results carry the same bill id, the later one wins in the
        // map.
        for (PerChgBizInfoNew perChgBizInfoNew : perChgBizInfoNews) {
            if (!perChgBizInfoNew.isSuccess()) {
                throw new KDBizException(perChgBizInfoNew.getErrMsg());
            }
            perChgBizInfoNewMap.put(perChgBizInfoNew.getBillId(), perChgBizInfoNew);

        }

        // Every later step finds a bill's result by looking up its "id" in this map.
        setCustomPersonParams(bills, perChgBizInfoNewMap);
    }

    /**
     * Works in two phases. First, for each bill, it patches the records already in the result's
     * entity-record map whose change mode is "0". Next, it runs the builders that create and
     * register new sub-entity records. Finally, it copies the CUSTOM_PARAM_ENTITY_NUMBERS records
     * into person params.
     */
    private void setCustomPersonParams(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        // 设置单实体
        Arrays.stream(bills).forEach(bill -> {
            // There is no null check, so every bill needs a matching successful result from
            // buildCustomPersonParams.
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            // hrpi_empposorgrel
            setPrimaryForEmpposrel(perChgBizInfoNew);
            // Keys are entity numbers, and each value lists the change entries for that entity;
            // each block below reads one key and tolerates a missing or empty list.
            Map<String, List<ChgRecordEntryDto>> entityRecord = perChgBizInfoNew.getEntityRecord();
            List<ChgRecordEntryDto> hrpiPersons = entityRecord.get("hrpi_person");
            if (CollectionUtils.isNotEmpty(hrpiPersons)) {
                hrpiPersons.forEach(p -> {
                    // Only entries whose change mode equals the string "0" get bill data. equals
                    // is called on getChgMode(), so the mode must not be null.
                    if (p.getChgMode().equals("0")) {
                        DynamicObject personDataDy = p.getDataDy();
                        personDataDy.set("name", bill.getString("name"));
                        personDataDy.set("headsculpture", bill.getString("picturefield"));
                        // personindexid is copied only for AGAIN bills; for other viewtypes the
                        // person record keeps whatever it already had.
                        if (HRStringUtils.equals(bill.getString("viewtype"), ViewTypeEnum.AGAIN.getCode())) {
                            personDataDy.set("personindexid", bill.getLong("personindexid"));
                        }
                    }
                });
            }
            // Gets the same name and picture values as the hrpi_person entries above.
            List<ChgRecordEntryDto> pernontsprops = entityRecord.get("hrpi_pernontsprop");
            if (CollectionUtils.isNotEmpty(pernontsprops)) {
                pernontsprops.forEach(p -> {
                    if (p.getChgMode().equals("0")) {
                        p.getDataDy().set("name", bill.getString("name"));
                        p.getDataDy().set("headsculpture", bill.getString("picturefield"));
                    }
                });
            }

            // The position type is copied onto mode-"0" org-relation entries; the isprimary flag
            // was already set on ADD_NEW entries by the call just before this.
            List<ChgRecordEntryDto> hrpiEmpposorgrels = entityRecord.get("hrpi_empposorgrel");
            if (CollectionUtils.isNotEmpty(hrpiEmpposorgrels)) {
                hrpiEmpposorgrels.forEach(h -> {
                    if (h.getChgMode().equals("0")) {
                        h.getDataDy().set("apositiontype", bill.get("apositiontype"));
                    }
                });
            }
            // Fills the mode-"0" entries from the bill. "laborrelstatus.labrelstatusprd" reads a
            // property of the referenced laborrelstatus object, and inheritnumber takes the bill's
            // employeenoscheme.
            List<ChgRecordEntryDto> hrpiEmpEntrels = entityRecord.get("hrpi_empentrel");
            if (CollectionUtils.isNotEmpty(hrpiEmpEntrels)) {
                hrpiEmpEntrels.forEach(h -> {
                    if (h.getChgMode().equals("0")) {
                        DynamicObject empEntrels = h.getDataDy();
                        empEntrels.set("isprobation", bill.getBoolean("isprobation"));
                        empEntrels.set("preemployee", bill.get("personfield"));
                        empEntrels.set("oldempnumber", bill.get("oemployeeno"));
                        empEntrels.set("firststartdate", bill.get("firstemtstartdate"));
                        empEntrels.set("labrelstatusprd", bill.get("laborrelstatus.labrelstatusprd"));
                        empEntrels.set("candidate", bill.get("candidate"));
                        empEntrels.set("serviceagescheme", bill.get("serviceagescheme"));
                        empEntrels.set("mid", bill.get("mid"));
                        empEntrels.set("inheritnumber", bill.get("employeenoscheme"));
                        
                    }
                });
            }
            // 新增的员工信息补充参数
            List<ChgRecordEntryDto> hrpiEmployees = entityRecord.get("hrpi_employee");
            // mid and candidate carry the bill's identity onto the new employee record.
            if (CollectionUtils.isNotEmpty(hrpiEmployees)) {
                hrpiEmployees.forEach(e -> {
                    if (e.getChgMode().equals("0")) {
                        DynamicObject employee = e.getDataDy();
                        employee.set("mid", bill.get("mid"));
                        employee.set("candidate", bill.get("candidate"));
                    }
                });
            }
            // hbsscmpemp takes the bill's managementscope reference, the same source that
            // createManagingScope uses.
            List<ChgRecordEntryDto> hspmErmanfiles = entityRecord.get("hspm_ermanfile");
            if (CollectionUtils.isNotEmpty(hspmErmanfiles)) {
                hspmErmanfiles.forEach(h -> {
                    if (h.getChgMode().equals("0")) {
                        DynamicObject ermanfile = h.getDataDy();
                        ermanfile.set("dependency", bill.getDynamicObject("dependency"));
                        ermanfile.set("dependencytype", bill.getDynamicObject("dependencytype"));
                        ermanfile.set("hbsscmpemp", bill.getDynamicObject("managementscope"));
                    }
                });
            }
        });

        /// 构造特殊实体
        // 1.干部信息
        setCadreInfo(bills, perChgBizInfoNewMap);
        // 2.变动原因
        List<Long> chgActionIds = perChgBizInfoNewMap.values().stream()
            .map(item -> item.getChgActionId()).collect(Collectors.toList());
        // Built once for all bills, keyed by change action id; setCmpEmp and setJobInfo look up
        // each bill's change action here to fill variationtype.
        Map<Long, DynamicObject> actionTypeMap = ChgActionUtils.getChgCategoryActionType(chgActionIds);
        // 管理范围和任职关系
        setCmpEmp(bills, perChgBizInfoNewMap, actionTypeMap);
        // 生成基础地点子实体
        setBaseLocation(bills, perChgBizInfoNewMap);
        // 工作日历
        setWorkCalendar(bills, perChgBizInfoNewMap);
        // 职位信息
        setJobInfo(bills, perChgBizInfoNewMap, actionTypeMap);
        // 试用期基础信息
        setProbationtimeBaseInfo(bills, perChgBizInfoNewMap);
        // 试用期转正结果
        setProbationtimeRegResult(bills, perChgBizInfoNewMap);
        // 劳动合同地点
        setContractlocation(bills, perChgBizInfoNewMap);
        // 导师信息
        setTeacherInfo(bills, perChgBizInfoNewMap);
        // 司龄信息
        setServiceTime(bills, perChgBizInfoNewMap);

        // Runs after every builder, so it sees the entity-record map as the builders left it.
        perChgBizInfoNewMap.values().forEach(perChgBizInfoNew -> {
            LOGGER.info("setCustomPersonParams_CUSTOM_PARAM_ENTITY_NUMBERS:{}", CUSTOM_PARAM_ENTITY_NUMBERS);
            setPersonParams(perChgBizInfoNew, CUSTOM_PARAM_ENTITY_NUMBERS);
        });
    }

    /**
     * 设置试用期基础信息
     */
    private void setProbationtimeBaseInfo(
        DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        // A probation base record is built only for bills with isprobation true; the other bills
        // get no hrpi_trialperiod record here.
        Arrays.stream(bills).forEach(bill -> {
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            // 参加试用期管理时生成试用期基础信息
            if (bill.getBoolean("isprobation")) {
                DynamicObject newProbationtimeBaseInfo = createProbationtimeBaseInfo(bill);
                // The id passed to addChgIdRecord is read only after setIdFromCache has run, so
                // the registered id is whatever the object holds after that call; the same order
                // is kept in every builder below.
                HPFSNewChgHelper.setIdFromCache(perChgBizInfoNew, newProbationtimeBaseInfo);
                // 关联流异动
                ChgRecordHelper.addChgIdRecord("hrpi_trialperiod", perChgBizInfoNew,
                    newProbationtimeBaseInfo.getLong("id"), ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(),
                    newProbationtimeBaseInfo);
            }
        });
    }

    /**
     * 创建试用期基础信息
     */
    private DynamicObject createProbationtimeBaseInfo(DynamicObject bill) {
        // preregulardate and enddate both take transdate, while entrydate takes effectdate.
        DynamicObject probationtimeBaseInfo = createDynamicObject(bill, "hrpi_trialperiod");
        probationtimeBaseInfo.set("probationunit", bill.get("perprobationtime"));
        probationtimeBaseInfo.set("preregulardate", bill.getDate("transdate"));
        probationtimeBaseInfo.set("probation", bill.get("probationtime"));
        probationtimeBaseInfo.set("enddate", bill.getDate("transdate"));
        probationtimeBaseInfo.set("entrydate", bill.getDate("effectdate"));
        // 参加试用期管理时，备案状态填充为已新增
        if (Boolean.TRUE.equals(bill.getBoolean("isprobation"))) {
            probationtimeBaseInfo.set("regstatus", "1010");
        }
        return probationtimeBaseInfo;
    }

    /**
     * 设置试用期转正结果
     */
    private void setProbationtimeRegResult(DynamicObject[] bills,
                                           Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        // Unlike the base probation record, a conversion-result record is built and registered for
        // every bill, whether or not isprobation is set.
        Arrays.stream(bills).forEach(bill -> {
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            DynamicObject newProbationtimeRegResult = createProbationtimeRegResult(bill);
            HPFSNewChgHelper.setIdFromCache(perChgBizInfoNew, newProbationtimeRegResult);
            // 关联流异动
            ChgRecordHelper.addChgIdRecord("hrpi_trialperiodrst", perChgBizInfoNew,
                newProbationtimeRegResult.getLong("id"), ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(),
                newProbationtimeRegResult);
        });
    }

    /**
     * Carries only the shared fields that createDynamicObject sets, with no probation-specific
     * values.
     */
    private DynamicObject createProbationtimeRegResult(DynamicObject bill) {
        return createDynamicObject(bill, "hrpi_trialperiodrst");
    }

    /**
     * 设置劳动合同地点
     */
    private void setContractlocation(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        // Every bill gets a contract work-location record, even when contractlocation is empty.
        Arrays.stream(bills).forEach(bill -> {
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            DynamicObject newContractlocation = createContractlocation(bill);
            HPFSNewChgHelper.setIdFromCache(perChgBizInfoNew, newContractlocation);
            // 关联流异动
            ChgRecordHelper.addChgIdRecord("hrpi_contrworkloc", perChgBizInfoNew,
                newContractlocation.getLong("id"), ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(),
                newContractlocation);
        });
    }

    /**
     * agreedlocation holds the bill's contractlocation value as is.
     */
    private DynamicObject createContractlocation(DynamicObject bill) {
        DynamicObject contractlocation = createDynamicObject(bill, "hrpi_contrworkloc");
        contractlocation.set("agreedlocation", bill.get("contractlocation"));
        return contractlocation;
    }

    /**
     * 导师信息
     */
    private void setTeacherInfo(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        Arrays.stream(bills).forEach(bill -> {
            // Bills without a teacher are skipped, so no tutor record is registered for them.
            if (ObjectUtils.isEmpty(bill.getDynamicObject("teacher"))) {
                return;
            }
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            DynamicObject newTeacherInfo = createTeacherInfo(bill);
            HPFSNewChgHelper.setIdFromCache(perChgBizInfoNew, newTeacherInfo);
            // 关联流异动
            ChgRecordHelper.addChgIdRecord("hrpi_emptutor", perChgBizInfoNew, newTeacherInfo.getLong("id"),
                ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(), newTeacherInfo);
        });
    }

    /**
     * Built directly rather than through createDynamicObject. It therefore has no startdate, bsed,
     * end dates, businessstatus, or person or employee ids; only id, createtime, the two status
     * codes and tutor are set.
     */
    private DynamicObject createTeacherInfo(DynamicObject bill) {
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("hrpi_emptutor");
        DynamicObject dataEntity = new DynamicObject(dataEntityType, null);
        long id = ORM.create().genLongId("hrpi_emptutor");
        dataEntity.set("id", id);
        dataEntity.set("createtime", bill.getDate("effectdate"));
        dataEntity.set("initstatus", "2");
        dataEntity.set("datastatus", "1");
        dataEntity.set("tutor", bill.get("teacher"));
        return dataEntity;
    }

    /**
     * 设置司龄信息
     */
    private void setServiceTime(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        // If the change already produced service-length entries, the first one is filled in place;
        // otherwise a new record is built and registered. Only the new record goes through
        // setIdFromCache and addChgIdRecord.
        Arrays.stream(bills).forEach(bill -> {
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            List<ChgRecordEntryDto> serviceLengths =
                perChgBizInfoNew.getEntityRecord().get("hrpi_perserlen");

            if (null == serviceLengths || serviceLengths.size() == 0) {
                DynamicObject newServiceTime = createServiceTime(bill);
                HPFSNewChgHelper.setIdFromCache(perChgBizInfoNew, newServiceTime);
                // 关联流异动
                ChgRecordHelper.addChgIdRecord("hrpi_perserlen", perChgBizInfoNew, newServiceTime.getLong("id"),
                    ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(), newServiceTime);
            } else {
                // Only index 0 is filled; any further hrpi_perserlen entries are left as they are.
                DynamicObject serviceLength = serviceLengths.get(0).getDataDy();
                fillFieldServiceTime(bill, serviceLength);
            }
        });
    }

    /**
     * Overwrites the existing record's id with a newly generated one and then fills the same
     * fields that createServiceTime sets. The caller ignores the return value because the object
     * is changed in place.
     */
    private DynamicObject fillFieldServiceTime(DynamicObject bill, DynamicObject serviceLength) {
        long id = ORM.create().genLongId("hrpi_perserlen");
        serviceLength.set("id", id);
        serviceLength.set("createtime", bill.getDate("effectdate"));
        serviceLength.set("initstatus", "2");
        serviceLength.set("businessstatus", "1");
        serviceLength.set("datastatus", "1");

        // 从候选人基础信息获取参加工作日期
        DynamicObject candidate = bill.getDynamicObject("candidate");
        HRBaseServiceHelper appServiceHelper = new HRBaseServiceHelper("hcf_canbaseinfo");
        QFilter qFilter = new QFilter("candidate", "=", candidate.getLong("id"));
        DynamicObject candidateInfo = appServiceHelper.loadDynamicObject(qFilter);
        serviceLength.set("joinworktime", candidateInfo.getDate("beginservicedate"));
        serviceLength.set("joincomdate", bill.getDate("effectdate"));

        // For AGAIN, firstjoincomdate comes from the employee's current-version service-length
        // row; if no row is found, the field keeps its earlier value. Otherwise, for a bill with
        // effectdate E, joincomdate and firstjoincomdate are both E.
        if (HRStringUtils.equals(bill.getString("viewtype"), ViewTypeEnum.AGAIN.getCode())) {// 员工视图沿用当前版本的首次入职日期
            QFilter cfilter = new QFilter("employee", "=", bill.getLong("mid"));
            cfilter.and("iscurrentversion", "=", "1");
            DynamicObject[] serviceTimes =
                RepositoryUtils.queryDynamicObjects("hrpi_perserlen", "id,person,employee,firstjoincomdate",
                    new QFilter[] {cfilter});
            if (serviceTimes.length > 0) {
                serviceLength.set("firstjoincomdate", serviceTimes[0].getDate("firstjoincomdate"));
            }
        } else {
            serviceLength.set("firstjoincomdate", bill.getDate("effectdate"));// 入职首次入职日期与生效日期相同
        }


        return serviceLength;
    }

    /**
     * Builds a new hrpi_perserlen with the same field rules as fillFieldServiceTime, but not
     * through createDynamicObject, so startdate, bsed and the end dates stay unset.
     */
    private DynamicObject createServiceTime(DynamicObject bill) {
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("hrpi_perserlen");
        DynamicObject dataEntity = new DynamicObject(dataEntityType, null);
        long id = ORM.create().genLongId("hrpi_perserlen");
        dataEntity.set("id", id);
        dataEntity.set("createtime", bill.getDate("effectdate"));
        dataEntity.set("initstatus", "2");
        dataEntity.set("businessstatus", "1");
        dataEntity.set("datastatus", "1");

        // 从候选人基础信息获取参加工作日期
        DynamicObject candidate = bill.getDynamicObject("candidate");
        HRBaseServiceHelper appServiceHelper = new HRBaseServiceHelper("hcf_canbaseinfo");
        QFilter qFilter = new QFilter("candidate", "=", candidate.getLong("id"));
        DynamicObject candidateInfo = appServiceHelper.loadDynamicObject(qFilter);
        dataEntity.set("joinworktime", candidateInfo.getDate("beginservicedate"));
        dataEntity.set("joincomdate", bill.getDate("effectdate"));

        if (HRStringUtils.equals(bill.getString("viewtype"), ViewTypeEnum.AGAIN.getCode())) {// 员工视图沿用当前版本的首次入职日期
            QFilter cfilter = new QFilter("employee", "=", bill.getLong("mid"));
            cfilter.and("iscurrentversion", "=", "1");
            DynamicObject[] serviceTimes =
                RepositoryUtils.queryDynamicObjects("hrpi_perserlen", "id,person,employee,firstjoincomdate",
                    new QFilter[] {cfilter});
            if (serviceTimes.length > 0) {
                dataEntity.set("firstjoincomdate", serviceTimes[0].getDate("firstjoincomdate"));
            }
        } else {
            dataEntity.set("firstjoincomdate", bill.getDate("effectdate"));// 入职首次入职日期与生效日期相同
        }


        return dataEntity;
    }

    /**
     * 设置职位信息
     */
    private void setJobInfo(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap,
                            Map<Long, DynamicObject> actionTypeMap) {
        Arrays.stream(bills).forEach(bill -> {
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            // A job record is built only when the bill has a job level or a job grade; a bill with
            // neither gets no hrpi_empjobrel record.
            if (bill.getDynamicObject("ajoblevel") != null || bill.getDynamicObject("ajobgrade") != null) {
                DynamicObject newJobInfo = createJobInfo(bill);
                // 变动原因
                DynamicObject chgActionDy = perChgBizInfoNew.getChgActionDy();
                // When the map is non-empty, chgActionDy must be set. A change action missing from
                // the map sets variationtype to null.
                if (actionTypeMap != null && !actionTypeMap.isEmpty()) {
                    newJobInfo.set("variationtype", actionTypeMap.get(chgActionDy.getLong("id")));
                }
                HPFSNewChgHelper.setIdFromCache(perChgBizInfoNew, newJobInfo);

                // 关联流异动
                ChgRecordHelper.addChgIdRecord("hrpi_empjobrel", perChgBizInfoNew, newJobInfo.getLong("id"),
                    ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(), newJobInfo);
            }

        });
    }

    private DynamicObject createJobInfo(DynamicObject bill) {
        DynamicObject jobInfo = createDynamicObject(bill, "hrpi_empjobrel");
        jobInfo.set("adminorg", bill.getDynamicObject("aadminorg"));
        jobInfo.set("jobclass", bill.getDynamicObject("jobclass"));
        jobInfo.set("joblevel", bill.getDynamicObject("ajoblevel"));
        jobInfo.set("jobscm", bill.getDynamicObject("ajobscm"));
        DynamicObject hrbu = bill.getDynamicObject("hrbu");
        // When the bill has no hrbu, the position's org is used instead. If the position is empty
        // too, only a log line is written and hrbu stays null.
        if (HRObjectUtils.isEmpty(hrbu)) {
            // 根据岗位自动获取所属组织
            DynamicObject position = bill.getDynamicObject("aposition");
            if (HRObjectUtils.isEmpty(position)) {
                LOGGER.info("HomHPFSTemplatePropertyHandler: position is null cannot sync HR person!");
            } else {
                hrbu = position.getDynamicObject("org");
            }
        }
        jobInfo.set("hrbu", hrbu);// 为空时通过岗位带出
        jobInfo.set("jobseq", bill.getDynamicObject("jobseq"));
        jobInfo.set("jobgradescm", bill.getDynamicObject("jobgradescm"));
        jobInfo.set("jobgrade", bill.getDynamicObject("ajobgrade"));
        jobInfo.set("jobfamily", bill.getDynamicObject("jobfamily"));
        jobInfo.set("joblevelscm", bill.getDynamicObject("joblevelscm"));
        jobInfo.set("company", bill.getDynamicObject("acompany"));
        jobInfo.set("position", bill.getDynamicObject("aposition"));
        jobInfo.set("job", bill.getDynamicObject("ajob"));
        return jobInfo;
    }

    /**
     * 设置工作日历
     */
    private void setWorkCalendar(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        // Every bill gets a work-calendar record, marked as the main one.
        Arrays.stream(bills).forEach(bill -> {
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            DynamicObject newWorkCalendar = createWorkCalendar(bill);
            HPFSNewChgHelper.setIdFromCache(perChgBizInfoNew, newWorkCalendar);
            // 关联流异动
            ChgRecordHelper.addChgIdRecord("hrpi_workcalenrel", perChgBizInfoNew, newWorkCalendar.getLong("id"),
                ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(), newWorkCalendar);
        });
    }

    private DynamicObject createWorkCalendar(DynamicObject bill) {
        DynamicObject workCalendar = createDynamicObject(bill, "hrpi_workcalenrel");
        workCalendar.set("ismainwork", "1");
        workCalendar.set("workcalendar", bill.getDynamicObject("workcalendar"));
        return workCalendar;
    }

    /**
     * 设置干部信息
     */
    private void setCadreInfo(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        Arrays.stream(bills).forEach(bill -> {
            // ObjectUtils.isEmpty on a Boolean is true only for null, so a bill with no iscadre
            // value is skipped and one with false is skipped by the next check.
            if (ObjectUtils.isEmpty(bill.getBoolean("iscadre"))) {
                return;
            }
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            if (bill.getBoolean("iscadre")) {
                DynamicObject newCadreInfo = createCadreInfo(bill);
                HPFSNewChgHelper.setIdFromCache(perChgBizInfoNew, newCadreInfo);
                // 关联流异动
                ChgRecordHelper.addChgIdRecord("hrpi_empcadre", perChgBizInfoNew, newCadreInfo.getLong("id"),
                    ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(), newCadreInfo);
            }
        });
    }

    /**
     * iscadre is copied again so the record carries the bill's flag together with its cadre type.
     */
    private DynamicObject createCadreInfo(DynamicObject bill) {
        DynamicObject cadreInfo = createDynamicObject(bill, "hrpi_empcadre");
        cadreInfo.set("iscadre", bill.getBoolean("iscadre"));
        cadreInfo.set("cadretype", bill.get("cadretype"));
        return cadreInfo;
    }

    /**
     * Casts the person params "data" entry to a list of maps, which must already exist and accept
     * adds. Each listed entity with entries adds one map holding a "hisDyns" collection of its
     * data objects. For example, one cmpemp entry, one managingscope entry and no tutor entry add
     * two maps.
     */
    private void setPersonParams(PerChgBizInfoNew perChgBizInfoNew, String[] entityNumbers) {
        List<Map<String, Object>> data = (List<Map<String, Object>>)perChgBizInfoNew.getPersonParams().get("data");
        Map<String, List<ChgRecordEntryDto>> entityRecordMap = perChgBizInfoNew.getEntityRecord();
        Arrays.stream(entityNumbers).forEach(entityNumber -> {
            List<ChgRecordEntryDto> chgRecordEntryList = entityRecordMap.get(entityNumber);
            if (HRCollUtil.isNotEmpty(chgRecordEntryList)) {
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(chgRecordEntryList.size());
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                DynamicObjectCollection dynamicObjects = new DynamicObjectCollection(dataEntityType, null);
                chgRecordEntryList
                    .forEach(chgRecordEntry -> dynamicObjects.add(chgRecordEntry.getDataDy()));
                map.put("hisDyns", dynamicObjects);
                data.add(map);
            }
        });
    }

    /**
     * Sets isprimary to "1" on every ADD_NEW entry. The hrpi_empposorgrel list must be present,
     * because forEach is called on it directly.
     */
    private void setPrimaryForEmpposrel(PerChgBizInfoNew perChgBizInfoNew) {
        Map<String, List<ChgRecordEntryDto>> entityRecordMap = perChgBizInfoNew.getEntityRecord();
        List<ChgRecordEntryDto> chgRecordEntryList = entityRecordMap.get("hrpi_empposorgrel");
        chgRecordEntryList.forEach(chgRecordEntry -> {
            if (ChgModeEnum.ADD_NEW.getChgMode().equals(chgRecordEntry.getChgMode())) {
                chgRecordEntry.getDataDy().set("isprimary", "1");
            }
        });
    }

    /**
     * 构造管理范围和任职关系，并回写到其他新增子实体
     */
    private void setCmpEmp(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap,
                           Map<Long, DynamicObject> actionTypeMap) {
        // For each bill, it builds the managing scope and then the cmpemp that shares its
        // pre-generated id. It registers both and links the first new record of each
        // CMPEMP_PARAM_ENTITY_NUMBERS entity to the cmpemp.
        Arrays.stream(bills).forEach(bill -> {
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            DynamicObject newManagingScope = createManagingScope(bill);
            // 变动原因
            DynamicObject chgActionDy = perChgBizInfoNew.getChgActionDy();
            if (actionTypeMap != null && !actionTypeMap.isEmpty()) {
                newManagingScope.set("variationtype", actionTypeMap.get(chgActionDy.getLong("id")));
            }
            HPFSNewChgHelper.setIdFromCache(perChgBizInfoNew, newManagingScope);
            // Must follow createManagingScope and setIdFromCache, because the cmpemp takes its id,
            // managingscope, person and employee from the managing-scope object.
            DynamicObject newCmpEmp = createCmpEmp(newManagingScope, bill);

            // 关联流异动
            ChgRecordHelper.addChgIdRecord("hrpi_managingscope", perChgBizInfoNew,
                newManagingScope.getLong("id"), ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(),
                newManagingScope);
            ChgRecordHelper.addChgIdRecord("hrpi_cmpemp", perChgBizInfoNew, newCmpEmp.getLong("id"),
                ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(), newCmpEmp);

            // 设置其他子实体的cmpemp
            Map<String, List<ChgRecordEntryDto>> entityRecordMap = perChgBizInfoNew.getEntityRecord();

            // Runs after addChgIdRecord, so the other entities point at the same object that was
            // registered under hrpi_cmpemp.
            updateCmpEmp(CMPEMP_PARAM_ENTITY_NUMBERS, newCmpEmp, entityRecordMap);
        });
    }

    /**
     * Only the first ADD_NEW entry of each entity gets the cmpemp; an entity with no ADD_NEW entry
     * is left unchanged.
     */
    private void updateCmpEmp(String[] entityNames, DynamicObject newCmpEmp,
                              Map<String, List<ChgRecordEntryDto>> entityRecordMap) {
        Arrays.stream(entityNames).forEach(entityName -> {
            List<ChgRecordEntryDto> chgRecordEntryDTOs = entityRecordMap.get(entityName);
            Optional<ChgRecordEntryDto> optional =
                chgRecordEntryDTOs.stream().filter(chgRecordEntryDTO -> ChgModeEnum.ADD_NEW
                    .getChgMode().equals(chgRecordEntryDTO.getChgMode())).findFirst();
            optional.ifPresent(
                chgRecordEntryDto -> chgRecordEntryDto.getDataDy().set("cmpemp", newCmpEmp));
        });
    }


    /**
     * Common base for most of the new records. It sets a freshly generated id, effectdate as
     * startdate and bsed, the fixed end constant for bsled and enddate, and the three status
     * codes.
     */
    private DynamicObject createDynamicObject(DynamicObject bill, String entityNumber) {
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObject dataEntity = new DynamicObject(dataEntityType, null);
        long id = ORM.create().genLongId(entityNumber);
        dataEntity.set("id", id);
        dataEntity.set("startdate", bill.getDate("effectdate"));
        dataEntity.set("bsed", bill.getDate("effectdate"));
        // person_id and employee_id are set only when the entity type declares a person or
        // employee property, so types without those properties are left alone.
        if (dataEntity.getDataEntityType().getProperties().containsKey("person")) {
            dataEntity.set("person_id", bill.get("ba_p_tid")); // 设置person_id
        }
        if (dataEntity.getDataEntityType().getProperties().containsKey("employee")) {
            dataEntity.set("employee_id", bill.get("ba_e_tid")); // 设置employee_id
        }
        dataEntity.set("bsled", DateUtils.stringToDate("2999-12-31", DatePattern.YYYY_MM_DD));
        dataEntity.set("enddate", DateUtils.stringToDate("2999-12-31", DatePattern.YYYY_MM_DD));
        dataEntity.set("businessstatus", "1");
        dataEntity.set("initstatus", "2");
        dataEntity.set("datastatus", "1");
        return dataEntity;

    }

    /**
     * Generates the cmpemp id here so that the managing scope and the cmpemp that createCmpEmp
     * builds refer to each other through the same value.
     */
    private DynamicObject createManagingScope(DynamicObject bill) {
        DynamicObject managingScope = createDynamicObject(bill, "hrpi_managingscope");
        managingScope.set("managingscope", bill.getDynamicObject("managementscope")); // 设置管理范围
        managingScope.set("workplace", bill.getDynamicObject("baselocation")); // 设置工作地点
        managingScope.set("cmpemp_id", ORM.create().genLongId("hrpi_cmpemp"));
        managingScope.set("isprimaryscope", '1');
        managingScope.set("lastworkdate",
            DateUtils.stringToDate("2999-12-31", DatePattern.YYYY_MM_DD)); // 设置最后工作日期
        return managingScope;
    }

    private DynamicObject createLocation(DynamicObject bill) {
        DynamicObject location = createDynamicObject(bill, "hrpi_baselocation");
        location.set("location", bill.getDynamicObject("baselocation"));
        return location;
    }

    /**
     * The id that createDynamicObject generated is replaced by the managing scope's cmpemp_id, so
     * the two records stay linked.
     */
    private DynamicObject createCmpEmp(DynamicObject managingScope, DynamicObject bill) {
        DynamicObject cmpEmp = createDynamicObject(bill, "hrpi_cmpemp");
        cmpEmp.set("id", managingScope.getLong("cmpemp_id")); // 设置cmpemp的id
        cmpEmp.set("managingscope", managingScope.getDynamicObject("managingscope")); // 设置管理范围
        cmpEmp.set("person", managingScope.get("person"));
        cmpEmp.set("employee", managingScope.get("employee"));
        cmpEmp.set("isprimaryscope", '1');
        cmpEmp.set("company", bill.getDynamicObject("acompany"));
        return cmpEmp;
    }

    /**
     * Every bill gets a base-location record from its baselocation field, the same source that
     * createManagingScope uses for workplace.
     */
    private void setBaseLocation(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        Arrays.stream(bills).forEach(bill -> {
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            DynamicObject newLocation = createLocation(bill);
            HPFSNewChgHelper.setIdFromCache(perChgBizInfoNew, newLocation);
            ChgRecordHelper.addChgIdRecord("hrpi_baselocation", perChgBizInfoNew, newLocation.getLong("id"),
                ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(), newLocation);
        });
    }
}
