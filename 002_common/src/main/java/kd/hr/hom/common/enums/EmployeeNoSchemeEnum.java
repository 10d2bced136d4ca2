/*
 * Lists the two rehire employee-number schemes as stored codes with localized names. getEnum maps
 * a stored code back to its scheme.
 */
package kd.hr.hom.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 再入职工号方案（employeenoscheme）
 */
public enum EmployeeNoSchemeEnum {

    /** 沿用原工号 */
    OLD_EMPLOYEE_NO("1", "沿用原工号", "EmployeeNoSchemeEnum_0"),

    /** 生成新工号 */
    NEW_EMPLOYEE_NO("2", "生成新工号", "EmployeeNoSchemeEnum_1");

    private final String value;

    private final String name;

    private final String nameKey;

    EmployeeNoSchemeEnum(String value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * The Chinese name is passed as the default text for nameKey in the hr-hom-common resource
     * project.
     */
    public String getName() {
        return ResManager.loadKDString(name, nameKey, "hr-hom-common", new Object[0]);
    }

    public static EmployeeNoSchemeEnum getEnum(String v) {
        for (EmployeeNoSchemeEnum value : values()) {
            // A null v throws NullPointerException here; any code other than "1" or "2" gives
            // null.
            if (v.equals(value.getValue())) {
                return value;
            }
        }
        return null;
    }
}
