/*
 * Asks the hpfs application to roll back a personnel-change action for an onboarding bill and
 * turns the reply into an error text, or null when the rollback succeeded. The bill is looked up
 * first so that its discard event can go into the request and its name into a notification. Once
 * the remote call has returned a non-null result, and the bill exists, a rollback action message
 * is published with that remote result as its body.
 */
package kd.hr.hom.business.domain.service.impl.hpfs;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.domain.repository.OnbrdBillRepository;
import kd.hr.hom.business.domain.service.hpfs.IHpfsDataDomainService;
import kd.hr.hom.business.mq.action.MessagePublisher;
import kd.hr.hom.common.constant.ActionMessageConstants;

/**
 * hpfs 数据回掉业务实现
 */
public class HpfsDataDomainService implements IHpfsDataDomainService {

    private static final Log LOGGER = LogFactory.getLog(HpfsDataDomainService.class);
    /**
     * Application id, service name and method name used for the remote call, then the keys of the
     * request map.
     */
    private static final String APP_ID_HPFS = "hpfs";
    private static final String IHPFS_ROLLBACK_SERVICE = "IHPFSRollbackService";
    private static final String DATA_ROLLBACK = "dataRollback";
    private static final String BILL_ID = "billId";
    private static final String CHG_ACTION_ID = "chgaction";
    private static final String BILL_NO = "billNo";

    @Override
    public String dataRollback(Long billId, Long chgActionId, String billNo) {
        LOGGER.info("invoke dataRollback onBrdBillId:{},chgActionId:{},billNo:{}", billId, chgActionId, billNo);
        // The map holds at most four entries: billId, chgaction, billNo and, when the bill is
        // found, eventId.
        Map<String, Object> params = new HashMap<>(4);
        params.put(BILL_ID, billId);
        params.put(CHG_ACTION_ID, chgActionId);
        params.put(BILL_NO, billNo);
        // Only name and discardevent are loaded, because those are the only bill fields read
        // later.
        DynamicObject onBrd = OnbrdBillRepository.findOnbrdBillById(String.join(",", "name", "discardevent"), billId);
        if (!HRObjectUtils.isEmpty(onBrd)) {
            long discardEvent = onBrd.getLong("discardevent");
            LOGGER.info("discardEvent:{}", discardEvent);
            params.put("eventId", discardEvent);
        }
        // The remote method gets the whole params map as its single argument, and its reply is
        // treated as a map.
        Map<String, Object> result =
                (Map<String, Object>) HRMServiceHelper.invokeHRService(APP_ID_HPFS, IHPFS_ROLLBACK_SERVICE,
                        DATA_ROLLBACK, new Object[]{params});
        // A null reply returns the localized error text at once, and no notification is sent.
        if (result == null) {
            LOGGER.error("invoke dataRollback return null");
            return ResManager.loadKDString("人事事务变动撤回接口调用异常，请联系管理员。", "HpfsDataDomainService_0",
                    "hr-hom-business");
        }
        LOGGER.info("invoke dataRollback result:{}", result);
        // A missing code or msg becomes null rather than the string "null".
        String code = Optional.ofNullable(result.get("code")).map(Object::toString).orElse(null);
        String msg = Optional.ofNullable(result.get("msg")).map(Object::toString).orElse(null);

        // The message is sent whether the rollback succeeded or not, as long as the bill was
        // found.
        if (!HRObjectUtils.isEmpty(onBrd)) {
            sendOnBrdRollbackActionMessage(onBrd,result);
        }

        // For example, a code of "200" gives null, while a code of "500" with msg "x" gives "x";
        // msg itself may be null.
        return HRStringUtils.equals(code, "200") ? null : msg;
    }

    /**
     * 撤回入职单发送消息通知
     *
     * @param onBrd
     */
    private void sendOnBrdRollbackActionMessage(DynamicObject onBrd, Map<String, Object> body) {
        // The localized pattern takes the bill name as its single %s argument.
        String title = String.format(Locale.ROOT, ResManager.loadKDString("%s入职单据撤回", "RepealOnbrdConfirmEdit_5",
                "hr-hom-business"),
                onBrd.getString("name"));
        // The message number joins the bill id with the current millis, for example
        // "1001_<millis>", so repeated rollbacks of one bill get distinct numbers.
        String msgNumber = String.format("%s_%s", onBrd.getString("id"), System.currentTimeMillis());
        MessagePublisher.sendActionMessage(msgNumber, "MP20230703001091",
                title, ActionMessageConstants.ACTION_ID_ON_BRD_ROLLBACK, body);
    }
}
