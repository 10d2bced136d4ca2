/*
 * Declares base-data lookups used across onboarding: onboard types, permission item names,
 * personnel change actions, generic base data by number or id, sex, login configs, job family
 * schemes, job level and grade data, admin orgs, companies and standard positions. Several lookups
 * come in a single form and a batch form, and the batch forms return maps keyed by number or id.
 * The implementation is reached through ServiceFactory.
 */
package kd.hr.hom.business.domain.service.common;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * 基础资料领域服务
 */
public interface IBaseDataDomainService {

    static IBaseDataDomainService getInstance() {
        return ServiceFactory.getService(IBaseDataDomainService.class);
    }

    DynamicObject[] getOnboardTypes(String selectProperties, Set<String> numberSet);

    /**
     * Reports whether any record matches the filter when read through the given helper.
     */
    boolean isExists(HRBaseServiceHelper helper, QFilter filter);

    String getPermItemNameById(String permItemId);

    /**
     * The change-action lookups come three ways: by number, by id, and a default with no key.
     */
    DynamicObject getHpfsChgactionByNumber(String number, String selectProperties);

    DynamicObject getHpfsChgActionById(Long id, String selectProperties);

    DynamicObject getHpfsChgactionDefault(String selectProperties);

    /**
     * Single-record form; the overload below takes a collection of numbers and returns them mapped
     * by number.
     */
    DynamicObject getBaseDataInfoByNumber(String entityNum, String number, String selectProperties);

    DynamicObject getBaseDataInfoById(String entityNum, Long id, String selectProperties);

    Map<String, DynamicObject> getBaseDataInfoByNumber(String entityNum, Collection<String> numberSet,
        String selectProperties);

    /**
     * Batch form by id, with results keyed by id.
     */
    Map<Long, DynamicObject> getBaseDataInfoByIds(String entityNum, Collection<Long> idSet, String selectProperties);

    DynamicObject getSexInfo(String sexName, String selectProperties);

    Map<Long, DynamicObject> getLoginConfigById(Collection<Long> loginConfigIds, String selectProperties);

    DynamicObject[] getJobFamilyScmInfosByJobScmIdsAndJobFamilyIds(List<Long> jobScmIds, List<Long> jobFamilyIds);

    Map<Long, Map<String, Object>> getJobRelationInfosByJobIds(List<Long> jobIds);

    Map<Long, Map<String, List<DynamicObject>>> getJobLevelGradesByJobIds(List<Long> jobBoids);

    Map<String, Map<String, Object>> queryAdminOrgInfos(List<Long> orgIdList);

    /**
     * Maps each admin org id to a company id, obtained by a remote call as the name states.
     */
    Map<Long, Long> getCompanyMapWithAdminorgByRPC(List<Long> adminOrgIds);

    List<Long> getChgeventKeys();

    /**
     * Returns a list of ids and a String together in one Tuple.
     */
    Tuple<List<Long>, String> getHpfsChgactionInfo();

    Map<String, Map<String, Object>> getJobLevelInfoByScmId(List<Map<String, Object>> levelScmInfos);

    Map<String, Map<String, Object>> getJobGradeInfoByScmId(List<Map<String, Object>> gradeScmInfos);

    Map<Long, Map<String, Object>> getJobLevelGradeRangeInfoByJobIds(List<Long> jobBoids);

    /**
     * Single-job form of getJobLevelGradeRangeInfoByJobIds.
     */
    Map<String, Object> getJobLevelGradeRangeInfoByJobId(Long jobBoid);

    List<Long> getChgActionIdsByHomMetadata();

    Map<Long, List<DynamicObject>> queryStdPositionByOrg(List<Long> orgIds);

    /**
     * Takes org and standard position id pairs, and returns Boolean results keyed by String.
     */
    Map<String, Boolean> valideStdPositionAndOrg(List<Map<String, Long>> orgStdPositions);
}
