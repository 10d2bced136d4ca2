/*
 * Declares a check and an action on one onboarding bill, each returning a success flag paired with
 * a message; only the action takes a remark.
 */
package kd.hr.hom.business.domain.service.onbrd;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按入职状态对入职单执行的操作（默认、确认入职、终止入职），按 @Service 名称取实现
 */
public interface IOnbrdBillExecuteService {

    Tuple<Boolean, String> validateOnbrdBill(DynamicObject onbrdBill);

    Tuple<Boolean, String> executeOnbrdBill(DynamicObject onbrdBill, String remark);
}
