package kd.hr.hom.api.onboard;

import java.util.Map;

import kd.bos.dataentity.OperateOption;

/**
 * 入职活动共享服务
 */
public interface IShareService {

    /**
     * 根据活动获取按钮视图
     *
     * @param params 活动参数
     * @return 按钮视图数据
     */
    Map<String, Object> getButtonViewByActivityId(Map<String, Object> params);

    /**
     * 在指定页面上执行操作
     *
     * @param pageId 页面id
     * @param opkey 操作标识
     * @param operateOption 操作参数，可为空
     * @return operationResult:操作结果; acts:客户端指令
     */
    Map<String, Object> invokeOperation(String pageId, String opkey, OperateOption operateOption);
}
