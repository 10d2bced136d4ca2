// Stands in for the platform class kd.hr.hbp.common.util.HRDynamicObjectUtils.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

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
     * 属性名到值：引用的基础资料为其 id、number、name 的 JSONObject，日期为 yyyy-MM-dd 文本，分录不输出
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
                JSONObject json = new JSONObject(true);
                json.put("id", ref.getPkValue());
                for (String key : new String[] {"number", "name"}) {
                    if (ref.containsProperty(key)) {
                        json.put(key, ref.getString(key));
                    }
                }
                value = json;
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            }
            result.put(name, value);
        }
        return result;
    }
}
