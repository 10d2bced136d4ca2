/*
 * Supplies the multi-select base data kind of dynamic field and looks up the education
 * certificates of a candidate. buildField and registerDynamicProps each copy only the base entity
 * id from the source MulBasedataProp, so the new field and property point at the same base data
 * entity as the source. getControl binds a MulBasedataEdit to the view. Both static lookups share
 * one query on hcf_educertificate, filtered by candidate and education record, and differ only in
 * the type of the map key.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MulBasedataField;
import kd.bos.orm.query.QFilter;
import kd.hr.hom.business.domain.service.hcf.IHcfDataDomainService;
import kd.sdk.hr.hom.business.collect.IDynamicFiledViewService;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 多选基础资料字段视图，及教育经历的学历证书查询
 */
public class MultiBaseDataFiledViewServiceImpl implements IDynamicFiledViewService {

    private static final String ENTITY_EDU_CERTIFICATE = "hcf_educertificate";

    @Override
    public Field<?> buildField(IDataEntityProperty entityProperty, InfoGroupEntity.InfoGroupField infoGroupField,
        String suffix) {
        // The cast throws ClassCastException unless the source is a MulBasedataProp.
        MulBasedataProp originProp = (MulBasedataProp) entityProperty;
        MulBasedataField mulBasedataField = new MulBasedataField();
        mulBasedataField.setBaseEntityId(originProp.getBaseEntityId());
        return mulBasedataField;
    }

    @Override
    public void registerDynamicProps(DynamicObjectType mainType, String fieldName, IDataEntityProperty entityProperty,
        String displayName, InfoGroupEntity.InfoGroupField field) {
        MulBasedataProp originProp = (MulBasedataProp) entityProperty;
        MulBasedataProp copyProperty = new MulBasedataProp();
        copyProperty.setBaseEntityId(originProp.getBaseEntityId());
        addFieldProp(mainType, fieldName, entityProperty, copyProperty, displayName, field);
    }

    public Control getControl(String key, AbstractFormPlugin plugin, InfoGroupEntity.InfoGroupField infoGroupField) {
        MulBasedataEdit mulBasedataEdit = new MulBasedataEdit();
        mulBasedataEdit.setKey(key);
        mulBasedataEdit.setView(plugin.getView());
        return mulBasedataEdit;
    }

    /**
     * 候选人某条教育经历下的学历证书
     *
     * @param eduId 教育经历id
     * @return 证书类型id -> 证书
     */
    public static Map<Long, DynamicObject> getCertificate(Long candidateId, String eduId) {
        // Keyed by certificate type id. When two certificates of one education record share a
        // type, the later one in query order replaces the earlier, but keeps the first one's
        // position in the LinkedHashMap.
        Map<Long, DynamicObject> result = new LinkedHashMap<>(4);
        for (DynamicObject certificate : queryCertificates(candidateId, eduId)) {
            result.put(certificate.getLong("certtype.id"), certificate);
        }
        return result;
    }

    /**
     * 候选人某条教育经历下的学历证书
     *
     * @param eduId 教育经历id
     * @return 证书类型id（字符串）-> 证书
     */
    public static Map<String, DynamicObject> getCertificateByNumber(Long candidateId, String eduId) {
        Map<String, DynamicObject> result = new LinkedHashMap<>(4);
        for (DynamicObject certificate : queryCertificates(candidateId, eduId)) {
            // Same as getCertificate, except the key is the type id read through getString.
            result.put(certificate.getString("certtype.id"), certificate);
        }
        return result;
    }

    private static DynamicObject[] queryCertificates(Long candidateId, String eduId) {
        // eduId must be a decimal number string; null or non-numeric text makes Long.valueOf throw
        // NumberFormatException.
        QFilter filter = new QFilter("candidate", "=", candidateId).and(new QFilter("edu", "=", Long.valueOf(eduId)));
        return IHcfDataDomainService.getInstance().queryHcfAttachedData(ENTITY_EDU_CERTIFICATE, "",
            new QFilter[] {filter});
    }
}
