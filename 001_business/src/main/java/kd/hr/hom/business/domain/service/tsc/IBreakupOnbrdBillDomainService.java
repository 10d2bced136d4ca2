/*
 * Declares both sides of ending onboarding from recruitment: sending a message for a list of
 * bills, and handling an OnbrdRespVal.
 */
package kd.hr.hom.business.domain.service.tsc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hom.common.entity.tsc.OnbrdRespVal;

/**
 * 招聘（tsc）终止入职的领域服务
 */
public interface IBreakupOnbrdBillDomainService {

    void sendBreakupOnbrdMsg(List<DynamicObject> onbrdBillList);

    void handleBreakupOnbrdMsg(OnbrdRespVal onbrdRespVal);
}
