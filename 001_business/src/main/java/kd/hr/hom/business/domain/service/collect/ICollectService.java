/*
 * Declares the info-collection service. It covers building the dynamic collection page from
 * info-group configs, converting stored config objects to InfoGroupConfigEntity, syncing submitted
 * data and group statuses for candidates, and sending collection notices. buildField is the only
 * member with a body. It chains the three DynamicFiledViewServiceFactory calls: field to property
 * class name, name to view service, and service to Field.
 */
package kd.hr.hom.business.domain.service.collect;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hom.common.entity.DynViewParamEntity;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.sdk.hr.hom.common.InfoGroupEntity;
import kd.sdk.hr.hom.common.InfoGroupEntity.InfoGroupField;

/**
 * 信息采集服务：动态采集页面的构建、采集数据的提交与同步
 */
public interface ICollectService {

    /**
     * Takes the same InfoGroupField and seq pair as buildFieldAp and buildAttachPanelAp, plus the
     * main type being extended and the data object.
     */
    void registerDynamicProps(String key, DynamicObjectType mainType, InfoGroupEntity.InfoGroupField field,
        DynamicObject dynamicObject, String seq);

    FieldAp buildFieldAp(InfoGroupEntity.InfoGroupField infoGroupField, String seq);

    AttachmentPanelAp buildAttachPanelAp(InfoGroupEntity.InfoGroupField infoGroupField, String seq);

    /**
     * The three transferDynToEntity overloads differ only by an extra org id or a type string.
     */
    InfoGroupConfigEntity transferDynToEntity(DynamicObject dataEntity);

    InfoGroupConfigEntity transferDynToEntity(DynamicObject dataEntity, Long orgId);

    List<InfoGroupEntity> getAllInfoGroupEntity();

    InfoGroupConfigEntity transferDynToEntity(DynamicObject dataEntity, String type);

    void buildInfoGroupEntity(InfoGroupConfigEntity infoGroupConfigEntity, InfoGroupEntity infoGroupEntity,
        FlexPanelAp fieldDataFlexAp, DynViewParamEntity dynViewParamEntity);

    FlexPanelAp buildCert(InfoGroupConfigEntity infoGroupConfigEntity);

    void buildInfoGroupFlexByFieldType(FlexPanelAp fieldFlexAp, InfoGroupEntity infoGroupEntity, String seq,
        DynViewParamEntity dynViewParamEntity);

    void buildFieldEntityAp(Map.Entry<Integer, List<InfoGroupField>> integerListEntry,
        FlexPanelAp infogroupfieldFlex, String seq, DynViewParamEntity dynViewParamEntity);

    /**
     * The submit result is built from a config entity and onboarding id, while syncSubmitPro takes
     * the onboarding id alone.
     */
    String getSubmitPro(InfoGroupConfigEntity infoGroupConfigEntity, Long onboardId);

    void syncSubmitPro(Long onboardId);

    void syncInfoGroupStatus(InfoGroupEntity infoGroupEntity, Long candidateId, Long activityId);

    void syncSubmitProByCandidateId(Long candidateId);

    void noticeCandidate(Long onboardId);

    /**
     * This overload takes loaded bills rather than one onboarding id. noticeCandidateWithoutCond
     * below has the same signature.
     */
    void noticeCandidate(DynamicObject[] dynamicObjects);

    void noticeCandidateWithoutCond(DynamicObject[] dynamicObjects);

    void sendNoticeCandidate(Long onbrdId, Date dateNew, Date dateOld);

    /**
     * Takes the same four filter arguments as workTableCollectOnbIds and workTableSendNotice.
     */
    Integer workTableCollectCountNum(String enrollstatus, String collectstatus, List<Long> adminorgids,
        List<Long> hrbuids);

    List<Long> workTableCollectOnbIds(String enrollstatus, String collectstatus, List<Long> adminorgids,
        List<Long> hrbuids);

    void syncMajorCertInfo(Long candidateId, Long onboardId);

    void workTableSendNotice(String enrollstatus, String collectstatus, List<Long> adminorgids, List<Long> hrbuids,
        Boolean isall);

    boolean isCollectActivityChange(DynamicObject dynamicObject);

    void dynEntityBindAttach(List<Map<String, Object>> attachments, String controlKey, IFormView view);

    /**
     * Picks from the given list the InfoGroupField whose id matches fieldId.
     */
    InfoGroupField findInfoGroupFieldById(List<InfoGroupField> infoGroupFieldList, Long fieldId);

    void afterF7Select(AfterF7SelectEvent evt, IDataModel dataModel, IFormView view);

    /**
     * 按字段在来源实体上的属性类型生成采集页面字段
     *
     * @param seq 字段标识后缀
     */
    default Field<?> buildField(InfoGroupEntity.InfoGroupField infoGroupField, String seq) {
        // "DateRangeProp" for RSM_PTDATA. Otherwise it is the simple class name of the property on
        // the source entity, or null when that entity has no such field.
        String className = DynamicFiledViewServiceFactory.getStandardField(infoGroupField);
        // Null for RSM_PTDATA, so the date-range service builds its field without a property. For
        // other fields this repeats the metadata lookup already done inside getStandardField.
        IDataEntityProperty entityProperty = DynamicFiledViewServiceFactory.getEntityProperty(infoGroupField);
        // A null or unmapped className throws KDBizException here before anything is built. For
        // example, "TextProp" selects TextFiledViewServiceImpl, which receives the property, the
        // field and seq.
        return DynamicFiledViewServiceFactory.getDynamicFiledViewService(className)
            .buildField(entityProperty, infoGroupField, seq);
    }
}
