/*
 * Shows the hcf_rsmpatinv records of the candidate on an onboarding bill in an entry grid, and
 * opens a modal add, edit or view form or deletes a row on request. The bill id comes in as the
 * custom parameter "id" and the candidate id as "candidateid", and both are read again from the
 * show parameter wherever they are needed. Loading runs through afterCreateNewData,
 * refreshEntryEntity and getTableValue. Operations pass through beforeDoOperation, which first
 * blocks changes once the bill counts as enrolled. Edit and delete take a lock on the bill. Delete
 * is finished in confirmCallBack, with the row id handed over through the page cache under
 * "rsmpId".
 */
package kd.hr.hom.formplugin.web.personmange.personinfo;

import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.impl.page.OnbrdNullPageServiceImpl;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.service.base.IUploadConfigDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.AttachmentTypeEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.sdk.hr.hom.business.personinfo.IRsmpatinvService;

public class RsmpatinvViewPlugin extends HRDynamicFormBasePlugin {
	private static final String BTN_ADD = "btn_add";// 新增按钮
	/**
	 * Keys of the grid's edit and view operation columns; refreshEntryEntity makes exactly one of
	 * the two visible.
	 */
	private static final String OPCOLUMNAP_EDIT = "opcolumnapedit";
	private static final String OPCOLUMNAP_VIEW = "opcolumnapview";
	private static final String OPKEY_ADD = "donothing_add";// 新增按钮opkey
	private static final String OPKEY_EDIT = "donothing_edit";// 编辑按钮opkey
	private static final String OPKEY_DELETE = "donothing_delete";// 删除按钮opkey
	private static final String OPKEY_VIEW = "donothing_view";// 查看按钮opkey
	private static final String KEY_ENTRYENTITY = "entryentity";// 分录entryentity
	private static final Log logger = LogFactory.getLog(RsmpatinvViewPlugin.class);

	@Override
	public void afterCreateNewData(EventObject eventObject) {
		// Fills the grid first, then lets the bill domain service set up the add button for the
		// bill's enroll status.
		refreshEntryEntity();

		// 初始化 新增 按钮权限
		Long onbrdId = HRJSONUtils
				.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id"));
		IOnbrdBillDomainService.getInstance().generateViewForEnrollStatus(onbrdId, getView(), BTN_ADD);
	}

	/**
	 * Reloads the grid from the candidate's rows: an empty result shows the empty-page placeholder
	 * instead, otherwise the rows are sorted newest first and written in a single batch.
	 */
	private void refreshEntryEntity() {
		// 获取入职单id和候选人id
		Long onbrdId = HRJSONUtils
				.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id"));
		Long candidateId = HRJSONUtils
				.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("candidateid"));
		// 根据候选人id获取所有专利发明数据
		DynamicObjectCollection rsmpatinvInfos = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId,
				"hcf_rsmpatinv");

		if (CollectionUtils.isEmpty(rsmpatinvInfos)) {
			// With no rows, the placeholder service owns the page layout and the grid is left
			// untouched.
			new OnbrdNullPageServiceImpl().loadOnbrdNullPage(getView());
			return;
		}

		// Rows exist, so the data panel is shown and the placeholder hidden, undoing what an
		// earlier empty load may have set.
		getView().setVisible(Boolean.TRUE, "flexpanelap1");
		getView().setVisible(Boolean.FALSE, "onbrdnullpage");

		// 若当前入职申请单已入职，则将 编辑列 改为 查看列
		Boolean isEnrolled = isEnrolled(onbrdId);

		EntryGrid entryGrid = this.getView().getControl(KEY_ENTRYENTITY);
		// An enrolled bill gets only the view column and an open bill only the edit column, so the
		// two are never shown together.
		entryGrid.setColumnProperty(OPCOLUMNAP_VIEW, "visible", isEnrolled);
		entryGrid.setColumnProperty(OPCOLUMNAP_EDIT, "visible", !isEnrolled);

		// 将专利发明填入分录
		IDataModel dataModel = getModel();
		// Batch row creation needs the concrete model type; with any other model the column
		// visibility is already set but no rows are filled.
		if (!(dataModel instanceof AbstractFormDataModel)) {
			return;
		}

		// Sorted by createtime descending, so the record created last becomes row 0.
		List<DynamicObject> rsmpatinvsList = rsmpatinvInfos.stream().sorted(
				// 按照createtime倒序排序
				Comparator.comparing(dyo -> dyo.getDate("createtime"), Comparator.reverseOrder()))
				.collect(Collectors.toList());

		AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
		// Existing rows are cleared first so that repeated refreshes do not append duplicates.
		model.deleteEntryData(KEY_ENTRYENTITY);
		// The batch insert is bracketed by beginInit and endInit so the rows are loaded as initial
		// data, and updateView then pushes the finished entry to the client.
		model.beginInit();
		TableValueSetter vs = getTableValue(rsmpatinvsList);
		model.batchCreateNewEntryRow(KEY_ENTRYENTITY, vs);
		model.endInit();
		getView().updateView(KEY_ENTRYENTITY);
	}

	/**
	 * 判断是否入职
	 */
	private Boolean isEnrolled(Long onbrdId) {
		// 获取入职申请单状态
		DynamicObject onbrdBillInfo = IOnbrdBillDomainService.getInstance().findOnbrdBillById("enrollstatus", onbrdId);
		if (!HRObjectUtils.isEmpty(onbrdBillInfo)) {
			String enrollStatus = onbrdBillInfo.getString("enrollstatus");
			if (HRStringUtils.equals(OnbrdStatusEnum.HAS_ONBRD.toString(), enrollStatus)
					|| HRStringUtils.equals(OnbrdStatusEnum.BREAK_UP.toString(), enrollStatus)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Builds one setter row per record, with row index i matching the i-th element of the sorted
	 * list, so the batch insert keeps the newest-first order.
	 */
	private TableValueSetter getTableValue(List<DynamicObject> rsmpatinvsList) {
		TableValueSetter vs = new TableValueSetter();
		int indexRow = 0;

		for (DynamicObject rsmpatinvInfo : rsmpatinvsList) {
			// 将专利发明填入分录
			Long id = rsmpatinvInfo.getLong("id");
			vs.set("id", id, indexRow);

			ILocaleString patentName = rsmpatinvInfo.getLocaleString("patentname");
			// Each empty source value is written as an empty string instead of being left unset.
			vs.set("patentname", ObjectUtils.isEmpty(patentName) ? "" : patentName, indexRow);

			DynamicObject patentCategory = rsmpatinvInfo.getDynamicObject("patentcategoryid");
			// Reference fields store only the referenced object's id, for example a category
			// object with id 123 becomes 123 in patentcategoryid.
			vs.set("patentcategoryid", HRObjectUtils.isEmpty(patentCategory) ? "" : patentCategory.getLong("id"),
					indexRow);

			ILocaleString inventor = rsmpatinvInfo.getLocaleString("inventor");
			vs.set("inventor", ObjectUtils.isEmpty(inventor) ? "" : inventor, indexRow);

			Date applicationDate = rsmpatinvInfo.getDate("applicationdate");
			vs.set("applicationdate", HRObjectUtils.isEmpty(applicationDate) ? "" : applicationDate, indexRow);

			Date ptstartDate = rsmpatinvInfo.getDate("ptstartdate");
			Date ptendingDate = rsmpatinvInfo.getDate("ptendingdate");
			vs.set("ptstartdate", HRObjectUtils.isEmpty(ptstartDate) ? "" : ptstartDate, indexRow);
			vs.set("ptendingdate", HRObjectUtils.isEmpty(ptendingDate) ? "" : ptendingDate, indexRow);

			DynamicObject country = rsmpatinvInfo.getDynamicObject("countryid");
			vs.set("countryid", HRObjectUtils.isEmpty(country) ? "" : country.getLong("id"), indexRow);

			DynamicObject patentStatus = rsmpatinvInfo.getDynamicObject("patentstatusid");
			vs.set("patentstatusid", HRObjectUtils.isEmpty(patentStatus) ? "" : patentStatus.getLong("id"), indexRow);

			String patentUrl = rsmpatinvInfo.getString("patenturl");
			vs.set("patenturl", HRObjectUtils.isEmpty(patentUrl) ? "" : patentUrl, indexRow);

			String patentDesc = rsmpatinvInfo.getString("patentdesc");
			vs.set("patentdesc", ObjectUtils.isEmpty(patentDesc) ? "" : patentDesc, indexRow);

			/**
			 * 地方定制扩展 IRsmpatinvService
			 *
			 */
			HRPluginProxy<IRsmpatinvService> hrPluginProxy = HRPlugInProxyFactory.create(null,
					IRsmpatinvService.class,
					"kd.sdk.hr.hom.business.personinfo.IRsmpatinvService",
					null);
			int finalIndexRow = indexRow;
			// After the standard columns are set, an extension implementation can add to or
			// overwrite the same row; finalIndexRow copies the loop counter because the lambda
			// needs an effectively final value.
			hrPluginProxy.callReplace(iRsmpatinvService -> {
				iRsmpatinvService.setTableValue(vs, finalIndexRow, rsmpatinvInfo);
				return null;
			});

			indexRow++;
		}
		return vs;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Long candidateId = HRJSONUtils
				.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("candidateid"));
		// The current row is read for every operation but is only used by edit, delete and view;
		// add ignores it.
		int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
		DynamicObject rsmpatinvInfo = this.getModel().getEntryRowEntity(KEY_ENTRYENTITY,entryCurrentRowIndex);
		FormOperate operation = (FormOperate) args.getSource();
		String opKey = operation.getOperateKey();

		// Only the changing operations are stopped once the bill is enrolled; the service shows
		// its own tip, and view stays allowed.
		if (opKey.equals(OPKEY_ADD) || opKey.equals(OPKEY_EDIT) || opKey.equals(OPKEY_DELETE)) {
			// 入职登记单已登记，需要toast一次，终止事件
			Long onbrdId = HRJSONUtils
					.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id").toString());

			if (IOnbrdCommonAppService.getInstance().isEnrolledWithTip(getView(), onbrdId)) {
				args.setCancel(true);
				return;
			}
		}

		switch (opKey) {
		case OPKEY_ADD:
			addRsmpatinv(candidateId);
			break;
		case OPKEY_EDIT:
			// A user with this permission on hom_rsmpatinv_view gets the edit path, while any
			// other user sees the same row read-only.
			if (IOnbrdCommonAppService.getInstance().checkPermission("hom_rsmpatinv_view", "4715a0df000000ac")) {
				editRsmpatinv(candidateId, rsmpatinvInfo);
			} else {
				viewRsmpatinv(candidateId, rsmpatinvInfo);
			}
			break;
		case OPKEY_DELETE:
			deleteRsmpatinv(candidateId, rsmpatinvInfo);
			break;
		case OPKEY_VIEW:
			viewRsmpatinv(candidateId, rsmpatinvInfo);
			break;
		default:
			break;
		}
	}

	private void addRsmpatinv(Long candidateId) {
		showNewPage(candidateId);
	}

	private void editRsmpatinv(Long candidateId, DynamicObject rsmpatinvInfo) {
		// 尝试加锁
		Long onbrdId = HRJSONUtils
				.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id").toString());

		// If the bill is already locked, edit degrades to view instead of failing.
		if (!IOnbrdCommonAppService.getInstance().tryRequireLockWithOnbrdBill(onbrdId, getView(),
				"hom_rsmpatinv_view")) {
			logger.info("===editRsmpatinv requireLock fail {}===", onbrdId);
			viewRsmpatinv(candidateId, rsmpatinvInfo);
			return;
		}

		showEditPage(candidateId, rsmpatinvInfo, OperationStatus.EDIT);
	}

	private void viewRsmpatinv(Long candidateId, DynamicObject rsmpatinvInfo) {
		showEditPage(candidateId, rsmpatinvInfo, OperationStatus.VIEW);
	}

	private void deleteRsmpatinv(Long candidateId, DynamicObject rsmpatinvInfo) {
		// 尝试加锁
		Long onbrdId = HRJSONUtils
				.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id").toString());
		// requiredLock
		if (!IOnbrdCommonAppService.getInstance().tryRequireLockWithOnbrdBill(onbrdId, getView(),
				"hom_rsmpatinv_view")) {
			logger.info("===deleteRsmpatinv requireLock fail {}===", onbrdId);
			return;
		}

		// 检验要删除的信息是否存在
		String rsmpatinvInfoId = rsmpatinvInfo.getString("id");
		// A KDException from the lookup is treated as the row being gone, so the user is told to
		// refresh.
		try {
			IHomToHcfAppService.getInstance().getById(Long.valueOf(rsmpatinvInfoId), "hcf_rsmpatinv");
		} catch (KDException e) {
			String errMsg = ResManager.loadKDString("此信息不存在或已被删除，请重新刷新界面", "RsmpatinvViewPlugin_2",
					"hr-hom-formplugin", new Object[0]);
			this.getView().showErrorNotification(errMsg);
			// The lock is released here because no confirm box is shown, and so confirmCallBack
			// will never release it.
			IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdId, "hom_rsmpatinv_view");
			return;
		}

		// 弹窗询问
		this.getView().showConfirm(
				ResManager.loadKDString("确认是否删除当前记录？", "PreWorkExpViewPlugin_0", "hr-hom-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener(OPKEY_DELETE, this));

		// The callback receives only its id and the user's answer, so the row id is stored in the
		// page cache for confirmCallBack to read.
		IPageCache pageCache = getView().getService(IPageCache.class);
		pageCache.put("rsmpId", rsmpatinvInfo.getString("id"));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);

		String actionId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
		// Deletes only when the box belongs to the delete request and the answer is Yes; the id
		// comes from the "rsmpId" page-cache entry written in deleteRsmpatinv.
		if (HRStringUtils.equals(actionId, OPKEY_DELETE) && MessageBoxResult.Yes == resultValue) {

			// 删除数据
			IPageCache pageCache = getView().getService(IPageCache.class);
			String rsmpId = pageCache.get("rsmpId");
			Map<String, Object> result = IHomToHcfAppService.getInstance().deleteByIdNoHis(Long.valueOf(rsmpId),
					"hcf_rsmpatinv");
			boolean success = (boolean) result.get("success");
			// Attachments of the RSMPATINV type that belong to the row are removed only after the
			// row itself was deleted.
			if (success) {
				// 删除附件
				List<DynamicObject> attachmentList = IHomToHcfAppService.getInstance().queryAttach(Long.valueOf(rsmpId),
						IUploadConfigDomainService.getInstance()
								.getAttachmentType(Long.valueOf(AttachmentTypeEnum.RSMPATINV.getId())));
				if (!CollectionUtils.isEmpty(attachmentList)) {
					delAllAttachment(rsmpId, attachmentList);
				}

				// 提示成功
				getView().showSuccessNotification(ResManager.loadKDString("删除成功！", "RsmpatinvViewPlugin_1",
						"hr-hom-formplugin", new Object[0]));
				// The refresh makes the grid reflect the deletion.
				getView().invokeOperation("refresh");

			} else {
				// 提示错误
				this.getView().showErrorNotification((String) result.get("message"));
			}
		}
		// Runs for every answer to the delete box, including cancel, so the lock taken in
		// deleteRsmpatinv is always released.
		if (HRStringUtils.equals(actionId, OPKEY_DELETE)) {
			// releaseLock
			Long onbrdId = HRJSONUtils
					.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id").toString());
			IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdId, "hom_rsmpatinv_view");
		}
	}

	/**
	 * Opens hom_rsmpatinv_edit modally in add mode, passing the candidate id and this form's bill
	 * id as "onbrdid".
	 */
	private void showNewPage(Long candidateId) {
		// 弹窗，打开新增页面
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setStatus(OperationStatus.ADDNEW);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("hom_rsmpatinv_edit");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "hom_rsmpatinv_edit"));
		formShowParameter.setCustomParam("candidateid", candidateId);
		formShowParameter.setCustomParam("onbrdid",
				getView().getFormShowParameter().getCustomParam("id"));
		formShowParameter.setCaption(ResManager.loadKDString("专利发明", "RsmpatinvViewPlugin_0",
				"hr-hom-formplugin", new Object[0]));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Same modal form as the add page, but it also passes the row id, and status decides whether
	 * the form opens in edit or view mode.
	 */
	private void showEditPage(Long candidateId, DynamicObject rsmpatinvInfo, OperationStatus status) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setStatus(status);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("hom_rsmpatinv_edit");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "hom_rsmpatinv_edit"));
		formShowParameter.setCustomParam("id", rsmpatinvInfo.get("id"));
		formShowParameter.setCustomParam("candidateid", candidateId);
		formShowParameter.setCustomParam("onbrdid",
				getView().getFormShowParameter().getCustomParam("id"));
		formShowParameter.setCaption(ResManager.loadKDString("专利发明", "RsmpatinvViewPlugin_0",
				"hr-hom-formplugin", new Object[0]));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Removes each attachment of the deleted row, using the row's bill type from fbilltype, the
	 * row id and the attachment's fnumber.
	 */
	private void delAllAttachment(String rsmpatinvInfoId, List<DynamicObject> attachmentList) {
		for (DynamicObject dyo : attachmentList) {
			AttachmentServiceHelper.remove(dyo.getString("fbilltype"), rsmpatinvInfoId, dyo.get("fnumber"));
		}
	}
}
