/*
 * Displays one candidate bank card and sends the edit, view and delete buttons either to the bank
 * card edit form or to a deletion. On open it fills labels and the account from the caller's
 * custom parameters and lets an SDK extension adjust the model. It then shows either the
 * edit/delete panel or the view panel, depending on whether the onboarding bill is enrolled.
 * Editing and deleting first re-check that the card still exists and try to take the onboarding
 * bill lock. For a delete, the card id sits in the page cache between the confirm prompt and
 * confirmCallBack, which deletes the record, refreshes the parent and releases the locks.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.service.common.IHomDataMutexService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.formplugin.common.ApBuildUtils;
import kd.hr.hom.formplugin.web.base.HcfDataBaseEdit;
import kd.sdk.hr.hom.business.personinfo.IBankCardService;

public class BankCardShowPlugin extends HcfDataBaseEdit {
    private static final Log LOGGER = LogFactory.getLog(CanFamilyEditPlugin.class);
    private static final String BTN_EDIT = "btn_edit";
    private static final String BTN_DEL = "btn_del";
    private static final String BTN_VIEW = "btn_view";
    private static final String EDITANDDELETEAP = "editanddeleteap";
    private static final String VIEWAP = "viewap";

    public BankCardShowPlugin() {
    }

    /**
     * Every value comes from the custom parameters passed by the opening form: bankdeposit and
     * name go to labels, and account goes into the model. The SDK extension runs between these
     * steps, so it sees the account already set and receives the same parameter map.
     */
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParamsmap = showParameter.getCustomParams();
        ApBuildUtils.setLabelData(this.getView(), "bankdeposit", (String)customParamsmap.get("bankdeposit"));
        this.getView().getModel().setValue("account", customParamsmap.get("account"));
        HRPluginProxy<IBankCardService> hrPluginProxySdk = HRPlugInProxyFactory.create(null, IBankCardService.class, "kd.sdk.hr.hom.business.personinfo.IBankCardService", null);
        hrPluginProxySdk.callReplace((service) -> {
            service.setViewModel(this.getView().getModel(), customParamsmap);
            return null;
        });
        ApBuildUtils.setLabelData(this.getView(), "name", (String)customParamsmap.get("name"));
        this.isEnrolled(customParamsmap.get("onbrdid"));
    }

    /**
     * Acts only when an operation result exists and succeeded, and the operate key picks the
     * action. Example: for btn_edit, a user holding the permission item on neither
     * hom_bankcard_show nor hom_bankcard_view gets the edit form read-only.
     */
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!HRObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess()) {
            FormOperate operate = (FormOperate)args.getSource();
            if ("btn_edit".equals(operate.getOperateKey())) {
                // A grant on either form is enough to ask for EDIT; editBankPage can still fall
                // back to VIEW if the lock is not obtained.
                if (IOnbrdCommonAppService.getInstance().checkPermission("hom_bankcard_show", "4715a0df000000ac") || IOnbrdCommonAppService.getInstance().checkPermission("hom_bankcard_view", "4715a0df000000ac")) {
                    this.editBankPage(OperationStatus.EDIT);
                } else {
                    this.editBankPage(OperationStatus.VIEW);
                }
            }

            if ("btn_del".equals(operate.getOperateKey())) {
                this.delBankPage(this.getView().getFormShowParameter().getCustomParam("id").toString());
            }

            if ("btn_view".equals(operate.getOperateKey())) {
                this.editBankPage(OperationStatus.VIEW);
            }
        }

    }

    /**
     * Only a Long onboarding id is checked; any other value leaves both button panels visible. An
     * enrolled bill hides the edit/delete panel so only viewing remains; otherwise the view panel
     * is hidden.
     */
    private void isEnrolled(Object onbrd) {
        if (onbrd instanceof Long) {
            boolean isEnroll = IOnbrdBillDomainService.getInstance().isEnrolled((Long)onbrd);
            if (isEnroll) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"editanddeleteap"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"viewap"});
            }
        }

    }

    /**
     * Handles the answer to the delete prompt raised by delBankPage. The delete runs only for the
     * btn_del callback answered Yes, using the id cached under canBankId. After a Yes the
     * onboarding bill lock is released whatever the delete result, and the data mutex lock on this
     * view is released for every callback.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
        if (HRStringUtils.equals(actionId, "btn_del") && MessageBoxResult.Yes == resultValue) {
            IPageCache pageCache = this.getView().getService(IPageCache.class);
            String conBankId = pageCache.get("canBankId");
            // Deletes from hcf_canbankcard without keeping history; the returned map carries
            // success and, on failure, the message shown to the user.
            Map<String, Object> result = IHomToHcfAppService.getInstance().deleteByIdNoHis(Long.valueOf(conBankId), "hcf_canbankcard");
            Boolean success = (Boolean)result.get("success");
            if (success) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功！", "CanFamilyEdit_2", "hr-hom-formplugin", new Object[0]));
                this.getView().getParentView().updateView();
                this.getView().sendFormAction(this.getView().getParentView());
            } else {
                this.getView().showErrorNotification((String)result.get("message"));
            }

            Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
            IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdBillId, "hom_bankcard_edit");
        }

        IHomDataMutexService.getInstance().releaseLock(this.getView());
    }

    /**
     * Deletion takes two steps: this method confirms the card exists for the candidate, takes the
     * lock and asks the user, and confirmCallBack performs the delete. If the lock is not obtained
     * it only logs and returns without prompting.
     */
    private void delBankPage(String id) {
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidateid"));
        if (this.checkDataIsExistById(Long.valueOf(id), candidateId)) {
            if (!this.getRequireLock()) {
                LOGGER.info("===delBankPage requireLock fail {}===", id);
            } else {
                this.getView().showConfirm(ResManager.loadKDString("确认是否删除当前记录？", "CanFamilyEdit_1", "hr-hom-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_del", this));
                IPageCache pageCache = this.getView().getService(IPageCache.class);
                // The id goes into the page cache because confirmCallBack runs on the user's later
                // answer and reads it from there.
                pageCache.put("canBankId", id);
            }
        } else {
            String errMsg = ResManager.loadKDString("此银行卡信息不存在或已被删除，请重新刷新界面!", "Bankcard_1", "hr-hom-formplugin", new Object[0]);
            this.getView().showTipNotification(errMsg);
        }

    }

    /**
     * True when the history query for this id and candidate returns at least one row.
     */
    private boolean checkDataIsExistById(Long id, Long candidateId) {
        DynamicObjectCollection coll = IHomToHcfAppService.getInstance().getHisMultiRowEntityById(id, candidateId, "hcf_canbankcard");
        return !CollectionUtils.isEmpty(coll);
    }

    /**
     * Opens hom_bankcard_edit as a modal, passing onbrdid, candidateid, id and a hom_bankcard_show
     * marker. The record is re-checked first because it may have been deleted since this form was
     * shown. A requested EDIT that cannot get the lock is downgraded to VIEW, so the form still
     * opens, read-only.
     */
    private void editBankPage(OperationStatus operationStatus) {
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidateid"));
        Long id = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        if (this.checkDataIsExistById(id, candidateId)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setStatus(operationStatus);
            if (HRStringUtils.equals(OperationStatus.EDIT.name(), operationStatus.name()) && !this.getRequireLock()) {
                LOGGER.info("canBank require lock fail {} ", id);
                formShowParameter.setStatus(OperationStatus.VIEW);
            }

            Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
            formShowParameter.setCustomParam("onbrdid", onbrdBillId);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("hom_bankcard_edit");
            formShowParameter.setCustomParam("candidateid", candidateId);
            formShowParameter.setCustomParam("id", id);
            formShowParameter.setCustomParam("hom_bankcard_show", "hom_bankcard_show");
            formShowParameter.setCaption(ResManager.loadKDString("银行卡信息", "Bankcard_0", "hr-hom-formplugin", new Object[0]));
            this.getView().showForm(formShowParameter);
        } else {
            String errMsg = ResManager.loadKDString("此银行卡信息不存在或已被删除，请重新刷新界面!", "Bankcard_1", "hr-hom-formplugin", new Object[0]);
            this.getView().showTipNotification(errMsg);
        }

    }

    /**
     * Tries to lock the onboarding bill under the hom_bankcard_edit key for this view; edit and
     * delete both go through here and so use the same lock. A false result is logged and returned
     * to the caller.
     */
    private boolean getRequireLock() {
        Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        boolean flag = IOnbrdCommonAppService.getInstance().tryRequireLockWithOnbrdBill(onbrdBillId, this.getView(), "hom_bankcard_edit");
        if (!flag) {
            LOGGER.info("===editBank requireLock fail {}===", onbrdBillId);
        }

        return flag;
    }
}
