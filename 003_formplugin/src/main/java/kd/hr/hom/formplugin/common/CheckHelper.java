/*
 * Opens the onboarding reservation or check-in form for an onboarding bill in a new main tab, and
 * embeds the person head form into that page. showCheckBill passes the bill id and type to the
 * opened form as custom parameters. showPersonHeadView later reads the host page's entity id to
 * pick the activity shown in the head form.
 */
package kd.hr.hom.formplugin.common;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.common.enums.ActivityNumberEnum;

/**
 * 入职预约、入职报到页面的打开
 */
public class CheckHelper {

    /** 入职预约 */
    private static final String TYPE_RESERVATION = "1";

    private static final String HOM_RESERVATIONBODY = "hom_reservationbody";

    private static final String HOM_ONBRDCHECKINBODY = "hom_onbrdcheckinbody";

    private CheckHelper() {
    }

    /**
     * 在新页签打开入职单的预约或报到页面
     *
     * @param onbrdId 入职单id
     * @param view 当前视图
     * @param type 1:入职预约; 2:入职报到
     * @param tipMessage 打开后在页面上提示的信息，可为空
     */
    public static void showCheckBill(String onbrdId, IFormView view, String type, String tipMessage) {
        // Long.valueOf throws NumberFormatException when onbrdId is null or not a decimal number.
        // If no bill is found, the name in the caption is left empty.
        DynamicObject onbrdBill = HomCommonRepository.queryDynamicObjectByPk("hom_onbrdbilltpl", "name", Long.valueOf(onbrdId));
        String name = onbrdBill == null ? "" : onbrdBill.getString("name");
        FormShowParameter formShowParameter = new FormShowParameter();
        // Only "1" selects the reservation form; any other value, including null, opens check-in,
        // so both "2" and "3" open hom_onbrdcheckinbody.
        if (TYPE_RESERVATION.equals(type)) {
            formShowParameter.setFormId(HOM_RESERVATIONBODY);
            // The bill name fills the %s placeholder of the localized caption.
            formShowParameter.setCaption(String.format(ResManager.loadKDString("入职预约-%s", "CheckHelper_0", "hr-hom-formplugin"), name));
        } else {
            formShowParameter.setFormId(HOM_ONBRDCHECKINBODY);
            formShowParameter.setCaption(String.format(ResManager.loadKDString("入职报到-%s", "CheckHelper_1", "hr-hom-formplugin"), name));
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(OperationStatus.EDIT);
        // The id is passed on as the original string and the type exactly as given, so the opened
        // form receives what the caller supplied.
        formShowParameter.setCustomParam("onbrdid", onbrdId);
        formShowParameter.setCustomParam("type", type);
        // When the tip is empty, the parameter is left out entirely rather than set to an empty
        // value.
        if (HRStringUtils.isNotEmpty(tipMessage)) {
            formShowParameter.setCustomParam("tipmessage", tipMessage);
        }
        view.showForm(formShowParameter);
    }

    /**
     * 在预约或报到页面的头部容器中展示待入职人员的活动头部信息
     *
     * @param onbrdId 入职单id
     * @param view 预约或报到页面
     */
    public static void showPersonHeadView(Long onbrdId, IFormView view) {
        // Only the reservation page maps to APPOINTMENT; any other host page, such as the check-in
        // page, maps to CHECKININFO.
        ActivityNumberEnum activity = HOM_RESERVATIONBODY.equals(view.getEntityId())
                ? ActivityNumberEnum.APPOINTMENT : ActivityNumberEnum.CHECKININFO;
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The head form is rendered inside the host page's container keyed personhead.
        formShowParameter.getOpenStyle().setTargetKey("personhead");
        // Opened read-only, unlike the editable forms opened by showCheckBill.
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setFormId("hom_onbrdactivityhead");
        formShowParameter.setCustomParam("id", onbrdId);
        formShowParameter.setCustomParam("activity.id", activity.getId());
        view.showForm(formShowParameter);
    }
}
