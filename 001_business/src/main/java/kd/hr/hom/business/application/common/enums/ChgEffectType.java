/*
 * Gives the two effect states of a change bill the fixed integers 1 and 2, which getValue returns
 * for storage or comparison.
 */
package kd.hr.hom.business.application.common.enums;

/**
 * 异动（业务）单据的生效类型
 */
public enum ChgEffectType {

    /**
     * 已生效
     */
    EFFECTED(1),

    /**
     * 在途（生效中）
     */
    EFFECTING(2);

    private final int value;

    ChgEffectType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
