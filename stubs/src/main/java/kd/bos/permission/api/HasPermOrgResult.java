// Stands in for the platform class kd.bos.permission.api.HasPermOrgResult.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户有权的组织：全部组织，或一组组织 id
 */
public class HasPermOrgResult {

    private final boolean allOrgPerm;

    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
