// Stands in for the platform class kd.hr.hbp.common.model.org.staff.StaffQueryOutParam.
package kd.hr.hbp.common.model.org.staff;

import java.util.ArrayList;
import java.util.List;

/**
 * 编制占用查询结果：是否允许占用及不允许的原因
 */
public class StaffQueryOutParam {

    private boolean allow = true;

    private List<String> reasonList = new ArrayList<>();

    public boolean isAllow() {
        return allow;
    }

    public void setAllow(boolean allow) {
        this.allow = allow;
    }

    public List<String> getReasonList() {
        return reasonList;
    }
}
