/*
 * Domain contract for onboarding activities. It covers querying and updating overview records,
 * consenting to or terminating activity tasks and flows in bulk, handling workflow-triggered
 * activity data, and checking a bill's audit flow. The implementation comes from ServiceFactory
 * through getInstance.
 */
package kd.hr.hom.business.domain.service.activity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.common.enums.ActivityNumberEnum;

/**
 * 入职活动领域服务：活动总览、活动任务的同意与终止、流程触发活动
 */
public interface IActivityDomainService {

    static IActivityDomainService getInstance() {
        return ServiceFactory.getService(IActivityDomainService.class);
    }

    DynamicObject findActivityInfo(String selectProperties, QFilter qFilter);

    /**
     * The three overloads of batchConsentTask identify the activity by a number string, by an
     * ActivityNumberEnum value or by an instance id.
     */
    OperationResult batchConsentTask(List<Long> ids, String number);

    OperationResult batchConsentTask(List<Long> ids, ActivityNumberEnum activityNumberEnum);

    OperationResult batchConsentTask(List<Long> ids, long instanceId);

    OperationResult batchTerminateTask(List<Long> ids);

    void batchTerminateFlow(List<Long> ids);

    void updateOne(DynamicObject dynamicObject);

    DynamicObject[] findActivityInfos(String selectProperties, QFilter qFilter);

    void workflowToDealActivityData(Map<String, String> map, QFilter onbrdFilter);

    void dealHcdmActivity(Long onBrdId, Long activityId, Long activityInsId, int sla);

    String buildHandlerUrl(DynamicObject activityDetailDy, Long onbrdBillId);

    boolean isHasAuditFlow(DynamicObject bill);

    boolean isAuditNodeAllComplete(DynamicObject bill);

    List<Long> findWorkTableOnbrd(String enrollstatus, List<Long> adminorgids, List<Long> hrbuids);

    OperationResult autoConsentTask(Long onBrdId, Long instanceId, ActivityNumberEnum activityNumberEnum);

    Map<Long, List<Long>> getActivityHandlerMap(List<Long> onbrdIds, ActivityNumberEnum activityEnum);
}
