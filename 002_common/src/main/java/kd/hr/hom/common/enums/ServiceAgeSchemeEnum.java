/*
 * Lists the two rehire service-age schemes, keep the previous service age or recount it, with
 * localized names and a lookup from stored code.
 */
package kd.hr.hom.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 再入职司龄方案（serviceagescheme）
 */
public enum ServiceAgeSchemeEnum {

    /** 承接原司龄 */
    CONTINUE("1", "承接原司龄", "ServiceAgeSchemeEnum_0"),

    /** 重新计算 */
    RECALCULATE("2", "重新计算", "ServiceAgeSchemeEnum_1");

    private final String value;

    private final String name;

    private final String nameKey;

    ServiceAgeSchemeEnum(String value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameKey, "hr-hom-common", new Object[0]);
    }

    public static ServiceAgeSchemeEnum getEnum(String v) {
        for (ServiceAgeSchemeEnum value : values()) {
            // A null v throws NullPointerException; any code other than "1" or "2" returns null.
            if (v.equals(value.getValue())) {
                return value;
            }
        }
        return null;
    }
}
