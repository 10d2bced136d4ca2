/*
 * Service contract for onboarding bills: look them up by candidate id or bill number, build an
 * unsaved bill from a request map, then create or update it and fill in its role and job data. The
 * implementation comes from ServiceFactory through getInstance.
 */
package kd.hr.hom.business.application.tsc;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * 招聘转入职：入职单服务
 */
public interface IOnbrdBillService {

    static IOnbrdBillService getInstance() {
        return ServiceFactory.getService(IOnbrdBillService.class);
    }

    DynamicObject getOnbrdBillByCandidateId(Long candidateId);

    DynamicObject getOnbrdBillByBillNo(String billNo);

    /**
     * 按请求参数生成（未保存的）入职单
     */
    DynamicObject generateOnbrdBill(Map<String, Object> requestMap);

    void createOnbrdBill(DynamicObject onbrdBill);

    /**
     * 初始化入职角色信息并生成入职岗位信息
     */
    void initRoleAndJobInfoHandle(DynamicObject onbrdBill);

    void updateOnbrdBill(DynamicObject onbrdBill);
}
