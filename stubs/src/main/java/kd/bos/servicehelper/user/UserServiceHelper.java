// Stands in for the platform class kd.bos.servicehelper.user.UserServiceHelper.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/**
 * 用户服务
 */
public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
