/*
 * Names the rule engine scenes used in onboarding, each by a scene number that starts with
 * homsce_. They cover collection review notices and reminders, transfer and to-do notices, check
 * acceptance notices, and messages to the leader, owner and mentor. They also cover login
 * configuration, rehire detection and takeover, appointment, confirmation and termination notices,
 * and collection template matching.
 */
package kd.hr.hom.common.enums;

/**
 * 规则引擎场景编码
 */
public enum RuleEngineSceneNumberEnum {

    /** 信息审核通过通知 */
    COLLECT_APPROVE_PASS("homsce_collectapprovepass"),

    /** 信息审核驳回修改通知 */
    COLLECT_APPROVE_REJECT("homsce_collectapprovereject"),

    /** 信息审核不通过通知 */
    COLLECT_APPROVE_FAIL("homsce_collectapprovefail"),

    /** 信息采集提醒 */
    COLLECT_NOTICE_MESSAGE("homsce_collectnotice"),

    /** 信息采集任务提醒 */
    COLLECT_TASK_NOTICE_MESSAGE("homsce_collecttasknotice"),

    /** 待办转交通知 */
    DO_NOTICE_TRANSFER("homsce_donoticetransfer"),

    /** 管理转交通知 */
    MANAGE_NOTICE_TRANSFER("homsce_managenoticetransfer"),

    /** 待办提醒 */
    UNDO_NOTICE("homsce_undonotice"),

    /** 资料验收通过通知 */
    HOMSCE_CHECK_PASS_MESSAGE("homsce_checkpassmessage"),

    /** 资料验收不通过通知 */
    HOMSCE_CHECK_FAIL_MESSAGE("homsce_checkfailmessage"),

    /** 直接上级入职通知 */
    HOMSCE_LEADER_MESSAGE("homsce_leadermessage"),

    /** 入职负责人通知 */
    HOMSCE_RESPONSIBLE_MESSAGE("homsce_responsiblemessage"),

    /** 导师入职通知 */
    HOMSCE_TEACHER_MESSAGE("homsce_teachermessage"),

    /** 入职登录配置 */
    HOMSCE_LOGIN_CONGIF("homsce_loginconfig"),

    /** 再入职检测 */
    HOMSCE_REBOARD_EXAMINE("homsce_reboardexamine"),

    /** 再入职承接 */
    HOMSCE_REBOARD_SUCCEED("homsce_reboardsucceed"),

    /** 登录提醒 */
    LOGIN_REMIND_MESSAGE("homsce_loginremind"),

    /** 预约报到通知 */
    NOTICE_APPOINTMENT("homsce_noticeappointment"),

    /** 确认入职通知 */
    NOTICE_CONFIRM("homsce_noticeconfirm"),

    /** 终止入职通知 */
    NOTICE_TERMINATION("homsce_noticetermination"),

    /** 信息采集模板匹配 */
    RULE_COLLECT_TEMPLATE("homsce_collecttemplate");

    /**
     * Only this string identifies the scene. Renaming a constant leaves the scene number
     * unchanged, while editing the string points at a different scene.
     */
    private final String sceneNumber;

    RuleEngineSceneNumberEnum(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }
}
