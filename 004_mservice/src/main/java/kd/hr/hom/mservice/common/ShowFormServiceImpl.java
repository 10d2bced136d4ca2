/*
 * Resolves a form-show request by entity and operation to a strategy service and returns either
 * the built FormShowParameter or a failure result. The static map links each supported operation
 * enum to a service name looked up through ServiceFactory. An unknown operation, an unmapped
 * service or a business exception from the strategy all end in a failure result.
 */
package kd.hr.hom.mservice.common;

import com.google.common.collect.Maps;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hom.api.IShowFormService;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.common.IBuildShowFormStrategyService;
import kd.hr.hom.common.enums.ShowFormOpEnum;
import kd.hr.hom.common.util.ShowFormResultHelper;

/**
 * 方案中心-单据页面引导
 */
public class ShowFormServiceImpl implements IShowFormService {
    /**
     * Holds only the approve-reject and approve-fail collection operations; other enum values have
     * no strategy name here.
     */
    static EnumMap<ShowFormOpEnum, String> showFormOpMap = Maps.newEnumMap(ShowFormOpEnum.class);

    static {
        showFormOpMap.put(ShowFormOpEnum.COLLECT_APPROVE_REJECT, "BuildApproveRejectFormStrategy");
        showFormOpMap.put(ShowFormOpEnum.COLLECT_APPROVE_FAIL, "BuildApproveFailFormStrategy");
    }

    /**
     * 根据操作标识和参数判断，构建弹出页面携带参数
     * @param entityNum 实体标识
     * @param opNum 操作标识
     * @param billId 单据id
     * @param params 其他参数
     * @return 结果MAP，失败时含错误信息，成功时含页面参数
     */
    @Override
    public Map<String, Object> getShowParameterByOp(String entityNum, String opNum, Long billId, Map<String, Object> params) {
        ShowFormOpEnum showFormOpEnum = ShowFormOpEnum.getShowFormOpEnum(entityNum, opNum);
        // An entity and operation pair that resolves to no enum fails at once with the same
        // message as an unmapped service.
        if(HRObjectUtils.isEmpty(showFormOpEnum)){
            return ShowFormResultHelper.resultFail(ResManager.loadKDString("请传入正确的操作标识", "ShowFormServiceImple_0", "hr-hom-mservice", new Object[0]), "12");
        }
        IBuildShowFormStrategyService service = (IBuildShowFormStrategyService)ServiceFactory.getService(showFormOpMap.get(showFormOpEnum));
        // When no service is obtained, control falls through to the failure result at the end.
        if(!HRObjectUtils.isEmpty(service)){
            try{
                FormShowParameter formShowParameter = service.buildFormShowParameter(billId, params);
                return ShowFormResultHelper.resultOk(formShowParameter);
            }catch (KDBizException e){
                return ShowFormResultHelper.resultFail(e.getMessage(), "12");
            }
        }
        return ShowFormResultHelper.resultFail(ResManager.loadKDString("请传入正确的操作标识", "ShowFormServiceImple_0", "hr-hom-mservice", new Object[0]), "12");
    }
}
