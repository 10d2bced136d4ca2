/*
 * Reads, saves, counts and deletes onboarding bills (hom_onbrdinfo). Reads go through
 * HomCommonRepository, and writes and counts go through one helper bound to the entity. The two
 * delete methods build an in-filter and share delete, which counts the matching bills first and
 * issues the delete only when there is at least one, returning that count.
 */
package kd.hr.hom.business.domain.repository;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;

/**
 * 入职单仓储
 */
public class OnbrdBillRepository {

    private static final String ENTITY_ONBRD_BILL = "hom_onbrdinfo";

    private static final HRBaseServiceHelper ONBRD_BILL_HELPER = new HRBaseServiceHelper(ENTITY_ONBRD_BILL);

    /**
     * @param selectProperties 查询字段，为空时加载完整单据
     */
    public static DynamicObject findOnbrdBillById(String selectProperties, Object pk) {
        return HomCommonRepository.queryDynamicObjectByPk(ENTITY_ONBRD_BILL, selectProperties, pk);
    }

    /**
     * @param selectProperties 查询字段，为空时加载完整单据
     */
    public static DynamicObject[] findOnbrdBills(String selectProperties, QFilter[] filters) {
        return HomCommonRepository.queryDynamicObjects(ENTITY_ONBRD_BILL, selectProperties, filters);
    }

    /**
     * 按id取单据的指定字段（修改后保存只更新这些字段），单据不存在时生成空单据
     */
    public DynamicObject generateDynamicObject(Object pk, String selectProperties) {
        // A null pk yields an empty bill without querying.
        if (pk == null) {
            return ONBRD_BILL_HELPER.generateEmptyDynamicObject();
        }
        // The key is converted to a Long through its string form, so a String "123" and an Integer
        // 123 both query id 123; a non-numeric key throws NumberFormatException.
        DynamicObject onbrdBill = findOnbrdBillById(selectProperties, Long.valueOf(String.valueOf(pk)));
        return onbrdBill == null ? ONBRD_BILL_HELPER.generateEmptyDynamicObject() : onbrdBill;
    }

    public static Object saveOnbrdBillInfo(DynamicObject onbrdBill) {
        return ONBRD_BILL_HELPER.saveOne(onbrdBill);
    }

    /**
     * @return 保存后的单据id
     */
    public static Object[] saveOnbrdBillInfos(DynamicObject[] onbrdBills) {
        // A null or empty array skips the save and returns no ids.
        if (HRArrayUtils.isEmpty(onbrdBills)) {
            return new Object[0];
        }
        ONBRD_BILL_HELPER.save(onbrdBills);
        return Arrays.stream(onbrdBills).map(DynamicObject::getPkValue).toArray();
    }

    /**
     * @return 删除的单据数
     */
    public static int deleteByCandidateIds(Collection<Long> candidateIds) {
        // Matches the bills whose candidate field holds one of the given ids.
        return delete(new QFilter[] {new QFilter("candidate", "in", candidateIds)});
    }

    /**
     * @return 删除的单据数
     */
    public static int deleteByPkIds(Collection<Long> onbrdBillIds) {
        return delete(new QFilter[] {new QFilter("id", "in", onbrdBillIds)});
    }

    public static int getCount(QFilter[] filters) {
        return ONBRD_BILL_HELPER.count(ENTITY_ONBRD_BILL, filters);
    }

    private static int delete(QFilter[] filters) {
        // The count is taken before deleting, and it is what callers receive; e.g. 3 matches
        // returns 3, while 0 matches skips deleteByFilter and returns 0.
        int count = getCount(filters);
        if (count > 0) {
            ONBRD_BILL_HELPER.deleteByFilter(filters);
        }
        return count;
    }
}
