/*
 * Drives the check-in content tab of an onboarding bill's check-in detail page. Before binding,
 * reloadStatus reads the bill's check-in and enrollment statuses and picks which toolbar items
 * show. After binding, it draws the person header and embeds the reservation and check-in info
 * pages in view mode. Each operation except donothing_close first takes a lock on the bill and
 * flags it in the page cache under is_lock so that pageRelease can free it. Panel buttons switch
 * the embedded check-in page between edit and view. Confirm buttons open an onboarding
 * confirmation page whose close callback reports the outcome to the parent view.
 */
package kd.hr.hom.formplugin.web.checkin;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hom.business.application.impl.onbrd.OnbrdConfirmAppServiceImpl;
import kd.hr.hom.business.application.impl.rule.OnbrdConfirmValidatorService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.page.IShowEmbedPageService;
import kd.hr.hom.business.domain.service.checkin.IOnbrdCheckinDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.CheckinPanelBtnParamsEnum;
import kd.hr.hom.common.enums.CheckinStatusEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.formplugin.common.CheckHelper;
import kd.sdk.hr.hom.business.onbrd.IConfirmOnbrdService;

/**
 * @desc: 报到跟进-报到详情-报到内容tab
 */

public class CheckinBodyInfoPlugin extends HRDataBaseEdit {

    /**
     * Toolbar item keys that reloadStatus hides by default and then shows one by one, depending on
     * the check-in status.
     */
    private static final String BARCONFIRMCHECKIN = "barconfirmcheckin";
    private static final String BARCONFIRMEXCEPTION = "barconfirmexception";
    private static final String BARCHECKINOVERDUE = "barcheckinoverdue";
    private static final String BREAKUPAP = "breakupap";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Runs before binding so the toolbar matches the bill's current status each time the page
        // is bound.
        reloadStatus();
    }

    /**
     * 根据报到状态和入职状态控制工具栏按钮显示
     */
    private void reloadStatus() {
        // The bill id comes from the onbrdid custom parameter set by the opener; reloadStatus,
        // afterBindData, beforeDoOperation, confirmCallBack and pageRelease all read it this way.
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        // Loads only the named fields. Each status is compared by equals against enum values, so a
        // missing check-in status falls through to the final else branch.
        DynamicObject onbrdDyObj = IOnbrdBillDomainService.getInstance()
                .findOnbrdBillById("checkinstatus,enrollstatus,org.number,preenrollstatus,org", onbrdId);
        String checkinStatus = onbrdDyObj.getString("checkinstatus");
        String enrollStatus = onbrdDyObj.getString("enrollstatus");
        //默认隐藏工具栏按钮
        this.getView().setVisible(Boolean.FALSE, new String[]{BARCONFIRMCHECKIN,BARCONFIRMEXCEPTION,BARCHECKINOVERDUE,BREAKUPAP});
        // The modify button starts visible and is hidden again below for split bills, onboarded
        // bills and checked-in bills.
        this.getView().setVisible(Boolean.TRUE, new String[]{"btn_checkinmodity"});
        /**
         * 入职状态：已拆分、已入职，隐藏修改按钮
         * 报到状态：已报到，隐藏修改按钮；报到异常，显示“报到认定异常”和“报到逾期”按钮；
         *         待确认，显示拆分和“确认入职”按钮；其他显示“确认入职”按钮
         */
        if (OnbrdStatusEnum.BREAK_UP.toString().equals(enrollStatus) || OnbrdStatusEnum.HAS_ONBRD.toString()
                .equals(enrollStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_checkinmodity"});
        } else {
            if (CheckinStatusEnum.HAS_CHECKIN.getValue().equals(checkinStatus)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"btn_checkinmodity"});
            } else if (CheckinStatusEnum.CHECKIN_EXCEPTION.getValue().equals(checkinStatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{BARCONFIRMEXCEPTION, BARCHECKINOVERDUE});
            } else if (CheckinStatusEnum.CHECKIN_WAIT_CONFIRM.getValue().equals(checkinStatus)) {
                this.getView().setVisible(Boolean.TRUE,new String[]{BREAKUPAP,BARCONFIRMCHECKIN});
            } else {
                this.getView().setVisible(Boolean.TRUE,new String[]{BARCONFIRMCHECKIN});
            }
        }
        // Always hides the panel's close and save buttons, so every reload returns the check-in
        // panel toolbar to its view-mode layout.
        this.getView().setVisible(Boolean.FALSE, new String[]{"btn_checkinclose", "btn_checkinsave"});
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        // The person header is drawn for the same bill before the embedded tabs are shown.
        CheckHelper.showPersonHeadView(onbrdId, getView());
//        展示报到内容tab页签
        showCheckinBodyInfo(onbrdId, OperationStatus.VIEW);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object childViewDataObject = closedCallBackEvent.getReturnData();
        // Reacts only to the single-bill confirmation page opened by showOnBrdConfirmPage. Its
        // return data is read as a map holding isSuccess and, when that is false, failReason.
        if (HRStringUtils.equals(actionId, "hom_onbrdconfirmsingle")
            && childViewDataObject instanceof Map) {
            Map<String, Object> resultMap = (Map<String, Object>) childViewDataObject;
            Boolean isSuccess = (Boolean) resultMap.get("isSuccess");
            if (!isSuccess) {
                String failReason = resultMap.get("failReason").toString();
                this.getView().showTipNotification(failReason);
            } else {
                // On success this page closes. When a parent exists, it gets a success message, a
                // refresh and a pushed form action so that its list shows the new status.
                this.getView().close();
                if (this.getView().getParentView() != null) {
                    IFormView parentView = this.getView().getParentView();
                    String msg = ResManager.loadKDString("确认入职成功！","OnbrdConfirmPlugin_30","hr-hom-formplugin", new Object[0]);
                    parentView.showSuccessNotification(msg);
                    parentView.invokeOperation("refresh");
                    getView().sendFormAction(parentView);
                }
            }
        }
    }

    /**
     * Returns false and cancels the operation when dayAfter reports the child page's effectdate is
     * after the bill's validuntil. If either date is missing, the check passes. The tip shows
     * validuntil formatted as yyyy-MM-dd.
     */
    private boolean checkDate(Long onbrdId, BeforeDoOperationEventArgs args, IFormView childView) {
        DynamicObject onbrdBill = IOnbrdBillDomainService.getInstance().findOnbrdBill("validuntil",
                new QFilter[]{new QFilter("id", "=", onbrdId)});
        // 获取入职有效期

        Date effectDate = childView.getModel().getDataEntity().getDate("effectdate");
        Date validuntil = onbrdBill.getDate("validuntil");
        if (Objects.nonNull(effectDate) && Objects.nonNull(validuntil) && HRDateTimeUtils.dayAfter(effectDate,
                validuntil)) {
            args.setCancel(true);
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "入职有效期为%s，入职日期需在有效期内", "ReservationOnbrdPlugin_3", "hr-hom-formplugin", new Object[0]),
                    HRDateTimeUtils.format(validuntil, "yyyy-MM-dd")));
            return false;
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String lblKey = operate.getOperateKey();
        Long onbrdId =
                HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        // Closing needs no lock. For every other key a failed lock attempt returns here, so none
        // of the handlers below run.
        if (!HRStringUtils.equals("donothing_close", lblKey) && !IOnbrdCommonAppService.getInstance()
                .tryRequireLockWithOnbrdCheck(onbrdId, this.getView(), "hom_onbrdcheckinbody")) {
            return;
        }
        // Marks the page as holding the lock so that pageRelease releases it later.
        this.getPageCache().put("is_lock", "true");
        // Panel buttons are handled first. Their keys don't overlap the cases of the switch below,
        // so each key reaches at most one handler.
        clickOnCheckinInfo(lblKey, onbrdId, args);
        switch (lblKey) {
            case "btn_confirmcheckin":
                beforConfirmCheckin(lblKey, onbrdId);
                break;
            case "btn_confirmhascheckin":
                // Unlike btn_confirmcheckin, this key goes straight to confirmation without the
                // permission check.
                confirmCheckin(lblKey, onbrdId);
                break;
            case "btn_checkinoverdue":
                // Nothing is cleared here. The reset happens in confirmCallBack after the user
                // answers, with the operation key as the callback id.
                this.getView().showConfirm(ResManager.loadKDString("请确认清空所选待入职人员的预约信息，并重置为待预约状态！",
                                "CheckinListOperationPlugin_0", "hr-hom-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(lblKey, this));
                break;
            case "donothing_close":
                closePage(lblKey);
                break;
            default:
                break;
        }
    }

    private void beforConfirmCheckin(String lblKey, Long onbrdId) {
        boolean result = true;
        IFormView parentView = this.getView().getParentView();
        // Permission is checked only when the parent is a list. The list's bill form id is the
        // entity checked against the fixed permission item; any other parent leaves result true.
        if (parentView instanceof IListView) {
            ListView listView = (ListView) this.getView().getParentView();
            String entityNum = listView.getBillFormId();
            result = IOnbrdCommonAppService.getInstance().checkPermission(entityNum, "24IKGJCCX69+");
        }
        if (result) {
            confirmCheckin(lblKey, onbrdId);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("无“入职报到详情”的“确认入职”权限，请联系管理员。", "CheckinBodyInfoPlugin_2",
                     "hr-hom-formplugin", new Object[0]));
        }
    }

    private void confirmCheckin(String lblKey, Long onbrdId) {
        //校验本次入职需要签发的证件数量
        boolean flag = new OnbrdConfirmValidatorService()
                .checkCertCountForOnbrdConfirm(this.getView(), 1, lblKey);
        // The certificate count check is run for one bill, which matches the single id passed on.
        // When it fails, nothing further happens here.
        if (flag) {
//            sdk钩子函数
            HRPluginProxy<IConfirmOnbrdService> hrPluginProxy = HRPlugInProxyFactory.create(null,
                    IConfirmOnbrdService.class, "kd.sdk.hr.hom.business.onbrd.IConfirmOnbrdService", null);
            // The SDK hook runs before the page opens and gets the id wrapped in an array; its
            // return value is discarded. The page then opens with btn_confirmcheckin as its
            // operate key for either button.
            hrPluginProxy.callReplace(plugin -> {
                plugin.beforeConfirmOnbrds(new Object[] {onbrdId});
                return null;
            });
            //弹出确认入职页面
            showOnBrdConfirmPage(onbrdId, "btn_confirmcheckin");
        }
    }

    private void closePage(String lblKey) {
        // Asks before closing when either embedded page has unsaved edits. The answer arrives in
        // confirmCallBack under donothing_close.
        if (!isDataUnchanged()) {
            this.getView().showConfirm(ResManager.loadKDString("确认是否退出？", "OnbrdBodyInfoPlugin_2",
                    "hr-hom-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(lblKey, this));
        } else {
            this.getView().close();
        }
    }

    /**
     * Resolves the page id cached under the given name to a child view of this page.
     */
    protected IFormView getEmbedPageView(String pageNumber) {
        IFormView parentView = this.getView();
        IPageCache pageCache = parentView.getService(IPageCache.class);
        String cardPageId = pageCache.get(pageNumber);
        return parentView.getView(cardPageId);
    }

    private boolean isDataUnchanged() {
        // Both embedded pages must be unchanged; an edit in either one triggers the exit prompt.
        IFormView reservationChildView =
                getEmbedPageView(CheckinPanelBtnParamsEnum.RESERVATION_INFO.getPageIdName());
        IFormView checkinChildView =
                getEmbedPageView(CheckinPanelBtnParamsEnum.CHECKIN_INFO.getPageIdName());
        return isChildViewUnchanged(reservationChildView) && isChildViewUnchanged(
                checkinChildView);
    }

    /**
     * A missing child view or model counts as unchanged, so closing goes ahead without a prompt.
     */
    private boolean isChildViewUnchanged(IFormView childView) {
        if (Objects.nonNull(childView)) {
            if (Objects.nonNull(childView.getModel())) {
                return !childView.getModel().getDataChanged();
            }
        }
        return true;
    }

    /**
     * 显示入职确认页面
     */
    private void showOnBrdConfirmPage(Long onbrdId, String operateKey) {
        // Fetches display data for the one bill and uses element zero, so the service must return
        // at least one row for the id.
        DynamicObject[] onbrdBillInfos = new OnbrdConfirmAppServiceImpl().getOnbrdBillsForShowPage(new Long[] {onbrdId});

        // This callback id must stay equal to the one closedCallBack tests, or the outcome would
        // not be shown.
        CloseCallBack closeCallBack = new CloseCallBack(this, "hom_onbrdconfirmsingle");
        new OnbrdConfirmAppServiceImpl().showOnBrdConfirmPageWithOneData(this.getView(), onbrdBillInfos[0], closeCallBack, operateKey);
    }

    /**
     * 点击“报到信息”对应的按钮
     */
    private void clickOnCheckinInfo(String lblKey, Long onbrdId, BeforeDoOperationEventArgs args) {
        // Handles the check-in panel's modify, close and save buttons; other keys pass through
        // untouched.
        switch (lblKey) {
            case "btn_checkinmodity":
                updatePageStatusToEdit(CheckinPanelBtnParamsEnum.CHECKIN_INFO, onbrdId,
                        OperationStatus.EDIT);
                break;
            case "btn_checkinclose":
                checkCloseChange(CheckinPanelBtnParamsEnum.CHECKIN_INFO, onbrdId);
                break;
            case "btn_checkinsave":
                // Save counts only when both the date check and the child's save pass. The panel
                // then returns to view mode and this page and the parent list refresh; otherwise
                // it stays in edit mode with the errors shown.
                if (invokeChildOperation(CheckinPanelBtnParamsEnum.CHECKIN_INFO, "save", onbrdId, args)) {
                    updatePageStatusToView(CheckinPanelBtnParamsEnum.CHECKIN_INFO, onbrdId,
                            OperationStatus.VIEW);
                    reloadView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Re-embeds the panel's page in edit mode and passes its page-id name. invokeChildOperation
     * and checkCloseChange use that same name as a page-cache key to find the child view. The
     * view-mode calls pass null here instead.
     */
    private void updatePageStatusToEdit(CheckinPanelBtnParamsEnum checkinPanelBtnParamsEnum,
                                        Long onbrdId,
                                        OperationStatus status) {
        //显示基本报到信息tab
        showEmbedPage(checkinPanelBtnParamsEnum.getPageNumber(),
                checkinPanelBtnParamsEnum.getTargetKey(),
                checkinPanelBtnParamsEnum.getPageIdName(), onbrdId, status);
        //隐藏修改按钮
        this.getView().setVisible(Boolean.FALSE,
                new String[] {checkinPanelBtnParamsEnum.getBtnModify()});
        //展示保存和关闭按钮
        this.getView().setVisible(Boolean.TRUE,
                new String[] {checkinPanelBtnParamsEnum.getBtnClose(),
                        checkinPanelBtnParamsEnum.getBtnSave()});
    }

    //调用子页面操作
    private boolean invokeChildOperation(CheckinPanelBtnParamsEnum checkinPanelBtnParamsEnum,
                                         String operation, Long onbrdId, BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        String pageIdName = checkinPanelBtnParamsEnum.getPageIdName();
        // The child view is found through the page id cached under the panel's page-id name.
        String pageIdNameCache = this.getPageCache().get(pageIdName);

        IFormView childView = view.getView(pageIdNameCache);
        boolean isReturn = true;
        // Only save runs the date check, which also cancels args when it fails.
        if (HRStringUtils.equals(operation, "save")) {
            isReturn = checkDate(onbrdId, args, childView);
        }
        if (!isReturn) {
            return isReturn;
        }
        OperationResult result = childView.invokeOperation(operation);
        if (result.isSuccess()) {
            return true;
        }
        // Failure feedback prefers the detailed error list and falls back to the plain message. It
        // shows nothing if both are empty, and false is returned in every failure case.
        if (result.getAllErrorOrValidateInfo().size() > 0) {
            view.showOperationResult(result);
        } else if (HRStringUtils.isNotEmpty(result.getMessage())) {
            view.showErrorNotification(result.getMessage());
        }
        return false;
    }

    private void checkCloseChange(CheckinPanelBtnParamsEnum checkinPanelBtnParamsEnum, Long onbrdId) {
        String pageId = this.getPageCache().get(checkinPanelBtnParamsEnum.getPageIdName());
        IFormView childView = this.getView().getView(pageId);
        //在pageCache中暂存pageNumber值
        this.getPageCache().put("pageNumber", checkinPanelBtnParamsEnum.getPageNumber());
        // The id is cached as text next to pageNumber. confirmCallBack later compares its callback
        // id with the cached pageNumber.
        this.getPageCache().put("onbrdid", onbrdId.toString());

        if (Objects.nonNull(childView) && Objects.nonNull(childView.getModel()) && childView.getModel().getDataChanged()) {
            // Uses the page number as the callback id so that confirmCallBack can tell this prompt
            // apart from the operation prompts.
            ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener(checkinPanelBtnParamsEnum.getPageNumber(), this);
            this.getView().showConfirm(
                    String.format(ResManager.loadKDString(
                            "检测到您有更改内容，是否不保存直接退出？%s若不保存，将丢失这些更改。", "CheckinBodyInfoPlugin_0",
                            "hr-hom-formplugin", new Object[0]),
                            System.lineSeparator()), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        } else {
            // With no edits, the panel returns to view mode at once, without asking.
            updatePageStatusToView(checkinPanelBtnParamsEnum, onbrdId, OperationStatus.VIEW);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("onbrdid"));
        String actionId = messageBoxClosedEvent.getCallBackId();
        // Acts only on a Yes answer; any other answer leaves the page and the bill as they are.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            switch (actionId) {
                case "btn_checkinoverdue":
                    // Marks just this one bill as overdue, then closes the page and notifies the
                    // parent when there is one.
                    QFilter idLongsFilter = new QFilter("id", "in", onbrdId);
                    IOnbrdCheckinDomainService.getInstance().overdueCheckin(idLongsFilter);
                    this.getView().close();
                    if (this.getView().getParentView() != null) {
                        IFormView parentView = this.getView().getParentView();
                        parentView.showSuccessNotification(ResManager.loadKDString("确认未报到成功，预约状态已重置为待预约",
                                "CheckinListOperationPlugin_1", "hr-hom-formplugin", new Object[0]));
                        getView().sendFormAction(parentView);
                    }
                    break;
                case "donothing_close":
                    // A confirmed exit closes the page and then refreshes the parent list.
                    this.getView().close();
                    reloadView();
                    break;
                default:
                    break;
            }
            //根据pageNumber来确定更新页面状态
            String pageNumber = this.getPageCache().get("pageNumber");
            // pageNumber stays cached after a panel prompt. The equality check below keeps the
            // operation prompts from resetting the panel.
            if (StringUtils.isBlank(pageNumber)) {
                return;
            }
            if (HRStringUtils.equals(actionId, pageNumber)) {
                // Maps the cached page number back to its panel enum, then re-embeds that panel in
                // view mode and restores its toolbar.
                CheckinPanelBtnParamsEnum checkinPanelBtnParamsEnum = CheckinPanelBtnParamsEnum.getEnumByName(pageNumber);
                updatePageStatusToView(checkinPanelBtnParamsEnum, onbrdId, OperationStatus.VIEW);
            }
        }
    }

    /**
     * Refreshes the parent list, updates this page, then rebuilds the toolbar from the bill's
     * current statuses.
     */
    private void reloadView() {
        //刷新列表
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.invokeOperation("refresh");
            getView().sendFormAction(parentView);
        }
        this.getView().updateView();
        reloadStatus();
    }

    /**
     * Mirror of updatePageStatusToEdit. It re-embeds the panel in view mode with no page-id name,
     * shows the modify button again and hides close and save.
     */
    private void updatePageStatusToView(CheckinPanelBtnParamsEnum checkinPanelBtnParamsEnum, Long onbrdId,
                                        OperationStatus status) {
        //显示对应的信息tab
        showEmbedPage(checkinPanelBtnParamsEnum.getPageNumber(),
                checkinPanelBtnParamsEnum.getTargetKey(), null,
                onbrdId, status);
        this.getView().setVisible(Boolean.TRUE, new String[] {checkinPanelBtnParamsEnum.getBtnModify()});
        this.getView().setVisible(Boolean.FALSE,
                new String[] {checkinPanelBtnParamsEnum.getBtnClose(),
                        checkinPanelBtnParamsEnum.getBtnSave()});
    }

    /**
     * Embeds both info pages with the same status; afterBindData passes VIEW.
     */
    private void showCheckinBodyInfo(Long onbrdId, OperationStatus status) {
        //预约信息
        showEmbedPage("hom_reservationinfo", "reservationinfopanel", null, onbrdId, status);
        //报到信息
        showEmbedPage("hom_checkininfo", "checkininfopanel", null, onbrdId, status);
    }

    /**
     * Hands embedding to the shared service, targeting a panel of this view.
     */
    private void showEmbedPage(String pageNumber, String targetKey, String pageIdName, Long onbrdId,
                               OperationStatus status) {
        IShowEmbedPageService.getInstance().showEmbedPage(pageNumber, targetKey, pageIdName, onbrdId, status, this.getView());
    }

    /**
     * 释放锁
     */
    public void pageRelease(EventObject event) {
        // Releases the bill lock under the same key used to take it, but only when
        // beforeDoOperation flagged the page as locked.
        String isLock = this.getPageCache().get("is_lock");
        if (HRStringUtils.equals("true", isLock)) {
            Long onbrdId =
                    HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter()
                            .getCustomParam("onbrdid"));
            IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdCheck(onbrdId, "hom_onbrdcheckinbody");
        }
    }

}
