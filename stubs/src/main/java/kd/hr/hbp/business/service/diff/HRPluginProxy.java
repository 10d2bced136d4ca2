// Stands in for the platform class kd.hr.hbp.business.service.diff.HRPluginProxy.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * 扩展点代理：有扩展实现时逐个调用扩展实现（替换默认实现），没有时调用默认实现（若有）
 */
public class HRPluginProxy<T> {

    private final T defaultImpl;

    private final List<T> extensions;

    HRPluginProxy(T defaultImpl, List<T> extensions) {
        this.defaultImpl = defaultImpl;
        this.extensions = extensions;
    }

    /**
     * @return 各个被调用实现的返回值；没有任何实现时为空列表
     */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T target : targets()) {
            results.add(call.apply(target));
        }
        return results;
    }

    /**
     * 与 callReplace 相同；没有任何实现时什么也不做
     */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        return callReplace(call);
    }

    private List<T> targets() {
        if (!extensions.isEmpty()) {
            return extensions;
        }
        List<T> targets = new ArrayList<>(1);
        if (defaultImpl != null) {
            targets.add(defaultImpl);
        }
        return targets;
    }
}
