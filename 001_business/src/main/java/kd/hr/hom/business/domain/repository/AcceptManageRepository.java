/*
 * Reads and saves accept-management detail records (hom_acceptmanagedetail). Queries go through
 * HomCommonRepository, and empty objects and saves go through one shared helper bound to that
 * entity.
 */
package kd.hr.hom.business.domain.repository;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;

/**
 * 资料验收明细仓储
 */
public class AcceptManageRepository {

    private static final String ENTITY_ACCEPT_MANAGE_DETAIL = "hom_acceptmanagedetail";

    /**
     * Shared helper bound to the detail entity; it is used both to generate empty objects and to
     * save.
     */
    private static final HRBaseServiceHelper ACCEPT_MANAGE_HELPER =
        new HRBaseServiceHelper(ENTITY_ACCEPT_MANAGE_DETAIL);

    /**
     * @param orderBy 排序，如 "createtime desc"
     */
    public static DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return HomCommonRepository.queryDynamicObjects(ENTITY_ACCEPT_MANAGE_DETAIL, selectProperties, orderBy,
            filters);
    }

    /**
     * 按id取验收明细的指定字段（修改后保存只更新这些字段），不存在时生成空数据
     */
    public static DynamicObject generateDynamicObject(Object pk, String selectProperties) {
        DynamicObject acceptDetail =
            HomCommonRepository.queryDynamicObjectByPk(ENTITY_ACCEPT_MANAGE_DETAIL, selectProperties, pk);
        // When the pk is null or no record matches, the method falls back to a newly generated
        // empty object instead of returning null.
        return acceptDetail == null ? ACCEPT_MANAGE_HELPER.generateEmptyDynamicObject() : acceptDetail;
    }

    /**
     * @return 保存后的id
     */
    public static Object[] save(DynamicObjectCollection collection) {
        DynamicObject[] acceptDetails = collection.toArray(new DynamicObject[0]);
        // An empty collection skips the save call and returns an empty id array.
        if (acceptDetails.length == 0) {
            return new Object[0];
        }
        ACCEPT_MANAGE_HELPER.save(acceptDetails);
        // The ids are read back after the save, one per record and in collection order.
        return Arrays.stream(acceptDetails).map(DynamicObject::getPkValue).toArray();
    }
}
