// Stands in for the platform class kd.bos.fileservice.extension.FileServiceExtFactory.
package kd.bos.fileservice.extension;

/**
 * 文件服务扩展工厂
 */
public class FileServiceExtFactory {

    private static final FileServiceExt ATTACH_FILE_SERVICE_EXT = new FileServiceExt();

    public static FileServiceExt getAttachFileServiceExt() {
        return ATTACH_FILE_SERVICE_EXT;
    }
}
