/*
 * Backs one certificate card in a candidate's certificate list. afterCreateNewData fills the model
 * from the custom parameters through CertificatePageServiceImpl and shows either the edit/delete
 * panel or the view panel, depending on enrollment. beforeDoOperation refuses edit and delete once
 * the bill is enrolled. Edit locks the onboarding bill and opens hom_cancreinfo_edit in edit or
 * view mode according to permission. Delete refuses the candidate's only certificate and the major
 * certificate; otherwise it asks for confirmation, and confirmCallBack locks the bill again,
 * deletes the hcf_cancre row and then releases the lock.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.impl.page.CertificatePageServiceImpl;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.hcf.IHcfDataDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;

/**
 * @description 证件信息子页面的编辑页面
 */
public class CertificateSubEdit extends HRDynamicFormBasePlugin {
    private static final Log logger = LogFactory.getLog(CertificateSubEdit.class);

    /**
     * The operation keys the card's buttons send; beforeDoOperation branches on them.
     */
    private static final String OPKEY_EDIT = "donothing_edit";
    private static final String OPKEY_DELETE = "donothing_delete";
    private static final String OPKEY_VIEWNUMBER = "donothing_viewnumber";
    private static final String DONOTHING_VIEW = "donothing_view";

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParamsmap = showParameter.getCustomParams();

        new CertificatePageServiceImpl().setValueWithParamsMap(this.getView(), customParamsmap);

        // 已入职时隐藏编辑删除按钮，否则隐藏查看按钮
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(customParamsmap.get("onbrdid"));
        // Enrolled bills hide the edit/delete panel; others hide the view panel.
        boolean isEnrolled = IOnbrdBillDomainService.getInstance().isEnrolled(onbrdId);
        if (isEnrolled) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"editanddeleteap"});
        } else {
            this.getView().setVisible(Boolean.FALSE,new String[]{"viewap"});
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        IOnbrdCommonAppService onbrdCommonAppService = IOnbrdCommonAppService.getInstance();
        Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));

        // Edit and delete are cancelled once the bill is enrolled; view and viewnumber are still
        // allowed.
        if ((HRStringUtils.equals(OPKEY_EDIT,opKey) || HRStringUtils.equals(OPKEY_DELETE,opKey)) &&
                IOnbrdCommonAppService.getInstance().isEnrolledWithTip(getView(), onbrdBillId)) {
            args.setCancel(true);
            return;
        }
        if (HRStringUtils.equals(OPKEY_EDIT,opKey)) {
            // 通过onbrdbillid加锁
            boolean flag = onbrdCommonAppService.tryRequireLockWithOnbrdBill(onbrdBillId, this.getView(), "hom_cancreinfo_view");
            // A failed bill lock does not cancel the click; the certificate is opened read-only
            // instead.
            if (!flag) {
                logger.info("===editCertificate requireLock fail {}===",onbrdBillId);
                editCertificate(OperationStatus.VIEW);
                return;
            }
            // 有编辑或者编辑证件信息权限，才能进行编辑 否则显示查看页面
            if (IOnbrdCommonAppService.getInstance().checkPermission("hom_cancreinfo_view", "4715a0df000000ac") ||
                    IOnbrdCommonAppService.getInstance().checkPermission("hom_cancreshow", "4715a0df000000ac")) {
                editCertificate(OperationStatus.EDIT);
            } else {
                editCertificate(OperationStatus.VIEW);
            }
            return;
        } else if (HRStringUtils.equals(OPKEY_DELETE,opKey)) {
            // The candidate parameter must be present and numeric, since it is parsed with
            // parseLong.
            Object candidate = this.getView().getFormShowParameter().getCustomParams().get("candidate");
            Long candidateId = Long.parseLong(candidate.toString());
            // 查询当前候选人下对应的所有多条记录单据
            Map<Long, DynamicObjectCollection> map = ServiceFactory.getService(IHcfDataDomainService.class).queryMultiRowEntity(
                    Collections.singleton(candidateId), "hcf_cancre", "id,candidate");
            DynamicObjectCollection dynamicObjectCollection = map.get(candidateId);
            // A candidate with exactly one certificate cannot lose it, so the operation is
            // cancelled with a tip.
            if (dynamicObjectCollection.size() == 1) {
                // 单条记录不删除
                String remark = ResManager.loadKDString("证件为必填项，无法删除", "AbstractCollectDynViewPlugin_14",
                        "hr-hom-formplugin", new Object[0]);
                getView().showTipNotification(remark);
                args.setCancel(true);
                return;
            } else {
                // 多条记录在确定按钮删除
                String msg = ResManager.loadKDString("请再次确认删除此条证件信息内容！", "CertificateSubEdit_0",
                        "hr-hom-formplugin", new Object[0]);
                // The major flag comes from this card's own model, which afterCreateNewData
                // filled.
                Boolean isMajora = this.getModel().getDataEntity().getBoolean("ismajora");
                if (isMajora) {
                    msg = ResManager.loadKDString("主证件无法删除", "CertificateSubEdit_1",
                            "hr-hom-formplugin", new Object[0]);
                    getView().showTipNotification(msg);
                    args.setCancel(true);
                    return;
                } else {
                    // The callback id OPKEY_DELETE is what confirmCallBack checks before deleting.
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(OPKEY_DELETE);
                    this.getView().showConfirm(msg, MessageBoxOptions.YesNo, confirmCallBackListener);
                }
            }
        } else if (HRStringUtils.equals(OPKEY_VIEWNUMBER,opKey)) {
            // This key is only logged here.
            logger.info("beforeDoOperation donothing_viewnumber");
        } else if (HRStringUtils.equals(DONOTHING_VIEW, opKey)) {
            editCertificate(OperationStatus.VIEW);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // Only a Yes answer to the delete prompt leads to a delete; any other answer or callback
        // does nothing.
        if(HRStringUtils.equals(OPKEY_DELETE,callBackId) && messageBoxClosedEvent.getResult().getValue() == (MessageBoxResult.Yes.getValue())){
            // 删除证件信息数据 通过onbrdbillid加锁
            IOnbrdCommonAppService onbrdCommonAppService = IOnbrdCommonAppService.getInstance();
            Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
            boolean flag = onbrdCommonAppService.tryRequireLockWithOnbrdBill(onbrdBillId, this.getView(), "hom_cancreinfo_view");
            if (!flag) {
                logger.info("===deleteCertificate requireLock fail {}===",onbrdBillId);
                return;
            }
            // The finally block releases the bill lock even if deleteCertificate throws.
            try {
                deleteCertificate();
            } finally {
                // 释放编辑查看页面锁
                onbrdCommonAppService.releaseLockWithOnbrdBill(onbrdBillId, "hom_cancreinfo_view");
            }
        }
    }

    /**
     * Opens the certificate editor modally with access rights already granted. Candidate and
     * onbrdid are passed as strings; when the close callback "hcf_cancre" fires, control returns
     * to this plugin.
     */
    private void editCertificate(OperationStatus operationStatus){
        String pkId = (String) this.getView().getFormShowParameter().getCustomParam("id");
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidate"));
        Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(operationStatus);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setHasRight(true);
        formShowParameter.setFormId("hom_cancreinfo_edit");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "hcf_cancre"));
        formShowParameter.setCustomParam("id", pkId);
        formShowParameter.setCustomParam("candidate", candidateId.toString());
        formShowParameter.setCustomParam("onbrdid", onbrdBillId.toString());

        // The certificate type's id and number are forwarded only when a type is set on the card.
        DynamicObject credentialsType = this.getView().getModel().getDataEntity().getDynamicObject("credentialstype");
        if(!HRObjectUtils.isEmpty(credentialsType)) {
            formShowParameter.setCustomParam("credentialstype.id", credentialsType.getString("id"));
            formShowParameter.setCustomParam("credentialstype.number", credentialsType.getString("number"));
        }

        formShowParameter.setCaption(ResManager.loadKDString("证件信息", "CertificateShowEdit_0",
                "hr-hom-formplugin", new Object[0]));

        this.getView().showForm(formShowParameter);
    }

    /**
     * A KDException from getById counts as "record missing" and ends with an error message before
     * any delete is tried.
     */
    private void deleteCertificate(){
        Long pkId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));

        try{
            // 查询校验
            IHomToHcfAppService.getInstance().getById(pkId, "hcf_cancre");
        }catch (KDException e){
            String errMsg = ResManager.loadKDString("此证件信息不存在或已被删除，请重新刷新界面", "CertificateSubEdit_2",
                    "hr-hom-formplugin", new Object[0]);
            this.getView().showErrorNotification(errMsg);
            return;
        }

        // key=success then message
        Map<String,Object> result = IHomToHcfAppService.getInstance().deleteById(pkId, "hcf_cancre");
        // The success value is read through toString, so a Boolean or a "true" string both work.
        Boolean isSuccess = Boolean.valueOf(result.get("success").toString());

        if (isSuccess) {
            //刷新上级界面
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        } else {
            String message = String.valueOf(result.get("message"));
            this.getView().showErrorNotification(message);
        }
    }


}
