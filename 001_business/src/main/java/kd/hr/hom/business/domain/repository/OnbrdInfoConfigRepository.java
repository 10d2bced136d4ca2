/*
 * Singleton that reads onboarding person-info page configurations (hom_peronbrdinfoconf). Both
 * lookups pass an empty field list to HomCommonRepository, which selects its full-load branch.
 */
package kd.hr.hom.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;

/**
 * 入职人员信息页面配置仓储（候选人扩展信息的展示、编辑页面）
 */
public class OnbrdInfoConfigRepository {

    private static final String ENTITY_ONBRD_INFO_CONFIG = "hom_peronbrdinfoconf";

    private static final OnbrdInfoConfigRepository INSTANCE = new OnbrdInfoConfigRepository();

    private OnbrdInfoConfigRepository() {
    }

    public static OnbrdInfoConfigRepository getInstance() {
        return INSTANCE;
    }

    /**
     * @return 全部配置
     */
    public DynamicObject[] getAllConfigs() {
        return HomCommonRepository.queryDynamicObjects(ENTITY_ONBRD_INFO_CONFIG, "");
    }

    /**
     * @return 配置，不存在时为 null
     */
    public DynamicObject getConfigsById(Long configId) {
        // A null configId returns null without querying.
        return HomCommonRepository.queryDynamicObjectByPk(ENTITY_ONBRD_INFO_CONFIG, "", configId);
    }
}
