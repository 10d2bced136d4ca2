/*
 * Reads hom_config records by business key and returns either the single value or the entry rows.
 * Both paths share queryConfig, which loads the first matching config.
 */
package kd.hr.hom.business.domain.repository.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 入职参数配置仓储
 * <p>
 * 配置实体 hom_config：业务标识 businesskey、配置值 value，分录 entryentity 的每行为一组键值 entitykey、entityvalue。
 */
public class HomConfigRepository {

    private static final String ENTITY_HOM_CONFIG = "hom_config";

    private HomConfigRepository() {
    }

    /**
     * @return 配置值，未配置时为 null
     */
    public static String queryValueByBusinessKey(String businessKey) {
        DynamicObject config = queryConfig(businessKey);
        return config == null ? null : config.getString("value");
    }

    /**
     * @return 配置的分录（entitykey、entityvalue），未配置时为空集合
     */
    public static DynamicObjectCollection queryConfigEntityByBusinessKey(String businessKey) {
        DynamicObject config = queryConfig(businessKey);
        // A missing config yields a new empty collection, so callers can iterate the result
        // without a null check.
        return config == null ? new DynamicObjectCollection() : config.getDynamicObjectCollection("entryentity");
    }

    private static DynamicObject queryConfig(String businessKey) {
        // An empty field list makes HomCommonRepository take its full-load branch, so the value
        // field and the entryentity rows come from the same load.
        return HomCommonRepository.queryDynamicObject(ENTITY_HOM_CONFIG, "",
            new QFilter("businesskey", "=", businessKey));
    }
}
