/*
 * Supplies a start/end date range field whose two dates live in two separate dynamic properties.
 * buildField points the range field at keys made of "field", the field id, the suffix and a fixed
 * ending. registerDynamicProps registers three properties: the range itself, plus one date
 * property for each end. The keys built in buildField only match the registered names when the
 * fieldName given to registerDynamicProps equals "field" + field id + suffix.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateRangeProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.sdk.hr.hom.business.collect.IDynamicFiledViewService;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 起止日期字段视图（专利有效期）：开始、结束日期各存于 字段标识 + "_ptstartdate" / "_ptendingdate"
 */
public class DateRangeFiledViewServiceImpl implements IDynamicFiledViewService {

    private static final String START_DATE_SUFFIX = "_ptstartdate";
    private static final String END_DATE_SUFFIX = "_ptendingdate";

    @Override
    public Field<?> buildField(IDataEntityProperty entityProperty, InfoGroupEntity.InfoGroupField infoGroupField,
        String suffix) {
        // Example: field id 1001 with suffix _2 gives fieldKey field1001_2, start key
        // field1001_2_ptstartdate and end key field1001_2_ptendingdate.
        String fieldKey = "field" + infoGroupField.getFieldId() + suffix;
        DateRangeField dateRangeField = new DateRangeField();
        dateRangeField.setStartDateFieldKey(fieldKey + START_DATE_SUFFIX);
        dateRangeField.setEndDateFieldKey(fieldKey + END_DATE_SUFFIX);
        return dateRangeField;
    }

    @Override
    public void registerDynamicProps(DynamicObjectType mainType, String fieldName, IDataEntityProperty entityProperty,
        String displayName, InfoGroupEntity.InfoGroupField field) {
        // All three properties share the same display name and source property; only their names
        // differ.
        addFieldProp(mainType, fieldName, entityProperty, new DateRangeProp(), displayName, field);
        addFieldProp(mainType, fieldName + START_DATE_SUFFIX, entityProperty, new DateProp(), displayName, field);
        addFieldProp(mainType, fieldName + END_DATE_SUFFIX, entityProperty, new DateProp(), displayName, field);
    }

    @Override
    public Control getControl(String key, AbstractFormPlugin plugin, InfoGroupEntity.InfoGroupField infoGroupField) {
        DateRangeEdit dateRangeEdit = new DateRangeEdit();
        dateRangeEdit.setKey(key);
        dateRangeEdit.setView(plugin.getView());
        return dateRangeEdit;
    }
}
