/*
 * Domain operations for onboarding bills: saving a new bill, updating an existing one, and sending
 * an onboarding response out. sendOnbrdMsg serializes the response to JSON under the key "hom2tsc"
 * and hands it to MsgPublisherUtils with a fixed publish number and action id. The three methods
 * are independent and keep no state of their own.
 */
package kd.hr.hom.business.domain.service.impl.tsc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hom.business.application.utils.MsgPublisherUtils;
import kd.hr.hom.business.domain.repository.OnbrdBillRepository;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.tsc.ICreateOnbrdBillDomainService;
import kd.hr.hom.common.entity.tsc.OnbrdRespVal;
import kd.hr.hom.common.entity.tsc.ResponseDTO;

/**
 * description: 创建入职单相关信息领域层接口实现类
 */
public class CreateOnbrdBillDomainServiceImpl implements ICreateOnbrdBillDomainService {

    private static final Log log = LogFactory.getLog(CreateOnbrdBillDomainServiceImpl.class);

    private static final String MSGPUB_NO = "MP20220825001007";

    private static final Long ACTION_ID = 101010L;

    @Override
    public void sendOnbrdMsg(ResponseDTO<OnbrdRespVal> respDTO, String msgTitle) {
        log.info("CreateOnbrdBillDomainServiceImpl.sendOnbrdMsg respDTO -> {}", JSONObject.toJSONString(respDTO));

        Map<String, Object> map = new HashMap<>();
        map.put("hom2tsc", JSON.toJSONString(respDTO));
        // A fresh long id is generated for each dispatch, so repeated calls with the same response
        // go out under different ids.
        MsgPublisherUtils.dispPublishAction(MSGPUB_NO, ID.genLongId(), msgTitle, ACTION_ID, map);
    }

    @Override
    public void createOnbrdBill(DynamicObject onbrdBill) {
        log.info("CreateOnbrdBillDomainServiceImpl.createOnbrdBill candidateNumber -> {}", onbrdBill.getString("candidatenumber"));
        log.info("CreateOnbrdBillDomainServiceImpl.createOnbrdBill candidateid -> {}", onbrdBill.getString("candidate"));
        OnbrdBillRepository.saveOnbrdBillInfo(onbrdBill);
    }

    @Override
    public void updateOnbrdBill(DynamicObject onbrdBill) {
        log.info("CreateOnbrdBillDomainServiceImpl.createOnbrdBill candidateNumber -> {}", onbrdBill.getString("candidatenumber"));
        // Updates go through the common repository against the hom_onbrdbilltpl entity, not the
        // onboarding bill repository used for creation.
        HomCommonRepository.updateDynamicObject("hom_onbrdbilltpl", onbrdBill);
    }

}
