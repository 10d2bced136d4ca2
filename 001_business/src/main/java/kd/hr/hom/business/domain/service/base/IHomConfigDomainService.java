package kd.hr.hom.business.domain.service.base;

import java.util.Set;

import kd.bos.form.IFormView;

/**
 * 入职参数配置（hom 配置表）读取服务
 */
public interface IHomConfigDomainService {

    /**
     * @param configKey 配置业务标识
     * @return 配置值，未配置时为 null
     */
    String getConfig(String configKey);

    /**
     * 先取页面缓存，未缓存时读配置并放入页面缓存
     *
     * @param view 页面，可为 null（不缓存）
     * @param cacheKey 页面缓存键
     * @param configKey 配置业务标识
     */
    String getConfig(IFormView view, String cacheKey, String configKey);

    /**
     * @return 逗号分隔的配置值集合
     */
    Set<String> getConfigOfSet(String configKey);

    /**
     * 同 {@link #getConfig(IFormView, String, String)}，结果按逗号拆为集合
     */
    Set<String> getConfigSet(IFormView view, String cacheKey, String configKey);
}
