/*
 * Turns process activity triggers for an onboarding bill into business records. The collect,
 * approve and accept triggers all run through setCollectStatus: it finds the single collect record
 * for the bill (or builds one), writes one status field, saves it, and may then match a collect
 * template. The invite trigger reuses the bill's existing invite record or creates and saves a new
 * one. The appointment and check-in triggers reload the onboarding bill with only the fields they
 * need and fill a status only while it is empty. The collect and invite triggers return the record
 * id; the other two log and return when the bill is gone.
 */
package kd.hr.hom.business.domain.service.impl.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityManageService;
import kd.hr.hom.business.domain.service.collect.ICollectMatchTemplateService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.AcceptManageEnum;
import kd.hr.hom.common.enums.CheckinStatusEnum;
import kd.hr.hom.common.enums.CollectApproveStatusEnum;
import kd.hr.hom.common.enums.CollectManageStatusEnum;
import kd.hr.hom.common.enums.LoginStatusEnum;
import kd.hr.hom.common.enums.PreEnrollStatusEnum;
import kd.hr.hom.common.enums.SendStatusEnum;

/**
 * 活动管理服务：流程触发活动时生成或更新各活动的业务单据
 * <p>
 * 信息采集、信息审核、资料验收共用入职单的采集单（hom_collect，每张入职单一张），分别置采集、审核、验收状态；
 * 入职邀约生成邀约单（hom_invitesendbill）；预约报到、入职报到直接更新入职单的预约、报到状态。
 */
public class ActivityManageServiceImpl implements IActivityManageService {

    private static final Log LOGGER = LogFactory.getLog(ActivityManageServiceImpl.class);

    private static final String ENTITY_COLLECT = "hom_collect";

    private static final String ENTITY_INVITE = "hom_invitesendbill";

    /**
     * Initial templateresult written on a new collect record by getOrCreateCollect.
     */
    private static final String TEMPLATE_NONE = "0";

    /**
     * 入职单进入待预约
     */
    @Override
    public void triggerAppointmentManageActivity(DynamicObject onbrdBill, Long instanceId) {
        IOnbrdBillDomainService onbrdBillDomainService = IOnbrdBillDomainService.getInstance();
        // Reloads the bill by id with only preenrollstatus rather than saving the passed-in
        // object.
        DynamicObject bill = onbrdBillDomainService.findOnbrdBillById("preenrollstatus", onbrdBill.getLong("id"));
        if (bill == null) {
            LOGGER.info("triggerAppointmentManageActivity: onbrd bill not found " + onbrdBill.getLong("id"));
            return;
        }
        // Only an empty status is filled, so a repeated trigger does not reset a bill that has
        // already moved to another appointment state.
        if (HRStringUtils.isEmpty(bill.getString("preenrollstatus"))) {
            bill.set("preenrollstatus", PreEnrollStatusEnum.WAIT_RESERVATION.getValue());
            onbrdBillDomainService.saveOnbrdBillInfo(bill);
        }
        LOGGER.info("triggerAppointmentManageActivity onbrd:" + bill.getLong("id") + ", instance:" + instanceId);
    }

    /**
     * 采集单置为待提交，并按规则匹配采集方案
     */
    @Override
    public Long triggerCollectManageActivity(DynamicObject onbrdBill, Long instanceId) {
        // Passing always=true makes every collect trigger match the template again, even when a
        // collect plan is already set.
        return setCollectStatus(onbrdBill, instanceId, "collectstatus",
            CollectManageStatusEnum.SUBMIT.getStatus(), true,
            "triggerCollectManageActivity");
    }

    /**
     * 采集单置为待审核
     */
    @Override
    public Long triggerCollectApproveActivity(DynamicObject onbrdBill, Long instanceId) {
        // Passing always=false keeps an existing collectconfighis; the template is matched only
        // when none is set yet.
        return setCollectStatus(onbrdBill, instanceId, "approvestatus",
            CollectApproveStatusEnum.APPROVING.getStatus(), false,
            "triggerCollectApproveActivity");
    }

    /**
     * 采集单置为待验收
     */
    @Override
    public Long triggerAcceptManageActivity(DynamicObject onbrdBill, Long instanceId) {
        return setCollectStatus(onbrdBill, instanceId, "acceptstatus",
            AcceptManageEnum.ACCEPTMANAGEING.getStatus(), false,
            "triggerAcceptManageActivity");
    }

    /**
     * 入职单的采集单（没有时新建）置为该状态并保存，按规则匹配采集方案（always 见 matchTemplate）
     */
    private Long setCollectStatus(DynamicObject onbrdBill, Long instanceId, String statusField, String status,
                                  boolean always, String activity) {
        // The lookup uses the onboard field, so repeated triggers for one bill update the same
        // collect record rather than adding another.
        DynamicObject collect = getOrCreateCollect(onbrdBill);
        collect.set(statusField, status);
        // The record is saved before matching, because matchTemplate passes only the bill id and
        // collect id to the matcher.
        HomCommonRepository.saveOne(ENTITY_COLLECT, collect);
        matchTemplate(onbrdBill, collect, always);
        LOGGER.info(activity + " onbrd:" + onbrdBill.getLong("id") + ", collect:" + collect.getLong("id")
            + ", instance:" + instanceId);
        return collect.getLong("id");
    }

    /**
     * 生成待发送的入职邀约单，入职单已有邀约单时沿用
     */
    @Override
    public Long triggerInviteManageActivity(DynamicObject onbrdBill, Long instanceId) {
        long onbrdId = onbrdBill.getLong("id");
        // An existing invite is returned unchanged, and its send status, login status and reminder
        // count are left as they are.
        DynamicObject invite = HomCommonRepository.queryDynamicObject(ENTITY_INVITE, "",
            new QFilter("onbrd", "=", onbrdId));
        if (invite == null) {
            invite = new HRBaseServiceHelper(ENTITY_INVITE).generateEmptyDynamicObject();
            invite.set("onbrd", onbrdId);
            invite.set("org", onbrdBill.get("org"));
            invite.set("phone", onbrdBill.getString("phone"));
            invite.set("sendstatus", SendStatusEnum.WAIT_SEND.getValue());
            invite.set("loginstatus", LoginStatusEnum.NO_LOGIN.getValue());
            // A new invite starts with a reminder count of zero, not sent and not logged in.
            invite.set("remindnum", 0);
            HomCommonRepository.saveOne(ENTITY_INVITE, invite);
        }
        LOGGER.info("triggerInviteManageActivity onbrd:" + onbrdId + ", invite:" + invite.getLong("id")
            + ", instance:" + instanceId);
        return invite.getLong("id");
    }

    /**
     * 不需预约或已预约的入职单进入待报到；待预约的在预约确认时进入待报到
     */
    @Override
    public void triggerCheckInActivity(DynamicObject onbrdBill, Long instanceId) {
        IOnbrdBillDomainService onbrdBillDomainService = IOnbrdBillDomainService.getInstance();
        DynamicObject bill =
            onbrdBillDomainService.findOnbrdBillById("preenrollstatus,checkinstatus", onbrdBill.getLong("id"));
        if (bill == null) {
            LOGGER.info("triggerCheckInActivity: onbrd bill not found " + onbrdBill.getLong("id"));
            return;
        }
        String preEnrollStatus = bill.getString("preenrollstatus");
        // An empty preenrollstatus counts as reserved, and so does HAS_RESERVATION; for example, a
        // bill in WAIT_RESERVATION fails this test and gets no check-in status here.
        boolean reserved = HRStringUtils.isEmpty(preEnrollStatus)
            || PreEnrollStatusEnum.HAS_RESERVATION.getValue().equals(preEnrollStatus);
        // An existing checkinstatus is never overwritten; only an empty one becomes WAIT_CHECKIN.
        if (reserved && HRStringUtils.isEmpty(bill.getString("checkinstatus"))) {
            bill.set("checkinstatus", CheckinStatusEnum.WAIT_CHECKIN.getValue());
            onbrdBillDomainService.saveOnbrdBillInfo(bill);
        }
        LOGGER.info("triggerCheckInActivity onbrd:" + bill.getLong("id") + ", instance:" + instanceId);
    }

    /**
     * @return 入职单的采集单，没有时新建（未匹配采集方案、未发送通知）
     */
    private static DynamicObject getOrCreateCollect(DynamicObject onbrdBill) {
        long onbrdId = onbrdBill.getLong("id");
        DynamicObject collect = HomCommonRepository.queryDynamicObject(ENTITY_COLLECT, "",
            new QFilter("onboard", "=", onbrdId));
        if (collect != null) {
            return collect;
        }
        collect = new HRBaseServiceHelper(ENTITY_COLLECT).generateEmptyDynamicObject();
        collect.set("onboard", onbrdId);
        // A new record is not saved here; setCollectStatus saves it after setting the status.
        collect.set("templateresult", TEMPLATE_NONE);
        collect.set("sendtext", "0");
        return collect;
    }

    /**
     * 采集单还没有采集方案时（或 always 为 true 时）按规则匹配采集方案
     */
    private static void matchTemplate(DynamicObject onbrdBill, DynamicObject collect, boolean always) {
        // Returns early only when always is false and a collect plan history is already present;
        // for example, an approve trigger on an already matched collect record skips matching.
        if (!always && !HRObjectUtils.isEmpty(collect.get("collectconfighis"))) {
            return;
        }
        boolean matched = ServiceFactory.getService(ICollectMatchTemplateService.class)
            .matchCollectTemplate(onbrdBill.getLong("id"), collect.getLong("id"));
        // A failed match is only logged; the status saved earlier stays in place and the collect
        // id is still returned.
        if (!matched) {
            LOGGER.info("no collect template matched for onbrd " + onbrdBill.getLong("id"));
        }
    }
}
