// Stands in for the platform class kd.bos.url.UrlService.
package kd.bos.url;

/**
 * 平台地址：宿主的站点根地址为 http://127.0.0.1:8080/ierp
 */
public class UrlService {

    private static final String DOMAIN = "http://127.0.0.1:8080/ierp";

    public static String getDomainContextUrl() {
        return DOMAIN;
    }

    /**
     * 图片的完整地址；已是完整地址时原样返回
     */
    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getDomainContextUrl() + (path.startsWith("/") ? "" : "/") + path;
    }

    /**
     * 附件的下载地址：.../attachment/download.do?path=文件路径
     */
    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
