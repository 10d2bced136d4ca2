// Stands in for the platform class kd.bos.cache.TempFileCache.
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.url.UrlService;

/**
 * 临时文件缓存：文件内容保存在内存中，以下载地址为键（不按时限清除）
 */
public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * @return 临时文件的完整下载地址
     */
    public String saveAsFullUrl(String fileName, InputStream in, int timeoutSeconds) {
        String url = UrlService.getDomainContextUrl() + "/tempfile/download.do?id=tempfile-" + UUID.randomUUID()
            + "&name=" + fileName;
        // timeoutSeconds is ignored here and the bytes stay in memory for the whole run, unlike
        // the platform cache, which drops a temp file after that many seconds.
        files.put(url, readAll(in));
        return url;
    }

    /**
     * @return 临时文件内容；地址未知时为 null（宿主内部使用，如附件转存）
     */
    public byte[] get(String url) {
        return url == null ? null : files.get(url);
    }

    private static byte[] readAll(InputStream in) {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
