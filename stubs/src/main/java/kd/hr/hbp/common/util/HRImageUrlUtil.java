// Stands in for the platform class kd.hr.hbp.common.util.HRImageUrlUtil.
package kd.hr.hbp.common.util;

import kd.bos.url.UrlService;

/**
 * 图片地址工具
 */
public class HRImageUrlUtil {

    public static String getImageFullUrl(String path) {
        return UrlService.getImageFullUrl(path);
    }
}
