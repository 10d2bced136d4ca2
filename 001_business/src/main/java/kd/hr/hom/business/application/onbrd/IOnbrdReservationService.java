/*
 * Declares booking and cancelling an onboarding reservation for a bill shown in a view. Both
 * return a boolean outcome, and booking also takes the planned effective date and a city object.
 */
package kd.hr.hom.business.application.onbrd;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hr.hom.business.domain.service.ServiceFactory;

public interface IOnbrdReservationService {

    static IOnbrdReservationService getInstance() {
        return ServiceFactory.getService(IOnbrdReservationService.class);
    }

    boolean doReservation(IFormView formView, Long onbrdBillId, Date preEffectDate, DynamicObject preOnbrdCity);

    /**
     * 取消预约入职
     *
     * @param formView     页面视图
     * @param onbrdBillId  入职办理单 id
     */
    boolean cancelReservation(IFormView formView, Long onbrdBillId);
}

