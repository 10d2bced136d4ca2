/*
 * Edits one patent record of a job candidate, stored in the hcf_rsmpatinv entity. When the form
 * opens, afterCreateNewData reads the candidate and record ids from the custom parameters and, for
 * an existing record, loads the matching row and its attachments into the view. The
 * "donothing_save" operation is checked first for an already-enrolled candidate and for duplicate
 * rows. After a successful save, the model values are copied into a new entity object, saved with
 * the panel's attachments, and synced to the onboarding bill; then the form closes and the parent
 * refreshes. The page-cache flag "isalreadyclose" tells beforeClosed that this close follows a
 * save, so it skips the unsaved-changes prompt.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.impl.extension.PersonInfoExService;
import kd.hr.hom.business.application.impl.rule.HcfMultiRowCommonValidator;
import kd.hr.hom.business.application.onbrd.IAttachmentAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.service.base.IUploadConfigDomainService;
import kd.hr.hom.business.domain.service.impl.collect.CollectServiceImpl;
import kd.hr.hom.common.constant.MultiEntityImportConstants;
import kd.hr.hom.common.enums.AttachmentTypeEnum;
import kd.hr.hom.common.util.PutValueToModelUtils;
import kd.hr.hom.formplugin.web.base.HomDataBaseEdit;
import kd.sdk.hr.hom.business.personinfo.IRsmpatinvService;

public class RsmpatinvEditPlugin extends HomDataBaseEdit implements UploadListener, AttachmentDownloadListener {

    private static final String BTN_SAVE = "btnsave";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    /**
     * Comma-separated field list used both to query the stored row and to copy its values into the
     * model. It is an instance field and afterCreateNewData may extend or replace it, so it only
     * holds the base list until the form first loads an existing record.
     */
    private String PROPERTIES = "patentname,patentcategoryid,inventor,applicationdate,ptstartdate,ptendingdate,countryid,"
            + "patentnumber,patentstatusid,patenturl,patentdesc";
    private static final String OPKEY_SAVE = "donothing_save";
    private static final Log logger = LogFactory.getLog(RsmpatinvEditPlugin.class);

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 查看状态下隐藏保存按钮，并禁止上传附件
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The status is matched by enum name, ignoring case. In VIEW mode the save button is
        // hidden and the attachment panel disabled, so a viewed record cannot be changed.
        if (HRStringUtils.equalsIgnoreCase(status.name(), "VIEW")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_SAVE});
            this.getView().setEnable(Boolean.FALSE, new String[]{ATTACHMENTPANELAP});
        }

        Long candidateId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("candidateid"));
        // The candidate is set before the id check, so a new record also carries its candidate for
        // the later save and duplicate check.
        this.getView().getModel().setValue("candidate", candidateId);
        Long pkId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("id"));
        // No id parameter means a new record: there is no stored row or attachment to load.
        if (HRObjectUtils.isEmpty(pkId)) {
            return;
        }
        Set<String> exFields = PersonInfoExService.getExFields(this.getView());
        if (!CollectionUtils.isEmpty(exFields)) {
            // Extension fields are appended so they are queried and copied into the model together
            // with the base fields.
            PROPERTIES += "," + String.join(",", exFields);
        }
        Map<String, String> entityFields = new HashMap<>(2);
        HRPluginProxy<IRsmpatinvService> hrPluginProxy = HRPlugInProxyFactory.create(null, IRsmpatinvService.class,
                "kd.sdk.hr.hom.business.personinfo.IRsmpatinvService", null);
        // Each result from the SDK plugins overwrites the whole list rather than appending to it.
        // If several results are returned, the last one wins, and the base and extension fields
        // survive only if that string includes them.
        hrPluginProxy.callReplace(service -> service.getExtProperties()).forEach(fieldStr -> PROPERTIES = fieldStr);
        entityFields.put("hcf_rsmpatinv", PROPERTIES);
        // The query returns the listed hcf_rsmpatinv fields of this candidate, keyed by entity
        // name.
        Map<String, DynamicObjectCollection> map = IHomToHcfAppService.getInstance().getCandidate(candidateId, entityFields, 0L);
        DynamicObjectCollection rsmpatinvCollection = map.get("hcf_rsmpatinv");
        for (DynamicObject obj : rsmpatinvCollection) {
            // pkId is unboxed for this comparison. Only the first row with the same id is copied,
            // using every name currently in PROPERTIES.
            if (obj.getLong("id") == pkId) {
                PutValueToModelUtils.putValueToModel(this.getView(), obj, PROPERTIES.split(","));
                break;
            }
        }
        // Attachments are looked up by the record id and by the attachment type resolved from the
        // RSMPATINV enum id, then shown in the panel.
        List<DynamicObject> list = IHomToHcfAppService.getInstance().queryAttach(pkId,
                IUploadConfigDomainService.getInstance()
                        .getAttachmentType(Long.valueOf(AttachmentTypeEnum.RSMPATINV.getId())));
        IAttachmentAppService.getInstance().bindAttachmentInfo(list, this.getView(), ATTACHMENTPANELAP);

    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // 清除附件页面临时缓存数据
        IPageCache cache = this.getView().getService(IPageCache.class);
        // The key includes the page id, so only this form's temporary attachment cache is cleared.
        cache.remove("TampAttCache" + this.getView().getPageId());
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENTPANELAP);
        // Without this registration the panel would not call remove() when a user deletes an
        // attachment.
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void remove(UploadEvent evt) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long maidId = (Long) formShowParameter.getCustomParam("id");
        Object[] urls = evt.getUrls();
        for (Object url : urls) {
            // Only map-shaped entries carry a "uid"; each one is removed from this record's
            // attachments in hcf_rsmpatinv.
            if (url instanceof LinkedHashMap) {
                AttachmentServiceHelper.remove("hcf_rsmpatinv", maidId, ((LinkedHashMap<String, Object>) url).get("uid"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operation = (FormOperate) args.getSource();
        String opKey = operation.getOperateKey();
        // Only the save operation is validated; other operations pass through unchanged.
        if (HRStringUtils.equals(OPKEY_SAVE, opKey)) {
            // 检验数据有效性,不通过则阻止保存
            validateData(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        if (success && OPKEY_SAVE.equals(afterDoOperationEventArgs.getOperateKey())) {
            // 保存专利信息及附件后关闭页面并刷新父页面
            updateOrSaveRsmpatinvInfo();
            getPageCache().put("isalreadyclose", "1");
            getView().close();
            getView().getParentView().invokeOperation("refresh");
            getView().sendFormAction(getView().getParentView());
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        String isAlreadyClose = getPageCache().get("isalreadyclose");
        // Changed data with no save flag means the user is leaving without saving: the close is
        // cancelled and clickCancelChanged handles the prompt.
        if (getModel().getDataChanged() && HRStringUtils.isEmpty(isAlreadyClose)) {
            beforeClosedEvent.setCancel(true);
            this.clickCancelChanged("cancel");
        } else {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // 查看状态下无需释放入职单锁
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (HRStringUtils.equalsIgnoreCase(status.name(), "VIEW")) {
                return;
            }

            Long onbrdId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("onbrdid"));
            // The onboarding-bill lock is released under the name "hom_rsmpatinv_view". A failure
            // is only logged and the close still goes ahead.
            boolean flag = IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdId, "hom_rsmpatinv_view");
            if (!flag) {
                logger.info("release DataMutex fail {}", onbrdId);
            }
        }

    }

    private void validateData(BeforeDoOperationEventArgs args) {
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        // If the candidate is already enrolled, the service shows its own tip, so the save is
        // cancelled without a further message.
        if (IOnbrdCommonAppService.getInstance().isEnrolledWithTip(this.getView(), onbrdId)) {
            args.setCancel(true);
            return;
        }
        DynamicObject rsmpatinvInfo = this.getModel().getDataEntity();
        String errMsg = "";
        // A duplicate row blocks the save with an error notification.
        if (this.judgeIfDuplicate(rsmpatinvInfo)) {
            errMsg = ResManager.loadKDString("此专利信息数据已存在，请勿重复添加", "RsmpatinvEditPlugin_0", "hr-hom-formplugin");
            cancelDoOperation(errMsg, args);
        }
    }

    /**
     * 新增/编辑时，判断是否已有相同数据
     *
     * @param rsmpatinvInfo 当前候选人专利信息
     * @return 已存在相同数据时返回true
     */
    private boolean judgeIfDuplicate(DynamicObject rsmpatinvInfo) {
        // Compares the unique key built from the UNIQUE_FIELD_RSMPATINV fields of the form entity
        // against every stored row of the same candidate. For example, when editing record 5 whose
        // key matches only its own stored row, that row is skipped and the result is false; a new
        // record with the same key as row 5 returns true.
        Long pkId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        HcfMultiRowCommonValidator validatorService = new HcfMultiRowCommonValidator();
        String currentUniqueKey = validatorService.getUniqueKey(rsmpatinvInfo, MultiEntityImportConstants.UNIQUE_FIELD_RSMPATINV);
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidateid"));
        DynamicObjectCollection rsmpatinvInfos = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, "hcf_rsmpatinv");
        for (DynamicObject rsmpatinvInfoDB : rsmpatinvInfos
                ) {
            // 如果是修改，与自己的数据不做比较
            if ((!HRObjectUtils.isEmpty(pkId)) && (rsmpatinvInfoDB.getLong("id") == pkId)) {
                continue;
            }
            String uniqueKey = validatorService.getUniqueKey(rsmpatinvInfoDB, MultiEntityImportConstants.UNIQUE_FIELD_RSMPATINV);
            if (HRStringUtils.equals(currentUniqueKey, uniqueKey)) {
                return true;
            }
        }
        return false;
    }

    private void cancelDoOperation(String errMsg, BeforeDoOperationEventArgs args) {
        getView().showErrorNotification(errMsg);
        args.setCancel(true);
    }

    private void updateOrSaveRsmpatinvInfo() {
        DynamicObject rsmpatinvInfo = new DynamicObject(MetadataServiceHelper.getDataEntityType("hcf_rsmpatinv"));
        Long id = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        // A new record gets a fresh id from the ORM. The same id is then used for the entity row
        // and for its attachments, so the two stay linked.
        id = (Long) Optional.ofNullable(id).orElseGet(() -> ORM.create().genLongId("hcf_rsmpatinv"));
        rsmpatinvInfo.set("id", id);
        rsmpatinvInfo.set("candidate", this.getView().getModel().getValue("candidate"));
        IDataModel dataModel = this.getModel();
        rsmpatinvInfo.set("patentname", dataModel.getValue("patentname"));
        rsmpatinvInfo.set("patentcategoryid", dataModel.getValue("patentcategoryid"));
        rsmpatinvInfo.set("inventor", dataModel.getValue("inventor"));
        rsmpatinvInfo.set("applicationdate", dataModel.getValue("applicationdate"));
        rsmpatinvInfo.set("ptstartdate", dataModel.getValue("ptstartdate"));
        rsmpatinvInfo.set("ptendingdate", dataModel.getValue("ptendingdate"));
        rsmpatinvInfo.set("countryid", dataModel.getValue("countryid"));
        rsmpatinvInfo.set("patentnumber", dataModel.getValue("patentnumber"));
        rsmpatinvInfo.set("patentstatusid", dataModel.getValue("patentstatusid"));
        rsmpatinvInfo.set("patenturl", dataModel.getValue("patenturl"));
        rsmpatinvInfo.set("patentdesc", dataModel.getValue("patentdesc"));
        // Extension-field values from the view are written onto the entity, in addition to the
        // fixed fields above.
        PersonInfoExService.setExFieldValue(getView(), rsmpatinvInfo);

        // 构建sdk插件
        HRPluginProxy<IRsmpatinvService> hrPluginProxy = HRPlugInProxyFactory.create(null, IRsmpatinvService.class,
                "kd.sdk.hr.hom.business.personinfo.IRsmpatinvService", null);
        // SDK plugins may change the entity using the data model before it is saved. The lambda
        // returns null because only that side effect is needed.
        hrPluginProxy.callReplace(service -> {
            service.setDataModel(rsmpatinvInfo, dataModel);
            return null;
        });

        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.add(rsmpatinvInfo);
        Map<Long, DynamicObjectCollection> entities = Maps.newHashMapWithExpectedSize(1);
        // The single-row collection is keyed by the id of the candidate reference that was set
        // from the model above.
        entities.put(rsmpatinvInfo.getLong("candidate.id"), collection);
        IHomToHcfAppService.getInstance().saveMultiRowEntityWithoutDelete(entities, "hcf_rsmpatinv");
        AttachmentPanel attachmentpanelap = this.getView().getControl(ATTACHMENTPANELAP);
        List<Map<String, Object>> attachmentData = attachmentpanelap.getAttachmentData();
        // The attachments now in the panel are saved to the hcf side under the record id and the
        // RSMPATINV attachment type.
        IAttachmentAppService.getInstance().saveAttachmentToHcf(attachmentData, id, AttachmentTypeEnum.RSMPATINV.getId());

        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        // Runs only after the entity and its attachments are saved, so the onboarding bill is
        // synced with the new data.
        new CollectServiceImpl().syncSubmitPro(onbrdId);
    }
}
