/*
 * Groups the settings for each tab embedded in the check-in detail page. Each constant holds the
 * page number, the target container key, the name under which the page id is kept, and the keys of
 * the modify, save and close buttons. getEnumByName finds the constant for a given page number.
 */
package kd.hr.hom.common.enums;

/**
 * 报到详情页中嵌入页签及其按钮
 */
public enum CheckinPanelBtnParamsEnum {

    /** 预约信息 */
    RESERVATION_INFO("hom_reservationinfo", "reservationinfopanel", "reservationinfo_pageid", "btn_reservationinfomodify", "btn_reservationinfosave", "btn_reservationinfoclose"),

    /** 报到信息 */
    CHECKIN_INFO("hom_checkininfo", "checkininfopanel", "checkininfo_pageid", "btn_checkinmodity", "btn_checkinsave", "btn_checkinclose");

    private final String pageNumber;

    private final String targetKey;

    private final String pageIdName;

    private final String btnModify;

    private final String btnSave;

    private final String btnClose;

    CheckinPanelBtnParamsEnum(String pageNumber, String targetKey, String pageIdName, String btnModify, String btnSave, String btnClose) {
        this.pageNumber = pageNumber;
        this.targetKey = targetKey;
        this.pageIdName = pageIdName;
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

    public String getPageIdName() {
        return pageIdName;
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

    /**
     * Matches on the page number, not on the constant's name; for example "hom_checkininfo" gives
     * CHECKIN_INFO. An unknown number returns null, and a null argument throws
     * NullPointerException.
     */
    public static CheckinPanelBtnParamsEnum getEnumByName(String v) {
        for (CheckinPanelBtnParamsEnum value : values()) {
            if (v.equals(value.getPageNumber())) {
                return value;
            }
        }
        return null;
    }
}
