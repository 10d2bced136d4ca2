/*
 * Shows one emergency contact card from the values in the form's custom parameters, and turns its
 * edit, delete and view buttons into actions on the hcf_cancontact record. afterCreateNewData
 * fills the model, hands it to the ICancontactService extension, and hides either the edit/delete
 * panel or the view panel depending on whether the onboarding bill is enrolled. Edit and view open
 * hom_emergencycontact_edit as a modal form. Delete asks for confirmation and keeps the record id
 * in the page cache for confirmCallBack. Before acting, edit and delete check that the record
 * still exists, then take a coarse lock on the onboarding bill and a fine lock on the record id.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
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
import kd.hr.hom.formplugin.web.base.HcfDataBaseEdit;
import kd.sdk.hr.hom.business.personinfo.ICancontactService;

public class CancontactShowPlugin extends HcfDataBaseEdit {

    private static Log logger=LogFactory.getLog(CancontactShowPlugin.class);

    private static final String KEY_EMRGCONTACTITLE= "emrgcontactitle";
    private static final String BTN_EDIT="btn_edit";
    /**
     * BTN_DEL is both an operation key and the callback id of the delete confirmation, so
     * confirmCallBack matches on the same constant.
     */
    private static final String BTN_DEL ="btn_del";

    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The same localized caption serves as the card title prefix below and as the caption of
        // the edit form.
        String msg= ResManager.loadKDString("紧急联系人","CanContactEdit_0","hr-hom-formplugin",new Object[0]);

        Map<String,Object> customParamsmap =showParameter.getCustomParams();
        IDataModel dataModel =this.getView().getModel();

        // 紧急联系人姓名+与本人关系，eg.张三（父子）
        String emrgRelation = (String) customParamsmap.get("emrgrelation");
        // With an empty relation only the name is shown; otherwise name "A" and relation "B" give
        // "A(B)".
        if(HRStringUtils.isEmpty(emrgRelation))
            dataModel.setValue("emrgname",customParamsmap.get("emrgname"));
        else
            dataModel.setValue("emrgname",customParamsmap.get("emrgname") +"(" + emrgRelation + ")");

        dataModel.setValue("emrgphone",customParamsmap.get("emrgphone"));
        dataModel.setValue("country",customParamsmap.get("country"));
        // The title is the caption followed by the index parameter, so index 2 yields the caption
        // with "2" appended.
        dataModel.setValue(KEY_EMRGCONTACTITLE,msg+customParamsmap.get("index"));

        // The model and the same custom parameters go to the ICancontactService extension after
        // the built-in values are set, so it can overwrite them. The lambda returns null because
        // no result is used.
        HRPluginProxy<ICancontactService> hrPluginProxy = HRPlugInProxyFactory.create(null,
                ICancontactService.class, "kd.sdk.hr.hom.business.personinfo.ICancontactService", null);
        hrPluginProxy.callReplace(service -> {
            service.setViewModel(this.getModel(),customParamsmap);
            return null;
        });

        isEnrolled(customParamsmap.get("onbrdid"));
    }

    /**
     * Acts only when onbrdid arrives as a Long; any other type leaves both button panels visible.
     */
    private void isEnrolled(Object onbrd) {
        if(onbrd instanceof Long){
            boolean isEnroll =  IOnbrdBillDomainService.getInstance().isEnrolled((Long) onbrd);
            if (isEnroll) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"editanddeleteap"});
            } else {
                this.getView().setVisible(Boolean.FALSE,new String[]{"viewap"});
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // A missing or failed operation result returns before super is called, so no button action
        // or base handling runs for it.
        if(HRObjectUtils.isEmpty(args.getOperationResult())
           || !args.getOperationResult().isSuccess())
           return;

        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        // With the edit permission the editor opens in EDIT; otherwise the same form opens
        // read-only.
        if(BTN_EDIT.equals(operate.getOperateKey())) {
            // 添加编辑明细权限
            boolean checkPermission = IOnbrdCommonAppService.getInstance()
                    .checkPermission("hom_emergencycontact_show", "4715a0df000000ac");
            if (checkPermission) {
                editCanContactPage(OperationStatus.EDIT);
            } else {
                editCanContactPage(OperationStatus.VIEW);
            }
        }
        if(BTN_DEL.equals(operate.getOperateKey())){
            // The id parameter is turned into a string here and parsed back to Long inside
            // delCanContactPage.
            delCanContactPage(this.getView().getFormShowParameter().getCustomParam("id").toString());
        }
        if("btn_view".equals(operate.getOperateKey())){
            editCanContactPage(OperationStatus.VIEW);
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult resultValue = messageBoxClosedEvent.getResult();

        // The delete runs only for a Yes answer to the delete prompt. It uses the id that
        // delCanContactPage put in the page cache, because this callback arrives on a later
        // request.
        if(HRStringUtils.equals(actionId,BTN_DEL)&&MessageBoxResult.Yes==resultValue){
            IPageCache pageCache = this.getView().getService(IPageCache.class);
            String conContactId = pageCache.get("conContactId");
            Map<String,Object> result = IHomToHcfAppService.getInstance()
                    .deleteById(Long.valueOf(conContactId), "hcf_cancontact");
            Boolean success = (Boolean) result.get("success");
            if (success) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功！",
                        "CanContactEdit_2", "hr-hom-formplugin", new Object[0]));
                // The parent is refreshed and its action sent so the removed card disappears from
                // the list the user sees.
                this.getView().getParentView().updateView();
                this.getView().sendFormAction(this.getView().getParentView());
            }else {
                this.getView().showErrorNotification((String) result.get("message"));
            }
        }
        // delCanContactPage took the bill lock before showing the prompt, so the lock is released
        // whatever the answer was.
        if (HRStringUtils.equals(actionId, BTN_DEL)) {
            // 释放锁
            Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(
                    this.getView().getFormShowParameter().getCustomParam("onbrdid"));
            IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdBillId, "hom_emergencycontact_edit");
        }
        // The fine record lock is released on every confirm callback, not only for deletes.
        IHomDataMutexService.getInstance().releaseLock(this.getView());
    }
    /**
     * Steps run in order: existence check, lock, confirmation prompt, then the id is cached. A
     * missing record or a failed lock stops before any prompt appears.
     */
    private void delCanContactPage(String id) {
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidateid"));
        boolean dataIsExistById = checkDataIsExistById(Long.valueOf(id),candidateId);

        if(!dataIsExistById){
            String errMsg= ResManager.loadKDString("此紧急联系人不存在或已被删除，请重新刷新界面!","CanContactEdit_4","hr-hom-formplugin",new Object[0]);
            this.getView().showTipNotification(errMsg);
            return;
        }
        if(!getRequireLock(Long.valueOf(id))){
            logger.info("===delCanContactPage requireLock fail {}===",id);
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("确认是否删除当前记录？","CanContactEdit_1","hr-hom-formplugin",new Object[0]),
                MessageBoxOptions.OKCancel,new ConfirmCallBackListener(BTN_DEL,this));
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        pageCache.put("conContactId",id);

    }

    /**
     * Opens the contact editor in the requested status after confirming the record exists for this
     * candidate.
     */
    private void editCanContactPage(OperationStatus operationStatus) {

        Long candidateId =HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidateid"));
        Long id = (Long)this.getView().getFormShowParameter().getCustomParam("id");
        FormShowParameter formShowParameter=new FormShowParameter();
        formShowParameter.setStatus(operationStatus);
        boolean dataIsExistById = checkDataIsExistById(id,candidateId);

        if(!dataIsExistById){
            String errMsg= ResManager.loadKDString("此紧急联系人不存在或已被删除，请重新刷新界面!","CanContactEdit_4","hr-hom-formplugin",new Object[0]);
            this.getView().showTipNotification(errMsg);
            return;
        }
        // 编辑态下申请锁
        if (HRStringUtils.equals(OperationStatus.EDIT.name(),operationStatus.name())&&!getRequireLock(id)) {
            logger.info("===editCanContactPage requireLock fail === ",id);
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
        Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(
                this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        formShowParameter.setCustomParam("onbrdid",onbrdBillId);

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The editor receives candidateid, id and onbrdid so it can load and lock the same record.
        formShowParameter.setFormId("hom_emergencycontact_edit");
        formShowParameter.setCustomParam("candidateid",candidateId);
        formShowParameter.setCustomParam("id", id);
        formShowParameter.setCustomParam("hom_emergencycontact_show","hom_emergencycontact_show");
        formShowParameter.setCaption(ResManager.loadKDString("紧急联系人",
                "CanContactEdit_0",
                "hr-hom-formplugin",new Object[0]));

        this.getView().showForm(formShowParameter);
    }
    // 页面是否存在该数据
    private boolean checkDataIsExistById(Long id,Long candidateId) {
        DynamicObjectCollection coll= IHomToHcfAppService.getInstance()
                .getHisMultiRowEntityById(id, candidateId, "hcf_cancontact");

        return !CollectionUtils.isEmpty(coll);
    }

    /**
     * Takes the bill lock first and the record lock second. If the record lock fails, the bill
     * lock is released again, so a false result leaves neither lock held. A null id takes only the
     * bill lock.
     */
    private boolean getRequireLock(Long id) {
        // 用onbrdbillid 申请粗粒度的锁
        Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        boolean flag = IOnbrdCommonAppService.getInstance().tryRequireLockWithOnbrdBill(onbrdBillId, this.getView(), "hom_emergencycontact_edit");
        if (!flag) {
            logger.info("===editCanContact requireLock fail {}===",onbrdBillId);
            return false;
        }
        if(id !=null){
            // 再用id申请细粒度锁
            flag = IHomDataMutexService.getInstance()
                    .requireLock(id.toString(), "hom_emergencycontact_show", this.getView(), BTN_EDIT, false, "0");
            if (!flag) {
                IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdBillId, "hom_emergencycontact_edit");
            }
            return flag;
        }
        else
            return true;
    }
}
