// Stands in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import kd.bos.permission.api.HasPermOrgResult;

/**
 * 功能与组织权限。宿主中当前用户拥有全部功能权限与全部组织权限。
 */
public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }

    public static HasPermOrgResult getAuthorizedBizOrg(long userId, String orgViewType, String appId,
                                                       String entityNumber, String permItemId) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }

    /**
     * Ignores every argument and always grants, whereas the platform checks the user's rights and
     * can return false.
     */
    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return true;
    }
}
