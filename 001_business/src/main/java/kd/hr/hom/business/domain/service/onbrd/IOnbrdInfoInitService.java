/*
 * Declares initialisation of onboarding-bill fields, taking the bills either as a DynamicObject
 * array or as HomCommonWrapper lists, together with an init type string. It also declares helpers
 * the initialisation can share: org lookups keyed by Long or String, code-rule numbering for one
 * or several objects, and a Long id looked up from an onboarding type. getInstance resolves the
 * implementation through ServiceFactory.
 */
package kd.hr.hom.business.domain.service.onbrd;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.common.entity.HomCommonWrapper;

/**
 * 入职单字段初始化服务
 */
public interface IOnbrdInfoInitService {

    static IOnbrdInfoInitService getInstance() {
        return ServiceFactory.getService(IOnbrdInfoInitService.class);
    }

    void initFieldValue(DynamicObject[] onbrdBillInfos, String initType);

    void initFieldValue(List<HomCommonWrapper> onbrdBillWrapperList, String initType);

    void initBillInfo(List<HomCommonWrapper> onbrdBillWrapperList, String initType);

    void initJobInfos(List<HomCommonWrapper> onbrdBillWrapperList, String initType);

    Map<Long, Long> getHRBuOrgMap(DynamicObject[] onbrdBillInfos);

    Map<String, Long> getHRBuOrgMapNew(List<DynamicObject> onbrdBillInfos);

    Map<Long, Long> getOrgAcompanyMap(DynamicObject[] onbrdBillInfos);

    /**
     * Takes a count alongside the data array, so several numbers for an entity and org are
     * requested in one call; the single form returns one String.
     */
    String[] getBatchNumberByCodeRule(String entityNumber, String orgID, int count, DynamicObject[] dataInfos);

    String getNumberByCodeRule(String entityNumber, String orgID, DynamicObject dataInfo);

    String[] getNumberByCodeRules(DynamicObject dynamicObject, String orgID, int count);

    Long getChgactionIdByOnbrdType(DynamicObject onbrdType);

    void syncInfoToHcf(List<HomCommonWrapper> rowDataWrapperList);
}
