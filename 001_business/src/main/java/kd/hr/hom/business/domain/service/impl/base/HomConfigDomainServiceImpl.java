/*
 * Reads hom_config values by business key, optionally through the form's page cache, and splits
 * comma-separated values into ordered sets. The view-based overloads read directly when the view
 * or cache key is missing.
 */
package kd.hr.hom.business.domain.service.impl.base;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.domain.repository.common.HomConfigRepository;
import kd.hr.hom.business.domain.service.base.IHomConfigDomainService;

/**
 * 入职参数配置（hom_config）读取服务，可借页面缓存避免同一页面重复读取
 */
public class HomConfigDomainServiceImpl implements IHomConfigDomainService {

    @Override
    public String getConfig(String configKey) {
        return HomConfigRepository.queryValueByBusinessKey(configKey);
    }

    @Override
    public String getConfig(IFormView view, String cacheKey, String configKey) {
        if (view == null || HRStringUtils.isEmpty(cacheKey)) {
            return getConfig(configKey);
        }
        IPageCache pageCache = view.getPageCache();
        String cached = pageCache.get(cacheKey);
        // A cached value is returned even when it is empty; a null result is never cached, so a
        // missing key is read again on every call.
        if (cached != null) {
            return cached;
        }
        String value = getConfig(configKey);
        if (value != null) {
            pageCache.put(cacheKey, value);
        }
        return value;
    }

    @Override
    public Set<String> getConfigOfSet(String configKey) {
        return split(getConfig(configKey));
    }

    @Override
    public Set<String> getConfigSet(IFormView view, String cacheKey, String configKey) {
        return split(getConfig(view, cacheKey, configKey));
    }

    /**
     * Trims each comma-separated item, drops blanks and duplicates and keeps first-seen order; for
     * example, " a, b,,a" gives [a, b], and null or empty input gives an empty set.
     */
    private static Set<String> split(String value) {
        Set<String> values = new LinkedHashSet<>();
        if (HRStringUtils.isEmpty(value)) {
            return values;
        }
        for (String item : value.split(",")) {
            if (HRStringUtils.isNotEmpty(item.trim())) {
                values.add(item.trim());
            }
        }
        return values;
    }
}
