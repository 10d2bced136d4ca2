/*
 * Queries credential types and loads one information-collection configuration history record by
 * id. Before the record is returned, text fields that its page no longer defines are pruned from
 * it. Each group's field entries are checked against the field list of the page they name, and
 * page metadata is cached while one group is being scanned.
 */
package kd.hr.hom.business.domain.repository.config;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.common.enums.InfoGroupFieldTypeEnum;

/**
 * 信息收集配置历史记录及证件类型查询
 *
 */
public class CollectConfigRepository {

    private static final Log LOGGER = LogFactory.getLog(CollectConfigRepository.class);
    /**
     * Bound to the collection configuration history entity, and used only by the id lookup below.
     */
    private static final HRBaseServiceHelper COLLECT_CONFIG_HIS_SERVICE_HELPER = new HRBaseServiceHelper(
        "hom_infocollectconfighis");

    private static final HRBaseServiceHelper HBSS_CREDENTIALS_TYPE = new HRBaseServiceHelper(
        "hbss_credentialstype");

    /**
     * 查询证件类型
     */
    public static DynamicObject[] queryCredentialsType(String properties, QFilter... qFilter) {
        // Properties and filters go straight to the helper, with no post-processing or field
        // pruning.
        return HBSS_CREDENTIALS_TYPE.query(properties, qFilter);
    }

    public static DynamicObject queryCollectConfigHisById(String properties, Long id) {
        // The whole record matching the id is loaded, so the properties argument does not narrow
        // what is read; the result may be null when no row matches.
        DynamicObject configDy = COLLECT_CONFIG_HIS_SERVICE_HELPER.loadDynamicObject(new QFilter[]{new QFilter("id",
            "=", id)});
        // The record is pruned in place, so the caller receives it already stripped of stale
        // fields; a null record passes through unchanged.
        filterDeletedFields(configDy);
        return configDy;
    }

    /**
     * 过滤无效属性(实际已删除或更名)
     */
    private static void filterDeletedFields(DynamicObject configDy) {

        if (configDy != null) {
            DynamicObjectCollection groups = configDy.getDynamicObjectCollection("infogroupentity");
            if (!CollectionUtils.isEmpty(groups)) {
                // 2.分组中是否已删除字段
                for (DynamicObject group : groups) {
                    DynamicObjectCollection fieldCollection = group.getDynamicObjectCollection("infofieldentity");
                    if (!CollectionUtils.isEmpty(fieldCollection)) {
                        // 3.缓存对应的页面字段
                        Map<String, Map<String, IDataEntityProperty>> groupProMap = new HashMap<>(4);
                        // Entries are removed from the collection in place; only fields of the
                        // text type are checked, and every other type is kept.
                        fieldCollection.removeIf(val -> {
                            if (val.getInt(
                                "field.fieldtype") == Integer.parseInt(InfoGroupFieldTypeEnum.TEXT.getFieldType())) {
                                String pageKey = val.getString("field.pageid");
                                Map<String, IDataEntityProperty> allFields = groupProMap.get(pageKey);
                                // A page whose metadata came back empty is never cached, so each
                                // later field on that page repeats the lookup.
                                if (allFields == null && !HRStringUtils.isBlank(pageKey)) {
                                    try {
                                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(pageKey);
                                        if (!HRObjectUtils.isEmpty(dataEntityType)) {
                                            allFields = dataEntityType.getAllFields();
                                            groupProMap.put(pageKey, allFields);
                                        }
                                    } catch (NullPointerException e) {
                                        LOGGER.error("filter_deletedfield: getDataEntityType error, pageKey:{}",
                                            pageKey);
                                    }
                                }
                                String fieldKey = val.getString("field.fieldnumber");
                                // A field is dropped only when its page's field map is known and
                                // non-empty and lacks the key. For example, field "name2" on a
                                // page defining only "name" is removed, while a blank or
                                // unresolvable page key keeps the field.
                                if (!HRMapUtils.isEmpty(allFields) && allFields.get(fieldKey) == null) {
                                    LOGGER.info("filter_deletedfield:{}-{}", pageKey, fieldKey);
                                    return true;
                                }
                            }
                            // Non-text fields, and text fields still present on their page, stay
                            // in the collection.
                            return false;
                        });
                    }
                }
            }
        }
    }
}
