/*
 * Keeps per-user state for a multi-entity import in a shared application cache. Each value is
 * stored as JSON text under a key prefixed with the current user id. The put methods read the
 * current value, merge in the new data and write the whole value back. They are synchronized on
 * the service instance, so concurrent puts through one instance do not drop each other's updates.
 * When nothing is cached, the getters return an empty mutable collection that callers can add to
 * directly.
 */
package kd.hr.hom.business.application.impl.rule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;
import kd.hr.hom.business.application.rule.IOnbrdImportCacheService;

/**
 * 多实体导入过程中的缓存，按当前用户保存在应用缓存中（JSON 文本）
 */
public class OnbrdImportCacheService implements IOnbrdImportCacheService {

    /**
     * This cache region is shared by all users; userKey keeps each user's entries apart.
     */
    private static final IHRAppCache CACHE = HRAppCache.get("hom_onbrdmultiimport");

    private static final String ENTITY_ONBRD_BILL = "hom_personwaitstart";

    private static final String KEY_NEW_CANDIDATE = "newcandidate";

    private static final String KEY_PASSED_RELATION = "passedrelation";

    /**
     * Prefix for the per-entity maps from row to candidate; the entity code is appended to it.
     */
    private static final String KEY_RELATION = "relation_";

    @Override
    public synchronized void putNewCandidateIdsToCache(Collection<Long> candidateIds) {
        // A LinkedHashSet keeps insertion order and drops repeats. For example, cached [1, 2] plus
        // [2, 3] is stored as [1, 2, 3].
        Set<Long> ids = new LinkedHashSet<>(getCurrentNewCandidateIds());
        ids.addAll(candidateIds);
        put(KEY_NEW_CANDIDATE, ids);
    }

    @Override
    public List<Long> getCurrentNewCandidateIds() {
        List<Long> ids = get(KEY_NEW_CANDIDATE, new TypeReference<List<Long>>() {
        });
        return ids == null ? new ArrayList<>(0) : ids;
    }

    /**
     * 未被记录错误的行为初步校验通过的行
     */
    @Override
    public synchronized void putWrapPassedRelationInfoToCache(List<ImportBillData> onbrdBillRowdatas,
        ImportLogger importLogger) {
        Map<String, Integer> relationInfos = getWrapPassedRelationInfos();
        if (onbrdBillRowdatas != null) {
            // Rows that already have an entry in the logger's cache count as failed and are left
            // out. Without a logger, every row is taken.
            Set<Integer> errorRows = importLogger == null ? null : importLogger.getLogCache().keySet();
            for (ImportBillData rowdata : onbrdBillRowdatas) {
                int rowNum = rowdata.getStartIndex();
                if (errorRows != null && errorRows.contains(rowNum)) {
                    continue;
                }
                // The candidate number is read from data.hom_personwaitstart.candidate.number in
                // the row JSON. A missing bill or candidate part, or an empty number, skips the
                // row.
                JSONObject onbrdBillJson = rowdata.getData().getJSONObject("data").getJSONObject(ENTITY_ONBRD_BILL);
                JSONObject candidateJson = onbrdBillJson == null ? null : onbrdBillJson.getJSONObject("candidate");
                String candidateNum = candidateJson == null ? null : candidateJson.getString("number");
                if (HRStringUtils.isNotEmpty(candidateNum)) {
                    // Entries are keyed by candidate number, so a later row with the same number
                    // replaces the earlier row index.
                    relationInfos.put(candidateNum, rowNum);
                }
            }
        }
        put(KEY_PASSED_RELATION, relationInfos);
    }

    @Override
    public Map<String, Integer> getWrapPassedRelationInfos() {
        Map<String, Integer> relationInfos = get(KEY_PASSED_RELATION, new TypeReference<Map<String, Integer>>() {
        });
        return relationInfos == null ? new HashMap<>(0) : relationInfos;
    }

    @Override
    public synchronized void putRelationInfosToCache(List<MultiEntityRowData> rowDataList, String entityName) {
        Map<Integer, Long> relationInfos = getRelationInfosFromCache(entityName);
        if (rowDataList != null) {
            for (MultiEntityRowData rowData : rowDataList) {
                // Each row number maps to a candidate id for this entity; if a row number appears
                // again, its earlier entry is overwritten.
                relationInfos.put(rowData.getRownum(), rowData.getOpEntity().getLong("candidate.id"));
            }
        }
        put(KEY_RELATION + entityName, relationInfos);
    }

    @Override
    public Map<Integer, Long> getRelationInfosFromCache(String entityName) {
        Map<Integer, Long> relationInfos = get(KEY_RELATION + entityName, new TypeReference<Map<Integer, Long>>() {
        });
        return relationInfos == null ? new HashMap<>(0) : relationInfos;
    }

    private static void put(String key, Object value) {
        CACHE.put(userKey(key), JSON.toJSONString(value));
    }

    private static <T> T get(String key, TypeReference<T> type) {
        // If nothing is stored, or the stored value is an empty string, the result is null, and
        // the public getters turn that into an empty collection.
        String value = CACHE.get(userKey(key), String.class);
        return HRStringUtils.isEmpty(value) ? null : JSON.parseObject(value, type);
    }

    private static String userKey(String key) {
        // For example, user 42 with key "newcandidate" gives "42_newcandidate".
        return RequestContext.get().getCurrUserId() + "_" + key;
    }
}
