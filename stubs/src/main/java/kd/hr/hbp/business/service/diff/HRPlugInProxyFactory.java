// Stands in for the platform class kd.hr.hbp.business.service.diff.HRPlugInProxyFactory.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Predicate;

/**
 * 扩展点代理工厂：扩展实现按接口经 ServiceLoader（META-INF/services/接口全名）查找
 */
public class HRPlugInProxyFactory {

    /**
     * @param defaultImpl 默认实现，可为空
     * @param clazz 扩展点接口
     * @param extPointName 扩展点名称（接口全名）
     * @param filter 筛选扩展实现，为空时全部使用
     */
    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> clazz, String extPointName, Predicate<T> filter) {
        List<T> extensions = new ArrayList<>();
        for (T extension : ServiceLoader.load(clazz)) {
            if (filter == null || filter.test(extension)) {
                extensions.add(extension);
            }
        }
        return new HRPluginProxy<>(defaultImpl, extensions);
    }
}
