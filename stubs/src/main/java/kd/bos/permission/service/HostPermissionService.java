// Host stand-in: the data permission service; the current user may see all data.
package kd.bos.permission.service;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;

/**
 * 宿主中当前用户拥有全部数据权限：过滤条件不排除任何数据
 */
public class HostPermissionService implements PermissionService {

    @Override
    public QFilter getDataPermWithOrg(long userId, String appId, String entityNumber, Map<String, Object> customParams) {
        return QFilter.isNotNull("id");
    }
}
