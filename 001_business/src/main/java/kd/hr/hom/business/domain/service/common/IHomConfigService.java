package kd.hr.hom.business.domain.service.common;

import java.util.List;

/**
 * 入职参数读取服务
 */
public interface IHomConfigService {

    /**
     * @return 配置值，未配置时为 defaultValue
     */
    String getConfVal(String key, String defaultValue);

    /**
     * @return 逗号分隔的配置值列表，未配置时按 defaultValue 拆分
     */
    List<String> getConfValList(String key, String defaultValue);
}
