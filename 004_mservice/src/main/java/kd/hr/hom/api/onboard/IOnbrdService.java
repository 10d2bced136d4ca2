package kd.hr.hom.api.onboard;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 入职单对外服务
 */
public interface IOnbrdService {

    /**
     * 根据候选人id查询入职单
     */
    DynamicObject getOnbrdBillByCandidateId(Long candidateId);

    /**
     * 根据入职单id查询入职单的指定字段
     */
    DynamicObject getOnbrdBillById(String selectProperties, Long onbrdId);

    /**
     * 根据单据编号查询入职单
     */
    DynamicObject getOnbrdBillByBillNo(String billNo);

    /**
     * 创建入职单
     */
    Map<String, Object> createOnboardBill(Map<String, Object> requestMap);

    /**
     * 更新入职单状态
     */
    Map<String, Object> updateOnboardBillStatus(Long onbrdId, String status, String remark);

    /**
     * 校验人员能否再次入职
     *
     * @return 人员id -> 校验结果(JSON)
     */
    Map<Long, String> validAgainOnboards(List<Long> employeeIds);

    /**
     * 发起入职
     */
    OperationResult startOnboardBill(List<Long> onboardIds);

    /**
     * 根据入职单id查询视图类型、挂靠信息和用工组
     */
    Map<String, Object> getOnbrdBillById(Long id);
}
