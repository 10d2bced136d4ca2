/*
 * Declares a cache shared across the sheets of one multi-entity import. It holds the new candidate
 * ids, a candidate-number to row-number map for onboarding-sheet rows, and per-entity
 * row-to-candidate maps keyed by entity name. Each getter reads what the matching put stored, so
 * the put has to come first.
 */
package kd.hr.hom.business.application.rule;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;
import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * 多实体导入过程中的缓存：本次新建的候选人、各sheet页行与候选人的关系
 */
public interface IOnbrdImportCacheService {

    /**
     * Resolved through ServiceFactory like the other services.
     */
    static IOnbrdImportCacheService getInstance() {
        return ServiceFactory.getService(IOnbrdImportCacheService.class);
    }

    /**
     * 记录本次导入新建的候选人
     */
    void putNewCandidateIdsToCache(Collection<Long> candidateIds);

    /**
     * @return 本次导入新建的候选人
     */
    List<Long> getCurrentNewCandidateIds();

    /**
     * 记录入职单sheet页中初步校验通过的行：候选人编号 -> 行号
     */
    void putWrapPassedRelationInfoToCache(List<ImportBillData> onbrdBillRowdatas, ImportLogger importLogger);

    /**
     * @return 候选人编号 -> 入职单sheet页的行号
     */
    Map<String, Integer> getWrapPassedRelationInfos();

    /**
     * 记录sheet页的行与候选人的关系
     */
    void putRelationInfosToCache(List<MultiEntityRowData> rowDataList, String entityName);

    /**
     * @return 行号 -> 候选人id
     */
    Map<Integer, Long> getRelationInfosFromCache(String entityName);
}
