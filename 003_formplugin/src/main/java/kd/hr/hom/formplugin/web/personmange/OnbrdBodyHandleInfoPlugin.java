/*
 * Drives the onboarding handling page, which edits one onboarding bill and moves it through its
 * steps. At bind time it reads the bill id from the "onbrdid" custom param and loads the bill's
 * enroll and sync status to decide which toolbar buttons show. It then embeds a header page, the
 * bill page (hom_onbrdinfo) and, once the flow has started, the activity overview into their
 * containers. Toolbar operations go from beforeDoOperation and afterDoOperation to handlers picked
 * from key-to-Runnable maps. Start, confirm and break-up open dialogs whose callbacks reopen the
 * whole form in place through reloadAllPage, passing messages as custom params that beforeBindData
 * shows. The page cache holds the generated bill number, the header page id and, under "id", the
 * id of a newly saved bill, which later steps fall back to while the page params still say "0".
 */
package kd.hr.hom.formplugin.web.personmange;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hbp.IHrCertCommonAppService;
import kd.hr.hom.business.application.impl.onbrd.OnbrdBreakupAppServiceImpl;
import kd.hr.hom.business.application.impl.onbrd.OnbrdConfirmAppServiceImpl;
import kd.hr.hom.business.application.impl.onbrd.OnbrdStartUpAppServiceImpl;
import kd.hr.hom.business.application.impl.rule.OnbrdConfirmValidatorService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.common.IHomDataMutexService;
import kd.hr.hom.business.domain.service.impl.onbrd.OnbrdInfoInitService;
import kd.hr.hom.business.domain.service.integrate.IIntegrateService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.SynchStatusEnum;
import kd.hr.hom.common.enums.VerifyCertTypeEnum;
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.hr.hom.formplugin.web.base.HomOnbrdDataBaseEdit;
import kd.sdk.hr.hom.business.onbrd.IConfirmOnbrdService;

/**
 * Builds on HomOnbrdDataBaseEdit, whose inherited helpers (showEmbedBillPage, getEmbedPageView,
 * invokeChildOperationResult, updatePageStatusToEdit) do the work against the embedded bill page
 * keyed hom_onbrdinfo.
 */
public class OnbrdBodyHandleInfoPlugin extends HomOnbrdDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(OnbrdBodyHandleInfoPlugin.class);
    /**
     * Control keys passed to setVisible. KEY_BTN_START also serves as the callback id of the
     * startup dialog, and closedCallBack and confirmCallBack both match it.
     */
    private static final String KEY_BTN_START = "barstart";

    private static final String KEY_BTN_CONFIRM = "barconfirm";

    private static final String KEY_BTN_SYNCPERSON = "btn_syncperson";



    private static final String KEY_BTN_BREAKUP = "barbreakup";

    /**
     * Callback id of the "confirm exit" message box, answered in confirmCallBack.
     */
    private static final String BTN_CLOSE = "barclose";
    /**
     * Operation keys filtered in clickOnPageTop. MODIFY is also a control key that modify() hides,
     * and the lock type that startFlow releases.
     */
    private static final String OPKEY_START = "startupflow";
    private static final String OPKEY_CONFIRM = "doconfirm";

    private static final String OPKEY_BREAKUP = "breakup";

    /**
     * Keys routed by clickOnOnbrdInfo to the edit, save, print, cancel and sync handlers.
     */
    private static final String KEY_BTN_BILLEDIT = "btn_billedit";
    private static final String KEY_BTN_BILLSAVE = "btn_billsave";
    private static final String KEY_SELECTTPLPRINT = "selecttplprint";
    private static final String KEY_BTN_BILLCANCEL = "btn_billcancel";
    private static final String LABELKEY_NEW_BILLTIPS = "new_billtips";
    private static final String TABPAGE_KEY_ACTIVITY = "tabactivity";
    private static final String FLEXPANELAP = "flexpanelap";
    private static final String BARSAVE = "barsave";
    private static final String BARPRINT = "barprint";
    /**
     * Custom param names that reloadAllPage sets on the reopened form and beforeBindData reads
     * back.
     */
    private static final String TIP_NOTIFICATION = "tipNotification";
    private static final String ERROR_NOTIFICATION = "errorNotification";
    private static final String MODIFY = "modify";
    private static final String BARINFOVIEW = "barinfoview";
    private static final String VIEWFLOWCHART = "viewflowchart";

    private static final String BARUNSUBMITAP = "barunsubmitap";
    private static final String VIEWREASON = "viewreason";
    private static final String VIEWREASONERR = "viewreasonerr";
    public static final String EMPLOYEENO_CONNECTION_SWITCH = "employrity_connection_switch";
    /**
     * Maps a client callback name to the panel that clientCallBack makes visible; for example
     * "errorcloseap" reveals "errorflexpanelap". The map is immutable and has six entries.
     */
    private static final Map<String, String> CLOSE_MAP = ImmutableMap.<String, String>builder()
            .put("tipcloseap", "tipflexpanelap")
            .put("warncloseap", "warnflexpanelap")
            .put("cwarncloseap", "cwarningflexpanelap")
            .put("cerrorcloseap", "cerrorflexpanelap")
            .put("errorcloseap", "errorflexpanelap")
            .put("rulewarncloseap", "rulewarnap")
            .build();

    /**
     * Before binding, lets the bill domain service style the flexpanelap panel for the bill's
     * status. It hides the sub-page save and close buttons, the save button, the unsubmit button
     * and the tip panel, and shows any notifications carried in from reloadAllPage.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 初始化操作
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(
                this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        // 根据待入职状态，生成对应的页面样式
        IOnbrdBillDomainService.getInstance().generateViewForEnrollStatus(onbrdId, this.getView(),
                new String[]{FLEXPANELAP});
        // 隐藏其他页面
        getView().setVisible(Boolean.FALSE, new String[]{"btn_personinfoclose", "btn_personinfosave", "btn_contactclose",
                "btn_contactsave", "btn_checkclose", "btn_checksave", BARSAVE, "barunsubmitap","tipflexpanelap"});
        // 获取页面传来的参数tipNotification，推送提示
        String tipNotification = (String) getView().getFormShowParameter().getCustomParam(TIP_NOTIFICATION);
        // Messages raised before a reload live only in the reopened form's params, so they are
        // shown here once the new page binds. An empty value shows nothing.
        if(HRStringUtils.isNotEmpty(tipNotification)){
            getView().showTipNotification(tipNotification);
        }
        String errorNotification = (String) getView().getFormShowParameter().getCustomParam(ERROR_NOTIFICATION);
        if(HRStringUtils.isNotEmpty(errorNotification)){
            getView().showErrorNotification(errorNotification);
        }
    }


    /**
     * Loads the bill's enroll and sync status and shapes the toolbar around them. It then embeds
     * the header, the bill page and, unless the flow is still waiting to start, the activity
     * overview.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 获取入职信息
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(
                this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        QFilter qFilter = new QFilter("id", "=", onbrdId);
        // 查询单据上的状态
        String selProp = "enrollstatus" + "," +
                "synchstatus";
        // Only enrollstatus and synchstatus are read, which is all the visibility rules below
        // need.
        DynamicObject onbrdDyObj = IOnbrdBillDomainService.getInstance()
                .findOnbrdBill(selProp, new QFilter[]{qFilter});
        // No bill for the id, as with a brand-new bill, resets "onbrdid" to "0" so later
        // getOnbrdId calls return "0". It then switches to the create layout and returns before
        // any status rules run.
        if (HRObjectUtils.isEmpty(onbrdDyObj)) {
            LOGGER.info(new StringBuilder("Can not find OnbrdBill By the PkId ").append(
                    onbrdId).toString());
            // 无论何种原因导致的onBrdid为空，使其为0L待入职信息
            this.getView().getFormShowParameter().setCustomParam(
                    "onbrdid", "0");
            this.showPageForCreateOnbrdBill();
            this.getView().setVisible(false, new String[]{"activitypanel", "viewflowchart"});
            return;
        }
        String enrollStatus = onbrdDyObj.getString("enrollstatus");
        // 将入职状态放至缓存中
        this.getPageCache().put("enrollstatus", enrollStatus);

        // WAIT_ONBRD hides start and shows unsubmit. HAS_ONBRD or BREAK_UP hides every editing
        // button and the three advanced toolbars. Any other status, such as WAIT_START, hides
        // confirm, break-up and the activity tab.
        if (OnbrdStatusEnum.WAIT_ONBRD.toString().equals(enrollStatus)) {
            getView().setVisible(false, new String[]{KEY_BTN_START});
            getView().setVisible(true, new String[]{BARUNSUBMITAP});
        } else if (OnbrdStatusEnum.HAS_ONBRD.toString().equals(enrollStatus)
                || OnbrdStatusEnum.BREAK_UP.toString().equals(enrollStatus)) {
            getView().setVisible(false, new String[]{MODIFY, KEY_BTN_START, KEY_BTN_CONFIRM, KEY_BTN_BREAKUP,
                    KEY_BTN_BILLEDIT});
            getView().setVisible(false, new String[]{"advcontoolbarap", "advcontoolbarap1", "advcontoolbarap1111121"});
        } else {
            getView().setVisible(false, new String[]{KEY_BTN_CONFIRM, KEY_BTN_BREAKUP, TABPAGE_KEY_ACTIVITY});
        }
        // 待启动状态不显示流程图
        if (OnbrdStatusEnum.WAIT_START.toString().equals(enrollStatus)) {
            getView().setVisible(false, new String[]{VIEWFLOWCHART});
        }
        // 已入职并且未同步成功的，才显示同步按钮
        String synchStatus = onbrdDyObj.getString("synchstatus");
        // The sync button shows only for an onboarded bill whose sync failed or is still waiting;
        // for example HAS_ONBRD with SYNCH_SUCCESS hides it.
        if (OnbrdStatusEnum.HAS_ONBRD.toString().equals(enrollStatus)
                && (SynchStatusEnum.SYNCH_FAIL.getValue().equals(synchStatus)
                || SynchStatusEnum.SYNCH_WAIT.getValue().equals(synchStatus))) {
            getView().setVisible(true, new String[]{KEY_BTN_SYNCPERSON});
        } else {
            getView().setVisible(false, new String[]{KEY_BTN_SYNCPERSON});
        }
        // 显示左侧基本信息
        showEntryBaseInfo("hom_onbrddetailhead", "persononbrdhead", onbrdId, "");
        // 获取入职单id与候选人id，用于生成onbrdinfo
        Tuple<String, String> dataIds = this.getOnbrdId();

        // 在页面上塞入编辑后的入职信息
        this.showOnbrdInfo(dataIds, enrollStatus);
        // The activity overview exists only after the flow has started, so WAIT_START hides the
        // panel instead of embedding it.
        if(!OnbrdStatusEnum.WAIT_START.toString().equals(enrollStatus)){
            // 塞入流程信息
            this.showActivityInfo(dataIds);
        }else {
            getView().setVisible(false,new String[]{"activitypanel"});
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("lblcheckagain", VIEWREASON, VIEWREASONERR);
    }

    /**
     * Sets up the page for a bill that does not exist yet. It shows any passed message, runs the
     * certificate check unless the caller marked it done with "hasCheck", and shows only start and
     * save. It then generates a bill number and opens the bill page in ADDNEW mode.
     */
    private void showPageForCreateOnbrdBill() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String message = (String)formShowParameter.getCustomParam("message");
        if(HRStringUtils.isNotEmpty(message)){
            getView().showTipNotification(message);
        }
        if (HRStringUtils.isEmpty((String) formShowParameter.getCustomParam("hasCheck"))) {
            this.certCheck();
        }
        // 隐藏其他页面
        getView().setVisible(true, new String[]{KEY_BTN_START, BARSAVE, LABELKEY_NEW_BILLTIPS});
        getView().setVisible(false, new String[]{KEY_BTN_CONFIRM, KEY_BTN_BREAKUP, KEY_BTN_BILLEDIT,
                TABPAGE_KEY_ACTIVITY, KEY_BTN_BILLCANCEL, BARPRINT, KEY_BTN_SYNCPERSON, "activitypanel",
                VIEWFLOWCHART, MODIFY});

        // 给出该页的信息
        DynamicObject dataInfo = new DynamicObject(MetadataServiceHelper.getDataEntityType("hom_onbrdbillbase"));
        // viewtype is copied from the page params onto a blank hom_onbrdbillbase object, so the
        // number rule sees it when asked for one number.
        dataInfo.set("viewtype", getView().getFormShowParameter().getCustomParam("viewtype"));
        String[] billNos = new OnbrdInfoInitService().getNumberByCodeRules(dataInfo, "", 1);
        if (billNos != null && billNos.length > 0) {
            String billNo = billNos[0];
            // The generated number is cached and shown in the header with id 0L, because no saved
            // bill exists to read it from.
            this.getPageCache().put("billno", billNo);
            // 将左侧的基本信息暂时只是展示billno
            this.showEntryBaseInfo("hom_onbrddetailhead", "persononbrdhead", 0L, billNo);
            // Both ids are "0", which the embedded bill page receives together with ADDNEW.
            Tuple<String, String> dataIds = Tuple.create("0", "0");
            this.showEmbedBillPage("hom_onbrdinfo", "onbrdpanel", dataIds,
                    OperationStatus.ADDNEW, billNo);
        } else {
            // Without a number the bill page is never embedded, and the user sees only the error.
            LOGGER.info("Cannot generate billNo!");
            getView().showErrorNotification(ResManager.loadKDString("单据编码生成失败，请检查编码规则！",
                    "OnbrdBodyHandleInfoPlugin_3", "hr-hom-formplugin", new Object[0]));
        }

    }

    /**
     * Runs after an operation has executed. Only the flowchart, unsubmit and refreshactivity keys
     * do anything, through clickOnPageTopExtend.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        clickOnPageTopExtend(opKey);
    }

    /**
     * Routes every toolbar operation before it executes. Close is handled and returned first; all
     * other keys go through the view handler and then both key maps, and each map ignores keys it
     * lacks.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // 提取临时的操作处理如点击关闭按钮的方法
        if (HRStringUtils.equals("donothing_close", opKey)) {
            if (!this.isDataUnchanged()) {
                getView().showConfirm(ResManager.loadKDString("确认是否退出？", "OnbrdBodyInfoPlugin_2",
                        "hr-hom-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(BTN_CLOSE, this));
            } else {
                // 直接关闭页面
                this.getView().close();
            }
            invokeChildOperationResult("hom_onbrdinfo", "close");
            return;
        }

        // There is no return here, but "donothing_view" matches no entry in either map below, so
        // nothing else runs for it.
        if (HRStringUtils.equals("donothing_view", opKey)) {
            // 直接打开入职登记信息查看页
            this.openOnbrdInfo();
        }

        Tuple<String, String> dataIds = this.getOnbrdId();
        // 点击待入职主页的事件类型将其提取为clickOnPageTop()方法
        clickOnPageTop(opKey, dataIds);
        clickOnOnbrdInfo(opKey, dataIds);
    }

    /**
     * Handles the three post-operation keys, all of which need the embedded bill page. If that
     * page is not loaded yet, a "loading, retry" tip is shown and nothing else happens.
     */
    private void clickOnPageTopExtend(String opKey) {
        if ("donothing_viewflowchart".equals(opKey)
                || "unsubmit".equals(opKey)
                || "refreshactivity".equals(opKey)) {
            IFormView childView = this.getEmbedPageView("hom_onbrdinfo");
            if (childView == null) {
                getView().showTipNotification(ResManager.loadKDString("页面正在加载中，请稍后重试",
                        "HomOnbrdDataBaseEdit_0", "hr-hom-formplugin", new Object[0]));
                return;
            }
            switch (opKey) {
                case "donothing_viewflowchart":
                    AbstractViewFlowchart vfc = new AbstractViewFlowchart();
                    // The flowchart is built for the child view, and sendFormAction pushes the
                    // child's queued client actions out through this view.
                    vfc.showFlowchart(childView);
                    getView().sendFormAction(childView);
                    break;
                case "unsubmit":
                    OperationResult operationResult = childView.invokeOperation("unsubmit");
                    getView().sendFormAction(childView);
                    // A null result counts as success and reloads the whole form; a failed
                    // unsubmit is only logged, and the page stays as it is.
                    if (operationResult == null || operationResult.isSuccess()) {
                        this.reloadAllPage("hom_onbrdinfo", "", "");
                    } else {
                        LOGGER.info("operationResult.isSuccess():{}", operationResult.isSuccess());
                    }
                    break;
                // Re-embeds just the activity overview from the current ids, without reloading the
                // form.
                case "refreshactivity":
                    // 这里专门处理流程刷新操作
                    Tuple<String, String> dataIds = this.getOnbrdId();
                    // 流程信息
                    this.showActivityInfo(dataIds);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 打开入职候选人信息页，不需要保存
     */
    private void openOnbrdInfo() {
        IOnbrdCommonAppService onbrdCommonAppService = IOnbrdCommonAppService.getInstance();
        if (!onbrdCommonAppService.checkPermissionAndShowTips("hom_onbrdpersoninfo",
                "47150e89000000ac", getView())) {
            return;
        }
        // 获取单据
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(
                this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        DynamicObject onbrdDyObj = IOnbrdBillDomainService.getInstance()
                .findOnbrdBillById("id" + "," + "name" + ","
                        + "candidate", onbrdId);
        IOnbrdCommonAppService.getInstance().openOnbrdCandidateInfoPage(getView(), onbrdDyObj);
    }


    /**
     * 检测页面内panel数据是否未更改
     *
     * @return 未更改时返回 true
     */
    private boolean isDataUnchanged() {

        IFormView childView = this.getEmbedPageView("hom_onbrdinfo");
        return this.isChildViewUnchanged(childView);
    }

    /**
     * 判断子页面数据是否未更改
     *
     * @param childView 子页面
     * @return 子页面不存在或数据未更改时返回 true
     */
    private boolean isChildViewUnchanged(IFormView childView) {
        try {
            if (childView == null || childView.getModel() == null) {
                return true;
            }
            if (!childView.getModel().getDataChanged()) {
                return true;
            }
            return false;
        } catch (KDException exp) {
            LOGGER.warn(exp);
            return true;
        }
    }

    /**
     * Clears the child model's dirty flag, so the next isDataUnchanged check returns true;
     * failures are only logged.
     */
    private void setViewNotChange(IFormView iFormView) {
        try {
            if (iFormView != null && iFormView.getModel() != null) {
                iFormView.getModel().setDataChanged(false);
            }
        } catch (KDException exp) {
            LOGGER.warn(exp);
        }
    }

    /**
     * 这里主要处理用户点击编辑按钮、查看页面
     *
     * @param lblKey  查看按钮的key值
     * @param dataIds 数据请求的id
     */
    private void clickOnOnbrdInfo(String lblKey, Tuple<String, String> dataIds) {
        IOnbrdCommonAppService onbrdCommonAppService = IOnbrdCommonAppService.getInstance();
        // 获取currentId
        Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(dataIds.item1);
        Map<String, Runnable> clickOnOnbrdInfoMap = Maps.newHashMapWithExpectedSize(6);
        clickOnOnbrdInfoMap.put(KEY_BTN_BILLEDIT, () -> keyBtnBilledit(dataIds, onbrdCommonAppService, onbrdBillId));
        clickOnOnbrdInfoMap.put(KEY_BTN_BILLSAVE, () -> keyBtnBillSave(onbrdCommonAppService, onbrdBillId));
        clickOnOnbrdInfoMap.put(KEY_SELECTTPLPRINT, () -> keySelectTplPrint());
        // Cancel calls the inherited updatePageStatusToEdit with the same arguments as edit, but
        // without taking the bill lock first.
        clickOnOnbrdInfoMap.put(KEY_BTN_BILLCANCEL, () -> this.updatePageStatusToEdit(
                "hom_onbrdinfo", "onbrdpanel", dataIds, KEY_BTN_BILLEDIT, KEY_BTN_BILLSAVE,
                KEY_BTN_BILLCANCEL, false));
        clickOnOnbrdInfoMap.put(KEY_BTN_SYNCPERSON, () -> syncPerson(onbrdCommonAppService, onbrdBillId));

        clickOnOnbrdInfoMap.getOrDefault(lblKey,()->{}).run();
    }

    /**
     * 点击打印功能
     */
    private void keySelectTplPrint() {
        IFormView iFormView = getView();
        // 获取入职信息子页面
        IFormView childView = this.getEmbedPageView("hom_onbrdinfo");
        if (childView == null) {
            getView().showTipNotification(ResManager.loadKDString("页面正在加载中，请稍后重试",
                    "HomOnbrdDataBaseEdit_0", "hr-hom-formplugin", new Object[0]));
            return;
        }
        // 先刷新子页面
        childView.invokeOperation("refresh");
        iFormView.sendFormAction(childView);

        // 再触发打印功能
        childView.invokeOperation(KEY_SELECTTPLPRINT);
        iFormView.sendFormAction(childView);
    }

    /**
     * 点击保存功能
     *
     * @param onbrdCommonAppService 入职服务类
     * @param onbrdBillId           单据id
     */
    private void keyBtnBillSave(IOnbrdCommonAppService onbrdCommonAppService, Long onbrdBillId) {
        if (onbrdBillId != null && onbrdBillId != 0L) {
            if (!onbrdCommonAppService.checkPermissionAndShowTips("hom_onbrdinfo",
                    "4715a0df000000ac",getView())) {
                return;
            }
        } else if (!onbrdCommonAppService.checkPermissionAndShowTips("hom_personwaitstart", "47156aff000000ac",getView())) {
            return;
        }

        // 保存前需要对页面的入职状态进行校验
        if (!checkEnableBeforeSave(onbrdBillId)) {
            return;
        }
        Tuple<Boolean, String> invokeResult = invokeChildOperationResult("hom_onbrdinfo", "save");
        // On success the form reloads, and item2 of the save result becomes the tip shown after
        // the reload.
        if (invokeResult.item1) {
            String msg = ResManager.loadKDString("保存成功!", "ACCEPTMANAGE_8", "hr-hom-formplugin", new Object[0]);
            getView().showSuccessNotification(msg);
            this.reloadAllPage("hom_onbrdinfo",invokeResult.item2,"");
        }
    }

    /**
     * 点击编辑功能
     *
     * @param dataIds               请求参数
     * @param onbrdCommonAppService 入职服务类
     * @param onbrdBillId           单据id
     */
    private void keyBtnBilledit(Tuple<String, String> dataIds, IOnbrdCommonAppService onbrdCommonAppService,
                                Long onbrdBillId) {
        if (onbrdCommonAppService.tryRequireLockWithOnbrdBill(onbrdBillId, getView(),
                "hom_onbrdinfo")) {
            this.updatePageStatusToEdit("hom_onbrdinfo", "onbrdpanel",
                    dataIds, KEY_BTN_BILLEDIT, KEY_BTN_BILLSAVE, KEY_BTN_BILLCANCEL, false);
        }
    }

    /**
     * 同步人员信息
     *
     * @param onbrdCommonAppService 入职服务类
     * @param onbrdBillId           单据id
     */
    private void syncPerson(IOnbrdCommonAppService onbrdCommonAppService, Long onbrdBillId) {
        DynamicObject dy = onbrdCommonAppService.getOnBrdDyo(onbrdBillId, "synchstatus");
        if (dy == null) {
            getView().showErrorNotification(ResManager.loadKDString("操作数据不存在！",
                    "HomOnbrdDataBaseEdit_5", "hr-hom-formplugin", new Object[0]));
            return;
        }
        // 获取同步状态
        String syncStatus = dy.getString("synchstatus");
        if (SynchStatusEnum.SYNCH_SUCCESS.getValue().equals(syncStatus)) {
            getView().showTipNotification(ResManager.loadKDString("数据已同步成功，请勿重复操作",
                    "SyncPersonPlugin_6", "hr-hom-formplugin", new Object[0]));
            return;
        } else if (SynchStatusEnum.SYNCH_DOING.getValue().equals(syncStatus)) {
            getView().showTipNotification(ResManager.loadKDString("数据正在同步，请稍候重试",
                    "SyncPersonPlugin_7", "hr-hom-formplugin", new Object[0]));
            return;
        }
        IIntegrateService.getInstance().syncHpfs(new Long[]{onbrdBillId});
        getView().showSuccessNotification(ResManager.loadKDString("已触发同步，请稍后查看同步结果",
                "SyncPersonPlugin_2", "hr-hom-formplugin", new Object[0]));
    }

    /**
     * Validates certificates with argument 1. A FORBIDDEN result opens an OK-only box with
     * callback id "showMessage", which confirmCallBack answers by closing the page. Otherwise the
     * message is shown as a tip only when showMessage is "true". Returns true only for FORBIDDEN.
     */
    private boolean certCheck() {
        Map<String, String> result = IHrCertCommonAppService.getInstance().validate(1);
        String infoType = result.get("infoType");
        String message = result.get("message");
        String showMessage = result.get("showMessage");

        if (HRObjectUtils.equals(infoType, VerifyCertTypeEnum.FORBIDDEN.getValue())) {
            getView().showConfirm(message, MessageBoxOptions.OK, new ConfirmCallBackListener("showMessage"));
            return true;
        } else {
            if (HRStringUtils.equals(showMessage, Boolean.TRUE.toString())) {
                getView().showTipNotification(message);
            }
        }
        return false;
    }

    /**
     * 获取入职单id与候选人id
     *
     * @return 入职单id与候选人id
     */
    private Tuple<String, String> getOnbrdId() {
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(
                this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        String candidateId = (String) this.getView().getFormShowParameter()
                .getCustomParam("candidateid");
        return Tuple.create(onbrdId.toString(), candidateId);
    }

    /**
     * 显示入职信息页面
     *
     * @param dataIds     主键id
     * @param enrollStatus 入职状态
     */
    private void showOnbrdInfo(Tuple<String, String> dataIds, String enrollStatus) {
        // 先进行数据加载以及渲染
        this.showEmbedBillPage("hom_onbrdinfo", "onbrdpanel", dataIds,
                OperationStatus.VIEW, "");
    }

    /**
     * 对应的流程处理信息
     *
     * @param dataIds 主键id
     */
    private void showActivityInfo(Tuple<String, String> dataIds) {
        // 获取onbrdId,这样前台根据页面id查询
        Long onbrdId = Long.valueOf(dataIds.item1);
        DynamicObject activityOverviewDy = IActivityDomainService.getInstance().findActivityInfo("id"
                + "," + "activityscheme", new QFilter("onbrd", "=",
                onbrdId));
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("activitypanel");
        baseShowParameter.setCustomParam("onbrdid", onbrdId);
        baseShowParameter.setFormId("hom_activityoverview");

        baseShowParameter.setStatus(OperationStatus.VIEW);

        if (!HRObjectUtils.isEmpty(activityOverviewDy)) {
            baseShowParameter.setPkId(activityOverviewDy.getLong("id"));
        }

        this.getView().showForm(baseShowParameter);
    }

    /**
     * 导航表单基础类的表单页面
     *
     * @param pageNumber pageNumber
     * @param targetKey  targetkey
     * @param onbrdId    onbrdId
     * @param billNo     单据编号
     */
    private void showEntryBaseInfo(String pageNumber, String targetKey, Long onbrdId,
                                   String billNo) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        // 先进行数据加载以及渲染
        formShowParameter.setCustomParam("id", onbrdId);
        formShowParameter.setCustomParam("billno", billNo);
        formShowParameter.setCustomParam("viewtype",getView().getFormShowParameter().getCustomParam("viewtype"));
        formShowParameter.setFormId(pageNumber);
        formShowParameter.setStatus(OperationStatus.EDIT);
        // pageId放至缓存中
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        pageCache.put(pageNumber, formShowParameter.getPageId());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Reloads with no tip and no error message.
     */
    private void reloadAllPage(String pageNumber) {
        reloadAllPage(pageNumber, "", "");
    }

    /**
     * 增加参数 tipNotification，作为刷新完毕后页面显示的提示
     */
    private void reloadAllPage(String pageNumber, String tipNotification, String errorNotification) {
        IFormView childView = this.getEmbedPageView(pageNumber);
        if (childView == null) {
            getView().showTipNotification(ResManager.loadKDString("页面正在加载中，请稍后重试",
                    "HomOnbrdDataBaseEdit_0", "hr-hom-formplugin", new Object[0]));
            getView().close();
            return;
        }
        IDataModel dataModel = childView.getModel();
        if (dataModel instanceof BillModel) {
            BillModel billModel = (BillModel) dataModel;
            Object onbrdId = billModel.getPKValue();
            // A child pk of null or 0 falls back to the cache "id" written by
            // getOnbrdIdAfterSaveBill. For example, a bill saved as 1001 from a page opened with
            // "0" reopens with onbrdid "1001".
            if (onbrdId == null || Long.parseLong(onbrdId.toString()) == 0L) {
                IPageCache pageCache = getView().getService(IPageCache.class);
                onbrdId = pageCache.get("id");
            }
            // 获取姓名
            String name = billModel.getDataEntity().getString("name");
            // 获取对应的候选人
            DynamicObject candidate = billModel.getDataEntity().getDynamicObject("candidate");
            // A bill with no candidate sends "0" as the candidate id.
            String candidateId = HRObjectUtils.isEmpty(candidate) ? "0" : candidate.getString("id");
            // 创建即可
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hom_persononbrdhandlebody");
            showParameter.setCustomParam("checkRightAppId", "hom");
            String viewType = billModel.getDataEntity().getString("viewtype");
            // The AGAIN view type gets the re-onboarding caption; every other type gets the normal
            // onboarding caption. Both end with the person's name.
            if (ViewTypeEnum.AGAIN.getCode().equals(viewType)){
                showParameter.setCaption(String.format(Locale.ROOT, ResManager
                        .loadKDString("再入职办理单-%s", "OnbrdBodyInfoPlugin_1", "hr-hom-formplugin",
                                new Object[0]), name));
            }else {
                showParameter.setCaption(String.format(Locale.ROOT, ResManager
                        .loadKDString("入职办理单-%s", "OnbrdBodyInfoPlugin_0", "hr-hom-formplugin",
                                new Object[0]), name));
            }
            // InCurrentForm replaces the current page, and the new page opens in VIEW status with
            // the ids and both notification params.
            showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setCustomParam("onbrdid", String.valueOf(onbrdId));
            showParameter.setCustomParam("candidateid", candidateId);
            showParameter.setCustomParam(TIP_NOTIFICATION, tipNotification);
            showParameter.setCustomParam(ERROR_NOTIFICATION, errorNotification);
            getView().showForm(showParameter);
            // Clears the child's dirty flag after the reopen, so beforeClosed sees no unsaved
            // changes.
            setNoChange();
        }
    }

    /**
     * 点击列表中的事件类型
     *
     * @param opKey   按钮key值
     * @param dataIds 获取的参数值
     */
    private void clickOnPageTop(String opKey, Tuple<String, String> dataIds) {
        long id = Long.parseLong(dataIds.item1);
        DynamicObject onbrdBill = IOnbrdBillDomainService.getInstance()
                .findOnbrdBill("name", new QFilter[]{new QFilter("id", "=", id)});
        if (!HRStringUtils.equals(opKey, OPKEY_START) && !HRStringUtils.equals(opKey, OPKEY_CONFIRM)
                && !HRStringUtils.equals(opKey, OPKEY_BREAKUP) && !HRStringUtils.equals(opKey, MODIFY)) {
            return;
        }

        Map<String, Runnable> clickOnPageTopMap = Maps.newHashMapWithExpectedSize(4);
        clickOnPageTopMap.put(MODIFY, () -> modify(dataIds, id, onbrdBill));
        clickOnPageTopMap.put(OPKEY_BREAKUP, () -> breakup(dataIds));
        clickOnPageTopMap.put(OPKEY_START, () -> startFlow(dataIds, id, onbrdBill));
        clickOnPageTopMap.put(OPKEY_CONFIRM, () -> confirm(dataIds));

        clickOnPageTopMap.getOrDefault(opKey,()->{}).run();

    }

    /**
     * 确认入职
     *
     * @param dataIds 页面参数
     */
    private void confirm(Tuple<String, String> dataIds) {
        HRPluginProxy<IConfirmOnbrdService> hrPluginProxy = HRPlugInProxyFactory.create(null,
                IConfirmOnbrdService.class, "kd.sdk.hr.hom.business.onbrd.IConfirmOnbrdService", null);
        hrPluginProxy.callReplace(hrPlugin -> {
            hrPlugin.beforeConfirmOnbrds(HRJSONUtils.getLongValOfCustomParam(dataIds.item1));
            return null;
        });
        // 先保存单据，并获取单据信息
        Long onbrdId = this.getOnbrdIdAfterSaveBill(dataIds);
        if (onbrdId == 0L) {
            LOGGER.info("Fail to get the id of onbrdBill");
            return;
        }
        OnbrdConfirmValidatorService onbrdConfirmValidatorService = new OnbrdConfirmValidatorService();
        // 检查是否可以进入入职确认页面，即这里单据必须保存。
        if (onbrdConfirmValidatorService.checkCertCountForOnbrdConfirm(getView(), 1, OPKEY_CONFIRM)) {
            // 跳转入职确认页面
            this.showOnBrdConfirmPage(onbrdId, null);
        }
    }

    /**
     * 发起人员入职流程
     *
     * @param dataIds     页面参数
     * @param id          单据id
     * @param onbrdBill   入职信息
     */
    private void startFlow(Tuple<String, String> dataIds, long id, DynamicObject onbrdBill) {
        boolean isGetLock = IOnbrdCommonAppService.getInstance().tryRequireLockWithOnbrdBill(id, null,
                "hom_onbrdinfo");
        if (!isGetLock) {
            if (onbrdBill != null) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s的信息正在被编辑，不能启动入职流程，请稍候重试",
                        "OnbrdBodyInfoPlugin_3", "hr-hom-formplugin", new Object[0]), onbrdBill.getString("name")));
                return;
            }
        } else {
            // 获取了锁，需要释放单据编辑的锁
            IHomDataMutexService.getInstance().release((String)dataIds.item1,
                    "hom_onbrdinfo", MODIFY);
        }
        // 先保存单据，并获取单据信息
        Long onbrdId = this.getOnbrdIdAfterSaveBill(dataIds);
        if (onbrdId == 0L) {
            LOGGER.info("Fail to get the id of onbrdBill");
            return;
        }
        // 弹框提示是否启动流程
        this.showStartupConfirmPage(onbrdId);
    }

    /**
     * 入职取消
     *
     * @param dataIds 页面参数
     */
    private void breakup(Tuple<String, String> dataIds) {
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(dataIds.item1);
        // 弹框填写入职取消的理由
        this.showOnbrdBreakupPage(onbrdId);
    }

    /**
     * Puts the bill into edit mode under the bill lock. It re-embeds the bill page in EDIT,
     * invokes "modify" on the header if that is loaded, and swaps the modify button for save. If
     * the lock fails for a bill that cannot be read, nothing is shown.
     */
    private void modify(Tuple<String, String> dataIds, long id, DynamicObject onbrdBill) {
        boolean isGetLock = IOnbrdCommonAppService.getInstance().tryRequireLockWithOnbrdBill(id, null,
                "hom_onbrdinfo");
        if (isGetLock) {
            this.showEmbedBillPage("hom_onbrdinfo", "onbrdpanel", dataIds,
                    OperationStatus.EDIT, "");
            IFormView childView = this.getEmbedPageView("hom_onbrddetailhead");
            if (childView != null) {
                childView.invokeOperation("modify");
                getView().sendFormAction(childView);
            }
            getView().setVisible(false, new String[]{MODIFY});
            getView().setVisible(true, new String[]{BARSAVE});
        } else if (onbrdBill != null) {
            getView().showTipNotification(String.format(ResManager.loadKDString("%s的信息正在被编辑，请稍候重试",
                    "OnbrdBodyInfoPlugin_4", "hr-hom-formplugin", new Object[0]), onbrdBill.getString("name")));
        }
    }

    /**
     * 保存单据,需要先检验该入职信息是否可以保存
     */
    private Long getOnbrdIdAfterSaveBill(Tuple<String, String> dataIds) {
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(dataIds.item1);
        // 保存前需要对页面的入职状态进行校验
        if (checkEnableBeforeSave(onbrdId)) {
            // 单据未保存的，进行保存，【之前的入职环节】。
            OperationResult result = this.getInvokeChildOperationResult("hom_onbrdinfo",
                    "save");
            // Any error or validation entry counts as failure even when isSuccess is true, and a
            // null result is failure too; each case is shown through showOperationResult.
            if (result == null || result.getAllErrorOrValidateInfo().size() > 0 || !result.isSuccess()) {
                // 实操提示一下，如果失败，整体提示失败
                showOperationResult(getView(), result);
                return 0L;
            }
            // A new bill ("0" or empty) takes the first saved pk, for example 1001; an existing
            // bill keeps the id from the params.
            if (HRStringUtils.isEmpty((String)dataIds.item1) || Long.parseLong((String)dataIds.item1) == 0L) {
                onbrdId = Long.parseLong(result.getSuccessPkIds().get(0).toString());
            } else {
                // 已有单据沿用页面参数中的id
                onbrdId = Long.parseLong((String)dataIds.item1);
            }
        } else {
            return 0L;
        }
        IPageCache pageCache = getView().getService(IPageCache.class);
        // 缓存入职信息id
        pageCache.put("id", onbrdId.toString());
        return onbrdId;
    }


    /**
     * 显示入职流程的确认页面，并进行入职流程启动
     *
     * @param onbrdId 入职信息
     */
    private void showStartupConfirmPage(Long onbrdId) {
        Set<Long> onbrdIdSet = Sets.newHashSetWithExpectedSize(1);
        onbrdIdSet.add(onbrdId);
        CloseCallBack closeCallBack = new CloseCallBack(this, KEY_BTN_START);
        new OnbrdStartUpAppServiceImpl().showStartupConfirmPage(onbrdIdSet, getView(), closeCallBack);
    }

    /**
     * Reveals the panel paired with a close-button callback in CLOSE_MAP; names not in the map are
     * ignored.
     */
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        String value = CLOSE_MAP.get(name);
        if (value != null) {
            getView().setVisible(Boolean.TRUE, new String[]{CLOSE_MAP.get(name)});
        }
    }

    /**
     * Handles dialog returns. A startup dialog returning a non-empty list of ids passes them to
     * the startup service. A confirm success shows a notification, refreshes and returns without a
     * reload. A confirm failure carries failReason into the reload's error. Break-up, confirm
     * failure and startup all end in a full reload.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object childViewDataObject = closedCallBackEvent.getReturnData();
        // 处理弹框页面返回的逻辑
        // 处理弹框页启动流程后的返回逻辑
        if (HRStringUtils.equals(actionId, KEY_BTN_START)
                && childViewDataObject instanceof List) {
            List<Long> successIds = (List) closedCallBackEvent.getReturnData();
            if (!CollectionUtils.isEmpty(successIds)) {
                new OnbrdStartUpAppServiceImpl().closedCallBack(getView(), successIds);
            }
        }
        String errorNotification = "";
        // 处理入职确认页面的返回逻辑，成功则显示“确认入职成功”，失败则在errorMessage显示失败原因
        if (HRStringUtils.equals(actionId, "hom_onbrdconfirmsingle")
                && childViewDataObject instanceof Map) {
            Map<String, Object> resultMap = (Map) childViewDataObject;
            Boolean isSuccess = (Boolean) resultMap.get("isSuccess");
            if (isSuccess) {
                getView().showSuccessNotification(ResManager.loadKDString("确认入职成功", "OnbrdBodyHandleInfoPlugin_0",
                        "hr-hom-formplugin", new Object[0]));
                getView().invokeOperation("refresh");
                return;
            } else {
                errorNotification = resultMap.get("failReason").toString();
            }
        }
        if (HRStringUtils.equals(actionId, "hom_onbrdbreakup")
                || HRStringUtils.equals(actionId, "hom_onbrdconfirmsingle")
                || HRStringUtils.equals(actionId, KEY_BTN_START)) {
            reloadAllPage("hom_onbrdinfo", "", errorNotification);
        }
    }


    /**
     * 跳转到入职确认页面
     *
     * @param onbrdId     入职id
     * @param operateKey 操作标识
     */
    private void showOnBrdConfirmPage(Long onbrdId, String operateKey) {
        DynamicObject[] onbrdBillInfos = new OnbrdConfirmAppServiceImpl()
                .getOnbrdBillsForShowPage(new Long[]{onbrdId});
        CloseCallBack closeCallBack = new CloseCallBack(this, "hom_onbrdconfirmsingle");
        new OnbrdConfirmAppServiceImpl().showOnBrdConfirmPageWithOneData(
                getView(), onbrdBillInfos[0], closeCallBack, operateKey);
    }

    /**
     * 入职取消页
     *
     * @param onbrdId id
     */
    private void showOnbrdBreakupPage(Long onbrdId) {
        CloseCallBack closeCallBack = new CloseCallBack(this, "hom_onbrdbreakup");
        new OnbrdBreakupAppServiceImpl().showOnbrdBreakupPage(getView(),
                new Long[]{onbrdId},
                closeCallBack);
    }

    /**
     * Handles message-box answers. For BTN_CLOSE, Yes clears the dirty flag before closing, so
     * beforeClosed takes its unchanged path and releases the lock. For "showMessage", the page
     * closes after a forbidden certificate check.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult resultValue = messageBoxClosedEvent.getResult();

        if (HRStringUtils.equals(actionId, BTN_CLOSE) && MessageBoxResult.Yes == resultValue) {
            this.setNoChange();
            getView().close();
        } else if (HRStringUtils.equals(actionId, KEY_BTN_START)) {
            String errorNotification = "";
            // The params still say "0" when the bill was saved during this visit, so a Yes answer
            // falls back to the cached "id" and returns if that is also 0.
            Long onbrdId = Long.parseLong((String) this.getOnbrdId().item1);
            // 启动工作流程，同时获取工作流的id
            if (MessageBoxResult.Yes == resultValue) {
                if (onbrdId == null || onbrdId == 0L) {
                    IPageCache pageCache = this.getView().getService(IPageCache.class);
                    onbrdId = Long.parseLong(pageCache.get("id"));
                    LOGGER.info("onbrdId:", onbrdId);
                    if(onbrdId == 0L) return;
                }
                OperationResult operationResult = new OnbrdStartUpAppServiceImpl().closedCallBack(
                        getView(), ImmutableList.of(onbrdId));
                // Only the first error or validation message is forwarded, as the error shown
                // after the reload.
                if (operationResult != null && !operationResult.isSuccess()) {
                    LOGGER.info("operationResult.isSuccess():{}", operationResult.isSuccess());
                    if (!operationResult.isSuccess() && !CollectionUtils.isEmpty(operationResult.getAllErrorOrValidateInfo())) {
                        errorNotification = operationResult.getAllErrorOrValidateInfo().get(0).getMessage();
                    }
                }
                this.reloadAllPage("hom_onbrdinfo","",errorNotification);
            } else {
                // 单据尚未保存时刷新页面
                if (onbrdId == null || onbrdId == 0L) {
                    this.reloadAllPage("hom_onbrdinfo");
                }
            }
        } else if (HRStringUtils.equals(actionId, "showMessage")) {
            this.getView().close();
        }
    }

    /**
     * Clears the embedded bill page's dirty flag; if that page is not loaded, only a tip is shown.
     */
    private void setNoChange() {
        IFormView childView = this.getEmbedPageView("hom_onbrdinfo");
        if (childView == null) {
            getView().showTipNotification(ResManager.loadKDString("页面正在加载中，请稍后重试",
                    "HomOnbrdDataBaseEdit_0", "hr-hom-formplugin", new Object[0]));
        } else {
            this.setViewNotChange(childView);
        }
    }

    /**
     * With unsaved changes, closing is cancelled and the exit confirm opens instead. Otherwise the
     * bill lock for the "onbrdid" param is released and the child's close operation runs.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        if (!isDataUnchanged()) {
            getView().showConfirm(ResManager.loadKDString("确认是否退出？", "OnbrdBodyInfoPlugin_2",
                            "hr-hom-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(BTN_CLOSE, this));
            beforeClosedEvent.setCancel(true);
        } else {
            // 释放入职单据的锁
            Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(
                    this.getView().getFormShowParameter().getCustomParam("onbrdid"));
            IOnbrdCommonAppService.getInstance()
                    .releaseLockWithOnbrdBill(onbrdBillId, "hom_onbrdinfo");
            invokeChildOperationResult("hom_onbrdinfo", "close");
        }
    }



    /**
     * 保存单据前，需要检验对应入职单据是否处于能进行保存的阶段
     *
     * @param onbrdBillId onbrdId
     * @return 可以保存时返回 true
     */
    private boolean checkEnableBeforeSave(Long onbrdBillId) {
        if (onbrdBillId == null || onbrdBillId == 0L) {
            return true;
        }
        String properties = "name" + "," + "enrollstatus";
        QFilter qFilter = new QFilter("id", "=", onbrdBillId);
        // 这里的onbrdBillDy为数据库中的单据
        DynamicObject onbrdBillDy = IOnbrdBillDomainService.getInstance().findOnbrdBill(properties, new QFilter[]{qFilter});
        String enrollStatus = onbrdBillDy.getString("enrollstatus");
        if (!HRStringUtils.equals(enrollStatus, OnbrdStatusEnum.WAIT_START.getValue())
                && !HRStringUtils.equals(enrollStatus, OnbrdStatusEnum.WAIT_ONBRD.getValue())) {
            getView().showErrorNotification(ResManager.loadKDString("入职流程已结束，不可编辑入职信息。",
                    "OnbrdBodyHandleInfoPlugin_1", "hr-hom-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

}
