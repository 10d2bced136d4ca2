package kd.hr.hom.api;

import java.util.Map;

/**
 * 方案中心-单据页面引导服务
 */
public interface IShowFormService {

    /**
     * 根据操作标识构建弹出页面的参数
     *
     * @param entityNum 实体标识
     * @param opNum 操作标识
     * @param billId 单据id
     * @param params 其他参数
     * @return 结果，失败时含错误信息，成功时含页面参数
     */
    Map<String, Object> getShowParameterByOp(String entityNum, String opNum, Long billId, Map<String, Object> params);
}
