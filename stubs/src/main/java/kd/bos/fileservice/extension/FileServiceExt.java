// Stands in for the platform class kd.bos.fileservice.extension.FileServiceExt.
package kd.bos.fileservice.extension;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 文件地址解析
 */
public class FileServiceExt {

    /**
     * 下载地址中的文件路径（参数 path）；不含 path 参数时原样返回
     */
    public String getRealPath(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("path=");
        if (start < 0) {
            return url;
        }
        String path = url.substring(start + "path=".length());
        int end = path.indexOf('&');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        try {
            return URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return path;
        }
    }
}
