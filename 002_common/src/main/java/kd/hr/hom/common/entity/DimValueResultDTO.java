/*
 * Carries a data-permission scope as a flag for all organizations or a list of organization ids;
 * all starts false and orgIds null until set.
 */
package kd.hr.hom.common.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 数据权限维度值：是否全部组织，否则为可见的组织id
 */
public class DimValueResultDTO implements Serializable {

    private static final long serialVersionUID = 5519823470011328461L;

    /** 是否全部 */
    private boolean all;

    /** 组织id */
    private List<Long> orgIds;

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }
}
