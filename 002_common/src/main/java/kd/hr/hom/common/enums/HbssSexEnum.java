/*
 * Holds the fixed ids of the two preset gender records, returned boxed as Long.
 */
package kd.hr.hom.common.enums;

/**
 * 性别（hbss_sex 预置数据）
 */
public enum HbssSexEnum {

    /** 男 */
    MALE(1010L),

    /** 女 */
    FEMALE(1020L);

    private final Long id;

    HbssSexEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
