/*
 * Reads and writes integration log records through the repository and keeps their consume status
 * up to date from person-sync feedback. Both update methods follow the same path: they query the
 * person-spot logs whose onbrd id is a key of the given map, copy the status and text from the
 * matching entry, stamp the modify time and save the whole batch. A separate entry point re-runs
 * the hpfs sync for a set of onboarding bills as the current user.
 */
package kd.hr.hom.business.domain.service.impl.integrate;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hom.business.application.impl.onbrd.OnbrdConfirmAppServiceImpl;
import kd.hr.hom.business.domain.repository.IntegrateRepository;
import kd.hr.hom.business.domain.service.integrate.IIntegrateService;
import kd.hr.hom.common.entity.SyncPersonEntity;
import kd.hr.hom.common.enums.IntegrateEnum;

/**
 * 集成服务实现
 */
public class IntegrateService implements IIntegrateService {

    /**
     * These are the fields loaded for an update: the onbrd link used to match map entries, plus
     * the status, text and time fields that get overwritten.
     */
    private static final String PROPERTIES_SHOWPAGE = "id,modifytime,sendstatus,consumestatus,onbrd,feedbacktext_tag";


    @Override
    public Object[] saveIntegrateLogs(DynamicObject[] dyos) {
        return IntegrateRepository.saveIntegrateLogs(dyos);
    }

    @Override
    public Object saveIntegrateLog(DynamicObject dyo) {
        return IntegrateRepository.saveIntegrateLog(dyo);
    }

    @Override
    public DynamicObject[] findIntegrateLogs(String selectProperties, QFilter[] filters) {
        return IntegrateRepository.findIntegrateLogs(selectProperties, filters);
    }

    /**
     * Runs the array query and keeps only the first row, so the result depends on the order in
     * which the repository returns rows; an empty result gives null.
     */
    @Override
    public DynamicObject findIntegrateLog(String selectProperties, QFilter[] filters) {
        DynamicObject[] integrateLogs = this.findIntegrateLogs(selectProperties, filters);
        if(HRArrayUtils.isEmpty(integrateLogs)){
            return null;
        }
        return integrateLogs[0];
    }

    /**
     * The map is keyed by onboarding bill id; a null or empty map does nothing and issues no
     * query.
     */
    @Override
    public void saveOrUpdIntegraLog(Map<Long, SyncPersonEntity> logMaps) {
        if(!CollectionUtils.isEmpty(logMaps)){
            QFilter filter = new QFilter("onbrd.id", "in", logMaps.keySet()).and("integratemethod", "=", IntegrateEnum.INTEGRATE_SPOT_PERSON.getValue());
            DynamicObject[] integrateLogs = this.findIntegrateLogs(PROPERTIES_SHOWPAGE, new QFilter[]{filter});
            for(DynamicObject logDy:integrateLogs){
                // A log whose onbrd id has no entry in the map is left unchanged, but it is still
                // part of the array that gets saved.
                SyncPersonEntity entity = logMaps.get(logDy.getLong("onbrd.id"));
                if(!HRObjectUtils.isEmpty(entity)){
                    logDy.set("consumestatus", entity.getConsumeStatus());
                    logDy.set("feedbacktext_tag", entity.getConsumeText());
                    logDy.set("modifytime", new Date());
                }
            }
            // Every fetched log is saved, changed or not, in one repository call.
            this.saveIntegrateLogs(integrateLogs);
        }
    }

    /**
     * Works the same way as the overload above, but also limits the logs to the given
     * integratespot value, so logs of other spots for the same bills are neither changed nor
     * saved.
     */
    @Override
    public void saveOrUpdIntegraLog(Map<Long, SyncPersonEntity> logMaps, String integrate) {
        if(!CollectionUtils.isEmpty(logMaps)){
            QFilter filter = new QFilter("onbrd.id", "in", logMaps.keySet())
                    .and("integratespot", "=", integrate).and("integratemethod", "=",IntegrateEnum.INTEGRATE_SPOT_PERSON.getValue());
            DynamicObject[] integrateLogs = this.findIntegrateLogs(PROPERTIES_SHOWPAGE, new QFilter[]{filter});
            for(DynamicObject logDy:integrateLogs){
                SyncPersonEntity entity = logMaps.get(logDy.getLong("onbrd.id"));
                if(!HRObjectUtils.isEmpty(entity)){
                    logDy.set("consumestatus", entity.getConsumeStatus());
                    logDy.set("feedbacktext_tag", entity.getConsumeText());
                    logDy.set("modifytime", new Date());
                }
            }
            this.saveIntegrateLogs(integrateLogs);
        }
    }

    /**
     * Duplicate ids in the array are collapsed by the Set; for example, {5, 5, 7} loads two bills.
     */
    @Override
    public void syncHpfs(Long[] onbrdIdArray) {
        Long userId = RequestContext.get().getCurrUserId();
        Set<Long> ids = Arrays.stream(onbrdIdArray).collect(Collectors.toSet());
        // The lookup and the retry use two separate OnbrdConfirmAppServiceImpl instances, and the
        // retry receives every bill the lookup returned.
        DynamicObject[] onbrdBillDetailInfoList = new OnbrdConfirmAppServiceImpl().getOnbrdBillInfoForDealing(ids);
        List<DynamicObject> canConfirmSimpleList = Arrays.stream(onbrdBillDetailInfoList).collect(Collectors.toList());
        new OnbrdConfirmAppServiceImpl().retryHpfs(userId, canConfirmSimpleList);
    }
}
