/*
 * Drives the form that adds or edits one certificate row (hcf_cancre) of an onboarding candidate.
 * When the form opens, the type id and record id come from custom parameters: setVisibleByCreType
 * shows the panels and fields of that type, and an existing row is loaded into the model. Changing
 * the type clears and refills fields, and ID-card images can be read by OCR. On the save
 * operation, beforeDoOperation runs a chain of checks and then writes the row itself through
 * updateOrSaveCancreInfo, which closes the form and refreshes its parent. The static
 * type-to-fields map, widened by extension plugins, decides which fields are shown, cleared and
 * saved.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.cvp.IHomToCvpAppService;
import kd.hr.hom.business.application.extension.ICertificateInfoService;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.application.impl.extension.PersonInfoExService;
import kd.hr.hom.business.application.impl.page.CertificatePageServiceImpl;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.page.ICertificatePageService;
import kd.hr.hom.business.application.utils.CertificateFieldUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.common.IBaseDataDomainService;
import kd.hr.hom.business.domain.service.hcf.IHcfDataDomainService;
import kd.hr.hom.business.domain.service.impl.collect.CollectServiceImpl;
import kd.hr.hom.common.constant.BaseDataIdConstants;
import kd.hr.hom.common.constant.HcfCanCreConstants;
import kd.hr.hom.common.entity.CertificateField;
import kd.hr.hom.common.entity.IDCardInfo;
import kd.hr.hom.common.entity.ocr.AlgoResultData;
import kd.hr.hom.common.entity.ocr.OcrIdCardResult;
import kd.hr.hom.common.enums.InfoGroupCertTypeEnum;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.hr.hom.common.util.IDCardUtils;
import kd.hr.hom.common.util.PutValueToModelUtils;
import kd.hr.hom.formplugin.web.base.HomDataBaseEdit;

/**
 * Besides the form events, it acts as F7 and upload listener, both registered in registerListener;
 * the F7 callback is empty, and of the upload callbacks only remove() is overridden here.
 */
public class CertificateUpdateEdit extends HomDataBaseEdit implements BeforeF7SelectListener, UploadListener, Serializable {
    private static final Log logger = LogFactory.getLog(CertificateUpdateEdit.class);
    /**
     * Keys of the layout panels toggled by setVisibleByCreType: the photo panel and the field
     * panel, one image panel per built-in type with its own images, the prompt shown while no type
     * is chosen, and three placeholder panels that only the passport layout hides.
     */
    private static final String PANELKEY_CREPHOTOPANELAP = "crephotopanelap";
    private static final String PANELKEY_IDCARDPANEL = "idcardpanel";
    private static final String PANELKEY_PERMANENTLIVEPANEL = "permanentlivepanel";
    private static final String PANELKEY_HKANDMCPASSPANEL = "hkandmcpasspanel";
    private static final String PANELKEY_TAIWANPASSPANEL = "taiwanpasspanel";
    private static final String PANELKEY_PASSPORTCARDPANEL = "passportcardpanel";
    private static final String PANELKEY_FIELDSPANEL = "fieldspanel";
    private static final String PANELKEY_SELECTBLANKPANEL = "selectblankpanel";
    /**
     * Key of the generic attachment panel control, used by setCommonAttachmentPanel and
     * getCertificateDyForSave when the type has no entry in CREDENTIALSTYPE_FIELDSET.
     */
    private static final String ATTACHMENT_COMMON = "attachmentcommon";
    /**
     * Attachment field key under which those generic attachments are stored and read for the
     * hcf_cancre row.
     */
    private static final String ATTACHMENT_COMMON_STD = "attachmentpanelap_std";
    private static final String PANELKEY_PLACEHOLDERA = "placeholderapanel";
    private static final String PANELKEY_PLACEHOLDERB = "placeholderbpanel";
    private static final String PANELKEY_PLACEHOLDERC = "placeholdercpanel";
    /**
     * Only the operation with this key goes through the validation and save path in
     * beforeDoOperation; the row is written by this plugin rather than by the operation.
     */
    private static final String OPKEY_SAVE = "donothing_save";
    private static final String CREDENTIALS_TYPE_COMMON = "credentialsTypeCommon";
    /**
     * Pseudo type id that keys FIELDSET_COMMON; every getOrDefault lookup on
     * CREDENTIALSTYPE_FIELDSET falls back to it when a type id has no entry of its own.
     */
    private static final Long CREDENTIALS_TYPE_COMMON_ID = -1L;
    /**
     * Union of all certificate fields on the form. setVisibleByCreType hides all of them before
     * showing the chosen type's set, and afterCreateNewData uses it as the column list to query
     * and copy. Extension plugins add their property names at run time; since it is an instance
     * field the additions belong to this plugin instance, and repeated additions change nothing
     * because it is a set.
     */
    private Set<String> FIELDSET_FIELDSPANEL = Sets
            .newHashSet("ismajor", "percardname", "number", "lastnameen", "firstnameen", "gender", "nation", "birthdate",
                    "nationality", "country", "issuedate", "expirationdate", "regionmul", "issuingauthoritymul",
                    "isidentity", "cardlocation", "firstname", "lastname", "ispermanent");
    /**
     * Per-type field sets: each lists the fields shown for a type, emptied when the type is
     * picked, and copied into the saved row; page fields outside the set are neither shown nor
     * saved.
     */
    private static Set<String> FIELDSET_IDCARD = ImmutableSet
            .of("percardname", "number", "gender", "nation", "birthdate", "issuedate",
                    "expirationdate", "ismajor", "isidentity", "cardlocation", "ispermanent", "issuingauthoritymul");
    private static Set<String> FIELDSET_PERMANENTLIVE = ImmutableSet
            .of("percardname", "number", "gender", "birthdate", "nationality", "issuedate", "ismajor", "isidentity",
                    "ispermanent", "expirationdate");
    private static Set<String> FIELDSET_FOREIGNERWORK = ImmutableSet
            .of("percardname", "number", "gender", "issuingauthoritymul", "nationality", "issuedate", "ismajor",
                    "isidentity", "ispermanent", "expirationdate");
    private static Set<String> FIELDSET_DRIVER = ImmutableSet
            .of("percardname", "number", "gender", "birthdate", "nationality", "issuedate", "ismajor",
                    "isidentity", "ispermanent", "cardlocation", "expirationdate");
    private static Set<String> FIELDSET_OFFICER = ImmutableSet
            .of("percardname", "number", "gender", "birthdate", "issuedate", "expirationdate", "ismajor",
                    "isidentity", "ispermanent", "cardlocation", "nation", "issuingauthoritymul");
    private static Set<String> FIELDSET_PASSCHECK = ImmutableSet
            .of("percardname", "number", "gender", "birthdate", "issuedate", "expirationdate", "ismajor",
                    "isidentity", "ispermanent", "cardlocation", "lastnameen", "firstnameen", "regionmul", "issuingauthoritymul");
    private static Set<String> FIELDSET_HKANDMCPASS = ImmutableSet
            .of("percardname", "number", "gender", "birthdate", "issuedate", "expirationdate", "regionmul",
                    "ismajor", "isidentity", "ispermanent", "cardlocation", "nation", "issuingauthoritymul");
    /**
     * Fallback set for types with no entry of their own: name, number, expiry and the three flags.
     */
    private static Set<String> FIELDSET_COMMON = ImmutableSet
            .of("percardname", "number", "expirationdate", "ismajor", "isidentity", "ispermanent");
    private static Set<String> FIELDSET_TAIWANPASS = ImmutableSet
            .of("percardname", "number", "gender", "birthdate", "issuedate", "expirationdate", "regionmul",
                    "ismajor", "isidentity", "ispermanent", "cardlocation", "nation", "issuingauthoritymul");
    private static Set<String> FIELDSET_PASSPORT = ImmutableSet.
            of("percardname", "number", "lastnameen", "firstnameen", "gender", "birthdate", "nationality",
                    "issuedate", "expirationdate", "regionmul", "ismajor", "isidentity", "lastname", "firstname", "ispermanent", "issuingauthoritymul");
    /**
     * 证件类型与界面字段映射关系
     */
    private static Map<Long, Set<String>> CREDENTIALSTYPE_FIELDSET = new HashMap<Long, Set<String>>() {
        {
            // Built-in entries map type ids from HcfCanCreConstants to the sets above, and several
            // ids share one set, for example NUMBER_1030_S_ID and NUMBER_1040_S_ID reuse the
            // ID-card set. The map is static and mutable, so entries put later by
            // setCertificateField are shared by every instance of this plugin and can replace
            // these.
            put(HcfCanCreConstants.CREDENTIALSTYPE_ID_IDCARD, FIELDSET_IDCARD);
            put(HcfCanCreConstants.CREDENTIALSTYPE_ID_PASSPORT, FIELDSET_PASSPORT);
            put(HcfCanCreConstants.NUMBER_1030_S_ID, FIELDSET_IDCARD);
            put(HcfCanCreConstants.NUMBER_1040_S_ID, FIELDSET_IDCARD);
            put(HcfCanCreConstants.CREDENTIALSTYPE_ID_PERMANENTLIVE, FIELDSET_PERMANENTLIVE);
            put(HcfCanCreConstants.CREDENTIALSTYPE_ID_HKANDMCPASS, FIELDSET_HKANDMCPASS);
            put(HcfCanCreConstants.CREDENTIALSTYPE_ID_TAIWANPASS, FIELDSET_TAIWANPASS);
            put(HcfCanCreConstants.NUMBER_1080_S_ID, FIELDSET_OFFICER);
            put(HcfCanCreConstants.NUMBER_1090_S_ID, FIELDSET_PASSCHECK);
            put(HcfCanCreConstants.NUMBER_1100_S_ID, FIELDSET_PASSCHECK);
            put(HcfCanCreConstants.NUMBER_1110_S_ID, FIELDSET_DRIVER);
            put(HcfCanCreConstants.NUMBER_1120_S_ID, FIELDSET_FOREIGNERWORK);
            put(HcfCanCreConstants.NUMBER_1130_S_ID, FIELDSET_FOREIGNERWORK);
            put(HcfCanCreConstants.NUMBER_1140_S_ID, FIELDSET_FOREIGNERWORK);
            // Fallback entry, read through getOrDefault(creTypeId,
            // get(CREDENTIALS_TYPE_COMMON_ID)).
            put(CREDENTIALS_TYPE_COMMON_ID, FIELDSET_COMMON);
        }
    };
    /**
     * 证件类型与照片附件fieldKey映射关系
     */
    private static Map<Long, Map<String, String>> CRETYPE_IMAGE_MAP = ImmutableMap.<Long, Map<String, String>>builder()
        // 中国大陆二代居民身份证
        .put(HcfCanCreConstants.CREDENTIALSTYPE_ID_IDCARD, ImmutableMap.<String, String>builder()
                .put("faceimage", "idfrontimage").put("reverseimage", "idbackimage").build())
        // 护照
        .put(HcfCanCreConstants.CREDENTIALSTYPE_ID_PASSPORT, ImmutableMap.<String, String>builder()
                .put("faceimage", "passportfrontimage").build())
        // 永久居留证
        .put(HcfCanCreConstants.CREDENTIALSTYPE_ID_PERMANENTLIVE,
                ImmutableMap.<String, String>builder().put("faceimage", "permanentlivefrontimage")
                        .put("reverseimage", "permanentlivebackimage").build())
        // 港澳通行证
        .put(HcfCanCreConstants.CREDENTIALSTYPE_ID_HKANDMCPASS,
                ImmutableMap.<String, String>builder().put("faceimage", "hkandmcpassfrontimage")
                        .put("reverseimage", "hkandmcpassimage").build())
        // 台湾通行证
        .put(HcfCanCreConstants.CREDENTIALSTYPE_ID_TAIWANPASS,
                ImmutableMap.<String, String>builder().put("faceimage", "taiwanpassfrontimage")
                        .put("reverseimage", "taiwanpassbackimage").build())
        // 其他证件
        .put(HcfCanCreConstants.NUMBER_DEFAULT_ID, ImmutableMap.<String, String>builder().put("faceimage", "faceimage")
                .put("reverseimage", "reverseimage").build())
        .build();

    private static final long serialVersionUID = 5494970780249547013L;
    /**
     * Control keys of the generic image panel used by showImage and showDiffBackImg: the panel
     * itself, the front and back image areas with their captions, and the wrapper key for control
     * metadata.
     */
    private static final String CERTIFICATEPANEL = "certificatepanel";
    private static final String FACEAP = "faceap";
    private static final String REVERSEAP = "reverseap";
    private static final String ITEM = "item";
    private static final String REVERSELABEL = "reverselabel";
    private static final String FACELABEL = "facelabel";

    /**
     * Runs for new and edit forms alike: date ranges first, then the layout of the type passed in,
     * then the stored row when an id is passed, and finally the prefill from base info.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Date limits are set before any data so they hold for loaded and new values alike.
        this.initScopeForDateControl();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A null id means a new certificate; only an existing one is loaded below.
        Long pkId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("id"));
        // Without a type parameter the id stays 0, and setVisibleByCreType(0) shows only the blank
        // prompt panel.
        long creTypeID = 0L;
        if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("credentialstype.id"))) {
            creTypeID = Long.parseLong(formShowParameter.getCustomParam("credentialstype.id").toString());
        }
        this.setVisibleByCreType(creTypeID);
        if (!HRObjectUtils.isEmpty(pkId)) {
            // Both the internal and the SDK extension points can return extra certificate property
            // names; each collection returned by callReplace is added to FIELDSET_FIELDSPANEL so
            // those columns are queried and copied as well.
            HRPluginProxy<ICertificateInfoService> hrPluginProxy =
                    HRPlugInProxyFactory.create(null, ICertificateInfoService.class,
                            "kd.hr.hom.business.application.extension.ICertificateInfoService", null);
            HRPluginProxy<kd.sdk.hr.hom.business.personinfo.ICertificateInfoService> hrPluginProxySdk =
                    HRPlugInProxyFactory.create(null, kd.sdk.hr.hom.business.personinfo.ICertificateInfoService.class,
                            "kd.sdk.hr.hom.business.personinfo.ICertificateInfoService", null);
            hrPluginProxy.callReplace(service -> service.getCertExtProperties()).forEach(extProperties ->
                    FIELDSET_FIELDSPANEL.addAll(extProperties));
            hrPluginProxySdk.callReplace(service -> service.getCertExtProperties()).forEach(extProperties ->
                    FIELDSET_FIELDSPANEL.addAll(extProperties));
            // 扩展字段控制
            Set<String> exFields = PersonInfoExService.getExFields(this.getView());
            if (!CollectionUtils.isEmpty(exFields)) {
                FIELDSET_FIELDSPANEL.addAll(exFields);
            }
            Long candidateId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("candidate"));
            // Column list for the query, such as
            // "candidate,credentialstype,faceimage,reverseimage,birthday,ismajor,number,..." with
            // the panel fields in HashSet order; faceimage and reverseimage are the stored image
            // columns that putValueToPhoto later maps onto page fields.
            StringBuilder properties = new StringBuilder("candidate").append(',').append("credentialstype").append(',')
                    .append("faceimage").append(',').append("reverseimage").append(',').append("birthday");
            FIELDSET_FIELDSPANEL.forEach(x -> properties.append(',').append(x));
            Map<String, String> entityFields = Maps.newHashMapWithExpectedSize(2);
            entityFields.put("hcf_cancre", properties.toString());
            // Returns the candidate's rows per entity; only the hcf_cancre collection is read
            // here.
            Map<String, DynamicObjectCollection> map =
                    IHomToHcfAppService.getInstance().getCandidate(candidateId, entityFields, 0L);
            DynamicObjectCollection creCollection = map.get("hcf_cancre");
            for (DynamicObject certificateInfo : creCollection) {
                // pkId is unboxed for this comparison and is non-null because of the check above;
                // rows of the candidate's other certificates are skipped, and the loop stops at
                // the match.
                if (certificateInfo.getLong("id") == pkId) {
                    DynamicObject credentialsType = certificateInfo.getDynamicObject("credentialstype");
                    // A missing type becomes 0. The type is set first, then the field copy passes
                    // the whole panel set rather than only the type's set.
                    this.getModel().setValue("credentialstype",
                            credentialsType == null ? 0 : credentialsType.getLong("id"));
                    PutValueToModelUtils.putValueToModel(this.getView(), certificateInfo, FIELDSET_FIELDSPANEL.toArray(new String[0]));
                    this.putValueToPhoto(certificateInfo);
                    // A permanent certificate has no expiry, so the date field stays hidden,
                    // matching what changeWithIspermanent does on a change.
                    if (certificateInfo.getBoolean("ispermanent")) {
                        this.getView().setVisible(false, "expirationdate");
                    }
                    break;
                }
            }
        }
        // Runs for new and existing records; it only fills empty fields, so values loaded from the
        // stored certificate are kept.
        this.setValueWhenNew();
    }

    /**
     * Prefills personal fields from the candidate's hcf_canbaseinfo row, mapping name to
     * percardname, birthday to birthdate and folk to nation; a field that already holds a value is
     * left alone, and without a base-info row nothing changes. Also called after a type change,
     * once the new type's fields have been emptied.
     */
    private void setValueWhenNew() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("candidate"));
        DynamicObject canBaseInfo =
                IHomToHcfAppService.getInstance().getSingleRowEntity(candidateId, "hcf_canbaseinfo");
        if (HRObjectUtils.isEmpty(canBaseInfo)) {
            return;
        }
        HOMObjectUtils.setFieldValueIfEmpty(this.getModel(), "percardname", canBaseInfo.get("name"));
        HOMObjectUtils.setFieldValueIfEmpty(this.getModel(), "gender", canBaseInfo.get("gender"));
        HOMObjectUtils.setFieldValueIfEmpty(this.getModel(), "nationality", canBaseInfo.get("nationality"));
        HOMObjectUtils.setFieldValueIfEmpty(this.getModel(), "birthdate", canBaseInfo.get("birthday"));
        HOMObjectUtils.setFieldValueIfEmpty(this.getModel(), "nation", canBaseInfo.get("folk"));
    }

    /**
     * 证件照片字段赋值
     *
     * @param certificateInfo 单行证件信息
     */
    private void putValueToPhoto(DynamicObject certificateInfo) {
        DynamicObject credentialsType = certificateInfo.getDynamicObject("credentialstype");
        Long creTypeId = HRObjectUtils.isEmpty(credentialsType) ? 0 : credentialsType.getLong("id");
        // Keys are stored columns and values are page fields. For a passport row the page field
        // passportfrontimage receives the column faceimage and no reverse image is set; a missing
        // type (id 0) or any unmapped type uses the default entry, copying faceimage and
        // reverseimage into fields of the same names.
        Map<String, String> imageMap = CRETYPE_IMAGE_MAP.getOrDefault(creTypeId,
                CRETYPE_IMAGE_MAP.get(HcfCanCreConstants.NUMBER_DEFAULT_ID));
        if (CollectionUtils.isEmpty(imageMap)) {
            return;
        }
        for (Map.Entry<String, String> entry : imageMap.entrySet()) {
            this.getModel().setValue(entry.getValue(), certificateInfo.getString(entry.getKey()));
        }
    }

    /**
     * 初始化日期控件选择范围
     */
    private void initScopeForDateControl() {
        // One "today" feeds all three limits: birth date at most yesterday, issue date at most
        // today, expiry date at least today. Opened on the 10th, the latest selectable birth date
        // is the 9th and the earliest expiry the 10th.
        Date today = new Date();
        DateEdit birthDateEdit = this.getView().getControl("birthdate");
        birthDateEdit.setMaxDate(HRDateTimeUtils.addDay(today, -1L));
        DateEdit issueDateEdit = this.getView().getControl("issuedate");
        issueDateEdit.setMaxDate(today);
        DateEdit expirationDateEdit = this.getView().getControl("expirationdate");
        expirationDateEdit.setMinDate(today);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        // Dispatch by changed field. The three image fields run OCR only when the new value is
        // non-empty and OCR is enabled for the view, so clearing an image does nothing; each
        // handler gets its own template code.
        switch (propertyName) {
            case "credentialstype":
                this.changeWithCredentialsType();
                break;
            case "idfrontimage":
                if (HRObjectUtils.isEmpty(args.getChangeSet()[0].getNewValue())
                        || !IHomToCvpAppService.getInstance().isEnableOcr(this.getView())) {
                    break;
                }
                this.ocrIdFrontImage(propertyName, "OPM-IdCardBack");
                break;
            case "idbackimage":
                if (HRObjectUtils.isEmpty(args.getChangeSet()[0].getNewValue())
                        || !IHomToCvpAppService.getInstance().isEnableOcr(this.getView())) {
                    break;
                }
                this.ocrIdBackImage(propertyName, "OPM-IDCardFront");
                break;
            case "passportfrontimage":
                if (HRObjectUtils.isEmpty(args.getChangeSet()[0].getNewValue())
                        || !IHomToCvpAppService.getInstance().isEnableOcr(this.getView())) {
                    break;
                }
                this.ocrPassportFrontImage(propertyName, "OPM-IdCardBack");
                break;
            // ispermanent falls through into the empty default branch, which has no effect.
            case "ispermanent":
                this.changeWithIspermanent();
            default:
        }
    }

    /**
     * Marking a certificate permanent empties and hides expirationdate, so no expiry is kept with
     * it; unmarking only shows the field again and leaves it empty.
     */
    private void changeWithIspermanent() {
        boolean ispermanent = HOMObjectUtils.getBooleanValOfObject(this.getModel().getValue("ispermanent"));
        if (ispermanent) {
            this.getModel().setValue("expirationdate", null);
            this.getView().setVisible(false, "expirationdate");
        } else
            this.getView().setVisible(true, "expirationdate");
    }

    /**
     * 证件类型值改变事件
     */
    private void changeWithCredentialsType() {
        // Extension maps are merged first so the new type's set already includes extension fields
        // before it is looked up.
        this.setCertificateField();
        DynamicObject credentialsType = this.getModel().getDataEntity().getDynamicObject("credentialstype");
        // Clearing the type changes nothing: panels and values stay as they were.
        if (!HRObjectUtils.isEmpty(credentialsType)) {
            Long creTypeId = credentialsType.getLong("id");
            this.setVisibleByCreType(creTypeId);
            // Each field of the new type is emptied, then the base info refills name, gender,
            // nationality, birth date and nation where empty. Switching to a passport, for
            // example, empties lastnameen and firstnameen and refills percardname; nation may be
            // filled too but stays hidden because the passport set does not list it.
            Set<String> fieldSet = CREDENTIALSTYPE_FIELDSET.getOrDefault(creTypeId,
                    CREDENTIALSTYPE_FIELDSET.get(CREDENTIALS_TYPE_COMMON_ID));
            for (String field : fieldSet) {
                this.getModel().setValue(field, null);
            }
            setValueWhenNew();
        }
    }

    /**
     * Merges extension field sets into CREDENTIALSTYPE_FIELDSET. Maps keyed by type number come
     * from the internal and then the SDK extension point and are merged with putAll, so a later
     * map wins for the same number; each number is resolved to an hbss_credentialstype id. Maps
     * keyed by id from the SDK point are put afterwards and override entries for the same id.
     * Called before binding, before every operation and on each type change.
     */
    private void setCertificateField() {
        Map<String, Set<String>> mapsTemp = new HashMap<>();
        HRPluginProxy<ICertificateInfoService> hrPluginProxy =
                HRPlugInProxyFactory.create(null, ICertificateInfoService.class,
                        "kd.hr.hom.business.application.extension.ICertificateInfoService", null);
        List<Map<String, Set<String>>> maps = hrPluginProxy.callReplace(service -> service.getExtPropertiesByCert());
        maps.forEach(mapsTemp::putAll);
        HRPluginProxy<kd.sdk.hr.hom.business.personinfo.ICertificateInfoService> hrPluginProxySdk =
                HRPlugInProxyFactory.create(null, kd.sdk.hr.hom.business.personinfo.ICertificateInfoService.class,
                        "kd.sdk.hr.hom.business.personinfo.ICertificateInfoService", null);
        List<Map<String, Set<String>>> mapsSdkTemp = hrPluginProxySdk.callReplace(service -> service.getExtPropertiesByCert());
        mapsSdkTemp.forEach(mapsTemp::putAll);
        for (Map.Entry<String, Set<String>> stringSetEntry : mapsTemp.entrySet()) {
            String key = stringSetEntry.getKey();
            // Entries with an empty field set, and numbers with no type record, are skipped, so
            // they never replace an existing entry.
            if (HRObjectUtils.isEmpty(stringSetEntry.getValue())) {
                continue;
            }
            DynamicObject dynamicObject =
                    HomCommonRepository.queryDynamicObjectByNumber("hbss_credentialstype", "id,number", key);
            if (HRObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            CREDENTIALSTYPE_FIELDSET.put(dynamicObject.getLong("id"), stringSetEntry.getValue());
        }
        List<Map<Long, Set<String>>> mapsSdk = hrPluginProxySdk.callReplace(service -> service.getExtPropertiesByCertID());
        // Null maps returned by the SDK point are ignored.
        mapsSdk.stream().filter(Objects::nonNull).forEach(CREDENTIALSTYPE_FIELDSET::putAll);
        mapsSdk.stream().filter(Objects::nonNull).forEach(sdkMapItem -> {
            if (HRObjectUtils.isEmpty(sdkMapItem)) {
                return;
            }
            CREDENTIALSTYPE_FIELDSET.putAll(sdkMapItem);
        });
    }

    /**
     * 统一处理ocr识别
     *
     * @param propertyName   字段名
     * @param templateNumber 模板编码
     * @return 结果
     */
    private Object ocrImage(String propertyName, String templateNumber) {
        // Shows a loading mask, reads the stored url of the image field and calls the OCR service
        // for entity hcf_cancre with the template code. A non-zero error code shows the service
        // description, or a default text when it is empty, and yields null; a zero code without
        // data also shows the default text and yields null. Callers treat null as nothing to fill.
        this.getView().showLoading(
                ResManager.getLocaleString("OCR文本识别中…", "InfoGroupDynViewMobilePlugin_10", "hr-hom-formplugin"));
        String relativeUrl = this.getModel().getDataEntity().getString(propertyName);
        // An empty url returns null before the service is called.
        if (HRStringUtils.isEmpty(relativeUrl)) {
            return null;
        }
        AlgoResultData algoResultData = IHomToCvpAppService.getInstance()
                .distinguishOcrImage("hcf_cancre", templateNumber, relativeUrl);
        logger.info("===algoResultData.errorCode:{}===", algoResultData.getErrorCode());
        logger.info("===algoResultData.description:{}==", algoResultData.getDescription());
        // The mask is hidden as soon as the service has answered, before any tip appears.
        this.getView().hideLoading();
        if (algoResultData.getErrorCode() != 0) {
            if (HRStringUtils.isEmpty(algoResultData.getDescription())) {
                this.getView().showTipNotification(ResManager.loadKDString("暂未识别到文本信息，请重新上传或手动输入。",
                        "Ocrcomn_4", "hr-hom-formplugin"));
            } else {
                this.getView().showTipNotification(algoResultData.getDescription());
            }
            return null;
        }
        Object data = algoResultData.getData();
        if (data == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂未识别到文本信息，请重新上传或手动输入。",
                    "Ocrcomn_4", "hr-hom-formplugin"));
        }
        return data;
    }

    /**
     * 处理身份证正面图片
     */
    private void ocrIdFrontImage(String propertyName, String templateNumber) {
        // Any exception from parsing or lookups is caught, logged and shown as a tip, so a failed
        // recognition leaves the form usable.
        try {
            Object data = this.ocrImage(propertyName, templateNumber);
            if (data == null) {
                return;
            }
            // data is taken as JSON text and parsed with fastjson into OcrIdCardResult.
            OcrIdCardResult ocrIdCardResult =
                    JSONObject.parseObject(data.toString(), OcrIdCardResult.class);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("证件信息识别成功！", "CertificateUpdateEdit_5", "hr-hom-formplugin"));
            this.setFieldValueWithOcr("percardname", ocrIdCardResult.getName());
            // The recognized sex text is resolved to a base-data record; with no text, gender is
            // left untouched.
            String sexName = ocrIdCardResult.getSex();
            if (HRStringUtils.isNotEmpty(sexName)) {
                DynamicObject gender = IBaseDataDomainService.getInstance().getSexInfo(sexName, null);
                this.setFieldValueWithOcr("gender", gender);
            }
            // Recognized ethnic names are matched in hbss_flok by name after the localized suffix
            // 族 is appended, so 汉 becomes 汉族; only the one localized value compared here is looked
            // up unchanged.
            String nation = ocrIdCardResult.getNation();
            String chuanQing = ResManager
                    .loadKDString("穿青人", "OcrToBusinessUtils_0", "hr-hom-formplugin");
            if (!HRStringUtils.equals(nation, chuanQing)) {
                String zu = ResManager.loadKDString("族", "OcrToBusinessUtils_1", "hr-hom-formplugin");
                nation = ocrIdCardResult.getNation() + zu;
            }
            // The query result may be null when no name matches; it is passed to
            // setFieldValueWithOcr as it is.
            DynamicObject flokObj = HomCommonRepository.queryDynamicObject("hbss_flok", "id",
                    new QFilter[] {new QFilter("name", "=", nation)});
            this.setFieldValueWithOcr("nation", flokObj);
            // Birth date, address (into cardlocation) and the ID number fill the remaining
            // front-side fields.
            this.setFieldValueWithOcr("birthdate", ocrIdCardResult.getBirth());
            this.setFieldValueWithOcr("cardlocation", ocrIdCardResult.getAddress());
            this.setFieldValueWithOcr("number", ocrIdCardResult.getIdNum());
        } catch (Exception exp) {
            logger.error("===ocrIdFrontImage===", exp);
            this.getView().showTipNotification(exp.getMessage());
        }
    }

    /**
     * 处理身份证背面图片
     */
    private void ocrIdBackImage(String propertyName, String templateNumber) {
        // Same flow as the front side, filling the issuing authority, issue date and expiry date.
        try {
            Object data = this.ocrImage(propertyName, templateNumber);
            if (data == null) {
                return;
            }
            OcrIdCardResult ocrIdCardResult =
                    JSONObject.parseObject(data.toString(), OcrIdCardResult.class);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("证件信息识别成功！", "CertificateUpdateEdit_5", "hr-hom-formplugin"));
            // issuingauthoritymul holds a localized value, so the recognized text is wrapped in a
            // LocaleString.
            this.setFieldValueWithOcr("issuingauthoritymul", new LocaleString(ocrIdCardResult.getAuthority()));
            this.setFieldValueWithOcr("issuedate", ocrIdCardResult.getIssuedate());
            this.setFieldValueWithOcr("expirationdate", ocrIdCardResult.getExpirationdate());
        } catch (Exception exp) {
            logger.error("===ocrIdBackImage===", exp);
            this.getView().showTipNotification(exp.getMessage());
        }
    }

    private void ocrPassportFrontImage(String propertyName, String templateNumber) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Extension field sets are refreshed before any operation so a save copies the current
        // sets.
        this.setCertificateField();
        // While the onboarding bill counts as enrolled, every operation is cancelled; the check
        // shows its own tip.
        Long onbrdId = HRJSONUtils
                .getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        if (IOnbrdCommonAppService.getInstance().isEnrolledWithTip(this.getView(), onbrdId)) {
            args.setCancel(true);
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        // 保存操作
        if (OPKEY_SAVE.equals(operate.getOperateKey())) {
            DynamicObject dynamicObjectPage = this.getView().getModel().getDataEntity();
            DynamicObject credentialsType = dynamicObjectPage.getDynamicObject("credentialstype");
            String credentialsNumber = dynamicObjectPage.getString("number");
            ICertificatePageService certificatePageService = new CertificatePageServiceImpl();
            // A number rejected for the chosen type shows a tip and stops the chain, so the row is
            // not written; each check below that returns stops the write the same way.
            if (!certificatePageService.validateCreNumber(credentialsType, credentialsNumber)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("身份证号码校验不通过", "CertificateUpdateEdit_0",
                                "hr-hom-formplugin"));
                return;
            }
            // Passing the current id keeps the edited record out of the duplicate search.
            Long id = HRJSONUtils
                    .getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
            // 判断同一证件号码不能被多个候选人添加,同一候选人不能重复添加
            Set<Long> candidateId =
                    new CertificatePageServiceImpl().judgeCertificateIfDuplicate(credentialsType, credentialsNumber, id);
            // Candidate ids that already use this type and number are turned into candidate
            // numbers; only a non-empty result blocks the save and cancels the operation, listing
            // those numbers in the tip.
            if (!CollectionUtils.isEmpty(candidateId)) {
                String candidateNumStr = IOnbrdCommonAppService.getInstance().validCandidate(candidateId);
                if (!HRStringUtils.isEmpty(candidateNumStr)) {
                    String msg = String.format(ResManager
                            .loadKDString("您填写的数据与候选人编号为%s的“证件号码”存在重复，请仔细核对", "OnbrdInfoEdit_15",
                                    "hr-hom-formplugin"), candidateNumStr);
                    this.getView().showTipNotification(msg);
                    args.setCancel(true);
                    return;
                }
            }
            // 判断同一类型证件是否添加过
            if (this.judgeCreTypeIfDuplicate(dynamicObjectPage)) {
                // A second certificate of the same type for this candidate is refused; the tip
                // names the type, or shows an empty name when no type is chosen.
                String creTypeName =
                        HRObjectUtils.isEmpty(credentialsType) ? "" : credentialsType.getString("name");
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("检测到已有“%s”数据，请先删除已有证件再进行新增", "CertificateUpdateEdit_1",
                                "hr-hom-formplugin"), creTypeName));
                return;
            }

            // A transient onboarding bill is built: the stored bill's fields are copied in when
            // the bill exists, then the page's type and number replace the certificate fields, so
            // validOnePersonWithTip checks the person with the values about to be saved.
            DynamicObject dy = new DynamicObject(MetadataServiceHelper.getDataEntityType("hom_onbrdbillbase"));
            Long onbrdid = HRJSONUtils
                    .getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
            DynamicObject onbrdBillInfo =
                    HomCommonRepository.queryDynamicObjectByPk("hom_onbrdbillbase",
                            "certificatenumber,certificatetype,peremail,phone,name,viewtype,employeeno,candidatenumber",
                            onbrdid);
            if (!HRObjectUtils.isEmpty(onbrdBillInfo)) {
                HRDynamicObjectUtils.copy(onbrdBillInfo, dy);
            }
            dy.set("certificatetype", credentialsType);
            dy.set("certificatenumber", credentialsNumber);
            Optional<String> cardRes = IHomToHrpiAppService.getInstance().validOnePersonWithTip(dy,
                    "certificatenumber");
            // A present value is the message to show; an empty Optional lets the chain continue.
            if (cardRes.isPresent()) {
                // 证件已存在
                getView().showTipNotification(cardRes.get());
                return;
            }
            // Date rules of the page data are checked by the service; a non-empty message blocks
            // the write.
            String errorMsg = new CertificatePageServiceImpl().validateDateField(dynamicObjectPage);
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                this.getView().showTipNotification(errorMsg);
                return;
            }
            // All checks passed: the row is assembled and written here.
            this.updateOrSaveCancreInfo();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Without OCR, the hint about image recognition is hidden.
        if (!IHomToCvpAppService.getInstance().isEnableOcr()) {
            this.getView().setVisible(false, "ocrtip");
        }
        // Merging extension sets before binding lets afterBindData decide on the generic
        // attachment panel with them in place.
        this.setCertificateField();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setCommonAttachmentPanel();
        // Once a certificate is major the flag is locked; another certificate becomes major only
        // by being saved with the flag, which demotes this one in updateOrSaveCancreInfo.
        if (this.getModel().getDataEntity().getBoolean("ismajor")) {
            this.getView().setEnable(false, "ismajor");
        }
    }

    /**
     * 设置通用证件类型的附件面板
     */
    private void setCommonAttachmentPanel() {
        // Handles types without their own field set: their stored generic attachments are loaded
        // into the attachment panel when any exist, and the certificate name becomes required on
        // both the control and the entity property, so the rule applies in the form and in the
        // model.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long pkId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("id"));
        long creTypeId = 0L;
        if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("credentialstype.id"))) {
            creTypeId = Long.parseLong(formShowParameter.getCustomParam("credentialstype.id").toString());
        }
        // Plain get with no fallback, the same test as in getCertificateDyForSave, so a type that
        // loads attachments here also saves them there.
        if (CREDENTIALSTYPE_FIELDSET.get(creTypeId) == null) {
            List<Map<String, Object>> attachments =
                    AttachmentServiceHelper.getAttachments("hcf_cancre", pkId, ATTACHMENT_COMMON_STD);
            AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENT_COMMON);
            if (!CollectionUtils.isEmpty(attachments)) {
                attachmentPanel.bindData(attachments);
            }
            TextEdit flexEdit = this.getView().getControl("percardname");
            flexEdit.setMustInput(true);
            TextProp textProp =
                    (TextProp) this.getModel().getDataEntityType().getProperties().get("percardname");
            textProp.setMustInput(true);
        }
    }

    /**
     * 判断同一类型证件是否已经添加过
     *
     * @return 是=true，否=false
     */
    private boolean judgeCreTypeIfDuplicate(DynamicObject certificateInfo) {
        DynamicObject credentialsType = certificateInfo.getDynamicObject("credentialstype");
        long creTypeId = HRObjectUtils.isEmpty(credentialsType) ? 0 : credentialsType.getLong("id");
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(
                this.getView().getFormShowParameter().getCustomParam("candidate"));
        Long id = HRJSONUtils
                .getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        // A null id (new record) becomes 0 so the unboxed comparison below works.
        id = (id == null ? 0L : id);
        // The service's map for the candidate. A key counts as a conflict when it equals the
        // selected type id and differs from the edited id; the first such key ends the loop with
        // the result below, and no match returns false.
        Map<Long, String> creTypeNumberMap =
                new CertificatePageServiceImpl().getCreTypeNumberMap(candidateId);
        for (Map.Entry<Long, String> entry : creTypeNumberMap.entrySet()) {
            // 排除当前编辑的证件
            if (id.longValue() != entry.getKey().longValue() && creTypeId == entry.getKey()) {
                // 护照无此校验
                return !InfoGroupCertTypeEnum.PASSPORT.getId().equals(id);
            }
        }
        return false;
    }

    /**
     * 根据证件类型设置关联字段的显隐
     *
     * @param creType 证件类型
     */
    private void setVisibleByCreType(long creType) {
        // Type 0 means none chosen: only the blank prompt panel is visible and no field is
        // touched.
        if (creType == 0) {
            this.getView().setVisible(false, PANELKEY_CREPHOTOPANELAP, PANELKEY_FIELDSPANEL, ATTACHMENT_COMMON);
            this.getView().setVisible(true, PANELKEY_SELECTBLANKPANEL);
            return;
        } else {
            // Every type-specific panel is hidden first, then the shared photo and field panels,
            // both image areas and the placeholders are shown; the branches below reopen one type
            // panel or the generic one.
            this.getView().setVisible(false, PANELKEY_SELECTBLANKPANEL, PANELKEY_PASSPORTCARDPANEL, PANELKEY_IDCARDPANEL,
                    PANELKEY_PERMANENTLIVEPANEL, PANELKEY_HKANDMCPASSPANEL, PANELKEY_TAIWANPASSPANEL, ATTACHMENT_COMMON,
                    CERTIFICATEPANEL);
            this.getView().setVisible(true, FACEAP, REVERSEAP);
            this.getView().setVisible(true, PANELKEY_CREPHOTOPANELAP, PANELKEY_FIELDSPANEL);
            this.getView().setVisible(true, PANELKEY_PLACEHOLDERA, PANELKEY_PLACEHOLDERB, PANELKEY_PLACEHOLDERC);
        }
        // Extension property names join the panel set so they are hidden too unless the type's set
        // lists them.
        HRPluginProxy<ICertificateInfoService> hrPluginProxy =
                HRPlugInProxyFactory.create(null, ICertificateInfoService.class,
                        "kd.hr.hom.business.application.extension.ICertificateInfoService", null);
        hrPluginProxy.callReplace(service -> service.getCertExtProperties())
                .forEach(properties -> FIELDSET_FIELDSPANEL.addAll(properties));
        HRPluginProxy<kd.sdk.hr.hom.business.personinfo.ICertificateInfoService> hrPluginProxySdk =
                HRPlugInProxyFactory.create(null, kd.sdk.hr.hom.business.personinfo.ICertificateInfoService.class,
                        "kd.sdk.hr.hom.business.personinfo.ICertificateInfoService", null);
        hrPluginProxySdk.callReplace(service -> service.getCertExtProperties())
                .forEach(properties -> FIELDSET_FIELDSPANEL.addAll(properties));
        // Hide everything, then show the type's set, falling back to FIELDSET_COMMON; an unknown
        // type thus shows only name, number, expiry and the three flags.
        this.getView().setVisible(false, FIELDSET_FIELDSPANEL.toArray(new String[0]));
        Set<String> fieldSet = CREDENTIALSTYPE_FIELDSET.getOrDefault(creType,
                CREDENTIALSTYPE_FIELDSET.get(CREDENTIALS_TYPE_COMMON_ID));
        this.getView().setVisible(true, fieldSet.toArray(new String[0]));
        DateEdit expirationDateEdit = this.getView().getControl("expirationdate");
        // A tip left by an earlier type is removed; only the ID-card branch adds one back.
        expirationDateEdit.hideTips();
        if (creType == HcfCanCreConstants.CREDENTIALSTYPE_ID_IDCARD) {
            this.getView().setVisible(true, PANELKEY_IDCARDPANEL);
            Tips tips = new Tips();
            tips.setContent(new LocaleString(ResManager.loadKDString("若为长期有效的中国二代居民身份证，则证件到期日期默认为:2199-12-31。",
                    "CertificateUpdateEdit_2", "hr-hom-formplugin")));
            tips.setType("text");
            tips.setTriggerType("hover");
            expirationDateEdit.addTips(tips);
        } else if (creType == HcfCanCreConstants.CREDENTIALSTYPE_ID_PASSPORT) {
            this.getView().setVisible(true, PANELKEY_PASSPORTCARDPANEL);
            // The passport layout drops the three placeholder panels.
            this.getView().setVisible(false, PANELKEY_PLACEHOLDERA, PANELKEY_PLACEHOLDERB, PANELKEY_PLACEHOLDERC);
        } else if (creType == HcfCanCreConstants.CREDENTIALSTYPE_ID_PERMANENTLIVE) {
            this.getView().setVisible(true, PANELKEY_PERMANENTLIVEPANEL);
        } else if (creType == HcfCanCreConstants.CREDENTIALSTYPE_ID_HKANDMCPASS) {
            this.getView().setVisible(true, PANELKEY_HKANDMCPASSPANEL);
        } else if (creType == HcfCanCreConstants.CREDENTIALSTYPE_ID_TAIWANPASS) {
            this.getView().setVisible(true, PANELKEY_TAIWANPASSPANEL);
        } else if (creType == HcfCanCreConstants.NUMBER_1080_S_ID) {
            // Types using the generic image panel get type-specific captions; null keeps the
            // default caption.
            this.showImage(creType, ResManager.loadKDString("内容页", "CertificateUpdateEdit_7",
                    "hr-hom-formplugin"), null);
        } else if (creType == HcfCanCreConstants.NUMBER_1110_S_ID) {
            this.showImage(creType, ResManager.loadKDString("驾驶证主页", "CertificateUpdateEdit_8",
                    "hr-hom-formplugin"), null);
        } else if (creType == HcfCanCreConstants.NUMBER_1120_S_ID || creType == HcfCanCreConstants.NUMBER_1130_S_ID
                || creType == HcfCanCreConstants.NUMBER_1140_S_ID) {
            this.showImage(creType, ResManager.loadKDString("个人信息面", "CertificateUpdateEdit_6",
                    "hr-hom-formplugin"), null);
        } else if (creType == HcfCanCreConstants.NUMBER_1030_S_ID || creType == HcfCanCreConstants.NUMBER_1040_S_ID
                || creType == HcfCanCreConstants.NUMBER_1090_S_ID
                || creType == HcfCanCreConstants.NUMBER_1100_S_ID) {
            // These types use the generic image panel with both default captions.
            this.showImage(creType, null, null);
        } else {
            // Any other type, including one added only by extensions, gets the generic attachment
            // panel.
            this.getView().setVisible(true, ATTACHMENT_COMMON);
        }
    }

    /**
     * 显示图片
     *
     * @param creType 证件类型
     */
    private void showImage(Long creType, String faceImageName, String resImageName) {
        // The panel is shown before the lookup, so a type without a CertificateField keeps the
        // panel with the captions and images it had.
        this.getView().setVisible(true, CERTIFICATEPANEL);
        CertificateField certificateField = CertificateFieldUtils.CERTIFICATE_IMAGE_MAP.getOrDefault(creType, null);
        if (certificateField == null) {
            return;
        }
        String faceUrl = certificateField.getFaceUrl();
        String reverseUrl = certificateField.getReverseUrl();
        // Each side's image area is hidden when its url is blank; setVisibleByCreType shows both
        // again on its next call.
        if (StringUtils.isBlank(faceUrl)) {
            this.getView().setVisible(false, FACEAP);
        }
        if (StringUtils.isBlank(reverseUrl)) {
            this.getView().setVisible(false, REVERSEAP);
        }
        this.showDiffBackImg(faceImageName, resImageName, faceUrl, reverseUrl);
    }

    /**
     * 正面照和反面照说明文字
     */
    private void showDiffBackImg(String faceImageName, String resImgLab, String imgUrl, String resImgUrl) {
        // 显示图片默认label
        if (HRStringUtils.isEmpty(faceImageName)) {
            // Null or empty captions fall back to defaults; for a driving licence the front reads
            // 驾驶证主页 and the back 证件反面.
            faceImageName = ResManager.loadKDString("证件正面", "CertificateUpdateEdit_9", "hr-hom-formplugin");
        }
        Label faceLabelAp = this.getView().getControl(FACELABEL);
        faceLabelAp.setText(faceImageName);
        if (HRStringUtils.isEmpty(resImgLab)) {
            resImgLab = ResManager.loadKDString("证件反面", "CertificateUpdateEdit_10", "hr-hom-formplugin");
        }
        Label resLabelAp = this.getView().getControl(REVERSELABEL);
        resLabelAp.setText(resImgLab);
        // The url goes into the control's metadata as {item: {bgik: url}}; a blank url leaves that
        // control's metadata unchanged.
        if (HRStringUtils.isNotEmpty(imgUrl)) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
            Map<String, Object> item = Maps.newHashMapWithExpectedSize(1);
            map.put("bgik", imgUrl);
            item.put(ITEM, map);
            this.getView().updateControlMetadata("faceimage", item);
        }
        if (HRStringUtils.isNotEmpty(resImgUrl)) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
            Map<String, Object> item = Maps.newHashMapWithExpectedSize(1);
            map.put("bgik", resImgUrl);
            item.put(ITEM, map);
            this.getView().updateControlMetadata("reverseimage", item);
        }
    }

    /**
     * 组装证件信息以备保存
     *
     * @param candidateId       候选人ID
     * @param creInfoFromPage   页面上的数据
     * @return 证件保存信息
     */
    private DynamicObject getCertificateDyForSave(Long candidateId, DynamicObject creInfoFromPage) {
        // For an existing record the stored version rows are looked up by id and candidate; the
        // first row, if any, supplies the boid.
        Long id = HRJSONUtils
                .getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id"));
        DynamicObject cancreDyo = null;
        if (!HRObjectUtils.isEmpty(id)) {
            DynamicObjectCollection coll =
                    IHomToHcfAppService.getInstance().getHisMultiRowEntityById(id, candidateId, "hcf_cancre");
            if (!CollectionUtils.isEmpty(coll)) {
                cancreDyo = coll.get(0);
            }
        } else {
            // A new record gets a freshly generated hcf_cancre id, used for the row and for its
            // attachments.
            id = ORM.create().genLongId("hcf_cancre");
        }

        DynamicObject certificateDy =
                new DynamicObject(MetadataServiceHelper.getDataEntityType("hcf_cancre"));
        // 组织人信息证件boid
        if (cancreDyo == null) {
            certificateDy.set("boid", null);
        } else {
            certificateDy.set("boid", cancreDyo.getLong("boid"));
        }
        // An edit with a stored row is sent with id 0 plus the stored boid; a new record, or an id
        // with no stored row, carries the id itself and a null boid.
        certificateDy.set("id", HRObjectUtils.isEmpty(cancreDyo) ? id : 0);
        certificateDy.set("candidate", candidateId);
        certificateDy.set("ismajor", creInfoFromPage.getBoolean("ismajor"));
        DynamicObject credentialsType = creInfoFromPage.getDynamicObject("credentialstype");
        certificateDy.set("credentialstype", credentialsType);
        // credentialsType is non-null here because updateOrSaveCancreInfo returns earlier
        // otherwise. Types without their own field set save the generic panel's attachments under
        // this id, then delete the uids that remove() recorded in the parent view's page cache.
        if (CREDENTIALSTYPE_FIELDSET.get(credentialsType.getLong("id")) == null) {
            AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENT_COMMON);
            Map<String, Object> attachmentDataMap = new HashMap<>(2);
            attachmentDataMap.put(ATTACHMENT_COMMON_STD, attachmentPanel.getAttachmentData());
            AttachmentServiceHelper.saveTempAttachments("hcf_cancre", id, "hcf", attachmentDataMap);
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                IPageCache cache = parentView.getPageCache();
                String removeUidString = cache.get("removeUid");
                if (!HRStringUtils.isEmpty(removeUidString)) {
                    Set<String> removeUidSet = (Set<String>) SerializationUtils
                            .fromJsonString(removeUidString, Set.class);
                    // A final copy of id is needed because id may be reassigned above and the
                    // lambda can only capture effectively final variables.
                    Long finalId = id;
                    removeUidSet.forEach(uid -> {
                        AttachmentServiceHelper.remove("hcf_cancre", finalId, uid);
                    });
                }
            }
        }
        Long creTypeId = credentialsType.getLong("id");
        Map<String, String> imageMap = CRETYPE_IMAGE_MAP.getOrDefault(creTypeId,
                CRETYPE_IMAGE_MAP.get(HcfCanCreConstants.NUMBER_DEFAULT_ID));
        // Image columns are filled from the page fields per CRETYPE_IMAGE_MAP, the reverse of
        // putValueToPhoto.
        if (imageMap != null)
            for (Map.Entry<String, String> entry : imageMap.entrySet()) {
                certificateDy.set(entry.getKey(), creInfoFromPage.get(entry.getValue()));
            }
        // Only the type's fields are copied; other page fields are not saved, apart from extension
        // fields set later by PersonInfoExService.
        Set<String> fieldSet = CREDENTIALSTYPE_FIELDSET.getOrDefault(creTypeId,
                CREDENTIALSTYPE_FIELDSET.get(CREDENTIALS_TYPE_COMMON_ID));
        for (String fieldName : fieldSet) {
            certificateDy.set(fieldName, creInfoFromPage.get(fieldName));
        }
        return certificateDy;

    }

    /**
     * 删除附件时在父页面缓存中记录待删除附件的uid
     */
    public void remove(UploadEvent evt) {
        // Only attachment panels count. The uid of the first entry in the event is added to a
        // JSON-serialized set kept in the parent view's page cache under removeUid, merged with
        // the uids already there; stored attachments are deleted only when getCertificateDyForSave
        // runs during a save.
        if (evt.getSource() instanceof AttachmentPanel) {
            IPageCache cache = this.getView().getParentView().getPageCache();
            Object[] attachs = evt.getUrls();
            Map<String, Object> attachment = (Map<String, Object>) attachs[0];
            Object removeUid = attachment.get("uid");
            String removeUidString = cache.get("removeUid");
            Set<String> removeUidSet = new HashSet<>(attachs.length);
            if (!HRStringUtils.isEmpty(removeUidString)) {
                removeUidSet = (Set<String>) SerializationUtils.fromJsonString(removeUidString, Set.class);
            }
            removeUidSet.add(removeUid.toString());
            cache.put("removeUid", SerializationUtils.toJsonString(removeUidSet));
        }
    }

    /**
     * 保存证件信息
     */
    private void updateOrSaveCancreInfo() {
        // 单据页面上的数据
        DynamicObject dynamicObjectPage = this.getView().getModel().getDataEntity();
        // Without a type there is nothing to save and the form stays open.
        DynamicObject credentialsType = dynamicObjectPage.getDynamicObject("credentialstype");
        if (HRObjectUtils.isEmpty(credentialsType)) {
            return;
        }
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(
                this.getView().getFormShowParameter().getCustomParam("candidate"));
        // 要保存的数据
        DynamicObject certificateDy = this.getCertificateDyForSave(candidateId, dynamicObjectPage);
        // 数据库中数据
        DynamicObjectCollection certificateFromDBs =
                IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, "hcf_cancre");
        // Collects every row to write: demoted major rows first, the edited row last.
        DynamicObjectCollection updateCollection = new DynamicObjectCollection();
        // 数据库中无数据，直接赋值主证件
        if (CollectionUtils.isEmpty(certificateFromDBs)) {
            // The first certificate of a candidate becomes major, whatever the page flag says.
            certificateDy.set("ismajor", Boolean.TRUE);
        } else {
            // Saving a major certificate demotes each other stored major row; the row with the
            // same boid is the one being edited and is skipped. Each demoted row is copied into a
            // current-version object before it joins the batch.
            if (certificateDy.getBoolean("ismajor")) {
                for (DynamicObject certificateFromDB : certificateFromDBs) {
                    if (certificateDy.getLong("boid") == certificateFromDB.getLong("boid")) {
                        continue;
                    }
                    if (certificateFromDB.getBoolean("ismajor")) {
                        certificateFromDB.set("ismajor", Boolean.FALSE);
                        // 要保存的对象 转 有效版对象
                        DynamicObject cancreInfoCopy =
                                HOMObjectUtils.copyHcfHisDynamicObject("hcf_cancre", certificateFromDB);
                        updateCollection.add(cancreInfoCopy);
                    }
                }
            }
        }
        // 获取并设置扩展字段值
        PersonInfoExService.setExFieldValue(this.getView(), certificateDy);
        updateCollection.add(certificateDy);
        Map<String, DynamicObjectCollection> map = Maps.newHashMapWithExpectedSize(2);
        map.put("hcf_cancre", updateCollection);
        List<Map<String, DynamicObjectCollection>> list = new ArrayList<>(1);
        list.add(map);
        // All rows go in one call, as a one-element list whose map holds only hcf_cancre.
        Map<String, Object> result =
                IHomToHcfAppService.getInstance().saveOrUpdateCandidates(list);
        // The success flag decides between closing the form and showing the returned message.
        Boolean isSuccess = Boolean.valueOf(result.get("success").toString());
        if (isSuccess) {
            // Marking the page as closed lets beforeClosed skip the unsaved-changes prompt and
            // release the lock.
            this.getPageCache().put("isalreadyclose", "1");
            this.getView().close();
            // When the parent is the hom_cancreinfo_view page, the list to refresh sits one level
            // higher; sendFormAction pushes the refresh to that view.
            if (HRStringUtils.equals(this.getView().getParentView().getEntityId(), "hom_cancreinfo_view")) {
                this.getView().getParentView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
            } else {
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
            }
            // 同步入职单证件号码
            Long onbrdId = HRJSONUtils
                    .getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
            // On success the onboarding bill's certificate number is synced from the saved row and
            // syncSubmitPro runs for the bill.
            new CertificatePageServiceImpl().synOnbrdCreNumber(onbrdId, certificateDy);
            // 同步基础信息提交进度
            new CollectServiceImpl().syncSubmitPro(onbrdId);
        } else {
            String message = String.valueOf(result.get("message"));
            this.getView().showErrorNotification(message);
        }
        // Runs after success and failure alike.
        syncInfoToHcfBaseInfo(candidateId, certificateDy);

    }

    private void syncInfoToHcfBaseInfo(Long candidateId, DynamicObject certificateDy) {
        // Only ID-card rows are synced; a number that IDCardUtils cannot parse stops here.
        DynamicObject certificateType = certificateDy.getDynamicObject("credentialstype");
        long cerTypeNum = certificateType.getLong("id");
        if (!HcfCanCreConstants.CREDENTIALSTYPE_ID_IDCARD.equals(cerTypeNum)) {
            // 非身份证 新增/修改 不同步个人基本信息
            return;
        }
        IDCardInfo idCardInfo = IDCardUtils.parse(certificateDy.getString("number"));
        if (idCardInfo == null) {
            return;
        }
        // An empty field list for hcf_canbaseinfo; the candidate's first base-info row, when
        // found, is copied into a current-version object, otherwise a new one is created for the
        // candidate.
        Map<String, String> entityFieldsMap = Maps.newHashMapWithExpectedSize(2);
        entityFieldsMap.put("hcf_canbaseinfo", "");
        IHcfDataDomainService hcfDataDomainService = IHcfDataDomainService.getInstance();
        Map<Long, Map<String, DynamicObjectCollection>> candidateInfoMaps =
                hcfDataDomainService.queryOrLoadHcfAttachedData(ImmutableList.of(candidateId), entityFieldsMap);
        DynamicObject canBaseInfo = null;
        if (!CollectionUtils.isEmpty(candidateInfoMaps)) {
            Map<String, DynamicObjectCollection> candidateInfoMap = candidateInfoMaps.get(candidateId);
            if (!CollectionUtils.isEmpty(candidateInfoMap)) {
                DynamicObjectCollection baseInfos = candidateInfoMap.get("hcf_canbaseinfo");
                if (!CollectionUtils.isEmpty(baseInfos)) {
                    canBaseInfo = baseInfos.get(0);
                }
            }
        }
        DynamicObject newCanBaseInfo;
        if (canBaseInfo == null) {
            logger.info("cannot find baseinfo");
            newCanBaseInfo = HOMObjectUtils.newHcfHisDynamicObject("hcf_canbaseinfo", candidateId);
        } else {
            newCanBaseInfo = HOMObjectUtils.copyHcfHisDynamicObject("hcf_canbaseinfo", canBaseInfo);
        }

        // Nationality, gender and birthday are set only when empty, so existing base info is kept:
        // nationality defaults to the HBSS_NATIONALITY_1010 record, gender follows the parsed flag
        // (true picks HBSS_SEX_1010, false HBSS_SEX_1020), and birthday comes from the number.
        DynamicObject nationalityChina = IBaseDataDomainService.getInstance().getBaseDataInfoById(
                "hbss_nationality", BaseDataIdConstants.HBSS_NATIONALITY_1010, "number");
        HOMObjectUtils.setFieldValueIfEmpty(newCanBaseInfo, "nationality", nationalityChina);
        DynamicObject sexMan = IBaseDataDomainService.getInstance()
                .getBaseDataInfoById("hbss_sex", BaseDataIdConstants.HBSS_SEX_1010, "number");
        DynamicObject sexWoman = IBaseDataDomainService.getInstance()
                .getBaseDataInfoById("hbss_sex", BaseDataIdConstants.HBSS_SEX_1020, "number");
        HOMObjectUtils.setFieldValueIfEmpty(newCanBaseInfo, "gender", idCardInfo.getGender() ? sexMan : sexWoman);
        HOMObjectUtils.setFieldValueIfEmpty(newCanBaseInfo, "birthday", idCardInfo.getBirthDay());
        // The row is saved even when every field was already filled.
        hcfDataDomainService.saveHcfAttachedData("hcf_canbaseinfo", new DynamicObject[]{newCanBaseInfo});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The type field gets the F7 listener and the generic attachment panel the upload
        // listener, through which remove() receives deletions.
        BasedataEdit edit = this.getView().getControl("credentialstype");
        edit.addBeforeF7SelectListener(this);
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentcommon");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        // Unsaved changes cancel the close and hand over to clickCancelChanged, unless a
        // successful save already marked the page as closed.
        String isAlreadyClose = this.getPageCache().get("isalreadyclose");
        if (this.getModel().getDataChanged() && HRStringUtils.isEmpty(isAlreadyClose)) {
            beforeClosedEvent.setCancel(true);
            this.clickCancelChanged("cancel");
        } else {
            // View mode closes without releasing the bill lock.
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (HRStringUtils.equalsIgnoreCase(status.name(), "VIEW")) {
                return;
            }
            // 释放单据锁
            Long onbrdId = HRJSONUtils
                    .getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
            // The onboarding bill lock is released under hom_cancreinfo_view; a failed release is
            // only logged and the close goes ahead.
            boolean flag = IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdId,
                    "hom_cancreinfo_view");
            if (!flag) {
                logger.info("release DataMutex fail {}", onbrdId);
            }
        }
    }
}
