package kd.hr.hom.formplugin.common;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * 字段值变更处理：表单插件按字段标识登记，在propertyChanged中分发
 */
@FunctionalInterface
public interface PropertyChange {

    /**
     * 处理字段值变更
     *
     * @param args 值变更事件参数
     */
    void doSomethings(PropertyChangedArgs args);
}
