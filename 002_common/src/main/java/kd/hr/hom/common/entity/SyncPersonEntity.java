/*
 * Serializable result of syncing one onboarding bill to a person record: the bill id, a consume
 * status and a feedback text. All three are set only by the constructor. onbrdId has no getter but
 * is still a serialized field.
 */
package kd.hr.hom.common.entity;

import java.io.Serializable;

/**
 * 人员档案同步结果（写入集成日志）
 */
public class SyncPersonEntity implements Serializable {

    private static final long serialVersionUID = 6655410342301782716L;

    /** 入职单id */
    private Long onbrdId;

    /** 消费状态 */
    private String consumeStatus;

    /** 反馈内容 */
    private String consumeText;

    public SyncPersonEntity(Long onbrdId, String consumeStatus, String consumeText) {
        this.onbrdId = onbrdId;
        this.consumeStatus = consumeStatus;
        this.consumeText = consumeText;
    }

    public String getConsumeStatus() {
        return consumeStatus;
    }

    public String getConsumeText() {
        return consumeText;
    }
}
