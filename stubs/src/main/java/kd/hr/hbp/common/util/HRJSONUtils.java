// Stands in for the platform class kd.hr.hbp.common.util.HRJSONUtils.
package kd.hr.hbp.common.util;

import java.io.IOException;
import java.util.Collection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

/**
 * JSON 与自定义参数取值工具
 */
public class HRJSONUtils {

    /**
     * 把自定义参数（数字、数字串）转为 Long，空值或非数字返回 null
     */
    public static Long getLongValOfCustomParam(Object param) {
        if (param == null) {
            return null;
        }
        if (param instanceof Number) {
            return ((Number) param).longValue();
        }
        String str = param.toString().trim();
        if (str.isEmpty() || "null".equals(str)) {
            return null;
        }
        try {
            return Long.valueOf(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String toString(Object obj) throws IOException {
        try {
            return JSON.toJSONString(obj);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * 把 JSON 串转成 clazz；clazz 是集合时，元素按 elementClasses[0] 转换
     */
    public static Object cast(String json, Class<?> clazz, Class<?>[] elementClasses) throws IOException {
        try {
            if (Collection.class.isAssignableFrom(clazz) && elementClasses != null && elementClasses.length > 0) {
                return JSON.parseArray(json, elementClasses[0]);
            }
            return JSON.parseObject(json, clazz);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
