/*
 * Fallback annotated with the service key "default" for unsupported operation types. Validation
 * always fails with the localized "operation not supported" message, and execution does nothing
 * and returns null instead of a result tuple.
 */
package kd.hr.hom.business.domain.service.impl.onbrd;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hom.business.application.common.Service;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillExecuteService;

/**
 * description: 默认实现，不支持此类型
 */
@Service("default")
public class DefaultOnbrdBillExecuteServiceImpl implements IOnbrdBillExecuteService {
    @Override
    public Tuple<Boolean, String> validateOnbrdBill(DynamicObject onbrdBill) {
        return Tuple.create(false, ResManager.loadKDString("暂不支持此操作",
            "IOnbrdBillExecuteService_0", "hr-hom-business", new Object[0]));
    }

    @Override
    public Tuple<Boolean, String> executeOnbrdBill(DynamicObject onbrdBill, String remark) {
        return null;
    }
}
