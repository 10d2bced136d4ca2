/*
 * Declares data mutex locks keyed by entity number and operation key. Batch acquire returns
 * success per id. Single acquire is bound to a form view, with a strictness flag and a mutex
 * group. The release methods take the same entity number and operation key as the acquires, except
 * releaseLock, which works from the view alone.
 */
package kd.hr.hom.business.domain.service.common;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * 数据互斥锁服务
 */
public interface IHomDataMutexService {

    static IHomDataMutexService getInstance() {
        return ServiceFactory.getService(IHomDataMutexService.class);
    }

    /**
     * @return 每个id是否加锁成功
     */
    Map<Long, Boolean> batchRequire(List<Long> ids, String entityNumber, String operationKey);

    /**
     * @param isStrict 是否严格互斥
     * @return 每个id是否加锁成功
     */
    Map<Long, Boolean> batchRequire(List<Long> ids, String entityNumber, String operationKey, boolean isStrict);

    /**
     * Returns nothing, unlike batchRequire, which reports per-id results.
     */
    void batchRelease(List<Long> ids, String entityNumber, String operationKey);

    /**
     * @param isStrict 是否严格互斥
     * @param groupId 互斥组
     * @return 是否加锁成功
     */
    boolean requireLock(String dataId, String entityNumber, IFormView view, String operationKey, boolean isStrict,
        String groupId);

    /**
     * Takes the id as a String, as requireLock does, whereas the batch methods take Long ids.
     */
    boolean release(String dataId, String entityNumber, String operationKey);

    /**
     * 释放页面持有的锁
     */
    boolean releaseLock(IFormView view);
}
