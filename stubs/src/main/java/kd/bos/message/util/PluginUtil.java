// Stands in for the platform class kd.bos.message.util.PluginUtil.
package kd.bos.message.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 消息插件工具
 */
public class PluginUtil {

    /**
     * 值是否为 JSON 对象（或其文本）
     */
    public static boolean isJSONObject(Object value) {
        if (value instanceof JSONObject) {
            return true;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        if (!text.startsWith("{") || !text.endsWith("}")) {
            return false;
        }
        try {
            return JSON.parse(text) instanceof JSONObject;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
