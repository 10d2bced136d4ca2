/*
 * Serves base data for onboarding in two ways: it queries local entities through
 * BaseDataRepository with QFilter conditions, or it calls remote HR services through
 * HRMServiceHelper and reshapes their responses. Local lookups return the first match, null, or a
 * map keyed by number or id, where a later duplicate key replaces an earlier one. Remote lookups
 * check the response "code" against "200", then read "data" and rekey it, logging and returning
 * null or an empty map otherwise. getHpfsChgactionInfo builds on getChgActionIdsByHomMetadata, and
 * the job range methods pass each response entry through putJoblevelgradeRangesAndScmToMap. No
 * state is kept between calls besides the logger.
 */
package kd.hr.hom.business.domain.service.impl.common;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.domain.repository.common.BaseDataRepository;
import kd.hr.hom.business.domain.service.common.IBaseDataDomainService;
import kd.hr.hom.business.domain.service.handler.HPFSTemplatePropertyHandler;
import kd.hr.hom.common.util.HOMObjectUtils;

/**
 * Stateless implementation of IBaseDataDomainService, so one instance can serve concurrent calls.
 */
public class BaseDataDomainServiceImpl implements IBaseDataDomainService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataDomainServiceImpl.class);

    @Override
    public DynamicObject[] getOnboardTypes(String selectProperties, Set<String> numberSet) {
        // Pure delegation; which records match numberSet is decided by the repository.
        return BaseDataRepository.getOnboardTypes(selectProperties, numberSet);
    }

    @Override
    public boolean isExists(HRBaseServiceHelper helper, QFilter filter) {
        // The caller chooses the entity through the helper it passes, so one method covers any
        // entity.
        return helper.isExists(filter);
    }

    @Override
    public String getPermItemNameById(String permItemId) {
        QFilter filter = new QFilter("id", "=", permItemId);
        // Only the name column is loaded, since the id is already known.
        DynamicObject[] permItems = BaseDataRepository.getPermitems("name", new QFilter[]{filter});
        if (HRArrayUtils.isEmpty(permItems)) {
            return null;
        }
        // Returns the name in the current locale via getLocaleString; when several rows match,
        // only the first is used.
        return permItems[0].getLocaleString("name").getLocaleValue();
    }

    @Override
    public DynamicObject getHpfsChgactionByNumber(String number, String selectProperties) {
        QFilter filter = new QFilter("number", "=", number);
        // Disabled change actions are excluded, so a known number that is disabled still yields
        // null.
        filter.and("enable", "=", "1");
        DynamicObject[] hpfsChgactions = BaseDataRepository.getHpfsChgaction(selectProperties, new QFilter[]{filter});
        if (HRArrayUtils.isEmpty(hpfsChgactions)) {
            return null;
        }
        return hpfsChgactions[0];
    }

    @Override
    public DynamicObject getHpfsChgActionById(Long id, String selectProperties) {
        QFilter filter = new QFilter("id", "=", id);
        // Same enabled-only rule as the lookup by number, keyed on id instead.
        filter.and("enable", "=", "1");
        DynamicObject[] hpfsChgactions = BaseDataRepository.getHpfsChgaction(selectProperties, new QFilter[]{filter});
        if (HRArrayUtils.isEmpty(hpfsChgactions)) {
            return null;
        }
        return hpfsChgactions[0];
    }

    @Override
    public DynamicObject getHpfsChgactionDefault(String selectProperties) {
        // Only the enabled filter applies, so the "default" is whichever enabled record the
        // repository returns first.
        QFilter filter = new QFilter("enable", "=", "1");
        DynamicObject[] hpfsChgactions = BaseDataRepository.getHpfsChgaction(selectProperties, new QFilter[]{filter});
        if (HRArrayUtils.isEmpty(hpfsChgactions)) {
            return null;
        }
        return hpfsChgactions[0];
    }

    @Override
    public DynamicObject getBaseDataInfoByNumber(String entityNum, String number, String selectProperties) {
        // The null guard is needed because Guava's ImmutableList.of rejects null elements and
        // would throw on the next line.
        if (number == null) {
            return null;
        }
        // Reuses the batch lookup with a one-element list and then picks the single entry back out
        // by its number.
        Map<String, DynamicObject> result = getBaseDataInfoByNumber(entityNum, ImmutableList.of(number), selectProperties);
        if (CollectionUtils.isEmpty(result)) {
            return null;
        }

        return result.get(number);
    }

    @Override
    public DynamicObject getBaseDataInfoById(String entityNum, Long id, String selectProperties) {
        // A null id or 0 is treated as "no reference" and short-circuits before any query is made.
        if (id == null || id == 0) {
            return null;
        }
        // ImmutableList.of would throw on null, which the guard above rules out.
        Map<Long, DynamicObject> result = getBaseDataInfoByIds(entityNum, ImmutableList.of(id), selectProperties);
        if (CollectionUtils.isEmpty(result)) {
            return null;
        }

        return result.get(id);
    }

    @Override
    public Map<String, DynamicObject> getBaseDataInfoByNumber(String entityNum, Collection<String> numberSet, String selectProperties) {
        // An "in" filter over all numbers fetches the whole batch with one query.
        QFilter filter = new QFilter("number", "in", numberSet);
        DynamicObject[] baseDataInfos = BaseDataRepository.getBaseDataInfoByNumber(entityNum, selectProperties, new QFilter[]{filter});
        if (HRArrayUtils.isEmpty(baseDataInfos)) {
            return new HashMap<>();
        }

        // Keyed by the "number" column; if two rows share a number, the merge function keeps the
        // later one.
        return Stream.of(baseDataInfos).collect(Collectors.toMap(baseDataInfo -> baseDataInfo.getString("number"), baseDataInfo -> baseDataInfo, (oldValue, newValue) -> newValue));
    }

    @Override
    public Map<Long, DynamicObject> getBaseDataInfoByIds(String entityNum, Collection<Long> idSet, String selectProperties) {
        // Filters on id but reads through the same repository method as the number lookup; only
        // the filter field differs.
        QFilter filter = new QFilter("id", "in", idSet);
        DynamicObject[] baseDataInfos = BaseDataRepository.getBaseDataInfoByNumber(entityNum, selectProperties, new QFilter[]{filter});
        if (HRArrayUtils.isEmpty(baseDataInfos)) {
            return new HashMap<>();
        }

        // Keyed by the "id" column; duplicate ids resolve to the row seen last.
        return Stream.of(baseDataInfos).collect(Collectors.toMap(baseDataInfo -> baseDataInfo.getLong("id"), baseDataInfo -> baseDataInfo, (oldValue, newValue) -> newValue));
    }

    @Override
    public DynamicObject getSexInfo(String sexName, String selectProperties) {
        // Matches on the display name, not on a number or id.
        QFilter filter = new QFilter("name", "=", sexName);
        if (HRStringUtils.isEmpty(selectProperties)) {
            // An empty column list falls back to the three basic columns, so callers may pass null
            // or "".
            selectProperties = "id,number,name";
        }
        DynamicObject[] sexInfos = BaseDataRepository.getSexInfo(selectProperties, new QFilter[]{filter});
        if (HRArrayUtils.isEmpty(sexInfos)) {
            return null;
        }
        // When several records share the name, only the first one returned is used.
        return sexInfos[0];
    }

    @Override
    public Map<Long, DynamicObject> getLoginConfigById(Collection<Long> loginConfigIds, String selectProperties) {
        // Batch fetch by ids in one query; ids with no record are simply absent from the result
        // map.
        QFilter filter = new QFilter("id", "in", loginConfigIds);
        DynamicObject[] loginConfigs = BaseDataRepository.getLoginConfigs(selectProperties, new QFilter[]{filter});
        if (HRArrayUtils.isEmpty(loginConfigs)) {
            return new HashMap<>();
        }

        // Keyed by id, with the later row winning on a duplicate id.
        return Stream.of(loginConfigs).collect(Collectors.toMap(loginConfig -> loginConfig.getLong("id"), loginConfigInfo -> loginConfigInfo, (oldValue, newValue) -> newValue));
    }

    @Override
    public DynamicObject[] getJobFamilyScmInfosByJobScmIdsAndJobFamilyIds(List<Long> jobScmIds, List<Long> jobFamilyIds) {
        // Forwards both id lists in order to the remote job service and casts its result to a
        // DynamicObject array without further checks.
        return (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMService", "getJobFamilyScmDyobjsByJobScmIdsAndJobFamilyIds", new Object[]{jobScmIds, jobFamilyIds});
    }

    /**
     * 批量获取职位序列
     */
    @Override
    public Map<Long, Map<String, Object>> getJobRelationInfosByJobIds(List<Long> jobIds) {
        // Calls size() on jobIds, so a null list fails here before the remote call.
        LOGGER.info("getJobRelationInfosByJobIds size:" + jobIds.size());
        // Queries history versions as of the current moment, which is taken from new Date().
        Map<String, Object> queryResultRpc = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMHisVerService", "selectJobHisinfo", new Object[]{jobIds, new Date()});
        // Reads "code" with toString, so a response without a code fails here rather than taking
        // the failure branch.
        String code = queryResultRpc.get("code").toString();
        if (HRStringUtils.equals("200", code)) {
            Object data = queryResultRpc.get("data");
            if (data == null) {
                LOGGER.info("getJobRelationInfosByJobIds cannot find any data !");
                // Unlike most lookups in this class, both "no data" and a failed call return null,
                // so callers must null-check.
                return null;
            }
            List<Map<String, Object>> reslist = (List<Map<String, Object>>) data;
            // Each record's "boid" is parsed as a long from its string form, so a record without a
            // "boid" throws; later records with the same boid replace earlier ones.
            return reslist.stream()
                    .collect(Collectors.toMap(jobRelationInfoMap -> Long.parseLong(jobRelationInfoMap.get("boid").toString()), jobRelationInfoMap -> jobRelationInfoMap, (oldValue, newValue) -> newValue));
        } else {
            LOGGER.info("getJobRelationInfosByJobIds fail:" + JSONObject.toJSONString(queryResultRpc));
            return null;
        }
    }

    /**
     * 批量获取岗位的职等职级信息
     */
    @Override
    public Map<Long, Map<String, List<DynamicObject>>> getJobLevelGradesByJobIds(List<Long> jobBoids) {
        // Same response handling as getJobRelationInfosByJobIds: a non-"200" code or missing data
        // yields null.
        LOGGER.info("getJobLevelGradesByJobIds size:" + jobBoids.size());
        Map<String, Object> queryResultRpc = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobLevelGradeService", "getJobLevelGradeRangeInfo", new Object[]{jobBoids});
        String code = queryResultRpc.get("code").toString();
        if (HRStringUtils.equals("200", code)) {
            Object data = queryResultRpc.get("data");
            if (data == null) {
                LOGGER.info("getJobLevelGradesByJobIds cannot find any data !");
                return null;
            }
            // The remote data arrives keyed by job id strings; those keys are converted to Long
            // below, e.g. "123" becomes 123L.
            Map<String, Map<String, List<DynamicObject>>> resdataMap = (Map<String, Map<String, List<DynamicObject>>>) data;
            return resdataMap.entrySet().stream()
                    .collect(Collectors.toMap(entry -> Long.parseLong(entry.getKey()), entry -> entry.getValue(), (oldValue, newValue) -> newValue));
        } else {
            LOGGER.info("getJobLevelGradesByJobIds fail:" + JSONObject.toJSONString(queryResultRpc));
            return null;
        }
    }

    /**
     * 根据行政组织ID列表，查询行政组织版本信息列表
     */
    @Override
    public Map<String, Map<String, Object>> queryAdminOrgInfos(List<Long> orgIdList) {
        // Passes the current moment as the version date and returns the raw remote map, keyed by
        // org id as a string.
        return (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery", new Object[]{orgIdList, new Date()});
    }

    @Override
    public Map<Long, Long> getCompanyMapWithAdminorgByRPC(List<Long> adminOrgIds) {
        // Sized for the input list, since each org maps to at most one company.
        Map<Long, Long> resultMap = Maps.newHashMapWithExpectedSize(adminOrgIds.size());
        // The remote result is keyed by strings, so lookups below use adminOrgId.toString().
        Map<String, Map<String, Object>> queryResultRpc = queryAdminOrgInfos(adminOrgIds);
        LOGGER.info("getCompanyMapWithAdminorgByRPC queryResultRpc:" + JSONObject.toJSONString(queryResultRpc));

        for (Long adminOrgId : adminOrgIds) {
            Map<String, Object> adminOrgInfoMap = queryResultRpc.get(adminOrgId.toString());
            // Orgs missing from the response, or with an empty info map, are left out of the
            // result rather than mapped to 0.
            if (CollectionUtils.isEmpty(adminOrgInfoMap)) {
                continue;
            }
            // A missing "belongcompany" key yields 0L; the cast expects the stored value to be a
            // Long.
            Long companyId = (Long) adminOrgInfoMap.getOrDefault("belongcompany", 0L);
            resultMap.put(adminOrgId, companyId);
        }
        LOGGER.info("getCompanyMapWithAdminorgByRPC resultMap:" + JSONObject.toJSONString(resultMap));
        return resultMap;
    }

    /**
     * 从入职的变动事件类别中，查询出 入职的变动事件-keys
     */
    @Override
    public List<Long> getChgeventKeys() {
        // Selects change categories whose linked change event has this fixed number and returns
        // only their ids.
        QFilter qFilter = new QFilter("chgevent.number", "=", "1010_S");
        DynamicObject[] hpfsChgcategorys = BaseDataRepository.getHpfsChgcategory("id", new QFilter[]{qFilter});
        if (HRArrayUtils.isEmpty(hpfsChgcategorys)) {
            return new ArrayList<>();
        }
        // An empty list, never null, signals that no category matched.
        return Arrays.stream(hpfsChgcategorys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 查询 员工变动-变动事项[hpfs_chgaction]
     */
    @Override
    public Tuple<List<Long>, String> getHpfsChgactionInfo() {

        // The candidate action ids come from the remote lookup, which picks the old or new
        // change-action source.
        List<Long> chgeventKeys = getChgActionIdsByHomMetadata();
        if (CollectionUtils.isEmpty(chgeventKeys)) {
            LOGGER.info("getHpfsChgactionInfo_null");
            // With no candidates, the tuple holds an empty list and a null name string.
            return new Tuple<>(new ArrayList(0), null);
        }

        QFilter qFilter = new QFilter("id", "in", chgeventKeys);
        // Keeps only enabled actions, so the returned ids can be fewer than the candidates.
        QFilter enableQFilter = new QFilter("enable", "in", "1");
        DynamicObject[] hpfsChgactions = BaseDataRepository.getHpfsChgaction("name", new QFilter[]{qFilter, enableQFilter});
        if (HRArrayUtils.isEmpty(hpfsChgactions)) {
            LOGGER.info("getHpfsChgactionInfo_hpfsChgactions_null");
            return new Tuple<>(new ArrayList(0), null);
        }
        List<Long> keys = new ArrayList<>(hpfsChgactions.length);
        StringBuilder stringBuilder = new StringBuilder();
        // Collects each id and appends its name plus a comma, so ids and names stay in the same
        // order.
        Arrays.stream(hpfsChgactions).forEach(dy -> {
            stringBuilder.append(dy.getString("name")).append(',');
            keys.add(dy.getLong("id"));
        });
        // Drops the trailing comma; the array is known to be non-empty here, e.g. names A and B
        // give "A,B" rather than "A,B,".
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        return new Tuple<>(keys, stringBuilder.toString());
    }

    /**
     * 根据职位职务id，查询职级范围
     *
     * @return {
     * {职位职务id1}-{职级名称1}:{},
     * {职位职务id2}-{职级名称2}:{},
     * ......
     * }
     */
    @Override
    public Map<String, Map<String, Object>> getJobLevelInfoByScmId(List<Map<String, Object>> levelScmInfos) {
        //查询职级信息
        Map<String, Object> responseMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobLevelGradeService", "getJobLevelRangeByScmId",
                new Object[]{levelScmInfos, RequestContext.getOrCreate().getLang().name()});
        // Sends the current request language name with the query; a non-"200" code yields an empty
        // map rather than null.
        if (!HRStringUtils.equals("200", responseMap.get("code").toString())) {
            LOGGER.error("getJobLevelInfoByScmId fail! {}", HOMObjectUtils.toJSONString(responseMap));
            return new HashMap<>();
        }
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) responseMap.get("data");
        // An absent or empty data list is logged as an error and also gives an empty map.
        if (dataList == null || dataList.isEmpty()) {
            LOGGER.error("getJobLevelInfoByScmId data is empty! {}", HOMObjectUtils.toJSONString(responseMap));
            return new HashMap<>();
        }
        // Key is scmId, a dash, then the level name, e.g. scmId 101 and name "L3" give "101-L3"; a
        // repeated key keeps the later entry.
        return dataList.stream().collect(Collectors.toMap(dataInfo -> dataInfo.get("scmId") + "-" + dataInfo.get("joblevelName"), dataInfo -> dataInfo, (oldValue, newValue) -> newValue));
    }

    /**
     * 根据职位职务id，查询职等范围
     *
     * @return {
     * {职位职务id1}-{职等名称1}:{},
     * {职位职务id2}-{职等名称2}:{},
     * ......
     * }
     */
    @Override
    public Map<String, Map<String, Object>> getJobGradeInfoByScmId(List<Map<String, Object>> gradeScmInfos) {
        //查询职等信息
        Map<String, Object> responseMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobLevelGradeService", "getJobGradeRangeByScmId",
                new Object[]{gradeScmInfos, RequestContext.getOrCreate().getLang().name()});
        // Same flow as getJobLevelInfoByScmId, but it calls the grade range method of the remote
        // service.
        if (!HRStringUtils.equals("200", responseMap.get("code").toString())) {
            LOGGER.error("getJobGradeInfoByScmId fail! {}", HOMObjectUtils.toJSONString(responseMap));
            return new HashMap<>();
        }
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) responseMap.get("data");
        if (dataList == null || dataList.size() == 0) {
            LOGGER.error("getJobGradeInfoByScmId data is empty! {}", HOMObjectUtils.toJSONString(responseMap));
            return new HashMap<>();
        }
        // Keys use "jobgradeName" instead of "joblevelName", e.g. "101-G2".
        return dataList.stream().collect(Collectors.toMap(dataInfo -> dataInfo.get("scmId") + "-" + dataInfo.get("jobgradeName"), dataInfo -> dataInfo, (oldValue, newValue) -> newValue));
    }

    /**
     * 根据内、外部岗位IDs，查询其职级、职等range信息
     * @param jobBoids 处理中的内、外部岗位IDs
     * @return {
     * {岗位id1}: {
     * "jobNumber": 岗位编号,
     * "jobName": 岗位名称,
     * "createOrg": 岗位所属组织,
     * "jobscm": 岗位职务id,
     * "jobclass": 岗位职类id,
     * "jobfamily": 岗位职种id,
     * "jobseq": 岗位职位序列id,
     * "joblevelScmid":优先级最高的岗位范围或职务id,
     * "joblevelRanges": 若不为空则取优先级最高的range },
     * 优级：岗位，岗位-职类，岗位-职种，岗位-职务
     * "jobgradeScmid":优先级最高的岗位范围或职务id
     * "jobgradeRanges": 若不为空则取优先级最高的range
     * },
     * {岗位id2}: { ...... },
     * ......
     * }
     */
    @Override
    public Map<Long, Map<String, Object>> getJobLevelGradeRangeInfoByJobIds(List<Long> jobBoids) {
        // An empty or null list returns at once, with no remote call.
        if (CollectionUtils.isEmpty(jobBoids)) {
            return new HashMap<>();
        }
        LOGGER.info("jobBoids.size():{}", jobBoids.size());
        Map<Long, Map<String, Object>> resultMap = Maps.newHashMapWithExpectedSize(jobBoids.size());
        // Ids are sent in chunks of at most 500 per remote call; e.g. 1200 ids become calls of
        // 500, 500 and 200, while exactly 500 stays one call.
        int partitionLenght = 500;
        List<List<Long>> jobIdParts = new ArrayList<>(16);
        if (jobBoids.size() > partitionLenght) {
            jobIdParts = Lists.partition(jobBoids, partitionLenght);
        } else {
            jobIdParts.add(jobBoids);
        }
        for (List<Long> jobIds : jobIdParts) {
            Map<String, Object> responseMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobLevelGradeService", "getAllJobLevelGradeRangeInfoByJobId",
                    new Object[]{jobIds});

            // A failed chunk is logged and skipped, so the result can hold jobs from the other
            // chunks only.
            if (!HRStringUtils.equals("200", responseMap.get("code").toString())) {
                LOGGER.error("getJobLevelGradeRangeInfoByJobIds fail! {}", JSONObject.toJSONString(responseMap));
                continue;
            }

            List<Map<String, Object>> dataList = (List<Map<String, Object>>) responseMap.get("data");
            if (dataList == null || dataList.size() == 0) {
                LOGGER.error("getJobLevelGradeRangeInfoByJobIds data is empty! {}", JSONObject.toJSONString(responseMap));
                continue;
            }

            for (Map<String, Object> data : dataList) {
                // Both "success" and "exist" must parse as true; each key must be present, since
                // toString is called on it.
                if (!Boolean.parseBoolean(data.get("success").toString()) || !Boolean.parseBoolean(data.get("exist").toString())) {
                    LOGGER.error("cannot find data: {}", JSONObject.toJSONString(data));
                    continue;
                }
                // Holds the seven copied job fields plus the four level and grade keys added by
                // putJoblevelgradeRangesAndScmToMap.
                Map<String, Object> jobinfoMap = Maps.newHashMapWithExpectedSize(12);
                jobinfoMap.put("jobNumber", data.get("jobNumber"));
                jobinfoMap.put("jobName", data.get("jobName"));
                jobinfoMap.put("createOrg", data.get("createOrg"));
                jobinfoMap.put("jobscm", data.get("jobscm"));
                jobinfoMap.put("jobseq", data.get("jobseq"));
                jobinfoMap.put("jobfamily", data.get("jobfamily"));
                jobinfoMap.put("jobclass", data.get("jobclass"));

                // The job id comes from the response entry, not the request list, and keys the
                // result; a repeated id overwrites the earlier entry.
                long jobId = Long.parseLong(data.get("jobId").toString());
                LOGGER.info("jobId:{}, simple jobinfoMap:{}", jobId, HOMObjectUtils.toJSONString(jobinfoMap));

                // Must run before the put so the stored map already carries the level and grade
                // choices.
                putJoblevelgradeRangesAndScmToMap(data, jobinfoMap);
                resultMap.put(jobId, jobinfoMap);
            }
        }
        return resultMap;
    }

    /**
     * 岗位职等范围/职级范围 获取按钮中的数据加载
     * 根据内、外部岗位ID，查询其职级、职等range信息
     *
     * @param jobBoid 处理中的内、外部岗位ID
     * @return {
     * "jobNumber": 岗位编号,
     * "jobName": 岗位名称,
     * "createOrg": 岗位所属组织,
     * "jobscm": 岗位职务id,
     * "jobclass": 岗位职类id,
     * "jobfamily": 岗位职种id,
     * "jobseq": 岗位职位序列id,
     * "joblevelScmid":优先级最高的岗位范围或职务id,
     * "joblevelRanges": 若不为空则取优先级最高的range },
     * 优级：岗位，岗位-职类，岗位-职种，岗位-职务
     * "jobgradeScmid":优先级最高的岗位范围或职务id
     * "jobgradeRanges": 若不为空则取优先级最高的range
     * }
     */
    @Override
    public Map<String, Object> getJobLevelGradeRangeInfoByJobId(Long jobBoid) {

        // ImmutableList.of rejects null, so jobBoid must be non-null; a job that was skipped or
        // not found yields null from the get below.
        Map<Long, Map<String, Object>> resultMap = getJobLevelGradeRangeInfoByJobIds(ImmutableList.of(jobBoid));

        return resultMap.get(jobBoid);
    }

    @Override
    public List<Long> getChgActionIdsByHomMetadata() {

        // 判断是否启用新版变动操作
        boolean businessValue = HPFSTemplatePropertyHandler.isNewChgAction("hom_onbrd_hpfs_new");
        Map<String, Object> response;
        Object actionIds;

        if (businessValue) {
            response = (Map<String, Object>) HRMServiceHelper.invokeHRService("hpfs", "IHPFSPersonChgService",
                    "getActionResByBillSource", new Object[]{"hom_onbrdinfo"});
            // The new source returns records; the list of ids is built from each record's "id"
            // value.
            List<Map<String, Object>> maps = response == null ? null : (List<Map<String, Object>>) response.get("data");
            actionIds = maps == null ? null : maps.stream().map(m -> m.get("id")).collect(Collectors.toList());
        } else {
            response = (Map<String, Object>) HRMServiceHelper.invokeHRService("hpfs", "IHPFSPersonChgService",
                    "getActionResByBill", new Object[]{"hom_onbrdinfo"});
            // The old source returns the id list directly as "data"; unlike the new branch,
            // response is read here before the null check below.
            actionIds = response.get("data");
        }

        // A null or empty response gives an empty list instead of null.
        if (response == null || response.isEmpty()) {
            return new ArrayList<>();
        }
        LOGGER.info("response:{}", JSONObject.toJSONString(response));

        if (actionIds == null) {
            return new ArrayList<>();
        }
        // Unchecked cast: the elements are whatever the remote service put in the list.
        return  (List<Long>) actionIds;
    }

    /**
     * 查询行政组织的标准岗位，跳过不存在的行政组织
     *
     * @param orgIds 行政组织IDs
     * @return {
     * {行政组织1}: [DynamicObject, DynamicObject, ...],
     * {行政组织2}: [ DynamicObject, DynamicObject, ...............],
     * ......
     * }
     */
    @Override
    public Map<Long, List<DynamicObject>> queryStdPositionByOrg(List<Long> orgIds) {
        // Orgs whose entry is not marked as existing are skipped, so the map can have fewer keys
        // than orgIds.
        Map<Long, List<DynamicObject>> resultMap = Maps.newHashMapWithExpectedSize(orgIds.size());
        Map<String, Object> responseMap = (Map<String, Object>) HRMServiceHelper
                .invokeHRMPService("hbpm", "IStandardPositionQueryService", "queryStandardPositionByOrg",
                        new Object[]{orgIds});
        // On failure or empty data, the map returned is empty rather than null.
        if (!HRStringUtils.equals("200", responseMap.get("code").toString())) {
            LOGGER.error("queryStdPositionByOrg fail! {}", HOMObjectUtils.toJSONString(responseMap));
            return resultMap;
        }

        List<Map<String, Object>> dataList = (List<Map<String, Object>>) responseMap.get("data");
        if (dataList == null || dataList.size() == 0) {
            LOGGER.error("queryStdPositionByOrg data is empty! {}", HOMObjectUtils.toJSONString(responseMap));
            return resultMap;
        }

        for (Map<String, Object> data : dataList) {
            // The "exist" flag must be present in each entry, since toString is called on it.
            if (!Boolean.parseBoolean(data.get("exist").toString())) {
                LOGGER.error("cannot find data: {}", HOMObjectUtils.toJSONString(data));
                continue;
            }
            // The org id is converted with HOMObjectUtils, so it works whatever numeric or string
            // form the response uses.
            Long orgId = HOMObjectUtils.getLongValOfCustomParam(data.get("orgId"));
            // The position list is stored as returned, with no copy and no check for emptiness.
            List<DynamicObject> standardPositions = (List<DynamicObject>) data.get("standardPositions");
            resultMap.put(orgId, standardPositions);
        }
        return resultMap;
    }

    /**
     * 校验标准岗位与行政组织组合是否有效
     *
     * @param orgStdPositions 行政组织、标准岗位组合IDs
     * @return {
     * "{行政组织1id}-{标准岗位1id}": true or false,
     * "{行政组织2id}-{标准岗位2id}": true or false,
     * ......
     * }
     */
    @Override
    public Map<String, Boolean> valideStdPositionAndOrg(List<Map<String, Long>> orgStdPositions) {
        // Result keys combine the org id and position id with a dash, e.g. org 10 and position 20
        // give "10-20".
        Map<String, Boolean> resultMap = Maps.newHashMapWithExpectedSize(orgStdPositions.size());

        Map<String, Object> responseMap = (Map<String, Object>) HRMServiceHelper
                .invokeHRMPService("hbpm", "IStandardPositionQueryService", "valideStandardPositionAndOrg",
                        new Object[]{orgStdPositions});
        // A failed call returns the empty map, so missing keys mean "not checked" rather than
        // invalid.
        if (!HRStringUtils.equals("200", responseMap.get("code").toString())) {
            LOGGER.error("valideStdPositionAndOrg fail! {}", HOMObjectUtils.toJSONString(responseMap));
            return resultMap;
        }

        List<Map<String, Object>> dataList = (List<Map<String, Object>>) responseMap.get("data");
        if (dataList == null || dataList.size() == 0) {
            LOGGER.error("valideStdPositionAndOrg data is empty! {}", HOMObjectUtils.toJSONString(responseMap));
            return resultMap;
        }

        for (Map<String, Object> data : dataList) {
            Long orgId = HOMObjectUtils.getLongValOfCustomParam(data.get("orgId"));
            // Stored in a primitive long, so the converted value must not be null here.
            long standardPositionId = HOMObjectUtils.getLongValOfCustomParam(data.get("standardPositionId"));
            // The "valide" flag is parsed as a boolean; anything other than "true", ignoring case,
            // counts as false.
            Boolean ifPassed = Boolean.parseBoolean(data.get("valide").toString());
            resultMap.put(orgId + "-" + standardPositionId, ifPassed);
        }

        LOGGER.info("resultMap:{}", HOMObjectUtils.toJSONString(resultMap));

        return resultMap;
    }

    /**
     * Chooses level and grade sources in the order job, job class, job family, job scm, and writes
     * the chosen ids and ranges into jobinfoMap.
     */
    private void putJoblevelgradeRangesAndScmToMap(Map<String, Object> rpcQueryDataMap, Map<String, Object> jobinfoMap) {

        //职级选取优先级和范围
        Object joblevelScmid = 0L; //0表示不存在，优先级最后
        // Each of the four source maps may be absent; a present one must carry a non-null Long
        // "id", because it is unboxed when compared.
        Map<String, Object> job_joblevel = (Map<String, Object>) rpcQueryDataMap.get("job_joblevel");
        Map<String, Object> jobfamily_joblevel = (Map<String, Object>) rpcQueryDataMap.get("jobfamily_joblevel");
        Map<String, Object> jobclass_joblevel = (Map<String, Object>) rpcQueryDataMap.get("jobclass_joblevel");
        Map<String, Object> jobscm_joblevel = (Map<String, Object>) rpcQueryDataMap.get("jobscm_joblevel");
        //优先级选取，岗位优先，非空短路
        if (job_joblevel != null && (long) job_joblevel.get("id") != 0L) {
            // The first source with a non-zero id wins; if none qualifies the id stays 0L.
            joblevelScmid = job_joblevel.get("id");
        } else if (jobclass_joblevel != null && (long) jobclass_joblevel.get("id") != 0L) {
            joblevelScmid = jobclass_joblevel.get("id");
        } else if (jobfamily_joblevel != null && (long) jobfamily_joblevel.get("id") != 0L) {
            joblevelScmid = jobfamily_joblevel.get("id");
        } else if (jobscm_joblevel != null && (long) jobscm_joblevel.get("id") != 0L) {
            joblevelScmid = jobscm_joblevel.get("id");
        }
        jobinfoMap.put("joblevelScmid", joblevelScmid);

        //优先级选取范围
        List<DynamicObject> joblevelRanges = new ArrayList<>();
        // Ranges are chosen on their own: the first source with a non-empty "ranges" list wins,
        // regardless of which one supplied the id.
        if (job_joblevel != null && !CollectionUtils.isEmpty((List<DynamicObject>) job_joblevel.get("ranges"))) {
            joblevelRanges = (List<DynamicObject>) job_joblevel.get("ranges");
            LOGGER.info("job_joblevel ranges:{}", HOMObjectUtils.toJSONString(joblevelRanges));
        } else if (jobclass_joblevel != null && !CollectionUtils.isEmpty((List<DynamicObject>) jobclass_joblevel.get("ranges"))) {
            joblevelRanges = (List<DynamicObject>) jobclass_joblevel.get("ranges");
            LOGGER.info("jobclass_joblevel ranges:{}", HOMObjectUtils.toJSONString(joblevelRanges));
        } else if (jobfamily_joblevel != null && !CollectionUtils.isEmpty((List<DynamicObject>) jobfamily_joblevel.get("ranges"))) {
            joblevelRanges = (List<DynamicObject>) jobfamily_joblevel.get("ranges");
            LOGGER.info("jobfamily_joblevel ranges:{}", HOMObjectUtils.toJSONString(joblevelRanges));
        } else if (jobscm_joblevel != null && !CollectionUtils.isEmpty((List<DynamicObject>) jobscm_joblevel.get("ranges"))) {
            joblevelRanges = (List<DynamicObject>) jobscm_joblevel.get("ranges");
            LOGGER.info("jobscm_joblevel ranges:{}", HOMObjectUtils.toJSONString(joblevelRanges));
        }
        // E.g. job id 0, job class id 7 with empty ranges, and job family ranges [r1] give
        // joblevelScmid 7 and joblevelRanges [r1]; with no ranges at all an empty list is stored.
        jobinfoMap.put("joblevelRanges", joblevelRanges);

        //职等选取优先级和范围
        Object jobgradeScmid = 0L;
        // Grade selection repeats the level logic on the "_jobgrade" keys, with the same priority
        // order.
        Map<String, Object> job_jobgrade = (Map<String, Object>) rpcQueryDataMap.get("job_jobgrade");
        Map<String, Object> jobfamily_jobgrade = (Map<String, Object>) rpcQueryDataMap.get("jobfamily_jobgrade");
        Map<String, Object> jobclass_jobgrade = (Map<String, Object>) rpcQueryDataMap.get("jobclass_jobgrade");
        Map<String, Object> jobscm_jobgrade = (Map<String, Object>) rpcQueryDataMap.get("jobscm_jobgrade");
        //优先级选取，岗位优先，非空短路
        if (job_jobgrade != null && (long) job_jobgrade.get("id") != 0L) {
            // As for levels, the first non-zero id wins and 0L means no source qualified.
            jobgradeScmid = job_jobgrade.get("id");
        } else if (jobclass_jobgrade != null && (long) jobclass_jobgrade.get("id") != 0L) {
            jobgradeScmid = jobclass_jobgrade.get("id");
        } else if (jobfamily_jobgrade != null && (long) jobfamily_jobgrade.get("id") != 0L) {
            jobgradeScmid = jobfamily_jobgrade.get("id");
        } else if (jobscm_jobgrade != null && (long) jobscm_jobgrade.get("id") != 0L) {
            jobgradeScmid = jobscm_jobgrade.get("id");
        }
        jobinfoMap.put("jobgradeScmid", jobgradeScmid);

        //优先级选取范围
        List<DynamicObject> jobgradeRanges = new ArrayList<>();
        // The grade range source is picked separately from the grade id, so the two may come from
        // different sources.
        if (job_jobgrade != null && !CollectionUtils.isEmpty((List<DynamicObject>) job_jobgrade.get("ranges"))) {
            jobgradeRanges = (List<DynamicObject>) job_jobgrade.get("ranges");
            LOGGER.info("job_jobgrade ranges:{}", HOMObjectUtils.toJSONString(jobgradeRanges));
        } else if (jobclass_jobgrade != null && !CollectionUtils.isEmpty((List<DynamicObject>) jobclass_jobgrade.get("ranges"))) {
            jobgradeRanges = (List<DynamicObject>) jobclass_jobgrade.get("ranges");
            LOGGER.info("jobclass_jobgrade ranges:{}", HOMObjectUtils.toJSONString(jobgradeRanges));
        } else if (jobfamily_jobgrade != null && !CollectionUtils.isEmpty((List<DynamicObject>) jobfamily_jobgrade.get("ranges"))) {
            jobgradeRanges = (List<DynamicObject>) jobfamily_jobgrade.get("ranges");
            LOGGER.info("jobfamily_jobgrade ranges:{}", HOMObjectUtils.toJSONString(jobgradeRanges));
        } else if (jobscm_jobgrade != null && !CollectionUtils.isEmpty((List<DynamicObject>) jobscm_jobgrade.get("ranges"))) {
            jobgradeRanges = (List<DynamicObject>) jobscm_jobgrade.get("ranges");
            LOGGER.info("jobscm_jobgrade ranges:{}", HOMObjectUtils.toJSONString(jobgradeRanges));
        }
        // Never null: an empty list is stored when no source has ranges.
        jobinfoMap.put("jobgradeRanges", jobgradeRanges);
    }

}
