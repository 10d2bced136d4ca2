/*
 * Queries and saves integration log records (hom_integratelog). Reads go through
 * HomCommonRepository, and writes go through a single helper bound to the log entity.
 */
package kd.hr.hom.business.domain.repository;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;

/**
 * 集成日志仓储
 */
public class IntegrateRepository {

    private static final String ENTITY_INTEGRATE_LOG = "hom_integratelog";

    private static final HRBaseServiceHelper INTEGRATE_LOG_HELPER = new HRBaseServiceHelper(ENTITY_INTEGRATE_LOG);

    private IntegrateRepository() {
    }

    public static DynamicObject[] findIntegrateLogs(String selectProperties, QFilter[] filters) {
        return HomCommonRepository.queryDynamicObjects(ENTITY_INTEGRATE_LOG, selectProperties, filters);
    }

    public static Object saveIntegrateLog(DynamicObject integrateLog) {
        return INTEGRATE_LOG_HELPER.saveOne(integrateLog);
    }

    /**
     * @return 保存后的id
     */
    public static Object[] saveIntegrateLogs(DynamicObject[] integrateLogs) {
        // A null or empty array skips the save and returns an empty id array.
        if (HRArrayUtils.isEmpty(integrateLogs)) {
            return new Object[0];
        }
        INTEGRATE_LOG_HELPER.save(integrateLogs);
        // The ids are collected after saving, one per log and in input order.
        return Arrays.stream(integrateLogs).map(DynamicObject::getPkValue).toArray();
    }
}
