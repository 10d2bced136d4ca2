package kd.hr.hom.common.util;

import kd.bos.context.RequestContext;

/**
 * 以其他用户身份执行时使用的请求上下文
 */
public class RequestContextUtils {

    private RequestContextUtils() {
    }

    /**
     * @param requestContext 当前上下文
     * @param userId 用户id
     * @param userName 用户名称
     * @return 复制的上下文，用户换为指定用户
     */
    public static RequestContext copyRequestContext(RequestContext requestContext, String userId, String userName) {
        // Works on a copy so the caller's context keeps its own user. Only the user id and name
        // change.
        RequestContext copy = requestContext.copy();
        copy.setUserId(userId);
        copy.setUserName(userName);
        return copy;
    }
}
