/*
 * Contract for integration log handling: saving, querying, and saving or updating logs from person
 * sync entities keyed by id, optionally with a type, plus a sync over a set of ids.
 */
package kd.hr.hom.business.domain.service.integrate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.common.entity.SyncPersonEntity;

public interface IIntegrateService {

    /**
     * Each call asks ServiceFactory for the implementation bound to this interface.
     */
    static IIntegrateService getInstance(){
        return ServiceFactory.getService(IIntegrateService.class);
    }
    Object[] saveIntegrateLogs(DynamicObject[] integrateHpfsLogs);

    Object saveIntegrateLog(DynamicObject dynamicObject);

    DynamicObject[] findIntegrateLogs(String entity, QFilter[] filters);

    DynamicObject findIntegrateLog(String entity, QFilter[] filters);

    void saveOrUpdIntegraLog(Map<Long, SyncPersonEntity> baoInputMap);

    void saveOrUpdIntegraLog(Map<Long, SyncPersonEntity> baoInputMap,String type);

    void syncHpfs( Long[] ensureids);
}
