// Stands in for the platform class kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum.
package kd.sdk.hr.hpfs.business.perchg.executor.enums;

/**
 * 异动中实体数据的变化方式
 */
public enum ChgModeEnum {

    /** 新增 */
    ADD_NEW("1"),
    /** 不变化 */
    UNCHANGED("0");

    private final String chgMode;

    ChgModeEnum(String chgMode) {
        this.chgMode = chgMode;
    }

    public String getChgMode() {
        return chgMode;
    }
}
