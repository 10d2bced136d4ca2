/*
 * Read-only lookups over platform and HR base data. Each named method fixes one entity code from
 * the constants below and passes its fields and filters to HomCommonRepository, where an empty
 * field list takes the full-load branch. getBaseDataInfoByNumber instead takes the entity code
 * from the caller. getBizAppInfo matches one app on its number, and getOnboardTypes builds an
 * in-filter on number.
 */
package kd.hr.hom.business.domain.repository.common;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 基础资料仓储
 */
public class BaseDataRepository {

    /**
     * Each of these entity codes is used by exactly one lookup below.
     */
    private static final String ENTITY_BIZ_APP = "bos_devportal_bizapp";
    private static final String ENTITY_HPFS_CHGACTION = "hpfs_chgaction";
    private static final String ENTITY_HPFS_CHGCATEGORY = "hpfs_chgcategory";
    private static final String ENTITY_LOGIN_CONFIG = "hbss_loginconfig";
    private static final String ENTITY_ONBOARD_TYPE = "hbss_onboardtype";
    private static final String ENTITY_PERM_ITEM = "perm_permitem";
    private static final String ENTITY_PRIVACY_STATEMENT = "hbss_privacystmt";
    private static final String ENTITY_SEX = "hbss_sex";

    private BaseDataRepository() {
    }

    /**
     * 查询任一基础资料
     *
     * @param entityNum 基础资料实体编码
     */
    public static DynamicObject[] getBaseDataInfoByNumber(String entityNum, String selectProperties,
        QFilter[] filters) {
        // The entity code comes from the caller rather than from a constant, so this method works
        // for any base data entity.
        return HomCommonRepository.queryDynamicObjects(entityNum, selectProperties, filters);
    }

    /**
     * @param appNumber 应用编码，如 "hom"
     * @return 业务应用，不存在时为 null
     */
    public static DynamicObject getBizAppInfo(String appNumber, String selectProperties) {
        // With a non-empty field list, the first row whose number matches is returned, or null
        // when there is none.
        return HomCommonRepository.queryDynamicObjectByNumber(ENTITY_BIZ_APP, selectProperties, appNumber);
    }

    /**
     * 变动操作
     */
    public static DynamicObject[] getHpfsChgaction(String selectProperties, QFilter[] filters) {
        return HomCommonRepository.queryDynamicObjects(ENTITY_HPFS_CHGACTION, selectProperties, filters);
    }

    /**
     * 变动类型
     */
    public static DynamicObject[] getHpfsChgcategory(String selectProperties, QFilter[] filters) {
        return HomCommonRepository.queryDynamicObjects(ENTITY_HPFS_CHGCATEGORY, selectProperties, filters);
    }

    /**
     * 登录配置
     */
    public static DynamicObject[] getLoginConfigs(String selectProperties, QFilter[] filters) {
        return HomCommonRepository.queryDynamicObjects(ENTITY_LOGIN_CONFIG, selectProperties, filters);
    }

    /**
     * @param numberSet 入职类型编码
     */
    public static DynamicObject[] getOnboardTypes(String selectProperties, Set<String> numberSet) {
        // numberSet goes into an in-filter on number; e.g. {"A","B"} returns the types whose
        // number is A or B.
        return HomCommonRepository.queryDynamicObjects(ENTITY_ONBOARD_TYPE, selectProperties,
            new QFilter("number", "in", numberSet));
    }

    /**
     * 权限项
     */
    public static DynamicObject[] getPermitems(String selectProperties, QFilter[] filters) {
        return HomCommonRepository.queryDynamicObjects(ENTITY_PERM_ITEM, selectProperties, filters);
    }

    /**
     * 隐私声明
     */
    public static DynamicObject[] getPrivacyStatementInfos(String selectProperties, QFilter[] filters) {
        return HomCommonRepository.queryDynamicObjects(ENTITY_PRIVACY_STATEMENT, selectProperties, filters);
    }

    /**
     * 性别
     */
    public static DynamicObject[] getSexInfo(String selectProperties, QFilter[] filters) {
        return HomCommonRepository.queryDynamicObjects(ENTITY_SEX, selectProperties, filters);
    }
}
