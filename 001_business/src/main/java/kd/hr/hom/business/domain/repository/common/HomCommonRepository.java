/*
 * Generic read and write helpers keyed by entity code. Each call builds a fresh
 * HRBaseServiceHelper for that entity. Lookups by id, ids, number or any number field all lead
 * into the queryDynamicObject and queryDynamicObjects methods. Those methods choose between a full
 * load and a field query by whether the field list is empty. The batch save and update methods
 * return early on empty arrays.
 */
package kd.hr.hom.business.domain.repository.common;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 按实体编码查询、保存数据的通用仓储
 * <p>
 * 查询字段为空时加载完整数据（可直接修改后保存），否则只查询指定字段。
 */
public class HomCommonRepository {

    private HomCommonRepository() {
    }

    public static DynamicObject queryDynamicObjectByPk(String entityName, String selectProperties, Object pk) {
        // A null id short-circuits to null, without building a filter or querying.
        if (pk == null) {
            return null;
        }
        return queryDynamicObject(entityName, selectProperties, new QFilter("id", "=", pk));
    }

    public static DynamicObject[] queryDynamicObjectByPks(String entityName, String selectProperties, Object[] pks) {
        return queryDynamicObjects(entityName, selectProperties, new QFilter("id", "in", pks));
    }

    public static DynamicObject[] queryDynamicObjectByPks(String entityName, String selectProperties, String orderBy,
        Object[] pks) {
        return queryDynamicObjects(entityName, selectProperties, orderBy, new QFilter("id", "in", pks));
    }

    public static DynamicObject queryDynamicObjectByNumber(String entityName, String selectProperties, Object number) {
        return queryDynamicObject(entityName, selectProperties, new QFilter("number", "=", number));
    }

    /**
     * @param numberField 编号字段
     * @param numbers 编号
     */
    public static DynamicObject[] queryDynamicObjectByNumbers(String entityName, String selectProperties,
        String numberField, List<String> numbers) {
        // The caller chooses the field to match, so this method works for codes held in fields
        // other than number.
        return queryDynamicObjects(entityName, selectProperties, new QFilter(numberField, "in", numbers));
    }

    /**
     * @return 第一条满足条件的数据，无数据时为 null
     */
    public static DynamicObject queryDynamicObject(String entityName, String selectProperties, QFilter... filters) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        if (HRStringUtils.isEmpty(selectProperties)) {
            // The full-load branch returns the helper's single result directly.
            return helper.loadDynamicObject(filters);
        }
        DynamicObject[] dynamicObjects = helper.query(selectProperties, filters);
        // The field query can return several rows, but only the first is kept; e.g. filters
        // matching 3 rows yield the first row, and none yield null.
        return HRArrayUtils.isEmpty(dynamicObjects) ? null : dynamicObjects[0];
    }

    public static DynamicObject[] queryDynamicObjects(String entityName, String selectProperties,
        QFilter... filters) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        if (HRStringUtils.isEmpty(selectProperties)) {
            return helper.loadDynamicObjectArray(filters);
        }
        return helper.query(selectProperties, filters);
    }

    /**
     * @param orderBy 排序，如 "createtime desc"
     */
    public static DynamicObject[] queryDynamicObjects(String entityName, String selectProperties, String orderBy,
        QFilter... filters) {
        // This overload always calls query with the order clause and never takes the full-load
        // branch, whatever the field list is.
        return new HRBaseServiceHelper(entityName).query(selectProperties, filters, orderBy);
    }

    public static boolean isExists(String entityName, QFilter[] filters) {
        // True when at least one row matches; e.g. a count of 0 gives false and a count of 2 gives
        // true.
        return new HRBaseServiceHelper(entityName).count(entityName, filters) > 0;
    }

    public static Object saveOne(String entityName, DynamicObject dynamicObject) {
        return new HRBaseServiceHelper(entityName).saveOne(dynamicObject);
    }

    public static void saveDynamicObjects(String entityName, DynamicObject[] dynamicObjects) {
        // A null or empty array returns before any helper is created.
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        new HRBaseServiceHelper(entityName).save(dynamicObjects);
    }

    public static void updateDynamicObject(String entityName, DynamicObject dynamicObject) {
        new HRBaseServiceHelper(entityName).updateDataOne(dynamicObject);
    }

    public static void updateDynamicObjects(String entityName, DynamicObject[] dynamicObjects) {
        // This is the same empty guard as in the save method, so updateDatas is reached only with
        // at least one object.
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        new HRBaseServiceHelper(entityName).updateDatas(dynamicObjects);
    }
}
