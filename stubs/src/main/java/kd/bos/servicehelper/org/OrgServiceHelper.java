// Stands in for the platform class kd.bos.servicehelper.org.OrgServiceHelper.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织服务：组织结构取自实体 bos_org（parent 为上级组织）
 */
public class OrgServiceHelper {

    /**
     * 各组织的全部下级组织 id
     *
     * @param orgFunc 组织职能（宿主中各职能共用一个组织结构）
     * @param includeSelf 结果是否包含这些组织本身
     */
    public static List<Long> getAllSubordinateOrgs(String orgFunc, List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>(result);
        }
        if (includeSelf) {
            result.addAll(orgIds);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org");
        List<Long> parents = new ArrayList<>(orgIds);
        Set<Long> visited = new LinkedHashSet<>(orgIds);
        while (!parents.isEmpty()) {
            DynamicObject[] children = helper.query("id,parent", new QFilter[]{new QFilter("parent", "in", parents)});
            parents = new ArrayList<>();
            for (DynamicObject child : children) {
                long childId = child.getLong("id");
                if (visited.add(childId)) {
                    result.add(childId);
                    parents.add(childId);
                }
            }
        }
        return new ArrayList<>(result);
    }
}
