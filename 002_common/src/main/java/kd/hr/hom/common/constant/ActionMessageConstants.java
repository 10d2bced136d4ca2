package kd.hr.hom.common.constant;

/**
 * 动作消息（流程回退类消息）的动作id
 */
public interface ActionMessageConstants {

    /** 入职回退 */
    Long ACTION_ID_ON_BRD_ROLLBACK = 101020L;

    /** 入职终止回退 */
    Long ACTION_ID_BREAK_UP_ON_BRD_ROLLBACK = 101030L;
}
