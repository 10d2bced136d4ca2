/*
 * Passes onboarding work to the hpfs person-change service. getChgRecord forwards a query for
 * change records and unwraps the service's reply. executeNewPersonChangeEffect reloads the given
 * onboarding bills by id and hands them to the template property handler, which saves effect
 * messages. The only state shared between the two methods is the logger.
 */
package kd.hr.hom.business.application.impl.hpfs;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hom.business.application.hpfs.IPerChgBizService;
import kd.hr.hom.business.domain.service.handler.HomHPFSTemplatePropertyHandler;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;

public class IPerChgBizServiceImpl implements IPerChgBizService {
    private static final Log LOGGER = LogFactory.getLog(IPerChgBizServiceImpl.class);

    @Override
    public Map<Long, List<Map<String, Object>>> getChgRecord(Map<String, Object> param) {
        LOGGER.info("###IPerChgBizServiceImpl.getChgRecord param : {}", param);
        //调用人员信息服务查询人员异动单接口
        //返回的Map<BillEntityId, List<Map>>
        Map<String, Object> perChgResult = (Map<String, Object>) HRMServiceHelper.invokeHRService("hpfs",
                "IHPFSPersonChgService", "getChgRecord", new Object[]{param});
        LOGGER.info("###IPerChgBizServiceImpl.getChgRecord result : {}", perChgResult);

        // Data is returned only when the reply is non-empty and its success flag is exactly
        // Boolean.TRUE. A null reply, a false flag or a missing flag yields an empty immutable
        // map.
        if (!HRMapUtils.isEmpty(perChgResult) && Boolean.TRUE.equals(perChgResult.get("success"))) {
            return (Map<Long, List<Map<String, Object>>>) perChgResult.get("data");
        }
        return Collections.emptyMap();
    }

    /**
     * 新员入职后，生效入职异动/单据
     */
    @Override
    public void executeNewPersonChangeEffect(List<DynamicObject> onbrdBillInfoList) {
        // Only the ids are read from the input objects. The bills are queried again by id, so the
        // handler receives the loaded records rather than the caller's instances.
        List<Long> billIds = onbrdBillInfoList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", billIds);
        DynamicObject[] onbrdBills = IOnbrdBillDomainService.getInstance().findOnbrdBills("", new QFilter[]{qFilter});

        HomHPFSTemplatePropertyHandler.getInstance().saveHPFSEffectMessage(onbrdBills);
    }

}
