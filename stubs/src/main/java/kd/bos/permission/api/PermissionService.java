// Stands in for the platform class kd.bos.permission.api.PermissionService.
package kd.bos.permission.api;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 数据权限服务
 */
public interface PermissionService {

    /**
     * 用户在某应用某实体上的数据权限过滤条件
     */
    QFilter getDataPermWithOrg(long userId, String appId, String entityNumber, Map<String, Object> customParams);
}
