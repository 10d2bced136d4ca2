// Stands in for the platform class kd.bos.fileservice.FileServiceFactory.
package kd.bos.fileservice;

/**
 * 文件服务工厂
 */
public class FileServiceFactory {

    private static final FileService ATTACHMENT_FILE_SERVICE = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT_FILE_SERVICE;
    }
}
