/*
 * Declares access to candidate data stored in separate entities named by entity number. Callers
 * can read a whole candidate as a map from entity to rows, read and save single-row and multi-row
 * entities with or without history versions, query attachments, and delete rows. Multi-row saves
 * take a map from Long id to a row collection, so several owners can be written in one call. The
 * last two methods push data from an onboarding bill into the candidate and person records. The
 * implementation is obtained through ServiceFactory.
 */
package kd.hr.hom.business.application.hcf;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hom.business.domain.service.ServiceFactory;

public interface IHomToHcfAppService {

    static IHomToHcfAppService getInstance() {
        return ServiceFactory.getService(IHomToHcfAppService.class);
    }

    Map<String, DynamicObjectCollection> getCandidate(Long id, Map<String, String> entityFields, Long vid);

    DynamicObject getSingleRowEntity(Long id, String entityNumber);

    Map<String, Object> saveHisSingleRowEntity(Map<Long, DynamicObject> personMap, String entityNumber);

    DynamicObjectCollection getHisMultiRowEntity(Long id, String entityNumber);

    Map<String, Object> saveMultiRowEntityWithoutDelete(Map<Long, DynamicObjectCollection> entities, String entityNumber);

    Map<String, Object> saveMultiRowEntity(Map<Long, DynamicObjectCollection> entities, String entityNumber);

    Map<String, Object> saveHisMultiRowEntity(Map<Long, DynamicObjectCollection> entities, String entityNumber);

    List<DynamicObject> queryAttach(Long targetId, DynamicObject typeDy);

    /**
     * The three queryAttach overloads select attachments by one target and an attachment type, by
     * one target and panel keys of an entity, or by several string target ids.
     */
    List<DynamicObject> queryAttach(Long targetId, Set<String> attachmentpanelKeys, String entityNumber);

    List<DynamicObject> queryAttach(Set<String> targetIds, DynamicObject typeDy, String attach);

    Map<String, Object> saveOrUpdateCandidates(List<Map<String, DynamicObjectCollection>> candidates);

    Map<String, Object> deleteById(Long id, String entityName);

    /**
     * Overload of getHisMultiRowEntity that narrows the rows with extra QFilter conditions.
     */
    DynamicObjectCollection getHisMultiRowEntity(Long id, String entityNumber, QFilter[] filters);

    Map<String, Object> deleteByIdNoHis(Long id, String entityName);

    void deleteRowEntity(String entityName, List<Long> candidateIds);

    void saveCandidateInfo(Map<String, DynamicObjectCollection> candidateInfo, Long candidateId);

    DynamicObjectCollection getHisMultiRowEntityById(Long id, Long candidateId, String entityName);

    DynamicObject getById(Long id, String entityName);

    void syncCandidateInfo(DynamicObject onbrdBill);

    void syncPersonInfo(DynamicObject onbrdBill);
}

