/*
 * Keeps per-record locks in an in-memory map keyed by entity number and data id. Each lock is
 * owned by the user who first acquired it and is made of one or more holds. The methods that read
 * or change the map (require, release and releaseLock) are synchronized on this instance, so each
 * check and its update happen together. Acquiring always ends in require, which either adds a hold
 * or refuses. Releasing by operation key or by page removes the matching holds and drops the lock
 * once none remain. groupId is accepted but plays no part in locking.
 */
package kd.hr.hom.business.domain.service.impl.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hom.business.domain.service.common.IHomDataMutexService;

/**
 * 数据互斥锁服务
 * <p>
 * 一条数据（实体编码 + 数据id）同时只能被一个用户锁定。锁由若干次加锁组成，每次加锁记下操作标识和加锁页面：
 * 非严格互斥时，锁的持有人可以再次加锁（如同一单据的多个子页面）；严格互斥时，数据已被锁定（包括被自己锁定）就加锁失败。
 * 按操作标识释放时去掉该操作的全部加锁，按页面释放时去掉该页面的全部加锁，没有加锁时数据解锁。
 * 互斥组不细分锁：不论操作属于哪个互斥组，锁住的都是整条数据。锁保存在内存中，由本服务的唯一实例持有。
 */
public class HomDataMutexServiceImpl implements IHomDataMutexService {

    private static final Log LOGGER = LogFactory.getLog(HomDataMutexServiceImpl.class);

    /**
     * 实体编码 + 数据id -> 锁
     */
    private final Map<String, DataLock> locks = new HashMap<>(16);

    @Override
    public Map<Long, Boolean> batchRequire(List<Long> ids, String entityNumber, String operationKey) {
        return batchRequire(ids, entityNumber, operationKey, false);
    }

    @Override
    public Map<Long, Boolean> batchRequire(List<Long> ids, String entityNumber, String operationKey,
        boolean isStrict) {
        // Each id is tried on its own, so a batch can partly succeed. For example, ids [1, 2]
        // where 2 is held by another user give {1=true, 2=false}, and id 1 stays locked. Result
        // order follows ids.
        Map<Long, Boolean> result = new LinkedHashMap<>(ids == null ? 0 : ids.size());
        if (ids == null) {
            return result;
        }
        for (Long id : ids) {
            // Batch locks carry no page id, so releaseLock by view never frees them; only release
            // by operation key does.
            result.put(id, require(String.valueOf(id), entityNumber, null, operationKey, isStrict));
        }
        return result;
    }

    @Override
    public void batchRelease(List<Long> ids, String entityNumber, String operationKey) {
        if (ids == null) {
            return;
        }
        for (Long id : ids) {
            release(String.valueOf(id), entityNumber, operationKey);
        }
    }

    @Override
    public boolean requireLock(String dataId, String entityNumber, IFormView view, String operationKey,
        boolean isStrict, String groupId) {
        // A null view gives a hold with no page id.
        return require(dataId, entityNumber, view == null ? null : view.getPageId(), operationKey, isStrict);
    }

    @Override
    public synchronized boolean release(String dataId, String entityNumber, String operationKey) {
        String key = lockKey(entityNumber, dataId);
        DataLock lock = locks.get(key);
        // Only the lock's owner can release. Another user, or a key with no lock, gets false and
        // nothing changes.
        if (lock == null || lock.userId != currentUserId()) {
            return false;
        }
        // Removes every hold with that operation key, including holds added from different pages.
        // A null key matches holds that were made with a null key.
        boolean released = lock.holds.removeIf(hold -> Objects.equals(hold.operationKey, operationKey));
        // An emptied lock is removed, so the next require from any user starts fresh.
        if (lock.holds.isEmpty()) {
            locks.remove(key);
        }
        LOGGER.info("release " + key + " " + operationKey + ": " + released);
        return released;
    }

    @Override
    public synchronized boolean releaseLock(IFormView view) {
        // Unlike release, this path does not check the current user: any hold made from this page
        // is removed, whoever owns the lock.
        if (view == null || view.getPageId() == null) {
            return false;
        }
        String pageId = view.getPageId();
        boolean released = false;
        Iterator<Map.Entry<String, DataLock>> iterator = locks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DataLock> entry = iterator.next();
            if (entry.getValue().holds.removeIf(hold -> pageId.equals(hold.pageId))) {
                released = true;
                LOGGER.info("release " + entry.getKey() + " held by page " + pageId);
            }
            // Checked for every entry, not only the changed ones, so no empty lock is left behind.
            if (entry.getValue().holds.isEmpty()) {
                iterator.remove();
            }
        }
        return released;
    }

    private synchronized boolean require(String dataId, String entityNumber, String pageId, String operationKey,
        boolean isStrict) {
        String key = lockKey(entityNumber, dataId);
        long userId = currentUserId();
        DataLock lock = locks.get(key);
        // Refusal cases: strict mode refuses whenever any lock exists, even the caller's own,
        // while non-strict mode refuses only a different owner. For example, user 7 holding a lock
        // can add a second hold non-strictly but gets false strictly.
        if (lock != null && (isStrict || lock.userId != userId)) {
            LOGGER.info("require " + key + " " + operationKey + " refused: locked by user " + lock.userId);
            return false;
        }
        if (lock == null) {
            lock = new DataLock(userId);
            locks.put(key, lock);
        }
        // Holds are not de-duplicated: requiring twice with the same operation key adds two holds,
        // and one release by that key removes both.
        lock.holds.add(new Hold(operationKey, pageId));
        LOGGER.info("require " + key + " " + operationKey + " by user " + userId);
        return true;
    }

    private static String lockKey(String entityNumber, String dataId) {
        return entityNumber + '#' + dataId;
    }

    private static long currentUserId() {
        // Ownership is the user id of the current request context.
        return RequestContext.get().getCurrUserId();
    }

    /**
     * 一条数据的锁：持有人和各次加锁
     */
    private static class DataLock {

        private final long userId;

        private final List<Hold> holds = new ArrayList<>(2);

        DataLock(long userId) {
            this.userId = userId;
        }
    }

    /**
     * 一次加锁：操作标识、加锁页面（可为空）
     */
    private static class Hold {

        private final String operationKey;

        private final String pageId;

        Hold(String operationKey, String pageId) {
            this.operationKey = operationKey;
            this.pageId = pageId;
        }
    }
}
