package kd.hr.hom.business.application.onbrd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hom.common.entity.DataDiv;

/**
 * Call validStatusAndProcessBill first. callRpcService takes the DataDiv that it returns.
 */
public interface IRepealOnbrdConfirmService {

    /**
     * 校验实体状态并处理单据
     *
     * @param onbrdBill 入职单
     * @return
     */
    DataDiv<DynamicObject> validStatusAndProcessBill(DynamicObject onbrdBill);

    /**
     * do rpc call service
     *
     * @param dataDiv
     */
    void callRpcService(DataDiv<DynamicObject> dataDiv);
}

