/*
 * Reads onboarding parameters by business key through the repository and falls back to the
 * caller's default when the stored value is empty.
 */
package kd.hr.hom.business.domain.service.impl.common;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.domain.repository.common.HomConfigRepository;
import kd.hr.hom.business.domain.service.common.IHomConfigService;

/**
 * 入职参数读取服务：读入职参数配置（hom_config），未配置时取调用方给的默认值
 */
public class HomConfigServiceImpl implements IHomConfigService {

    @Override
    public String getConfVal(String key, String defaultValue) {
        String value = HomConfigRepository.queryValueByBusinessKey(key);
        return HRStringUtils.isEmpty(value) ? defaultValue : value;
    }

    @Override
    public List<String> getConfValList(String key, String defaultValue) {
        List<String> values = new ArrayList<>();
        // The default also goes through the splitting, so a default of "a, b,,c" yields [a, b, c]:
        // each part is trimmed and blank parts are dropped. An empty value gives an empty list,
        // never null.
        String confVal = getConfVal(key, defaultValue);
        if (HRStringUtils.isEmpty(confVal)) {
            return values;
        }
        for (String value : confVal.split(",")) {
            if (HRStringUtils.isNotEmpty(value.trim())) {
                values.add(value.trim());
            }
        }
        return values;
    }
}
