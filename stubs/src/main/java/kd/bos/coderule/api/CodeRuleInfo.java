// Stands in for the platform class kd.bos.coderule.api.CodeRuleInfo.
package kd.bos.coderule.api;

/**
 * 编码规则：适用实体、前缀、流水号长度与启用条件
 */
public class CodeRuleInfo {

    private String bizObjectId;

    private String prefix = "";

    private int serialLength = 6;

    private String enableCondition;

    public String getBizObjectId() {
        return bizObjectId;
    }

    public void setBizObjectId(String bizObjectId) {
        this.bizObjectId = bizObjectId;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getSerialLength() {
        return serialLength;
    }

    public void setSerialLength(int serialLength) {
        this.serialLength = serialLength;
    }

    public void setEnableCondition(String enableCondition) {
        this.enableCondition = enableCondition;
    }
}
