/*
 * Opens the mobile onboarding pages for an onboarding bill and runs the mobile check-in flow. Most
 * page methods build a show parameter, pass the bill id as the "onbrdid" custom param when it is
 * present, and call showForm on the given view. Each page opens either as a floating page or
 * inside a named container panel. doCheckinConfirm reads the bill, stops on duplicated personal
 * data or on a bill that is not waiting for check-in, and then takes one of three paths: it marks
 * the bill as a check-in exception, sets it to wait for confirmation, or runs checkInSuccess.
 * checkInSuccess checks the licence count, tries a TCC staff-quota lock, fires a plugin pre-event
 * and confirms the bill. Other methods resolve the bill's login configuration, saving a default
 * when it is empty, to fetch a banner picture or the latest privacy statement id; they also render
 * prompt content, look up the onboarding city and compare a candidate's stored phone with a given
 * one.
 */
package kd.hr.hom.business.application.impl.mobile;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.ext.hr.web.dto.LoginConfigDTO;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.kdtx.sdk.session.tcc.TCCGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.HtmlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.model.org.staff.StaffUseParam;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hrcs.IHomToHrcsAppService;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.application.impl.onbrd.OnbrdConfirmAppServiceImpl;
import kd.hr.hom.business.application.impl.rule.OnbrdConfirmValidatorService;
import kd.hr.hom.business.application.mobile.IMobCommonAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.staff.IStaffUseService;
import kd.hr.hom.business.application.utils.HomAppConfigUtil;
import kd.hr.hom.business.domain.repository.common.BaseDataRepository;
import kd.hr.hom.business.domain.service.common.IBaseDataDomainService;
import kd.hr.hom.business.domain.service.hcf.IHcfDataDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.entity.AcceptManageEntity;
import kd.hr.hom.common.entity.GuideEntity;
import kd.hr.hom.common.enums.CheckinStatusEnum;
import kd.hr.hom.common.enums.ExceptionCauseEnum;
import kd.sdk.hr.hom.business.onbrd.IConfirmOnbrdService;

public class MobMobCommonAppServiceImpl implements IMobCommonAppService {
	private static final Log LOGGER = LogFactory.getLog(MobMobCommonAppServiceImpl.class);
	/**
	 * Error types accepted by doCheckinConfirm. Any of these three values sends check-in down the
	 * exception path in checkInBackward instead of the audit and confirm path.
	 */
	private static final String ERROR_TYPE1 = "1";
	private static final String ERROR_TYPE2 = "2";
	private static final String ERROR_TYPE3 = "3";
	/**
	 * Columns loaded before the status updaters set and save exceptioncause, checkinstatus,
	 * ischeckinexception and checkintype, with id included alongside the four written columns.
	 */
	private static final String SELECT_PROPERTIES = "id,exceptioncause,checkinstatus,ischeckinexception,checkintype";

	@Override
	public void showPageWithOnbrdId(IFormView formView, Long onbrdId, String entityNum) {
		// Loads the localized default caption and delegates. The four-argument overload falls back
		// to the same resource when it is given an empty caption.
		String caption = ResManager.loadKDString("入职服务平台", "MobMobCommonAppServiceImpl_1", "hr-hom-business");
		showPageWithOnbrdId(formView, onbrdId, entityNum, caption);
	}

	@Override
	public void showPageWithOnbrdId(final IFormView formView, final Long onbrdId, final String entityNum,
			final String caption) {
		// 根据入职单id打开不同的新开页面的工具方法
		MobileFormShowParameter showParameter = new MobileFormShowParameter();
		showParameter.setFormId(entityNum);
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		// The bill id is passed only when present, so pages opened here can receive no onbrdid.
		if (onbrdId != null) {
			showParameter.setCustomParam("onbrdid", onbrdId);
		}
		// A null or empty caption falls back to the same localized default that the three-argument
		// overload uses.
		if (HRStringUtils.isNotEmpty(caption)) {
			showParameter.setCaption(caption);
		} else {
			showParameter.setCaption(ResManager.loadKDString("入职服务平台", "MobMobCommonAppServiceImpl_1", "hr-hom-business"));
		}
		formView.showForm(showParameter);
	}

	@Override
	public void showPageNoBackWithOnbrdId(IFormView formView, Long onbrdId, String entityNum, String caption) {
		// The target page is shown from this view before the view is closed, so the user lands on
		// the new page and the current one is gone.
		showPageWithOnbrdId(formView, onbrdId, entityNum, caption);
		formView.close();
	}

	@Override
	public void showHomePage(IFormView formView, Long onbrdId) {
		// The home page gets the default caption through the three-argument overload.
		this.showPageWithOnbrdId(formView, onbrdId, "hom_homepage");
	}

	@Override
	public void showReservationPage(IFormView formView, final Long onbrdId) {
		// A null status leaves the form's default status and omits the operationStatus custom
		// param.
		this.showReservationPage(formView, onbrdId, null);
	}

	@Override
	public void showReservationPage(IFormView formView, final Long onbrdId, final OperationStatus operationStatus) {
		// 查看/填写、修改预约信息
		final MobileFormShowParameter showParameter = new MobileFormShowParameter();
		showParameter.setFormId("hom_mobreservation");
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		if (operationStatus != null) {
			// The status is both applied to the form and passed as its enum name, so the opened
			// page can read it as a plain string.
			showParameter.setStatus(operationStatus);
			showParameter.setCustomParam("operationStatus", operationStatus.name());
		}
		if (onbrdId != null) {
			showParameter.setCustomParam("onbrdid", onbrdId);
		}
		// getParentView can be null for a top-level page; the form then opens from the current
		// view even when that view is the reservation page.
		final IFormView parentView = formView.getParentView();
		// 当前页面即为预约页面时，由父页面打开新页面并通知父页面
		if (HRStringUtils.equals("hom_mobreservation", formView.getEntityId()) && parentView != null) {
			parentView.showForm(showParameter);
			formView.sendFormAction(parentView);
		} else {
			formView.showForm(showParameter);
		}
	}

	@Override
	public void showCheckinPage(IFormView formView, Long onbrdId) {
		// 根据报到状态显示不同的报到页面
		QFilter qFilter = new QFilter("id", "=", onbrdId);
		// Only checkinstatus is loaded, and a missing bill returns without opening anything.
		DynamicObject onbrdBillInfo = IOnbrdBillDomainService.getInstance().findOnbrdBill("checkinstatus", new QFilter[] { qFilter });
		if (HRObjectUtils.isEmpty(onbrdBillInfo)) {
			return;
		}
		String checkinStatus = onbrdBillInfo.getString("checkinstatus");
		// Any status other than waiting for check-in shows the checked-in page, including the
		// exception and wait-confirm states.
		if (HRStringUtils.equals(CheckinStatusEnum.WAIT_CHECKIN.toString(), checkinStatus)) {
			showPageWithOnbrdId(formView, onbrdId, "hom_checkinwait");
		} else {
			showPageWithOnbrdId(formView, onbrdId, "hom_checkined");
		}
	}

	@Override
	public void shwowAcceptView(IFormView formView, List<AcceptManageEntity> imgAndAttachList, String acceptStatus,
			Long onbrdId) {
		MobileFormShowParameter showParameter = new MobileFormShowParameter();
		showParameter.setFormId("hom_datacheck");
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		// The image and attachment list and the accept status go to the data check page as custom
		// params, and only onbrdid is left out when it is null.
		showParameter.setCustomParam("acceptentity", imgAndAttachList);
		showParameter.setCustomParam("status", acceptStatus);
		if (onbrdId != null) {
			showParameter.setCustomParam("onbrdid", onbrdId);
		}
		formView.showForm(showParameter);
	}

	@Override
	public void showClickInfo(IFormView formView, Long onbrdId) {
		// Uses a bill show parameter, not a plain mobile form parameter, to open the phone
		// collection form floating.
		MobileBillShowParameter showParameter = new MobileBillShowParameter();
		showParameter.setFormId("hom_collectphone_mob");
		if (onbrdId != null) {
			showParameter.setCustomParam("onbrdid", onbrdId);
		}
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		formView.showForm(showParameter);
	}

	@Override
	public void doCheckinConfirm(final IFormView formView, final Long onbrdId, final String errType) {
		LOGGER.info("Start to doCheckinConfirm");
		final OnbrdConfirmAppServiceImpl onbrdConfirmAppService = new OnbrdConfirmAppServiceImpl();
		// 根据入职单id，获取要报到的入职单
		final DynamicObject[] onbrdBillInfos = onbrdConfirmAppService.getOnbrdBillsForShowPage(new Long[] { onbrdId });
		if (HRArrayUtils.isEmpty(onbrdBillInfos)) {
			LOGGER.info("cannot find onbrdBill");
			return;
		}
		// Only the first returned bill drives the status checks and the confirmation, while the
		// whole array goes to the duplicate check.
		final DynamicObject simpleDynamicObject = onbrdBillInfos[0];
		final List<String> fieldList = Arrays.asList("certificatenumber", "employeeno", "peremail", "phone");
		// 个别字段重复检验（证件号码、工号、邮箱、手机号），存在重复时提示
		Map<Long, String> resultMap = IHomToHrpiAppService.getInstance().validAllPersonWithTip(Arrays.asList(onbrdBillInfos), fieldList);
		// The map's values are appended as field display names and entries with empty names are
		// skipped. For example, values "Phone" and "" produce "Phone" plus the message and a
		// semicolon, and check-in stops with that tip.
		if (!CollectionUtils.isEmpty(resultMap)) {
			final StringBuilder result = new StringBuilder();
			final String msg = ResManager.loadKDString("与在职人员存在数据重复，请仔细核对", "HomToHrpi_0", "hr-hom-business");
			for(final Map.Entry<Long, String> entry : resultMap.entrySet()) {
				String fieldDisplayName = entry.getValue();
				if (HRStringUtils.isEmpty(fieldDisplayName))
					continue;
				result.append(fieldDisplayName).append(msg).append(';');
			}
			// Only a non-blank message stops check-in. If every value was empty, the flow goes on
			// to the status check.
			if(StringUtils.isNotBlank(result)) {
				formView.showTipNotification(ResManager.loadKDString(result.toString(), "MobMobCommonAppServiceImpl_3", "hr-hom-business"));
				return;
			}
	   }

		// The current user is captured here and used later as the confirming user in
		// checkInSuccess.
		final Long userId = RequestContext.get().getCurrUserId();
		// 若不处于待报到状态，则不允许报到。
		if (!CheckinStatusEnum.WAIT_CHECKIN.getValue().equals(simpleDynamicObject.getString("checkinstatus"))) {
			formView.showErrorNotification(
					ResManager.loadKDString("报到状态已更改，请退出至首页重新进入", "MobMobCommonAppServiceImpl_2", "hr-hom-business"));
			return;
		}
		try {
			// 查询参数，是否走报到确认中的流程。
			Object obj = HomAppConfigUtil.getHomAppParam("checkinconfirm", simpleDynamicObject.getLong("org.id"));
			// A null parameter value is treated as switched off.
			Boolean isOpen = obj == null ? Boolean.FALSE : (Boolean)obj;
			LOGGER.info("HomAppConfig_Checkin：{}", isOpen);
			// errType must be non-null because equals is called on it. Values 1, 2 and 3 take the
			// exception path whatever the audit state or the switch.
			if (errType.equals(ERROR_TYPE1) || errType.equals(ERROR_TYPE2) || errType.equals(ERROR_TYPE3)) {
				// checkInBackward returns true only when the bill could not be loaded. Otherwise
				// the backward page is already shown and nothing else in this method runs.
				if (checkInBackward(formView, onbrdId, errType)) {
					return;
				}
			} else {
				if (IOnbrdBillDomainService.getInstance().isAuditPass(simpleDynamicObject)) {
					// isOpen is unboxed here and is non-null because of the defaulting above.
					if (isOpen) {
						// 开启报到确认时，先置为待报到确认
						updateToWaitConfirm(onbrdId);
						// The success page is also shown for the wait-confirm outcome, with no
						// caption, so it gets the default one.
						showPageNoBackWithOnbrdId(formView, onbrdId, "hom_checkinsuccess", null);
					} else {
						checkInSuccess(formView, onbrdId, simpleDynamicObject, userId);
					}
				} else {
					// 审核未通过，置为报到异常
					updateWithExceptionCause(onbrdId, ExceptionCauseEnum.NO_COMPLETE_AUDIT.getNumber());
					showPageNoBackWithOnbrdId(formView, onbrdId, "hom_checkinsuccess", null);
				}
			}
		} catch (KDException kdException) {
			LOGGER.error(kdException);
			// Only KDException is caught, and its message is shown to the user on the current
			// view.
			formView.showErrMessage(kdException.getMessage(), " Fail to do doCheckinConfirm ! ");
		}
	}

	/**
	 * 设置状态为报到异常，返回入职单
	 */
	private DynamicObject updateWithExceptionCause(final Long onbrdId, final String errType) {
		// 进入此函数，报到状态为：报到异常。原因为错误类型
		final DynamicObject onbrdBillInfo = getOnbrdDynamicObject(onbrdId, SELECT_PROPERTIES);
		if (onbrdBillInfo == null) {
			return null;
		}
		// exceptioncause takes either the raw errType from the page (1, 2 or 3) or an
		// ExceptionCauseEnum number, so both sets of codes share this field.
		onbrdBillInfo.set("exceptioncause", errType);
		onbrdBillInfo.set("checkinstatus", CheckinStatusEnum.CHECKIN_EXCEPTION.getValue());
		// Sets the exception flag to "1" and checkintype to "1". updateToWaitConfirm writes the
		// same check-in type but clears the flag to "0".
		onbrdBillInfo.set("ischeckinexception", "1");
		onbrdBillInfo.set("checkintype", "1");
		IOnbrdBillDomainService.getInstance().saveOnbrdBillInfo(onbrdBillInfo);
		return onbrdBillInfo;
	}

	/**
	 * 设置状态为待报到确认，返回入职单
	 */
	private DynamicObject updateToWaitConfirm(final Long onbrdId) {
		// Unlike updateWithExceptionCause, this leaves exceptioncause as stored.
		final DynamicObject onbrdBillInfo = getOnbrdDynamicObject(onbrdId, SELECT_PROPERTIES);
		if (onbrdBillInfo == null) {
			return null;
		}
		onbrdBillInfo.set("checkinstatus", CheckinStatusEnum.CHECKIN_WAIT_CONFIRM.getValue());
		onbrdBillInfo.set("ischeckinexception", "0");
		onbrdBillInfo.set("checkintype", "1");
		IOnbrdBillDomainService.getInstance().saveOnbrdBillInfo(onbrdBillInfo);
		return onbrdBillInfo;
	}

	private DynamicObject getOnbrdDynamicObject(final Long onbrdId, final String selectProperties) {
		// Single-bill lookup by id that logs and returns null when nothing matches. Both updaters
		// and getOnbrdtCity treat that null as a reason to stop.
		final QFilter qFilter = new QFilter("id", "=", onbrdId);
		final DynamicObject onbrdBillInfo = IOnbrdBillDomainService.getInstance().findOnbrdBill(selectProperties, new QFilter[] { qFilter });
		if (Objects.isNull(onbrdBillInfo)) {
			LOGGER.info("onbrdBillInfo_null");
			return null;
		}
		return onbrdBillInfo;
	}

	private boolean checkInBackward(final IFormView formView, final Long onbrdId, final String errType) {
		// 按错误类型置为报到异常
		final DynamicObject onbrdBillInfo = updateWithExceptionCause(onbrdId, errType);
		if (Objects.isNull(onbrdBillInfo)) {
			LOGGER.info("onbrdBillInfo_null");
			return true;
		}
		// errType doubles as the page caption. For example, errType "2" saves exceptioncause "2"
		// and opens the backward page captioned "2".
		showPageNoBackWithOnbrdId(formView, onbrdId, "hom_checkinbackward", errType);
		return false;
	}

	private void checkInSuccess(final IFormView formView, final Long onbrdId, final DynamicObject simpleDynamicObject, final Long userId) {
		// 若证书数量不足,报到异常（outoflicense），不confirm checkin
		if (!new OnbrdConfirmValidatorService().checkCertCountForConfirmNoTips(1, "btn_confirmcheckin")) {
			updateWithExceptionCause(onbrdId, ExceptionCauseEnum.OUTOF_LICENSE.getNumber());
			showPageNoBackWithOnbrdId(formView, onbrdId, "hom_checkinsuccess", null);
			return;
		}
		// 执行员工名额tcc锁定
		boolean staffTryFail = false;
		final StaffUseParam staffUseParam = IStaffUseService.getInstance().getStaffUseParamTCCBeforeOnbrd(ImmutableList.of(onbrdId));
		// The staff quota lock runs inside its own required transaction on the hrb.hom route. Any
		// exception rolls it back and is recorded in staffTryFail instead of propagating.
		TXHandle txHandle = TX.required();
		try {
			TCCGlobalSession.Try("hom_IHAOSStaffUseService", "hrmp", "haos", "IHAOSStaffUseService", staffUseParam, null, DBRoute.of("hrb.hom"));
			// Commit is reached only when Try returns normally.
			txHandle.commit();
		} catch (final Exception exception) {
			LOGGER.error(exception);
			txHandle.markRollback();
			staffTryFail = true;
		} finally {
			// close runs on both paths, after commit or after markRollback.
			txHandle.close();
		}
		// A failed lock marks the bill out of staff use and stops before the plugin event and the
		// confirmation.
		if (staffTryFail) {
			updateWithExceptionCause(onbrdId, ExceptionCauseEnum.OUTOF_STAFFUSE.getNumber());
			showPageNoBackWithOnbrdId(formView, onbrdId, "hom_checkinsuccess", null);
			return;
		}
		/**
		 * 报到前置事件
		 */
		final HRPluginProxy<IConfirmOnbrdService> hrPluginProxy = HRPlugInProxyFactory.create(null, IConfirmOnbrdService.class, "kd.sdk.hr.hom.business.onbrd.IConfirmOnbrdService", null);
		// Runs the beforeConfirmOnbrds hook through the plugin proxy with this single bill id
		// before confirmation. The lambda's null return is not used.
		hrPluginProxy.callReplace(plugin -> {
			plugin.beforeConfirmOnbrds(new Object[] { onbrdId });
			return null;
		});
		// Confirmation uses the bill loaded at the start of doCheckinConfirm, not a reloaded copy.
		// The result map carries isSuccess and, on failure, failReason.
		final Map<String, Object> resultMap = new OnbrdConfirmAppServiceImpl().doComfirmWithSimpleInfo(userId, simpleDynamicObject, "btn_confirmcheckin");
		Boolean isSuccess = (Boolean) resultMap.get("isSuccess");
		// On failure only a tip is shown and the current page stays open. On success the current
		// page is replaced by the success page.
		if (!isSuccess) {
			final String failReason = resultMap.get("failReason").toString();
			formView.showTipNotification(failReason);
		} else {
			showPageNoBackWithOnbrdId(formView, onbrdId, "hom_checkinsuccess", null);
		}
	}

	@Override
	public void showViewByDyos(final String flexPanel, IFormView formView, final Long onbrdId, final DynamicObjectCollection coll) {
		// Builds one child panel per collection row first, named flexPanel plus the row index, so
		// each row's form has a container to open in.
		createShowPanel(flexPanel, coll.size(), formView);
		for (int index = 0; index < coll.size(); index++) {
			FormShowParameter showParameter = new FormShowParameter();
			DynamicObject dyo = coll.get(index);
			// Rows without guideconfig are skipped and their panel stays empty, but the indexes
			// still follow the collection position.
			if (!HRObjectUtils.isEmpty(dyo.getDynamicObject("guideconfig"))) {
				String imgUrl = dyo.getDynamicObject("guideconfig").getString("selectabstractpicture");
				String checkinName = dyo.getDynamicObject("guideconfig").getString("abstracttitle");
				String checkinRemark = dyo.getDynamicObject("guideconfig").getString("simplename");
				// Remarks longer than 27 characters are cut to 27 characters plus an ellipsis; a
				// 30-character name shows its first 27 characters and "...".
				if (checkinRemark.length() > 27) {
					checkinRemark = checkinRemark.substring(0, 27) + "...";
				}
				// The mobilelap panel shows guide previews, and any other panel key shows home
				// check-in cards.
				if ("mobilelap".equalsIgnoreCase(flexPanel)) {
					showParameter.setFormId("hom_guidpreview");
				} else {
					showParameter.setFormId("hom_homecheckin");
				}
				// The last row's index is sent as a string with a "last" suffix, so row 2 of 3
				// sends "2last", while earlier rows send the plain integer.
				if (index == coll.size() - 1) {
					showParameter.setCustomParam("index", index + "last");
				} else {
					showParameter.setCustomParam("index", index);
				}
				showParameter.setCustomParam("imageap", imgUrl);
				showParameter.setCustomParam("checkinname", checkinName);
				showParameter.setCustomParam("checkinremark", checkinRemark);
				showParameter.setCustomParam("id", dyo.getLong("guideconfig.id"));
				if (onbrdId != null) {
					showParameter.setCustomParam("onbrdid", onbrdId);
				}
				showParameter.getOpenStyle().setShowType(ShowType.InContainer);
				// The target key matches the child panel names created by createShowPanel.
				showParameter.getOpenStyle().setTargetKey(flexPanel + index);
				showParameter.setStatus(OperationStatus.EDIT);
				formView.showForm(showParameter);
			}
		}
	}

	@Override
	public void showNavigationbarView(final IFormView formView, final Long onbrdId, final String panelKey) {
		MobileFormShowParameter showParameter = new MobileFormShowParameter();
		showParameter.setFormId("hom_navigationbar");
		// Embeds the navigation bar in the given container panel instead of opening a floating
		// page.
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(panelKey);
		if (onbrdId != null) {
			showParameter.setCustomParam("onbrdid", onbrdId);
		}
		formView.showForm(showParameter);
	}

	@Override
	public void showGuideDetail(final IFormView formView, final GuideEntity entity, final Long onbrdId) {
		MobileFormShowParameter showParameter = new MobileFormShowParameter();
		showParameter.setFormId("hom_guidedetail");
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		// The guide entity object itself goes to the detail page as a custom param.
		showParameter.setCustomParam("entity", entity);
		if (onbrdId != null) {
			showParameter.setCustomParam("onbrdid", onbrdId);
		}
		formView.showForm(showParameter);
	}

	@Override
	public String getNavigationBarLogo(final Long onbrdId) {
		final QFilter qFilter = new QFilter("id", "=", onbrdId);
		final IOnbrdBillDomainService onbrdBillDomainService = IOnbrdBillDomainService.getInstance();
		// Only loginconfig is loaded. An empty value is replaced by the bill's default mobile
		// login configuration and saved back, so later calls reuse it.
		final DynamicObject onbrdBillInfo = onbrdBillDomainService.findOnbrdBill("loginconfig", new QFilter[] { qFilter });
		String loginConfigNumber = onbrdBillInfo.getString("loginconfig");
		if (HRStringUtils.isEmpty(loginConfigNumber)) {
			// 默认查询登录配置处理
			final IOnbrdCommonAppService onbrdCommonAppService = IOnbrdCommonAppService.getInstance();
			Map<Long, String> mobLoginConfigMap = onbrdCommonAppService.getMobLoginConfigMap(ImmutableList.of(onbrdId));
			loginConfigNumber = mobLoginConfigMap.get(onbrdId);
			//设置到单据
			onbrdBillInfo.set("loginconfig", loginConfigNumber);
			onbrdBillDomainService.saveOnbrdBillInfo(onbrdBillInfo);
		}

		// 调用登录服务，结果为空时返回空字符串
		final LoginConfigDTO loginConfigDTO = (LoginConfigDTO)DispatchServiceHelper.invokeBizService("hrmp", "hbss", "IHBSSLoginService", "getHrLoginConfig", new Object[] { loginConfigNumber });
		return loginConfigDTO == null ? "" : loginConfigDTO.getBannerPic();
	}

	@Override
	public String getTipByHRCS(IFormView formView, Long id, String key) {
		final HRBaseServiceHelper ERVICE_HELPER = new HRBaseServiceHelper("hrcs_prompt");
		// Looks up the prompt by id among enabled records only. No match, or no content from the
		// HRCS service, returns null.
		QFilter qFilter = new QFilter("id", "=", id).and("enable", "=", "1");
		DynamicObject[] dynamicObjects = ERVICE_HELPER.query("id,selectcontent", new QFilter[] { qFilter });
		if (dynamicObjects == null || dynamicObjects.length == 0) {
			LOGGER.info("===getTipByHRCS_promptContentDy_nothing:{}===", id);
			return null;
		}
		// Only the first match is used.
		Long promId = dynamicObjects[0].getLong("id");
		String selectContentType = dynamicObjects[0].getString("selectcontent");
		final DynamicObject promptContentDy = IHomToHrcsAppService.getInstance().getTipByHRCS(promId);
		if (HRObjectUtils.isEmpty(promptContentDy)) {
			return null;
		}
		LOGGER.info("===getTipByHRCS promptContentDy:{}===", promptContentDy);
		// selectcontent "1" picks the system content fields and any other value picks the prompt
		// fields. The HTML goes to the control and its plain-text counterpart is returned.
		String content = "1".equals(selectContentType) ? promptContentDy.getString("syscontent") : promptContentDy.getString("promptcontent");
		// With a null key nothing on the form changes and only the text is returned.
		if (key != null) {
			HtmlAp htmlAp = new HtmlAp();
			htmlAp.setKey(key);
			htmlAp.setHtmlContent(content);
			htmlAp.setDirection("column");
			// Replaces the control's metadata under the same key, so the HTML renders as a
			// column-direction HTML control.
			formView.updateControlMetadata(key, htmlAp.createControl());
		}
		return "1".equals(selectContentType) ? promptContentDy.getString("syscontenttext") : promptContentDy.getString("contenttext");
	}

	@Override
	public Long getLastestVersionPrivacyId(final Long onbrdBillId) {
		final QFilter qFilter = new QFilter("id", "=", onbrdBillId);
		final IOnbrdBillDomainService onbrdBillDomainService = IOnbrdBillDomainService.getInstance();
		String properties = new StringBuilder("candidate").append(",").append("loginconfig").toString();
		// Loads candidate and loginconfig together. loginconfig gets the same default-and-save
		// handling as in getNavigationBarLogo.
		final DynamicObject onbrdBillInfo = onbrdBillDomainService.findOnbrdBill(properties, new QFilter[] { qFilter });
		String loginConfigNumber = onbrdBillInfo.getString("loginconfig");
		if (HRStringUtils.isEmpty(loginConfigNumber)) {
			// 默认查询登录配置处理
			final IOnbrdCommonAppService onbrdCommonAppService = IOnbrdCommonAppService.getInstance();
			Map<Long, String> mobLoginConfigMap = onbrdCommonAppService.getMobLoginConfigMap(ImmutableList.of(onbrdBillId));
			loginConfigNumber = mobLoginConfigMap.get(onbrdBillId);
			//设置到单据
			onbrdBillInfo.set("loginconfig", loginConfigNumber);
			onbrdBillDomainService.saveOnbrdBillInfo(onbrdBillInfo);
		}
		final Long candidateId = onbrdBillInfo.getLong("candidate.id");
		// Delegates with the candidate id and the resolved number. The overload returns 0 instead
		// of null when no privacy id is resolved.
		return getLastestVersionPrivacyId(candidateId, loginConfigNumber);
	}

	@Override
	public void showPrivacyContent(IFormView formView, Long onbrdId, String targetPanelKey) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("hbss_privacysign");
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		// Embeds the privacy sign form with the latest privacy id, which may be 0, and passes
		// hiddenBtn as the string "true".
		formShowParameter.setCustomParam("privacyId", getLastestVersionPrivacyId(onbrdId));
		formShowParameter.setCustomParam("hiddenBtn", Boolean.TRUE.toString());
		// Without a target key, the open style is left without a container target.
		if (HRStringUtils.isNotEmpty(targetPanelKey)) {
			formShowParameter.getOpenStyle().setTargetKey(targetPanelKey);
		}
		formView.showForm(formShowParameter);
	}

	private Long getLastestVersionPrivacyId(Long candidateId, String loginConfigNumber) {
		String properties = new StringBuilder("number").append(',').append("usertype").append(',').append("privacystmt").toString();
		// Reads the login configuration by number, and a missing configuration yields 0.
		DynamicObject loginConfigInfo = IBaseDataDomainService.getInstance().getBaseDataInfoByNumber("hbss_loginconfig", loginConfigNumber, properties);
		if (HRObjectUtils.isEmpty(loginConfigInfo)) {
			return 0L;
		}
		DynamicObject privacystmt = loginConfigInfo.getDynamicObject("privacystmt");
		// The configuration's privacy statement id selects the statement whose form number and
		// locale build the request.
		final QFilter qFilter = new QFilter("id", "=", privacystmt.getLong("id"));
		String privacyProperties = new StringBuilder("number").append(',').append("form").append(',').append("locale").toString();
		DynamicObject[] privacyInfos = BaseDataRepository.getPrivacyStatementInfos(privacyProperties, new QFilter[] { qFilter });
		if (HRArrayUtils.isEmpty(privacyInfos)) {
			return 0L;
		}
		DynamicObject privacyInfo = privacyInfos[0];
		DynamicObject usertype = loginConfigInfo.getDynamicObject("usertype");
		// user is the candidate id as text, userType the user type id, group maps the form number
		// to a one-locale set, and system is false. For example, form number F with locale 5 gives
		// group {F=[5]}.
		Map<String, Object> requestMap = Maps.newHashMapWithExpectedSize(4);
		requestMap.put("user", candidateId.toString());
		requestMap.put("userType", usertype.getLong("id"));
		Map<String, Set<Long>> group = Maps.newHashMapWithExpectedSize(1);
		String formNumber = privacyInfo.getDynamicObject("form").getString("number");
		LOGGER.info(formNumber);
		group.put(formNumber, ImmutableSet.of(privacyInfo.getDynamicObject("locale").getLong("id")));
		requestMap.put("group", group);
		requestMap.put("system", Boolean.FALSE);
		@SuppressWarnings("unchecked")
		Map<String, Object> responseMap = (Map<String, Object>)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSPrivacyService", "getNewVersionPrivacy", new Object[] { requestMap });
		LOGGER.info(JSONObject.toJSONString(responseMap));
		// Any response code other than 200 returns 0.
		if (!HRStringUtils.equals(responseMap.get("responseCode").toString(), "200")) {
			return 0L;
		}
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> dataList = (List<Map<String, Object>>)responseMap.get("data");
		// Only the first data entry is read, and a null id there also maps to 0.
		Map<String, Object> data = dataList.get(0);
		Long privacyId = HRJSONUtils.getLongValOfCustomParam(data.get("id"));
		return privacyId == null ? 0L : privacyId;
	}

	private void createShowPanel(final String key, final int size, IFormView formView) {
		// Builds a column panel under key that holds size child panels, each with an 8px top
		// margin, and swaps it in for the existing control. For example, size 3 creates key0, key1
		// and key2, and size 0 leaves an empty panel.
		final FlexPanelAp headPanelAp = createColumnFlexPanel(key).build();
		for (int index = 0; index < size; index++) {
			final HRFlexPanelAp.Builder flexPanelBuilder = createColumnFlexPanel(key + index);
			flexPanelBuilder.setMarginTop("8px");
			headPanelAp.getItems().add(flexPanelBuilder.build());
		}
		formView.updateControlMetadata(key, headPanelAp.createControl());
	}

	private HRFlexPanelAp.Builder createColumnFlexPanel(final String key) {
		// A column layout that neither grows nor shrinks, with children stretched across and
		// packed at the start.
		return new HRFlexPanelAp.Builder(key).setDirection("column").setJustifyContent("flex-start").setAlignItems("stretch").setGrow(0).setShrink(0);
	}

	@Override
	public DynamicObject getOnbrdtCity(Long onbrdBillId) {

		// Returns null at each missing step (no id, no bill, no city). Otherwise it returns the
		// full hom_placeentry record loaded by the city's id.
		if (Objects.isNull(onbrdBillId)) {
			return null;
		}
		DynamicObject onbrdBillInfo = getOnbrdDynamicObject(onbrdBillId, "onbrdtcity");
		if (onbrdBillInfo == null) {
			return null;
		}
		DynamicObject onbrdtCity = onbrdBillInfo.getDynamicObject("onbrdtcity");
		if (Objects.isNull(onbrdtCity)) {
			LOGGER.info("onbrdtCity_null");
			return null;
		}
		QFilter qFilter1 = new QFilter("id", "=", onbrdtCity.getLong("id"));
		HRBaseServiceHelper HOM_PLACEENTRY_HELPER = new HRBaseServiceHelper("hom_placeentry");
		return HOM_PLACEENTRY_HELPER.loadDynamicObject(qFilter1);
	}

	@Override
	public boolean checkUserIdAndPhone(String userId, String phone) {
		if (HRStringUtils.isEmpty(userId)) {
			LOGGER.info("userId cannot be empty");
			return false;
		}
		// 补齐区号后的分隔符
		if (!phone.contains("-")) {
			// A number without a dash gets one after the +86 prefix, so "+86123456" becomes
			// "+86-123456". A number without +86 is left as it is.
			phone = phone.replace("+86", "+86-");
		}
		// userId is trimmed and parsed as a numeric candidate id, and a non-numeric value throws
		// NumberFormatException.
		Long candidateId = Long.parseLong(userId.trim());
		return checkCandidateIdAndPhone(candidateId, phone);
	}

	private boolean checkCandidateIdAndPhone(Long candidateId, String phone) {
		String properties = new StringBuilder("phone").append(',').append("candidate").toString();
		// Loads one contact row per candidate from hcf_cancontactinfo. The match is an exact
		// string comparison, so the stored and normalized formats must agree.
		Map<Long, DynamicObject> queryResult = IHcfDataDomainService.getInstance().querySingleRowEntity(ImmutableSet.of(candidateId), "hcf_cancontactinfo", properties);
		DynamicObject contactInfo = queryResult.get(candidateId);
		if (HRObjectUtils.isEmpty(contactInfo) || !HRStringUtils.equals(phone, contactInfo.getString("phone"))) {
			return false;
		}
		return true;
	}

}
