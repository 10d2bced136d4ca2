// Stands in for the platform class kd.bos.fileservice.FileService.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 文件服务：文件按路径保存在内存中
 */
public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * 保存文件内容（宿主内部使用，如附件转存）
     */
    public void upload(String path, byte[] content) {
        files.put(path, content);
    }

    /**
     * @return 文件内容；文件不存在时为 null
     */
    public InputStream getInputStream(String path) {
        byte[] content = path == null ? null : files.get(path);
        return content == null ? null : new ByteArrayInputStream(content);
    }
}
