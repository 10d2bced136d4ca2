/*
 * Declares saving of collection-page data back to the talent center. It can save a whole config,
 * one info group by number, single-row or onboarding-side data per page key, multi-row entities,
 * and addresses. These mirror the read methods of ISyncCollectFromHcf.
 */
package kd.hr.hom.business.domain.service.collect;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 采集页面数据保存到人才中心（hcf）
 */
public interface ISyncCollectToHcf {

    /**
     * Saves from a whole InfoGroupConfigEntity, using the form view and its data entity as the
     * source.
     */
    void saveCollectToHcf(InfoGroupConfigEntity infoGroupConfig, IFormView formView, DynamicObject dataEntity);

    void saveAddress(String pageKey, Long candidateId, IDataModel childModel, String addressType,
        DynamicObjectCollection hisMultiRowEntity, Map<String, List<DynamicObject>> collect);

    void fillEntityMap(Map<String, List<InfoGroupEntity.InfoGroupField>> entityMap,
        InfoGroupEntity.InfoGroupField field, String pageKey);

    /**
     * Limited to the given visibleFiledList and returns a long.
     */
    long saveMultiEntityByInfoGroup(InfoGroupEntity infoGroupEntity, IFormView formView, Long candidateId,
        List<String> visibleFiledList);

    /**
     * AtomicBoolean is a mutable holder, so the implementation can report back to the caller
     * through allEmpty in addition to the returned String.
     */
    String saveCollectToHcfByInfoGroup(InfoGroupConfigEntity infoGroupConfigData, IFormView formView,
        Long onboardId, String infogroupnumber, AtomicBoolean allEmpty);

    /**
     * Reverse of ISyncCollectFromHcf.getHcfHomData, with the same arguments.
     */
    void saveHcfHomData(IFormView iFormView, String pageKey, Long onboardId,
        List<InfoGroupEntity.InfoGroupField> fieldList);

    /**
     * Reverse of ISyncCollectFromHcf.getHcfSingleData, with the same arguments.
     */
    void saveHcfSingleData(IFormView iFormView, String pageKey, Long candidateId,
        List<InfoGroupEntity.InfoGroupField> fieldList);
}
