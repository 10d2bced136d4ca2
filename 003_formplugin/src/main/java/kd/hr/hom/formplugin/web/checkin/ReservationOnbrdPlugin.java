/*
 * Handles reservation of pending onboarding bills from a dialog. Before any operation it cancels
 * if the bills are already enrolled or ended. After a successful save it applies the reserved date
 * and city. One selected bill is checked directly against its validity date, the organization
 * effect-date check and the rule-engine entry-date check, then saved. Several bills instead open a
 * modal listing every bill with counts and reasons, and when that modal returns ok only the bills
 * passing the same checks are saved. saveDate writes in one transaction scope and starts three
 * background notification tasks only if no exception was caught.
 */
package kd.hr.hom.formplugin.web.checkin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.onbrd.IValidEntryDateService;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.business.domain.service.common.ISendMessageService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.PreEnrollStatusEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;
import kd.hr.hom.common.util.ComboPropValueUtils;

/**
 * 入职预约 功能点
 */
public class ReservationOnbrdPlugin extends HRDataBaseEdit {

	private static final Log LOGGER = LogFactory.getLog(ReservationOnbrdPlugin.class);
	/**
	 * Shared pool for the post-save notification tasks; each task is submitted with
	 * RequestContext.get() taken on the request thread, so the background work gets the caller's
	 * context.
	 */
	private static final ThreadPool threadPool = ThreadPools.newCachedThreadPool("ReservationOnbrdPlugin", 5, 1000);

	/**
	 * Action id that ties the multi-bill modal's close back to closedCallBack, which ignores
	 * closes carrying any other id.
	 */
	private final static String ORDER_ONBRD_CLOSECALLBACK = "orderonbrdclosecallback";
	/**
	 * Column key shared by the header list and every row map, so the modal can match the
	 * unable-to-reserve reason column to each row's text.
	 */
	private final static String FEEDBACK = "feedback";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The "id" custom parameter holds the bill ids as a List; if isEnrolled reports true for
		// them, the whole operation is cancelled and the tip goes to the parent view because this
		// dialog stays open.
		List<Long> ids = (List<Long>) getView().getFormShowParameter().getCustomParam("id");
		if (IOnbrdBillDomainService.getInstance().isEnrolled(ids.toArray())) {
			args.setCancel(true);
			getView().getParentView().showTipNotification(ResManager.loadKDString("单据已终止入职或已入职，请重新刷新页面",
					"ReservationOnbrdPlugin_0", "hr-hom-formplugin", new Object[0]));
			// 刷新
			getView().sendFormAction(getView().getParentView());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// 操作成功
		if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			// Only a successful save continues; when the permission check fails it shows its own
			// tip and nothing is saved here.
			if ("save".equals(afterDoOperationEventArgs.getOperateKey())) {
				IOnbrdCommonAppService onbrdCommonAppService = IOnbrdCommonAppService.getInstance();
				if (!onbrdCommonAppService.checkPermissionAndShowTips("hom_waitresercheckin", "24IKFK+/OFV/",
						getView())) {
					return;
				}
				// 选中的待入职预约信息
				String properties = "id,effectdate,aadminorg,aposition,stdposition,ajob,validuntil,preeneffectdate,name,candidatenumber,employeeno,enrollstatus,"
						+ "sendstatus,apositiontype,loginstatus,viewtype,personfield,personindexid";
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				// Bills for validation and display come from the "onboardBillsid" parameter, while
				// saveDate(null) later reloads by the "id" parameter.
				DynamicObject[] onboardBills = IOnbrdBillDomainService.getInstance().findOnbrdBills(properties,
						new QFilter[] { new QFilter("id", "in", formShowParameter.getCustomParam("onboardBillsid")) });
				// 选中多个，入职弹框
				if (onboardBills.length > 1) {
					// With several bills nothing is saved here; saving is deferred to
					// closedCallBack once the user confirms in the modal.
					openSecondConfirm(onboardBills);
				}
				// 单个直接保存
				else {
					// 入职有效期
					Date validUntil = onboardBills[0].getDate("validuntil");
					// 预约入职日期
					Date orderOnboardDate = this.getModel().getDataEntity().getDate("preeneffectdate");
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					// 入职日期大于有效期
					if (HRDateTimeUtils.dayBefore(validUntil, orderOnboardDate)) {
						getView().showTipNotification(
								String.format(ResManager.loadKDString("入职有效期为%s，入职日期需在有效期内",
										"ReservationOnbrdPlugin_3", "hr-hom-formplugin", new Object[0]),
										format.format(validUntil)));
						return;
					}
					// The reservation date is written onto the loaded bill first so the
					// organization check validates the new date rather than the stored one; a
					// non-empty result string is the failure message.
					onboardBills[0].set("effectdate", orderOnboardDate);
					String validateResult = IOnbrdCommonAppService.getInstance()
							.validateEffectDateWithOrgField(onboardBills[0]);
					if (HRStringUtils.isNotEmpty(validateResult)) {
						getView().showTipNotification(validateResult);
						return;
					}
					// 是否满足入职日期规则引擎公式条件
					Map<Long, Optional<String>> validEntryDateOfQuitDateMap = IValidEntryDateService.getInstance()
							.validEntryDateOfQuitDate(new DynamicObject[] { onboardBills[0] }, false);
					// Results are keyed by the person id; a missing key counts as no objection,
					// and a present message blocks the save.
					Optional<String> message = validEntryDateOfQuitDateMap.getOrDefault(
							onboardBills[0].getLong("personfield.id"), Optional.empty());
					if (message.isPresent()) {
						getView().showTipNotification(message.get());
						return;
					}
					// Passing null makes saveDate query the bills again by the "id" parameter.
					saveDate(null);
				}
			}
		}
	}

	private void saveDate(DynamicObject[] reservationObjs) {
		// Mutable holder read after the transaction block to decide whether the notification tasks
		// run.
		AtomicBoolean saved = new AtomicBoolean(false);
		List<Long> ids = (List<Long>) getView().getFormShowParameter().getCustomParam("id");
		QFilter idLongsFilter = new QFilter("id", "in", ids);
		IOnbrdBillDomainService onbrdBillDomainService = IOnbrdBillDomainService.getInstance();
		// 待入职预约信息
		if (reservationObjs == null) {
			reservationObjs = onbrdBillDomainService.findOnbrdBills(
					"preenrollstatus,preeneffectdate,preenonbrdtcity,effectdate,onbrdtcity,checkintype,nocheckintimes,"
							+ "ischeckinexception,exceptioncause,checkinstatus,preenonbrdtcity.id,enrollstatus",
					new QFilter[] { idLongsFilter });
		}
		// reservationObjs may be reassigned above, so it is not effectively final; this alias is
		// what the background lambdas capture.
		DynamicObject[] reservationDys = reservationObjs;
		// 已保存的单据id
		List<Long> savedIds = Arrays.stream(reservationDys).map(bill -> bill.getLong("id")).collect(Collectors.toList());
		// Old effect dates are captured before the loop overwrites them, because the candidate
		// notice needs both the old and the new date.
		Map<Long, Date> effectDateOldMap = new HashMap<>(16);
		// All saves below share one transaction scope; any caught exception marks it for rollback
		// instead of propagating.
		try (TXHandle txHandle = TX.required()) {
			// Each bill gets the reservation date truncated to the day as both reservation and
			// effect date, the dialog's city as both reservation and onboarding city, and the
			// has-reservation status.
			try {
				// 更新预约入职信息表的预约时间字段信息
				for (DynamicObject reservationObj : reservationDys) {
					// 候选人入职反馈时所需数据
					effectDateOldMap.put(reservationObj.getLong("id"), reservationObj.getDate("effectdate"));
					// 预约入职日期
					Date preenEffectDate = HRDateTimeUtils
							.truncateDate((Date) this.getModel().getValue("preeneffectdate"));
					// 预约入职日期
					reservationObj.set("preeneffectdate", preenEffectDate);
					// 预约入职地点
					reservationObj.set("preenonbrdtcity", this.getModel().getValue("preenonbrdtcity"));
					// 入职日期
					reservationObj.set("effectdate", preenEffectDate);
					// 入职地点
					reservationObj.set("onbrdtcity", this.getModel().getValue("preenonbrdtcity"));
					// 预约状态
					reservationObj.set("preenrollstatus",
							PreEnrollStatusEnum.HAS_RESERVATION.getValue());
				}
				// 设置待报到状态信息
				onbrdBillDomainService.setWaitCheckin(reservationObjs);
				// setWaitCheckin runs before the save so the check-in status is persisted in the
				// same write.
				onbrdBillDomainService.saveOnbrdBillInfos(reservationObjs);
				// 弹框显示成功状态
				this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("入职预约成功",
						"ReservationOnbrdPlugin_1", "hr-hom-formplugin", new Object[0]));
				// 标记数据未修改
				getModel().setDataChanged(false);
				// The change flag is cleared first so closing does not prompt about unsaved data;
				// the parent list is then refreshed.
				this.getView().close();
				// 刷新
				getView().getParentView().invokeOperation("refresh");
				getView().sendFormAction(getView().getParentView());
				// Reached only when every step above completed without an exception.
				saved.set(true);
			} catch (Exception exception) {
				getView().getParentView().showErrorNotification(ResManager.loadKDString("预约入职失败",
						"ReservationOnbrdPlugin_2", "hr-hom-formplugin", new Object[0]));
				// Rollback is marked but no exception is rethrown, so callers cannot tell failure
				// apart except through saved staying false.
				txHandle.markRollback();
				saved.set(false);
				LOGGER.error(exception);
			}
		}
		// Tasks are started after the transaction scope has closed, and the three run
		// independently of each other.
		if (saved.get()) {
			// 发送入职预约完成待办
			threadPool.execute(() -> IActivityDomainService.getInstance().batchConsentTask(savedIds,
					ActivityNumberEnum.APPOINTMENT), RequestContext.get());
			// 通知候选人入职日期变更信息
			threadPool.execute(() -> {
				// By now effectdate holds the reservation date, so each candidate is told the new
				// date alongside the one recorded before the loop.
				for (DynamicObject reservationObj : reservationDys) {
					long onbrdId = reservationObj.getLong("id");
					Date effectDateOld = effectDateOldMap.get(onbrdId);
					Date effectDateNew = reservationObj.getDate("effectdate");
					ServiceFactory.getService(ICollectService.class).sendNoticeCandidate(onbrdId,
							effectDateNew, effectDateOld);
				}
			}, RequestContext.get());
			// 发送预约入职通知候选人
			threadPool.execute(() ->
				// 发送入职通知
				ServiceFactory.getService(ISendMessageService.class).sendMessage(savedIds, RuleEngineSceneNumberEnum.NOTICE_APPOINTMENT), RequestContext.get());
		}
	}

	/**
	 * 获取确认弹窗列表的表头
	 *
	 * @return 表头列表
	 */
	@SuppressWarnings("all")
	private List<HRExportHeadObject> getHeadDataListWithConfirmCount() {
		// Seven columns; the keys must match those written by getExportDataListData or the modal
		// shows empty cells.
		List<HRExportHeadObject> headDataList = new ArrayList<HRExportHeadObject>(8);
		headDataList.add(new HRExportHeadObject("name",
				ResManager.loadKDString("姓名", "OnbrdInviteOperateListPlugin_0", "hr-hom-formplugin", new Object[0])));
		headDataList.add(new HRExportHeadObject("candidatenumber",
				ResManager.loadKDString("候选人编号", "OnbrdInviteOperateListPlugin_1", "hr-hom-formplugin", new Object[0])));
		headDataList.add(new HRExportHeadObject("employeeno",
				ResManager.loadKDString("工号", "OnbrdInviteOperateListPlugin_2", "hr-hom-formplugin", new Object[0])));
		headDataList.add(new HRExportHeadObject("effectdate",
				ResManager.loadKDString("入职日期", "OnbrdInviteOperateListPlugin_3", "hr-hom-formplugin", new Object[0])));
		headDataList.add(new HRExportHeadObject("enrollstatus",
				ResManager.loadKDString("入职状态", "OnbrdInviteOperateListPlugin_4", "hr-hom-formplugin", new Object[0])));
		headDataList.add(new HRExportHeadObject("validuntil",
				ResManager.loadKDString("入职有效期至", "ReservationOnbrdPlugin_6", "hr-hom-formplugin", new Object[0])));
		headDataList.add(new HRExportHeadObject(FEEDBACK,
				ResManager.loadKDString("无法预约原因", "ReservationOnbrdPlugin_5", "hr-hom-formplugin", new Object[0])));
		return headDataList;
	}

	/**
	 * Counts the bills that can take the reservation and opens the confirmation modal; nothing is
	 * saved until closedCallBack sees an ok result.
	 */
	private void openSecondConfirm(DynamicObject[] onboardBills) {
		// 预约入职日期
		Date preOnboardDate = this.getModel().getDataEntity().getDate("preeneffectdate");
		for (DynamicObject onbrdBill : onboardBills) {
			// The in-memory effect date is replaced so the organization check sees the reservation
			// date; it is left in place, so the exported effect date column also shows the
			// reservation date.
			onbrdBill.set("effectdate", preOnboardDate);
		}
		Map<Long, String> validateResultMap = IOnbrdCommonAppService.getInstance()
				.validateEffectDateWithOrgField(onboardBills);
		// Fit bills are narrowed first by validity date and organization check, then by
		// rule-engine messages; this list only feeds the counts shown in the modal.
		List<DynamicObject> fitBills = Arrays.stream(onboardBills)
				// 预约日期在有效期内才可确认
				.filter(bill -> {
					return (bill.getDate("validuntil") != null && HRDateTimeUtils
							.dayBefore(preOnboardDate, bill.getDate("validuntil"))
							&& HRStringUtils.isEmpty(validateResultMap.get(bill.getLong("id"))))
							|| HRDateTimeUtils.dayEquals(preOnboardDate, bill.getDate("validuntil"));
				}).collect(Collectors.toList());
		// 是否满足入职日期规则引擎公式条件
		Map<Long, Optional<String>> validEntryDateOfQuitDateMap = IValidEntryDateService.getInstance()
				.validEntryDateOfQuitDate(fitBills.toArray(new DynamicObject[0]), false);
		fitBills = fitBills.stream().filter(data -> {
			Optional<String> message = validEntryDateOfQuitDateMap.getOrDefault(data.getLong("personfield.id"),
					Optional.empty());
			return !message.isPresent();
		}).collect(Collectors.toList());
		// 入职弹框显示
		FormShowParameter confirmShowParameter = new FormShowParameter();
		confirmShowParameter.setFormId("hom_orderonbrdmodal");
		confirmShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		confirmShowParameter.setCloseCallBack(new CloseCallBack(this, ORDER_ONBRD_CLOSECALLBACK));
		// With 5 bills selected and 3 passing both filters, the modal receives all 5, fit 3 and
		// not fit 2.
		confirmShowParameter.setCustomParam("allperson", onboardBills.length);
		confirmShowParameter.setCustomParam("fitperson", fitBills.size());
		confirmShowParameter.setCustomParam("nofitperson", onboardBills.length - fitBills.size());
		List<HRExportHeadObject> headDataList = this.getHeadDataListWithConfirmCount();
		confirmShowParameter.setCustomParam("headdatalist", headDataList);
		// Rows are built from every selected bill, fit or not, so the modal can show a reason next
		// to each rejected one.
		List<Map<String, Object>> exportDataList = this.getExportDataListWithConfirmCount(onboardBills);
		confirmShowParameter.setCustomParam("exportdatalist", exportDataList);
		confirmShowParameter.setCustomParam("excelname",
				ResManager.loadKDString("预约入职确认", "ReservationOnbrdPlugin_4", "hr-hom-formplugin", new Object[0]));
		getView().showForm(confirmShowParameter);
	}

	private List<Map<String, Object>> getExportDataListWithConfirmCount(DynamicObject[] dynamicObjects) {
		// A new builder per bill keeps one row's reasons from leaking into the next.
		List<Map<String, Object>> exportdatalist = new ArrayList<Map<String, Object>>(dynamicObjects.length);
		for (DynamicObject dynamicObject : dynamicObjects) {
			StringBuilder feedback = new StringBuilder();
			this.getExportDataListWithConfirmCountInfo(exportdatalist, dynamicObject, feedback);
		}
		return exportdatalist;
	}

	private void getExportDataListWithConfirmCountInfo(List<Map<String, Object>> exportdatalist, DynamicObject onbrdObj,
			StringBuilder feedback) {
		// 入职流程是否已结束
		String enrollStatus = onbrdObj.getString("enrollstatus");
		// Status values are compared against the enum's toString; only the onboarded and broken-up
		// states count as finished.
		if (HRStringUtils.equals(OnbrdStatusEnum.HAS_ONBRD.toString(), enrollStatus)
				|| HRStringUtils.equals(OnbrdStatusEnum.BREAK_UP.toString(), enrollStatus)) {
			feedback.append(ResManager.loadKDString("入职流程已结束", "OnbrdInviteOperateListPlugin_9", "hr-hom-formplugin",
					new Object[0]));
		}
		// 入职有效期
		Date validUntil = onbrdObj.getDate("validuntil");
		// 预约入职日期
		Date orderOnboardDate = this.getModel().getDataEntity().getDate("preeneffectdate");
		// 入职日期大于有效期
		if (HRDateTimeUtils.dayBefore(validUntil, orderOnboardDate)) {
			// When both reasons apply they are appended back to back with no separator; only these
			// two checks contribute text to the reason column.
			feedback.append(String.format(ResManager.loadKDString("入职有效期为%s，入职日期需在有效期内",
					"ReservationOnbrdPlugin_3", "hr-hom-formplugin", new Object[0]),
					HRDateTimeUtils.format(validUntil, "yyyy-MM-dd")));
		}
		// 获取导出的人员信息字段Map
		Map<String, Object> personInfoMap = this.getExportDataListData(onbrdObj, feedback.toString());
		// 添加至数据列表中
		exportdatalist.add(personInfoMap);
	}

	/**
	 * 获取导出的人员信息字段Map
	 * 
	 * @param onbrdInfoObj
	 *            动态对象
	 * @param feedback
	 *            无法预约原因
	 * @return Map
	 */
	private Map<String, Object> getExportDataListData(DynamicObject onbrdInfoObj, String feedback) {
		Map<String, Object> resultMap = new HashMap<>(16);
		// 姓名
		resultMap.put("name", onbrdInfoObj.getString("name"));
		// 候选人编号
		resultMap.put("candidatenumber", onbrdInfoObj.getString("candidatenumber"));
		// 工号
		resultMap.put("employeeno", onbrdInfoObj.getString("employeeno"));
		Date effectDate = onbrdInfoObj.getDate("effectdate");
		if (Objects.nonNull(effectDate)) {
			// The effect date cell is simply omitted when the bill has none, leaving that column
			// empty for the row.
			resultMap.put("effectdate", HRDateTimeUtils.format(effectDate, "yyyy/MM/dd"));
		}
		// 入职状态
		Map<String, String> enrollStatusComboPropValueMap = ComboPropValueUtils.comboPropValue("hom_onbrdbilltpl",
				"enrollstatus");
		// The stored status code is turned into its display name through the combo items of the
		// bill template; a code without an item yields null.
		resultMap.put("enrollstatus",
				enrollStatusComboPropValueMap.get(onbrdInfoObj.getString("enrollstatus")));
		// 入职有效期至
		resultMap.put("validuntil",
				HRDateTimeUtils.format(onbrdInfoObj.getDate("validuntil"), "yyyy/MM/dd"));
		// 无法预约原因
		resultMap.put(ReservationOnbrdPlugin.FEEDBACK, feedback);
		return resultMap;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Only the reservation modal's callback is handled here; other action ids fall through to
		// the parent behaviour.
		if (HRStringUtils.equals(actionId, ORDER_ONBRD_CLOSECALLBACK)) {
			HashMap<String, String> map = (HashMap<String, String>) closedCallBackEvent.getReturnData();
			// No return data means the modal was closed without a choice, so nothing is saved.
			if (map == null) {
				return;
			}
			String result = map.get("result");
			if (HRStringUtils.equals(result, "ok")) {
				// 选中的待预约信息
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				// These bills are passed to saveDate, so its own query by the "id" parameter is
				// skipped on this path.
				DynamicObject[] onboardBills = IOnbrdBillDomainService.getInstance().findOnbrdBills(
						"validuntil,effectdate,preenrollstatus,onbrdtcity,preenonbrdtcity,preeneffectdate,viewtype,personfield,personindexid,"
								+ "aadminorg,aposition,stdposition,ajob,apositiontype",
						new QFilter[] { new QFilter("id", "in", formShowParameter.getCustomParam("onboardBillsid")) });
				// 预约入职日期
				Date preOnboardDate = this.getModel().getDataEntity().getDate("preeneffectdate");
				// Original effect dates are kept so they can be put back after the organization
				// check.
				Map<Long, Date> effectDateMap = new HashMap<>(16);
				for (DynamicObject onbrdBill : onboardBills) {
					effectDateMap.put(onbrdBill.getLong("id"), onbrdBill.getDate("effectdate"));
					onbrdBill.set("effectdate", preOnboardDate);
				}
				Map<Long, String> validateResultMap = IOnbrdCommonAppService.getInstance()
						.validateEffectDateWithOrgField(onboardBills);
				// Restoring the old dates lets saveDate record them as the previous effect date
				// for the candidate notice.
				for (DynamicObject onbrdBill : onboardBills) {
					onbrdBill.set("effectdate", effectDateMap.get(onbrdBill.getLong("id")));
				}
				List<DynamicObject> fitBills = Arrays.stream(onboardBills)
						// 预约日期在有效期内
						.filter(bill -> {
							// A bill is fit when the reservation date is on or before its validity
							// date and the organization check returned no message for it.
							return ((bill.getDate("validuntil") != null && HRDateTimeUtils
									.dayBefore(preOnboardDate, bill.getDate("validuntil")))
									|| HRDateTimeUtils.dayEquals(preOnboardDate,
											bill.getDate("validuntil")))
									&& HRStringUtils.isEmpty(validateResultMap.get(bill.getLong("id")));
						}).collect(Collectors.toList());
				// 是否满足入职日期规则引擎公式条件
				Map<Long, Optional<String>> validEntryDateOfQuitDateMap = IValidEntryDateService.getInstance()
						.validEntryDateOfQuitDate(fitBills.toArray(new DynamicObject[0]), false);
				fitBills = fitBills.stream().filter(data -> {
					Optional<String> message = validEntryDateOfQuitDateMap
							.getOrDefault(data.getLong("personfield.id"), Optional.empty());
					return !message.isPresent();
				}).collect(Collectors.toList());
				// Only bills passing every check are saved; if none pass, saveDate receives an
				// empty array.
				this.saveDate(fitBills.stream().toArray(DynamicObject[]::new));
			}
		}
	}
}
