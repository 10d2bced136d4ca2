/*
 * Declares the lookup of an attachment type by its id. The static accessor returns whatever
 * implementation ServiceFactory has registered for this interface.
 */
package kd.hr.hom.business.domain.service.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * 附件上传配置服务
 */
public interface IUploadConfigDomainService {

    static IUploadConfigDomainService getInstance() {
        return ServiceFactory.getService(IUploadConfigDomainService.class);
    }

    /**
     * @param attachmentTypeId 附件类型id
     * @return 附件类型
     */
    DynamicObject getAttachmentType(Long attachmentTypeId);
}
