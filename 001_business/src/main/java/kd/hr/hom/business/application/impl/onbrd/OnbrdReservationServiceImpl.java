/*
 * Lets a candidate book or cancel an onboarding reservation on an onboarding bill, reporting
 * problems through the form view's error notification and a boolean result. Both public entry
 * points first reload the bill and go on only when its enrollstatus equals the waiting-to-onboard
 * value. Booking runs inside a required transaction: it copies the chosen date and city onto the
 * bill, marks it waiting for check-in and saves it. When the org's reservationconfirm parameter is
 * off and the appointment task is processing, booking also consents that task outside the
 * transaction, and any failure marks the transaction for rollback. Cancelling clears the
 * reservation fields and saves them, with no transaction block and no notice.
 */
package kd.hr.hom.business.application.impl.onbrd;

import com.google.common.collect.ImmutableList;

import java.util.Date;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdReservationService;
import kd.hr.hom.business.application.utils.HomAppConfigUtil;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.business.domain.service.common.ISendMessageService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.ActivityStatusEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.PreEnrollStatusEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;

/**
* 描述: 办理入职业务服务实现类
*/
public class OnbrdReservationServiceImpl implements IOnbrdReservationService {

    private static final Log LOGGER = LogFactory.getLog(OnbrdReservationServiceImpl.class);
    /**
     * Fields loaded for booking and cancelling: the date, city and status fields are overwritten,
     * org.id drives the parameter lookup and handler is read for the task step.
     */
    private static final String PROPERTIES = "id,preenrollstatus,preeneffectdate,preenonbrdtcity,checkinstatus,effectdate,onbrdtcity,validuntil,org,handler";


    @Override
    public boolean doReservation(IFormView formView, Long onbrdBillId, Date preEffectDate, DynamicObject preOnbrdCity) {
        // Any status other than waiting-to-onboard leaves the bill untouched, shows the generic
        // error and falls through to return false.
        if (checkBeforeReservation(onbrdBillId)) {
            return doSomethingsWithReservation(formView, onbrdBillId, preEffectDate, preOnbrdCity);
        } else {
            // 返回相应提示
            LOGGER.info("OnbrdReservationServiceImpl_doReservation_check_error");
            formView.showErrorNotification(ResManager.loadKDString("入职状态已变更，无法操作，请联系您的专属HR服务人员",
                "OnbrdReservationServiceImpl_0", "hr-hom-business"));
        }

        return false;
    }
    /**
     * 取消预约入职
     *
     * @param formView     页面视图
     * @param onbrdBillId  入职办理单 id
     */
    @Override
    public boolean cancelReservation(IFormView formView, Long onbrdBillId) {
        // Uses the same status gate and the same error resource key as booking, so both actions
        // refuse a bill that has left the waiting-to-onboard status.
        if (checkBeforeReservation(onbrdBillId)) {
            return doCancelWithReservation(formView, onbrdBillId);
        } else {
            formView.showErrorNotification(ResManager.loadKDString("入职状态已变更，无法操作，请联系您的专属HR服务人员",
                "OnbrdReservationServiceImpl_0", "hr-hom-business"));
        }
        return false;
    }

    /**
     * 预约前检查，包括入职状态等
     *
     * @param onbrdBillId 入职办理单 id
     */
    private boolean checkBeforeReservation(Long onbrdBillId) {
        // Only enrollstatus is needed for the decision; the fuller PROPERTIES list is loaded later
        // by the step that writes the bill.
        String properties = "id"
                + ',' + "enrollstatus"
                + ',' + "checkinstatus";
        QFilter qFilter = new QFilter("id", "=", onbrdBillId);
        IOnbrdBillDomainService onbrdBillDomainService = IOnbrdBillDomainService.getInstance();
        DynamicObject onbrdBill = onbrdBillDomainService.findOnbrdBill(properties, new QFilter[]{qFilter});
        String enrollStatus = onbrdBill.getString("enrollstatus");
        // Returns true only when the loaded enrollstatus matches WAIT_ONBRD's value; any other
        // value is logged and gives false.
        if (HRStringUtils.equals(OnbrdStatusEnum.WAIT_ONBRD.getValue(), enrollStatus)) {
            return true;
        } else {
            LOGGER.info("enrollStatus:{}", enrollStatus);
        }
        return false;
    }

    /**
     * 做预约后的相关逻辑
     * 1. 送消息给协同人
     * 2. 同意任务
     * 3. 更新业务数据信息
     */
    private boolean doSomethingsWithReservation(IFormView formView, Long onbrdBillId,
                                                Date preEffectDate, DynamicObject preOnbrdCity) {

        // 申明事务
        try (TXHandle txHandle = TX.required()) {
            // Cleared either by the caught exception or by a failed task result; a false value at
            // the end marks rollback and returns before the appointment notice is sent.
            boolean isSuccess = true;
            try {
                IOnbrdBillDomainService onbrdBillDomainService = IOnbrdBillDomainService.getInstance();
                QFilter qFilter = new QFilter("id", "=", onbrdBillId);
                DynamicObject onbrdBill = onbrdBillDomainService.findOnbrdBill(PROPERTIES, new QFilter[]{qFilter});
                // Nothing has been written yet at this point, so returning here leaves the
                // transaction with no changes to undo.
                if (HRObjectUtils.isEmpty(onbrdBill)) {
                    LOGGER.info("cannot find onbrdBill");
                    formView.showErrorNotification(ResManager.loadKDString("找不到数据，请联系管理员",
                        "OnbrdReservationServiceImpl_2", "hr-hom-business"));
                    return false;
                }
                // 读取参数，是否需要确认预约
                Object obj = HomAppConfigUtil.getHomAppParam("reservationconfirm", Long.valueOf(onbrdBill.getLong("org.id")));
                // A missing parameter counts as confirmation switched off.
                Boolean isOpen = obj == null ? Boolean.FALSE : (Boolean) obj;
                LOGGER.info("OnbrdReservationServiceImpl_doSomethingsWithReservation:{}", isOpen);

                // Captured before setInfo overwrites effectdate, so the candidate notice can be
                // given both the old and the new date.
                Date effectDateOld = onbrdBill.getDate("effectdate");
                setInfo(preEffectDate, preOnbrdCity, isOpen, onbrdBill);
                onbrdBillDomainService.setWaitCheckin(new DynamicObject[]{onbrdBill});
                onbrdBillDomainService.saveOnbrdBillInfo(onbrdBill);

                // With confirmation on, the bill waits for confirmation: the method returns true
                // from inside the block, so the task is not consented and no appointment notice is
                // sent.
                if (isOpen) {
                    return true;
                }

                String taskStatus = IOnbrdCommonAppService.getInstance().getActTaskStatus(onbrdBillId, ActivityNumberEnum.APPOINTMENT.getId());
                LOGGER.info("onbrdBillId:{}, taskStatus:{}", onbrdBillId.toString(), taskStatus);
                // The task is consented only while the appointment activity is processing; any
                // other task status skips it and the booking still counts as a success.
                if (HRStringUtils.equals(taskStatus, ActivityStatusEnum.PROCESSING.getValue())) {
                    DynamicObject handler = onbrdBill.getDynamicObject("handler");
                    Tuple<Boolean, String> executeResult = executeActivityTask(onbrdBillId, preEffectDate, effectDateOld, handler);
                    isSuccess = executeResult.item1;
                    if (!isSuccess) {
                        formView.showErrorNotification(executeResult.item2);
                    }
                }
            } catch (Exception throwable) {
                // Rolls back the bill save made above and shows the exception's message to the
                // user.
                txHandle.markRollback();
                LOGGER.error(throwable);
                formView.showErrorNotification(throwable.getMessage());
                isSuccess = false;
            }
            // Covers a failed task result, undoing the earlier bill save the same way an exception
            // does.
            if (!isSuccess) {
                txHandle.markRollback();
                return false;
            }
        }
        //事务执行完，触发消息
        ServiceFactory.getService(ISendMessageService.class).sendMessage(ImmutableList.of(onbrdBillId), RuleEngineSceneNumberEnum.NOTICE_APPOINTMENT);
        // Reached only on the path where confirmation is off and nothing failed, after the
        // transaction block has closed.
        return true;
    }


    /**
     * The pre-enrollment copies and the live effectdate and onbrdtcity all get the same chosen
     * date and city id; preOnbrdCity must be non-null because its id is read twice.
     */
    private void setInfo(Date preEffectDate, DynamicObject preOnbrdCity, Boolean isOpen, DynamicObject onbrdBill) {
        // 开启预约确认时为待确认预约，否则为已预约
        onbrdBill.set("preenrollstatus",
            isOpen ? PreEnrollStatusEnum.WAIT_CONFIRM_RESERVATION.getValue() : PreEnrollStatusEnum.HAS_RESERVATION.getValue());
        onbrdBill.set("preeneffectdate", preEffectDate);
        onbrdBill.set("preenonbrdtcity", preOnbrdCity.getLong("id"));
        onbrdBill.set("effectdate", preEffectDate);
        onbrdBill.set("onbrdtcity", preOnbrdCity.getLong("id"));
    }

    /**
     * 执行同意当前任务的系列操作
     * 1. 同意任务
     * 2. 资料收集，给协同人发消息
     */
    private Tuple<Boolean, String> executeActivityTask(Long onbrdBillId, Date preEffectDate, Date effectDateOld, DynamicObject handler) {
        // 申明非事务
        try (TXHandle txHandle = TX.notSupported("executeActivityTask")) {
            // Runs in a non-transactional scope, so a rollback the caller marks after a failed
            // consent does not cover the candidate notice or the consent call.
            LOGGER.info("not Tx, executeActivityTask");
            ICollectService collectService = ServiceFactory.getService(ICollectService.class);
            collectService.sendNoticeCandidate(onbrdBillId, preEffectDate, effectDateOld);

            // Consents the appointment activity for this one bill only.
            OperationResult operationResult = IActivityDomainService.getInstance().batchConsentTask(ImmutableList.of(onbrdBillId), ActivityNumberEnum.APPOINTMENT);
            boolean isSuccess = operationResult.isSuccess();
            String errorInfo = null;
            if (!isSuccess) {
                // Only the first error entry is reported; its message is used, or its error code
                // when the message is empty.
                OperateErrorInfo operateErrorInfo = (OperateErrorInfo) operationResult.getAllErrorOrValidateInfo().get(0);
                errorInfo = HRStringUtils.isEmpty(operateErrorInfo.getMessage()) ? operateErrorInfo.getErrorCode() : operateErrorInfo.getMessage();
                LOGGER.info(errorInfo);
            }
            // item1 is the success flag and item2 the error text, which stays null on success.
            return Tuple.create(isSuccess, errorInfo);
        }
    }



    /**
     * 取消预约
     */
    private boolean doCancelWithReservation(IFormView formView, Long onbrdBillId) {
        // Resets the pre-enrollment status to WAIT_RESERVATION, nulls both dates and sets both
        // city references to 0L; unlike booking, setWaitCheckin is not applied here.
        IOnbrdBillDomainService onbrdBillDomainService = IOnbrdBillDomainService.getInstance();
        QFilter qFilter = new QFilter("id", "=", onbrdBillId);
        // 更新前置数据
        DynamicObject onbrdBill = onbrdBillDomainService.findOnbrdBill(PROPERTIES, new QFilter[]{qFilter});

        if (HRObjectUtils.isEmpty(onbrdBill)) {
            LOGGER.info("cannot find onbrdBill");
            formView.showErrorNotification(ResManager.loadKDString("找不到数据，请联系管理员",
                "OnbrdReservationServiceImpl_2", "hr-hom-business"));
            return false;
        }
        onbrdBill.set("preenrollstatus", PreEnrollStatusEnum.WAIT_RESERVATION.getValue());
        onbrdBill.set("preeneffectdate", null);
        onbrdBill.set("preenonbrdtcity", 0L);

        onbrdBill.set("effectdate", null);
        onbrdBill.set("onbrdtcity", 0L);

        onbrdBillDomainService.saveOnbrdBillInfo(onbrdBill);
        return true;
    }
}
