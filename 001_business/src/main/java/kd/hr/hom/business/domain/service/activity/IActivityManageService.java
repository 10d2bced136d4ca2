/*
 * Contract for creating the business document behind each flow-triggered onboarding activity,
 * given the onboarding bill and the flow instance id. Four of the six triggers return the new
 * document's id; the appointment and check-in triggers return nothing.
 */
package kd.hr.hom.business.domain.service.activity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 活动管理服务：流程触发活动时生成各活动的业务单据
 */
public interface IActivityManageService {

    void triggerAppointmentManageActivity(DynamicObject onbrdBill, Long instanceId);

    /**
     * @return 生成的信息采集单id
     */
    Long triggerCollectManageActivity(DynamicObject onbrdBill, Long instanceId);

    /**
     * @return 生成的信息审核单id
     */
    Long triggerCollectApproveActivity(DynamicObject onbrdBill, Long instanceId);

    /**
     * @return 生成的资料验收单id
     */
    Long triggerAcceptManageActivity(DynamicObject onbrdBill, Long instanceId);

    /**
     * @return 生成的入职邀请单id
     */
    Long triggerInviteManageActivity(DynamicObject onbrdBill, Long instanceId);

    void triggerCheckInActivity(DynamicObject onbrdBill, Long instanceId);
}
