/*
 * Reads a combo field's options from entity metadata into an ordered map of value to display name.
 * It then looks up one option's display name in that map.
 */
package kd.hr.hom.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 下拉字段的选项：值与显示名称
 */
public class ComboPropValueUtils {

    private ComboPropValueUtils() {
    }

    /**
     * @param entityNumber 实体标识
     * @param fieldKey 下拉字段标识
     * @return 选项值到显示名称；不是下拉字段时为空
     */
    public static Map<String, String> comboPropValue(String entityNumber, String fieldKey) {
        // LinkedHashMap keeps the option order defined on the field.
        Map<String, String> valueNameMap = new LinkedHashMap<>(8);
        IDataEntityProperty property =
            MetadataServiceHelper.getDataEntityType(entityNumber).getProperties().get(fieldKey);
        // A field key missing from the entity gives a null property, which also fails this test,
        // so the map comes back empty.
        if (!(property instanceof ComboProp)) {
            return valueNameMap;
        }
        for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
            // A null option name becomes an empty string, so callers never see null names.
            valueNameMap.put(item.getValue(), item.getName() == null ? "" : item.getName().getLocaleValue());
        }
        return valueNameMap;
    }

    /**
     * @return 下拉字段选项值的显示名称，没有该选项时为空串
     */
    public static String getDropdownListNameByCode(String entityNumber, String fieldKey, String code) {
        // Rebuilds the whole map on every call. A missing option and a non-combo field both give
        // an empty string.
        String name = comboPropValue(entityNumber, fieldKey).get(code);
        return name == null ? "" : name;
    }
}
