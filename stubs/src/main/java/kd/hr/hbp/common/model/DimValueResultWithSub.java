// Stands in for the platform class kd.hr.hbp.common.model.DimValueResultWithSub.
package kd.hr.hbp.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户在某权限维度上的授权值：全部，或一组值（可含下级）
 */
public class DimValueResultWithSub {

    private boolean all;

    private List<DimValueSubInfo> dimValues = new ArrayList<>();

    public DimValueResultWithSub(boolean all, List<DimValueSubInfo> dimValues) {
        this.all = all;
        this.dimValues = dimValues;
    }

    public boolean isAll() {
        return all;
    }

    public List<DimValueSubInfo> getDimValues() {
        return dimValues;
    }
}
