/*
 * Turns an info-group field into the service that builds its view on the collection page.
 * getStandardField finds the field's property on the source entity and returns that property's
 * simple class name. RSM_PTDATA is the exception and always gives "DateRangeProp".
 * getDynamicFiledViewService looks that name up in a fixed map and throws a business exception
 * when no service is mapped. getEntityProperty supplies the property itself to the chosen service.
 * The map's service instances are created once in the static initializer and shared by every
 * caller.
 */
package kd.hr.hom.business.domain.service.collect;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hom.business.domain.service.impl.collect.BasedataFiledViewServiceImpl;
import kd.hr.hom.business.domain.service.impl.collect.BooleanFiledViewServiceImpl;
import kd.hr.hom.business.domain.service.impl.collect.ComboFiledViewServiceImpl;
import kd.hr.hom.business.domain.service.impl.collect.DateFiledViewServiceImpl;
import kd.hr.hom.business.domain.service.impl.collect.DateRangeFiledViewServiceImpl;
import kd.hr.hom.business.domain.service.impl.collect.LongFiledViewServiceImpl;
import kd.hr.hom.business.domain.service.impl.collect.MultiBaseDataFiledViewServiceImpl;
import kd.hr.hom.business.domain.service.impl.collect.MultiLangFiledViewServiceImpl;
import kd.hr.hom.business.domain.service.impl.collect.PictureFiledViewServiceImpl;
import kd.hr.hom.business.domain.service.impl.collect.TextAreaFiledViewServiceImpl;
import kd.hr.hom.business.domain.service.impl.collect.TextFiledViewServiceImpl;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.sdk.hr.hom.business.collect.IDynamicFiledViewService;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 按信息组字段在实体上的属性类型取动态字段视图服务
 */
public class DynamicFiledViewServiceFactory {

    /**
     * 属性类型简单类名 -> 字段视图服务
     */
    private static final Map<String, IDynamicFiledViewService> SERVICE_MAP =
        ImmutableMap.<String, IDynamicFiledViewService>builder()
            .put("TextProp", new TextFiledViewServiceImpl())
            .put("TextAreaProp", new TextAreaFiledViewServiceImpl())
            .put("MuliLangTextProp", new MultiLangFiledViewServiceImpl())
            .put("PictureProp", new PictureFiledViewServiceImpl())
            .put("MulBasedataProp", new MultiBaseDataFiledViewServiceImpl())
            .put("LongProp", new LongFiledViewServiceImpl())
            .put("BasedataProp", new BasedataFiledViewServiceImpl())
            .put("DateProp", new DateFiledViewServiceImpl())
            .put("DateRangeProp", new DateRangeFiledViewServiceImpl())
            .put("BooleanProp", new BooleanFiledViewServiceImpl())
            .put("ComboProp", new ComboFiledViewServiceImpl())
            .build();

    /**
     * Matches the SERVICE_MAP key of DateRangeFiledViewServiceImpl, so the name returned for
     * RSM_PTDATA resolves to that service.
     */
    private static final String DATE_RANGE_PROP = "DateRangeProp";

    /**
     * Only static members exist, so no instance is ever created.
     */
    private DynamicFiledViewServiceFactory() {
    }

    /**
     * @param propClassName 属性类型简单类名，如 "TextProp"
     */
    public static IDynamicFiledViewService getDynamicFiledViewService(String propClassName) {
        // Matching is by exact simple class name. A property class whose simple name is not one of
        // the eleven keys, such as "IntegerProp", has no service even if it extends a mapped
        // class.
        IDynamicFiledViewService service = SERVICE_MAP.get(propClassName);
        // Reached for unmapped names, including a null name returned by getStandardField when the
        // entity lacks the field.
        if (service == null) {
            // The localized template carries a %s, which String.format fills with the unmatched
            // class name.
            throw new KDBizException(String.format(ResManager.loadKDString("字段类型%s没有对应的字段视图服务",
                "DynamicFiledViewServiceFactory_0", "hr-hom-business", new Object[0]), propClassName));
        }
        return service;
    }

    /**
     * @return 字段在来源实体上的属性类型简单类名，起止日期字段（RSM_PTDATA）为 "DateRangeProp"
     */
    public static String getStandardField(InfoGroupEntity.InfoGroupField infoGroupField) {
        // Checked before any metadata lookup, because getEntityProperty deliberately returns null
        // for this field.
        if (InfoGroupFieldConstants.RSM_PTDATA.equals(infoGroupField.getFieldId())) {
            return DATE_RANGE_PROP;
        }
        // A missing field key yields null here, and the result is then null as well.
        IDataEntityProperty entityProperty = getEntityProperty(infoGroupField);
        return entityProperty == null ? null : entityProperty.getClass().getSimpleName();
    }

    /**
     * @return 字段在来源实体（pageKey）上的属性，起止日期字段（RSM_PTDATA）或实体上无此字段时为 null
     */
    public static IDataEntityProperty getEntityProperty(InfoGroupEntity.InfoGroupField infoGroupField) {
        if (InfoGroupFieldConstants.RSM_PTDATA.equals(infoGroupField.getFieldId())) {
            return null;
        }
        // Metadata is loaded from the field's pageKey, and the property is then found by fieldKey.
        // For example, pageKey of a candidate entity and fieldKey "name" give that entity's
        // TextProp.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(infoGroupField.getPageKey());
        return entityType.getProperties().get(infoGroupField.getFieldKey());
    }
}
