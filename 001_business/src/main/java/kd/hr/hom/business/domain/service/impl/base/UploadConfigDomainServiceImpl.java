/*
 * Looks up one hcf_attachmenttype record by primary key through HomCommonRepository with an empty
 * field list and returns the result as is.
 */
package kd.hr.hom.business.domain.service.impl.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.base.IUploadConfigDomainService;

/**
 * 附件上传配置服务
 * <p>
 * 附件类型（hcf_attachmenttype）给出附件所属的候选人实体 entityname 与附件面板 attachmentpanel。
 */
public class UploadConfigDomainServiceImpl implements IUploadConfigDomainService {

    private static final String ENTITY_ATTACHMENT_TYPE = "hcf_attachmenttype";

    @Override
    public DynamicObject getAttachmentType(Long attachmentTypeId) {
        return HomCommonRepository.queryDynamicObjectByPk(ENTITY_ATTACHMENT_TYPE, "", attachmentTypeId);
    }
}
