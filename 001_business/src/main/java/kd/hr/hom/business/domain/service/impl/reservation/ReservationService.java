/*
 * Confirms or cancels reservations on onboarding bills through static methods. Both methods load
 * the bills by id through IOnbrdBillDomainService, change the pre-enrollment status and save. Both
 * return quietly when the id list is empty or no bill is found. Confirming also marks the bills as
 * waiting for check-in. After a successful save it queues two background jobs on a shared pool:
 * completing the appointment activity task and sending the appointment notice.
 */
package kd.hr.hom.business.domain.service.impl.reservation;

import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.common.ISendMessageService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.PreEnrollStatusEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;

public class ReservationService {

    private static final Log LOGGER = LogFactory.getLog(ReservationService.class);

    /**
     * One static pool is shared by every call, so background jobs from concurrent confirmations
     * run on the same threads.
     */
    private final static ThreadPool threadPool = ThreadPools.newCachedThreadPool("ReservationService#&&==", 5, 100);

    /**
     * 确定预约信息
     */
    public static void reservationConfirm(List<Long> idList) {
        // An empty id list returns before any query is run.
        if (CollectionUtils.isEmpty(idList)) {
            return;
        }
        QFilter idLongsFilter = new QFilter("id", QCP.in, idList);
        DynamicObject[] reservationObjs = IOnbrdBillDomainService.getInstance()
                .findOnbrdBills("preenrollstatus,preeneffectdate,preenonbrdtcity,"
                                + "effectdate,onbrdtcity,checkintype,nocheckintimes,"
                                + "ischeckinexception,exceptioncause,checkinstatus,"
                                + "preenonbrdtcity.id,enrollstatus",
                        new QFilter[]{idLongsFilter});

        if (HRArrayUtils.isEmpty(reservationObjs)) {
            return;
        }
        // The status is set in memory first, so the later save writes it together with the other
        // changes.
        Arrays.stream(reservationObjs).forEach(dy -> dy.set("preenrollstatus", PreEnrollStatusEnum.HAS_RESERVATION.getValue()));
        try {
            // This runs before the save, so the save writes the objects after this call has acted
            // on them.
            IOnbrdBillDomainService.getInstance().setWaitCheckin(reservationObjs);
            // The background jobs are queued only after the save returns without an exception.
            // They receive the original idList, including ids that matched no bill, and
            // RequestContext.get() so they run with the caller's context.
            IOnbrdBillDomainService.getInstance().saveOnbrdBillInfos(reservationObjs);

            // 预约更新任务处理
            threadPool.execute(() -> IActivityDomainService.getInstance()
                    .batchConsentTask(idList, ActivityNumberEnum.APPOINTMENT), RequestContext.get());

            // 发送预约确认通知：把当前流程中更新的入职单Id给到场景引擎
            threadPool.execute(() -> ServiceFactory.getService(ISendMessageService.class).sendMessage(idList,
                    RuleEngineSceneNumberEnum.NOTICE_APPOINTMENT), RequestContext.get());

        } catch (Exception exception) {
            // Catches failures from setting check-in, saving or queuing jobs. Runtime exceptions
            // are rethrown as they are and checked ones are wrapped. Errors raised inside the
            // background jobs do not reach this block.
            LOGGER.error("ReservationService_reservationConfirm:", exception);
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }
            throw new RuntimeException(exception);
        }
    }

    /**
     * 取消预约：预约状态重置为待预约，并清空生效日期与入职城市
     */
    public static void reservationCancel(List<Long> idList) {
        if (CollectionUtils.isEmpty(idList)) {
            return;
        }
        QFilter idLongsFilter = new QFilter("id", QCP.in, idList);
        DynamicObject[] reservationObjs = IOnbrdBillDomainService.getInstance()
                .findOnbrdBills("preenrollstatus,preeneffectdate,preenonbrdtcity,"
                                + "effectdate,onbrdtcity,checkintype,nocheckintimes,"
                                + "ischeckinexception,exceptioncause,checkinstatus,"
                                + "preenonbrdtcity.id,enrollstatus",
                        new QFilter[]{idLongsFilter});

        if (HRArrayUtils.isEmpty(reservationObjs)) {
            return;
        }
        // Clears both the actual and the pre-entry effective date and onboarding city, so a later
        // confirmation starts from empty values.
        Arrays.stream(reservationObjs).forEach(dy -> {
            dy.set("preenrollstatus", PreEnrollStatusEnum.WAIT_RESERVATION.getValue());
            dy.set("effectdate", null);
            dy.set("onbrdtcity", null);
            dy.set("preeneffectdate", null);
            dy.set("preenonbrdtcity", null);
        });
        // Unlike confirmation, cancelling sets no check-in state and queues no background work,
        // and save failures propagate without being logged here.
        IOnbrdBillDomainService.getInstance().saveOnbrdBillInfos(reservationObjs);
    }
}
