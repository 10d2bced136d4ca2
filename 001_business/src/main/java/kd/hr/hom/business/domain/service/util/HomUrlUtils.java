/*
 * Turns a relative link into an absolute one by joining it to the system's domain context URL.
 */
package kd.hr.hom.business.domain.service.util;

import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 入职链接处理
 */
public class HomUrlUtils {

    private static final String HTTP = "http";
    private static final String SLASH = "/";

    private HomUrlUtils() {
    }

    /**
     * 相对链接补全为带系统域名的完整链接，完整链接和空链接原样返回
     */
    public static String dealUrl(String url) {
        // The trimmed prefix check also lets https links through, and empty or already absolute
        // links come back exactly as given, untrimmed.
        if (HRStringUtils.isEmpty(url) || url.trim().startsWith(HTTP)) {
            return url;
        }
        String domainUrl = UrlService.getDomainContextUrl();
        // Without a domain there is nothing to join, so the link is returned as given.
        if (HRStringUtils.isEmpty(domainUrl)) {
            return url;
        }
        String path = url.trim();
        if (domainUrl.endsWith(SLASH)) {
            domainUrl = domainUrl.substring(0, domainUrl.length() - 1);
        }
        // Exactly one slash joins the parts: a domain ending in ctx/ with a path of hom/a or
        // /hom/a both end in ctx/hom/a.
        return path.startsWith(SLASH) ? domainUrl + path : domainUrl + SLASH + path;
    }
}
