// Stands in for the platform class kd.bos.login.actions.SerializationUtils.
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

/**
 * JSON 序列化
 */
public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
