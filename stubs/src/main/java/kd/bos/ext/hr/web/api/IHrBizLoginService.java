// Stands in for the platform class kd.bos.ext.hr.web.api.IHrBizLoginService.
package kd.bos.ext.hr.web.api;

/**
 * HR 业务登录校验（移动端访客登录时由平台调用）
 */
public interface IHrBizLoginService {

    boolean checkUserIdAndPhone(String userId, String phone);
}
