/*
 * Renders one history card inside the list and handles its view, edit and delete buttons. On
 * create it reads showcols, columnMap and columnName from the list's parameters and fills the
 * title, object key and record id into the model. It then builds one labelled row per field and
 * hides either the edit/delete group or the view group, depending on enrollment. Edit and delete
 * first check that the record still exists and take a lock on the onboarding bill plus a data lock
 * on the record. Delete then asks for confirmation, and the confirm callback deletes the record,
 * refreshes the parent and releases both locks. Non-view operations are cancelled once the
 * onboarding bill is enrolled.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo.ext;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.service.common.IHomDataMutexService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.formplugin.web.base.HcfDataBaseExtViewPlugin;

/**
 * 自定义历史信息详情查看
 */
public class CanExtShowCardPlugin extends HcfDataBaseExtViewPlugin {

    private static final Log logger = LogFactory.getLog(CanExtShowCardPlugin.class);

    private static final String BTN_EDIT = "btn_edit";
    private static final String BTN_DEL = "btn_del";

    private static final String BTN_VIEW = "btn_view";

    private static final String TITLEINFO = "titleinfo";

    private static final String HCFEXTPANEL = "hcfextpanel";
    /**
     * Row keys are the field key plus these suffixes, e.g. field "name" gets panel "nameextpanel"
     * and label "nameextlabel", so keys stay unique within the card.
     */
    private static final String SUFFIX = "extpanel";
    private static final String SUFFIX_LABEL = "extlabel";
    private static final String CARDID = "cardid";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        String showcols = (String)customParams.get("showcols");
        String[] fieldArray = showcols.split(",");
        // Both maps arrive untyped from the list's parameters and are cast to String-to-String
        // maps here.
        Map<String, String> columnMap = (Map)customParams.get("columnMap");
        Map<String, String> columnNames = (Map)customParams.get("columnName");
        // The title joins the object name and the one-based index with no separator, e.g. name
        // "Record" and index "2" give "Record2".
        getModel().setValue(TITLEINFO, (String)customParams.get("objname") + customParams.get("index"));
        getModel().setValue("obj", (String)customParams.get("obj"));
        // The record id is kept in the model because the delete confirmation reads it back from
        // there.
        getModel().setValue(CARDID, (Long)customParams.get("id"));

        FlexPanelAp hcfextpanel = new FlexPanelAp();
        hcfextpanel.setKey(HCFEXTPANEL);
        hcfextpanel.setDirection("column");

        // Rows follow the showcols order. A field missing from either map passes null, which
        // getLabelAp handles for the value.
        for (String field : fieldArray) {
            FlexPanelAp flexPanelAp = getPanelAp(field, columnNames.get(field), columnMap.get(field));
            hcfextpanel.getItems().add(flexPanelAp);
        }

        getView().updateControlMetadata(hcfextpanel.getKey(), hcfextpanel.createControl());
        // The parsed bill id goes to isEnrolled, which acts only when it is a Long.
        isEnrolled(HRJSONUtils.getLongValOfCustomParam(customParams.get("onbrdid")));
    }

    private FlexPanelAp getPanelAp(String field, String fieldName, String value) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(field + SUFFIX);
        panelAp.setWidth(new LocaleString("280px"));
        panelAp.setHeight(new LocaleString("20px"));
        panelAp.setGrow(1);
        panelAp.setShrink(1);
        panelAp.setDirection("row");
        panelAp.setAlignItems("center");
        panelAp.setStyle(createStyle());
        panelAp.setOverflow("hidden");
        panelAp.getItems().add(getLabelAp(field, fieldName, value));
        return panelAp;
    }

    private LabelAp getLabelAp(String field, String fieldName, String value) {
        LabelAp labelap = new LabelAp();
        labelap.setKey(field + SUFFIX_LABEL);
        // Without a value the label shows only the field name followed by a full-width colon.
        if (value == null) {
            labelap.setName(new LocaleString(fieldName + "："));
        } else {
            labelap.setName(new LocaleString(fieldName + "：" + value));
        }
        labelap.setForeColor("#000000");
        return labelap;
    }

    /**
     * The 10px top margin spaces the 20px-high rows apart.
     */
    private Style createStyle() {
        Style style  = new Style();
        Margin margin = new Margin();
        margin.setTop("10px");
        style.setMargin(margin);
        return style;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Viewing is never blocked; every other operation is checked against the onboarding bill's
        // enrollment state.
        if (!BTN_VIEW.equals(operateKey)) {
            // 已入职的单据取消编辑、删除操作
            Long onbrdId = HRJSONUtils
                .getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid"));
            // Without a bill id there is nothing to check, so the operation proceeds.
            if (onbrdId == null) {
                return;
            }
            // When the service reports the bill as enrolled, the operation is cancelled before
            // afterDoOperation can open an edit form or a delete prompt.
            if (IOnbrdCommonAppService.getInstance().isEnrolledWithTip(getView(), onbrdId)) {
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (HRObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();

        // The three checks are independent, but the keys are distinct, so at most one branch runs
        // per operation.
        if (BTN_EDIT.equals(operate.getOperateKey())) {
            editCanCardPage(OperationStatus.EDIT);
        }
        if (BTN_DEL.equals(operate.getOperateKey())) {
            delCanExtCardPage();
        }
        if (BTN_VIEW.equals(operate.getOperateKey())) {
            editCanCardPage(OperationStatus.VIEW);
        }

    }

    /**
     * An enrolled bill leaves only the view button group; otherwise the view group is hidden and
     * edit/delete stay. A missing bill id hides neither group.
     */
    private void isEnrolled(Object onbrd) {
        if(onbrd instanceof Long){
            boolean isEnroll = IOnbrdBillDomainService.getInstance().isEnrolled((Long) onbrd);
            if(isEnroll){
                getView().setVisible(Boolean.FALSE, new String[]{"editanddeleteap"});
            }else {
                getView().setVisible(Boolean.FALSE, new String[]{"viewap"});
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // The record is deleted only when the delete prompt returns Yes. The id and object key
        // come from the model fields set in afterCreateNewData.
        if (HRStringUtils.equals(actionId, BTN_DEL) && MessageBoxResult.Yes == resultValue) {
            Map<String, Object> result = IHomToHcfAppService.getInstance()
                .deleteById((Long)getModel().getValue(CARDID), (String)getModel().getValue("obj"));
            Boolean success = (Boolean)result.get("success");
            if (success) {
                // Attachments are removed only after the service reports success. They use the id
                // and obj parameters, the same values the model fields were filled from.
                this.delAllAttachment((Long)customParams.get("id"), (String)customParams.get("obj"));
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功！", "CanFamilyEdit_2", "hr-hom-formplugin"));
                // The parent list is refreshed and the action is sent to it so the removed card
                // disappears.
                this.getView().getParentView().updateView();
                this.getView().sendFormAction(this.getView().getParentView());
            } else {
                this.getView().showErrorNotification((String)result.get("message"));
            }
        }
        // The bill lock taken before the delete prompt is released whether the user chose Yes or
        // not.
        if (HRStringUtils.equals(actionId, BTN_DEL)) {
            //释放锁
            Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(customParams.get("onbrdid"));
            IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdBillId,
                (String) customParams.get("editinfo"));
        }
        // The record's data lock is released after every confirmation callback.
        IHomDataMutexService.getInstance().releaseLock(getView());
    }

    private void delCanExtCardPage() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(customParams.get("candidateid"));
        Long dataId = HRJSONUtils.getLongValOfCustomParam(customParams.get("id"));
        String obj = (String)customParams.get("obj");
        // The existence check runs before locking, so a deleted record only shows a tip and takes
        // no lock.
        if (!checkDataIsExistById(dataId, candidateId, obj)) {
            String errMsg =
                ResManager.loadKDString("此%s不存在或已被删除，请重新刷新界面!", "CanExtShowCardPlugin_0", "hr-hom-formplugin",
                    customParams.get("objname"));
            this.getView().showTipNotification(errMsg);
            return;
        }
        // On lock failure getRequireLock has already released anything it acquired, so returning
        // here leaves no lock behind.
        if (!getRequireLock(dataId)) {
            logger.info("===delCanFamilyPage requireLock fail {}===", dataId);
            return;
        }
        // The locks stay held while the prompt is open and are released in confirmCallBack under
        // the BTN_DEL callback id.
        this.getView()
            .showConfirm(
                ResManager.loadKDString("确认是否删除当前记录？", "CanFamilyEdit_1", "hr-hom-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_DEL, this));
    }

    /**
     * A record counts as existing when the query by id, candidate and object returns at least one
     * row.
     */
    private boolean checkDataIsExistById(Long id, Long candidateId, String obj) {
        DynamicObjectCollection coll =
            IHomToHcfAppService.getInstance().getHisMultiRowEntityById(id, candidateId, obj);
        return !CollectionUtils.isEmpty(coll);
    }

    private void editCanCardPage(OperationStatus operationStatus) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(customParams.get("candidateid"));
        Long id = HRJSONUtils.getLongValOfCustomParam(customParams.get("id"));
        String obj = (String)customParams.get("obj");
        if (!checkDataIsExistById(id, candidateId, obj)) {
            String errMsg =
                ResManager.loadKDString("此%s不存在或已被删除，请重新刷新界面!", "CanExtShowCardPlugin_0", "hr-hom-formplugin",
                    customParams.get("objname"));
            this.getView().showTipNotification(errMsg);
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(operationStatus);
        // Only edit takes locks. When locking fails, the form still opens, but read-only, instead
        // of refusing.
        if (OperationStatus.EDIT.equals(operationStatus) && !getRequireLock(id)) {
            // 加锁失败
            logger.info("cancard require lock fail {} ", id);
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
        Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(customParams.get("onbrdid"));
        formShowParameter.setCustomParam("onbrdid", onbrdBillId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The same editinfo form serves add, edit and view; the status and the id parameter tell
        // them apart.
        formShowParameter.setFormId((String)customParams.get("editinfo"));
        formShowParameter.setCustomParam("candidateid", candidateId);
        formShowParameter.setCustomParam("id", id);
        formShowParameter.setCustomParam("obj", obj);
        formShowParameter.setCustomParam("showcols", customParams.get("showcols"));
        formShowParameter.setCaption((String)customParams.get("objname"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Locks in two steps: first the onboarding bill for the editinfo form, then the record itself,
     * keyed by its id and this view's entity id. If the record lock fails, the bill lock is
     * released, so the method returns false without holding a lock. A null id takes only the bill
     * lock and returns true.
     */
    private boolean getRequireLock(Long id) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 锁住入职登记表，后续有关于登记表的操作，均需要在该表单上添加锁，防止多人处理一份登记单
        Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("onbrdid"));
        boolean flag =
            IOnbrdCommonAppService.getInstance().tryRequireLockWithOnbrdBill(onbrdBillId, this.getView(),
                (String)formShowParameter.getCustomParam("editinfo"));
        if (!flag) {
            logger.info("===editCanFamily requireLock fail {}===", onbrdBillId);
            return false;
        }
        // 加数据锁
        if (id != null) {
            flag =
                IHomDataMutexService.getInstance().requireLock(id.toString(), this.getView().getEntityId(),
                    this.getView(), BTN_EDIT, false, "0");
            if (!flag) {
                IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdBillId,
                    (String)formShowParameter.getCustomParam("editinfo"));
            }
            return flag;
        }
        return true;
    }
}
