/*
 * Declares the steps of starting the onboarding process over a batch of bills: validation and plan
 * matching each yield one optional message per Long key, and sending to the workflow yields a
 * String per bill id.
 */
package kd.hr.hom.business.domain.service.onbrd;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 启动入职流程服务
 */
public interface IOnbrdStartUpProcessService {

    Map<Long, Optional<String>> validateData(DynamicObject[] onbrdBills);

    Map<Long, Optional<String>> matchOnbrdActivityPlan(DynamicObject[] onbrdBills);

    Map<Long, String> sendOnbrdActivityPlanIdToWorkflow(List<Long> onbrdBillIds);

    List<DynamicObject> validateStartUpData(DynamicObject[] onbrdBills,
        List<Tuple<DynamicObject, String>> errorBillList);
}
