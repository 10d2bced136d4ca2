// Stands in for the platform class kd.hr.hbp.common.model.org.staff.StaffUseParam.
package kd.hr.hbp.common.model.org.staff;

import java.util.List;

/**
 * 编制占用请求：多张单据的占用参数
 */
public class StaffUseParam {

    private List<StaffUseInParam> staffUseInParamList;

    public List<StaffUseInParam> getStaffUseInParamList() {
        return staffUseInParamList;
    }

    public void setStaffUseInParamList(List<StaffUseInParam> staffUseInParamList) {
        this.staffUseInParamList = staffUseInParamList;
    }
}
