/*
 * Singleton that queries platform user records (bos_user) through HomCommonRepository, passing the
 * caller's fields and filters unchanged.
 */
package kd.hr.hom.business.domain.repository.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 平台用户仓储
 */
public class BosUserRepository {

    private static final String ENTITY_BOS_USER = "bos_user";

    private static final BosUserRepository INSTANCE = new BosUserRepository();

    private BosUserRepository() {
    }

    public static BosUserRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return HomCommonRepository.queryDynamicObjects(ENTITY_BOS_USER, selectProperties, filters);
    }
}
