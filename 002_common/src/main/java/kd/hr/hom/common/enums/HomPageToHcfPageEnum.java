/*
 * For each card in the onboarding person detail, names the view page to load, the container key it
 * is embedded into and the card panel key around it. The first three entries use the same page and
 * container keys as the editable tabs in OnbrdPanelBtnParamsEnum. If one of those pages or
 * containers is renamed, both enums must change together.
 */
package kd.hr.hom.common.enums;

/**
 * 入职人员详情中各信息卡片：展示页面、嵌入容器与卡片面板
 */
public enum HomPageToHcfPageEnum {

    /** 基本信息 */
    PERSON_INFO_AP("hom_personbasicinfo", "personinfoflex", "personinfocard"),

    /** 联系方式 */
    CONTACT_AP("hom_cancontactinfo", "contactflex", "contactcard"),

    /** 报到信息 */
    CHECK_INFO_AP("hom_checkinfo", "checkinfoflex", "checkinfocard"),

    /** 证件信息 */
    CERTIFICATED_AP("hom_cancreshow", "certificateflex", "certificatecard"),

    /** 银行卡信息 */
    BANKCARD_AP("hom_bankcard_view", "bankcardflex", "bankcardcard"),

    /** 教育经历 */
    EDUCATION_AP("hom_educationexp_view", "educationflex", "educationcard"),

    /** 紧急联系人 */
    EMERGENCY_CONTACT_AP("hom_emergencycontact_view", "emergencycontactflex", "emergencycontactcard"),

    /** 家庭成员 */
    FAMILY_AP("hom_canfamily_view", "familyflex", "familycard"),

    /** 语言能力 */
    LANGUAGE_SKILL_AP("hom_languageskill_view", "languageskillflex", "languageskillcard"),

    /** 工作经历 */
    PREVIOUS_WORK_EXP_AP("hom_previousworkexp_view", "previousworkexpflex", "previousworkexpcard"),

    /** 专利信息 */
    RSMPATINV("hom_rsmpatinv_view", "rsmpatinvflex", "rsmpatinvcard");

    private final String homPageNumberView;

    /**
     * Every container key here ends in flex, and the matching card panel key ends in card with the
     * same stem.
     */
    private final String targetKey;

    private final String cardPanelKey;

    HomPageToHcfPageEnum(String homPageNumberView, String targetKey, String cardPanelKey) {
        this.homPageNumberView = homPageNumberView;
        this.targetKey = targetKey;
        this.cardPanelKey = cardPanelKey;
    }

    public String getHomPageNumberView() {
        return homPageNumberView;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public String getCardPanelKey() {
        return cardPanelKey;
    }
}
