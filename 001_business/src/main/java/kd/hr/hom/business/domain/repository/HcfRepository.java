/*
 * Generic query over whichever hcf entity the caller names. The entity, fields and filters are
 * passed straight to HomCommonRepository.
 */
package kd.hr.hom.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;

/**
 * 人才中心（hcf）候选人附属数据仓储
 */
public class HcfRepository {

    private HcfRepository() {
    }

    /**
     * @param entityName hcf 实体编码，如 "hcf_cancre"
     * @param selectProperties 查询字段，为空时加载完整数据
     */
    public static DynamicObject[] queryHcfAttachedData(String entityName, String selectProperties,
        QFilter[] filters) {
        return HomCommonRepository.queryDynamicObjects(entityName, selectProperties, filters);
    }
}
