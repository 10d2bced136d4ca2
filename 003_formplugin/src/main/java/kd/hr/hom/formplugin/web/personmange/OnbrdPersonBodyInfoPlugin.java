/*
 * Drives a form that shows one onboarding bill's person information, with the bill id and
 * candidate id passed in as the custom parameters onbrdid and candidateid. Before binding it lays
 * out the panel for the bill's enrolment status and hides each editable panel's save and close
 * buttons. After binding it reloads the status to hide toolbar buttons, opens the header form and
 * embeds each information page in view mode, hiding panels and buttons the user lacks permission
 * for. beforeDoOperation routes every operation key. The close key asks for confirmation when a
 * child view holds unsaved edits, and confirmCallBack finishes that close. The view key opens the
 * full handling bill, and each panel's modify, close and save keys switch that panel between edit
 * and view; modify and save are refused once the bill is enrolled.
 */
package kd.hr.hom.formplugin.web.personmange;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.HomPageToHcfPageEnum;
import kd.hr.hom.common.enums.OnbrdPanelBtnParamsEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.hr.hom.formplugin.web.base.HomOnbrdDataBaseEdit;

/**
 * The embedding, edit/view switching, close checking and child-operation helpers called here are
 * not defined in this class, so they come from HomOnbrdDataBaseEdit; this class decides when each
 * is called and with which panel's keys.
 */
public class OnbrdPersonBodyInfoPlugin extends HomOnbrdDataBaseEdit {
    private static final Log logger = LogFactory.getLog(OnbrdPersonBodyInfoPlugin.class);
    /**
     * Control keys of toolbar buttons and containers hidden in afterBindData; BTN_CLOSE is also
     * the confirm callback id, so it must stay equal to the id tested in confirmCallBack.
     */
    private static final String KEY_BTN_START = "barstart";
    private static final String KEY_BTN_CONFIRM = "barconfirm";
    private static final String KEY_BTN_BREAKUP = "barbreakup";
    private static final String BTN_CLOSE = "barclose";
    private static final String KEY_BTN_BILLEDIT = "btn_billedit";
    private static final String TABPAGE_KEY_ACTIVITY = "tabactivity";
    private static final String FLEXPANELAP = "flexpanelap";
    private static final String BARSAVE = "barsave";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The onbrdid custom parameter is converted to Long, and the status-driven layout is
        // applied only to the flexpanelap container.
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid"));
        IOnbrdBillDomainService.getInstance().generateViewForEnrollStatus(onbrdId, this.getView(), new String[]{FLEXPANELAP});
        // The close and save buttons of the person, contact and check panels start hidden,
        // matching the VIEW status in which those pages are embedded later; afterwards they are
        // handed to the edit/view helpers as each panel's save and close buttons.
        getView().setVisible(Boolean.FALSE, "btn_personinfoclose", "btn_personinfosave", "btn_contactclose", "btn_contactsave", "btn_checkclose", "btn_checksave");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid"));
        // Only the enrollstatus field is loaded, through a filter on the bill's primary key.
        QFilter qFilter = new QFilter("id", "=", onbrdId);

        // 入职状态：已入职/已流失时，不可编辑和提交
        DynamicObject onbrdDyObj = IOnbrdBillDomainService.getInstance()
                .findOnbrdBill("enrollstatus", new QFilter[]{qFilter});
        // When no bill matches, an error notification is shown and the method returns before the
        // header and embedded pages are opened, so the form stays without them.
        if (HRObjectUtils.isEmpty(onbrdDyObj)) {
            logger.info("Can not find OnbrdBill By the PkId " + onbrdId);
            getView().showErrorNotification(ResManager.loadKDString("找不到对应的入职单！", "OnbrdPersonBodyInfoPlugin_0", "hr-hom-formplugin", new Object[0]));
            return;
        }
        String enrollStatus = onbrdDyObj.getString("enrollstatus");
        // Three cases: a waiting bill hides only the start button; an enrolled or broken-up bill
        // hides every editing button and three toolbars; any other status, including a null one,
        // hides confirm, break-up and the activity tab. For example, a bill whose status equals
        // WAIT_ONBRD keeps confirm and break-up visible.
        if (OnbrdStatusEnum.WAIT_ONBRD.toString().equals(enrollStatus)) {
            getView().setVisible(Boolean.FALSE, KEY_BTN_START);
        } else if (OnbrdStatusEnum.HAS_ONBRD.toString().equals(enrollStatus) || OnbrdStatusEnum.BREAK_UP.toString().equals(enrollStatus)) {
            getView().setVisible(Boolean.FALSE, BARSAVE, KEY_BTN_START, KEY_BTN_CONFIRM, KEY_BTN_BREAKUP, KEY_BTN_BILLEDIT);
            getView().setVisible(Boolean.FALSE, "advcontoolbarap", "advcontoolbarap1", "advcontoolbarap1111121"); // 已入职，已失约入职单不允许编辑
        } else {
            getView().setVisible(Boolean.FALSE, KEY_BTN_CONFIRM, KEY_BTN_BREAKUP, TABPAGE_KEY_ACTIVITY);
        }
        //根据入职单打开人员入职信息模板
        showEntryBaseInfo("hom_onbrdpersoninfohead", "persononbrdhead", onbrdId,"");
        Tuple<String,String> dataIds = getOnbrdId();
        showPersonInfo(dataIds);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The event source is cast to AbstractOperate to read the operation key that drives all
        // dispatch below.
        final AbstractOperate operate = (AbstractOperate) e.getSource();
        final String opKey = operate.getOperateKey();
        // The close flow returns here, so its key never reaches the panel handlers.
        if (HRStringUtils.equals("donothing_close", opKey)) {
            // If any editable child view has unsaved changes an OK/Cancel confirm is shown with
            // BTN_CLOSE as callback id and the closing happens later in confirmCallBack; otherwise
            // the form closes at once.
            if (!isDataUnchanged()) {
                getView().showConfirm(ResManager.loadKDString("确认是否退出？", "OnbrdBodyInfoPlugin_2", "hr-hom-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener(BTN_CLOSE, this));
            } else {
                getView().close();
            }
            return;
        }
        // There is no return after opening the bill, so donothing_view also passes through the
        // three handlers, none of which matches that key.
        if (HRStringUtils.equals("donothing_view", opKey)) {
            openOnbrdInfo();
        }
        // Every remaining key is offered to all three handlers in turn; each reacts only to its
        // own panel's keys and falls to default for the rest.
        Tuple<String,String> dataIds = getOnbrdId();
        clickOnPersonInfo(opKey, dataIds);
        clickOnContactInfo(opKey, dataIds);
        clickCheckInfo(opKey, dataIds);
    }

    /**
     * Opens the handling bill form hom_persononbrdhandlebody in a new main tab in EDIT status,
     * passing the same bill id and the candidate id taken from the bill.
     */
    private void openOnbrdInfo() {
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid"));
        // 查看 入职办理信息
        FormShowParameter showParameter = new FormShowParameter();
        // Loads only name, candidate and viewtype, which feed the caption and the candidateid
        // parameter.
        DynamicObject onbrdDyObj = IOnbrdBillDomainService.getInstance().findOnbrdBillById("id,name,candidate,viewtype", onbrdId);
        String name = onbrdDyObj.getString("name");
        String viewType = onbrdDyObj.getString("viewtype");
        // A view type equal to AGAIN's code selects the re-onboarding caption; any other value,
        // including null, gets the plain caption, each formatted with the bill name under
        // Locale.ROOT.
        if(ViewTypeEnum.AGAIN.getCode().equals(viewType)){
            showParameter.setCaption(
                    String.format(Locale.ROOT , ResManager.loadKDString("再入职办理单-%s", "OnbrdBillListPlugin_2", "hr-hom-formplugin", new Object[0]), name));
        }else{
            showParameter.setCaption(
                    String.format(Locale.ROOT ,ResManager.loadKDString("入职办理单-%s", "OnbrdBillListPlugin_0", "hr-hom-formplugin", new Object[0]), name));
        }

        showParameter.setFormId("hom_persononbrdhandlebody");
        showParameter.setCustomParam("checkRightAppId", "hom");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        IFormView currView = this.getView();
        IFormView parentView = HOMObjectUtils.getCurrAppHomeView(currView);
        // The root page id is the app home view's page id when HOMObjectUtils finds one, else the
        // current form's root page id; together with the form id and bill id it yields the page id
        // set below.
        String appRootPageId =
                parentView == null ? currView.getFormShowParameter().getRootPageId() : parentView.getPageId();
        String pageId =
                HOMObjectUtils.getUniquePageId("hom_persononbrdhandlebody", onbrdId, appRootPageId);
        showParameter.setPageId(pageId);
        showParameter.setCustomParam("onbrdid", onbrdId);
        // The candidate id comes from the loaded bill's candidate.id, not from this form's
        // candidateid parameter.
        showParameter.setCustomParam("candidateid", onbrdDyObj.getString("candidate.id"));
        currView.showForm(showParameter);
    }


    /***
     * 点击关闭时检查是否有数据编辑后未保存
     */
    private boolean isDataUnchanged() {
        // Only the person, contact and check panels are consulted; the other pages embedded in
        // showPersonInfo are not checked for changes.
        final IFormView personInfoView = this.getEmbedPageViewOfClose(OnbrdPanelBtnParamsEnum.PERSON_INFO.getPageNumber());
        final IFormView contactView = this.getEmbedPageViewOfClose(OnbrdPanelBtnParamsEnum.CONTACT.getPageNumber());
        final IFormView checkView = this.getEmbedPageViewOfClose(OnbrdPanelBtnParamsEnum.CHECK.getPageNumber());
        // The && chain stops at the first changed view and returns true only when all three are
        // unchanged.
        return isChildViewUnchanged(personInfoView) && isChildViewUnchanged(contactView) && isChildViewUnchanged(checkView);
    }

    private boolean isChildViewUnchanged(final IFormView childView) {
        try{
            // A missing view or model counts as unchanged, so a panel that was never opened does
            // not block closing.
            if (childView == null || childView.getModel() == null || !childView.getModel().getDataChanged())
                return true;
        }catch (KDException exp)
        {
            // A KDException while reading the change flag is logged and also counts as unchanged,
            // so the form then closes without asking.
            logger.warn(exp);
            return true;
        }
        return false;
    }

    private void clickCheckInfo(final String lblKey, final Tuple<String,String> dataIds) {
        final IOnbrdCommonAppService onbrdCommonAppService = IOnbrdCommonAppService.getInstance();
        // Modify and save are refused when isEnrolledWithTip returns true for the bill id parsed
        // back from item1; the close key skips this check.
        if (("btn_checkmodity".equals(lblKey) || "btn_checksave".equals(lblKey)) && onbrdCommonAppService.isEnrolledWithTip(this.getView(), HRJSONUtils.getLongValOfCustomParam(dataIds.item1))) {
            return;
        }

        switch (lblKey) {
            case "btn_checkmodity":
                // The lock on hom_onbrdinfo is tried before the permission check, so the
                // permission check runs only once the lock was obtained; the contact and person
                // handlers check permission first.
                if (require(dataIds, "hom_onbrdinfo") && onbrdCommonAppService.checkPermissionAndShowTips(HomPageToHcfPageEnum.CHECK_INFO_AP.getHomPageNumberView(),"4715a0df000000ac",this.getView())) {
                    updatePageStatusToEdit(OnbrdPanelBtnParamsEnum.CHECK.getPageNumber(), OnbrdPanelBtnParamsEnum.CHECK.getTargetKey(), dataIds, OnbrdPanelBtnParamsEnum.CHECK.getBtnModify(),
                            OnbrdPanelBtnParamsEnum.CHECK.getBtnSave(), OnbrdPanelBtnParamsEnum.CHECK.getBtnClose(), false);
                }

                break;
            case "btn_checkclose":
                // Buttons are passed in the order modify, close, save with an empty trailing key,
                // whereas the contact and person handlers pass hcf_cancontactinfo and
                // hcf_canbaseinfo there.
                if (checkCloseChange(OnbrdPanelBtnParamsEnum.CHECK.getPageNumber(), OnbrdPanelBtnParamsEnum.CHECK.getTargetKey(), dataIds, OnbrdPanelBtnParamsEnum.CHECK.getBtnModify(),
                        OnbrdPanelBtnParamsEnum.CHECK.getBtnClose(), OnbrdPanelBtnParamsEnum.CHECK.getBtnSave(), false, "")) {

                }

                break;
            case "btn_checksave":
                // Saving requires the permission item and then a successful child save; only then
                // does the panel return to view, so a failed save leaves it in edit mode.
                if (onbrdCommonAppService.checkPermissionAndShowTips(HomPageToHcfPageEnum.CHECK_INFO_AP.getHomPageNumberView(),"0=KX5+QVF5+R",this.getView())
                        && invokeChildOperation(OnbrdPanelBtnParamsEnum.CHECK.getPageNumber(), "save")) {
                    updatePageStatusToView(OnbrdPanelBtnParamsEnum.CHECK.getPageNumber(), OnbrdPanelBtnParamsEnum.CHECK.getTargetKey(), dataIds, OnbrdPanelBtnParamsEnum.CHECK.getBtnModify(),
                            OnbrdPanelBtnParamsEnum.CHECK.getBtnSave(), OnbrdPanelBtnParamsEnum.CHECK.getBtnClose(), false);
                }

                break;
            default:
                break;
        }
    }

    private void clickOnContactInfo(final String lblKey, final Tuple<String,String> dataIds) {
        // Same enrolment guard as the check panel, applied to the contact modify and save keys.
        if (("btn_contactmodity".equals(lblKey) || "btn_contactsave".equals(lblKey)) && IOnbrdCommonAppService.getInstance().isEnrolledWithTip(this.getView(), HRJSONUtils.getLongValOfCustomParam(dataIds.item1))) {
            return;
        }

        switch (lblKey) {
            case "btn_contactmodity":
                // Permission on hom_cancontactinfo is checked first, so no lock is attempted when
                // it fails; the trailing true passed to both edit/view helpers differs from the
                // check panel's false.
                if (IOnbrdCommonAppService.getInstance().checkPermissionAndShowTips("hom_cancontactinfo","4715a0df000000ac",this.getView()) && require(dataIds, "hom_onbrdinfo")) {
                    updatePageStatusToEdit(OnbrdPanelBtnParamsEnum.CONTACT.getPageNumber(), OnbrdPanelBtnParamsEnum.CONTACT.getTargetKey(), dataIds, OnbrdPanelBtnParamsEnum.CONTACT.getBtnModify(),
                            OnbrdPanelBtnParamsEnum.CONTACT.getBtnSave(), OnbrdPanelBtnParamsEnum.CONTACT.getBtnClose(), true);
                }

                break;
            case "btn_contactclose":
                if (checkCloseChange(OnbrdPanelBtnParamsEnum.CONTACT.getPageNumber(), OnbrdPanelBtnParamsEnum.CONTACT.getTargetKey(), dataIds, OnbrdPanelBtnParamsEnum.CONTACT.getBtnModify(),
                        OnbrdPanelBtnParamsEnum.CONTACT.getBtnClose(), OnbrdPanelBtnParamsEnum.CONTACT.getBtnSave(), true, "hcf_cancontactinfo")) {

                }

                break;
            case "btn_contactsave":
                // No permission check is made on save here; the save button is hidden at load by
                // visibleOfPermControl when the user lacks that item.
                if (invokeChildOperation(OnbrdPanelBtnParamsEnum.CONTACT.getPageNumber(), "save")) {
                    updatePageStatusToView(OnbrdPanelBtnParamsEnum.CONTACT.getPageNumber(), OnbrdPanelBtnParamsEnum.CONTACT.getTargetKey(), dataIds, OnbrdPanelBtnParamsEnum.CONTACT.getBtnModify(),
                            OnbrdPanelBtnParamsEnum.CONTACT.getBtnSave(), OnbrdPanelBtnParamsEnum.CONTACT.getBtnClose(), true);
                }

                break;
            default:
                break;
        }
    }

    private void clickOnPersonInfo(final String lblKey, final Tuple<String,String> dataIds) {
        // Same enrolment guard, applied to the person info modify and save keys.
        if (("btn_personinfomodify".equals(lblKey) || "btn_personinfosave".equals(lblKey)) && IOnbrdCommonAppService.getInstance().isEnrolledWithTip(this.getView(), HRJSONUtils.getLongValOfCustomParam(dataIds.item1))) {
            return;
        }

        switch (lblKey) {
            case "btn_personinfomodify":
                // Permission on hom_personbasicinfo is checked before the lock on hom_onbrdinfo,
                // the same lock entity used by all three panels.
                if (IOnbrdCommonAppService.getInstance().checkPermissionAndShowTips("hom_personbasicinfo","4715a0df000000ac",this.getView()) && require(dataIds, "hom_onbrdinfo")) {
                    updatePageStatusToEdit(OnbrdPanelBtnParamsEnum.PERSON_INFO.getPageNumber(), OnbrdPanelBtnParamsEnum.PERSON_INFO.getTargetKey(), dataIds, OnbrdPanelBtnParamsEnum.PERSON_INFO.getBtnModify(),
                            OnbrdPanelBtnParamsEnum.PERSON_INFO.getBtnSave(), OnbrdPanelBtnParamsEnum.PERSON_INFO.getBtnClose(), true);
                }

                break;
            case "btn_personinfoclose":
                if (checkCloseChange(OnbrdPanelBtnParamsEnum.PERSON_INFO.getPageNumber(), OnbrdPanelBtnParamsEnum.PERSON_INFO.getTargetKey(), dataIds, OnbrdPanelBtnParamsEnum.PERSON_INFO.getBtnModify(),
                        OnbrdPanelBtnParamsEnum.PERSON_INFO.getBtnClose(), OnbrdPanelBtnParamsEnum.PERSON_INFO.getBtnSave(), true, "hcf_canbaseinfo")) {

                }

                break;
            case "btn_personinfosave":
                if (invokeChildOperation(OnbrdPanelBtnParamsEnum.PERSON_INFO.getPageNumber(), "save")) {
                    updatePageStatusToView(OnbrdPanelBtnParamsEnum.PERSON_INFO.getPageNumber(), OnbrdPanelBtnParamsEnum.PERSON_INFO.getTargetKey(), dataIds, OnbrdPanelBtnParamsEnum.PERSON_INFO.getBtnModify(),
                            OnbrdPanelBtnParamsEnum.PERSON_INFO.getBtnSave(), OnbrdPanelBtnParamsEnum.PERSON_INFO.getBtnClose(), true);
                    // After a successful save the header form is reopened so its content is
                    // rebuilt from the saved data.
                    refreshHeadPage();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Returns the lock result unchanged; a failed lock is only logged here, and any user message
     * is left to tryRequireLockWithOnbrdBill.
     */
    private boolean require(Tuple<String,String> dataIds, String dataEntityName) {
        // 尝试锁定
        Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(dataIds.item1);
        boolean lockOnbrdBill = IOnbrdCommonAppService.getInstance().tryRequireLockWithOnbrdBill(onbrdBillId, this.getView(), dataEntityName);
        if (!lockOnbrdBill) {
            logger.info("===edit {} requireLock fail {}===", dataEntityName, onbrdBillId);
            return false;
        }
        return true;
    }

    /**
     * item1 holds the bill id as a decimal string and item2 the candidateid parameter; a null id
     * throws NullPointerException at toString, and a non-String candidate parameter throws
     * ClassCastException.
     */
    private Tuple<String,String> getOnbrdId() {
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid"));
        String candidateId = (String) getView().getFormShowParameter().getCustomParam("candidateid");
        return Tuple.create(onbrdId.toString(),candidateId);
    }

    private void showPersonInfo(Tuple<String,String> dataIds) {
        // The first eight pages are embedded in VIEW status without any permission check; the
        // certificate and résumé pages use explicit form ids instead of the enum's page number.
        showEmbedPage("hom_cancreshow", HomPageToHcfPageEnum.CERTIFICATED_AP, dataIds, OperationStatus.VIEW, true);
        showEmbedPage(HomPageToHcfPageEnum.BANKCARD_AP.getHomPageNumberView(), HomPageToHcfPageEnum.BANKCARD_AP,dataIds, OperationStatus.VIEW, true);
        showEmbedPage(HomPageToHcfPageEnum.EDUCATION_AP.getHomPageNumberView(), HomPageToHcfPageEnum.EDUCATION_AP,dataIds, OperationStatus.VIEW, true);
        showEmbedPage(HomPageToHcfPageEnum.EMERGENCY_CONTACT_AP.getHomPageNumberView(), HomPageToHcfPageEnum.EMERGENCY_CONTACT_AP,dataIds, OperationStatus.VIEW, true);
        showEmbedPage(HomPageToHcfPageEnum.FAMILY_AP.getHomPageNumberView(), HomPageToHcfPageEnum.FAMILY_AP,dataIds, OperationStatus.VIEW, true);
        showEmbedPage(HomPageToHcfPageEnum.LANGUAGE_SKILL_AP.getHomPageNumberView(), HomPageToHcfPageEnum.LANGUAGE_SKILL_AP,dataIds, OperationStatus.VIEW, true);
        showEmbedPage(HomPageToHcfPageEnum.PREVIOUS_WORK_EXP_AP.getHomPageNumberView(), HomPageToHcfPageEnum.PREVIOUS_WORK_EXP_AP,dataIds, OperationStatus.VIEW, true);
        showEmbedPage("hom_rsmpatinv_view", HomPageToHcfPageEnum.RSMPATINV,dataIds, OperationStatus.VIEW, true);
        IOnbrdCommonAppService onbrdCommonAppService = IOnbrdCommonAppService.getInstance();
        // Without the item tested first, the whole check card panel is hidden and its page is
        // never embedded.
        if (!onbrdCommonAppService.checkPermission(HomPageToHcfPageEnum.CHECK_INFO_AP.getHomPageNumberView(),"47150e89000000ac")) {
            logger.info("No PermItem! pageNumber:{}, cardPanelKey:{}",HomPageToHcfPageEnum.CHECK_INFO_AP.getHomPageNumberView(),HomPageToHcfPageEnum.CHECK_INFO_AP.getCardPanelKey());
            getView().setVisible(Boolean.FALSE, HomPageToHcfPageEnum.CHECK_INFO_AP.getCardPanelKey());
        } else {
            // Check info is embedded as a bill page; its modify and save buttons are then hidden
            // when the user lacks the same item ids the click handler tests for those keys.
            showEmbedBillPage(HomPageToHcfPageEnum.CHECK_INFO_AP.getHomPageNumberView(), HomPageToHcfPageEnum.CHECK_INFO_AP.getTargetKey(), dataIds, OperationStatus.VIEW, "");
            if (!onbrdCommonAppService.checkPermission(HomPageToHcfPageEnum.CHECK_INFO_AP.getHomPageNumberView(), "4715a0df000000ac")) {
                getView().setVisible(Boolean.FALSE, OnbrdPanelBtnParamsEnum.CHECK.getBtnModify());
            }
            if (!onbrdCommonAppService.checkPermission(HomPageToHcfPageEnum.CHECK_INFO_AP.getHomPageNumberView(), "0=KX5+QVF5+R")) {
                getView().setVisible(Boolean.FALSE, OnbrdPanelBtnParamsEnum.CHECK.getBtnSave());
            }
        }
        // Person and contact follow the same three-step gate through the shared helper.
        visibleOfPermControl(dataIds, onbrdCommonAppService, HomPageToHcfPageEnum.PERSON_INFO_AP, OnbrdPanelBtnParamsEnum.PERSON_INFO);
        visibleOfPermControl(dataIds, onbrdCommonAppService, HomPageToHcfPageEnum.CONTACT_AP, OnbrdPanelBtnParamsEnum.CONTACT);
    }

    private void visibleOfPermControl(Tuple<String,String> dataIds, IOnbrdCommonAppService onbrdCommonAppService,
                         HomPageToHcfPageEnum homPageToHcfPageEnum, OnbrdPanelBtnParamsEnum onbrdPanelBtnParamsEnum) {
        // Same gate as for check info, but the page is embedded with the four-argument
        // showEmbedPage into the enum's target key.
        if (!onbrdCommonAppService.checkPermission(homPageToHcfPageEnum.getHomPageNumberView(),"47150e89000000ac")) {
            logger.info("No PermItem! pageNumber:{}, cardPanelKey:{}",homPageToHcfPageEnum.getHomPageNumberView(), homPageToHcfPageEnum.getCardPanelKey());
            getView().setVisible(Boolean.FALSE, homPageToHcfPageEnum.getCardPanelKey());
        } else {
            showEmbedPage(homPageToHcfPageEnum.getHomPageNumberView(), homPageToHcfPageEnum.getTargetKey(), dataIds, OperationStatus.VIEW);
            if (!onbrdCommonAppService.checkPermission(homPageToHcfPageEnum.getHomPageNumberView(), "4715a0df000000ac")) {
                getView().setVisible(Boolean.FALSE, onbrdPanelBtnParamsEnum.getBtnModify());
            }
            if (!onbrdCommonAppService.checkPermission(homPageToHcfPageEnum.getHomPageNumberView(), "0=KX5+QVF5+R")) {
                getView().setVisible(Boolean.FALSE, onbrdPanelBtnParamsEnum.getBtnSave());
            }
        }
    }

    /**
     * Opens the given form inside the container named by targetKey in EDIT status, passing the
     * bill id as id and billNo as billno; both callers pass an empty bill number.
     */
    private void showEntryBaseInfo(String pageNumber, String targetKey, Long onbrdId, String billNo) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        formShowParameter.setCustomParam("id", onbrdId);
        formShowParameter.setCustomParam("billno", billNo);
        formShowParameter.setFormId(pageNumber);
        formShowParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(formShowParameter);
    }

    private void refreshHeadPage(){
        // Reads onbrdid again rather than caching it, then repeats the header call made in
        // afterBindData.
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid"));
        showEntryBaseInfo("hom_onbrdpersoninfohead", "persononbrdhead",onbrdId,"");
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base class handles the event first; this override closes the form only when the
        // callback id equals BTN_CLOSE and the result is Yes, leaving other callback ids to the
        // base class.
        super.confirmCallBack(messageBoxClosedEvent);
        final String actionId = messageBoxClosedEvent.getCallBackId();
        final MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
        if (HRStringUtils.equals(actionId, BTN_CLOSE) && MessageBoxResult.Yes == resultValue) {
            getView().close();
        }
    }
}
