/*
 * Describes each editable tab on the onboarding handling page by the page it loads, the container
 * it is shown in, and the keys of its modify, save and close buttons.
 */
package kd.hr.hom.common.enums;

/**
 * 入职手续办理页中可编辑页签及其按钮
 */
public enum OnbrdPanelBtnParamsEnum {

    /** 基本信息 */
    PERSON_INFO("hom_personbasicinfo", "personinfoflex", "btn_personinfomodify", "btn_personinfosave", "btn_personinfoclose"),

    /** 联系方式 */
    CONTACT("hom_cancontactinfo", "contactflex", "btn_contactmodity", "btn_contactsave", "btn_contactclose"),

    /** 报到信息 */
    CHECK("hom_checkinfo", "checkinfoflex", "btn_checkmodity", "btn_checksave", "btn_checkclose");

    /**
     * The page and container keys match the first three entries of HomPageToHcfPageEnum, so a
     * rename must be made in both.
     */
    private final String pageNumber;

    private final String targetKey;

    /**
     * The three button keys of one tab share a prefix and differ only in the modify, save or close
     * suffix.
     */
    private final String btnModify;

    private final String btnSave;

    private final String btnClose;

    OnbrdPanelBtnParamsEnum(String pageNumber, String targetKey, String btnModify, String btnSave, String btnClose) {
        this.pageNumber = pageNumber;
        this.targetKey = targetKey;
        this.btnModify = btnModify;
        this.btnSave = btnSave;
        this.btnClose = btnClose;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public String getBtnModify() {
        return btnModify;
    }

    public String getBtnSave() {
        return btnSave;
    }

    public String getBtnClose() {
        return btnClose;
    }
}
