/*
 * Base form plugin for dynamically built info-group collection views, where each info group is
 * shown as a tab page with its own fields, attachments and per-group edit/save/cancel buttons.
 * beforeClick stores the clicked button key in the page cache, and afterDoOperation reads it back
 * after a successful operation and dispatches by operate key to add, edit, delete, save-single or
 * edit-single handling. propertyChanged records changed field ids under "changeFieldList", runs
 * dependent visibility logic and starts OCR, and clickCancel later reads that list to decide
 * whether to confirm discarding edits. Configuration, group and row data arrive as the "config",
 * "param" and "data" custom parameters of the form show parameter, and most cross-request state
 * lives in the page cache as JSON or comma-joined strings.
 */
package kd.hr.hom.formplugin.web.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hom.business.application.cvp.IHomToCvpAppService;
import kd.hr.hom.business.application.utils.CertificateFieldUtils;
import kd.hr.hom.business.domain.repository.HcfRepository;
import kd.hr.hom.business.domain.repository.common.HomConfigRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.collect.DynamicFiledViewServiceFactory;
import kd.hr.hom.business.domain.service.collect.ICollectGroupStatusService;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.business.domain.service.collect.ICollectValidateService;
import kd.hr.hom.business.domain.service.collect.ISyncCollectFromHcf;
import kd.hr.hom.business.domain.service.collect.ISyncCollectToHcf;
import kd.hr.hom.business.domain.service.hcf.IHcfDataDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.constant.CollectConfigConstant;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.hr.hom.common.entity.CertificateField;
import kd.hr.hom.common.entity.DynViewParamEntity;
import kd.hr.hom.common.entity.ImageCacheEntity;
import kd.hr.hom.common.entity.InfoGroupAttachEntity;
import kd.hr.hom.common.entity.InfoGroupCertEntity;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.hr.hom.common.entity.ocr.CertificateOfDegreeResult;
import kd.hr.hom.common.entity.ocr.CertificateOfResignationResult;
import kd.hr.hom.common.entity.ocr.DiplomaResult;
import kd.hr.hom.common.entity.ocr.OcrBankCardResult;
import kd.hr.hom.common.entity.ocr.OcrIdCardResult;
import kd.hr.hom.common.enums.InfoGroupCertTypeEnum;
import kd.hr.hom.common.enums.InfoGroupEnum;
import kd.hr.hom.common.enums.InfoGroupFieldTypeEnum;
import kd.hr.hom.formplugin.common.CustomStyleUtils;
import kd.hr.hom.formplugin.common.OcrToBusinessUtils;
import kd.sdk.hr.hom.common.InfoGroupEntity;
import kd.sdk.hr.hom.common.InfoGroupEntity.InfoGroupField;

/**
 * <pre>
 * 动态字段插件基类
 * </pre>
 *
 */
public abstract class AbstractCollectDynViewPlugin extends HRDynamicFormBasePlugin implements AfterF7SelectListener,AttachmentMarkListener,
        AttachmentOperaClickListener, TabSelectListener, UploadListener {
    private static final Log LOGGER = LogFactory.getLog(AbstractCollectDynViewPlugin.class);

    /**
     * Page cache key for the number of the currently selected info group; tabSelected and
     * getCurrentInfoGroup write it, confirmCallBack reads it.
     */
    public static final String INFOGROUPNUMBER = "infogroupnumber";

    /**
     * Working copy of the changed field ids. propertyChanged and clickCancel reload it from the
     * page cache entry "changeFieldList" when that entry is non-empty, and propertyChanged writes
     * it back, so the cache entry is the copy that carries across requests.
     */
    protected List<Long> changeFieldList = new ArrayList<>();
    @Override
    public void afterBindData(EventObject e){
        // Dynamic visibility for certificate, education, language and education level is applied
        // before the change list is cleared, so clickCancel only counts edits made after binding.
        super.afterBindData(e);
        setVisibleFiled();
        getView().getPageCache().put("changeFieldList", "");
    }

    /**
     * Handles removal of a file from an attachment panel. The removed uid goes into two sets, one
     * per panel under "<key>_removeUid" and one global under "removeUid", and the panel's cached
     * attachment list under its own key is rewritten without that uid. "isAttachChanged" is set to
     * "1".
     */
    public void remove(UploadEvent evt){
        if (!(evt.getSource() instanceof AttachmentPanel)) {
            return;
        }
        AttachmentPanel attachmentPanel = (AttachmentPanel) evt.getSource();
        String key = attachmentPanel.getKey();
        Object[] attachs = evt.getUrls();
        // Only the first entry of the event's urls is read; its "uid" identifies the removed file.
        Map<String, Object> attachment = (Map<String, Object>) attachs[0];
        Object removeUid = attachment.get("uid");
        String removeUidString = this.getPageCache().get("removeUid");
        // 删除附件之后UID存储在pageCache中
        Set<String> removeUidSet = new HashSet<>(attachs.length);
        // Starts from the uids already removed earlier on this page, so the set keeps growing
        // across removals.
        if(!HRStringUtils.isEmpty(removeUidString)) {
            removeUidSet = SerializationUtils.fromJsonString(removeUidString, Set.class);
        }
        removeUidSet.add(removeUid.toString());
        String attachJsonString = this.getPageCache().get(key);
        this.getPageCache().put(key + "_removeUid", SerializationUtils.toJsonString(removeUidSet));
        List<Map<String, Object>> attachments = new ArrayList<>();
        if (!HRStringUtils.isEmpty(attachJsonString)) {
            attachments = SerializationUtils.fromJsonString(attachJsonString, List.class);
        }
        // Uids are compared with equals on the raw map values, so the cached uid and the event uid
        // must have the same Java type to match.
        List<Map<String, Object>> saveAttachments = attachments.stream().filter(attach ->
                !attach.get("uid").equals(removeUid)).collect(Collectors.toList());
        // An empty result is stored as "" rather than "[]", so the isEmpty checks in upload and
        // mark treat the panel as having no cached files.
        String strJson = "";
        if (!CollectionUtils.isEmpty(saveAttachments)) {
            strJson = SerializationUtils.toJsonString(saveAttachments);
        }
        this.getPageCache().put(key, strJson);
        this.getPageCache().put("isAttachChanged", "1");

        if(!HRStringUtils.isEmpty(removeUidString)) {
            removeUidSet = SerializationUtils.fromJsonString(removeUidString, Set.class);
        }
        removeUidSet.add(removeUid.toString());
        // The global "removeUid" set is what cacheAttach reads when it drops removed files from
        // the entries it caches.
        this.getView().getPageCache().put("removeUid", SerializationUtils.toJsonString(removeUidSet));
    }

    /**
     * Appends newly uploaded files to the panel's cached list under its control key and records
     * that key under the attachment field-type cache key. For example, a first upload on panel
     * "field42" stores "field42", and a later upload on "field43" makes it "field42,field43". The
     * same key is appended again on each upload, with no duplicate check.
     */
    public void upload(UploadEvent evt){
        if (!(evt.getSource() instanceof AttachmentPanel)) {
            return;
        }
        AttachmentPanel attachmentPanel = (AttachmentPanel) evt.getSource();
        // 自定义key
        String key = attachmentPanel.getKey();
        // 缓存附件，附件刚上传时是没有描述和业务ID的
        Object[] attachs = evt.getUrls();
        List<Map<String, Object>> attachments = new ArrayList<>(attachs.length);
        String attachJsonString = this.getPageCache().get(key);
        if (!HRStringUtils.isEmpty(attachJsonString)) {
            attachments = SerializationUtils.fromJsonString(attachJsonString, List.class);
        }
        List<Map<String, Object>> finalAttachments = attachments;
        // Each url entry is a map describing one uploaded file; all of them are added after any
        // files already cached.
        Arrays.stream(attachs).map(Map.class::cast).forEach(attachment -> finalAttachments.add(attachment));
        this.getPageCache().put(key, SerializationUtils.toJsonString(finalAttachments));
        String attachKey = this.getPageCache().get(InfoGroupFieldTypeEnum.ATTACH.getFieldType());
        if (HRStringUtils.isEmpty(attachKey)){
            this.getPageCache().put(InfoGroupFieldTypeEnum.ATTACH.getFieldType(), key);
        } else{
            this.getPageCache().put(InfoGroupFieldTypeEnum.ATTACH.getFieldType(), attachKey + "," + key);
        }
        // Marks the attachments as changed; remove sets the same flag.
        this.getPageCache().put("isAttachChanged", "1");//附件是否更改
    }

    /**
     * Stores a new description for one attachment. It starts from the panel's current data but
     * prefers the cached list when one exists, because the cache also holds uploads that have not
     * been saved yet.
     */
    public void mark(AttachmentMarkEvent evt){
        if (!(evt.getSource() instanceof AttachmentPanel)) {
            return;
        }
        AttachmentPanel attachmentPanel = (AttachmentPanel) evt.getSource();
        String uid = evt.getUid();
        String description = evt.getDescription();
        List<Map<String, Object>> attachments = attachmentPanel.getAttachmentData();
        String key = attachmentPanel.getKey();
        // 缓存的附件如果没删除的话则附件描述存在缓存里面
        String attachJsonString = this.getPageCache().get(key);
        if (!HRStringUtils.isEmpty(attachJsonString)) {
            attachments = SerializationUtils.fromJsonString(attachJsonString, List.class);
        }
        List<Map<String, Object>> finalAttachments = new ArrayList<>();
        attachments.forEach(attachment -> {
            // Each map is copied, so the list read from the panel or the cache is not changed in
            // place; only the entry whose uid matches gets the new description.
            Map<String, Object> temp = new HashMap<>(attachment);
            if(uid.equals(attachment.get("uid"))) {
                temp.put("description", description);
            }
            finalAttachments.add(temp);
        });
        this.getPageCache().put(key, SerializationUtils.toJsonString(finalAttachments));
    }

    /**
     * Asks the application service whether OCR is enabled for this view; propertyChanged checks it
     * only after the earlier field-specific branches have not matched.
     */
    protected boolean getEnableOCR() {
        return IHomToCvpAppService.getInstance().isEnableOcr(getView());
    }

    /**
     * Derives a field id from the property name by deleting every "field" and "entry" and parsing
     * the first 19 remaining characters. For example, "field1234567890123456789" gives
     * 1234567890123456789. Shorter remainders such as "certtype" from "fieldcerttype" leave the id
     * at 0, and that 0 is still added to the change list.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Long fieldId = 0L;
        if (key.startsWith("field") || key.startsWith("entry")) {
            String fieldStr = key.replace("field", "")
                    .replace("entry", "");
            if (fieldStr.length() >= 19) {
                fieldId = Long.parseLong(fieldStr.substring(0, 19));
            }
        }
        // The list is reloaded from the cache before the add, so edits from earlier requests are
        // kept.
        String changeFieldListStr = getPageCache().get("changeFieldList");
        if (HRStringUtils.isNotEmpty(changeFieldListStr)) {
            changeFieldList = SerializationUtils.fromJsonStringToList(changeFieldListStr, Long.class);
        }
        changeFieldList.add(fieldId);
        // 证件类型变化
        if ("fieldcerttype".equals(key)) {
            dealCertField();
            changeFieldList.add(InfoGroupFieldConstants.CERT_TYPE);
        } else if (InfoGroupFieldConstants.EDU_STARTTIME.equals(fieldId)) {
            IDataEntityProperty iDataEntityProperty = getModel().getDataEntityType().getProperties().get("field" + InfoGroupFieldConstants.EDU_ENDTIME);
            if (!HRObjectUtils.isEmpty(iDataEntityProperty)) {
                this.getView().getControl("field" + InfoGroupFieldConstants.EDU_ENDTIME);
            }
        } else if (InfoGroupFieldConstants.EDU_ENDTIME.equals(fieldId)) {
            IDataEntityProperty iDataEntityProperty = getModel().getDataEntityType().getProperties().get("field" + InfoGroupFieldConstants.EDU_STARTTIME);
            if (!HRObjectUtils.isEmpty(iDataEntityProperty)) {
                this.getView().getControl("field" + InfoGroupFieldConstants.EDU_STARTTIME);
            }
        } else if (InfoGroupFieldConstants.EDU_SCHOOLNAME.equals(fieldId)) {// 学校
            dealEduInfoGroup();
        } else if (InfoGroupFieldConstants.EDUCATIONID.equals(fieldId)) {// 学历
            dealEduLevel();
        } else if (InfoGroupFieldConstants.LANG_CERT.equals(fieldId)) {
            dealLanguageInfoGroup();
        } else if (InfoGroupFieldConstants.LANGUAGE_TYPE.equals(fieldId)) {// 语言
            if (!HRObjectUtils.isEmpty(getModel().getProperty("field" + InfoGroupFieldConstants.LANG_CERT + "_id"))
                    && getModel().getDataEntity().getLong("field" + InfoGroupFieldConstants.LANG_CERT + "_id") != 0) {
                getModel().setValue("field" + InfoGroupFieldConstants.LANG_CERT,
                        getModel().getDataEntity().getLong("field" + InfoGroupFieldConstants.LANG_CERT + "_id"));
                // Reads the language type id through the chosen certificate's base data record.
                long languagetype = getModel().getDataEntity().getLong("field" + InfoGroupFieldConstants.LANG_CERT + ".languagetype.id");
                if (!HRObjectUtils.isEmpty(getModel().getProperty("field" + InfoGroupFieldConstants.LANGUAGE_TYPE))
                        && (getModel().getValue("field" + InfoGroupFieldConstants.LANGUAGE_TYPE) == null
                        || ((DynamicObject) getModel().getValue("field" + InfoGroupFieldConstants.LANGUAGE_TYPE)).getLong("id") != languagetype)) {
                    getModel().getDataEntity().set("field" + InfoGroupFieldConstants.LANG_CERT + "_id", 0L);
                    getModel().getDataEntity().set("field" + InfoGroupFieldConstants.LANG_CERT, null);
                }
            }
            this.getView().updateView("field" + InfoGroupFieldConstants.LANG_CERT);
            dealLanguageInfoGroup();
        } else if (getEnableOCR() && InfoGroupFieldConstants.OCR_FIELD_SET.contains(fieldId)) { // 证件识别
            if (e.getChangeSet() != null && e.getChangeSet().length > 0) {
                Object newValObj = e.getChangeSet()[0].getNewValue();
                if (!HRObjectUtils.isEmpty(newValObj)) {
                    String imageFullUrl = newValObj.toString();
                    Long type = 0L;
                    DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
                    // The certificate type is read only when the entity has that property; its
                    // value must be a numeric string to parse as a Long.
                    if (Objects.nonNull(properties.get("fieldcerttype"))) {
                        Object fieldcerttype = getModel().getValue("fieldcerttype");
                        if (Objects.nonNull(fieldcerttype)) {
                            type = Long.parseLong(fieldcerttype.toString());
                        }
                    }
                    // Both "entityFieldMap" and "groupId" are written by initEntityCache. Without
                    // a cached group id, getTemplateNumber returns "" and the method returns
                    // before the map is used.
                    Map<String, JSONArray> entityFieldMap = JSONObject.parseObject(getPageCache().get("entityFieldMap"), Map.class);
                    String templateNumber = getTemplateNumber(fieldId, getPageCache().get("groupId"), type);
                    if (HRStringUtils.isEmpty(templateNumber)) {
                        return;
                    }
                    // Sends the single image with the page key that owns the field and the chosen
                    // template number.
                    OcrToBusinessUtils.ocrWithData(new String[] {imageFullUrl}, getPageKey(fieldId, entityFieldMap), templateNumber, getView());
                }
            }
        } else if (InfoGroupFieldConstants.CITY_FIELD.equals(fieldId)) {
            // The city value is written back together with its "_id" shadow property, which gets
            // the record id, or 0 when the value was cleared.
            DynamicObject dynamicObject = (DynamicObject) e.getChangeSet()[0].getNewValue();
            getModel().setValue("field" + InfoGroupFieldConstants.CITY_FIELD, dynamicObject);
            if (HRObjectUtils.isEmpty(dynamicObject)) {
                getModel().getDataEntity().set("field" + InfoGroupFieldConstants.CITY_FIELD + "_id", 0L);
            } else {
                getModel().getDataEntity().set("field" + InfoGroupFieldConstants.CITY_FIELD + "_id", dynamicObject.getLong("id"));
            }
        } else if (HRObjectUtils.equals(InfoGroupFieldConstants.BASE_ENGLISH, fieldId) &&
                ServiceFactory.getService(ICollectValidateService.class).validateEngName(getModel())) {
            InfoGroupEntity currentInfoGroup = getCurrentInfoGroup();
            InfoGroupField baseEnglishField = ServiceFactory.getService(ICollectService.class).findInfoGroupFieldById(currentInfoGroup.getInfoGroupFieldList(),
                    InfoGroupFieldConstants.BASE_ENGLISH);
            this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("{0}只能为英文字母组成，且单词首字母需为大写",
                    "AbstractCollectDynViewPlugin_13", "hr-hom-formplugin", new Object[0]), baseEnglishField.getFieldName()));
        }
        // Saves the updated change list, including any added 0 or CERT_TYPE ids, for the next
        // request.
        getPageCache().put("changeFieldList", SerializationUtils.toJsonString(changeFieldList));
    }

    /**
     * For every base data property whose value is empty, copies in the value of its sibling
     * "<name>_id" property. Each base data property is expected to have such a sibling, since the
     * lookup result is used without a check. tabSelected calls this when the tab changes.
     */
    protected void dealBaseData(DynamicObject dynamicObject) {
        dynamicObject.getDataEntityType().getProperties().forEach(property->{
            if (!(property instanceof BasedataProp)) {
                return;
            }
            if (HRObjectUtils.isEmpty(property.getValue(dynamicObject))) {
                property.setValue(dynamicObject, dynamicObject.getDataEntityType().getProperties().get(property.getName() + "_id").getValue(dynamicObject));
            }
        });
    }

    /**
     * 界面字段设置禁用
     */
    protected void setEnableFiled(){
        List<String> fieldIdList = Lists.newArrayListWithExpectedSize(5);
        getView().setEnable(Boolean.FALSE, fieldIdList.toArray(new String[0]));
    }

    /**
     * Supplies runtime control instances for keys built dynamically. Certificate type keys get a
     * ComboEdit. The "infogroup" key gets a Tab with this plugin as its select listener, so
     * tabSelected fires. Keys starting with "approve" get a Vector with a click listener, so click
     * receives the approveon/approveoff toggles.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if ("fieldcerttype".equals(key) || "entryfieldcert".equals(key)) {
            ComboEdit comboEdit = new ComboEdit();
            comboEdit.setKey(key);
            comboEdit.setView(this.getView());
            e.setControl(comboEdit);
        } else if ("infogroup".equals(key)) {
            Tab tab = new Tab();
            tab.setKey(key);
            tab.setView(this.getView());
            tab.addTabSelectListener(this);
            e.setControl(tab);
        } else if (key.startsWith("approve")) {
            Vector vector = new Vector();
            vector.addClickListener(this);
            vector.setView(this.getView());
            vector.setKey(key);
            e.setControl(vector);
        }
    }
    /**
     * Asks the onboarding bill service about the onboard record of the given view. On true it
     * shows an error on that view and pushes it with sendFormAction, and returns true so the
     * calling handler stops.
     */
    private boolean isEnroll(IFormView formView) {
        boolean isEnroll = IOnbrdBillDomainService.getInstance().isCanOperate(
                formView.getModel().getDataEntity().getLong("onboard.id")
        );
        if (isEnroll) {
            formView.showErrorNotification(ResManager.loadKDString("该待入职人员入职流程已结束，请核对入职状态”",
                    "CollectActivityPlugin_0", "hr-hom-formplugin", new Object[0]));
            getView().sendFormAction(formView);
        }
        return isEnroll;
    }

    /**
     * Runs the follow-up for the last clicked button only when the operation succeeded. The key
     * cached by beforeClick picks the control, and the operate key picks the handler; operate keys
     * not in the map fall through to defaultClick, which does nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (HRObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        String key = this.getView().getPageCache().get("buttonkey");
        if (HRObjectUtils.isEmpty(key)) {
            return;
        }
        // The cached key must still resolve to a Button; any other control type is ignored.
        Object source = getControl(key);
        if (!HRObjectUtils.isEmpty(source) && source instanceof Button) {
            Button button = (Button) source;
            Map<String, Consumer<Button>> map = new HashMap<>();
            map.put("addcollectdata", this::addEntity);
            map.put("editcollectdata", this::editEntity);
            map.put("delcollectdata", this::delEntity);
            map.put("savesingle", this::saveSingle);
            map.put("editsingle", this::editSingle);
            map.getOrDefault(args.getOperateKey(), this::defaultClick).accept(button);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            this.getView().getPageCache().put("buttonkey", key);
        }
    }

    /**
     * Opens a modal add form for the info group named by the button key: the first nine characters
     * are dropped and the rest is compared with each group's number, ignoring case. Only the first
     * matching group is opened. The close callback id is the button key, so the callback can tell
     * which button opened the form.
     */
    private void addEntity(Button button) {
        if (this.isEnroll(getDynView().getParentView())) {
            return;
        }
        this.getView().getPageCache().put("changeFieldList", "");
        InfoGroupConfigEntity infoGroupConfigData = getInfoGroupConfigData();
        List<InfoGroupEntity> infoGroupEntityList = infoGroupConfigData.getInfoGroupEntityList();
        for(InfoGroupEntity infoGroupEntity : infoGroupEntityList){
            if(!infoGroupEntity.getInfoGroupNumber().equalsIgnoreCase(button.getKey().substring(9))){
                continue;
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCaption(MessageFormat.format(ResManager.loadKDString("新增{0}", "AbstractCollectDynViewPlugin_5", "hr-hom-formplugin", new Object[0]), infoGroupEntity.getInfoGroupName()));
            // The form size is picked from the group's field count; see getAutoAddPage.
            String pageKey = getAutoAddPage(infoGroupEntity);
            formShowParameter.setFormId(pageKey);
            formShowParameter.setCustomParam("param", infoGroupEntity);
            formShowParameter.setCustomParam("config", infoGroupConfigData);
            formShowParameter.setCustomParam("candidateId", getView().getFormShowParameter().getCustomParams().get("onboardid"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, button.getKey()));
            getView().showForm(formShowParameter);
            break;
        }
    }

    /**
     * Weights each field by its type plus one and picks a page by the total. For example, three
     * type-0 fields and one type-2 field (the type cacheAttach treats as an attachment) sum to 3 +
     * 3 = 6, giving "hom_infogroupdataaddmin". Totals from 7 to 15 give the mid page, and larger
     * totals give "hom_infogroupdataadd".
     */
    private String getAutoAddPage(InfoGroupEntity infoGroupEntity) {
        int fieldSize = infoGroupEntity.getInfoGroupFieldList().stream().mapToInt(infoGroupField -> {
                    int fieldType = infoGroupField.getFieldType() + 1;
                    return fieldType;
                }
        ).sum();
        String pageKey = "hom_infogroupdataadd";
        if (fieldSize <= 6) {
            pageKey = "hom_infogroupdataaddmin";
        } else if (fieldSize <= 15) {
            pageKey = "hom_infogroupdataaddmid";
        }
        return pageKey;
    }

    /**
     * Opens a modal edit form for one row. The button key is split on "_": the part before it,
     * minus ten leading characters, is the group number, and the part after it is the row index.
     * The row's entry field values, its entry id, its index and any temporary image for that index
     * are passed to the form as custom parameters.
     */
    private void editEntity(Button button) {
        if (this.isEnroll(getDynView().getParentView())) {
            return;
        }
        this.getView().getPageCache().put("changeFieldList", "");
        String[] parts = button.getKey().split("_");
        String infoGroupNumber = parts[0].substring(10);
        int index = Integer.parseInt(parts[1]);
        JSONObject apImageMap = (JSONObject) getView().getFormShowParameter().getCustomParam("image");
        InfoGroupConfigEntity infoGroupConfigData = getInfoGroupConfigData();
        List<InfoGroupEntity> infoGroupEntityList = infoGroupConfigData.getInfoGroupEntityList();
        for(InfoGroupEntity infoGroupEntity:infoGroupEntityList){
            if(!infoGroupEntity.getInfoGroupNumber().equalsIgnoreCase(infoGroupNumber)){
                continue;
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            // The "image" custom parameter must be present as a JSONObject; when it is non-empty,
            // the entry for this row index is passed on to the edit form.
            if (!apImageMap.isEmpty()) {
                // 是否需要临时图片
                Object imageObj = apImageMap.get(index);
                if (!HRObjectUtils.isEmpty(imageObj)) {
                    formShowParameter.setCustomParam("image", imageObj);
                }
            }
            formShowParameter.setCaption(MessageFormat.format(ResManager.loadKDString("修改{0}", "AbstractCollectDynViewPlugin_6", "hr-hom-formplugin", new Object[0]), infoGroupEntity.getInfoGroupName()));
            String pageKey = getAutoAddPage(infoGroupEntity);
            formShowParameter.setFormId(pageKey);
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.setCustomParam("param", infoGroupEntity);
            formShowParameter.setCustomParam("config", infoGroupConfigData);
            formShowParameter.setCustomParam("candidateId", getView().getParentView().getFormShowParameter().getCustomParams().get("onboardid"));
            // The row is read from the entry "entryap" + group number of the dynamic view's
            // current data, at the index taken from the key.
            DynamicObject dynamicObject = getDynView().getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupNumber).get(index);
            Map<String, Object> map = new HashMap<>();
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                // Only properties whose names start with "entryfield" are copied, and "_id" shadow
                // properties are skipped as separate entries.
                if (!(property.getName().startsWith("entryfield") || property.getName().startsWith("entryfieldcert")) ||
                        property.getName().endsWith("_id")) {
                    continue;
                }
                // For base data fields the id is sent rather than the record, so the map holds
                // plain values for the edit form.
                if (property instanceof BasedataProp) {
                    map.put(property.getName(), dynamicObject.get(property.getName() + "_id"));
                } else {
                    map.put(property.getName(), dynamicObject.get(property.getName()));
                }
            }
            map.put("id", dynamicObject.getLong("entryid"));
            formShowParameter.setCustomParam("data", map);
            formShowParameter.setCustomParam("id", dynamicObject.getLong("entryid"));
            formShowParameter.setCustomParam("index", index);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, button.getKey()));
            getView().showForm(formShowParameter);
            break;
        }
    }

    /**
     * Deletes a row after confirmation. The group number lies between the ninth character and the
     * first underscore, and the row index follows that underscore. Certificate rows get two guards
     * first: the last remaining row cannot be deleted, and neither can a row whose stored record
     * is flagged as major. The confirm callback id is the button key.
     */
    private void delEntity(Button button) {
        if (this.isEnroll(getDynView().getParentView())) {
            return;
        }
        String infogroupnumber = button.getKey().substring(9, button.getKey().indexOf('_'));
        // 证件信息只剩一条，不允许删除。
        if (infogroupnumber.equalsIgnoreCase(InfoGroupEnum.CERTIFICATE_INFO.getNumber())) {
            DynamicObject dataEntity = getDynView().getModel().getDataEntity(true);
            // Certificate rows live in the entry "entryaps003"; the check refuses a delete when
            // exactly one row remains.
            DynamicObjectCollection certDyColl = dataEntity.getDynamicObjectCollection("entryaps003");
            if (certDyColl.size() == 1) {
                String remark = ResManager.loadKDString("证件为必填项，无法删除","AbstractCollectDynViewPlugin_14",
                        "hr-hom-formplugin", new Object[0]);
                getView().showTipNotification(remark);
                return;
            }

            String index = button.getKey().substring(button.getKey().indexOf('_') + 1);
            // The row's "entryid" is the id of the stored certificate record queried next.
            Long id = dataEntity.getDynamicObjectCollection("entryaps003").get(Integer.parseInt(index)).getLong("entryid");

            // 校验主证件
            String HCF_CANDCRE = "hcf_cancre";
            DynamicObject[] dys = HcfRepository.queryHcfAttachedData(HCF_CANDCRE, "id,ismajor",
                new QFilter[] {new QFilter("id", "=", id)});

            // When no stored record matches, as with a row not saved yet, the major check is
            // skipped and the delete may proceed.
            if (HRArrayUtils.isNotEmpty(dys)) {
               boolean ismajora = dys[0].getBoolean("ismajor");
                if (ismajora) {
                    String msg = ResManager.loadKDString("主证件无法删除",
                        "CertificateSubEdit_1", "hr-hom-formplugin", new Object[0]);
                    getView().showTipNotification(msg);
                    return;
                }
            }
        }

        // The change list is cleared only once the guards have passed.
        this.getView().getPageCache().put("changeFieldList", "");
        String remark = ResManager.loadKDString("确认删除？","AbstractCollectDynViewPlugin_1", "hr-hom-formplugin", new Object[0]);
        getView().showConfirm(remark, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(button.getKey()));
    }

    /**
     * Saves one info group in place. The order is: enrollment check, phone/email uniqueness check,
     * removal of the group from the list of groups in edit mode, then the save. A "1" result stops
     * at that point, and an all-empty input shows a confirm instead of continuing. Otherwise data
     * is synced back, the group returns to read-only, submit progress is synced and the group is
     * marked complete.
     */
    private void saveSingle(Button button) {
        if (this.isEnroll(getDynView().getParentView())) {
            return;
        }
        this.getView().getPageCache().put("changeFieldList", "");
        InfoGroupEntity currentInfoGroup = getCurrentInfoGroup();
        long onboardId = getDynView().getParentView().getModel().getDataEntity().getLong("onboard.id");

        //校验手机号/邮箱唯一性
        if (IOnbrdBillDomainService.getInstance().phoneAndEmailUniqCheck(currentInfoGroup, onboardId, getView())) {
            return;
        }

        // Splitting with limit 2 gives ["", number] for a key such as "savesingleA", so index 1 is
        // the group number.
        String[] savesingle = button.getKey().split("savesingle", 2);
        String infogroupnumber = savesingle[1];
        cacheSingleButton(infogroupnumber, false);
        InfoGroupConfigEntity infoGroupConfigData = getInfoGroupConfigData();
        AtomicBoolean allEmpty = new AtomicBoolean(true);
        // allEmpty is passed in as true and read after the call; a true value left behind leads to
        // the nothing-input confirm below.
        String result = ServiceFactory.getService(ISyncCollectToHcf.class).saveCollectToHcfByInfoGroup(infoGroupConfigData, getView(), onboardId, infogroupnumber, allEmpty);
        if("1".equals(result)){
            return;
        }
        // 当数据没输入时，弹框提醒
        if(allEmpty.get()) {
            CustomStyleUtils.nothingInputConfirm(getView(), "", new ConfirmCallBackListener("nothingchange", this), infogroupnumber);
            return;
        }

        IHcfDataDomainService.getInstance().syncDataFormHcfToHom(onboardId);

        // Shows the edit button and hides save/cancel, and the field panel is disabled again,
        // mirroring resetInfoGroupPage.
        getView().setVisible(Boolean.TRUE, new String[]{"editsingle" + infogroupnumber});
        getView().setVisible(Boolean.FALSE, new String[]{"savesingle" + infogroupnumber, "cancelsingle" + infogroupnumber});
        getView().setEnable(Boolean.FALSE, new String[]{"infogroupfield" + infogroupnumber});
        ServiceFactory.getService(ICollectService.class).syncSubmitPro(onboardId);
        // The group number must exist in the config, because the result of findFirst is read
        // without a presence check.
        InfoGroupEntity infoGroupEntity = infoGroupConfigData.getInfoGroupEntityList().stream()
                .filter(infoGroup -> infoGroup.getInfoGroupNumber().equalsIgnoreCase(infogroupnumber)).findFirst().get();
        // Completion is recorded against the id of the parent view's data entity.
        ServiceFactory.getService(ICollectGroupStatusService.class).completeCollectGroup(Collections.singletonList(infoGroupEntity.getInfoGroupId()),
                getDynView().getParentView().getModel().getDataEntity().getLong("id"));
    }

    /**
     * Switches one group to edit mode: the group is added to the cached edit list, save and cancel
     * are shown, the field panel is enabled, and the field cache is rebuilt for that group so OCR
     * lookups in propertyChanged resolve its fields.
     */
    private void editSingle(Button button) {
        if (this.isEnroll(getDynView().getParentView())) {
            return;
        }
        this.getView().getPageCache().put("changeFieldList", "");
        String[] editsingles = button.getKey().split("editsingle", 2);
        String infogroupnumber = editsingles[1];
        cacheSingleButton(infogroupnumber, true);
        getView().setVisible(Boolean.FALSE, new String[]{"editsingle" + infogroupnumber});
        getView().setVisible(Boolean.TRUE, new String[]{"savesingle" + infogroupnumber, "cancelsingle" + infogroupnumber});
        getView().setEnable(Boolean.TRUE, new String[]{"infogroupfield" + infogroupnumber});
        InfoGroupConfigEntity infoGroupConfigData = getInfoGroupConfigData();
        List<InfoGroupEntity> infoGroupEntityList = infoGroupConfigData.getInfoGroupEntityList();
        for(InfoGroupEntity infoGroupEntity:infoGroupEntityList){
            if(infoGroupEntity.getInfoGroupNumber().equalsIgnoreCase(infogroupnumber)){
                initEntityCache(infoGroupEntity);
                break;
            }
        }
    }

    /**
     * Fallback for operate keys with no handler in afterDoOperation; it intentionally does
     * nothing.
     */
    private void defaultClick(Button button) {

    }

    /**
     * Handles clicks that need no server operation. An "approveon…" button hides itself, shows its
     * "approveoff…" twin and adds the matching "field…" key to the parent view's approve list;
     * "approveoff…" reverses this. For example, clicking "approveon42" shows "approveoff42" and
     * adds "field42". "cancelsingle…" leaves edit mode through clickCancel.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            if (key.startsWith("approveon")) {
                String replace = button.getKey().replace("approveon", "approveoff");
                this.getView().setVisible(Boolean.TRUE, new String[]{replace});
                this.getView().setVisible(Boolean.FALSE, new String[]{button.getKey()});
                List<String> approveFieldList = getApproveFieldList();
                approveFieldList.add(button.getKey().replace("approveon", "field"));
                putApproveFieldList(approveFieldList);
            } else if (key.startsWith("approveoff")) {
                String replace = button.getKey().replace("approveoff", "approveon");
                this.getView().setVisible(Boolean.TRUE, new String[]{replace});
                this.getView().setVisible(Boolean.FALSE, new String[]{button.getKey()});
                List<String> approveFieldList = getApproveFieldList();
                approveFieldList.remove(button.getKey().replace("approveoff", "field"));
                putApproveFieldList(approveFieldList);
            } else if (key.startsWith("cancelsingle")) {
                String[] cancelsingle = key.split("cancelsingle", 2);
                cacheSingleButton(cancelsingle[1], false);
                clickCancel(cancelsingle[1]);
            }
        }
    }

    /**
     * Keeps a comma-joined list of group numbers currently in edit mode under "cacheSingleButton".
     * Adding does not check for duplicates, and removing drops only the first match. For example,
     * "A" plus an edit on "B" becomes "A,B", and saving A leaves "B".
     */
    private void cacheSingleButton(String buttonName, boolean isAdd) {
        List<String> singleButton = new ArrayList<>();
        String cacheSingleButton = this.getPageCache().get("cacheSingleButton");
        if (HRStringUtils.isNotEmpty(cacheSingleButton)) {
            singleButton.addAll(Arrays.asList(cacheSingleButton.split(",")));
        }

        if (isAdd) {
            singleButton.add(buttonName);
        } else {
            singleButton.remove(buttonName);
        }
        this.getPageCache().put("cacheSingleButton", String.join(",", singleButton));
    }

    /**
     * Returns the group whose number is cached under INFOGROUPNUMBER. When none is cached yet, the
     * first configured group is used and its number cached. The config must list at least one
     * group, and a cached number must match one of them, since both lookups read without checks.
     */
    protected InfoGroupEntity getCurrentInfoGroup() {
        InfoGroupConfigEntity infoGroupConfigData = getInfoGroupConfigData();
        String infogroupnumber = this.getView().getPageCache().get(INFOGROUPNUMBER);
        if (HRStringUtils.isEmpty(infogroupnumber)) {
            this.getView().getPageCache().put(INFOGROUPNUMBER, infoGroupConfigData.getInfoGroupEntityList().get(0).getInfoGroupNumber());
            return infoGroupConfigData.getInfoGroupEntityList().get(0);
        }
        return infoGroupConfigData.getInfoGroupEntityList().stream().filter(infoGroupEntity -> infoGroupEntity.getInfoGroupNumber()
                .equalsIgnoreCase(infogroupnumber)).findFirst().get();
    }

    /**
     * Change detection uses the current group from the cache, while the reset uses the number
     * passed in. With no changed fields in that group, the page is reset at once; otherwise a
     * confirm lists the changed field names and offers "return to edit" (Cancel) or "exit
     * directly" (Yes).
     */
    protected void clickCancel(String infogroupnumber) {
        InfoGroupConfigEntity infoGroupConfigData = getInfoGroupConfigData();
        InfoGroupEntity infoGroup = getCurrentInfoGroup();
        // 缓存变更的字段
        String changeFieldListStr = getPageCache().get("changeFieldList");
        if (HRStringUtils.isNotEmpty(changeFieldListStr)) {
            changeFieldList = SerializationUtils.fromJsonStringToList(changeFieldListStr, Long.class);
        }

        // Keeps only the group's fields whose ids appear in the change list; ids from other
        // groups, and the 0 added for non-field properties, drop out here.
        Set<InfoGroupField> collect = infoGroup.getInfoGroupFieldList().stream()
                .filter(field -> changeFieldList.contains(field.getFieldId())).collect(Collectors.toSet());// 找出已经修改的字段

        if (collect.isEmpty()) {
            resetInfoGroupPage(infoGroupConfigData, infogroupnumber);
            this.getView().getPageCache().put("changeFieldList", "");
        } else {
            // 获取修改的字段
            HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AbstractCollectDynViewPlugin_9", "hr-hom-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "AbstractCollectDynViewPlugin_10", "hr-hom-formplugin", new Object[0]));
            String msg = String.format(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？%s若不保存，将丢失这些更改。",
                    "AbstractCollectDynViewPlugin_11", "hr-hom-formplugin", new Object[0]),
                    System.lineSeparator());
            String changeDesc = String.format(ResManager.loadKDString("单据头变动字段：%s", "AbstractCollectDynViewPlugin_12",
                    "hr-hom-formplugin", new Object[0]), collect.stream().map(InfoGroupField::getFieldName).collect(Collectors.joining("，")));
            this.getView().showConfirm(msg, changeDesc,
                    MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("changeconfirm", this),
                    btnNameMaps);
        }
    }

    /**
     * Only the "changeconfirm" callback is handled here, and only on "yes". The group to reset
     * comes from INFOGROUPNUMBER, and the change list is cleared after the reset.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("changeconfirm".equals(messageBoxClosedEvent.getCallBackId())) {
            if ("yes".equalsIgnoreCase(messageBoxClosedEvent.getResultValue())) {
                InfoGroupConfigEntity infoGroupConfigData = getInfoGroupConfigData();
                String infogroupnumber = this.getView().getPageCache().get(INFOGROUPNUMBER);
                resetInfoGroupPage(infoGroupConfigData, infogroupnumber);
                this.getView().getPageCache().put("changeFieldList", "");
            }
        }
    }

    /**
     * Restores read-only mode for the group and reloads its values through the sync-from service,
     * which overwrites the unsaved edits on the page.
     */
    private void resetInfoGroupPage(InfoGroupConfigEntity infoGroupConfigData, String infogroupnumber) {
        getView().setVisible(Boolean.TRUE, new String[]{"editsingle" + infogroupnumber});
        getView().setVisible(Boolean.FALSE, new String[]{"savesingle" + infogroupnumber, "cancelsingle" + infogroupnumber});
        getView().setEnable(Boolean.FALSE, new String[]{"infogroupfield" + infogroupnumber});
        ServiceFactory.getService(ISyncCollectFromHcf.class).getCollectFromHcfByInfoGroup(getView(), infoGroupConfigData, infogroupnumber);
    }

    /**
     * 缓存修改的附件
     */
    protected void cacheAttach(IFormView formView, Map<String, List<Map<String, Object>>> attachMap, Long bizId, InfoGroupEntity infoGroupEntity) {
        // "cacheAttach" holds a JSON list of key/attachments pairs, turned into a map keyed
        // "<field key>_<bizId>". For example, field key "field42" with bizId 7 gives "field42_7".
        // The entry is expected to exist already, and duplicate keys in the list make the toMap
        // conversion throw.
        String cacheAttach = formView.getPageCache().get("cacheAttach");
        LOGGER.info("InfoGroupDynViewPlugin cacheAttach json : {}", cacheAttach);
        // list转Map
        List<InfoGroupAttachEntity> attachEntityList = JSONArray.parseArray(cacheAttach, InfoGroupAttachEntity.class);
        Map<String, List<Map<String, Object>>> collect = attachEntityList.stream().collect(Collectors.toMap(InfoGroupAttachEntity::getKey, InfoGroupAttachEntity::getAttachments));

        // Attachment fields are the group's fields of type 2, keyed "field" + field id, the same
        // key form the attachment panels use.
        List<String> attachFieldList = infoGroupEntity.getInfoGroupFieldList().stream()
                .filter(field -> 2 == field.getFieldType())
                .map(field -> "field" + field.getFieldId())
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(attachFieldList)) {
            return;
        }
        // 删除的附件带来的影响
        List<?> removeUid;
        // The global "removeUid" set written by remove is used as a list to filter out deleted
        // files.
        if (!HRObjectUtils.isEmpty(formView.getPageCache().get("removeUid"))) {
            removeUid = SerializationUtils.fromJsonStringToList(formView.getPageCache().get("removeUid"), String.class);
        } else {
            removeUid = new ArrayList<>();
        }
        attachFieldList.forEach(attachKey -> {
            // A field with no files in attachMap has its cached entry for this bizId dropped;
            // otherwise the entry is replaced with its files minus any removed uid.
            if (CollectionUtils.isEmpty(attachMap.get(attachKey))) {
                collect.remove(attachKey + "_" + bizId);
            } else {
                List<Map<String, Object>> newAttach = new ArrayList<>();
                List<Map<String, Object>> maps = attachMap.get(attachKey);
                for (Map<String, Object> map: maps) {
                    if (CollectionUtils.isEmpty(removeUid) || !removeUid.contains(map.get("uid"))) {
                        newAttach.add(map);
                    }
                }
                collect.put(attachKey + "_" + bizId, newAttach);
            }
        });

        List<InfoGroupAttachEntity> newAttachCache = Lists.newArrayListWithExpectedSize(3);
        for (Map.Entry<String, List<Map<String, Object>>> stringListEntry : collect.entrySet()) {
            newAttachCache.add(new InfoGroupAttachEntity(stringListEntry.getKey(), stringListEntry.getValue()));
        }

        // The map is written back as a list of attach entities, matching the format read at the
        // start.
        formView.getPageCache().put("cacheAttach", SerializationUtils.toJsonString(newAttachCache));
        LOGGER.info("InfoGroupDynViewPlugin cacheAttach json : {}",
                SerializationUtils.toJsonString(newAttachCache));
    }

    /**
     * 未保存时返回 移除缓存中的附件
     */
    protected void removeCacheAttach(IFormView formView, Map<String, List<Map<String, Object>>> attachMap, Long bizId, InfoGroupEntity infoGroupEntity) {
        // Drops the cached attachment entries of all the group's attachment fields for this bizId,
        // so files from an edit left without saving are not kept; other keys in the cache are
        // rewritten unchanged.
        String cacheAttach = formView.getPageCache().get("cacheAttach");
        LOGGER.info("InfoGroupDynViewPlugin remove cacheAttach json : {}", cacheAttach);
        // list转Map
        List<InfoGroupAttachEntity> attachEntityList = JSONArray.parseArray(cacheAttach, InfoGroupAttachEntity.class);
        Map<String, List<Map<String, Object>>> collect = attachEntityList.stream()
                .collect(Collectors.toMap(InfoGroupAttachEntity::getKey, InfoGroupAttachEntity::getAttachments));

        List<String> attachFieldList = infoGroupEntity.getInfoGroupFieldList().stream()
                .filter(field -> 2 == field.getFieldType())
                .map(field -> "field" + field.getFieldId())
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(attachFieldList)) {
            return;
        }

        attachFieldList.forEach(attachKey -> {
            collect.remove(attachKey + "_" + bizId);
        });

        List<InfoGroupAttachEntity> newAttachCache = Lists.newArrayListWithExpectedSize(3);
        for (Map.Entry<String, List<Map<String, Object>>> stringListEntry : collect.entrySet()) {
            newAttachCache.add(new InfoGroupAttachEntity(stringListEntry.getKey(), stringListEntry.getValue()));
        }
        formView.getPageCache().put("cacheAttach", SerializationUtils.toJsonString(newAttachCache));
    }

    /**
     * Reads the comma-joined "approveList" from the parent view's page cache into a new mutable
     * list; an empty or missing entry gives an empty list. putApproveFieldList writes it back in
     * the same format.
     */
    private List<String> getApproveFieldList() {
        IFormView view = getDynView().getParentView();
        String approveStr = view.getPageCache().get("approveList");
        List<String> approveList = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(approveStr)) {
            String[] split = approveStr.split(",");
            approveList.addAll(Arrays.asList(split));
        }
        return approveList;
    }

    private void putApproveFieldList(List<String> approveList) {
        IFormView view = getDynView().getParentView();
        view.getPageCache().put("approveList", String.join(",", approveList));
    }

    /**
     * 设置输入控件
     */
    protected void setBaseControl(OnGetControlArgs e, InfoGroupField infoGroupField) {
        String key = e.getKey();
        Control control;
        if (infoGroupField.getFieldType() == Integer.parseInt(InfoGroupFieldTypeEnum.ATTACH.getFieldType())) {
            control = new AttachmentPanel();
            control.setKey(key);
            control.setView(this.getView());
        } else {
            String simpleName = DynamicFiledViewServiceFactory.getStandardField(infoGroupField);
            control = DynamicFiledViewServiceFactory.getDynamicFiledViewService(simpleName).getControl(key, this, infoGroupField);
        }

        if (HRObjectUtils.isEmpty(control)) {
            return;
        }
        if (control instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) control;
            basedataEdit.addAfterF7SelectListener(this);
            // The certificate picker is filtered to certificates whose language type id equals the
            // selected language type's id.
            if (key.equals("field" + InfoGroupFieldConstants.CERTIFICATE)) {
                Long language = getModel().getDataEntity().getLong("field" + InfoGroupFieldConstants.LANGUAGE_TYPE + "_id");
                basedataEdit.setQFilter(new QFilter("languagetype.id", "=", language));
            }
            // The bank purpose picker excludes purposes already used by other rows of the parent's
            // bank entry. The row being edited is skipped by its "index" parameter; when adding,
            // the index stays -1 and every row counts. For example, rows with purposes 11, 12 and
            // 13, editing row 1, give the filter id not in [11, 13].
            if (key.equals("field" + InfoGroupFieldConstants.BANK_PURPOSE_FIELD)) {
                IFormView view = getDynView().getParentView();
                DynamicObjectCollection dynamicObjectCollection = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + InfoGroupEnum.BANK_INFO.getNumber().toLowerCase());
                if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                    List<Long> filter = new ArrayList<>();
                    int index = -1;
                    if (!HRObjectUtils.isEmpty(getView().getFormShowParameter().getCustomParam("index"))) {
                        index = (int) getView().getFormShowParameter().getCustomParam("index");
                    }
                    for (int i = 0; i < dynamicObjectCollection.size(); i ++) {
                        if (i != index) {
                            filter.add(dynamicObjectCollection.get(i).getLong("entryfield" + InfoGroupFieldConstants.BANK_PURPOSE_FIELD + "_id"));
                        }
                    }
                    basedataEdit.setQFilter(new QFilter("id", "not in", filter));
                }
            }
            e.setControl(basedataEdit);
        }
        if (control instanceof AttachmentPanel) {
            AttachmentPanel attachmentPanel = (AttachmentPanel) control;
            attachmentPanel.addUploadListener(this);
            attachmentPanel.addMarkListener(this);
            e.setControl(attachmentPanel);
        }
        if (control instanceof ImageList) {
            ImageList imageList = (ImageList) control;
            imageList.addUploadListener(this);
            e.setControl(imageList);
        }
        // Sets the same control again, which also covers control types with none of the listener
        // branches above.
        e.setControl(control);
    }

    /**
     * The view whose data and parent view the entry handlers use; here it is this plugin's own
     * view, and as a protected method subclasses can override it.
     */
    protected IFormView getDynView(){
        return getView();
    }

    /**
     * Caches the selected group number by stripping "infogroup" from the tab's current page key,
     * the key form buildTabPage creates. For example, "infogroupA" caches "A". When the event's
     * key differs from the current tab, base data values are refilled from their ids.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        Tab tab = (Tab) this.getControl("infogroup");
        String currentTab = tab.getCurrentTab();
        this.getView().getPageCache().put(INFOGROUPNUMBER, currentTab.replace("infogroup", ""));
        if (!tabSelectEvent.getTabKey().equals(currentTab)) {
            dealBaseData(this.getModel().getDataEntity());
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // Supplies a new empty data entity of the model's type as the page's data.
        DynamicObject dataEntity = new DynamicObject(getModel().getDataEntityType());
        e.setDataEntity(dataEntity);
    }

    /**
     * 缓存证件配置
     */
    protected void cacheCertConfig() {
        DynamicObjectCollection infoGroupConfigFieldCert = HomConfigRepository
                .queryConfigEntityByBusinessKey("info_group_config_fieldCert");
        // 这里的目的主要是根据证件类型去缓存证件的下拉
        Map<String, List<String>> certConfigMap = new HashMap<>();
        if (CollectionUtils.isEmpty(infoGroupConfigFieldCert)) {
            this.getPageCache().put("certConfigMap", JSON.toJSONString(certConfigMap));
            return;
        }
        infoGroupConfigFieldCert.forEach(config -> {
            String entityValue = config.getString("entityvalue");
            List<String> list = CollectionUtils.arrayToList(entityValue.split(","));
            String entityKey = config.getString("entitykey");
            certConfigMap.put(entityKey, list);
        });
        this.getPageCache().put("certConfigMap", JSON.toJSONString(certConfigMap));
    }

    /**
     * F7选择后交由采集服务处理
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        ServiceFactory.getService(ICollectService.class).afterF7Select(evt, getModel(), getView());
    }

    /**
     * Applies dynamic visibility in a fixed order: certificate fields, education, language, then
     * education level. afterBindData calls it.
     */
    protected void setVisibleFiled() {
        //证件信息动态字段
        dealCertField();
        //教育经历动态字段
        dealEduInfoGroup();
        //语言能力动态字段
        dealLanguageInfoGroup();
        //学历可见性控制
        dealEduLevel();
    }

    /**
     * Returns the row indexes of the "data" custom parameter as strings; for a three-element array
     * the result is ["0", "1", "2"].
     */
    protected List<String> getIndexList() {
        JSONArray jsonArray = (JSONArray)getView().getFormShowParameter().getCustomParam("data");
        return IntStream.range(0, jsonArray.size()).mapToObj(String::valueOf).collect(Collectors.toList());
    }


    /**
     * 证件信息动态字段展示隐藏
     */
    protected void dealCertField() {

        // Does nothing when the entity has no certificate type property or it has no value.
        if (HRObjectUtils.isEmpty(getModel().getDataEntity().getDynamicObjectType().getProperties().get("fieldcerttype"))
                || HRObjectUtils.isEmpty(getModel().getValue("fieldcerttype"))) {
            return;
        }
        String fieldCertType = getModel().getValue("fieldcerttype").toString();

        ServiceFactory.getService(ICollectValidateService.class).dealCertField(getModel(), getView());

        // After the validate service adjusts the fields, the certificate type is looked up in the
        // image map. Types with an entry get their own face and reverse placeholder images; other
        // types leave the images unchanged.
        CertificateField certificateField = CertificateFieldUtils.CERTIFICATE_ID_IMAGE_MAP.get(fieldCertType);
        if (HRObjectUtils.isEmpty(certificateField)) {
            return;
        }

        //面部照
        showDiffBackImg("field" + InfoGroupFieldConstants.FACEIMAGE_ID, certificateField.getFaceUrl());
        //背面
        showDiffBackImg("field" + InfoGroupFieldConstants.REVERSEIMAGE_ID, certificateField.getReverseUrl());
    }

    /**
     * 动态设置两个不同的背面照key
     */
    protected void showDiffBackImg(String imageKey, String imgUrl) {
        if (HRStringUtils.isEmpty(imgUrl)) {
            return;
        }
        Map<String, Object> map = new HashMap<>(16);
        Map<String, Object> item = new HashMap<>(16);
        map.put("dik", imgUrl);
        item.put("item", map);
        getView().updateControlMetadata(imageKey, item);
    }

    /**
     * 处理教育经历动态字段
     */
    protected void dealEduInfoGroup() {
        // The education, education level and language handlers all delegate to the validate
        // service, which reads the model and changes visibility on this view.
        ServiceFactory.getService(ICollectValidateService.class).dealEduInfoGroup(getModel(), getView());
    }

    /**
     * 学历可见性控制
     */
    protected void dealEduLevel() {
        ServiceFactory.getService(ICollectValidateService.class).dealEduLevel(getModel(), getView());
    }

    /**
     * 处理语言能力动态字段
     */
    protected void dealLanguageInfoGroup() {
        ServiceFactory.getService(ICollectValidateService.class).dealLanguageInfoGroup(getModel(), getView());
    }

    /**
     * Collects the keys of fields that should be visible: certificate fields first, then
     * education, language and education level fields, each appended by the validate service into
     * the same list.
     */
    protected List<String> getVisibleFiledList() {
        List<String> result = new ArrayList<>();
        getCertVisibleField(result);
        ServiceFactory.getService(ICollectValidateService.class).getEduVisibleField(result, getModel());
        ServiceFactory.getService(ICollectValidateService.class).getLangVisibleField(result, getModel());
        //设置学历控制
        ServiceFactory.getService(ICollectValidateService.class).getEduLevel(result, getModel(), getView());
        return result;
    }

    /**
     * 获取证件字段可见性
     *
     * @param result 结果集
     */
    protected void getCertVisibleField(List<String> result) {
        ServiceFactory.getService(ICollectValidateService.class).getCertVisibleField(result, getModel(), getView());
    }

    /**
     * Hook for building the dynamic layout of one group; it returns null here.
     */
    protected FlexPanelAp loadMetas(InfoGroupEntity infoGroupEntity, InfoGroupConfigEntity infoGroupConfigEntity,
                                    DynViewParamEntity dynViewParamEntity) {
        return null;
    }

    protected InfoGroupConfigEntity getInfoGroupConfigData() {
        // The "config" custom parameter must be present. It is re-serialized and parsed into a new
        // typed object on each call, so changes to the returned entity are not kept.
        JSONObject jsonObject = (JSONObject) getView().getFormShowParameter().getCustomParam("config");
        return JSONObject.parseObject(jsonObject.toJSONString(), InfoGroupConfigEntity.class);
    }

    /**
     * The "data" custom parameter is returned as the raw JSON array, without conversion.
     */
    protected JSONArray getInfoGroupData() {
        return (JSONArray) (getView().getFormShowParameter().getCustomParam("data"));
    }

    protected InfoGroupEntity getInfoGroupEntityData() {
        // Parses the "param" group and refreshes the field cache, so OCR lookups in
        // propertyChanged match this group.
        JSONObject jsonObject = (JSONObject) getView().getFormShowParameter().getCustomParam("param");
        InfoGroupEntity infoGroupEntity = JSONObject.parseObject(jsonObject.toJSONString(), InfoGroupEntity.class);
        initEntityCache(infoGroupEntity);
        return infoGroupEntity;
    }

    /**
     * Rebuilds the cached field map only when it is missing or belongs to another group id. Fields
     * are grouped by page key; for example, fields on pages p1, p1, p2 become {p1: [two fields],
     * p2: [one field]}. A null page key makes groupingBy throw.
     */
    private void initEntityCache(InfoGroupEntity infoGroupEntity) {
        if (HRStringUtils.isEmpty(getPageCache().get("entityFieldMap"))
                || !String.valueOf(infoGroupEntity.getInfoGroupId()).equals(getPageCache().get("groupId"))) {
            Map<String, List<InfoGroupField>> entityFieldMap = infoGroupEntity.getInfoGroupFieldList().stream()
                    .collect(Collectors.groupingBy(InfoGroupField::getPageKey));
            getPageCache().put("entityFieldMap", SerializationUtils.toJsonString(entityFieldMap));
            getPageCache().put("groupId", String.valueOf(infoGroupEntity.getInfoGroupId()));
        }
    }

    /**
     * True only when the "approve" custom parameter equals the String "1"; a missing value, or a
     * non-String such as an Integer 1, gives false. The overload applies the same rule to a given
     * show parameter.
     */
    protected boolean isApprove(){
        Object approve = this.getView().getFormShowParameter().getCustomParam("approve");
        if(!HRObjectUtils.isEmpty(approve)){
            return "1".equals(approve);
        }
        return false;
    }

    protected boolean isApprove(FormShowParameter formShowParameter){
        Object approve = formShowParameter.getCustomParam("approve");
        if(!HRObjectUtils.isEmpty(approve)){
            return "1".equals(approve);
        }
        return false;
    }

    /**
     * Reads the JSON list cached under "imageCache"; a missing entry gives a new empty list that
     * putImageCache can store back.
     */
    protected List<ImageCacheEntity> getImageCacheList() {
        IPageCache pageCache = getPageCache();
        String imageCacheStr =  pageCache.get("imageCache");
        List<ImageCacheEntity> imageCacheEntityList =  new ArrayList<>();
        if (HRStringUtils.isNotEmpty(imageCacheStr)) {
            imageCacheEntityList =  JSON.parseArray(imageCacheStr,ImageCacheEntity.class);
        }
        return imageCacheEntityList;
    }

    protected void putImageCache(List<ImageCacheEntity> imageCacheEntityList){
        IPageCache pageCache = getPageCache();
        pageCache.put("imageCache",JSON.toJSONString(imageCacheEntityList));
    }

    /**
     * The page is added to the tab first and then configured. Its id and key "infogroup" + group
     * number are what tabSelected strips, and its parent "infogroup" is the Tab key handled in
     * onGetControl.
     */
    protected void buildTabPage(TabAp tabAp, InfoGroupEntity infoGroupEntity, TabPageAp tabPageAp){
        tabAp.getItems().add(tabPageAp);
        tabPageAp.setName(new LocaleString(infoGroupEntity.getInfoGroupName()));
        tabPageAp.setId("infogroup" + infoGroupEntity.getInfoGroupNumber());
        tabPageAp.setKey("infogroup" + infoGroupEntity.getInfoGroupNumber());
        tabPageAp.setHomeTab(true);
        tabPageAp.setClickable(true);
        tabPageAp.setParentId("infogroup");
    }

    /**
     * Builds an outline-style button: theme-colored text and one-pixel theme-colored borders on
     * all sides, a white background, no text wrap, and zero bottom/left margin and vertical
     * padding.
     */
    protected ButtonAp buildButton(String key, String name) {
        ButtonAp button = new ButtonAp();
        button.setKey(key);
        button.setName(new LocaleString(name));
        button.setAutoTextWrap(false);
        button.setForeColor("themeColor");
        button.setBackColor("#ffffff");
        Style style = new Style();
        Border border = new Border();
        border.setLeft("1px_solid_themeColor");
        border.setTop("1px_solid_themeColor");
        border.setRight("1px_solid_themeColor");
        border.setBottom("1px_solid_themeColor");
        style.setBorder(border);
        Margin margin = new Margin();
        margin.setBottom("0px");
        margin.setLeft("0px");
        style.setMargin(margin);
        Padding padding = new Padding();
        padding.setTop("0px");
        padding.setBottom("0px");
        style.setPadding(padding);
        button.setStyle(style);
        return button;
    }

    protected FieldAp buildCertTypeField(String key, InfoGroupConfigEntity infoGroupConfigEntity) {
        ComboField comboField = new ComboField();
        List<InfoGroupCertEntity> infoGroupCertEntityList = infoGroupConfigEntity.getInfoGroupCertEntityList();
        //配置证件类型下拉排序
        String certSortInfoStr = "{\"1010\":1,\"1060\":2,\"1070\":3,\"1050\":4,\"1020\":5}";
        Map<String,Integer> certSortRuleMap = JSONObject.parseObject(certSortInfoStr, Map.class);
        infoGroupCertEntityList = infoGroupCertEntityList.stream().sorted(Comparator.comparingInt(cert -> certSortRuleMap.getOrDefault(cert.getCertTypeNumber(), Integer.MAX_VALUE))).collect(Collectors.toList());

        // Each certificate type becomes a combo item with its name as caption and its number as
        // value.
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(infoGroupCertEntityList.size());
        for (InfoGroupCertEntity infoGroupCertEntity : infoGroupCertEntityList) {
            ComboItem item = new ComboItem();
            item.setImageKey("");
            //证件名称
            item.setCaption(new LocaleString(infoGroupCertEntity.getCertTypeName()));
            item.setValue(infoGroupCertEntity.getCertTypeNumber());
            items.add(item);
        }
        comboField.setItems(items);
        comboField.setMustInput(true);
        comboField.setId(key);
        comboField.setKey(key);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setField(comboField);
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(ResManager.getLocaleString("证件类型", "CollectActivityAddPlugin_0", "hr-hom-formplugin"));
        // The field is mandatory and fires the update event, so a certificate type change reaches
        // the server-side propertyChanged handling.
        fieldAp.setFireUpdEvt(true);
        return fieldAp;
    }

    /**
     * 获取识别模版编号
     */
    public static String getTemplateNumber(Long fieldId, String groupIdStr, Long fieldcerttype) {
        if (HRStringUtils.isEmpty(groupIdStr)) {
            return "";
        }
        Long groupId = Long.parseLong(groupIdStr);
        if (groupId.equals(CollectConfigConstant.GROUP_ID_CANCRE)) {
            if (InfoGroupCertTypeEnum.IDCARD.getId().equals(fieldcerttype)) {
                if(InfoGroupFieldConstants.FACE_IMAGE.equals(fieldId)) {
                    return "OPM-IDCardFront";
                }
                if(InfoGroupFieldConstants.FACE_REVERSE.equals(fieldId)) {
                    return "OPM-IdCardBack";
                }
            } else if (InfoGroupCertTypeEnum.PASSPORT.getId().equals(fieldcerttype)) {
            }
        } else if (groupId.equals(CollectConfigConstant.GROUP_ID_CANEDUEXP)) {
            if ("field1249297648691749896".equals("field"+fieldId)) {
                return "OPM-Diploma";
            }
            if ("field1249297648691749894".equals("field"+fieldId)) {
                return "OPM-CertificateOfDegree";
            }
        } else {
            if ("field1371742664319348736".equals("field"+fieldId)) {
                return "OPM-CertificateOfResignation";
            }
            if (groupId.equals(CollectConfigConstant.GROUP_ID_CANBANKCARD)) {
                return "OPM-BankCard";
            }
        }
        return "";
    }

    /**
     * 进行ocr 获取结果
     */
    public static void executeOCRTask(ClientCallBackEvent event, IFormView view, String type) {
        // Fetches OCR results for a client callback and fills fields from the first result only.
        // The event name equals the template number chosen by getTemplateNumber, and it decides
        // which result type the value is cast to. An empty result list, or a name not listed,
        // changes nothing.
        LOGGER.info("executeOCRTask start");
        DataEntityPropertyCollection properties = view.getModel().getDataEntityType().getProperties();
        List<Object> results = IHomToCvpAppService.getInstance().getOcrResult(event, view, type);
        if (CollectionUtils.isEmpty(results)) {
            return;
        }
        //OCR识别结果数据
        Object resultData = results.get(0);
        switch (event.getName()) {
            case "OPM-IdCardBack":
            case "OPM-IDCardFront":
                OcrToBusinessUtils.ocrToIdCard((OcrIdCardResult) resultData, properties, view);
                break;
            case "OPM-BankCard":
                OcrToBusinessUtils.ocrToBankCard((OcrBankCardResult) resultData, properties, view);
                break;
            case "OPM-Diploma":
                OcrToBusinessUtils.ocrToEduResult((DiplomaResult) resultData, properties, view);
                break;
            case "OPM-CertificateOfDegree":
                OcrToBusinessUtils.ocrToDegreeResult((CertificateOfDegreeResult) resultData, properties, view);
                break;
            case "OPM-CertificateOfResignation":
                OcrToBusinessUtils.ocrToPerWorkResult((CertificateOfResignationResult) resultData, properties, view);
                break;
            default:
                break;
        }
    }

    /**
     * Scans every page's field list for the field id and returns that field's page key, or "" when
     * none matches; when several pages match, the last one visited wins. The AtomicReference lets
     * the lambda write the result.
     */
    public static String getPageKey(Long fieldLongId, Map<String, JSONArray> entityFieldMap) {
        AtomicReference<String> page = new AtomicReference<>("");
        entityFieldMap.forEach((pageKey, value) -> {
            // Values are fastjson arrays, because the cached map is parsed without element types,
            // so each is converted to typed fields before matching.
            List<InfoGroupField> infoGroupFields = value.toJavaList(InfoGroupField.class);
            Optional<InfoGroupField> fieldOptional = infoGroupFields.stream().filter(field -> fieldLongId.equals(field.getFieldId())).findFirst();
            if (fieldOptional.isPresent()) {
                InfoGroupField infoGroupField = fieldOptional.get();
                page.set(infoGroupField.getPageKey());
            }
        });
        return page.get();
    }

}
