/*
 * Wraps one business item with a context map and lists of error and tip messages gathered while it
 * is processed. hasErrMsg and hasTipMsg become true once the first message of that kind is added.
 */
package kd.hr.hom.common.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一条业务数据的处理结果：上下文参数、错误信息与提示信息
 *
 * @param <T> 业务数据类型
 */
public class DataDiv<T> {

    private final T data;

    private final Map<String, Object> contextParams = new HashMap<>(4);

    private final List<String> errMsgs = new ArrayList<>(2);

    private final List<String> tipMsgs = new ArrayList<>(2);

    public DataDiv(T data) {
        this.data = data;
    }

    public void addContextParam(String key, Object value) {
        // A repeated key replaces the earlier value, and getContextParam returns null for a key
        // never added.
        contextParams.put(key, value);
    }

    public Object getContextParam(String key) {
        return contextParams.get(key);
    }

    public void addErrMsg(String msg) {
        errMsgs.add(msg);
    }

    public List<String> getErrMsgs() {
        // Returns the live list, so additions made through it are seen by hasErrMsg.
        return errMsgs;
    }

    public boolean hasErrMsg() {
        return !errMsgs.isEmpty();
    }

    public void addTipMsg(String msg) {
        tipMsgs.add(msg);
    }

    public List<String> getTipMsgs() {
        return tipMsgs;
    }

    public boolean hasTipMsg() {
        return !tipMsgs.isEmpty();
    }
}
