// Stands in for the platform class kd.hr.hbp.common.model.DimValueSubInfo.
package kd.hr.hbp.common.model;

/**
 * 权限维度的一个值及是否包含下级
 */
public class DimValueSubInfo {

    private Object value;

    private boolean containSub;

    public Object getValue() {
        return value;
    }

    public boolean isContainSub() {
        return containSub;
    }
}
