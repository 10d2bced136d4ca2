/*
 * Holds the numbers of five information groups, from certificates to job cards, so code can refer
 * to those groups by constant.
 */
package kd.hr.hom.common.enums;

/**
 * 信息采集分组（hom_bdinfogroup 的编码）
 */
public enum InfoGroupEnum {

    /** 证件信息 */
    CERTIFICATE_INFO("cancre"),

    /** 教育经历 */
    EDUCATIONAL_EXPERIENCE("caneduexp"),

    /** 银行卡信息 */
    BANK_INFO("canbankcard"),

    /** 联系方式 */
    CONTACT_INFO("cancontact"),

    /** 工卡信息 */
    JOB_CARD_INFO("jobcard");

    private final String number;

    InfoGroupEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
