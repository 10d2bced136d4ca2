package kd.sdk.hr.hom.business.onbrd;

import java.util.List;

/**
 * 共享任务扩展：入职单确认入职、终止后处理共享服务中心的任务
 */
public interface IShareTaskService {

    /**
     * @param operate 操作（如 breakup）
     * @param entityNumber 实体标识
     * @param billIds 单据id
     */
    default void dealShareTask(String operate, String entityNumber, List<Long> billIds) {
    }
}
