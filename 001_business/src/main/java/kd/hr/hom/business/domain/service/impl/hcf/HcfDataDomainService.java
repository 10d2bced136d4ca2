/*
 * Reads and writes candidate data in the talent centre and copies selected candidate fields onto
 * onboarding bills. Queries go through HcfRepository. Multi-row lookups group rows by candidate
 * id, and single-row lookups take the first row of each group. Saves go through
 * saveHcfAttachedData, which fills in a missing id and boid before HRBaseServiceHelper saves the
 * batch. syncDataFormHcfToHom reads the bill's candidate, copies the non-empty basic, contact and
 * main credential fields through the two static mappings, then saves the bill through
 * IOnbrdBillDomainService.
 */
package kd.hr.hom.business.domain.service.impl.hcf;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.domain.repository.HcfRepository;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.hcf.IHcfDataDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;

/**
 * 人才中心（hcf）候选人数据领域服务
 * <p>
 * 候选人及其附属数据以业务id（boid）标识，当前版本的id与boid相同：新建的数据以新id为boid，
 * 带boid的数据（复制出的新版本）保存到该boid的当前版本上。
 */
public class HcfDataDomainService implements IHcfDataDomainService {

    private static final Log LOGGER = LogFactory.getLog(HcfDataDomainService.class);

    private static final String ENTITY_CANDIDATE = "hcf_candidate";
    private static final String ENTITY_ADDRESS_TYPE = "hbss_addresstype";
    private static final String ENTITY_CAN_CRE = "hcf_cancre";
    private static final String CANDIDATE = "candidate";
    private static final String NUMBER = "number";

    /**
     * 入职单字段与人才中心单行实体字段的对应：实体编码 -> (hcf字段 -> 入职单字段)
     */
    private static final Map<String, Map<String, String>> HCF_TO_HOM_FIELD_MAP =
        ImmutableMap.<String, Map<String, String>>builder()
            .put("hcf_canbaseinfo", ImmutableMap.of("name", "name", "gender", "gender", "nationality", "nationality"))
            .put("hcf_cancontactinfo", ImmutableMap.of("phone", "phone", "peremail", "peremail"))
            .build();

    /**
     * 主证件字段对应：hcf字段 -> 入职单字段
     */
    private static final Map<String, String> CRE_TO_HOM_FIELD_MAP =
        ImmutableMap.of("credentialstype", "certificatetype", "number", "certificatenumber");

    @Override
    public Map<String, DynamicObject> queryCandidate(String selectProperties, QFilter[] filters) {
        // An empty select list is passed through unchanged. Otherwise number is appended when
        // missing, because the result is keyed by number.
        String properties = HRStringUtils.isEmpty(selectProperties) ? selectProperties
            : withProperty(selectProperties, NUMBER);
        DynamicObject[] candidates = HcfRepository.queryHcfAttachedData(ENTITY_CANDIDATE, properties, filters);
        // Candidates that share a number collapse to the last one read.
        return toNumberMap(candidates);
    }

    @Override
    public Map<String, DynamicObject> saveCandidate(DynamicObject[] candidates) {
        return toNumberMap(saveCandidateWithResult(candidates));
    }

    /**
     * 新建或修改一个候选人
     *
     * @return 保存后的候选人
     */
    public DynamicObject saveCandidate(DynamicObject candidate) {
        // Returns the same object that was passed in, now with id and boid filled.
        return saveCandidateWithResult(new DynamicObject[] {candidate})[0];
    }

    @Override
    public DynamicObject[] saveCandidateWithResult(DynamicObject[] candidates) {
        // Returns the input array itself, with ids filled in, rather than reloaded copies.
        saveHcfAttachedData(ENTITY_CANDIDATE, candidates);
        return candidates;
    }

    @Override
    public void deleteByIds(Collection<Long> ids, String entityName) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // Deletes by primary key in whatever entity is named; null or empty ids skip the call.
        new HRBaseServiceHelper(entityName).deleteByFilter(new QFilter[] {new QFilter("id", "in", ids)});
    }

    @Override
    public DynamicObject[] queryHcfAttachedData(String entityName, String selectProperties, QFilter[] filters) {
        return HcfRepository.queryHcfAttachedData(entityName, selectProperties, filters);
    }

    @Override
    public Map<Long, Map<String, DynamicObjectCollection>> queryOrLoadHcfAttachedData(List<Long> candidateIds,
        Map<String, String> entityFieldsMap) {
        // The result is keyed by candidate, then by entity name. A candidate with no rows in any
        // entity is absent rather than mapped to an empty map. For example, two entities where
        // candidate 1 has rows only in the first give {1={first=rows}}.
        Map<Long, Map<String, DynamicObjectCollection>> result = new HashMap<>(candidateIds.size());
        entityFieldsMap.forEach((entityName, selectProperties) -> {
            Map<Long, DynamicObjectCollection> entityDataMap =
                queryMultiRowEntity(candidateIds, entityName, selectProperties);
            entityDataMap.forEach((candidateId, dataInfos) -> result
                .computeIfAbsent(candidateId, key -> new HashMap<>(entityFieldsMap.size()))
                .put(entityName, dataInfos));
        });
        return result;
    }

    @Override
    public Map<Long, DynamicObject> querySingleRowEntity(Collection<Long> candidateIds, String entityName,
        String selectProperties) {
        Map<Long, DynamicObject> result = new HashMap<>(candidateIds.size());
        // Takes the first row for each candidate. Candidates with no rows are absent from the
        // result rather than mapped to null.
        queryMultiRowEntity(candidateIds, entityName, selectProperties)
            .forEach((candidateId, dataInfos) -> result.put(candidateId, dataInfos.get(0)));
        return result;
    }

    @Override
    public Map<Long, DynamicObjectCollection> queryMultiRowEntity(Collection<Long> candidateIds, String entityName,
        String selectProperties) {
        // Order follows the order in which candidates first appear in the query result.
        Map<Long, DynamicObjectCollection> result = new LinkedHashMap<>(candidateIds.size());
        if (candidateIds == null || candidateIds.isEmpty()) {
            return result;
        }
        // candidate is appended to a non-empty select list so that candidate.id can be read below
        // for grouping.
        String properties = HRStringUtils.isEmpty(selectProperties) ? selectProperties
            : withProperty(selectProperties, CANDIDATE);
        DynamicObject[] dataInfos = HcfRepository.queryHcfAttachedData(entityName, properties,
            new QFilter[] {new QFilter(CANDIDATE, "in", candidateIds)});
        for (DynamicObject dataInfo : dataInfos) {
            result.computeIfAbsent(dataInfo.getLong("candidate.id"), key -> new DynamicObjectCollection())
                .add(dataInfo);
        }
        return result;
    }

    @Override
    public void saveHcfAttachedData(String entityName, DynamicObject[] dataInfos) {
        if (HRArrayUtils.isEmpty(dataInfos)) {
            return;
        }
        for (DynamicObject dataInfo : dataInfos) {
            // id and boid rules: a new row with boid 0 gets a freshly generated id, and boid is
            // set equal to it. A new row with boid 5 gets id 5. An existing row with id 8 and boid
            // 0 gets boid 8. Otherwise a row keeps both values.
            long boid = dataInfo.getLong("boid");
            if (dataInfo.getLong("id") == 0L) {
                long id = boid == 0L ? ORM.create().genLongId(entityName) : boid;
                dataInfo.set("id", id);
            }
            if (boid == 0L) {
                dataInfo.set("boid", dataInfo.getLong("id"));
            }
        }
        // All rows are saved in one call, after every id has been filled.
        new HRBaseServiceHelper(entityName).save(dataInfos);
        LOGGER.info("saveHcfAttachedData {} size:{}", entityName, dataInfos.length);
    }

    @Override
    public void saveHcfAttachedData(Map<String, Collection<DynamicObject>> entityDataMap) {
        // Each entity is saved in its own call; null or empty collections are skipped.
        entityDataMap.forEach((entityName, dataInfos) -> {
            if (dataInfos != null && !dataInfos.isEmpty()) {
                saveHcfAttachedData(entityName, dataInfos.toArray(new DynamicObject[0]));
            }
        });
    }

    @Override
    public void deleteHcfAttachedData(String entityName, Collection<Long> candidateIds) {
        if (candidateIds == null || candidateIds.isEmpty()) {
            return;
        }
        // Deletes every row of the entity for the given candidates.
        new HRBaseServiceHelper(entityName)
            .deleteByFilter(new QFilter[] {new QFilter(CANDIDATE, "in", candidateIds)});
    }

    @Override
    public DynamicObject getAddressType(String number) {
        return HomCommonRepository.queryDynamicObjectByNumber(ENTITY_ADDRESS_TYPE, "", number);
    }

    @Override
    public DynamicObject getAddressTypeById(Long addressTypeId) {
        return HomCommonRepository.queryDynamicObjectByPk(ENTITY_ADDRESS_TYPE, "", addressTypeId);
    }

    @Override
    public void saveHcfToHom(Long onbrdId, Map<String, Object> params) {
        if (onbrdId == null || params == null || params.isEmpty()) {
            return;
        }
        IOnbrdBillDomainService onbrdBillDomainService = IOnbrdBillDomainService.getInstance();
        // The params keys double as the select list, so each key is loaded and then overwritten
        // with its value.
        DynamicObject onbrdBill = onbrdBillDomainService.findOnbrdBillById(String.join(",", params.keySet()), onbrdId);
        if (onbrdBill == null) {
            LOGGER.info("saveHcfToHom: onbrd bill not found, onbrdId:{}", onbrdId);
            return;
        }
        // Values are set exactly as given, nulls included, unlike syncDataFormHcfToHom, which
        // skips empty values.
        params.forEach(onbrdBill::set);
        onbrdBillDomainService.saveOnbrdBillInfo(onbrdBill);
    }

    @Override
    public void syncDataFormHcfToHom(Long onbrdId) {
        IOnbrdBillDomainService onbrdBillDomainService = IOnbrdBillDomainService.getInstance();
        // Lists candidate plus every target field of both mappings.
        String onbrdProperties = "candidate,name,gender,nationality,phone,peremail,certificatetype,certificatenumber";
        DynamicObject onbrdBill = onbrdBillDomainService.findOnbrdBillById(onbrdProperties, onbrdId);
        if (onbrdBill == null || onbrdBill.getLong("candidate.id") == 0L) {
            LOGGER.info("syncDataFormHcfToHom: no onbrd bill or candidate, onbrdId:{}", onbrdId);
            return;
        }
        Long candidateId = onbrdBill.getLong("candidate.id");
        List<Long> candidateIds = Collections.singletonList(candidateId);
        HCF_TO_HOM_FIELD_MAP.forEach((entityName, fieldMap) -> {
            // One query for each mapped entity, selecting only the mapped fields. A candidate with
            // no row gives null, and copyFields then does nothing.
            DynamicObject dataInfo = querySingleRowEntity(candidateIds, entityName,
                String.join(",", fieldMap.keySet())).get(candidateId);
            copyFields(dataInfo, onbrdBill, fieldMap);
        });
        DynamicObjectCollection creInfos = queryMultiRowEntity(candidateIds, ENTITY_CAN_CRE,
            "ismajor," + String.join(",", CRE_TO_HOM_FIELD_MAP.keySet())).get(candidateId);
        if (creInfos != null && !creInfos.isEmpty()) {
            // The credential marked ismajor wins; if none is marked, the first row read is used.
            DynamicObject mainCre = creInfos.stream().filter(cre -> cre.getBoolean("ismajor")).findFirst()
                .orElse(creInfos.get(0));
            copyFields(mainCre, onbrdBill, CRE_TO_HOM_FIELD_MAP);
        }
        // The bill is saved even when no field was copied.
        onbrdBillDomainService.saveOnbrdBillInfo(onbrdBill);
    }

    /**
     * 复制非空的字段值
     */
    private void copyFields(DynamicObject source, DynamicObject target, Map<String, String> fieldMap) {
        // Empty values, as judged by HRObjectUtils.isEmpty, leave the target's existing value in
        // place.
        if (source == null) {
            return;
        }
        fieldMap.forEach((sourceField, targetField) -> {
            Object value = source.get(sourceField);
            if (!HRObjectUtils.isEmpty(value)) {
                target.set(targetField, value);
            }
        });
    }

    private Map<String, DynamicObject> toNumberMap(DynamicObject[] candidates) {
        Map<String, DynamicObject> result = new LinkedHashMap<>(candidates.length);
        // A later duplicate of a number overwrites the earlier entry but keeps the first one's
        // position.
        Arrays.stream(candidates).forEach(candidate -> result.put(candidate.getString(NUMBER), candidate));
        return result;
    }

    private String withProperty(String selectProperties, String property) {
        // Matches whole trimmed names. For example, "name, number" already contains number and is
        // returned unchanged, while "name,numbers" gets ",number" appended.
        boolean contains = Arrays.stream(selectProperties.split(",")).map(String::trim)
            .anyMatch(property::equals);
        return contains ? selectProperties : selectProperties + "," + property;
    }
}
