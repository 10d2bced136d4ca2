/*
 * Declares access to candidates and their attached data in the talent center. It queries and saves
 * candidates keyed by candidate number. It reads attached entities as one row or many rows per
 * candidate id, and saves or deletes them. It also looks up address types and copies candidate
 * basics onto an onboarding bill. The implementation is reached through ServiceFactory.
 */
package kd.hr.hom.business.domain.service.hcf;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * 人才中心（hcf）候选人及其附属数据的领域服务
 */
public interface IHcfDataDomainService {

    static IHcfDataDomainService getInstance() {
        return ServiceFactory.getService(IHcfDataDomainService.class);
    }

    /**
     * @return 候选人编号 -> 候选人
     */
    Map<String, DynamicObject> queryCandidate(String selectProperties, QFilter[] filters);

    /**
     * 新建或修改候选人
     *
     * @return 候选人编号 -> 保存后的候选人
     */
    Map<String, DynamicObject> saveCandidate(DynamicObject[] candidates);

    /**
     * 新建或修改候选人
     *
     * @return 保存后的候选人
     */
    DynamicObject[] saveCandidateWithResult(DynamicObject[] candidates);

    /**
     * Takes plain ids and an entity name. deleteHcfAttachedData below takes candidate ids instead.
     */
    void deleteByIds(Collection<Long> ids, String entityName);

    /**
     * @param selectProperties 查询字段，为空时加载完整数据
     */
    DynamicObject[] queryHcfAttachedData(String entityName, String selectProperties, QFilter[] filters);

    /**
     * @param entityFieldsMap 实体编码 -> 查询字段（为空时加载完整数据）
     * @return 候选人id -> 实体编码 -> 数据
     */
    Map<Long, Map<String, DynamicObjectCollection>> queryOrLoadHcfAttachedData(List<Long> candidateIds,
        Map<String, String> entityFieldsMap);

    /**
     * 单行实体（每个候选人一条）
     *
     * @return 候选人id -> 数据
     */
    Map<Long, DynamicObject> querySingleRowEntity(Collection<Long> candidateIds, String entityName,
        String selectProperties);

    /**
     * 多行实体（每个候选人多条）
     *
     * @return 候选人id -> 数据
     */
    Map<Long, DynamicObjectCollection> queryMultiRowEntity(Collection<Long> candidateIds, String entityName,
        String selectProperties);

    /**
     * 新建或修改附属数据，带业务id（boid）的数据保存为该业务数据的当前版本
     */
    void saveHcfAttachedData(String entityName, DynamicObject[] dataInfos);

    /**
     * @param entityDataMap 实体编码 -> 数据
     */
    void saveHcfAttachedData(Map<String, Collection<DynamicObject>> entityDataMap);

    /**
     * Counterpart of deleteByIds that is keyed by candidate ids.
     */
    void deleteHcfAttachedData(String entityName, Collection<Long> candidateIds);

    /**
     * @param number 地址类型编码
     */
    DynamicObject getAddressType(String number);

    /**
     * Id-based counterpart of getAddressType, which looks up by number.
     */
    DynamicObject getAddressTypeById(Long addressTypeId);

    /**
     * 将候选人基本信息（姓名、性别、国籍等）写入入职单
     *
     * @param params 入职单字段 -> 值
     */
    void saveHcfToHom(Long onbrdId, Map<String, Object> params);

    /**
     * 将候选人在人才中心的基本信息、联系方式、主证件同步到入职单
     */
    void syncDataFormHcfToHom(Long onbrdId);
}
