/*
 * Reads a file's bytes from a location that may be a file-server path, a platform download address
 * or an http(s) address, and returns them as bytes, an in-memory stream or Base64. Each method
 * that reads content goes through readBytes, which maps the address to a file-server path, asks
 * the attachment file service first and only then fetches http(s) addresses over the network.
 * urlToByte and the methods built on it log IO failures and return null, while
 * imageToBase64ByOnline lets them propagate. getImageFullUrl only delegates to UrlService.
 */
package kd.hr.hom.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;

/**
 * 文件服务器上的文件（图片、附件）：完整地址、内容与 Base64。
 * 地址可以是文件服务器路径、平台下载地址（path 参数为文件路径）或外部 http(s) 地址。
 */
public class FileServiceUtils {

    private static final Log LOGGER = LogFactory.getLog(FileServiceUtils.class);

    private static final String PATH_PARAM = "path=";

    /**
     * Used as both connect and read timeout, so a slow external fetch can wait about 30 seconds in
     * each phase.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private FileServiceUtils() {
    }

    /**
     * @param path 文件服务器中的图片路径
     * @return 图片的完整地址
     */
    public static String getImageFullUrl(String path) {
        return UrlService.getImageFullUrl(path);
    }

    /**
     * @return 图片内容的 Base64，读不到时为空串
     */
    public static String getImageBase64(String url) {
        byte[] content = urlToByte(url);
        // A failed read (null) and an empty file both give ''.
        return content == null || content.length == 0 ? "" : Base64.getEncoder().encodeToString(content);
    }

    /**
     * @return 图片内容的 Base64，读不到时为空串
     * @throws IOException 读取外部地址失败
     */
    public static String imageToBase64ByOnline(String url) throws IOException {
        byte[] content = readBytes(url);
        return content == null || content.length == 0 ? "" : Base64.getEncoder().encodeToString(content);
    }

    /**
     * @return 文件内容，读不到时为空
     */
    public static byte[] urlToByte(String url) {
        try {
            return readBytes(url);
        } catch (IOException e) {
            LOGGER.error("read file error, url:" + url, e);
            return null;
        }
    }

    /**
     * @return 文件内容的输入流，读不到时为空
     */
    public static InputStream getInputStreamByUrl(String url) {
        byte[] content = urlToByte(url);
        // The bytes are read fully first, so the returned stream is in memory and keeps no
        // connection open.
        return content == null ? null : new ByteArrayInputStream(content);
    }

    private static byte[] readBytes(String url) throws IOException {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String path = toFilePath(url);
        InputStream fileServerStream = FileServiceFactory.getAttachmentFileService().getInputStream(path);
        // A path with a leading slash is retried without it, e.g. '/a/b.png' and then 'a/b.png'.
        if (fileServerStream == null && path.startsWith("/")) {
            fileServerStream = FileServiceFactory.getAttachmentFileService().getInputStream(path.substring(1));
        }
        if (fileServerStream != null) {
            return readAll(fileServerStream);
        }
        // Reached only when the file service has no file; the original address, not the mapped
        // path, is fetched.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    LOGGER.warn("read file failed, url:" + url + ", status:" + connection.getResponseCode());
                    return null;
                }
                return readAll(connection.getInputStream());
            } finally {
                // Disconnect runs whether the status is not 200, reading fails or reading
                // succeeds.
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * 地址对应的文件服务器路径：平台下载地址取 path 参数，平台地址去掉站点前缀，其余原样
     */
    private static String toFilePath(String url) {
        int pathIndex = url.indexOf(PATH_PARAM);
        // The parameter counts only after '?', e.g. '...?path=%2Fa%2Fb.png&x=1' yields '/a/b.png'
        // after UTF-8 decoding.
        if (pathIndex >= 0 && url.indexOf('?') >= 0 && url.indexOf('?') < pathIndex) {
            String path = url.substring(pathIndex + PATH_PARAM.length());
            int end = path.indexOf('&');
            path = end >= 0 ? path.substring(0, end) : path;
            try {
                return URLDecoder.decode(path, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                // Every Java platform supports UTF-8, so this undecoded fallback is not reached in
                // practice.
                return path;
            }
        }
        String domain = UrlService.getDomainContextUrl();
        // An address under the platform's domain context url keeps only the rest, e.g. domain +
        // '/img/a.png' becomes '/img/a.png'.
        if (url.startsWith(domain)) {
            return url.substring(domain.length());
        }
        return url;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // try-with-resources closes the source stream, from the file service or HTTP, once it is
        // copied.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
