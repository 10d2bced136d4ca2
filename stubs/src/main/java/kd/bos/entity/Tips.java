// Stands in for the platform class kd.bos.entity.Tips.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The hint shown beside a control.
 */
public class Tips implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocaleString content;
    private String triggerType;
    private boolean showIcon;
    private String type;
    private boolean isConfirm;

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIsConfirm(boolean isConfirm) {
        this.isConfirm = isConfirm;
    }
}
