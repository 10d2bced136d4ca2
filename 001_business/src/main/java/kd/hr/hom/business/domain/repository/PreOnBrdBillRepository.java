/*
 * Singleton that queries pre-onboarding bills (hom_preonbrdbasebill) through HomCommonRepository.
 * An empty field list takes the full-load branch, and otherwise only the listed fields are read.
 */
package kd.hr.hom.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;

/**
 * 预入职单仓储
 */
public class PreOnBrdBillRepository {

    private static final String ENTITY_PRE_ONBRD_BILL = "hom_preonbrdbasebill";

    private static final PreOnBrdBillRepository INSTANCE = new PreOnBrdBillRepository();

    private PreOnBrdBillRepository() {
    }

    public static PreOnBrdBillRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return HomCommonRepository.queryDynamicObjects(ENTITY_PRE_ONBRD_BILL, selectProperties, filters);
    }

    /**
     * @return 预入职单，不存在时为 null
     */
    public DynamicObject queryOne(String selectProperties, long id) {
        // The primitive id is boxed before it is passed, so the null-pk shortcut in
        // HomCommonRepository never applies here.
        return HomCommonRepository.queryDynamicObjectByPk(ENTITY_PRE_ONBRD_BILL, selectProperties, id);
    }
}
