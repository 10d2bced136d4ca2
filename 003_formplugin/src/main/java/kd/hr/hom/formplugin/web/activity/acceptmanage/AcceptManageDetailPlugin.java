/*
 * Shows one acceptance item in a detail form and keeps the parent form informed of it. Each entry
 * point rebuilds the item from the "acceptentity" show parameter, fills labels, the pass radio
 * group and a read-only image or attachment panel, then writes the item as JSON into the parent
 * view's page cache under "acceptentity" plus the "index" parameter. afterCreateNewData handles
 * field type 1 (image) and the radio defaults, afterBindData binds files for field type 2, and
 * propertyChanged adds the new pass value with onboarding and collection ids. All three write the
 * same cache key, so the parent keeps whichever version was written last.
 */
package kd.hr.hom.formplugin.web.activity.acceptmanage;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hom.business.domain.service.hcf.IHcfDataDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.entity.AcceptManageEntity;
import kd.hr.hom.common.enums.AcceptManageEnum;

/**
 * 验收明细插件
 */
public class AcceptManageDetailPlugin extends HRDataBaseEdit {
    private static final String IMGLABEL = "imglabel";//图片字段名称标签
    private static final String IMAGEAP = "imageap";//图片附件控件
    private static final String ATTACHLABEL = "attachlabel";//文件标签
    private static final String IMGRECHECKSTAND = "imgrecheckstand";//验收标准
    private static final String ATTACHRECHECKSTAND = "attachrecheckstand";//<验收标准>标签
    private static final String FLEXPANELAP8 = "flexpanelap8";//上传滚动面板
    private static final String FLEXPANELAP81 = "flexpanelap81";//不上传滚动面板
    private static final String IMGRADIOGROUP = "imgradiogroup";//照片默认选值
    private static final String ATTACHRADIOGROUP = "attachradiogroup";//文件默认选值


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String index = formShowParameter.getCustomParam("index").toString();
        // With an empty change set nothing is written and the cached entry stays as before.
        if(e.getChangeSet().length>0) {
            JSONObject acceptEntity = (JSONObject) formShowParameter.getCustomParam("acceptentity");
            Long onbrdId = (Long) formShowParameter.getCustomParam("onboardid");
            Long collectconfighisid = (Long) formShowParameter.getCustomParam("collectconfighisid");
            // The item is rebuilt from the unchanged show parameter each time, so only the pass
            // value, ids and index set below differ from it.
            AcceptManageEntity entity = TypeUtils.castToJavaBean(acceptEntity, AcceptManageEntity.class);
            entity.setIspass(e.getChangeSet()[0].getNewValue().toString());
            entity.setOnbrdId(onbrdId);
            entity.setCollectId(collectconfighisid);
            // A non-numeric index throws NumberFormatException here before anything is cached.
            entity.setIndex(Integer.parseInt(index));
            // For index "2" the key is "acceptentity2".
            this.getView().getParentView().getPageCache().put("acceptentity"+index, JSONObject.toJSONString(entity));
        }
    }


    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // Hides the upload and non-upload panels once the item is already passed or failed.
        setViewVisible();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONObject acceptEntity  = (JSONObject) formShowParameter.getCustomParam("acceptentity");
        AcceptManageEntity entity = TypeUtils.castToJavaBean(acceptEntity, AcceptManageEntity.class);
        String fieldName = entity.getFieldName();
        String fieldKey = entity.getFieldKey();
        String pageKey = entity.getPageKey();
        int fieldType = entity.getFieldType();
        String entityKey = entity.getEntityKey();
        String recheckStand = entity.getFieldRecheckStand();
        String index = formShowParameter.getCustomParam("index").toString();
        String isPass = entity.getIspass();
        long eduId = entity.getEduId();
        // Type 1 hides flexpanelap21 and shows the image in a disabled image control; type 2 only
        // gets its radio default and standard label here, with files bound in afterBindData.
        if(fieldType==1){
            this.getView().setVisible(Boolean.FALSE,"flexpanelap21");
            this.setLabel(fieldName, IMGLABEL);
            this.setRecheckStand(recheckStand, IMGRECHECKSTAND, fieldType);
            this.setIsPass(IMGRADIOGROUP, isPass);
            // The item's eduId is used as the record id for the picture lookup.
            this.getModel().setValue(IMAGEAP, queryImg(pageKey,fieldKey,eduId,entityKey));
            this.getView().setEnable(Boolean.FALSE, IMAGEAP);
        }else if(fieldType==2){
            this.setIsPass(ATTACHRADIOGROUP, isPass);
            this.setRecheckStand(recheckStand,ATTACHRECHECKSTAND, fieldType);
        }
        // String comparison, so only an index of exactly "0" keeps flexpanelap1 visible.
        if(!"0".equals(index)){
            this.getView().setVisible(Boolean.FALSE,"flexpanelap1");
        }
        entity.setIndex(Integer.parseInt(index));
        this.getView().getParentView().getPageCache().put("acceptentity"+index, JSONObject.toJSONString(entity));
    }

    /**
     * Returns a picture value for the record with the given id, or "" when no record or value is
     * found, so the image control is always set to a non-null string.
     */
    private String queryImg(String pageKey, String fieldKey, long id, String entityKey){
        //入职办理的照片
        if(fieldKey.equals("1333291938488558593")){
            // Loads only picturefield of the onboarding bill; a missing bill and an empty picture
            // both give "".
            DynamicObject onbrdInfo = IOnbrdBillDomainService.getInstance().findOnbrdBillById("picturefield", id);
            if(Objects.isNull(onbrdInfo) || HRStringUtils.isEmpty(onbrdInfo.getString("picturefield"))){
                return "";
            }else{
                return onbrdInfo.getString("picturefield");
            }
        }else if(fieldKey.equals("1383497238491310080")){
            QFilter filter = new QFilter("id", "=", id);
            // Reads cardface from the first matching hcf_canbankcard row.
            DynamicObject[] dyos =  IHcfDataDomainService.getInstance().queryHcfAttachedData("hcf_canbankcard", "cardface", new QFilter[]{filter});
            if(dyos!=null&&dyos.length>0){
                return dyos[0].getString("cardface");
            }else{
                return "";
            }
        }else{
            // For any other field, pageKey is the entity to query and entityKey both the selected
            // and the returned property.
            QFilter filter = new QFilter("id", "=", id);
            DynamicObject[] dyos =  IHcfDataDomainService.getInstance().queryHcfAttachedData(pageKey, entityKey, new QFilter[]{filter});
            if(dyos!=null&&dyos.length>0){
                // getString fails when entityKey is not a property of the returned object; that
                // case also yields "".
                try {
                    return dyos[0].getString(entityKey);
                }catch (Exception e){
                    return "";
                }

            }else{
                return "";
            }
        }
    }

    /**
     * 默认验收状态值
     *
     * @param key
     * @param isPass
     */
    private void setIsPass(String key, String isPass) {
        // key is a radio group control; isPass is set as its value, and null is passed on
        // unchanged.
        this.getView().getModel().setValue(key, isPass);
    }

    /**
     * 显示<验收标准>标签
     *
     * @param recheckStand 验收标准
     * @param label
     */
    private void setRecheckStand(String recheckStand, String label,int fieldType) {
        // Only type 2 labels get the localized prefix; type 1 shows the standard text alone.
        String recheckStandName ="";
        if(fieldType==2){
            recheckStandName = ResManager.loadKDString("验收标准：", "ACCEPTMOBILE_17",
                            "hr-hom-formplugin");
        }
        // An empty standard is replaced by a localized placeholder, so the label is never blank.
        if (HRStringUtils.isEmpty(recheckStand)) {
            recheckStand = ResManager.loadKDString("未填写验收标准", "ACCEPTMOBILE_18",
                    "hr-hom-formplugin");
        }
        this.setLabel(recheckStandName+recheckStand, label);
    }

    @Override
    public void afterBindData(EventObject event) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long onbrdId = (Long) formShowParameter.getCustomParam("onboardid");
        JSONObject acceptEntity = (JSONObject) formShowParameter.getCustomParam("acceptentity");
        AcceptManageEntity entity = TypeUtils.castToJavaBean(acceptEntity, AcceptManageEntity.class);
        String fieldName = entity.getFieldName();
        String fieldKey = entity.getFieldKey();
        String pageKey = entity.getPageKey();
        String entityKey = entity.getEntityKey();
        String index = formShowParameter.getCustomParam("index").toString();
        long eduId = entity.getEduId();
        int fieldType = entity.getFieldType();
        if(fieldType==2){
            // flexpanelap2 is hidden for type 2 and the file panel is shown disabled, so files can
            // be viewed but not changed.
            this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
            this.setLabel(fieldName, ATTACHLABEL);
            AttachmentPanel attachAp = this.getControl("attachap");
            this.getView().setEnable(Boolean.FALSE, "attachap");
            // Five field keys map to certificate type numbers looked up through bindEduAttachment;
            // one reads files of the onboarding record from "checkinfopanelap"; every other key
            // reads files of eduId from the panel named by entityKey.
            switch (fieldKey){
                case "1249297648691749896":
                    bindEduAttachment(pageKey,eduId,attachAp,"1010");break;
                case "1249297648691749894":
                    bindEduAttachment(pageKey,eduId,attachAp,"1020");break;
                case "1408187915879632899":
                    bindEduAttachment(pageKey,eduId,attachAp,"1050");break;
                case "1408187915879632900":
                    bindEduAttachment(pageKey,eduId,attachAp,"1030");break;
                case "1408187915879632901":
                    bindEduAttachment(pageKey,eduId,attachAp,"1040");break;
                case "1255756328329169921":
                    List<Map<String, Object>> checkinAttachs = AttachmentServiceHelper.getAttachments(pageKey, onbrdId, "checkinfopanelap");
                    attachAp.bindData(checkinAttachs);break;
                default:
                    List<Map<String, Object>> otherAttachs = AttachmentServiceHelper.getAttachments(pageKey, eduId, entityKey);
                    attachAp.bindData(otherAttachs);break;
            }
        }
        entity.setIndex(Integer.parseInt(index));
        this.getView().getParentView().getPageCache().put("acceptentity"+index, JSONObject.toJSONString(entity));
    }

    private void bindEduAttachment(String pageKey,long eduId,AttachmentPanel attachAp, String certtypeNum) {
        // Finds the certificate of the given education record with the given certificate type id,
        // then binds the files of its "attachmentpanelap" panel.
        IHcfDataDomainService hcfService = IHcfDataDomainService.getInstance();
        // A blank type number filters on id 0; for example "1020" filters on certtype.id = 1020.
        QFilter cerFilter = new QFilter("edu.id", "=", eduId).and("certtype.id", "=", StringUtils.isBlank(certtypeNum) ? 0 : Long.parseLong(certtypeNum));
        DynamicObject[] dys = hcfService.queryHcfAttachedData("hcf_educertificate", "id", new QFilter[]{cerFilter});
        if (dys != null && dys.length > 0) {
            // Only the first matching certificate is used; with no match the panel is left
            // unbound.
            long id = dys[0].getLong("id");
            List<Map<String, Object>> eduAttachs = AttachmentServiceHelper.getAttachments(pageKey, id, "attachmentpanelap");
            attachAp.bindData(eduAttachs);
        }
    }

    private void setLabel(String fieldName, String entityName) {
        // entityName is the control key; the control must be a Label or the cast fails.
        Label imgLabel = this.getControl(entityName);
        imgLabel.setText(fieldName);
    }

    private void setViewVisible(){
        // The acceptstatus parameter is cast to String and compared directly; any other status
        // leaves both panels as they are.
        String acceptStatus = (String)this.getView().getFormShowParameter().getCustomParam("acceptstatus");
        if(acceptStatus.equals(AcceptManageEnum.ACCEPTMANAGEPASS.getStatus())||acceptStatus.equals(AcceptManageEnum.ACCEPTMANAGEUNPASS.getStatus())){
            this.getView().setVisible(Boolean.FALSE, FLEXPANELAP8,FLEXPANELAP81);
        }
    }

}
