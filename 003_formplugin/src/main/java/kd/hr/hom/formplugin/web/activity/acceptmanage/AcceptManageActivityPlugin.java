/*
 * Drives the edit page where staff accept or reject the materials an onboarding candidate has
 * submitted. After data binding, it hides the pass, unpass and save buttons according to view
 * status, enrollment and accept status. When rendering is not stopped, it embeds a read-only head
 * form and builds one embedded detail form per acceptance item inside the infogroup container. The
 * pass, unpass and save operations read item JSON from page-cache entries whose key contains
 * "acceptentity" and build detail records from it. saveData writes those records and the
 * hom_collect record in one transaction, closes the view, and then completes the workflow task and
 * sends a message on a background pool.
 */
package kd.hr.hom.formplugin.web.activity.acceptmanage;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.hom.business.application.impl.page.PanelApAdatper;
import kd.hr.hom.business.application.page.StyleAdapter;
import kd.hr.hom.business.domain.repository.AcceptManageRepository;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.repository.config.CollectConfigRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.collect.IAcceptManageService;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.business.domain.service.common.IPreOpenFormCheckService;
import kd.hr.hom.business.domain.service.common.ISendMessageService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.entity.AcceptManageEntity;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.hr.hom.common.enums.AcceptManageEnum;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;

/**
 * 资料验收 编辑页面插件
 */
public class AcceptManageActivityPlugin extends HRCoreBaseBillEdit {

	private static final Log LOGGER = LogFactory.getLog(AcceptManageActivityPlugin.class);

	/**
	 * Detail-record fields loaded both when an existing detail record is fetched by id in
	 * geAcceptDyo and when all detail records of an onboard bill are queried in transDyoToList.
	 */
	private static final String SELECT_PROPERTIES = "collectconfighis,onboard,pagekey,fieldkey,ispass,educertid,onboard,fieldtype,recheckstand,fieldname,index,entitykey";

	/**
	 * Key of the container control that receives the generated panels, or the empty-result
	 * placeholder form.
	 */
	private static final String INFOGROUP = "infogroup";
	/**
	 * Static, so all plugin instances share one fixed pool of 30 threads; saveData uses it to run
	 * workflow and message work after the transaction has closed.
	 */
	private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("AcceptManageActivityPlugin_0001", 30);

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		IPreOpenFormCheckService.getInstance().isHandlerCheck(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject dynamicObject = this.getModel().getDataEntity();
		Long onbrdId = dynamicObject.getLong("onboard.id");
		boolean flag = IOnbrdBillDomainService.getInstance().isEnrolled(onbrdId);
		// Action buttons are hidden when the form is opened for viewing or when isEnrolled reports
		// the onboard bill as enrolled; the same check guards the operations in beforeDoOperation
		// and confirmCallBack.
		if ("VIEW".equals(this.getView().getFormShowParameter().getStatus().name()) || flag) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "btn_pass" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "btn_unpass" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "btn_save" });
		}
		// A true result means the record cannot be accepted at all (no matched scheme, or
		// terminated), so neither the head form nor the item panels are built.
		if (setVisibleByStatus(dynamicObject)) {
			return;
		}
		showAcceptHeadView();
		addPanel();
	}

	/**
	 * Returns true only to stop rendering; the last two branches just narrow the buttons and
	 * return false, so a passed record keeps only unpass and an unpassed record keeps only pass.
	 */
	private boolean setVisibleByStatus(DynamicObject dyo) {
		String acceptStatus = dyo.getString("acceptstatus");
		// A templateresult of "0" is shown to the user as "no information-collection scheme
		// matched".
		if ("0".equals(dyo.getString("templateresult"))) {
			this.getView().showErrorNotification(ResManager.loadKDString("该待入职人员暂未匹配到信息采集方案，请核对后进入信息采集列表重新匹配", "CollectActivityListPlugin_7", "hr-hom-formplugin", new Object[0]));
			this.getView().setVisible(Boolean.FALSE, new String[] { "btn_pass" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "btn_unpass" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "btn_save" });
			return true;
		}
		// Either a break-up enrollment status on the onboard bill or accept status "40" is treated
		// as terminated and shows the no-details message.
		if (OnbrdStatusEnum.BREAK_UP.toString().equals(dyo.getString("onboard.enrollstatus")) ||
				acceptStatus.equals("40")) {
			this.getView().showErrorNotification(ResManager.loadKDString("已终止的单据暂无详情", "CollectActivityListPlugin_0", "hr-hom-formplugin", new Object[0]));
			this.getView().setVisible(Boolean.FALSE, new String[] { "btn_pass" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "btn_unpass" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "btn_save" });
			return true;
		}
		if (AcceptManageEnum.ACCEPTMANAGEPASS.getStatus().equals(acceptStatus)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "btn_pass" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "btn_save" });
		}
		if (AcceptManageEnum.ACCEPTMANAGEUNPASS.getStatus().equals(acceptStatus)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "btn_unpass" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "btn_save" });
		}
		return false;
	}

	private void showAcceptHeadView() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("personhead");
		formShowParameter.setStatus(OperationStatus.VIEW);
		formShowParameter.setFormId("hom_onbrdactivityhead");
		String entityId = this.getView().getEntityId();
		ActivityNumberEnum activityNumberEnum = ActivityNumberEnum.DATAACCEPTANCE;

		// Maps the stored accept status code to its enum so the head form can show the status
		// description and status number.
		AcceptManageEnum acceptStatus = AcceptManageEnum
				.valueByStatus(getModel().getDataEntity().getString("acceptstatus"));
		formShowParameter.setCustomParam("activitystatusdesc", acceptStatus.getDesc());
		formShowParameter.setCustomParam("statusNumber", acceptStatus.getStatusNumber());

		formShowParameter.setCustomParam("hom_acceptmanage", "hom_collectapprove");
		// Only one of these flags is set, chosen by the prefix of this view's entity id; for any
		// other entity id neither is added.
		if (entityId.startsWith("hom_acceptmanageing")) {
			formShowParameter.setCustomParam("hom_acceptmanageing", "hom_acceptmanageing");
		} else if (entityId.startsWith("hom_acceptmanagepass")) {
			formShowParameter.setCustomParam("hom_acceptmanagepass", "hom_acceptmanageing");
		}
		formShowParameter.setCustomParam("id", getModel().getDataEntity().getLong("onboard.id"));
		formShowParameter.setCustomParam("activity.id", activityNumberEnum.getId());
		this.getView().showForm(formShowParameter);
	}

	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		boolean success = args.getOperationResult().isSuccess();
		DynamicObject colectDyo = getCollectDyo();
		// Without a hom_collect record for this onboard bill there is nothing to update, so every
		// branch is skipped.
		if (colectDyo == null) {
			return;
		}
		DynamicObject dynamicObject = this.getModel().getDataEntity();
		Long onbrdId = dynamicObject.getLong("onboard.id");
		// A single-element list because batchConsentTask takes a batch of onboard ids.
		java.util.List<Long> ids = new ArrayList<Long>(2);
		ids.add(onbrdId);
		DynamicObjectCollection collection = new DynamicObjectCollection();
		if (success && "btn_pass".equals(args.getOperateKey())) {
			// False when any cached item carries a non-empty mark other than "1"; for example,
			// marks "1", "" and "0" ask for confirmation, while "1" and "" pass straight through.
			if (!checkFieldIsPass("1")) {
				this.getView().showConfirm(
						ResManager.loadKDString("检测到有标记不合格的资料，请确认验收通过？", "ACCEPTMOBILE_20", "hr-hom-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("pass", this));
			} else {
				acceptPass(collection, colectDyo);
				saveData("btn_pass", colectDyo, collection, ids);
			}
		}
		if (success && "btn_unpass".equals(args.getOperateKey())) {
			if (!checkFieldIsPass("0")) {
				this.getView().showConfirm(
						ResManager.loadKDString("检测到有标记合格的资料，请确认验收不通过？", "ACCEPTMOBILE_21", "hr-hom-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("unpass", this));
			} else {
				acceptUnpass(collection, colectDyo);
				saveData("btn_unpass", colectDyo, collection, ids);
			}
		}
		if (success && "btn_save".equals(args.getOperateKey())) {
			// Save keeps each item's own mark and changes only the modifier fields, not the accept
			// status.
			btnSave(collection, colectDyo);
			saveData("btn_save", colectDyo, collection, ids);
		}
	}

	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operation = (FormOperate) args.getSource();
		String opKey = operation.getOperateKey();
		// Cancels all three action operations for an enrolled onboard bill, so no acceptance data
		// is written for it.
		if ("btn_pass".equals(opKey) || "btn_unpass".equals(opKey) || "btn_save".equals(opKey)) {
			DynamicObject dynamicObject = this.getModel().getDataEntity();
			Long onbrdId = dynamicObject.getLong("onboard.id");
			boolean flag = IOnbrdBillDomainService.getInstance().isEnrolled(onbrdId);
			if (flag) {
				args.setCancel(true);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String actionId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
		DynamicObject colectDyo = getCollectDyo();
		DynamicObject dynamicObject = this.getModel().getDataEntity();
		long onbrdId = dynamicObject.getLong("onboard.id");
		// Enrollment is checked again because the bill may have changed while the dialog was open.
		boolean flag = IOnbrdBillDomainService.getInstance().isEnrolled(onbrdId);
		if (flag) {
			this.getView().showErrorNotification(ResManager.loadKDString("不可操作入职状态=已入职/入职终止的数据，请仔细核对",
					"ACCEPTMANAGE_12", "hr-hom-formplugin", new Object[0]));
			return;
		}
		java.util.List<Long> ids = new ArrayList<Long>(2);
		ids.add(onbrdId);
		DynamicObjectCollection collection = new DynamicObjectCollection();
		if (HRStringUtils.equals(actionId, "unpass") && MessageBoxResult.Yes == resultValue) {
			if (colectDyo == null) {
				return;
			}
			acceptUnpass(collection, colectDyo);
			saveData("btn_unpass", colectDyo, collection, ids);
		} else if (HRStringUtils.equals(actionId, "pass") && MessageBoxResult.Yes == resultValue) {
			if (colectDyo == null) {
				return;
			}
			acceptPass(collection, colectDyo);
			saveData("btn_pass", colectDyo, collection, ids);
		}
	}

	@SuppressWarnings("unchecked")
	private boolean checkFieldIsPass(String isPass) {
		DynamicObject collectDyo = getCollectDyo();
		String acceptStatus = collectDyo.getString("acceptstatus");
		if (HRStringUtils.equals(AcceptManageEnum.ACCEPTMANAGEPASS.getStatus(), acceptStatus)) {
			return true;
		}
		if (HRStringUtils.equals(AcceptManageEnum.ACCEPTMANAGEUNPASS.getStatus(), acceptStatus)) {
			return true;
		}
		Map<String, String> allMap = this.getView().getPageCache().getAll();
		for (Map.Entry<String, String> entry : allMap.entrySet()) {
			if (entry.getKey().contains("acceptentity")) {
				AcceptManageEntity entity = (AcceptManageEntity) TypeUtils.castToJavaBean(JSONObject.parseObject(entry.getValue()),
						AcceptManageEntity.class);
				if (HRStringUtils.isEmpty(entity.getIspass())) {
					continue;
				}
				if (!HRStringUtils.equals(entity.getIspass(), isPass)) {
					return false;
				}
			}
		}
		return true;
	}

	private void saveData(String key, DynamicObject colectDyo, DynamicObjectCollection collection, List<Long> ids) {
		// TX.required gives a transaction that the detail save and the collect update share, so a
		// failure in either rolls back both.
		TXHandle txHandle = TX.required();
		try {
			// An empty collection (no cached items) skips the detail save, but the collect record
			// is still updated.
			if (!CollectionUtils.isEmpty(collection)) {
				IAcceptManageService.getInstance().save(collection);
			}
			HomCommonRepository.updateDynamicObject("hom_collect", colectDyo);
			String errMsg = getSuccessMsg(key);
			// The parent list is notified and refreshed only when this form was opened from one;
			// sendFormAction pushes those queued actions to the parent client.
			if (this.getView().getParentView() != null) {
				this.getView().getParentView().showSuccessNotification(errMsg);
				this.getView().getParentView().invokeOperation("refresh");
				this.getView().sendFormAction(this.getView().getParentView());
			}
			this.getView().close();
		} catch (Exception exp) {
			LOGGER.error(exp);
			txHandle.markRollback();
			String errMsg = ResManager.loadKDString("操作失败!", "ACCEPTMANAGE_11", "hr-hom-formplugin", new Object[0]);
			this.getView().showErrorNotification(errMsg);
			return;
		} finally {
			txHandle.close();
		}
		//发送消息 结束流程异步处理
		threadPool.execute(() -> {
			if (key.equals("btn_pass") || key.equals("btn_unpass")) {
				LOGGER.info("===AcceptManageActivityPlugin batchConsentTask ids start workflow {}===", ids.toString());
				IActivityDomainService.getInstance().batchConsentTask(ids, ActivityNumberEnum.DATAACCEPTANCE);
				LOGGER.info("===end workflow ===");
				if (key.equals("btn_pass")) {
					LOGGER.info("===start BTN_PASS sendMessage===");
					ServiceFactory.getService(ISendMessageService.class)
							.sendMessageNew(colectDyo, RuleEngineSceneNumberEnum.HOMSCE_CHECK_PASS_MESSAGE);
					LOGGER.info("===end BTN_PASS sendMessage===");
				} else {
					LOGGER.info("===start BTN_UNPASS sendMessage===", ids.toString());
					ServiceFactory.getService(ISendMessageService.class)
							.sendMessageNew(colectDyo, RuleEngineSceneNumberEnum.HOMSCE_CHECK_FAIL_MESSAGE);
					LOGGER.info("===end BTN_UNPASS sendMessage===");
				}
			}
		});
	}

	/**
	 * Pass and unpass share one success text, save has its own, and any other key yields an empty
	 * string.
	 */
	private String getSuccessMsg(String key) {
		String msg = "";
		if ("btn_pass".equals(key)) {
			msg = ResManager.loadKDString("操作成功!", "OnbrdBreakupEdit_10", "hr-hom-formplugin", new Object[0]);
		}
		if ("btn_unpass".equals(key)) {
			msg = ResManager.loadKDString("操作成功!", "OnbrdBreakupEdit_10", "hr-hom-formplugin", new Object[0]);
		}
		if ("btn_save".equals(key)) {
			msg = ResManager.loadKDString("保存成功!", "ACCEPTMANAGE_8", "hr-hom-formplugin", new Object[0]);
		}
		return msg;
	}

	@SuppressWarnings("unchecked")
	private void btnSave(DynamicObjectCollection collection, DynamicObject colectDyo) {
		Map<String, String> allMap = this.getView().getPageCache().getAll();
		if (!CollectionUtils.isEmpty(allMap)) {
			LOGGER.info("===btnSave");
			for (Map.Entry<String, String> entry : allMap.entrySet()) {
				if (entry.getKey().contains("acceptentity")) {
					AcceptManageEntity entity = (AcceptManageEntity) TypeUtils.castToJavaBean(JSONObject.parseObject(entry.getValue()),
							AcceptManageEntity.class);
					DynamicObject dyo = geAcceptDyo(entity, "");
					dyo.set("ispass", entity.getIspass());
					collection.add(dyo);
				}
			}
		}
		colectDyo.set("acceptmodifier", RequestContext.get().getCurrUserId());
		colectDyo.set("acceptmodifytime", new Date());
	}

	@SuppressWarnings("unchecked")
	private void acceptUnpass(DynamicObjectCollection collection, DynamicObject colectDyo) {
		Map<String, String> allMap = this.getView().getPageCache().getAll();
		if (!CollectionUtils.isEmpty(allMap)) {
			LOGGER.info("===acceptUnpass");
			for (Map.Entry<String, String> entry : allMap.entrySet()) {
				if (entry.getKey().contains("acceptentity")) {
					AcceptManageEntity entity = (AcceptManageEntity) TypeUtils.castToJavaBean(JSONObject.parseObject(entry.getValue()),
							AcceptManageEntity.class);
					DynamicObject dyo = geAcceptDyo(entity, "0");
					dyo.set("ispass", "0");

					collection.add(dyo);
				}
			}
		}
		colectDyo.set("acceptmodifier", RequestContext.get().getCurrUserId());
		colectDyo.set("acceptmodifytime", new Date());
		colectDyo.set("acceptstatus", AcceptManageEnum.ACCEPTMANAGEUNPASS.getStatus());
	}

	@SuppressWarnings("unchecked")
	private void acceptPass(DynamicObjectCollection collection, DynamicObject colectDyo) {
		Map<String, String> allMap = this.getView().getPageCache().getAll();
		if (!CollectionUtils.isEmpty(allMap)) {
			LOGGER.info("===acceptPass");
			for (Map.Entry<String, String> entry : allMap.entrySet()) {
				if (entry.getKey().contains("acceptentity")) {
					AcceptManageEntity entity = (AcceptManageEntity) TypeUtils
							.castToJavaBean(JSONObject.parseObject(entry.getValue()), AcceptManageEntity.class);
					DynamicObject dyo = geAcceptDyo(entity, "1");
					dyo.set("ispass", "1");

					collection.add(dyo);
				}
			}
		}
		colectDyo.set("acceptmodifier", RequestContext.get().getCurrUserId());
		colectDyo.set("acceptmodifytime", new Date());
		colectDyo.set("acceptstatus", AcceptManageEnum.ACCEPTMANAGEPASS.getStatus());
	}

	private DynamicObject getCollectDyo() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		long onbrdId = dataEntity.getLong("onboard.id");
		// Looks up the hom_collect record by the onboard id of the current data entity; callers
		// treat a null result as "no record".
		DynamicObject collectDyo = HomCommonRepository.queryDynamicObject("hom_collect", "",
				new QFilter[] { new QFilter("onboard", "=", Long.valueOf(onbrdId)) });
		return collectDyo;
	}

	private DynamicObject geAcceptDyo(AcceptManageEntity entity, String isPass) {
		DynamicObject dyo = null;
		// An item with an id updates its existing detail record, loaded with SELECT_PROPERTIES; an
		// item without one becomes a new hom_acceptmanagedetail object. The cached values are
		// copied onto either kind.
		if (entity.getId() != null) {
			dyo = AcceptManageRepository.generateDynamicObject(entity.getId(), SELECT_PROPERTIES);
		} else {
			dyo = new DynamicObject(MetadataServiceHelper.getDataEntityType("hom_acceptmanagedetail"));
		}
		dyo.set("collectconfighis", entity.getCollectId());
		dyo.set("onboard", entity.getOnbrdId());
		dyo.set("pagekey", entity.getPageKey());
		dyo.set("fieldKey", entity.getFieldKey());
		dyo.set("ispass", isPass);
		dyo.set("educertid", entity.getEduId());
		dyo.set("recheckstand", entity.getFieldRecheckStand());
		dyo.set("fieldtype", entity.getFieldType());
		dyo.set("fieldname", entity.getFieldName());
		dyo.set("index", entity.getIndex());
		dyo.set("entitykey", entity.getEntityKey());
		return dyo;
	}

	/**
	 * 动态生成panel主入口方法
	 *
	 */
	private void addPanel() {
		DynamicObject dynamicObject = this.getModel().getDataEntity();
		// The collection-config history id and onboard id both come from the bound data entity;
		// the history record is converted into an "acceptmanage" config that later goes to each
		// detail form.
		long collectConfigHisId = dynamicObject.getLong("collectconfighis.id");
		long onbrdId = dynamicObject.getLong("onboard.id");
		DynamicObject dataEntity = CollectConfigRepository.queryCollectConfigHisById("", collectConfigHisId);
		InfoGroupConfigEntity infoConfig = ServiceFactory.getService(ICollectService.class)
				.transferDynToEntity(dataEntity, "acceptmanage");
		List<AcceptManageEntity> acceptlist = getAcceptList(collectConfigHisId, onbrdId, infoConfig);
		// With no items, a tip is shown and the placeholder form hom_acceptnullpage fills the
		// infogroup container instead of panels.
		if (CollectionUtils.isEmpty(acceptlist)) {
			String msg = ResManager.loadKDString("该待入职人员没有需要验收的资料。", "ACCEPTMANAGE_9", "hr-hom-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			formShowParameter.getOpenStyle().setTargetKey(INFOGROUP);
			formShowParameter.setFormId("hom_acceptnullpage");
			formShowParameter.setSendToClient(true);
			this.getView().showForm(formShowParameter);
			return;
		}
		// The head panel goes in first and the item panels follow in list order;
		// updateControlMetadata then replaces the infogroup control on the client with this new
		// layout.
		FlexPanelAp allEduPanel = generateEduPanel(INFOGROUP);
		StyleAdapter head = generateHeadPanel();
		allEduPanel.getItems().add(head.getPanelAp());
		generateImgPanel(collectConfigHisId, acceptlist, allEduPanel, infoConfig);
		this.getView().updateControlMetadata(allEduPanel.getKey(), allEduPanel.createControl());
	}

	/**
	 * For each item i, it adds a panel keyed "imgPanel" plus i and embeds a hom_acceptmanagedetail
	 * form targeted at the same key. For example, three items give imgPanel0 to imgPanel2 with
	 * index and formid "0" to "2".
	 */
	private void generateImgPanel(long collectConfigHisId, List<AcceptManageEntity> acceptlist, FlexPanelAp allEduPanel,
			InfoGroupConfigEntity infoConfig) {
		DynamicObject dynamicObject = this.getModel().getDataEntity();
		String acceptStatus = dynamicObject.getString("acceptstatus");
		Long onbrdId = dynamicObject.getLong("onboard.id");
		// Enrollment is read once and forces every detail form to view mode, overriding the status
		// copied from this view.
		boolean flag = IOnbrdBillDomainService.getInstance().isEnrolled(onbrdId);
		for (int i = 0; i < acceptlist.size(); i++) {
			StyleAdapter imgPanelStyleAdapter = new PanelApAdatper("imgPanel" + i) {
				@Override
				public void setStyle() {
					panelAp.setGrow(0);
					panelAp.setShrink(0);
					panelAp.setDirection("row");
					panelAp.setWrap(true);
				}
			};

			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("hom_acceptmanagedetail");
			formShowParameter.setCaption("");
			formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			formShowParameter.getOpenStyle().setTargetKey("imgPanel" + i);
			formShowParameter.setCustomParam("candidateid", this.getModel().getDataEntity().getLong("onboard.candidate.id"));
			formShowParameter.setCustomParam("onboardid", this.getModel().getDataEntity().getLong("onboard.id"));
			formShowParameter.setCustomParam("config", infoConfig);
			formShowParameter.setCustomParam("collectconfighisid", collectConfigHisId);
			// The detail form receives the whole item along with this record's accept status, so
			// it can show the current mark for that item.
			formShowParameter.setCustomParam("acceptentity", acceptlist.get(i));
			formShowParameter.setCustomParam("index", i + "");
			formShowParameter.setCustomParam("acceptstatus", acceptStatus);
			formShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
			formShowParameter.setCustomParam("formid", i + "");
			if (flag) {
				formShowParameter.setStatus(OperationStatus.VIEW);
			}
			formShowParameter.setSendToClient(true);
			// Each form is shown before its panel is added to the layout; both steps finish before
			// addPanel sends the updated container metadata.
			this.getView().showForm(formShowParameter);
			allEduPanel.getItems().add(imgPanelStyleAdapter.getPanelAp());
		}
	}

	private StyleAdapter generateHeadPanel() {
		// The head panel key doubles as the target container of the embedded hom_acceptmanagehead
		// form; it spans the full width in a row.
		StyleAdapter head = new PanelApAdatper("flexpanelap1222") {
			@Override
			public void setStyle() {
				panelAp.setGrow(0);
				panelAp.setShrink(0);
				panelAp.setWidth(new LocaleString("100%"));
				panelAp.setDirection("row");
			}
		};
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("hom_acceptmanagehead");
		formShowParameter.setCaption("");
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("flexpanelap1222");
		this.getView().showForm(formShowParameter);
		return head;
	}

	private List<AcceptManageEntity> getAcceptList(long collectConfigHisId, long onbrdId, InfoGroupConfigEntity infoConfig) {
		// Detail records already saved for this onboard bill take priority; the config-derived
		// list is used only when none of them produce an item.
		List<AcceptManageEntity> acceptlist = transDyoToList(collectConfigHisId, onbrdId);
		if (CollectionUtils.isEmpty(acceptlist)) {
			acceptlist = getImgAndAttachList(infoConfig);
		}
		return acceptlist;
	}

	private List getImgAndAttachList(InfoGroupConfigEntity infoConfig) {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		long onbrdId = dataEntity.getLong("onboard.id");
		long canidateId = dataEntity.getLong("onboard.candidate.id");
		long collectConfigHisId = dataEntity.getLong("collectconfighis.id");
		String acceptStatus = dataEntity.getString("acceptstatus");
		String isPass = "";
		// The default mark for derived items follows the record status: passed gives "1", unpassed
		// gives "0", and any other status leaves it empty.
		if (acceptStatus.equals(AcceptManageEnum.ACCEPTMANAGEPASS.getStatus())) {
			isPass = "1";
		} else if (acceptStatus.equals(AcceptManageEnum.ACCEPTMANAGEUNPASS.getStatus())) {
			isPass = "0";
		}
		return IAcceptManageService.getInstance().getImgAndAttachList(infoConfig, onbrdId, canidateId, collectConfigHisId, isPass);
	}

	/**
	 * 转换为List类型
	 *
	 * @param collectConfigHisId
	 * @param onbrdId
	 */
	private List<AcceptManageEntity> transDyoToList(long collectConfigHisId, long onbrdId) {
		List<AcceptManageEntity> acceptlist = new ArrayList<AcceptManageEntity>(50);
		// Saved detail records are read in ascending index order, so panels keep the order in
		// which they were stored.
		DynamicObject[] dyos = IAcceptManageService.getInstance().queryByCollectByOnbrd(SELECT_PROPERTIES, onbrdId, "index asc");
		DynamicObject dataEntity = this.getModel().getDataEntity();
		long canidateId = dataEntity.getLong("onboard.candidate.id");
		for (DynamicObject dyo : dyos) {
			String fieldName = dyo.getString("fieldname");
			String fieldKey = dyo.getString("fieldkey");
			String pageKey = dyo.getString("pagekey");
			// fieldtype is stored as a string and parsed here; a non-numeric value throws
			// NumberFormatException and stops the page build.
			int fieldType = Integer.parseInt(dyo.getString("fieldtype"));
			String fieldRecheckStand = dyo.getString("recheckstand");
			String isPass = dyo.getString("ispass");
			String entityKey = dyo.getString("entitykey");
			long eduId = dyo.getLong("educertid");
			int index = dyo.getInt("index");
			long id = dyo.getLong("id");
			List<AcceptManageEntity> acceptlistRes = new ArrayList<AcceptManageEntity>(50);
			IAcceptManageService.getInstance().queryImgAndAttach(onbrdId, canidateId, collectConfigHisId, isPass, acceptlistRes, fieldName,
					fieldKey, 0, fieldType, fieldRecheckStand, eduId, entityKey, pageKey);
			// Only the first item the service returns is kept. It is stamped with the detail
			// record's id and index so that a later save updates that record instead of creating a
			// new one; records with no result are dropped.
			if (acceptlistRes.size() > 0) {
				AcceptManageEntity acceptEntity = acceptlistRes.get(0);
				acceptEntity.setId(id);
				acceptEntity.setIndex(index);
				acceptlist.add(acceptEntity);
			}
		}
		return acceptlist;
	}

	/**
	 * 动态容器
	 *
	 * @param panelKey
	 */
	private FlexPanelAp generateEduPanel(String panelKey) {
		// The row-wrapping container has a 10px bottom margin, and its FlexPanelAp is returned so
		// that addPanel can append the head and item panels to it.
		StyleAdapter mainPanelApt = new PanelApAdatper(panelKey) {
			@Override
			public void setStyle() {
				panelAp.setGrow(0);
				panelAp.setShrink(0);
				panelAp.setDirection("row");
				panelAp.setWrap(true);
				margin.setBottom("10px");
				panelAp.setJustifyContent("default");
				panelAp.setAlignItems("default");
				panelAp.setAlignContent("default");
			}
		};
		return mainPanelApt.getPanelAp();
	}
}
