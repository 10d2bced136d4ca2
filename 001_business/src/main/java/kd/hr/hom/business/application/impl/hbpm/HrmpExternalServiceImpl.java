/*
 * Wraps remote calls made through HRMServiceHelper.invokeHRMPService, which names the app, service
 * and method and passes the arguments as an object array. Each reply is cast to the type the
 * interface declares. Three calls go through the private invoke helper, which logs a warning when
 * no reply comes. Two methods add local logic: getQuitErManFile picks a person's employment file
 * with the latest bsed, and getJobClassLongNameByJobAndBsed chains the job-history call with a
 * job-class lookup to map job ids to long names.
 */
package kd.hr.hom.business.application.impl.hbpm;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hom.business.application.hbpm.IHrmpExternalService;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.common.util.HOMObjectUtils;

/**
 * 组织（haos）、岗位（hbpm）、职位（hbjm）、人员（hrpi）等外部服务调用
 * <p>
 * 外部服务的应答原样交给调用方，没有应答时为 null。
 */
public class HrmpExternalServiceImpl implements IHrmpExternalService {

    private static final Log LOGGER = LogFactory.getLog(HrmpExternalServiceImpl.class);

    /**
     * Key names and the success value of the code and data envelope, read by
     * getJobClassLongNameByJobAndBsed.
     */
    private static final String CODE = "code";

    private static final String DATA = "data";

    private static final String SUCCESS_CODE = "200";

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> invokeAdminOrgInfoQuery(List<Long> adminOrgIds, Date effectDate) {
        // Called directly rather than through invoke, so a null reply is returned without a
        // warning log.
        return (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
            "IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery", new Object[] {adminOrgIds, effectDate});
    }

    @Override
    public Map<String, Object> invokeQueryStandardPosition(List<Long> stdPositionIds, Date effectDate) {
        return invoke("hbpm", "IStandardPositionQueryService", "queryStandardPosition",
            new Object[] {stdPositionIds, effectDate});
    }

    @Override
    public Map<String, Object> invokeQueryPositionHis(List<Long> positionIds, Date effectDate) {
        return invoke("hbpm", "IPositionQueryService", "queryPositionHis", new Object[] {positionIds, effectDate});
    }

    @Override
    public Map<String, Object> invokeSelectJobHisinfo(List<Long> jobIds, Date effectDate) {
        return invoke("hbjm", "IHBJMHisVerService", "selectJobHisinfo", new Object[] {jobIds, effectDate});
    }

    @Override
    @SuppressWarnings("unchecked")
    public StaffResponse<List<Map<String, String>>> queryStaffDynamicdimension(String entityNumber) {
        StaffResponse<List<Map<String, String>>> result = (StaffResponse<List<Map<String, String>>>) HRMServiceHelper
            .invokeHRMPService("haos", "IHAOSStaffService", "queryStaffDynamicdimension", new Object[] {entityNumber});
        if (result == null) {
            LOGGER.warn("queryStaffDynamicdimension no response, entityNumber:" + entityNumber);
        }
        return result;
    }

    /**
     * @return 人员最近（业务生效日期最晚）的任职档案，没有时为 null
     */
    @Override
    public DynamicObject getQuitErManFile(Long personId) {
        // A null or zero id stands for no person and returns before any query.
        if (personId == null || personId == 0L) {
            return null;
        }
        // Filtering is on person only, so files of every status and date are loaded, limited to
        // the listed fields.
        DynamicObject[] erManFiles = IHomToHrpiAppService.getInstance().listFieldsFilterInfo(
            "id,person,bsed,enddate,businessstatus", new QFilter("person", "=", personId), "hspm_ermanfile");
        if (HRArrayUtils.isEmpty(erManFiles)) {
            LOGGER.info("getQuitErManFile: no ermanfile of person " + personId);
            return null;
        }
        // Keeps the file with the latest bsed; nullsFirst ranks undated files lowest, and on equal
        // dates max keeps the first encountered. For example, with bsed values A earlier than B
        // and one null, the B file is returned.
        return Arrays.stream(erManFiles).filter(Objects::nonNull)
            .max(Comparator.comparing(erManFile -> erManFile.getDate("bsed"),
                Comparator.nullsFirst(Comparator.naturalOrder())))
            .orElse(null);
    }

    /**
     * 职位在该日期的版本中的职位类，取职位类（hbjm_jobclasshr）的长名称
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<Long, String> getJobClassLongNameByJobAndBsed(List<Long> jobBoIds, Date bsed) {
        // The map is pre-sized from the input; null or empty input returns it empty without a
        // remote call.
        Map<Long, String> result = new HashMap<>(jobBoIds == null ? 0 : jobBoIds.size());
        if (jobBoIds == null || jobBoIds.isEmpty()) {
            return result;
        }
        // A null bsed falls back to the current time.
        Map<String, Object> jobHisInfo = invokeSelectJobHisinfo(jobBoIds, bsed == null ? new Date() : bsed);
        Object data = jobHisInfo == null ? null : jobHisInfo.get(DATA);
        // The instanceof test runs first, so a null reply never reaches jobHisInfo.get. The code
        // is compared as a string, so both 200 and "200" count as success.
        if (!(data instanceof List) || !SUCCESS_CODE.equals(String.valueOf(jobHisInfo.get(CODE)))) {
            LOGGER.info("getJobClassLongNameByJobAndBsed: no job history, jobs " + jobBoIds);
            return result;
        }
        Map<Long, Long> jobClassIds = new HashMap<>(jobBoIds.size());
        for (Map<String, Object> job : (List<Map<String, Object>>) data) {
            // Rows whose boid or jobclass converts to 0 are dropped, and a later row with the same
            // boid overwrites an earlier one.
            long jobBoId = HOMObjectUtils.getLongValOfCustomParam(job.get("boid"));
            long jobClassId = HOMObjectUtils.getLongValOfCustomParam(job.get("jobclass"));
            if (jobBoId != 0L && jobClassId != 0L) {
                jobClassIds.put(jobBoId, jobClassId);
            }
        }
        if (jobClassIds.isEmpty()) {
            return result;
        }
        // All referenced job classes are loaded in one primary-key query, fetching only id and
        // longname.
        DynamicObject[] jobClasses = HomCommonRepository.queryDynamicObjectByPks("hbjm_jobclasshr", "id,longname",
            jobClassIds.values().toArray());
        Map<Long, String> longNames = new HashMap<>(jobClasses.length);
        for (DynamicObject jobClass : jobClasses) {
            longNames.put(jobClass.getLong("id"), jobClass.getString("longname"));
        }
        // A job whose class was not found still gets an entry, with a null value. For example, job
        // 11 with class 5 and class 5's longname "X" gives {11: "X"}.
        jobClassIds.forEach((jobBoId, jobClassId) -> result.put(jobBoId, longNames.get(jobClassId)));
        return result;
    }

    /**
     * Shared by the position and job history calls: casts the reply to a map, logs service.method
     * when the reply is null, and still returns null.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> invoke(String appId, String serviceName, String methodName, Object[] params) {
        Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(appId, serviceName,
            methodName, params);
        if (result == null) {
            LOGGER.warn(serviceName + "." + methodName + " no response");
        }
        return result;
    }
}
