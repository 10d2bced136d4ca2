/*
 * Sends onboarding bills to person-file change processing and records the outcome in integrate
 * logs. publish first builds one parameter string per bill, passing hom_perchg_result_queue along.
 * It then reloads and saves the bills with their sync status set to in progress, and handles each
 * bill in turn. Bills whose change action is new are executed directly; others are published to
 * the hpfs_perchg_queue_onbrd queue. Each failing bill gets a failed log and a failed sync status
 * at once, while the successful ones get success logs together after the loop. The publisher is
 * closed at the end in all cases.
 */
package kd.hr.hom.business.application.impl.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hom.business.application.hpfs.IPerChgBizService;
import kd.hr.hom.business.application.hpfs.IPersonFileIntegrateService;
import kd.hr.hom.business.domain.service.integrate.IIntegrateService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.IntegrateEnum;
import kd.hr.hom.common.enums.PositionTypeEnum;
import kd.hr.hom.common.enums.SynchStatusEnum;
import kd.hr.hom.common.util.HOMObjectUtils;

/**
 * 人员档案同步发送
 */
public class HomPersonFilePublisher {
	private static final Log LOGGER = LogFactory.getLog(HomPersonFilePublisher.class);

	/**
	 * Fields read from existing integrate log records; they cover what setIntegrateLog and the
	 * send status updates write.
	 */
	private static final String selProperties = "onbrd" + "," + "sendstatus" + "," + "sendtext" + "," + "sendtext_tag" + "," + "modifier" + "," + "modifytime";

	public static void publish(Long userId, List<DynamicObject> onbrdBillInfoList) {
		IIntegrateService service = IIntegrateService.getInstance();
		IOnbrdBillDomainService onbrdService=IOnbrdBillDomainService.getInstance();
		LOGGER.info("Start publish");
		MessagePublisher pub = MQFactory.get().createSimplePublisher("hr", "hpfs_perchg_queue_onbrd");
		List<String> paramInfos = IPersonFileIntegrateService.getInstance().getParamsByOnbrdBills(userId, onbrdBillInfoList, "hpfs_perchg_queue_onbrd", "hom_perchg_result_queue",null);
		Map<Long, String> ids = new HashMap<>(onbrdBillInfoList.size());
		try {
			LOGGER.info(new StringBuilder("paramInfos.size():").append(paramInfos.size()).toString());
			saveOnbrd(onbrdService,onbrdBillInfoList);
			// paramInfos is matched to onbrdBillInfoList by index, so the service must return the
			// strings in the bills' order and no more of them than there are bills.
			for (int i = 0; i < paramInfos.size(); i++) {
				String paramInfo = paramInfos.get(i);
				// A null bill entry maps to onbrd id 0.
				Long onbrdId = (onbrdBillInfoList.get(i) != null) ? onbrdBillInfoList.get(i).getLong("id") : 0L;
				LOGGER.info(paramInfo);
				try {
					// The flag is read from the bill's affaction reference through a dotted
					// property path.
					boolean isnewchgaction = onbrdBillInfoList.get(i).getBoolean("affaction.isnewchgaction");
					// 新变动操作直接调用后台代码同步生效，其他的走队列同步
					if(isnewchgaction) {
						IPerChgBizService.getInstance().executeNewPersonChangeEffect(Collections.singletonList(onbrdBillInfoList.get(i)));
					}else {
						pub.publish(paramInfo);
					}
					// Only bills handled without an exception reach ids, keyed by onbrd id, with
					// their parameter string as the send text.
					ids.put(onbrdId,paramInfo);
				} catch (Exception exp) {
					LOGGER.error("==HomPersonFilePublisher.exp==", exp);
					saveFailIntegrateLog(service, paramInfo, onbrdId, IntegrateEnum.INTEGRATE_SPOT_PERSON.getValue());
					QFilter onbrdFilter = new QFilter("id", "=", onbrdId);
					DynamicObject onbrdBill = onbrdService.findOnbrdBill("synchstatus", new QFilter[] {onbrdFilter });
					if (!HRObjectUtils.isEmpty(onbrdBill)) {
						onbrdBill.set("synchstatus", SynchStatusEnum.SYNCH_FAIL.getValue());
						onbrdService.saveOnbrdBillInfo(onbrdBill);
					}
				}
			}
			saveSuccessLogs(service, ids, IntegrateEnum.INTEGRATE_SPOT_PERSON.getValue());
		} catch (Exception exp) {
			LOGGER.error("===sendMessage error===", exp);
		} finally {
			pub.close();
			LOGGER.info("MessagePublisher.close");
		}
		LOGGER.info("End publish");
	}
	
	/**
	 * Reloads the bills by id with the listed fields, adjusts them, and saves them in one batch.
	 */
	private static void saveOnbrd(IOnbrdBillDomainService onbrdService,List<DynamicObject> onbrdBillInfoList) {
		if(!CollectionUtils.isEmpty(onbrdBillInfoList)) {
			Set<Long> ids = onbrdBillInfoList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
			if(CollectionUtils.isEmpty(ids)) {
				return;
			}
			QFilter onbrdFilter = new QFilter("id", "in", ids);
			String selectFields = "synchstatus,isprobation,probationtime,perprobationtime,ajobscmorg,ajoblevel,ajobgrade,apositiontype,aposition,aposition.org";
			DynamicObject[] onbrdBills = onbrdService.findOnbrdBills(selectFields, new QFilter[]{onbrdFilter});
			for(DynamicObject onbrd:onbrdBills) {
				String syncStatus = onbrd.getString("synchstatus");
				// A bill already synced successfully keeps that status; any other status becomes
				// in progress.
				if(!SynchStatusEnum.SYNCH_SUCCESS.getValue().equals(syncStatus)) {
					onbrd.set("synchstatus", SynchStatusEnum.SYNCH_DOING.getValue());
				}
				boolean isprobation = onbrd.getBoolean("isprobation");
				// Without probation, the probation length is reset to 0 and the probation end text
				// to empty.
				if(!isprobation) {
					onbrd.set("probationtime", 0);
					onbrd.set("perprobationtime", "");
				}
				long ajobscmorgId = onbrd.getLong("ajobscmorg.id");
				DynamicObject ajobLevel = onbrd.getDynamicObject("ajoblevel");
				DynamicObject ajobGrade = onbrd.getDynamicObject("ajobgrade");
				// Example: a bill of position type with no ajobscmorg but a job grade set takes
				// the org of its aposition as ajobscmorg; with neither grade nor level set, it
				// stays empty.
				if(HOMObjectUtils.isEmptyWithDynamicObjectField(ajobscmorgId) && (!HRObjectUtils.isEmpty(ajobGrade)
						|| !HRObjectUtils.isEmpty(ajobLevel))
						&& PositionTypeEnum.POSITIONTYPE_POSITION.getValue().equals(onbrd.getString("apositiontype"))) {
					DynamicObject positionDy = onbrd.getDynamicObject("aposition");
					onbrd.set("ajobscmorg",positionDy.getDynamicObject("org"));
				}
			}
			onbrdService.saveOnbrdBillInfos(onbrdBills);
		}
	}
	
	/**
	 * Existing logs for these bills at this integrate spot are set to success with the new send
	 * text, and each handled id is removed from ids. New success logs are then created for the ids
	 * left over. This changes the caller's map.
	 */
	private static void saveSuccessLogs(IIntegrateService service, Map<Long, String> ids, String integrateSpot) {
		QFilter filter = (new QFilter("onbrd.id", "in", ids.keySet())).and("integratespot", "=", integrateSpot);
		DynamicObject[] integrateLogs = service.findIntegrateLogs(selProperties,new QFilter[] { filter });
		if (!HRObjectUtils.isEmpty(integrateLogs) && integrateLogs.length > 0) {
			for (int i = 0; i < integrateLogs.length; i++) {
				DynamicObject integrateLog = integrateLogs[i];
				integrateLog.set("sendstatus", IntegrateEnum.SEND_SUCCESS.getValue());
				setIntegrateLog(ids.get(integrateLog.getLong("onbrd.id")), integrateLog);
				ids.remove(integrateLog.getLong("onbrd.id"));
			}
			service.saveIntegrateLogs(integrateLogs);
		}
		if (!CollectionUtils.isEmpty(ids)) {
			List<DynamicObject> dyList = new ArrayList<>(ids.size());
			for (Map.Entry<Long, String> entry : ids.entrySet()) {
				Long onbrdId = entry.getKey();
				String paramInfo = entry.getValue();
				HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hom_integratelog");
				DynamicObject logDy = getIntegrateDy(onbrdId, serviceHelper, paramInfo, integrateSpot);
				logDy.set("sendstatus", IntegrateEnum.SEND_SUCCESS.getValue());
				dyList.add(logDy);
			}
			service.saveIntegrateLogs(dyList.toArray(new DynamicObject[dyList.size()]));
		}
	}

	/**
	 * Updates the existing log for this bill and spot to failed, or creates a new failed log when
	 * none exists.
	 */
	private static void saveFailIntegrateLog(IIntegrateService service, String paramInfo, Long onbrdId, String integrateSpot) {
		QFilter filter = (new QFilter("onbrd.id", "=", onbrdId)).and("integratespot", "=", integrateSpot);
		DynamicObject integrateLog = service.findIntegrateLog(selProperties,new QFilter[] {filter });
		if (!HRObjectUtils.isEmpty(integrateLog)) {
			integrateLog.set("sendstatus", IntegrateEnum.SEND_FAIL.getValue());
			setIntegrateLog(paramInfo, integrateLog);
			service.saveIntegrateLog(integrateLog);
		} else {
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hom_integratelog");
			DynamicObject logDy = getIntegrateDy(onbrdId, serviceHelper, paramInfo, integrateSpot);
			logDy.set("sendstatus", IntegrateEnum.SEND_FAIL.getValue());
			service.saveIntegrateLog(logDy);
		}
	}

	/**
	 * Builds an unsaved log record with the current user and time, consume status waiting and
	 * method MQ; callers set sendstatus and save it.
	 */
	private static DynamicObject getIntegrateDy(Long onbrdId, HRBaseServiceHelper serviceHelper, String sendText, String integrateSpot) {
		DynamicObject logDy = serviceHelper.generateEmptyDynamicObject();
		logDy.set("onbrd", onbrdId);
		logDy.set("createtime", new Date());
		logDy.set("creator", RequestContext.get().getCurrUserId());
		logDy.set("modifytime", new Date());
		logDy.set("modifier", RequestContext.get().getCurrUserId());
		logDy.set("sendtime", new Date());
		logDy.set("sendtext_tag", sendText);
		logDy.set("consumestatus", IntegrateEnum.CONSUME_WAIT.getValue());
		logDy.set("integratespot", integrateSpot);
		logDy.set("integratemethod", IntegrateEnum.INTEGRATE_MQ.getValue());
		return logDy;
	}

	/**
	 * Stores the parameter string as the send text and stamps the current user and time as
	 * modifier.
	 */
	private static void setIntegrateLog(String paramInfo, DynamicObject integrateLog) {
		integrateLog.set("sendtext_tag",paramInfo);
		integrateLog.set("modifier", RequestContext.get().getCurrUserId());
		integrateLog.set("modifytime", new Date());
	}
}
