/*
 * Resets onboarding bills that missed check-in. It loads every bill matching the caller's filter
 * with only the check-in fields, clears the appointment and check-in data, puts the bills back to
 * waiting for reservation, and saves them in one batch.
 */
package kd.hr.hom.business.domain.service.impl.checkin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hom.business.domain.service.checkin.IOnbrdCheckinDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.PreEnrollStatusEnum;

/**
 * 报到领域服务
 */
public class OnbrdCheckinDomainService implements IOnbrdCheckinDomainService {

    private static final Log LOGGER = LogFactory.getLog(OnbrdCheckinDomainService.class);

    private static final String CHECKIN_PROPERTIES = "preenrollstatus,preeneffectdate,preenonbrdtcity,"
        + "checkintype,nocheckintimes,ischeckinexception,exceptioncause,checkinstatus";

    /**
     * 确认未报到：清空预约与报到信息，预约状态重置为待预约，未报到次数加一
     */
    @Override
    public void overdueCheckin(QFilter filter) {
        IOnbrdBillDomainService onbrdBillDomainService = IOnbrdBillDomainService.getInstance();
        // The caller's single filter is wrapped in an array; an empty or null result only logs and
        // returns.
        DynamicObject[] onbrdBills = onbrdBillDomainService.findOnbrdBills(CHECKIN_PROPERTIES, new QFilter[] {filter});
        if (HRArrayUtils.isEmpty(onbrdBills)) {
            LOGGER.info("overdueCheckin: no onbrd bill");
            return;
        }
        for (DynamicObject onbrdBill : onbrdBills) {
            onbrdBill.set("preenrollstatus", PreEnrollStatusEnum.WAIT_RESERVATION.getValue());
            onbrdBill.set("preeneffectdate", null);
            onbrdBill.set("preenonbrdtcity", null);
            onbrdBill.set("checkinstatus", "");
            onbrdBill.set("ischeckinexception", Boolean.FALSE);
            onbrdBill.set("exceptioncause", "");
            // The count goes up by one per call; for example, 2 becomes 3, so running this twice
            // on the same bill counts twice.
            onbrdBill.set("nocheckintimes", onbrdBill.getInt("nocheckintimes") + 1);
        }
        // A single batch save runs after all the bills have been changed in memory.
        onbrdBillDomainService.saveOnbrdBillInfos(onbrdBills);
        LOGGER.info("overdueCheckin: " + onbrdBills.length + " onbrd bills reset to wait reservation");
    }
}
