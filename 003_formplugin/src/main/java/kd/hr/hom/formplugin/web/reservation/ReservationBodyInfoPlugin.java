/*
 * Drives the reservation detail form for a single onboarding bill, whose id arrives as the
 * "onbrdid" custom parameter and is re-read in each handler. Before binding it sets button
 * visibility from the bill's stored statuses. After binding it shows the person header and embeds
 * the reservation info page in view mode. Every operation first needs a lock on the bill under
 * "hom_reservationbody", which pageRelease frees. Confirm runs right after its operation, while
 * cancel, close and discarding tab edits go through confirm dialogs whose callback id selects the
 * action in confirmCallBack.
 */
package kd.hr.hom.formplugin.web.reservation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.page.IShowEmbedPageService;
import kd.hr.hom.business.domain.service.common.IPreOpenFormCheckService;
import kd.hr.hom.business.domain.service.impl.reservation.ReservationService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.CheckinPanelBtnParamsEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.PreEnrollStatusEnum;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.hr.hom.formplugin.common.CheckHelper;

/**
 * 预约详情页
 */
public class ReservationBodyInfoPlugin extends HRDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(ReservationBodyInfoPlugin.class);
    /**
     * The two bill fields initButton needs to decide whether confirm and cancel stay visible.
     */
    private static final String SELECT_PORP = "enrollstatus,preenrollstatus";
    private static final String RESERVATION_CONFIRM = "reservation_confirm";
    /**
     * Also used as the callback id of the cancel dialog, which confirmCallBack matches by the
     * literal "reservation_cancel".
     */
    private static final String RESERVATION_CANCEL = "reservation_cancel";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 打开前检查
        IPreOpenFormCheckService.getInstance().isHandlerCheck(e);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Both visibility steps run before binding, so the first render already reflects the
        // bill's stored state.
        this.reloadStatus();
        // 非待确认预约状态时隐藏确认、取消按钮
        this.initButton();
        //如果上个页面存在提示则需要在此处进行渲染
        String tipMessage = (String) this.getView().getFormShowParameter().getCustomParam("tipmessage");
        // The cached copy makes the tip show only the first time this hook runs for the page; a
        // later bind on the same page finds it cached and skips it.
        if (StringUtils.isNotBlank(tipMessage) && this.getView().getPageCache().get("tipmessage") == null) {
            this.getView().getPageCache().put("tipmessage",tipMessage);
            this.getView().showTipNotification(tipMessage);
        }
    }

    /**
     * 刷新时状态数据
     */
    private void reloadStatus() {
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        boolean isEnroll = IOnbrdBillDomainService.getInstance().isEnrolled(onbrdId);
        // An enrolled bill keeps its reservation read-only, so the modify button is hidden.
        if (isEnroll) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"btn_reservationinfomodify"});
        }
        // Close and save always start hidden because the embedded page starts in view mode; only
        // updatePageStatusToEdit shows them. This method also runs after a save and in reloadView
        // to restore that state.
        this.getView().setVisible(Boolean.FALSE, new String[] {"btn_reservationinfoclose", "btn_reservationinfosave"});
    }

    /**
     * 初始化按钮
     */
    private void initButton() {
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        DynamicObject onbrd = IOnbrdBillDomainService.getInstance().findOnbrdBillById(SELECT_PORP, onbrdId);
        String preenrollStatus = onbrd.getString("preenrollstatus");
        // For example, any pre-enroll status other than waiting for confirmation hides both
        // confirm and cancel; otherwise they keep their form default.
        if (!HRStringUtils.equals(PreEnrollStatusEnum.WAIT_CONFIRM_RESERVATION.getValue(), preenrollStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"btn_confirm", "btn_cancel"});
        }
    }



    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        CheckHelper.showPersonHeadView(onbrdId, this.getView());
        // 默认打开预约信息页面
        this.showCheckinBodyInfo(onbrdId, OperationStatus.VIEW);
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String lblKey = operate.getOperateKey();
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        // A failed lock cancels the operation, so neither the inner tab buttons nor close below
        // run.
        if (!IOnbrdCommonAppService.getInstance().tryRequireLockWithOnbrdCheck(onbrdId, this.getView(), "hom_reservationbody")) {
            args.setCancel(true);
            return;
        }
        // Acts only on the three inner tab keys; every other key passes through unchanged.
        this.clickOnCheckinInfo(lblKey, onbrdId);
        if ("donothing_close".equals(lblKey)) {
            // Unsaved edits in either embedded child ask first, with the callback id
            // "donothing_close"; with no edits the form closes at once.
            if (!this.isDataUnchanged()) {
                this.getView().showConfirm(ResManager.loadKDString("确认是否退出？", "OnbrdBodyInfoPlugin_2", "hr-hom-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(lblKey, this));
                return;
            }
            this.getView().close();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        args.getOperationResult();
        String operateKey = args.getOperateKey();
        // Confirm acts immediately with no dialog, unlike cancel, which only runs once
        // confirmCallBack receives a Yes for "reservation_cancel".
        if (HRStringUtils.equals(RESERVATION_CONFIRM, operateKey)) {
           this.confirm();
        }
        if (HRStringUtils.equals(RESERVATION_CANCEL, operateKey)) {
            this.getView().showConfirm(ResManager.loadKDString("取消预约将清空预约入职日期和入职地点字段，请确认是否取消预约？",
                "ReservationWaitConfirmPlugin_0", "hr-hom-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
        }
    }

    /**
     * 确认预约操作
     */
    private void confirm() {
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid"));
        // Statuses are read again from storage rather than trusting the buttons shown at bind
        // time, so a bill changed since then is rejected.
        DynamicObject onbrd = IOnbrdBillDomainService.getInstance()
            .findOnbrdBillById("enrollstatus,preenrollstatus", onbrdId);
        String preenrollStatus = onbrd.getString("preenrollstatus");
        String enrollStatus = onbrd.getString("enrollstatus");
        // Enrollment state is checked first. A bill still waiting for confirmation but already
        // enrolled or terminated gets this message rather than the status-change one.
        if(HRStringUtils.equals(OnbrdStatusEnum.HAS_ONBRD.toString(), enrollStatus) ||
            HRStringUtils.equals(OnbrdStatusEnum.BREAK_UP.toString(), enrollStatus)){
            getView().showErrorNotification(ResManager.loadKDString("入职状态为已入职或已终止不能进行确认预约操作！",
                "ReservationBodyInfoPlugin_3", "hr-hom-formplugin", new Object[0]));
            return;
        }
        if (!HRStringUtils.equals(PreEnrollStatusEnum.WAIT_CONFIRM_RESERVATION.getValue(), preenrollStatus)) {
            getView().showErrorNotification(ResManager.loadKDString("预约状态发生更改请重新进入！",
                "ReservationBodyInfoPlugin_4", "hr-hom-formplugin", new Object[0]));
            return;
        }
        // The service takes a list, so the single bill id is wrapped.
        List<Long> idList = new ArrayList<>();
        idList.add(onbrdId);
        ReservationService.reservationConfirm(idList);
        // 刷新父页面
        IFormView parentView = this.getView().getParentView();
        // The parent is notified and refreshed before this form closes; sendFormAction pushes the
        // parent's pending changes to the client. Without a parent the form still closes.
        if(parentView != null){
            parentView.showSuccessNotification(ResManager.loadKDString("确认预约操作成功！",
                "ReservationBodyInfoPlugin_1", "hr-hom-formplugin", new Object[0]));
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);//刷新父界面焦点行信息
        }
        this.getView().close();
    }


    /**
     * 获取内部标签页面视图
     * @param pageNumber 页面编码
     * @return IFormView
     */
    protected IFormView getEmbedPageView(String pageNumber) {
        // The page cache holds the child page id under the given key, and the id is resolved to a
        // view. The result can be null, which isChildViewUnchanged treats as unchanged.
        IFormView parentView = this.getView();
        IPageCache pageCache = parentView.getService(IPageCache.class);
        String cardPageId = pageCache.get(pageNumber);
        return parentView.getView(cardPageId);
    }

    /**
     * 未保存数据检查
     * @return boolean
     */
    private boolean isDataUnchanged() {
        IFormView reservationChildView = this.getEmbedPageView(CheckinPanelBtnParamsEnum.RESERVATION_INFO.getPageIdName());
        IFormView checkinChildView = this.getEmbedPageView(CheckinPanelBtnParamsEnum.CHECKIN_INFO.getPageIdName());
        // Both the reservation and the checkin child are checked. A missing view or model counts
        // as unchanged, so close proceeds without a prompt when no child is open.
        return this.isChildViewUnchanged(reservationChildView) && this.isChildViewUnchanged(checkinChildView);
    }
    private boolean isChildViewUnchanged(IFormView childView) {
        if (childView != null && childView.getModel() != null && childView.getModel().getDataChanged()) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * 内部tab按钮相应
     * @param lblKey
     * @param onbrdId
     */
    private void clickOnCheckinInfo(String lblKey, Long onbrdId) {
        switch(lblKey) {
            case "btn_reservationinfomodify":
                this.updatePageStatusToEdit(CheckinPanelBtnParamsEnum.RESERVATION_INFO, onbrdId, OperationStatus.EDIT);
                break;
            case "btn_reservationinfoclose":
                this.checkCloseChange(CheckinPanelBtnParamsEnum.RESERVATION_INFO, onbrdId);
                break;
            case "btn_reservationinfosave":
                // The tab returns to view mode only when the child save succeeds. On failure
                // invokeChildOperation has already shown the reason and the tab stays editable.
                if (this.invokeChildOperation(CheckinPanelBtnParamsEnum.RESERVATION_INFO, "save")) {
                    this.updatePageStatusToView(CheckinPanelBtnParamsEnum.RESERVATION_INFO, onbrdId, OperationStatus.VIEW);
                    this.getView().updateView();
                    // Runs after updatePageStatusToView, which shows modify again, so an enrolled
                    // bill gets the button hidden once more.
                    this.reloadStatus();
                }
                break;
            default:
                break;
        }

    }

    /**
     * 内部tab按钮调整修改态
     * @param checkinPanelBtnParamsEnum
     * @param onbrdId
     * @param status
     */
    private void updatePageStatusToEdit(CheckinPanelBtnParamsEnum checkinPanelBtnParamsEnum, Long onbrdId, OperationStatus status) {
        // Edit mode passes the page id name to the embed service, while the view-mode path passes
        // null.
        this.showEmbedPage(checkinPanelBtnParamsEnum.getPageNumber(), checkinPanelBtnParamsEnum.getTargetKey(), checkinPanelBtnParamsEnum.getPageIdName(), onbrdId, status);
        this.getView().setVisible(Boolean.FALSE, new String[] {checkinPanelBtnParamsEnum.getBtnModify()});
        this.getView().setVisible(Boolean.TRUE, new String[] {checkinPanelBtnParamsEnum.getBtnClose(), checkinPanelBtnParamsEnum.getBtnSave()});
    }

    /**
     * 执行子页面操作及相关错误处理提示
     * @param checkinPanelBtnParamsEnum
     * @param operation
     * @return 操作是否成功
     *
     */
    private boolean invokeChildOperation(CheckinPanelBtnParamsEnum checkinPanelBtnParamsEnum, String operation) {
        IFormView view = this.getView();
        // The child is found through the page cache key for the tab, the same lookup
        // checkCloseChange uses.
        String pageIdName = this.getPageCache().get(checkinPanelBtnParamsEnum.getPageIdName());
        IFormView childView = view.getView(pageIdName);
        OperationResult result = childView.invokeOperation(operation);
        if (result.isSuccess()) {
            return true;
        }
        // Failure feedback is chosen in order: validation errors as an operation result, then the
        // message, then clear text, then the interaction context's simple message, and last a
        // logged default permission tip.
        if (result.getAllErrorOrValidateInfo().size() > 0) {
            view.showOperationResult(result);
        }else{
            if (HRStringUtils.isNotEmpty(result.getMessage())) {
                String msg = result.getMessage();
                // A message prefixed "validateStaffUseResult:" is shown as an error with the
                // prefix removed, so "validateStaffUseResult:abc" becomes "abc". Any other message
                // is only a tip.
                if(msg.startsWith("validateStaffUseResult:")){
                    view.showErrorNotification(msg.replaceFirst("validateStaffUseResult:","" ));
                } else{
                    view.showTipNotification(msg);
                }
            }else if (HRStringUtils.isNotEmpty(result.getClearText())) {
                view.showTipNotification(result.getClearText());
            }else if(result.getInteractionContext() != null && HRStringUtils.isNotEmpty(result.getInteractionContext().getSimpleMessage())){
                view.showTipNotification(result.getInteractionContext().getSimpleMessage());
            }else {
                String defaultTip = ResManager.loadKDString("没有对应的数据操作权限，请联系管理员。",
                    "HomOnbrdDataBaseEdit_3", "hr-hom-formplugin", new Object[0]);
                LOGGER.info("operationResult:{}, defaultTip:{}",HOMObjectUtils.toJSONString(result),defaultTip);
                view.showTipNotification(defaultTip);
            }

        }
        return false;
    }

    /**
     * 检查内部tab是否修改
     * @param checkinPanelBtnParamsEnum
     * @param onbrdId
     *
     */
    private void checkCloseChange(CheckinPanelBtnParamsEnum checkinPanelBtnParamsEnum, Long onbrdId) {
        String pageId = this.getPageCache().get(checkinPanelBtnParamsEnum.getPageIdName());
        IFormView childView = this.getView().getView(pageId);
        // The cached page number lets confirmCallBack recognise this dialog, since the page number
        // is also its callback id.
        this.getPageCache().put("pageNumber", checkinPanelBtnParamsEnum.getPageNumber());
        this.getPageCache().put("onbrdid", onbrdId.toString());
        // Unsaved changes ask Yes/No before discarding; with none the tab returns to view mode
        // directly.
        if (childView != null && childView.getModel() != null && childView.getModel().getDataChanged()) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(checkinPanelBtnParamsEnum.getPageNumber(), this);
            this.getView().showConfirm(String.format(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？%s若不保存，将丢失这些更改。", "CheckinBodyInfoPlugin_0", "hr-hom-formplugin", new Object[0]), System.lineSeparator()), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        } else {
            this.updatePageStatusToView(checkinPanelBtnParamsEnum, onbrdId, OperationStatus.VIEW);
        }
    }

    /**
     * 确认窗口回调
     * @param messageBoxClosedEvent
     *
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("onbrdid"));
        String actionId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer acts; any other result leaves the form as it is.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            switch (actionId) {
                case "donothing_close":
                    this.getView().close();
                    reloadView();
                    break;
                case "reservation_cancel":
                    // 取消预约操作
                    this.cancel();
                    break;
                default:
                    break;
            }
            // Runs after every Yes callback, but returns a tab to view mode only when the callback
            // id equals the cached page number, i.e. the discard dialog from checkCloseChange. A
            // "reservation_cancel" callback never matches a cached page number, and a blank cache
            // stops here.
            String pageNumber = this.getPageCache().get("pageNumber");
            if (StringUtils.isBlank(pageNumber)) {
                return;
            }

            if (HRStringUtils.equals(actionId, pageNumber)) {
                CheckinPanelBtnParamsEnum checkinPanelBtnParamsEnum = CheckinPanelBtnParamsEnum.getEnumByName(pageNumber);
                this.updatePageStatusToView(checkinPanelBtnParamsEnum, onbrdId, OperationStatus.VIEW);
            }
        }

    }

    /**
     * 取消预约操作
     */
    private void cancel() {
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        List<Long> idList = new ArrayList<>();
        idList.add(onbrdId);
        // Unlike confirm, cancel does not re-check the statuses before calling the service.
        ReservationService.reservationCancel(idList);
        // 刷新父页面
        IFormView parentView = this.getView().getParentView();
        if(parentView != null){
            parentView.showSuccessNotification(ResManager.loadKDString("取消预约操作成功！",
                "ReservationBodyInfoPlugin_2", "hr-hom-formplugin", new Object[0]));
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);//刷新父界面焦点行信息
        }
        this.getView().close();
    }


    /**
     * 内部tab刷新
     */
    private void reloadView() {
        //刷新父界面
        IFormView parentView = this.getView().getParentView();
        // Called after the form's own close in the "donothing_close" callback: refreshes the
        // parent, then redraws this view and re-applies reloadStatus.
        if(parentView != null){
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);//刷新父界面焦点行信息
        }
        this.getView().updateView();
        this.reloadStatus();
    }

    /**
     * 内部tab状态调整至view状态
     * @param checkinPanelBtnParamsEnum
     * @param onbrdId
     * @param status
     */
    private void updatePageStatusToView(CheckinPanelBtnParamsEnum checkinPanelBtnParamsEnum, Long onbrdId, OperationStatus status) {
        // View mode passes no page id name, and the buttons flip back: modify shown, close and
        // save hidden.
        this.showEmbedPage(checkinPanelBtnParamsEnum.getPageNumber(), checkinPanelBtnParamsEnum.getTargetKey(), null, onbrdId, status);
        this.getView().setVisible(Boolean.TRUE, new String[] {checkinPanelBtnParamsEnum.getBtnModify()});
        this.getView().setVisible(Boolean.FALSE, new String[] {checkinPanelBtnParamsEnum.getBtnClose(), checkinPanelBtnParamsEnum.getBtnSave()});
    }

    /**
     * 显示预约信息页
     * @param onbrdId
     * @param status
     */
    private void showCheckinBodyInfo(Long onbrdId, OperationStatus status) {
        // The first embed always loads "hom_reservationinfo" into "reservationinfopanel" in the
        // given mode.
        this.showEmbedPage("hom_reservationinfo", "reservationinfopanel", null, onbrdId, status);
    }

    /**
     * 展示嵌入页面
     * @param pageNumber
     * @param targetKey
     * @param pageIdName
     * @param onbrdId
     * @param status
     */
    private void showEmbedPage(String pageNumber, String targetKey, String pageIdName, Long onbrdId, OperationStatus status) {
            // All embedding goes through the shared service with this form as the host view.
            IShowEmbedPageService.getInstance().showEmbedPage(pageNumber, targetKey, pageIdName, onbrdId, status, this.getView());
    }

    /**
     * 界面关闭释放锁
     * @param e
     */
    public void pageRelease(EventObject e) {
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        // Releases with the same bill id and key that beforeDoOperation locks with.
        IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdCheck(onbrdId, "hom_reservationbody");
    }


}
