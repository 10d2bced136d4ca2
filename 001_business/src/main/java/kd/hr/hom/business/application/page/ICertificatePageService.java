package kd.hr.hom.business.application.page;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 证件信息页面服务
 */
public interface ICertificatePageService {

    /**
     * 按证件类型校验证件号码格式
     *
     * @return 格式正确或无需校验时为true
     */
    boolean validateCreNumber(DynamicObject credentialsType, String credentialsNumber);
}
