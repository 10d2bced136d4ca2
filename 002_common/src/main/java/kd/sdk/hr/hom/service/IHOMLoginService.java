/*
 * Login check hook for user id and phone; the default rejects every pair.
 */
package kd.sdk.hr.hom.service;

/**
 * 移动端登录校验扩展
 */
public interface IHOMLoginService {

    /**
     * @return 用户与手机号是否允许登录
     */
    default boolean checkUserIdAndPhone(String userId, String phone) {
        return false;
    }
}
