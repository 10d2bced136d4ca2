/*
 * Declares lookups of one onboarding bill by candidate id, by id with a chosen property list, or
 * by bill number. It also declares creation from a request map, a status change with a remark, and
 * two batch validations: one returning a ValidResult per employee id, the other a Boolean per
 * String key for admin org ids at an effect date.
 */
package kd.hr.hom.business.domain.service.onbrd;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.common.entity.ValidResult;

/**
 * 入职单服务：供外部系统查询、创建入职单及变更入职状态
 */
public interface IOnbrdService {

    DynamicObject getOnbrdBillByCandidateId(Long candidateId);

    DynamicObject getOnbrdBillById(String selectProperties, Long onbrdId);

    DynamicObject getOnbrdBillByBillNo(String billNo);

    Map<String, Object> createOnboardBill(Map<String, Object> requestMap);

    Map<String, Object> updateOnboardBillStatus(Long onbrdId, String status, String remark);

    Map<Long, ValidResult> validAgainOnboards(List<Long> employeeIds);

    Map<String, Boolean> validateVirtuallyOrg(List<Long> adminOrgIds, Date effectDate);
}
