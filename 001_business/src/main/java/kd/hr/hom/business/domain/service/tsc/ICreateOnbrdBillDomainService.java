/*
 * Declares sending a message built from a response DTO under a title, and creating or updating a
 * single onboarding bill given as a DynamicObject.
 */
package kd.hr.hom.business.domain.service.tsc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hom.common.entity.tsc.OnbrdRespVal;
import kd.hr.hom.common.entity.tsc.ResponseDTO;

/**
 * 招聘（tsc）创建入职单的领域服务
 */
public interface ICreateOnbrdBillDomainService {

    void sendOnbrdMsg(ResponseDTO<OnbrdRespVal> respDTO, String msgTitle);

    void createOnbrdBill(DynamicObject onbrdBill);

    void updateOnbrdBill(DynamicObject onbrdBill);
}
