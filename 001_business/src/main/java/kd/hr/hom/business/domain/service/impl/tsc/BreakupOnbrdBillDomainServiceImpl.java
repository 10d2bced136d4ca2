/*
 * Carries the break-up (halted onboarding) outcome through a message queue in both directions.
 * sendBreakupOnbrdMsg turns each onboarding bill whose data source is TSC into a ResponseDTO that
 * wraps an OnbrdRespVal, and publishes it as JSON on one fixed queue through a publisher opened
 * once per call. handleBreakupOnbrdMsg works the other way. Given an OnbrdRespVal keyed by
 * application file id, it finds a bill still waiting to start or waiting to onboard, marks it
 * broken up, copies in the break-up fields, stamps the current date and saves it. The two methods
 * share no state.
 */
package kd.hr.hom.business.domain.service.impl.tsc;

import com.google.common.collect.ImmutableList;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.hr.hom.business.domain.repository.OnbrdBillRepository;
import kd.hr.hom.business.domain.service.tsc.IBreakupOnbrdBillDomainService;
import kd.hr.hom.common.entity.tsc.OnbrdRespVal;
import kd.hr.hom.common.entity.tsc.ResponseDTO;
import kd.hr.hom.common.enums.OnbrdDataSourceEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description: 中止入职单信息领域层接口实现类
 */
public class BreakupOnbrdBillDomainServiceImpl implements IBreakupOnbrdBillDomainService {

    private static final Logger logger = LoggerFactory.getLogger(BreakupOnbrdBillDomainServiceImpl.class);

    /**
     * Queue the publisher is bound to; it is passed together with "tsc" when the publisher is
     * created.
     */
    private static final String BREAKUP_ONBRD_QUEUE = "kd.hr.service.message.tsc.tspr.breakuponbrd_queue";

    @Override
    public void sendBreakupOnbrdMsg(List<DynamicObject> onbrdBillList) {
        logger.info("BreakupOnbrdBillDomainServiceImpl.sendBreakupOnbrdMsg.start");

        // One publisher serves the whole list. It is closed in the finally block even when a
        // publish fails, so every call opens a new one.
        MessagePublisher mqServer = MQFactory.get().createSimplePublisher("tsc", BREAKUP_ONBRD_QUEUE);

        try {
            for (DynamicObject onbrdBill : onbrdBillList) {
                logger.info("BreakupOnbrdBillDomainServiceImpl.onbrdBill.[{}]", onbrdBill);

                // 只有外招会收到响应信息
                String dataSource = onbrdBill.getString("datasource");
                // Bills from any other data source are skipped silently. Comparing from the enum
                // value means a null datasource is also just skipped.
                if (!OnbrdDataSourceEnum.TSC.getValue().equals(dataSource)) {
                    continue;
                }

                // 获取应聘档案id
                Long appFileId = onbrdBill.getDynamicObject("candidate").getLong("appfileid");
                // 中止类型
                Long breakupTypeId = onbrdBill.getLong("breakuptype");
                // 中止原因
                Long breakupReasonId = onbrdBill.getLong("breakupreason");
                // 中止说明
                String breakupRemarks = onbrdBill.getString("breakupremarks");

                // The payload copies the application file id, the break-up type, reason and
                // remarks, plus the offer number and offer id from the bill.
                OnbrdRespVal onbrdRespVal = new OnbrdRespVal();
                onbrdRespVal.setAppFileId(appFileId);
                onbrdRespVal.setBreakupTypeId(breakupTypeId);
                onbrdRespVal.setBreakupReasonId(breakupReasonId);
                onbrdRespVal.setBreakupRemarks(breakupRemarks);
                onbrdRespVal.setOfferNumber(onbrdBill.getString("offernumber"));
                onbrdRespVal.setOnbrdOfferId(onbrdBill.getLong("offerid"));

                // 将相应结果进行封装
                ResponseDTO<OnbrdRespVal> responseDTO = new ResponseDTO<>();
                // Marks the response with onboarding type "C" and success true, and sets the
                // payload just built as its result.
                responseDTO.setOnboardType("C");
                responseDTO.setResult(onbrdRespVal);
                responseDTO.setSuccess(Boolean.TRUE);

                // 发送MQ消息
                logger.info("send breakup onbrd message body : {}", responseDTO);
                try {
                    mqServer.publish(SerializationUtils.toJsonString(responseDTO));
                } catch (Exception ex) {
                    logger.error("send breakup onbrd message error :", ex);
                    // A failed publish stops the loop. Messages for earlier bills in the list are
                    // already sent and later ones are not. The caller gets a KDBizException
                    // carrying only the original message.
                    throw new KDBizException(ex.getMessage());
                }
            }
        } finally {
            if (mqServer != null) {
                mqServer.close();
            }
        }
    }

    @Override
    public void handleBreakupOnbrdMsg(OnbrdRespVal onbrdRespVal) {
        logger.info("BreakupOnbrdBillDomainServiceImpl.handleBreakupOnbrdMsg.start");

        // 获取应聘档案id
        Long appFileId = onbrdRespVal.getAppFileId();

        // 寻找处于'待录入'和'待入职'的入职单
        QFilter qFilter = new QFilter("enrollstatus", "in", ImmutableList.of(OnbrdStatusEnum.WAIT_START.getValue(), OnbrdStatusEnum.WAIT_ONBRD.getValue()));
        // Matching is by the candidate's application file id within the two waiting statuses, so a
        // bill in any other status is never changed.
        qFilter.and("candidate.appfileid", "=", appFileId);
        // Only the status and the four break-up fields are loaded, which are the fields written
        // below.
        DynamicObject[] onbrdBillDys = OnbrdBillRepository.findOnbrdBills("enrollstatus, breakuptype, breakupreason, breakupremarks, breakupdate", new QFilter[]{qFilter});

        // With no matching bill the message is dropped without error. With several, only the first
        // one returned is updated, and the repository's order decides which one that is.
        if (ObjectUtils.isNotEmpty(onbrdBillDys)) {
            // 修改入职单入职状态，并保存相关信息
            DynamicObject onbrdBillDy = onbrdBillDys[0];
            onbrdBillDy.set("enrollstatus", OnbrdStatusEnum.BREAK_UP.getValue());
            onbrdBillDy.set("breakuptype", onbrdRespVal.getBreakupTypeId());
            onbrdBillDy.set("breakupreason", onbrdRespVal.getBreakupReasonId());
            onbrdBillDy.set("breakupremarks", onbrdRespVal.getBreakupRemarks());
            // The break-up date is the time the message is handled here, not a time taken from the
            // message.
            onbrdBillDy.set("breakupdate", new Date());

            // 保存单据
            OnbrdBillRepository.saveOnbrdBillInfo(onbrdBillDy);
        }
    }
}
