/*
 * Names the page ids of the onboarding screens: list views for each onboarding status, header and
 * body pages, detail tabs, and view, edit or show pages for each person sub-record such as
 * education, family, bank card and emergency contact. Sub-record pages mostly come as _VIEW and
 * _EDIT pairs, some with a _SHOW page, so the suffix selects read-only or editable display.
 */
package kd.hr.hom.common.constant;

/**
 * @Description: 预入职单据页面PageId常量
 */
public interface OnbrdPersonPageConstants {
    /**
     * Members without modifiers are still public static final constants, because they are declared
     * in an interface.
     */
    String HOM_ONBRDBILLBASE = "hom_onbrdbillbase";

    /**
     * 入职管理-人员预入职管理-活动视图列表
     */
    String HOM_ORDERONBRDMODAL = "hom_orderonbrdmodal";

    /**
     * 入职管理-人员预入职管理-预入职人员列表
     */
    String HOM_PERSONALLONBRD = "hom_personallonbrd";
    /**
     * 入职管理-人员预入职管理-待入职人员列表
     */
    String HOM_PERSONWAITSTART = "hom_personwaitstart";
    /**
     * 入职管理-人员预入职管理-待报到人员列表
     */
    String HOM_PERSONWAITONBRD = "hom_personwaitonbrd";
    /**
     * 入职管理-人员预入职管理-已报到人员列表
     */
    String HOM_PERSONHASONBRD = "hom_personhasonbrd";
    /**
     * 入职管理-人员预入职管理-已中断人员
     */
    String HOM_PERSONBREAKUPONBRD = "hom_personbreakuponbrd";
    /**
     * 入职信息录入
     */
    String HOM_PERSONONBRDINFOBODY = "hom_persononbrdinfobody";
    /**
     * 入职手续办理
     */
    String HOM_PERSONONBRDHANDLEBODY = "hom_persononbrdhandlebody";
    /**
     * 活动视图详情入职信息录入页头
     */
    String HOM_ONBRDDETAILHEAD = "hom_onbrddetailhead";
    /**
     * 入职人员详情页头
     */
    String HOM_ONBRDPERSONINFOHEAD = "hom_onbrdpersoninfohead";
    /**
     * 入职人员详情信息页签
     */
    String HOM_ONBRDPERSONINFO = "hom_onbrdpersoninfo";

    /**
     * 表单模版信息页签
     */
    String HOM_ONBRDBILLTPL = "hom_onbrdbilltpl";
    /**
     * 人员详情信息卡片-基本信息
     */
    String HOM_ONBRDINFO = "hom_onbrdinfo";

    /**
     * These page ids have no descriptions; the strings themselves are the identifiers.
     */
    String HOM_ONBRDCHECKINBODY = "hom_onbrdcheckinbody";
    String HOM_RESERVATIONBODY = "hom_reservationbody";
    String HOM_ONBRDACTIVITYHEAD = "hom_onbrdactivityhead";
    String HOM_RESERVATIONINFO = "hom_reservationinfo";
    String HOM_CHECKININFO = "hom_checkininfo";
    String HOM_RESERVATIONONBRD = "hom_reservationonbrd";
    String HOM_PERSONBASICINFO = "hom_personbasicinfo";
    String HOM_CANCONTACTINFO = "hom_cancontactinfo";
    String HOM_ACTIVITYOVERVIEW = "hom_activityoverview";
    String HOM_LANGUAGESKILL_VIEW = "hom_languageskill_view";
    String HOM_LANGUAGESKILL_EDIT = "hom_languageskill_edit";
    String HOM_ONBRDNULLPAGE = "hom_onbrdnullpage";
    String HOM_PREVIOUSWORKEXP_EDIT = "hom_previousworkexp_edit";
    String HOM_PREVIOUSWORKEXP_VIEW = "hom_previousworkexp_view";
    String HOM_CANCRESHOW = "hom_cancreshow";
    String HOM_CANCREINFO_VIEW = "hom_cancreinfo_view";
    String HOM_CANCREINFO_EDIT = "hom_cancreinfo_edit";
    String HOM_CHECKINFO = "hom_checkinfo";
    String HOM_EMERGENCYCONTACT_VIEW = "hom_emergencycontact_view";
    String HOM_EMERGENCYCONTACT_EDIT = "hom_emergencycontact_edit";
    String HOM_EMERGENCYCONTACT_SHOW = "hom_emergencycontact_show";
    String HOM_CANFAMILY_VIEW = "hom_canfamily_view";
    String HOM_CANFAMILY_EDIT = "hom_canfamily_edit";
    String HOM_CANFAMILY_SHOW = "hom_canfamily_show";
    /**
     * Holds the same page id as HOM_EDUCATIONEXP_EDIT below, so either name opens the same edit
     * page.
     */
    String HOM_EDUEXP_EDIT = "hom_educationexp_edit";
    String HOM_EDUCATIONEXP_SHOW = "hom_educationexp_show";
    String HOM_EDUCATIONEXP_VIEW = "hom_educationexp_view";
    String HOM_EDUCATIONEXP_EDIT = "hom_educationexp_edit";
    String HOM_RSMPATINV_VIEW = "hom_rsmpatinv_view";
    String HOM_RSMPATINV_EDIT = "hom_rsmpatinv_edit";
    String HOM_CHECKINBILLTPL = "hom_checkinbilltpl";
    String HOM_BANKCARD_VIEW = "hom_bankcard_view";
    String HOM_BANKCARD_SHOW = "hom_bankcard_show";
    String HOM_BANKCARD_EDIT = "hom_bankcard_edit";
    String HOM_APPHOME = "hom_apphome";
    /**
     * Page id for the onboarding information query list, separate from the per-status person lists
     * above.
     */
    String HOM_ONBRDINFOQUERYLIST = "hom_onbrdinfoquerylist";

    // 入职信息配置
    String HOM_PERONBRDINFOCONF = "hom_peronbrdinfoconf";

}
