/*
 * Enumerates the three acceptance states, each with a stored status code, a description, a
 * resource key and a second status number. getDesc loads the localized text from the hr-hom-common
 * resource project, using desc as the fallback. valueByStatus maps a stored code back to its
 * constant.
 */
package kd.hr.hom.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资料验收状态（采集单 acceptstatus）
 */
public enum AcceptManageEnum {

    /** 待验收 */
    ACCEPTMANAGEING("10", "待验收", "AcceptManageEnum_0", "4"),

    /** 已通过 */
    ACCEPTMANAGEPASS("20", "已通过", "AcceptManageEnum_1", "2"),

    /** 不通过 */
    ACCEPTMANAGEUNPASS("30", "不通过", "AcceptManageEnum_2", "3");

    private final String status;

    private final String desc;

    private final String descKey;

    private final String statusNumber;

    AcceptManageEnum(String status, String desc, String descKey, String statusNumber) {
        this.status = status;
        this.desc = desc;
        this.descKey = descKey;
        this.statusNumber = statusNumber;
    }

    public String getStatus() {
        return status;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, descKey, "hr-hom-common", new Object[0]);
    }

    public String getStatusNumber() {
        return statusNumber;
    }

    /**
     * Checks each constant in turn; for example "20" gives ACCEPTMANAGEPASS. An unknown code
     * returns null, and a null argument throws NullPointerException because equals is called on
     * the argument.
     */
    public static AcceptManageEnum valueByStatus(String v) {
        for (AcceptManageEnum value : values()) {
            if (v.equals(value.getStatus())) {
                return value;
            }
        }
        return null;
    }
}
