// Stands in for the platform class kd.hr.hbp.common.util.HRDynamicObjectUtils.
package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 动态对象复制与转换
 */
public class HRDynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.<String>emptySet());
    }

    /**
     * 把源对象的属性值（忽略集合中的属性）复制到目标对象
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreProps) {
        if (source == null || target == null) {
            return;
        }
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (ignoreProps != null && ignoreProps.contains(name)) {
                continue;
            }
            target.set(name, source.get(name));
        }
    }

    /**
     * 属性名到值；引用的基础资料取其名称，分录不输出
     */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject dy) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (dy == null) {
            return result;
        }
        for (IDataEntityProperty property : dy.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = dy.get(name);
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                value = ref.containsProperty("name") ? ref.getString("name") : ref.getPkValue();
            }
            result.put(name, value);
        }
        return result;
    }
}
