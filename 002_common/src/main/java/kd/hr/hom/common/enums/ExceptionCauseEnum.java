/*
 * Codes "1" to "7" say why a check-in is flagged as abnormal, from location and timing through
 * licence and headcount limits to never checking in.
 */
package kd.hr.hom.common.enums;

/**
 * 报到异常原因（exceptioncause）
 */
public enum ExceptionCauseEnum {

    /** 不在报到范围内 */
    GPS("1"),

    /** 未到报到时间 */
    NO_REACHED("2"),

    /** 未启动入职 */
    NO_STARTED("3"),

    /** 信息审核未通过 */
    NO_COMPLETE_AUDIT("4"),

    /** 超出许可数量 */
    OUTOF_LICENSE("5"),

    /** 超出编制 */
    OUTOF_STAFFUSE("6"),

    /** 未报到 */
    NO_CHECKIN("7");

    private final String number;

    ExceptionCauseEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
