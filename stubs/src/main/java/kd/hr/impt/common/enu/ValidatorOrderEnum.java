// Stands in for the platform class kd.hr.impt.common.enu.ValidatorOrderEnum.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE, AFTER
}
