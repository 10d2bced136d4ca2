// Stands in for the platform class kd.bos.ext.hr.web.util.HrGuestUrlUtil.
package kd.bos.ext.hr.web.util;

import kd.bos.url.UrlService;

/**
 * HR 访客（移动端）登录地址
 */
public class HrGuestUrlUtil {

    public static String getMobileHtmlUrl(String accountId, String loginConfigNumber, String bizUserId, String formId) {
        return UrlService.getDomainContextUrl() + "/mobile/hrguest.html?accountId=" + accountId + "&loginConfig="
            + loginConfigNumber + "&bizUserId=" + bizUserId + "&formId=" + formId;
    }
}
