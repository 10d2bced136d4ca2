/*
 * Declares the operations the hom module calls on the hrcs side: moving, assigning, approving,
 * terminating and revoking workflow tasks, reading activity schemes, activity instances and tips,
 * and resolving permission orgs, permission items and dimension values. Callers get an
 * implementation through getInstance, which asks ServiceFactory for whatever is registered under
 * this interface, so no implementing class is named here.
 */
package kd.hr.hom.business.application.hrcs;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.common.entity.DimValueResultDTO;

/**
 * @description hom调用hrcs应用接口
 */
public interface IHomToHrcsAppService {

    /**
     * Holds no reference of its own; each call goes to ServiceFactory.getService with this
     * interface's class object.
     */
    public static IHomToHrcsAppService getInstance() {

        return ServiceFactory.getService(IHomToHrcsAppService.class);
    }
    /**
     * 转移待办任务处理
     *
     * @param taskIds 任务id
     * @param toUserId 要转移到的用户id
     * @param remark 备注
     */
    Tuple<Boolean,String> dealTransfer(List<Long> taskIds, Long toUserId, String remark);

    /**
     * Takes a list of target users where dealTransfer takes one, and returns the same
     * Tuple<Boolean, String> shape.
     */
    Tuple<Boolean, String> batchAssignTask(List<Long> taskIds, List<Long> toUserIds, String remark);

    /**
     * 批量撤销流程
     *
     * @param billNumbers 单据编号
     * @param userId 用户id
     */
    OperationResult batchRevocation(List<String> billNumbers, Long userId);

    DynamicObject getLatestActivityTask(Object id, Long suregistId);

    /**
     * Deprecated form without a user id; the overload below takes the acting user explicitly.
     */
    @Deprecated
    OperationResult batchConsentTask(List<Long> idList, String remark);

    OperationResult  batchConsentTask(List<Long> idList, Long userId, String remark);

    /**
     * 终止待办
     */
    OperationResult batchTerminateTask(List<Long> idList, String remark);

    /**
     * 填充hcmAdvent的流程信息
     */
    void initActivityInfo(List<Long> needEntryBoList,Map<Long,Long> featureMap , Map<Long,DynamicObjectCollection> hcmMap ,Map<Long,String> advMap);

    /**
     * 根据编码查询流程模板
     * @param billformId 单据编号
     * @param version 版本号
     */
   DynamicObject getActivitySchemeByNumberAndVersion(String billformId, String version,String ib_processinst);

    /**
     * 查询tip对象
     * @param tipId
     */
    DynamicObject getTipByHRCS(Long tipId);

    DynamicObject getActivityInsById(String entityNumber, Long advId);


    QFilter getDataResult(String formId, String string);

    HasPermOrgResult getAllPermOrgs(String userId, String constantFromKey);

    String  getPermPermitemId(String CommonEntryConst);


    Map<String, Object> getActivitySchemeFromWorkflow(DynamicObject processinstId,String action);

    public DimValueResultDTO getDimValueWithSub(String dimNumber, String dimValue);

    public Map<String, Object> terminateOrDeleteTask(List<Long> ids);

}
