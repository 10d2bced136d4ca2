/*
 * Gathers the string keys for the onboarding person views and their controls. These are status
 * tabs with their matching list controls, the panels, buttons and page-id holders for the
 * person-info, contact and check-in sections, the panels for each person sub-record, and the tip,
 * warning and error message areas with their close buttons and labels. Each status key is paired
 * with a list key, and the section buttons come in modify, close and save triples. A handful of
 * option values close the interface.
 */
package kd.hr.hom.common.constant;

public interface OnbrdPersonIdentifyConstants {

    /**
     * The ALL pair covers every status, alongside the four single-status pairs below.
     */
    public static final String ALL = "all";
    public static final String ALL_LIST = "alllist";
    /**
     * 待入职
     */
    public static final String WAITSTART = "waitstart";
    public static final String WAITSTART_LIST = "waitstartlist";
    /**
     * 待报到
     */
    public static final String WAITONBRD = "waitonbrd";
    public static final String WAITONBRD_LIST = "waitonbrdlist";
    /**
     * 已报到
     */
    public static final String HASONBOARDED = "hasonboarded";
    public static final String HASONBOARDED_LIST = "hasonboardedlist";
    /**
     * 入职中断
     */
    public static final String BREAKUPONBRD = "breakuponbrd";
    /**
     * Unlike the other list keys, this one is not the status key with list appended. It spells
     * onboard in full, so it cannot be built by concatenating BREAKUPONBRD with a suffix.
     */
    public static final String BREAKUPONBRD_LIST = "breakuponboardlist";


    public static final String TAB_AP = "tabap";// 基本信息
    public static final String PERSON_ON_BRD_HEAD = "persononbrdhead";
    public static final String ON_BRD_PANEL = "onbrdpanel";// 基本信息面板
    /**
     * These three keys are camel-case, unlike the lowercase control keys around them. String keys
     * match case-sensitively, so they must be used exactly as written.
     */
    public static final String TARGET_PANEL = "targetPanel";
    public static final String OPERATION_STATUS = "operationStatus";
    public static final String SELECTED_ROW_IDS = "selectedRowIds";
    /**
     * PERSONINFOPANEL, CONTACTPANEL and CHECKINFOPANEL hold the same strings as PERSON_INFO_PANEL,
     * CONTACT_PANEL and CHECK_INFO_PANEL below.
     */
    public static final String PERSONINFOPANEL = "personinfopanel";
    public static final String CONTACTPANEL = "contactpanel";
    public static final String CHECKINFOPANEL = "checkinfopanel";

    public static final String BTN_PERSON_INFO_MODIFY = "btn_personinfomodify";
    public static final String BTN_PERSON_INFO_CLOSE = "btn_personinfoclose";
    public static final String BTN_PERSON_INFO_SAVE = "btn_personinfosave";
    /**
     * The key string is btn_contactmodity, which differs from the constant name. BTN_CHECK_MODIFY
     * is the same, with btn_checkmodity.
     */
    public static final String BTN_CONTACT_MODIFY = "btn_contactmodity";
    public static final String BTN_CONTACT_CLOSE = "btn_contactclose";
    public static final String BTN_CONTACT_SAVE = "btn_contactsave";
    public static final String BTN_CHECK_MODIFY = "btn_checkmodity";
    public static final String BTN_CHECK_CLOSE = "btn_checkclose";
    public static final String BTN_CHECK_SAVE = "btn_checksave";

    /**
     * One key per section, matching the person-info, contact and check-in button triples above.
     */
    public static final String PERSON_INFO_PAGE_ID_NAME = "personinfopageidname";
    public static final String CONTACT_PAGE_ID_NAME = "contactpageidname";
    public static final String CHECK_PAGE_ID_NAME = "checkpageidname";

    public static final String LANGUAGE_SKILL_PANEL = "languageskillpanel";
    public static final String PREVIOUS_WORK_EXP_PANEL = "previousworkexppanel";
    public static final String FAMILY_PANEL = "familypanel";
    public static final String EMERGENCY_CONTACT_PANEL = "emergencycontactpanel";
    public static final String EDUCATION_PANEL = "educationpanel";
    public static final String CERTIFICATED_PANEL = "certificatedpanel";
    public static final String CONTACT_PANEL = "contactpanel";
    public static final String PERSON_INFO_PANEL = "personinfopanel";
    public static final String CHECK_INFO_PANEL = "checkinfopanel";
    public static final String RSMPATINV_PANEL = "rsmpatinvpanel";
    public static final String BANKPANEL = "bankpanel";

    // 分录字段
    public static final String ONBRD = "onbrd";
    /**
     * Keys of the entry rows, with the entry's onbrd reference and its id path.
     */
    public static final String ONBRD_ID = "onbrd.id";

    //提示性信息
    public static final String TIPFLEXPANELAP = "tipflexpanelap";
    //规则提示信息
    public static final String RULEWARNAP = "rulewarnap";
    /**
     * The warn, error, cwarning and cerror panels each pair with a close control in the next
     * group.
     */
    public static final String WARNFLEXPANELAP = "warnflexpanelap";
    public static final String ERRORFLEXPANELAP = "errorflexpanelap";
    public static final String CWARNINGFLEXPANELAP = "cwarningflexpanelap";
    public static final String CERRORFLEXPANELAP = "cerrorflexpanelap";

    public static final String TIPCLOSEAP = "tipcloseap";
    public static final String WARNCLOSEAP = "warncloseap";
    public static final String ERRORCLOSEAP = "errorcloseap";
    public static final String RULEWARNCLOSEAP = "rulewarncloseap";
    public static final String CWARNCLOSEAP = "cwarncloseap";
    public static final String CERRORCLOSEAP = "cerrorcloseap";
    public static final String CERRORLABELAP = "cerrorlabelap";
    /**
     * Key spelled as written, cwarniinglabelap; it sits beside CERRORLABELAP.
     */
    public static final String CWARNIINGLABELAP = "cwarniinglabelap";
    public static final String TIPHTMLAP = "tiphtmlap";
    public static final String WARNHTMLAP = "warnhtmlap";
    public static final String ERRORHTMLAP = "errorhtmlap";

    /**
     * 跳过
     */
    public static final String ROUTINE_SKIP = "routine_skip";

    /**
     * 服务年限规则
     */
    public static final String SERVICE_AGE = "service_age";

    /**
     * 自动编号
     */
    public static final String NUMBER = "number";

    /**
     * 自动
     */
    public static final String AUTOMATIC = "automatic";
}
