/*
 * Mixes send status, consume status, integration point and method in one enum. "1" alone can
 * therefore mean sent, consumed, the person point or MQ, so read a value against the constant for
 * the field in hand.
 */
package kd.hr.hom.common.enums;

/**
 * 入职集成日志（hom_integratelog）的状态、集成点与集成方式；MQ 集成方式与人员集成点同值
 */
public enum IntegrateEnum {

    /** 待发送 */
    SEND_WAIT("0"),

    /** 发送成功 */
    SEND_SUCCESS("1"),

    /** 发送失败 */
    SEND_FAIL("-1"),

    /** 待消费 */
    CONSUME_WAIT("0"),

    /** 消费成功 */
    CONSUME_SUCCES("1"),

    /** 消费失败 */
    CONSUME_FAIL("-1"),

    /** 集成点：人员档案 */
    INTEGRATE_SPOT_PERSON("1"),

    /** 集成点：工号替换 */
    INTEGRATE_SPOT_NUMBER_REPLACE("2"),

    /** 集成方式：消息队列 */
    INTEGRATE_MQ("1");

    private final String value;

    IntegrateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
