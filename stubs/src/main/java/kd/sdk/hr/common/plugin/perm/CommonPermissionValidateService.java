// Stands in for the platform class kd.sdk.hr.common.plugin.perm.CommonPermissionValidateService.
package kd.sdk.hr.common.plugin.perm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 引入数据的数据权限校验。宿主中当前用户拥有全部数据权限，校验总是通过。
 */
public class CommonPermissionValidateService {

    public CommonPermissionValidateService(List<DynamicObject> dataList, String entityNumber) {
    }

    /**
     * @return 错误信息，通过时为空串
     */
    public String validate(DynamicObject data) {
        return "";
    }
}
