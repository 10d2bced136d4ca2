/*
 * Renders and saves one information group on a mobile onboarding collection form, building its
 * fields at runtime from the InfoGroupEntity and InfoGroupConfigEntity JSON passed as show
 * parameters. getEntityType adds a dynamic property per field, loadCustomControlMetas and the bind
 * events build the flex-panel layout, and beforeBindData loads values from candidate (hcf_*) or
 * onboarding (hom_*) records and caches its working state. That state lives in page-cache keys
 * such as groupId, mainId, pageKey, entityFieldMap and isEditMap, plus per-attachment upload and
 * remove lists. Pressing barsave first runs the beforeClick checks, then click calls save, which
 * writes every page entity, its attachments and the group status, and refreshes the parent views.
 * propertyChanged and onGetControl keep linked fields, OCR recognition and base-data filters in
 * step while the user edits.
 */
package kd.hr.hom.formplugin.mobile.collect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TelephoneField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.impl.page.EduPageServiceImpl;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.page.IEduPageService;
import kd.hr.hom.business.domain.repository.HcfRepository;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.repository.common.HomConfigRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.base.IHomConfigDomainService;
import kd.hr.hom.business.domain.service.collect.DynamicFiledViewServiceFactory;
import kd.hr.hom.business.domain.service.collect.ICollectGroupStatusService;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.business.domain.service.collect.ICollectValidateService;
import kd.hr.hom.business.domain.service.common.IHomConfigService;
import kd.hr.hom.business.domain.service.hcf.IHcfDataDomainService;
import kd.hr.hom.business.domain.service.impl.collect.MultiBaseDataFiledViewServiceImpl;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.hr.hom.common.entity.InfoGroupCertEntity;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.hr.hom.common.enums.InfoGroupCertTypeEnum;
import kd.hr.hom.common.enums.InfoGroupEnum;
import kd.hr.hom.common.enums.InfoGroupFieldTypeEnum;
import kd.hr.hom.common.enums.InfoGroupStatusEnum;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.hr.hom.formplugin.common.CustomStyleUtils;
import kd.hr.hom.formplugin.common.OcrToBusinessUtils;
import kd.hr.hom.formplugin.web.activity.AbstractCollectDynViewPlugin;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 信息组件动态表单移动端
 */
public class InfoGroupDynViewMobilePlugin extends AbstractMobFormPlugin implements AfterF7SelectListener,
        UploadListener, AttachmentOperaClickListener {

    private static final Log logger = LogFactory.getLog(InfoGroupDynViewMobilePlugin.class);

    /**
     * Value checkCertValidate returns for any group that is not the certificate group; it is
     * passed as certResult to certNumberValidate like any other result.
     */
    private static final int CERT_VALIDATE = 0;

    /**
     * Running tasks keyed by a string; the "cancelocr" branch of confirmCallBack looks a task up
     * by the message box custom value and cancels it. A missing key makes that branch return
     * without action.
     */
    private Map<String, Future> futureMap = new HashMap<>();


    /**
     * Gives the model an empty DynamicObject of the current dynamic entity type, so no default
     * values are filled; beforeBindData loads the real values later.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        e.setDataEntity(dataEntity);
    }

    /**
     * Rebuilds the runtime field controls from the same show parameters and hangs them under the
     * "flexpanelap" container, so the server-side view holds controls for the layout that
     * loadCustomControlMetas sent to the client.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String jsonObject = (String) showParameter.getCustomParam("infoGroupEntity");
        InfoGroupEntity infoGroup = JSONObject.parseObject(jsonObject, InfoGroupEntity.class);
        String infoGroupConfigStr = (String) showParameter.getCustomParam("infoGroupConfig");
        InfoGroupConfigEntity infoGroupConfig = SerializationUtils.fromJsonString(infoGroupConfigStr, InfoGroupConfigEntity.class);
        // A null reject set means setFieldCustomStyle adds no reject badges to this runtime copy;
        // preview mode skips the custom styles entirely.
        FlexPanelAp flexPanelAp = this.loadMetas(infoGroup, infoGroupConfig, this.isPreview(showParameter), null);
        Container flexPanel = this.getView().getControl("flexpanelap");
        // buildRuntimeControl yields a container whose children are moved into the existing panel;
        // createControlIndex must follow, or getControl cannot find the new keys by name.
        flexPanel.getItems().addAll(((Container) flexPanelAp.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(flexPanel.getItems());
        this.getModel().updateCache();
    }

    /**
     * Caches the show parameters, loads stored values when an existing record is opened, chooses a
     * default certificate type, and rebuilds the runtime controls. The steps are ordered because
     * save, delete, onGetControl and the checks all read the page-cache keys written here.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String candidateId = (String) showParameter.getCustomParam("candidateid");
        String onboardId = (String) showParameter.getCustomParam("onbrdid");
        String id = (String) showParameter.getCustomParam("id");
        Long activityId = (Long) showParameter.getCustomParam("activityId");
        String isMulti = (String) showParameter.getCustomParam("isMulti");
        String jsonObject = (String) showParameter.getCustomParam("infoGroupEntity");
        InfoGroupEntity infoGroup = JSONObject.parseObject(jsonObject, InfoGroupEntity.class);

        String infoGroupConfigStr = (String) showParameter.getCustomParam("infoGroupConfig");
        InfoGroupConfigEntity infoGroupConfig = SerializationUtils.fromJsonString(infoGroupConfigStr, InfoGroupConfigEntity.class);
        IPageCache pageCache = this.getPageCache();
        // These cache entries are the only source that save, delete, saveCheck and onGetControl
        // use later; onGetControl returns early until "infoGroup" is present.
        pageCache.put("groupId", String.valueOf(infoGroup.getInfoGroupId()));
        pageCache.put("infoGroup", JSONObject.toJSONString(infoGroup));
        pageCache.put("candidateid", candidateId);
        pageCache.put("onbrdid", onboardId);
        // A missing id is stored as "0", which saveData reads as "generate a new id" and which
        // skips the data load below.
        id = Objects.isNull(id) ? "0" : id;
        pageCache.put("mainId", id);
        pageCache.put("infoGroupConfig", infoGroupConfigStr);
        pageCache.put("activityId", String.valueOf(activityId));
        pageCache.put("isMulti", isMulti);
        pageCache.put("rows", (String) showParameter.getCustomParam("rows"));
        this.cacheCertConfig();
        // Groups the fields by the entity they are stored in. For example, two fields on
        // hcf_canbaseinfo and one on hcf_canaddress give two keys, and each key is loaded and
        // saved separately.
        Map<String, List<InfoGroupEntity.InfoGroupField>> entityFieldMap = infoGroup.getInfoGroupFieldList().stream().collect(Collectors.groupingBy(InfoGroupEntity.InfoGroupField::getPageKey));
        // 编辑map key 为实体 value为是否更新
        Map<String, String> isEditMap = new HashMap<>(entityFieldMap.size());
        // Existing data is loaded only when the form is not opened as ADDNEW and an id is given;
        // setDataChanged(false) afterwards keeps the loaded values from counting as user edits.
        if (!OperationStatus.ADDNEW.equals(showParameter.getStatus()) && !HRStringUtils.equals(id, "0")) {
            this.modelBindData(entityFieldMap, candidateId, id, isMulti, isEditMap);
            this.getModel().setDataChanged(false);
            if (OperationStatus.EDIT.equals(showParameter.getStatus())) {
                //展示驳回信息弹框
                this.showRejectInfoFrom(infoGroup, Long.parseLong(this.getPageCache().get("mainId")));
            }
        }
        // Names of fields flagged for OCR; they feed the OCR hint text, and an empty list hides
        // the hint control inside getOcrTipsInfo.
        List<String> fieldNameList = infoGroup.getInfoGroupFieldList().stream()
                .filter(InfoGroupEntity.InfoGroupField::getFieldOcr)
                .map(InfoGroupEntity.InfoGroupField::getFieldName)
                .collect(Collectors.toList());
        // The hint is set only when the dynamic entity type actually has a "textocrtip" property,
        // so forms without that property do not fail.
        if (Objects.nonNull(getModel().getDataEntityType().getProperties().get("textocrtip"))) {
            getModel().setValue("textocrtip", InfoGroupDynViewMobilePlugin.getOcrTipsInfo(fieldNameList, getView()));
        }
        // Only the certificate group has the helper combo "fieldcerttype"; it is enabled here and
        // given a value when the stored record has none.
        if (InfoGroupEnum.CERTIFICATE_INFO.getNumber().equalsIgnoreCase(infoGroup.getInfoGroupNumber())) {
            this.getView().setEnable(Boolean.TRUE, "fieldcerttype");
            Object certtypeValue = this.getModel().getValue("fieldcerttype");
            if (Objects.isNull(certtypeValue) || HRStringUtils.isEmpty((String) certtypeValue)) {
                // With no certificate types configured, the id-card type id is used as the
                // default.
                if (CollectionUtils.isEmpty(infoGroupConfig.getInfoGroupCertEntityList())) {
                    this.getModel().setValue("fieldcerttype", InfoGroupCertTypeEnum.IDCARD.getId());
                } else {
                    // Ranks the configured certificate types: the five listed numbers get ranks 1
                    // to 5, and any other number gets Integer.MAX_VALUE. For example, configured
                    // numbers "1050" and "9999" sort as 1050 (rank 4) and then 9999; the stream
                    // sort is stable, so unlisted types keep their configured order.
                    String certSortInfoStr = "{\"1010\":1,\"1060\":2,\"1070\":3,\"1050\":4,\"1020\":5}";
                    Map<String, Integer> certSortRuleMap = JSONObject.parseObject(certSortInfoStr, Map.class);
                    List<InfoGroupCertEntity> infoGroupCertEntityList = infoGroupConfig.getInfoGroupCertEntityList().stream().sorted(
                            Comparator.comparingInt(cert -> certSortRuleMap.getOrDefault(cert.getCertTypeNumber(), Integer.MAX_VALUE))
                    ).collect(Collectors.toList());
                    // The top-ranked type becomes the default; the list is not empty because the
                    // empty case was handled above.
                    this.getModel().setValue("fieldcerttype", infoGroupCertEntityList.get(0).getCertTypeNumber());
                }
                // Mirrors the combo into the real certificate-type field and its _id column,
                // because getEntityType registers the combo with setDbIgnore(true) and
                // setDyDataFromModel saves the real field.
                this.getModel().setValue("field" + InfoGroupFieldConstants.CERT_TYPE,
                        this.getModel().getValue("fieldcerttype"));
                this.getModel().getDataEntity().set("field" + InfoGroupFieldConstants.CERT_TYPE + "_id",
                        this.getModel().getValue("fieldcerttype"));
            }
            // Prefills name, gender, nationality, birthday and folk from the candidate's
            // hcf_canbaseinfo row through HOMObjectUtils.setFieldValueIfEmpty; nothing happens
            // when candidateId is blank or no row is found.
            if (!HRStringUtils.isBlank(candidateId)) {
                DynamicObject canBaseInfo = IHomToHcfAppService.getInstance().getSingleRowEntity(Long.parseLong(candidateId), "hcf_canbaseinfo");
                if (canBaseInfo != null) {
                    HOMObjectUtils.setFieldValueIfEmpty(this.getModel(), "field" + InfoGroupFieldConstants.CERT_NAME, canBaseInfo.get("name"));
                    HOMObjectUtils.setFieldValueIfEmpty(this.getModel(), "field" + InfoGroupFieldConstants.CERT_GENDER, canBaseInfo.get("gender"));
                    HOMObjectUtils.setFieldValueIfEmpty(this.getModel(), "field" + InfoGroupFieldConstants.CERT_NATIONALITY, canBaseInfo.get("nationality"));
                    HOMObjectUtils.setFieldValueIfEmpty(this.getModel(), "field" + InfoGroupFieldConstants.CERT_BIR, canBaseInfo.get("birthday"));
                    HOMObjectUtils.setFieldValueIfEmpty(this.getModel(), "field" + InfoGroupFieldConstants.CERT_NATION, canBaseInfo.get("folk"));
                }
            }
        }
        // The title shows the group name and is disabled, so it is not editable.
        this.getModel().setValue("texttitle", infoGroup.getInfoGroupName());
        this.getView().setEnable(Boolean.FALSE, "texttitle");
        // Builds the layout again, this time after the values are loaded, and appends its runtime
        // controls to "flexpanelap", re-indexing them so getControl can resolve each "field<id>"
        // key.
        FlexPanelAp flexPanelAp = this.loadMetas(infoGroup, infoGroupConfig, this.isPreview(showParameter), null);
        Container fldPanel = this.getView().getControl("flexpanelap");
        fldPanel.getItems().addAll(((Container) flexPanelAp.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(fldPanel.getItems());
        // The page keys are joined with commas, for example "hcf_canbaseinfo,hcf_canaddress", and
        // save splits them again; isEditMap is cached only after modelBindData has filled it.
        String pageKeys = String.join(",", entityFieldMap.keySet());
        this.getPageCache().put("isEditMap", JSONObject.toJSONString(isEditMap));
        pageCache.put("pageKey", pageKeys);
        // Serialized so that save, saveCheck and the OCR paths can read it back as a Map of page
        // key to JSONArray of fields.
        pageCache.put("entityFieldMap", SerializationUtils.toJsonString(entityFieldMap));
    }


    /**
     * Adjusts visibility and enabled state once the values are bound: the notes and reject
     * buttons, the certificate, education and language sections, the date controls and the
     * major-certificate checkbox.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String hasRejectField = (String) formShowParameter.getCustomParam("hasRejectField");
        String jsonObject = (String) this.getView().getFormShowParameter().getCustomParam("infoGroupEntity");
        InfoGroupEntity infoGroup = JSONObject.parseObject(jsonObject, InfoGroupEntity.class);
        // Counts the fields that carry a remark; the "announcenment" button appears only when at
        // least one does, and afterDoOperation lists those remarks.
        int remarkFieldCount = infoGroup.getInfoGroupFieldList().stream()
                .filter(infoGroupField -> !HRObjectUtils.isEmpty(infoGroupField.getFieldRemark())).toArray().length;
        this.getView().setVisible(remarkFieldCount > 0, "announcenment");
        // hasRejectField is set to "1" by loadCustomControlMetas when this record has rejected
        // fields, which makes the modifytail button visible.
        this.getView().setVisible(HRStringUtils.equals(hasRejectField, "1"), "modifytail");
        ServiceFactory.getService(ICollectValidateService.class).dealCertField(this.getModel(), this.getView());
        this.setUnEnable();
        // In H5 preview the whole mobile toolbar, including barsave, is hidden.
        if (HRStringUtils.isNotEmpty((String) formShowParameter.getCustomParam("h5preview"))) {
            this.getView().setVisible(Boolean.FALSE, "mtoolbarap");
        }
        this.dealEduInfoGroup();
        this.dealLanguageInfoGroup();
        setVisibleEduLevel();
        // Re-fires onGetControl for these date fields so their controls are set up again against
        // the values that are now bound.
        refreshDateFieldRange(InfoGroupFieldConstants.BASE_BIRTHDAY, InfoGroupFieldConstants.CERT_BIR, InfoGroupFieldConstants.CERT_ISSUEDATE, InfoGroupFieldConstants.CERT_EXPIRATIONDATE, InfoGroupFieldConstants.LANG_SIGNTIME, InfoGroupFieldConstants.WORK_STARTDATE, InfoGroupFieldConstants.WORK_ENDDATE, InfoGroupFieldConstants.RSMPATINV_APPLYTIME, InfoGroupFieldConstants.EXAM_TIME);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Once a record is stored as the major certificate, its checkbox is locked, so it cannot
        // be unticked here.
        if (dataEntity.getDataEntityType().getProperties().containsKey("field" + InfoGroupFieldConstants.ISMAJOR_CERT) &&
                dataEntity.getBoolean("field" + InfoGroupFieldConstants.ISMAJOR_CERT)) {
            this.getView().setEnable(Boolean.FALSE, "field" + InfoGroupFieldConstants.ISMAJOR_CERT);
        }
    }

    /**
     * Shows every education field board, then hides them again when the chosen education level
     * belongs to the configured "lower_edu_id" set. In that case the school is forced to
     * OTHER_SCHOOL_ID. It returns early when the group has no education-level field or it is
     * empty.
     */
    protected void setVisibleEduLevel() {
        // Builds keys such as "fieldboard<id>", which match the board panels that drawFlexPanelAp
        // creates for each field.
        String[] fieldList = InfoGroupFieldConstants.EDU_FIELD_SET.stream().map(field ->
                "fieldboard" + field).collect(Collectors.toList()).toArray(new String[0]);
        this.getView().setVisible(Boolean.TRUE, fieldList);
        if (HRObjectUtils.isEmpty(this.getModel().getDataEntity().getDynamicObjectType().getProperties().get("field" + InfoGroupFieldConstants.EDUCATIONID))) {
            return;
        }
        if (HRObjectUtils.isEmpty(this.getModel().getValue("field" + InfoGroupFieldConstants.EDUCATIONID))) {
            return;
        }

        // The stored base-data number is converted to an id by EduPageServiceImpl because the
        // config set holds ids; for example, a level whose id is in the set hides the education
        // boards.
        String educationNumber = this.getModel().getDataEntity().getString("field" + InfoGroupFieldConstants.EDUCATIONID + ".number");
        IEduPageService service = new EduPageServiceImpl();
        String educationId = service.educationNumberToId(educationNumber);
        Set<String> configSet = ServiceFactory.getService(IHomConfigDomainService.class).getConfigSet(this.getView(), "lower_edu_id", "lower_edu_id");
        if (configSet.contains(educationId)) {
            this.getModel().setValue("field" + InfoGroupFieldConstants.EDU_SCHOOLNAME, InfoGroupFieldConstants.OTHER_SCHOOL_ID);
            this.getView().setVisible(Boolean.FALSE, fieldList);
        }
    }

    /**
     * Makes every registered plugin re-run onGetControl for the given field ids by firing the
     * event through FormViewPluginProxy. Fields that have no control on this form are skipped, and
     * it does nothing when no ids are given or the proxy is absent.
     */
    private void refreshDateFieldRange(Long... fieldIds) {
        if (HRArrayUtils.isEmpty(fieldIds)) {
            return;
        }
        FormViewPluginProxy service = this.getView().getService(FormViewPluginProxy.class);
        if (HRObjectUtils.isEmpty(service)) {
            return;
        }
        for (Long fieldId : fieldIds) {
            Control control = this.getControl("field" + fieldId);
            if (HRObjectUtils.isEmpty(control)) {
                continue;
            }
            OnGetControlArgs e = new OnGetControlArgs(this, "field" + fieldId);
            e.setControl(control);
            service.fireOnGetControl(e);
        }
    }

    /**
     * Delegates the education-section rules (school and related fields) to the shared validation
     * service, using this form's model and view.
     */
    protected void dealEduInfoGroup() {
        ServiceFactory.getService(ICollectValidateService.class).dealEduInfoGroup(this.getModel(), this.getView());
    }

    /**
     * Delegates the language-section rules to the shared validation service; propertyChanged calls
     * it after the certificate or language type changes.
     */
    protected void dealLanguageInfoGroup() {
        ServiceFactory.getService(ICollectValidateService.class).dealLanguageInfoGroup(this.getModel(), this.getView());
    }

    private void setUnEnable() {
        List<String> fieldIdList = Lists.newArrayListWithExpectedSize(5);
        this.getView().setEnable(Boolean.FALSE, fieldIdList.toArray(new String[0]));
    }


    /**
     * Supplies the runtime control for dynamic keys: a ComboEdit for the certificate-type helper,
     * and for each "field<id>" of the group a control built by setBaseControl. Keys that are not
     * in the group are left to the default, and nothing happens before beforeBindData has cached
     * "infoGroup".
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Despite its variable name, this reads the cached InfoGroupEntity JSON, not the group
        // config.
        String infoGroupConfig = this.getPageCache().get("infoGroup");
        if (StringUtils.isEmpty(infoGroupConfig)) {
            return;
        }
        if ("fieldcerttype".equals(key)) {
            ComboEdit comboEdit = new ComboEdit();
            comboEdit.setKey(key);
            comboEdit.setView(this.getView());
            e.setControl(comboEdit);
            return;
        }
        InfoGroupEntity infoGroup = JSON.parseObject(infoGroupConfig, InfoGroupEntity.class);
        List<InfoGroupEntity.InfoGroupField> fieldList = infoGroup.getInfoGroupFieldList();
        // Indexes the fields by their runtime key, for example fieldId 42 gives "field42"; two
        // fields with the same id would make toMap throw IllegalStateException.
        Map<String, InfoGroupEntity.InfoGroupField> fieldIdList = fieldList.stream().collect(Collectors.toMap(field -> "field" + field.getFieldId(), obj -> obj));
        if (!fieldIdList.containsKey(key)) {
            return;
        }
        InfoGroupEntity.InfoGroupField infoGroupField = fieldIdList.get(key);
        setBaseControl(e, infoGroupField);
    }

    /**
     * On barsave, runs the required-field, certificate and phone/email checks in turn. Each one
     * can cancel the event, but all three still run, so several messages can appear together; save
     * in click depends on the event not being cancelled.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            if ("barsave".equals(button.getKey())) {
                //信息组件必输校验
                this.saveCheck(evt);
                //证件校验
                this.saveCertCheck(evt);
                // 手机号和电子邮箱不能和其他人相同
                this.savePhoneAndEmailCheck(evt);
            }
        }
    }

    /**
     * Saving happens only in click, after beforeClick has run its checks for the same barsave
     * button.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            if ("barsave".equals(button.getKey())) {
                this.save();
            }
        }
    }

    /**
     * Writes every page entity of the group, then marks the group complete unless the activity has
     * a rejected group. It then syncs submit progress and copies candidate data into the
     * onboarding bill. Finally it refreshes the parent and grandparent views and pushes those
     * actions to the client.
     */
    private void save() {
        DynamicObject dy = this.getModel().getDataEntity();
        String pageKeys = this.getPageCache().get("pageKey");
        String onboardId = this.getPageCache().get("onbrdid");
        String candidateId = this.getPageCache().get("candidateid");
        String entityFieldMapStr = this.getPageCache().get("entityFieldMap");
        String activityId = this.getPageCache().get("activityId");
        InfoGroupEntity infoGroup = SerializationUtils.fromJsonString(this.getPageCache().get("infoGroup"), InfoGroupEntity.class);
        Map<String, String> isEditMap = JSONObject.parseObject(this.getPageCache().get("isEditMap"), Map.class);
        Map<String, JSONArray> entityFieldMap = JSONObject.parseObject(entityFieldMapStr, Map.class);
        // Each page key is saved through saveData with its own field list and a variables map
        // taken from getPageCache().getAll(); entityFieldMap must hold every key in pageKey, or
        // get returns null.
        Stream.of(pageKeys.split(",")).forEach(pageKey -> {
                    this.saveData(dy, pageKey, Long.valueOf(candidateId), entityFieldMap.get(pageKey).toJavaList(InfoGroupEntity.InfoGroupField.class),
                            this.getPageCache().getAll(), isEditMap);
                }
        );
        // A group is marked complete only when no group of this activity is in REJECT status.
        if (!this.hasRejectActivity(activityId)) {
            //信息组件状态置为完成
            ServiceFactory.getService(ICollectGroupStatusService.class).completeCollectGroup(Collections.singletonList(infoGroup.getInfoGroupId()),
                    Long.parseLong(activityId));
        }
        // These syncs run after all page saves, so they read the data that was just written.
        ServiceFactory.getService(ICollectService.class).syncSubmitPro(Long.parseLong(onboardId));
        //将hcf数据同步到入职单
        IHcfDataDomainService.getInstance().syncDataFormHcfToHom(Long.parseLong(onboardId));
        // Both the parent and the grandparent view are refreshed and sent to the client, so list
        // pages one and two levels up show the new values.
        IFormView parentView = this.getView().getParentView();
        if (Objects.nonNull(parentView)) {
            parentView.invokeOperation("refresh");
            if (Objects.nonNull(parentView.getParentView())) {
                parentView.getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(parentView.getParentView());
            }
            this.getView().sendFormAction(parentView);
        }
    }


    /**
     * Saves one page entity of the group. Address and education certificate pages have their own
     * writers, hom_* pages update the onboarding record, and all other pages are hcf candidate
     * entities saved as multi-row or single-row data. variables.get("mainId") carries the record
     * id between the steps.
     */
    public void saveData(DynamicObject dataEntity, String pageKey, Long candidateId,
                         List<InfoGroupEntity.InfoGroupField> fieldList, Map<String, String> variables,
                         Map<String, String> isEditMap) {
        // A blank or "0" mainId means a new record: a new id is generated for this entity and
        // written back into variables, so later steps and the attachments use the same id.
        long id = 0;
        if (HRStringUtils.isEmpty(variables.get("mainId")) || HRStringUtils.equals(variables.get("mainId"), "0")) {
            id = ORM.create().genLongId(pageKey);
            variables.put("mainId", String.valueOf(id));
        }
        Map<String, Object> result = new HashMap<>();
        if ("hcf_canaddress".equals(pageKey)) {
            this.saveAddress(dataEntity, pageKey, candidateId, variables.get("mainId"));
            return;
        }
        //编辑教育证书页面
        if ("hcf_educertificate".equals(pageKey)) {

            // saveCertificate returns certificate type id to record id; the attachment fields
            // (field type 2) are then saved against the record of their own certificate type.
            Map<String, Long> idMap = this.saveCertificate(dataEntity, pageKey, candidateId, fieldList, variables.get("mainId"));
            List<InfoGroupEntity.InfoGroupField> collect = fieldList.stream().filter(field -> 2 == field.getFieldType()).collect(Collectors.toList());
            this.saveCertificateAttachment(variables, idMap, collect);
            return;
        }
        // Onboarding-side pages load the onboarding record by onbrdid, copy the model fields into
        // it and update it in place; its id is the owner id for any attachments.
        if (pageKey.contains("hom_")) {
            String onboardId = this.getPageCache().get("onbrdid");
            DynamicObject homEntity = HomCommonRepository.queryDynamicObjectByPk(pageKey, "", Long.parseLong(onboardId));
            this.setDyDataFromModel(dataEntity, fieldList, homEntity, variables, homEntity.getLong("id"));
            HomCommonRepository.updateDynamicObject(pageKey, homEntity);
            logger.info("save page:{} onboardId:{} success", pageKey, onboardId);
            return;
        }
        // The candidate object is set on each hcf row that this method saves, so the rows link to
        // the right candidate.
        DynamicObject candidate = HomCommonRepository.queryDynamicObjectByPk("hcf_candidate", "", candidateId);
        IHomToHcfAppService iHomToHcfAppService = IHomToHcfAppService.getInstance();
        //编辑专业资格证
        if ("hcf_cancre".equalsIgnoreCase(pageKey) && dataEntity.getDataEntityType().getProperties().containsKey("field" + InfoGroupFieldConstants.ISMAJOR_CERT) &&
                dataEntity.getBoolean("field" + InfoGroupFieldConstants.ISMAJOR_CERT)) {
            // Before saving a record flagged as the major certificate, every stored row that still
            // carries the flag is resaved with ismajor false. Each copy gets id "0" and boid equal
            // to the stored row's id.
            DynamicObjectCollection hisMultiRowEntity = iHomToHcfAppService.getHisMultiRowEntity(candidateId, pageKey);
            //将勾选主专业的数据的是否主专业字段变为否
            DynamicObjectCollection saveDataDyColl = new DynamicObjectCollection();
            hisMultiRowEntity.stream().filter(dynamicObject -> dynamicObject.getBoolean("ismajor")).forEach(dynamicObject -> {
                DynamicObject dy1 = getNewDyObject(pageKey, dynamicObject, false, "0");
                dy1.set("boid", dynamicObject.getLong("id"));
                dy1.set("candidate", candidate);
                dy1.set("ismajor", Boolean.FALSE);
                saveDataDyColl.add(dy1);
            });
            this.saveOrUpdate(pageKey, saveDataDyColl, candidateId);
        }
        DynamicObject dy;
        // Page keys in the "hcf_multipagelist" config (default list inline) are multi-row
        // entities, where a record is picked by its key; all other pages hold one row per
        // candidate.
        if (Sets.newHashSet(ServiceFactory.getService(IHomConfigService.class).getConfVal("hcf_multipagelist",
                "hcf_educertificate,hcf_caneduexp,hcf_canlgability,hcf_canfamily,hcf_rsmpatinv,hcf_cancontact," +
                        "hcf_canprework,hcf_cancre,hcf_canbankcard,hcf_canocpqual").split(",")).contains(pageKey)) {
            DynamicObjectCollection hisMultiRowEntity = iHomToHcfAppService.getHisMultiRowEntity(candidateId, pageKey);
            String isEditFlag = isEditMap.get(pageKey);
            String confVal = ServiceFactory.getService(IHomConfigService.class).getConfVal("hcf_nonehisentity",
                    "hcf_rsmpatinv,hcf_canbankcard,hcf_educertificate,hcf_canocpqual");
            // The static NO_HIS_TABLE is replaced from config on every call; pages in it are
            // looked up by "id", the others by "boid".
            InfoGroupFieldConstants.NO_HIS_TABLE = Sets.newHashSet(confVal.split(","));
            String pkId = InfoGroupFieldConstants.NO_HIS_TABLE.contains(pageKey) ? "id" : "boid";
            // isEditMap is "1" only when entitySetValue found the record. The stored row with the
            // same key as mainId is copied and its key restored, and findFirst().get() throws
            // NoSuchElementException if that row is gone.
            if (isEditFlag != null && HRStringUtils.equals(isEditFlag, "1")) {
                dy = hisMultiRowEntity.stream().filter(dbDy -> HRStringUtils.equals(dbDy.getString(pkId), variables.get("mainId"))).findFirst().get();
                variables.put("mainId", dy.getString(pkId));
                id = dy.getLong(pkId);
                dy = this.getNewDyObject(pageKey, dy, false, "0");
                dy.set(pkId, id);
            } else {
                // A new row takes the id generated at the start of this method (or the given
                // mainId), with boid cleared by getNewDyObject.
                dy = this.getNewDyObject(pageKey, null, true, variables.get("mainId"));
            }
        } else {
            // A single-row page reuses the candidate's existing row, or a fresh object of the page
            // type when there is none; mainId and id are reset to that row's id before the copy is
            // made.
            dy = iHomToHcfAppService.getSingleRowEntity(candidateId, pageKey);
            if (HRObjectUtils.isEmpty(dy)) {
                dy = new DynamicObject(MetadataServiceHelper.getDataEntityType(pageKey));
            }
            variables.put("mainId", dy.getString("id"));
            id = dy.getLong("id");
            dy = this.getNewDyObject(pageKey, dy, HRObjectUtils.isEmpty(dy), HRObjectUtils.isEmpty(dy) ? variables.get("mainId") : "0");
        }
        // The candidate link is set before the model values are copied, so setDyDataFromModel
        // writes onto a row that is already linked.
        dy.set("candidate", candidate);
        this.setDyDataFromModel(dataEntity, fieldList, dy, variables, id);
        //编辑教育经历 主要学历
        if ("hcf_caneduexp".equals(pageKey)
                && dataEntity.getDataEntityType().getProperties().containsKey("field" + InfoGroupFieldConstants.EDU_IS_HIGHEST_DEGREE)
                && dataEntity.getBoolean("field" + InfoGroupFieldConstants.EDU_IS_HIGHEST_DEGREE)) {
            // When the edited education record is flagged highest degree, every stored row of this
            // page is resaved with ishighestdegree false before the current row is saved.
            DynamicObjectCollection attachData = iHomToHcfAppService.getHisMultiRowEntity(candidateId, pageKey);
            //将已有数据的是否最高学历字段变为否
            DynamicObjectCollection saveDataDyColl = new DynamicObjectCollection();
            attachData.forEach(data -> {
                data = this.getNewDyObject(pageKey, data, false, "0");
                data.set("ishighestdegree", Boolean.FALSE);
                data.set("boid", data.getLong("boid"));
                saveDataDyColl.add(data);
            });
            this.saveOrUpdate(pageKey, saveDataDyColl, candidateId);
        }
        // The current row is saved last, after any flag-clearing saves, so its own flag values are
        // the ones that end up stored.
        DynamicObjectCollection saveDataDyColl = new DynamicObjectCollection();
        saveDataDyColl.add(dy);
        this.saveOrUpdate(pageKey, saveDataDyColl, candidateId);
        // After a major certificate is saved, its data is pushed to the onboarding bill identified
        // by onbrdid.
        if ("hcf_cancre".equalsIgnoreCase(pageKey) && dataEntity.getDataEntityType().getProperties().containsKey("field" + InfoGroupFieldConstants.ISMAJOR_CERT) &&
                dataEntity.getBoolean("field" + InfoGroupFieldConstants.ISMAJOR_CERT)) {
            String onboardId = this.getPageCache().get("onbrdid");
            ServiceFactory.getService(ICollectService.class).syncMajorCertInfo(candidateId, Long.parseLong(onboardId));
        }
        logger.info("save page:{} candidateId:{} result:{}", pageKey, candidateId, result);
    }

    /**
     * 信息主表新增或修改
     *
     * @param pageKey  页面标识
     * @param saveDataDyColl 保存集合
     * @param candidateId 候选人id
     */
    private void saveOrUpdate(String pageKey, DynamicObjectCollection saveDataDyColl, Long candidateId) {
        // Sends one page's rows to the candidate service. Pages in the "hcf_nonehisentity" config
        // (default list inline) go through saveCandidateInfo with the candidate id; all others go
        // through saveOrUpdateCandidates as a one-entry list holding one map.
        String confVal = ServiceFactory.getService(IHomConfigService.class).getConfVal("hcf_nonehisentity",
                "hcf_rsmpatinv,hcf_canbankcard,hcf_educertificate,hcf_canocpqual");
        InfoGroupFieldConstants.NO_HIS_TABLE = Sets.newHashSet(confVal.split(","));
        if(InfoGroupFieldConstants.NO_HIS_TABLE.contains(pageKey)){
            Map<String, DynamicObjectCollection> collMap = new HashMap<>();
            collMap.put(pageKey,saveDataDyColl);
            IHomToHcfAppService.getInstance().saveCandidateInfo(collMap, candidateId);
        }else{
            Map<String, DynamicObjectCollection> map = new HashMap<>(2);
            map.put(pageKey, saveDataDyColl);
            List<Map<String, DynamicObjectCollection>> list = new ArrayList<>(1);
            list.add(map);
            IHomToHcfAppService.getInstance().saveOrUpdateCandidates(list);
        }
    }

    /**
     * Creates a new object of the page's main entity type. For add, it clears boid (when the type
     * has one); otherwise it copies every value from sourceDy. It then sets id to the given string
     * and zeroes sourcevid when present. For example, add=false with id "0" gives a full copy
     * whose id is "0".
     */
    private DynamicObject getNewDyObject(String pageKey, DynamicObject sourceDy, boolean add, String id) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(pageKey);
        DynamicObject newDy = new DynamicObject(dataEntityType);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        if (add) {
            if (properties.containsKey("boid")) {
                // 新增数据清空boid
                newDy.set("boid", null);
            }
        } else {
            HRDynamicObjectUtils.copy(sourceDy, newDy);
        }
        newDy.set("id", id);
        if (properties.containsKey("sourcevid")) {
            // 清空来源版本
            newDy.set("sourcevid", 0L);
        }
        return newDy;
    }


    /**
     * Copies each model value "field<id>" into the target property named by the field key, for
     * example field 42 with key "number" sets target.number.
     */
    private void setSubEntityData(List<InfoGroupEntity.InfoGroupField> fieldList,
                                  DynamicObject sourceDy, DynamicObject targetDy) {
        fieldList.forEach(field -> {
            targetDy.set(field.getFieldKey(), sourceDy.get("field" + field.getFieldId()));
        });
    }

    /**
     * Runs OCR after an attachment upload when OCR is enabled for the view. The field id is the
     * control key without "field", for example "field42" gives 42. An empty template number for
     * that field and group (certificate type 0) stops it, and otherwise the uploaded URLs are sent
     * with the field's page key.
     */
    @Override
    public void afterUpload(UploadEvent event) {
        boolean enableOCR = OcrToBusinessUtils.getEnableOCR(this.getView());
        logger.info("ocrenable2=={}", enableOCR);
        if (!enableOCR) {
            return;
        }
        Control source = (Control) event.getSource();
        Object[] urls = event.getUrls();
        Long fieldLongId = Long.parseLong(source.getKey().replace("field", ""));
        Map<String, JSONArray> entityFieldMap = JSONObject.parseObject(this.getPageCache().get("entityFieldMap"), Map.class);
        String templateNumber = AbstractCollectDynViewPlugin.getTemplateNumber(fieldLongId, this.getPageCache().get("groupId"), 0L);
        logger.info(MessageFormat.format("templateNumber {0}", templateNumber));
        if (HRStringUtils.isEmpty(templateNumber)) {
            return;
        }
        OcrToBusinessUtils.ocrWithDataH5(urls, AbstractCollectDynViewPlugin.getPageKey(fieldLongId, entityFieldMap), templateNumber, this.getView());

    }

    /**
     * Client callbacks are handed to the shared OCR task runner with the "H5" channel name, so
     * recognised results are applied to this view.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent event) {
        AbstractCollectDynViewPlugin.executeOCRTask(event, this.getView(), "H5");

    }

    /**
     * Copies model values into a stored row, one field at a time, with each rule ending in
     * continue. The rules, in order, are school id, skipped fields, attachments, a date range
     * split into two columns, empty base data, multi-base data, phone prefixing, and a plain copy.
     * Attachments are saved separately under the given id.
     */
    private void setDyDataFromModel(DynamicObject dataEntity,
                                    List<InfoGroupEntity.InfoGroupField> fieldList,
                                    DynamicObject singleRowEntity, Map<String, String> variables, Long id) {
        // Fields collected here by the validation services are not copied into the row, except the
        // certificate type; a listed expiration date is cleared instead.
        List<String> visibleFiledList = this.getVisibleFiledList();
        DataEntityPropertyCollection properties = singleRowEntity.getDataEntityType().getProperties();
        for (InfoGroupEntity.InfoGroupField infoGroupField : fieldList) {
            String fieldKey = "field" + infoGroupField.getFieldId();
            // For the school field only the base-data id is copied, not the loaded object.
            if (InfoGroupFieldConstants.EDU_SCHOOLNAME.equals(infoGroupField.getFieldId())) {
                singleRowEntity.set(infoGroupField.getFieldKey() + "_id", dataEntity.get(fieldKey + "_id"));
                continue;
            }
            if (visibleFiledList.contains(fieldKey) && !InfoGroupFieldConstants.CERT_TYPE.equals(infoGroupField.getFieldId())) {
                if (singleRowEntity.containsProperty(infoGroupField.getFieldKey())
                        && InfoGroupFieldConstants.CERT_EXPIRATIONDATE.equals(infoGroupField.getFieldId())) {
                    singleRowEntity.set(infoGroupField.getFieldKey(), null);
                }
                continue;
            }
            // Attachment fields take the current list from the panel control (replacing the cached
            // string), save it as temporary attachments of app "hom" under this record id, and
            // then delete the uids that remove() recorded in "<key>_removeUid".
            if (infoGroupField.getFieldType() == Integer.parseInt(InfoGroupFieldTypeEnum.ATTACH.getFieldType())) {
                String attachKey = infoGroupField.getFieldKey();
                String pageId = infoGroupField.getPageKey();
                String removeId = variables.get(fieldKey + "_removeUid");
                String attachStr = variables.get(fieldKey);
                AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl(fieldKey);
                attachStr = SerializationUtils.toJsonString(attachmentPanel.getAttachmentData());
                // 入职附件
                String appId = "hom";
                if (InfoGroupFieldConstants.CHECKIN_ATTACH.equals(infoGroupField.getFieldId())) {
                    attachKey = infoGroupField.getFieldKey();
                    pageId = infoGroupField.getPageKey();
                }
                this.saveAndRemoveAttachment(appId, attachKey, pageId, id, attachStr);
                this.removeAttachment(pageId, removeId, id);
                continue;
            }
            // The period field is one range control in the model but two columns in the row:
            // "<field>_ptstartdate" goes to ptstartdate and "<field>_ptendingdate" to
            // ptendingdate.
            if (InfoGroupFieldConstants.RSM_PTDATA.equals(infoGroupField.getFieldId())) {
                singleRowEntity.set("ptstartdate", dataEntity.get("field" + infoGroupField.getFieldId() + "_ptstartdate"));
                singleRowEntity.set("ptendingdate", dataEntity.get("field" + infoGroupField.getFieldId() + "_ptendingdate"));
                continue;
            }
            IDataEntityProperty iDataEntityProperty = properties.get(infoGroupField.getFieldKey());
            // When a base-data value has not been loaded into the model, only its id is copied, so
            // the reference survives without the object.
            if (iDataEntityProperty instanceof BasedataProp && HRObjectUtils.isEmpty(dataEntity.get(fieldKey))) {
                singleRowEntity.set(infoGroupField.getFieldKey() + "_id", dataEntity.get(fieldKey + "_id"));
                continue;
            }
            // Multi-base data is rebuilt rather than assigned: the target collection is cleared,
            // and one row is added per selected id, with the base-data object loaded from cache
            // for the property's base entity.
            if (iDataEntityProperty instanceof MulBasedataProp) {
                MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = (MulBasedataDynamicObjectCollection) dataEntity.get(fieldKey);
                MulBasedataDynamicObjectCollection newMul = (MulBasedataDynamicObjectCollection) singleRowEntity.get(infoGroupField.getFieldKey());
                newMul.clear();
                mulBasedataDynamicObjectCollection.forEach(dynamicObject -> {
                    long fbasedataid_id = dynamicObject.getLong("fbasedataid_id");
                    DynamicObject dynamicObject1 = newMul.addNew();
                    dynamicObject1.set("fbasedataid", BusinessDataServiceHelper.loadSingleFromCache(fbasedataid_id, ((MulBasedataProp) iDataEntityProperty).getBaseEntityId()));
                    dynamicObject1.set("fbasedataid_id", fbasedataid_id);
                });
                continue;
            }
            Object value = dataEntity.get(fieldKey);
            // Phone fields are stored with a "+86-" prefix: "+86123" becomes "+86-123", values
            // that already contain "+86-" are kept, and null becomes an empty string.
            if (InfoGroupFieldConstants.PHONELIST.contains(infoGroupField.getFieldId())) {
                String tmpValue = value == null ? "" : value.toString();
                if (!tmpValue.contains("+86-")) {
                    value = tmpValue.replace("+86", "+86-");
                }
            }
            singleRowEntity.set(infoGroupField.getFieldKey(), value);
        }
    }


    /**
     * Builds the row for one address type and adds it to the given collection. It reuses the last
     * stored row of that type (its boid and values) or starts new with boid null, then copies
     * model fields using ADDRESS_ID_MAP keys of the form "<type>_<column>".
     */
    public void buildAddressDy(String pageKey, Long candidateId, DynamicObject modelDy,
                               String addressType, DynamicObjectCollection hisMultiRowEntity,
                               Map<String, List<DynamicObject>> collect) {
        DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(pageKey));
        List<DynamicObject> dynamicObjects = collect.get(addressType);
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            // With several stored rows of the same type, the last one is used, for example index 2
            // of three rows.
            DynamicObject dbDy = dynamicObjects.get(dynamicObjects.size() - 1);
            dyn.set("boid", dbDy.getLong("boid"));
            HRDynamicObjectUtils.copy(dbDy, dyn);
        } else {
            dyn.set("boid", null);
        }
        // The row is added to the collection before its values are set; it is the same object, so
        // the later sets are still saved.
        hisMultiRowEntity.add(dyn);
        dyn.set("candidate", candidateId);
        dyn.set("addresstype", IHcfDataDomainService.getInstance().getAddressTypeById(Long.parseLong(addressType)));
        // Any JSON in the "ADDRESS_ID_MAP" config is merged into the shared static map on every
        // call, overriding matching built-in keys.
        String confVal = ServiceFactory.getService(IHomConfigService.class).getConfVal("ADDRESS_ID_MAP", "");
        if (HRStringUtils.isNotEmpty(confVal)) {
            Map map = JSONObject.parseObject(confVal, Map.class);
            InfoGroupFieldConstants.ADDRESS_ID_MAP.putAll(map);
        }
        for (Map.Entry<String, Long> stringLongEntry : InfoGroupFieldConstants.ADDRESS_ID_MAP.entrySet()) {
            String key = stringLongEntry.getKey();
            if (!key.startsWith(addressType + "_")) {
                continue;
            }
            // For example, type "100" with key "100_city" maps model field "field<value>" to
            // column "city"; fields the model lacks are skipped.
            String fieldKey = key.substring((addressType + "_").length());
            Long fieldId = stringLongEntry.getValue();
            if (HRObjectUtils.isEmpty(modelDy.getDataEntityType().getProperties().get("field" + fieldId))) {
                continue;
            }
            // 处理基础资料
            if (!HRObjectUtils.isEmpty(modelDy.getDataEntityType().getProperties().get("field" + fieldId + "_id"))) {
                dyn.set(fieldKey, modelDy.get("field" + fieldId + "_id"));
                continue;
            }
            dyn.set(fieldKey, modelDy.get("field" + fieldId));
        }
    }


    /**
     * Saves all address types of the candidate in one call. Stored rows are grouped by address
     * type id (rows without one are dropped), and one row per type in the "address_type_str"
     * config is built by buildAddressDy.
     */
    private void saveAddress(DynamicObject dataEntity, String pageKey, Long candidateId, String mainId) {
        DynamicObjectCollection hisMultiRowEntity = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, pageKey);
        if (HRObjectUtils.isEmpty(hisMultiRowEntity)) {
            hisMultiRowEntity = new DynamicObjectCollection();
        }
        DynamicObjectCollection multiRowEntity = new DynamicObjectCollection();
        Map<String, List<DynamicObject>> collect = hisMultiRowEntity.stream().filter(dynamicObject -> !HRStringUtils.isEmpty(dynamicObject.getString("addresstype.id")))
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("addresstype.id")));
        String confVal = ServiceFactory.getService(IHomConfigService.class).getConfVal("address_type_str", InfoGroupFieldConstants.ADDRESS_TYPE_DEFAULT_STR);
        for (String addressType : confVal.split(",")) {
            this.buildAddressDy(pageKey, candidateId, dataEntity, addressType, multiRowEntity, collect);
        }
        this.saveOrUpdate(pageKey, multiRowEntity, candidateId);
        logger.info("save page:{} candidateId:{} result:{}", pageKey, candidateId);
    }

    /**
     * Saves one certificate row per certificate type linked to the education record eduId, and
     * returns certificate type id to row id for the attachment step. Fields are grouped by type
     * through EDU_CERTIFICATE_MAP; a field missing from that map makes groupingBy throw
     * NullPointerException.
     */
    private Map<String, Long> saveCertificate(DynamicObject dataEntity, String pageKey, Long candidateId,
                                              List<InfoGroupEntity.InfoGroupField> fieldList, String eduId) {
        DynamicObjectCollection hisMultiRowEntity = new DynamicObjectCollection();
        Map<String, DynamicObject> certificateMap = MultiBaseDataFiledViewServiceImpl.getCertificateByNumber(candidateId, eduId);
        Map<String, List<InfoGroupEntity.InfoGroupField>> certiFiledMap = fieldList.stream().filter(field -> 2 != field.getFieldType())
                .collect(Collectors.groupingBy(field -> InfoGroupFieldConstants.EDU_CERTIFICATE_MAP.get(field.getFieldId())));
        Map<String, Long> idMap = new HashMap<>();
        // When the group has only attachment fields, rows are still created or reused for their
        // certificate types, so the attachments have an owner id.
        if (certiFiledMap.isEmpty()) {
            Map<String, List<InfoGroupEntity.InfoGroupField>> certFiledAttachMap = fieldList.stream().filter(field -> 2 == field.getFieldType())
                    .collect(Collectors.groupingBy(field -> InfoGroupFieldConstants.EDU_CERTIFICATE_MAP.get(field.getFieldId())));
            certFiledAttachMap.forEach((certTypeId, fields) -> {
                DynamicObject certFieldAttachDy = certificateMap.get(certTypeId);
                if (HRObjectUtils.isEmpty(certFieldAttachDy)) {
                    // A type with no stored certificate gets a new id and its certtype loaded from
                    // hbss_educerttype by the type id; an existing one is copied and keeps its id.
                    Long id = ORM.create().genLongId(pageKey);

                    certFieldAttachDy = this.getNewDyObject(pageKey, null, true, String.valueOf(id));
                    certFieldAttachDy.set("certtype", HomCommonRepository.queryDynamicObjectByPk("hbss_educerttype", "", Long.parseLong(certTypeId)));
                } else {
                    certFieldAttachDy = this.getNewDyObject(pageKey, certFieldAttachDy, false, certFieldAttachDy.getString("id"));
                }
                certFieldAttachDy.set("edu", eduId);
                hisMultiRowEntity.add(certFieldAttachDy);
                idMap.put(certTypeId, certFieldAttachDy.getLong("id"));
            });
        } else {
            certiFiledMap.forEach((certTypeId, fields) -> {
                DynamicObject certiDy = certificateMap.get(certTypeId);
                if (HRObjectUtils.isEmpty(certiDy)) {

                    Long id = ORM.create().genLongId(pageKey);
                    certiDy = this.getNewDyObject(pageKey, null, true, String.valueOf(id));
                    this.setSubEntityData(fields, dataEntity, certiDy);
                    certiDy.set("certtype", HomCommonRepository.queryDynamicObjectByPk("hbss_educerttype", "", Long.parseLong(certTypeId)));
                } else {
                    certiDy = this.getNewDyObject(pageKey, certiDy, false, certiDy.getString("id"));
                    this.setSubEntityData(fields, dataEntity, certiDy);
                }
                certiDy.set("edu", eduId);
                hisMultiRowEntity.add(certiDy);
                idMap.put(certTypeId, certiDy.getLong("id"));
            });
        }
        this.saveOrUpdate(pageKey, hisMultiRowEntity, candidateId);
        logger.info("save page:{} candidateId:{}", pageKey, candidateId);
        return idMap;
    }

    /**
     * Saves the attachment list in attachStr, if any, as temporary attachments of pageId and id
     * under the key attachKey. Each "size" is turned into a Long first, for example "2048" becomes
     * 2048L; an empty string saves nothing.
     */
    private void saveAndRemoveAttachment(String appId, String attachKey, String pageId, Object id, String attachStr) {
        if (!HRStringUtils.isEmpty(attachStr)) {
            // 解析attach字符串。
            List<Map<String, Object>> attachments = (List<Map<String, Object>>) SerializationUtils.fromJsonString(attachStr, List.class);
            Map<String, Object> attachmentInfo = new HashMap<>();
            attachmentInfo.put(attachKey, attachments);
            attachments.forEach(atatchMap -> atatchMap.put("size", Long.parseLong(atatchMap.get("size").toString())));
            // 保存附件
            AttachmentServiceHelper.saveTempAttachments(pageId, id, appId, attachmentInfo);
        }
    }

    /**
     * Deletes each uid in the JSON set recorded by remove() from the attachments of the given page
     * and record; a blank string does nothing.
     */
    private void removeAttachment(String pageKey, String removeUidString, Object id) {
        if (!HRStringUtils.isEmpty(removeUidString)) {
            Set<String> removeUidSet = (Set<String>) SerializationUtils.fromJsonString(removeUidString, Set.class);
            removeUidSet.forEach(uid -> {
                AttachmentServiceHelper.remove(pageKey, id, uid);
            });
        }
    }

    /**
     * Education-certificate attachments belong to app "hcf". Each field is saved against the
     * record id of its certificate type, taken from the idMap returned by saveCertificate.
     */
    private void saveCertificateAttachment(Map<String, String> variables, Map<String, Long> idMap, List<InfoGroupEntity.InfoGroupField> collect) {
        String pageKey = "hcf_educertificate";
        collect.forEach(field -> {
            String appId = "hcf";
            String fieldKey = "field" + field.getFieldId();
            Long dataId = idMap.get(InfoGroupFieldConstants.EDU_CERTIFICATE_MAP.get(field.getFieldId()));
            AttachmentPanel control = (AttachmentPanel) this.getControl("field" + field.getFieldId());
            String attachStr = SerializationUtils.toJsonString(control.getAttachmentData());
            String removeId = variables.get(fieldKey + "_removeUid");
            this.saveAndRemoveAttachment(appId, field.getFieldKey(), pageKey, dataId, attachStr);
            this.removeAttachment(pageKey, removeId, dataId);
        });
    }


    /**
     * Registers the barsave click so that beforeClick and click receive it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("barsave");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        if (HRStringUtils.equals("detailsave", op.getOperateKey())) {
        }
    }

    /**
     * Asks the four validation services to add field keys to one list, which both
     * setDyDataFromModel and the required-field check read.
     */
    private List<String> getVisibleFiledList() {
        List<String> result = new ArrayList<>();
        ServiceFactory.getService(ICollectValidateService.class).getCertVisibleField(result, this.getModel(), this.getView());
        ServiceFactory.getService(ICollectValidateService.class).getEduVisibleField(result, this.getModel());
        ServiceFactory.getService(ICollectValidateService.class).getLangVisibleField(result, this.getModel());
        ServiceFactory.getService(ICollectValidateService.class).getEduLevel(result, this.getModel(), this.getView());
        return result;
    }


    /**
     * Cancels the click when required fields or required description texts are missing, or the
     * bank account fails its check. If nothing at all was entered, it cancels and shows a
     * confirmation whose callback is "nothingchange". allEmpty is an AtomicBoolean because the
     * per-page lambdas must update it.
     */
    private void saveCheck(BeforeClickEvent evt) {
        Map<String, JSONArray> entityFieldMap = JSONObject.parseObject(this.getPageCache().get("entityFieldMap"), Map.class);
        List<InfoGroupEntity.InfoGroupField> fieldStatusVerifyList = new ArrayList<>();
        List<String> fieldStatusVerifyDescList = new ArrayList<>();
        List<String> visibleFiledList = getVisibleFiledList();
        AtomicBoolean allEmpty = new AtomicBoolean(true);
        entityFieldMap.forEach((pageKey, fieldList) -> {
            List<InfoGroupEntity.InfoGroupField> infoGroupFields = fieldList.toJavaList(InfoGroupEntity.InfoGroupField.class);
            List<InfoGroupEntity.InfoGroupField> errorFieldList = CustomStyleUtils.checkFieldList(visibleFiledList, infoGroupFields, this.getView(), allEmpty);
            // 文本信息描述的必填
            fieldStatusVerifyDescList.addAll(CustomStyleUtils.checkFieldDescList(visibleFiledList, infoGroupFields, this.getView(), allEmpty));
            fieldStatusVerifyList.addAll(errorFieldList);
        });
        if (!CollectionUtils.isEmpty(fieldStatusVerifyList)) {
            StringBuilder errorMessage = CustomStyleUtils.getErrorMessage(fieldStatusVerifyList, this.getView());
            this.getView().showTipNotification(errorMessage.toString());
            evt.setCancel(true);
        }
        if (!CollectionUtils.isEmpty(fieldStatusVerifyDescList)) {
            // Description messages are joined with a full-width semicolon and end with a
            // full-width period, for example A and B give "A；B。".
            this.getView().showTipNotification(fieldStatusVerifyDescList.stream().collect(Collectors.joining("；", "", "。")));
            evt.setCancel(true);
        }
        // 银行账号处理
        DynamicObject dy = this.getModel().getDataEntity();
        DataEntityPropertyCollection properties = dy.getDynamicObjectType().getProperties();
        if (properties.containsKey("field" + InfoGroupFieldConstants.BANK_ACCOUNT)) {
            String account = dy.getString("field" + InfoGroupFieldConstants.BANK_ACCOUNT);
            Optional<String> accoutOp = IOnbrdCommonAppService.getInstance().checkAccount(account);
            if (accoutOp.isPresent()) {
                this.getView().showTipNotification(accoutOp.get());
                evt.setCancel(true);
            }
        }
        // The nothing-entered prompt appears only when no other check cancelled; confirmCallBack
        // then saves or deletes when the user answers yes.
        if (!evt.isCancel() && allEmpty.get()) {
            evt.setCancel(true);
            String title = ResManager.loadKDString("温馨提示", "CollectActivityMobilePlugin_0", "hr-hom-formplugin");
            CustomStyleUtils.nothingInputConfirm(this.getView(), title, new ConfirmCallBackListener("nothingchange", this), "");
        }
    }

    /**
     * Works out the certificate duplicate result for this group and lets certNumberValidate cancel
     * the click and show messages.
     */
    private void saveCertCheck(BeforeClickEvent evt) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String jsonObject = (String) showParameter.getCustomParam("infoGroupEntity");
        InfoGroupEntity infoGroupEntity = JSONObject.parseObject(jsonObject, InfoGroupEntity.class);
        int certResult = this.checkCertValidate(infoGroupEntity);
        ServiceFactory.getService(ICollectValidateService.class)
                .certNumberValidate(certResult, this.getView(), evt, infoGroupEntity);
    }

    /**
     * 信息组件保存时 手机号和电子邮箱不允许重复
     *
     * @param evt 保存事件
     */
    private void savePhoneAndEmailCheck(BeforeClickEvent evt) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String jsonObject = (String) showParameter.getCustomParam("infoGroupEntity");
        InfoGroupEntity infoGroup = JSONObject.parseObject(jsonObject, InfoGroupEntity.class);
        long onboardId = HRJSONUtils.getLongValOfCustomParam(showParameter.getCustomParam("onbrdid"));
        // The uniqueness check receives the group and the onboarding id from "onbrdid"; a true
        // result cancels the save.
        if (IOnbrdBillDomainService.getInstance().phoneAndEmailUniqCheck(infoGroup, onboardId, getView())) {
            evt.setCancel(true);
        }

    }

    /**
     * Collects the certificate types and numbers already entered on the sibling records, from the
     * parent's "idIndex" cache, and passes them to certValidate. When editing, the current
     * record's stored type and number are taken out first, so the record is not compared with
     * itself.
     */
    private int checkCertValidate(InfoGroupEntity infoGroupEntity) {
        // 如果不是证件组件直接返回
        if (!InfoGroupEnum.CERTIFICATE_INFO.getNumber().equalsIgnoreCase(infoGroupEntity.getInfoGroupNumber())) {
            return CERT_VALIDATE;
        }
        List<Object> certTypeSet = Lists.newArrayListWithExpectedSize(3);
        List<Object> certValueSet = Lists.newArrayListWithExpectedSize(3);
        //获取证件页面index缓存
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Map> certFieldMap = JSONObject.parseObject(this.getView().getParentView().getPageCache().get("idIndex"), Map.class);
        if (certFieldMap != null) {
            // Entries without a certtype are skipped; every other entry must also carry a
            // certvalue.
            certFieldMap.forEach((index, map) -> {
                if (HRObjectUtils.isEmpty(map.get("certtype"))) {
                    return;
                }
                certTypeSet.add(map.get("certtype").toString());
                certValueSet.add(map.get("certvalue").toString());
            });
        }
        boolean isAdd = true;
        String originCertType = "";
        String originCertValue = "";
        // 修改时移除当前项
        if (!HRStringUtils.equals((String) formShowParameter.getCustomParam("id"), "0")) {
            // The current record is read from hcf_cancre by boid equal to the "id" parameter, and
            // a row is expected to exist; List.remove drops only the first matching occurrence.
            QFilter[] qFilters = {new QFilter("boid", "=", Long.parseLong((String) formShowParameter.getCustomParam("id")))};
            DynamicObject[] attachData = HcfRepository.queryHcfAttachedData("hcf_cancre", "credentialstype,number", qFilters);
            originCertType = attachData[0].getString("credentialstype.id");
            originCertValue = attachData[0].getString("number");
            certTypeSet.remove(originCertType);
            certValueSet.remove(originCertValue);
            isAdd = false;
        }
        IFormView formView = this.getView().getParentView();
        // The onboarding id comes from the parent view's show parameters, not from this form's own
        // parameters.
        Long onboardId = HRJSONUtils.getLongValOfCustomParam(formView.getFormShowParameter().getCustomParam("onbrdid"));
        return ServiceFactory.getService(ICollectValidateService.class)
                .certValidate(this.getModel(), this.getView(), isAdd, originCertType, originCertValue, certTypeSet, certValueSet, onboardId);
    }

    /**
     * On the "nothingchange" yes answer, a single-record group is saved and its status set back to
     * UN_COMPLETE, or to REJECT when approvestatus is given. A multi-record group instead deletes
     * the current record. The form closes in both cases. "cancelocr" cancels the task stored under
     * the message's custom value.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("nothingchange".equals(messageBoxClosedEvent.getCallBackId()) && "yes".equalsIgnoreCase(messageBoxClosedEvent.getResultValue())) {
            IPageCache pageCache = this.getPageCache();
            Long activityId = Long.parseLong(pageCache.get("activityId"));
            Long groupId = Long.parseLong(pageCache.get("groupId"));
            if (!HRStringUtils.equals(pageCache.get("isMulti"), "1")) {
                this.save();
                String approvestatus = (String) this.getView().getFormShowParameter().getCustomParam("approvestatus");
                InfoGroupStatusEnum infoGroupStatusEnum = HRStringUtils.isEmpty(approvestatus) ? InfoGroupStatusEnum.UN_COMPLETE : InfoGroupStatusEnum.REJECT;
                ServiceFactory.getService(ICollectGroupStatusService.class).setCollectGroupStatus(Collections.singletonList(groupId),
                        activityId, infoGroupStatusEnum);
            } else {
                this.delete(pageCache.get("mainId"));
            }
            this.getView().close();
        } else if ("cancelocr".equals(messageBoxClosedEvent.getCallBackId())) {
            Future future = futureMap.get(messageBoxClosedEvent.getCustomVaule());
            if (Objects.isNull(future)) {
                return;
            }
            future.cancel(true);
        }
    }

    /**
     * Deletes the record with the given id from every page entity of the group, and when it was
     * the last row resets the group status. The parent is then told through "deleteAll" and
     * refreshed.
     */
    private void delete(String id) {
        String infoStr = this.getPageCache().get("infoGroup");
        String candidateId = (String) this.getView().getFormShowParameter().getCustomParam("candidateid");
        Long collectId = Long.parseLong(this.getPageCache().get("activityId"));
        InfoGroupEntity infoGroup = JSONObject.parseObject(infoStr, InfoGroupEntity.class);
        Map<String, List<InfoGroupEntity.InfoGroupField>> entityFieldMap = infoGroup.getInfoGroupFieldList().stream().collect(Collectors.groupingBy(InfoGroupEntity.InfoGroupField::getPageKey));
        Long idLong = Long.parseLong(id);
        Long candidateIdLong = Long.parseLong(candidateId);

        IHomToHcfAppService hcfAppService = IHomToHcfAppService.getInstance();

        entityFieldMap.keySet().forEach(pageKey -> {
            // Addresses are deleted for the whole candidate; this branch does not return, so the
            // generic delete below also runs for the address page with the record id.
            if (HRStringUtils.equals("hcf_canaddress", pageKey)) {
                hcfAppService.deleteRowEntity(pageKey, new ArrayList<Long>(Collections.singleton(candidateIdLong)));
            } else if (HRStringUtils.equals("hcf_educertificate", pageKey)) {
                // Certificates are found by candidate and education id and deleted one by one
                // without history; this branch returns before the generic delete.
                Map<Long, DynamicObject> certificateMap = MultiBaseDataFiledViewServiceImpl.getCertificate(candidateIdLong, id);
                certificateMap.values().stream().map(dy -> dy.getLong("id")).forEach(certificateId -> {
                    hcfAppService.deleteByIdNoHis(certificateId, pageKey);
                });
                return;
            }
            Set<String> noHisTable = ServiceFactory.getService(IHomConfigDomainService.class).getConfigOfSet("no_his_table");
            // Pages in the "no_his_table" config or InfoGroupMultipleMobilePlugin.noHisPageList
            // are deleted without history; all others go through deleteById.
            if (noHisTable.contains(pageKey) || InfoGroupMultipleMobilePlugin.noHisPageList.contains(pageKey)) {
                hcfAppService.deleteByIdNoHis(idLong, pageKey);
            } else {
                hcfAppService.deleteById(idLong, pageKey);
            }
        });
        String rows = this.getPageCache().get("rows");
        // rows is the row count the parent passed in; "1" means this was the last record, so
        // "deleteAll" is set and the status is reset like in confirmCallBack.
        if (HRStringUtils.isNotEmpty(rows) && Integer.parseInt(rows) == 1) {
            this.getPageCache().put("deleteAll", "1");
            String approvestatus = (String) this.getView().getFormShowParameter().getCustomParam("approvestatus");
            InfoGroupStatusEnum infoGroupStatusEnum = HRStringUtils.isEmpty(approvestatus) ? InfoGroupStatusEnum.UN_COMPLETE : InfoGroupStatusEnum.REJECT;
            ServiceFactory.getService(ICollectGroupStatusService.class).setCollectGroupStatus(Collections.singletonList(infoGroup.getInfoGroupId()),
                    collectId, infoGroupStatusEnum);
        }
        IFormView parentView = this.getView().getParentView();
        if (Objects.nonNull(parentView)) {
            parentView.getPageCache().put("deleteAll", this.getPageCache().get("deleteAll"));
            parentView.invokeOperation("refresh");
            parentView.updateView();
            this.getView().sendFormAction(parentView);
        }
    }


    /**
     * Handles the toolbar operations other than a successful "detailsave". modifytail shows the
     * reject reasons of this record, and announcenment lists "name: remark" for each field with a
     * remark, one per line.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        if (!HRStringUtils.equals("detailsave", args.getOperateKey()) || !operationResult.isSuccess()) {
            if ("modifytail".equals(args.getOperateKey())) {
                String jsonObject = (String) this.getView().getFormShowParameter().getCustomParam("infoGroupEntity");
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activityId");
                InfoGroupEntity infoGroup = JSONObject.parseObject(jsonObject, InfoGroupEntity.class);
                // mainId is "0" for a new record, which makes getRejectFieldInfo return an empty
                // map and no toast appears.
                Map<String, String> rejectFieldInfo = this.getRejectFieldInfo(infoGroup, Long.parseLong(this.getPageCache().get("mainId")), activityId);
                if (rejectFieldInfo.isEmpty()) {
                    return;
                }
                String rejectInfoStr = rejectFieldInfo.values().stream().collect(
                        Collectors.joining(System.lineSeparator()));
                this.getView().showConfirm(
                        ResManager.loadKDString("修改提示", "InfoGroupDynViewMobilePlugin_1",
                                "hr-hom-formplugin"),
                        rejectInfoStr, MessageBoxOptions.Toast, ConfirmTypes.Default,
                        new ConfirmCallBackListener("", this));
            } else if ("announcenment".equals(args.getOperateKey())) {
                List<String> remarks = new ArrayList<>();
                String jsonObject = (String) this.getView().getFormShowParameter().getCustomParam("infoGroupEntity");
                InfoGroupEntity infoGroup = JSONObject.parseObject(jsonObject, InfoGroupEntity.class);
                infoGroup.getInfoGroupFieldList().forEach(infoGroupField -> {
                    if (HRStringUtils.isEmpty(infoGroupField.getFieldRemark())) {
                        return;
                    }
                    remarks.add(infoGroupField.getFieldName() + ": " + infoGroupField.getFieldRemark());
                });
                String remarkStr = remarks.stream().collect(Collectors.joining(System.lineSeparator()));
                this.getView().showConfirm(
                        ResManager.loadKDString("填写注意事项",
                                "InfoGroupDynViewMobilePlugin_12", "hr-hom-formplugin"),
                        remarkStr, MessageBoxOptions.Toast, ConfirmTypes.Default,
                        new ConfirmCallBackListener("", this));
            }
        }
    }

    /**
     * Preview holds when an h5preview parameter is present or the form is in VIEW status. It hides
     * the required stars and skips the custom styles in the layout, and it hides the toolbar in
     * afterBindData.
     */
    private boolean isPreview(FormShowParameter showParameter) {
        boolean isPreview = false;
        isPreview = !HRStringUtils.isEmpty((String) showParameter.getCustomParam("h5preview")) | showParameter.getStatus() == OperationStatus.VIEW;
        return isPreview;
    }

    /**
     * Builds the client layout before binding. It reads this record's reject reasons, flags
     * hasRejectField for afterBindData, and passes the rejected field ids to loadMetas so those
     * fields get a badge. The "id" parameter must be a numeric string here, because it is parsed
     * without a null check.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        long id = Long.parseLong((String) showParameter.getCustomParam("id"));
        String jsonObject = (String) showParameter.getCustomParam("infoGroupEntity");
        String infoGroupConfigStr = (String) showParameter.getCustomParam("infoGroupConfig");
        InfoGroupConfigEntity infoGroupConfig = SerializationUtils.fromJsonString(infoGroupConfigStr, InfoGroupConfigEntity.class);
        InfoGroupEntity infoGroup = JSONObject.parseObject(jsonObject, InfoGroupEntity.class);
        Long activityId = (Long) showParameter.getCustomParam("activityId");
        Map<String, String> rejectFieldInfo = this.getRejectFieldInfo(infoGroup, id, activityId);
        if (!rejectFieldInfo.isEmpty()) {
            showParameter.setCustomParam("hasRejectField", "1");
        }
        // A field is rejected when its id, as a string, is a key of the reject map, for example
        // field 42 matches key "42".
        Set<Long> rejectFieldIdList =
                infoGroup.getInfoGroupFieldList().stream().filter(field -> rejectFieldInfo.containsKey(String.valueOf(field.getFieldId())))
                        .map(InfoGroupEntity.InfoGroupField::getFieldId).collect(Collectors.toSet());
        FlexPanelAp flexPanelAp = this.loadMetas(infoGroup, infoGroupConfig, this.isPreview(showParameter), rejectFieldIdList);
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("id", "flexpanelap");
        // Only the items of the built panel are sent, under the existing container id
        // "flexpanelap".
        paramsMap.put("items", flexPanelAp.createControl().get("items"));
        e.getItems().add(paramsMap);
    }

    /**
     * Loads each page entity into the model; isEditMap collects, per entity, whether a stored
     * record was found.
     */
    @SuppressWarnings("unchecked")
    private void modelBindData(Map<String, List<InfoGroupEntity.InfoGroupField>> entityFieldMap, String candidateId, String id, String isMulti,
                               Map<String, String> isEditMap) {
        entityFieldMap.forEach((entityName, fields) -> {
            this.entitySetValue(Long.valueOf(candidateId), entityName, id, fields, isMulti, isEditMap);
        });
    }

    /**
     * Loads the stored values for one page entity into the model and marks isEditMap with "1" when
     * a record was found or "0" when a single-row page has none. Addresses and education
     * certificates use their own loaders.
     */
    private void entitySetValue(Long candidateId, String entityName, String id, List<InfoGroupEntity.InfoGroupField> fieldList, String isMulti, Map<String, String> isEditMap) {
        // The select list joins the field keys, with the period field expanded to two columns, for
        // example ["name", period] gives "name,ptstartdate,ptendingdate". fieldList comes from
        // groupingBy, so it is never empty and get() has a value.
        String selectProper = fieldList.stream().map(field -> {
            if (InfoGroupFieldConstants.RSM_PTDATA.equals(field.getFieldId())) {
                return "ptstartdate,ptendingdate";
            }
            return field.getFieldKey();
        }).reduce((field1, field2) -> field1 + "," + field2).get();
        if ("hcf_canaddress".equals(entityName)) {
            this.setAddress(candidateId, entityName, isEditMap);
            return;
        }
        if ("hcf_educertificate".equals(entityName)) {
            this.setEdu(candidateId, id, fieldList, isEditMap);
            return;
        }
        DynamicObject dy;
        // Every hom_onbrd* page is read from hom_onbrdinfo by the cached onbrdid.
        if (entityName.startsWith("hom_onbrd")) {
            dy = HomCommonRepository.queryDynamicObjectByPk("hom_onbrdinfo", selectProper, Long.parseLong(this.getPageCache().get("onbrdid")));
        } else {
            String confVal = ServiceFactory.getService(IHomConfigService.class).getConfVal("hcf_nonehisentity",
                    "hcf_rsmpatinv,hcf_canbankcard,hcf_educertificate,hcf_canocpqual");
            InfoGroupFieldConstants.NO_HIS_TABLE = Sets.newHashSet(confVal.split(","));
            String pkId = InfoGroupFieldConstants.NO_HIS_TABLE.contains(entityName) ? "id" : "boid";
            QFilter[] qFilters = {new QFilter(pkId, "=", Long.parseLong(id))};
            DynamicObjectCollection attachData = IHomToHcfAppService.getInstance().getHisMultiRowEntity(
                    Long.valueOf(Long.parseLong(this.getView().getPageCache().get("candidateid"))), entityName, qFilters);
            // Multi-record groups need the row whose key equals id and throw KDBizException when
            // it is missing; single-record groups take the first row.
            if (HRStringUtils.equals(isMulti, "1")) {
                dy = attachData.stream().filter(data -> HRStringUtils.equals(data.getString(pkId), id)).findAny()
                        .orElseThrow(() -> new KDBizException("data not exist!"));
            } else {
                if (attachData.size() == 0) {
                    isEditMap.put(entityName, "0");
                    return;
                }
                dy = attachData.get(0);
            }
        }
        isEditMap.put(entityName, "1");
        this.setValue(dy, fieldList);
    }

    /**
     * Loads the stored attachments of a record into the panel "fieldId". It sends them to the
     * client as the field value and entry data, caches them under fieldId for upload and remove,
     * and binds thumbnails. Check-in attachments are read from hom_onbrdbillbase under
     * "checkinfopanelap"; a missing panel control stops the method after the lookup.
     */
    protected void setAttachment(String formId, String pkId, String attachKey, String fieldId) {
        if (("field" + InfoGroupFieldConstants.CHECKIN_ATTACH).equals(fieldId)) {
            attachKey = "checkinfopanelap";
            formId = "hom_onbrdbillbase";
        }
        // formId: 单据标识。 pkId: 单据主键
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(formId, pkId, attachKey);
        AttachmentPanel attachmentEdit = (AttachmentPanel) this.getView().getControl(fieldId);
        if (Objects.isNull(attachmentEdit)) {
            return;
        }
        IClientViewProxy proxy = attachmentEdit.getView().getService(IClientViewProxy.class);

        for (Map<String, Object> attachmentMap : attachments) {
            attachmentMap.put("visible", "1111");
        }
        proxy.setFieldProperty(attachmentEdit.getKey(), "v", attachments);
        proxy.setEntryProperty(attachmentEdit.getKey(), "data", attachments);
        this.getView().getPageCache().put(fieldId, SerializationUtils.toJsonString(attachments));

        //绑定附件缩略图
        ServiceFactory.getService(ICollectService.class).dynEntityBindAttach(attachments, attachmentEdit.getKey(), this.getView());
    }

    /**
     * Fills the address fields from the candidate's stored address rows. For a row of type T,
     * every ADDRESS_ID_MAP key "T_<column>" copies that column into "field<id>". A column the row
     * lacks is logged and skipped, and a hit marks isEditMap under "<pageKey>_T".
     */
    private void setAddress(Long candidateId, String pageKey, Map<String, String> isEditMap) {


        DynamicObjectCollection canAddressDynamicObject = IHomToHcfAppService.getInstance().getHisMultiRowEntity(
                candidateId, pageKey);
        String confVal = ServiceFactory.getService(IHomConfigService.class).getConfVal("ADDRESS_ID_MAP", "");
        if (HRStringUtils.isNotEmpty(confVal)) {
            Map tempMap = JSONObject.parseObject(confVal, Map.class);
            InfoGroupFieldConstants.ADDRESS_ID_MAP.putAll(tempMap);
        }
        canAddressDynamicObject.forEach(dynamicObject -> {
            String addressType = dynamicObject.getString("addresstype.id");
            for (Map.Entry<String, Long> stringLongEntry : InfoGroupFieldConstants.ADDRESS_ID_MAP.entrySet()) {
                String key = stringLongEntry.getKey();
                if (!key.startsWith(addressType + "_")) {
                    continue;
                }
                Object obj;
                String fieldKey = key.substring((addressType + "_").length());
                Long fieldId = stringLongEntry.getValue();
                try {
                    obj = dynamicObject.get(fieldKey);
                } catch (Exception e) {
                    logger.warn("###canAddressDynamicObject exception:", e);
                    continue;
                }
                this.setValue("field" + fieldId, obj);
                isEditMap.put(pageKey + "_" + addressType, "1");
            }
        });
    }

    /**
     * Fills certificate fields from the certificates linked to the education record eduId. Each
     * certificate's type id selects the fields mapped to that type, and a matching type marks
     * hcf_educertificate as edited.
     */
    private void setEdu(Long candidateId, String eduId, List<InfoGroupEntity.InfoGroupField> fieldList, Map<String, String> isEditMap) {
        String pageKey = "hcf_educertificate";
        DynamicObjectCollection multiRowEntity = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, pageKey);

        if (CollectionUtils.isEmpty(multiRowEntity)) {
            return;
        }

        List<DynamicObject> certificateList = multiRowEntity.stream().filter(dy -> HRStringUtils.equals(eduId, dy.getString("edu_id"))).collect(Collectors.toList());
        Map<String, List<InfoGroupEntity.InfoGroupField>> fieldGroupMap = fieldList.stream().collect(Collectors.groupingBy(field ->
                InfoGroupFieldConstants.EDU_CERTIFICATE_MAP.get(field.getFieldId())));

        certificateList.forEach(certiDy -> {
            String certTypeNumber = certiDy.getString("certtype.id");
            if (fieldGroupMap.containsKey(certTypeNumber)) {
                isEditMap.put(pageKey, "1");
            }
            if (CollectionUtils.isEmpty(fieldGroupMap.get(certTypeNumber))) {
                return;
            }
            this.setValue(certiDy, fieldGroupMap.get(certTypeNumber));
        });
    }

    /**
     * Writes one stored row into the model. Attachment fields (type 2) are loaded by record id,
     * the period field is split into its two model keys, and other fields go through setValue. A
     * certificate type also sets the helper combo from its id.
     */
    private void setValue(DynamicObject dy, List<InfoGroupEntity.InfoGroupField> fieldList) {
        for (InfoGroupEntity.InfoGroupField field : fieldList) {
            String currfieldId = "field" + field.getFieldId();
            if (field.getFieldType() == 2) {
                this.setAttachment(field.getPageKey(), dy.getString("id"), field.getFieldKey(), currfieldId);
                continue;
            }
            if (field.getFieldId().equals(InfoGroupFieldConstants.RSM_PTDATA)) {
                this.getModel().setValue("field" + field.getFieldId() + "_ptstartdate", dy.get("ptstartdate"));
                this.getModel().setValue("field" + field.getFieldId() + "_ptendingdate", dy.get("ptendingdate"));
                continue;
            }
            Object value = dy.get(field.getFieldKey());
            this.setValue(currfieldId, value);
            if (InfoGroupFieldConstants.CERT_TYPE.equals(field.getFieldId())) {
                this.getModel().setValue("fieldcerttype", dy.getString(field.getFieldKey() + ".id"));
            }
        }
    }

    /**
     * Sets one model field by value shape, and does nothing when the model lacks the property.
     * Multi-base data is rebuilt row by row from cache, a single base-data object also writes
     * "<key>_id" with its id, and anything else is a plain setValue.
     */
    private void setValue(String currfieldId, Object value) {
        IDataEntityProperty property = this.getModel().getProperty(currfieldId);
        if (HRObjectUtils.isEmpty(property)) {
            return;
        }
        if (value instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = (MulBasedataDynamicObjectCollection) value;
            MulBasedataProp iDataEntityProperty = (MulBasedataProp) this.getModel().getDataEntityType().getProperties().get(currfieldId);
            MulBasedataDynamicObjectCollection newMul = (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get(currfieldId);
            newMul.clear();
            mulBasedataDynamicObjectCollection.forEach(dynamicObject -> {
                long fbasedataid_id = dynamicObject.getLong("fbasedataid_id");
                DynamicObject dynamicObject1 = newMul.addNew();
                dynamicObject1.set("fbasedataid", BusinessDataServiceHelper.loadSingleFromCache(fbasedataid_id, iDataEntityProperty.getBaseEntityId()));
                dynamicObject1.set("fbasedataid_id", fbasedataid_id);
            });
        } else if (value instanceof DynamicObject) {
            Long baseDataId = ((DynamicObject) value).getLong("id");
            String baseDataIdKey = currfieldId + "_id";
            this.getModel().setValue(currfieldId, value);
            this.getModel().getDataEntity().set(baseDataIdKey, baseDataId);
        } else {
            this.getModel().setValue(currfieldId, value);
        }
    }

    /**
     * Builds the runtime control for one group field: an AttachmentPanel for attachment fields, or
     * otherwise the control from the field view service picked by the field's standard type.
     * Base-data pickers get an F7 listener, "name" display and filters; upload controls get this
     * plugin as upload listener.
     */
    protected void setBaseControl(OnGetControlArgs e, InfoGroupEntity.InfoGroupField infoGroupField) {
        String key = e.getKey();
        Control control;
        // 附件处理
        if (infoGroupField.getFieldType() == Integer.parseInt(InfoGroupFieldTypeEnum.ATTACH.getFieldType())) {
            control = new AttachmentPanel();
            control.setKey(key);
            control.setLock("view");
            control.setView(this.getView());
        } else {
            String simpleName = DynamicFiledViewServiceFactory.getStandardField(infoGroupField);
            control = DynamicFiledViewServiceFactory.getDynamicFiledViewService(simpleName).getControl(key, this, infoGroupField);
        }
        if (HRObjectUtils.isEmpty(control)) {
            return;
        }
        if (control instanceof MulBasedataEdit) {
            MulBasedataEdit basedataEdit = (MulBasedataEdit) control;
            basedataEdit.addAfterF7SelectListener(this);
            basedataEdit.setDisplayProp("name");
            String langCertId = "field" + InfoGroupFieldConstants.CERTIFICATE;
            String langId = "field" + InfoGroupFieldConstants.LANGUAGE_TYPE;
            String purposeId = "field" + InfoGroupFieldConstants.BANK_PURPOSE_FIELD;
            String mainId = this.getView().getPageCache().get("mainId");
            // The language certificate picker only offers certificates of the language type
            // currently chosen in the model.
            if (key.equals(langCertId)) {
                Long language = this.getModel().getDataEntity().getLong(langId + "_id");
                basedataEdit.setQFilter(new QFilter("languagetype.id", "=", language));
            } else if (key.equals(purposeId)) {
                List<Object> bankTypeSet = new ArrayList<>();
                // The bank-purpose picker hides bank types already used by other records listed in
                // the parent's "idIndex" cache, skipping the entry whose id equals this record's
                // mainId; without that cache no filter is set.
                if (!HRObjectUtils.isEmpty(this.getView().getParentView().getPageCache().get("idIndex"))) {
                    Map<String, Map> certFieldMap = JSONObject.parseObject(this.getView().getParentView().getPageCache().get("idIndex"), Map.class);
                    certFieldMap.forEach((index, map) -> {
                        if (HRObjectUtils.isEmpty(map.get("banktype")) || mainId.equals(map.get("id").toString())) {
                            return;
                        }
                        bankTypeSet.add(map.get("banktype"));
                    });
                    basedataEdit.setQFilter(new QFilter("id", "not in", bankTypeSet));
                }
            }
            MulBasedataProp basedataProp = (MulBasedataProp) basedataEdit.getModel().getDataEntityType().getProperties().get(key);
            String baseEntityId = basedataProp.getBaseEntityId();
            // A throwaway object of the base entity type is created only to check for an
            // "iscurrentversion" property; versioned base data is filtered to datastatus 1 and
            // current versions.
            if (new DynamicObject(MetadataServiceHelper.getDataEntityType(baseEntityId)).getDataEntityType().getProperties().containsKey("iscurrentversion")) {
                ArrayList<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("datastatus", "=", "1"));
                qFilters.add(new QFilter("iscurrentversion", "=", "1"));
                basedataEdit.setQFilters(qFilters);
            }
            e.setControl(basedataEdit);
        } else if (control instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) control;
            basedataEdit.addAfterF7SelectListener(this);
            basedataEdit.setDisplayProp("name");
            String langCertId = "field" + InfoGroupFieldConstants.CERTIFICATE;
            String langId = "field" + InfoGroupFieldConstants.LANGUAGE_TYPE;
            String purposeId = "field" + InfoGroupFieldConstants.BANK_PURPOSE_FIELD;
            String mainId = this.getView().getPageCache().get("mainId");
            if (key.equals(langCertId)) {
                Long language = this.getModel().getDataEntity().getLong(langId + "_id");
                basedataEdit.setQFilter(new QFilter("languagetype.id", "=", language));
            } else if (key.equals(purposeId)) {
                List<Object> bankTypeSet = new ArrayList<>();
                if (!HRObjectUtils.isEmpty(this.getView().getParentView().getPageCache().get("idIndex"))) {
                    Map<String, Map> certFieldMap = JSONObject.parseObject(this.getView().getParentView().getPageCache().get("idIndex"), Map.class);
                    certFieldMap.forEach((index, map) -> {
                        if (HRObjectUtils.isEmpty(map.get("banktype")) || mainId.equals(map.get("id").toString())) {
                            return;
                        }
                        bankTypeSet.add(map.get("banktype"));
                    });
                    basedataEdit.setQFilter(new QFilter("id", "not in", bankTypeSet));
                }
            }
            BasedataProp basedataProp = (BasedataProp) basedataEdit.getModel().getDataEntityType().getProperties().get(key);
            String baseEntityId = basedataProp.getBaseEntityId();
            if (new DynamicObject(MetadataServiceHelper.getDataEntityType(baseEntityId)).getDataEntityType().getProperties().containsKey("iscurrentversion")) {
                ArrayList<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("datastatus", "=", "1"));
                qFilters.add(new QFilter("iscurrentversion", "=", "1"));
                basedataEdit.setQFilters(qFilters);
            }
            e.setControl(basedataEdit);
        }
        if (control instanceof AttachmentPanel) {
            AttachmentPanel attachmentPanel = (AttachmentPanel) control;
            attachmentPanel.addUploadListener(this);
            attachmentPanel.setLock("view");
            e.setControl(attachmentPanel);
        }
        if (control instanceof ImageList) {
            ImageList imageList = (ImageList) control;
            imageList.addUploadListener(this);
            e.setControl(imageList);
        }
        e.setControl(control);
    }


    /**
     * Caches the "info_group_config_fieldCert" config as entitykey to the comma-split entityvalue
     * list, for example "a,b" gives ["a","b"]. With no config rows it caches "{}".
     */
    protected void cacheCertConfig() {
        DynamicObjectCollection infoGroupConfigFieldCert = HomConfigRepository.queryConfigEntityByBusinessKey("info_group_config_fieldCert");
        Map<String, List<String>> certConfigMap = new HashMap<>();
        if (CollectionUtils.isEmpty(infoGroupConfigFieldCert)) {
            this.getPageCache().put("certConfigMap", JSON.toJSONString(certConfigMap));
            return;
        }
        infoGroupConfigFieldCert.forEach(config -> {
            String entityValue = config.getString("entityvalue");
            List list = CollectionUtils.arrayToList(entityValue.split(","));
            String entityKey = config.getString("entitykey");
            certConfigMap.put(entityKey, list);
        });
        this.getPageCache().put("certConfigMap", JSON.toJSONString(certConfigMap));
    }

    /**
     * Builds the layout tree: a grey root column "flexpanelap" holding a field list and an image
     * column, plus a certificate-type row first for the certificate group. Each field is routed by
     * drawFlexPanelAp. OCR groups put the images above the list with no grow; other groups put the
     * list first.
     */
    private FlexPanelAp loadMetas(InfoGroupEntity infoGroup, InfoGroupConfigEntity infoGroupConfig, boolean isPreview,
                                  Set<Long> rejectFieldIdList) {
        FlexPanelAp firstFlex = new HRFlexPanelAp.Builder("flexpanelap").setDirection("column")
                .setJustifyContent("flex-start").setAlignItems("stretch").setBackColor("#f5f5f5")
                .setPaddingBottom("50px").setGrow(1).build();

        // 创建三个容器
        FlexPanelAp infoListFlex = new HRFlexPanelAp.Builder("flexcontent").setDirection("column")
                .setJustifyContent("flex-start").setAlignItems("stretch").setGrow(0).setWidth("100%").setShrink(0).setOverflow("visible")
                .build();
        FlexPanelAp imageFlex = new HRFlexPanelAp.Builder("fleximage").setDirection("column")
                .setJustifyContent("flex-start").setAlignItems("stretch").setGrow(1).setShrink(0)
                .build();
        Style styleBoard = new Style();
        Margin marginBoard = new Margin();
        marginBoard.setBottom("12px");
        styleBoard.setMargin(marginBoard);
        infoListFlex.setStyle(styleBoard);
        List<InfoGroupEntity.InfoGroupField> fieldList = infoGroup.getInfoGroupFieldList();
        // 证件组件
        if (InfoGroupEnum.CERTIFICATE_INFO.getNumber().equalsIgnoreCase(infoGroup.getInfoGroupNumber())) {
            FlexPanelAp certFlex = new HRFlexPanelAp.Builder("certFlex").setDirection("column")
                    .setJustifyContent("flex-start").setAlignItems("stretch").setGrow(1).setShrink(0)
                    .build();
            this.drawCertTypeFlex(certFlex, infoGroupConfig);
            firstFlex.getItems().add(certFlex);
        }
        for (InfoGroupEntity.InfoGroupField field : fieldList) {
            this.drawFlexPanelAp(isPreview, rejectFieldIdList, infoListFlex, imageFlex, styleBoard, field);
        }
        if (infoGroup.getInfoGroupOcr()) {
            firstFlex.getItems().add(imageFlex);
            imageFlex.setGrow(0);
            firstFlex.getItems().add(infoListFlex);
        } else {
            firstFlex.getItems().add(infoListFlex);
            firstFlex.getItems().add(imageFlex);
        }
        return firstFlex;
    }

    /**
     * Places one field in its own board "fieldboard<id>". Attachments go to the image column,
     * image fields get a head row with title and, when mandatory outside preview, a red star, and
     * the rest go to the field list. Outside preview the custom style goes on the last label made,
     * or on the control when there is none.
     */
    private void drawFlexPanelAp(boolean isPreview, Set<Long> rejectFieldIdList, FlexPanelAp infoListFlex, FlexPanelAp imageFlex,
                                 Style styleBoard, InfoGroupEntity.InfoGroupField field) {
        FlexPanelAp fieldBoardFlex = this.getFieldBoardFlex("fieldboard" + field.getFieldId());

        ControlAp controlAp;
        LabelAp labelAp = null;
        //如果是附件控件
        if (field.getFieldType() == Integer.parseInt(InfoGroupFieldTypeEnum.ATTACH.getFieldType())) {
            controlAp = this.buildAttachControlPanel(field);
            imageFlex.getItems().add(fieldBoardFlex);
            fieldBoardFlex.getItems().add(controlAp);
            fieldBoardFlex.setStyle(styleBoard);
            // 图片控件
        } else if (field.getFieldType() == Integer.parseInt(InfoGroupFieldTypeEnum.IMAGE.getFieldType())) {
            FlexPanelAp imgFieldFlex = this.getImgFieldBoardFlex("imgFieldFlex" + field.getFieldId());
            imgFieldFlex.setJustifyContent("center");
            imgFieldFlex.setAlignItems("center");
            FlexPanelAp imgHeadFlex =
                    new HRFlexPanelAp.Builder("imgHeadFlex" + field.getFieldId()).setDirection("row")
                            .setJustifyContent("flex-start").setAlignItems("center").setHeight("48px").setPaddingLeft("12px").setWidth("100%").setGrow(0).setShrink(0)
                            .setWrap(false).setBorderBottom("0.5px solid #f2f2f2")
                            .build();
            labelAp = new HRLabelAp.Builder("imagetitlelabel" + field.getFieldId()).setFontSize(16)
                    .setName(field.getFieldName()).build();
            controlAp = this.buildImageControlAp(field);
            imgHeadFlex.getItems().add(labelAp);
            if (field.isFieldMustInput() && !isPreview) {
                labelAp = new HRLabelAp.Builder("imagemustinputlabel" + field.getFieldId()).setFontSize(16).setName("*")
                        .setForeColor("red").setVisible("init,edit,new").build();
                imgHeadFlex.getItems().add(labelAp);
            }
            imgFieldFlex.getItems().add(imgHeadFlex);
            imgFieldFlex.getItems().add(controlAp);
            fieldBoardFlex.getItems().add(imgFieldFlex);
            imageFlex.getItems().add(fieldBoardFlex);
            fieldBoardFlex.setStyle(styleBoard);
        } else {
            controlAp = this.buildFieldControlAp(field);
            infoListFlex.getItems().add(fieldBoardFlex);
            fieldBoardFlex.getItems().add(controlAp);
        }
        if (!isPreview) {
            this.setFieldCustomStyle(Objects.isNull(labelAp) ? controlAp : (ControlAp) labelAp, rejectFieldIdList, field);
        }
    }

    /**
     * Builds a text-type field control with placeholder text and mobile sizing. Telephone fields
     * size their label from the name, length × 16 + 30 px, for example a 4-character name gives
     * 94px; other fields get 160px.
     */
    private ControlAp buildFieldControlAp(InfoGroupEntity.InfoGroupField field) {
        ControlAp controlAp = ServiceFactory.getService(ICollectService.class).buildFieldAp(field, "");
        //设置占位提示文本
        this.setFieldEmptyText(((FieldAp) controlAp).getField());
        FieldAp fieldAp = (FieldAp) controlAp;
        if ((fieldAp.getField() instanceof TelephoneField)
                && !HRObjectUtils.isEmpty(fieldAp.getName().getLocaleValue())) {
            fieldAp.setLabelWidth(new LocaleString(fieldAp.getName().getLocaleValue().length() * 16 + 30 + "px"));
            //设置为移动端风格
            fieldAp.setMobFieldPattern(1);
        } else {
            fieldAp.setLabelWidth(new LocaleString("160px"));
        }
        controlAp.setGrow(1);
        controlAp.setWidth(new LocaleString("100%"));
        controlAp.setFontSize(16);
        controlAp.setForeColor("#212121");
        return controlAp;

    }

    /**
     * Attachment panels show the field name, fill the row width and are locked in view mode.
     */
    private ControlAp buildAttachControlPanel(InfoGroupEntity.InfoGroupField field) {
        ControlAp controlAp = ServiceFactory.getService(ICollectService.class).buildAttachPanelAp(field, "");
        controlAp.setName(new LocaleString(field.getFieldName()));
        controlAp.setFontSize(16);
        controlAp.setForeColor("#212121");
        controlAp.setWidth(new LocaleString("100%"));
        controlAp.setGrow(1);
        controlAp.setShrink(0);
        controlAp.setLock("view");
        return controlAp;
    }


    /**
     * Image fields are drawn as a 295×160 px white box with 12 px margins on all sides.
     */
    private ControlAp buildImageControlAp(InfoGroupEntity.InfoGroupField field) {
        Style imageChildEleStyle = new Style();
        Margin marginImageChildEleStyle = new Margin();
        marginImageChildEleStyle.setLeft("12px");
        marginImageChildEleStyle.setRight("12px");
        marginImageChildEleStyle.setTop("12px");
        marginImageChildEleStyle.setBottom("12px");
        imageChildEleStyle.setMargin(marginImageChildEleStyle);
        ControlAp controlAp = ServiceFactory.getService(ICollectService.class).buildFieldAp(field, "");
        controlAp.setHeight(new LocaleString("160px"));
        controlAp.setWidth(new LocaleString("295px"));
        controlAp.setGrow(1);
        controlAp.setShrink(1);
        controlAp.setStyle(imageChildEleStyle);
        controlAp.setBackColor("#ffffff");
        return controlAp;
    }

    /**
     * White full-width column board used inside image fields, with zero margins and padding.
     */
    private FlexPanelAp getImgFieldBoardFlex(String fieldKey) {
        return new HRFlexPanelAp.Builder(fieldKey).setDirection("column").setJustifyContent("center")
                .setAlignItems("stretch").setMarginBottom("0px").setMarginTop("0px").setMarginRight("0px")
                .setBackColor("#FFFFFF").setPaddingRight("0px").setPaddingLeft("0px").setWidth("100%")
                .setShrink(1).setGrow(1).build();
    }

    /**
     * White full-width row board with a thin bottom border; its key "fieldboard<id>" is what the
     * visibility rules hide and show.
     */
    private FlexPanelAp getFieldBoardFlex(String fieldKey) {
        return new HRFlexPanelAp.Builder(fieldKey).setDirection("row").setJustifyContent("center")
                .setAlignItems("flex-start").setMarginBottom("0px").setMarginTop("0px").setMarginRight("0px")
                .setBackColor("#FFFFFF").setPaddingRight("0px").setPaddingLeft("0px")
                .setBorderBottom("0.5px solid #f2f2f2").setWidth("100%").setShrink(0).setGrow(0).build();
    }

    /**
     * Adds per-field CSS. Mandatory attachments get a red star after the title span; text fields
     * get a wider label to fit the star; rejected fields get a badge with the localized reject
     * text. The result is Base64-encoded onto the control.
     */
    private void setFieldCustomStyle(ControlAp fieldAp, Set<Long> rejectFieldIdList, InfoGroupEntity.InfoGroupField field) {
        String text = ResManager.loadKDString("驳回", "InfoGroupDynViewMobilePlugin_5", "hr-hom-formplugin");
        String rejectCustomStyle = " { content: '%s';\n" +
                "    width: 24px;\n" +
                "    height: 16px;\n" +
                "    font-family: PingFangSC-Regular;\n" +
                "    font-size: 12px;\n" +
                "    color: #FF854D;\n" +
                "    letter-spacing: 0;\n" +
                "    text-align: center;\n" +
                "    line-height: 16px;\n" +
                "    font-weight: 400;\n" +
                "\n" +
                "    width: 40px;\n" +
                "    height: 20px;\n" +
                "    border: 0.5px solid rgba(255,202,168,1);\n" +
                "    border-radius: 10px;\n" +
                "    margin-left: 4px;\n" +
                "    padding-top: 2px;\n" +
                "}";
        rejectCustomStyle = String.format(Locale.ROOT, rejectCustomStyle, text);

        String style = "";
        String starLabel = "{\n" +
                "content: '*';\n" +
                "  color: red;\n}";
        String rejectSelector;
        if (field.getFieldType() == Integer.parseInt(InfoGroupFieldTypeEnum.ATTACH.getFieldType())) {
            if (field.isFieldMustInput()) {
                style = "$>div:first-child>div:first-child span:after {\n" + starLabel;
            }
            rejectSelector = "$>div:first-child>div:first-child:after";
        } else if (field.getFieldType() == Integer.parseInt(InfoGroupFieldTypeEnum.IMAGE.getFieldType())) {
            rejectSelector = "$ :after";
        } else {
            // 文字框的*号在label后面
            FieldAp fieldcast = (FieldAp) fieldAp;
            LocaleString labelWidth = fieldcast.getLabelWidth();
            int oldLength = 0;
            if (Objects.nonNull(labelWidth)) {
                String lengthStr = labelWidth.getLocaleValue().replaceAll("px", "");
                oldLength = Integer.parseInt(lengthStr);
            } else {
                if (HRObjectUtils.isEmpty(fieldcast.getName().getLocaleValue())) {
                    oldLength = 230;
                } else {
                    oldLength = fieldcast.getName().getLocaleValue().length() * 22 + 10;
                }
            }
            int length = 30;
            if (field.isFieldMustInput()) {
                length = 40;
            }
            fieldcast.setLabelWidth(new LocaleString((oldLength + length) + "px"));
            rejectSelector = "$ > div:first-child:after";
        }
        // The reject badge is appended only when a reject set is given and holds this field id, so
        // the runtime copies built with null never show it.
        if (!CollectionUtils.isEmpty(rejectFieldIdList) && rejectFieldIdList.contains(field.getFieldId())) {
            style += rejectSelector + rejectCustomStyle;
        }
        fieldAp.setCustomeStyles(CustomStyleUtils.getStyleToBase64(style));
    }

    /**
     * Field classes, matched by exact simple name, that get the "please select" placeholder; all
     * others get "please input".
     */
    private static final Set<String> SELECT_KEY_LIST = new HashSet<>(Arrays.asList("ComboField", "BasedataField",
            "BooleanField", "MulBasedataField", "DateField", "DateRangeField"));

    /**
     * Sets the placeholder through reflection on setEmptyText(LocaleString). Field classes without
     * that method throw inside the try and are left unchanged, as is a null field.
     */
    public void setFieldEmptyText(Field<?> field) {
        if (Objects.isNull(field)) {
            return;
        }
        Class<? extends Field> aClass = field.getClass();
        try {
            Method setEmptyTextMethod = aClass.getMethod("setEmptyText", LocaleString.class);
            if (SELECT_KEY_LIST.contains(aClass.getSimpleName())) {
                setEmptyTextMethod.invoke(field, ResManager.getLocaleString("请选择", "InfoGroupDynViewMobilePlugin_2", "hr-hom-formplugin"));
            } else {
                setEmptyTextMethod.invoke(field, ResManager.getLocaleString("请输入", "InfoGroupDynViewMobilePlugin_3", "hr-hom-formplugin"));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Wraps the certificate-type combo in a white full-width row with a bottom border and adds it
     * to the given panel.
     */
    private void drawCertTypeFlex(FlexPanelAp infoListFlex, InfoGroupConfigEntity infoGroupConfig) {
        FlexPanelAp fieldCertFlexAp =
                new HRFlexPanelAp.Builder("infogroupcertflex").setDirection("row")
                        .setJustifyContent("flex-start").setAlignItems("stretch").setMarginBottom("0px").setWidth("100%")
                        .setBackColor("#FFFFFF").setBorderBottom("0.5px solid #f2f2f2")
                        .build();
        FieldAp fieldAp = this.buildCertTypeField("fieldcerttype", infoGroupConfig);
        fieldCertFlexAp.getItems().add(fieldAp);
        infoListFlex.getItems().add(fieldCertFlexAp);
    }

    /**
     * Builds the mandatory certificate-type combo with one item per configured type, in the same
     * rank order as the default choice in beforeBindData. fireUpdEvt makes the client report
     * changes, so propertyChanged can mirror the choice.
     */
    protected FieldAp buildCertTypeField(String key, InfoGroupConfigEntity infoGroupConfigEntity) {
        ComboField comboField = new ComboField();
        List<InfoGroupCertEntity> infoGroupCertEntityList = infoGroupConfigEntity.getInfoGroupCertEntityList();
        String certSortInfoStr = "{\"1010\":1,\"1060\":2,\"1070\":3,\"1050\":4,\"1020\":5}";
        Map<String, Integer> certSortRuleMap = JSONObject.parseObject(certSortInfoStr, Map.class);
        infoGroupCertEntityList = infoGroupCertEntityList.stream().sorted(
                Comparator.comparingInt(cert -> certSortRuleMap.getOrDefault(cert.getCertTypeNumber(), Integer.MAX_VALUE))
        ).collect(Collectors.toList());
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(infoGroupCertEntityList.size());
        for (InfoGroupCertEntity infoGroupCertEntity : infoGroupCertEntityList) {
            ComboItem item = new ComboItem();
            item.setImageKey("");
            item.setCaption(new LocaleString(infoGroupCertEntity.getCertTypeName()));
            item.setValue(infoGroupCertEntity.getCertTypeNumber());
            items.add(item);
        }
        comboField.setItems(items);
        comboField.setMustInput(true);
        comboField.setId(key);
        comboField.setKey(key);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setWidth(new LocaleString("100%"));
        fieldAp.setField(comboField);
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("证件类型",
                "InfoGroupDynViewMobilePlugin_6", "hr-hom-formplugin")));
        fieldAp.setFireUpdEvt(true);
        //设置占位提示文本
        this.setFieldEmptyText(fieldAp.getField());
        fieldAp.setHeight(new LocaleString("47px"));
        fieldAp.setGrow(1);
        fieldAp.setFontSize(16);
        fieldAp.setForeColor("#212121");
        return fieldAp;
    }

    /**
     * Extends a clone of the form's entity type with one dynamic property set per group field,
     * with the prefix "field", and for the certificate group a db-ignored "fieldcerttype" combo.
     * The original type stays untouched, and a CloneNotSupportedException is rethrown as
     * KDException.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("AbstractCollTemplateViewPlugin", exp.getMessage()));
        }

        String jsonObject = (String) this.getView().getFormShowParameter().getCustomParam("infoGroupEntity");
        // 动态实体类型
        MainEntityType finalNewMainType = newMainType;
        InfoGroupEntity infoGroup = JSONObject.parseObject(jsonObject, InfoGroupEntity.class);
        String infoGroupConfigStr = (String) this.getView().getFormShowParameter().getCustomParam("infoGroupConfig");
        InfoGroupConfigEntity infoGroupConfig = SerializationUtils.fromJsonString(infoGroupConfigStr, InfoGroupConfigEntity.class);
        //注册证件类型属性
        if (InfoGroupEnum.CERTIFICATE_INFO.getNumber().equalsIgnoreCase(infoGroup.getInfoGroupNumber())) {
            ComboProp comboProp = new ComboProp();
            comboProp.setName("fieldcerttype");
            comboProp.setDisplayName(new LocaleString(ResManager.loadKDString("证件类型",
                    "InfoGroupDynViewMobilePlugin_6", "hr-hom-formplugin")));
            comboProp.setDbIgnore(true);
            comboProp.setDefValue("");
            List<InfoGroupCertEntity> infoGroupCertEntityList = infoGroupConfig.getInfoGroupCertEntityList();
            List<ValueMapItem> items = Lists.newArrayListWithExpectedSize(infoGroupCertEntityList.size());
            for (InfoGroupCertEntity infoGroupCertEntity : infoGroupCertEntityList) {
                ValueMapItem item = new ValueMapItem();
                item.setImageKey("");
                item.setName(new LocaleString(infoGroupCertEntity.getCertTypeName()));
                item.setValue(infoGroupCertEntity.getCertTypeNumber());
                items.add(item);
            }

            comboProp.setComboItems(items);
            finalNewMainType.registerSimpleProperty(comboProp);
        }

        List<InfoGroupEntity.InfoGroupField> infoGroupFieldList = infoGroup.getInfoGroupFieldList();
        ICollectService service = ServiceFactory.getService(ICollectService.class);
        //注册属性
        infoGroupFieldList.forEach(infoGroupField -> {
            // A sample object of the field's own page entity type is passed so the service can
            // copy that entity's property definition.
            DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(infoGroupField.getPageKey()));
            service.registerDynamicProps("field", finalNewMainType, infoGroupField, dynamicObject, "");
        });
        e.setNewEntityType(finalNewMainType);
    }

    /**
     * Appends the uploaded attachments to the list cached under the panel key and records each new
     * uid in the "isAttachChanged" set. Saving reads the panel data itself, so this cache mainly
     * feeds remove().
     */
    @Override
    public void upload(UploadEvent evt) {
        AttachmentPanel attachmentPanel = (AttachmentPanel) evt.getSource();
        String key = attachmentPanel.getKey();
        Object[] attachs = evt.getUrls();
        List<Map<String, Object>> attachments = new ArrayList<>(attachs.length);
        String attachJsonString = this.getPageCache().get(key);
        if (!HRStringUtils.isEmpty(attachJsonString)) {
            attachments = (List<Map<String, Object>>) SerializationUtils.fromJsonString(attachJsonString, List.class);
        }
        List<Map<String, Object>> finalAttachments = attachments;
        Set<String> finalChangeUidSet = this.getAttachmentChangeSet();
        Arrays.stream(attachs).map(attObj -> (Map<String, Object>) attObj).forEach(attachment -> {
            finalChangeUidSet.add(attachment.get("uid").toString());
            finalAttachments.add(attachment);
        });
        this.getPageCache().put(key, SerializationUtils.toJsonString(finalAttachments));
        this.getPageCache().put("isAttachChanged",
                SerializationUtils.toJsonString(finalChangeUidSet));
    }

    /**
     * Handles only the first attachment of the event. Its uid goes into "<key>_removeUid" for
     * deletion at save, it is dropped from the cached list (stored as "" when the list empties),
     * and it is toggled in the change set.
     */
    @Override
    public void remove(UploadEvent evt) {
        AttachmentPanel attachmentPanel = (AttachmentPanel) evt.getSource();
        String key = attachmentPanel.getKey();
        Object[] attachs = evt.getUrls();
        Map<String, Object> attachment = (Map<String, Object>) attachs[0];
        // 记录移除的附件的uid，在最后保存时删除
        String removeUid = attachment.get("uid").toString();
        String removeUidString = this.getPageCache().get(key + "_removeUid");
        Set<String> removeUidSet = new HashSet<>(attachs.length);
        if (!HRStringUtils.isEmpty(removeUidString)) {
            removeUidSet = (Set<String>) SerializationUtils.fromJsonString(removeUidString, Set.class);
        }
        removeUidSet.add(removeUid);
        this.getPageCache().put(key + "_removeUid", SerializationUtils.toJsonString(removeUidSet));

        String attachJsonString = this.getPageCache().get(key);
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) SerializationUtils.fromJsonString(attachJsonString, List.class);
        List<Map<String, Object>> saveAttachments = attachments.stream().filter(attach -> !attach.get("uid").equals(removeUid)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(saveAttachments)) {
            this.getPageCache().put(key, "");
        } else {
            this.getPageCache().put(key, SerializationUtils.toJsonString(saveAttachments));
        }
        Set<String> changeUidSet = this.getAttachmentChangeSet();
        // A uid uploaded in this session is simply dropped from the change set; one that was not
        // there is added, so the set shows a net change either way.
        if (!changeUidSet.remove(removeUid)) {
            changeUidSet.add(removeUid);
        }
        this.getPageCache().put("isAttachChanged", SerializationUtils.toJsonString(changeUidSet));
    }

    /**
     * Reads the "isAttachChanged" uid set, or returns a new empty set when nothing is cached.
     */
    private Set<String> getAttachmentChangeSet() {
        Set<String> changeUidSet = new HashSet<>();
        String changeUidSetString = this.getPageCache().get("isAttachChanged");
        if (!HRStringUtils.isEmpty(changeUidSetString)) {
            changeUidSet = (Set<String>) SerializationUtils.fromJsonString(changeUidSetString, Set.class);
        }
        return changeUidSet;
    }


    /**
     * F7 selection results are handled by the shared collect service on this model and view.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        ServiceFactory.getService(ICollectService.class).afterF7Select(evt, this.getModel(), this.getView());
    }

    /**
     * Reacts to field changes by their numeric field id. It mirrors the certificate type,
     * refreshes the education and language sections, runs OCR on image fields, syncs the city id,
     * checks the English name and hides the expiry date for permanent certificates.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Long fieldId = 0L;
        if (key.startsWith("field") || key.startsWith("entry")) {
            // The id is the first 19 characters after removing "field" and "entry", so a key of
            // "field", 19 digits and a suffix still yields the id; shorter keys leave it 0.
            String fieldStr = key.replace("field", "").replace("entry", "");
            // 字段id取前19位
            if (fieldStr.length() >= 19) {
                fieldId = Long.parseLong(fieldStr.substring(0, 19));
            }
        }
        // 证件类型改变，同步实际对应的属性
        if ("fieldcerttype".equals(key)) {
            ServiceFactory.getService(ICollectValidateService.class).dealCertField(this.getModel(), this.getView());
            DynamicObject dataEntity = this.getModel().getDataEntity();
            dataEntity.set("field" + InfoGroupFieldConstants.CERT_TYPE, this.getModel().getValue("fieldcerttype"));
            dataEntity.set("field" + InfoGroupFieldConstants.CERT_TYPE + "_id", this.getModel().getValue("fieldcerttype"));
            // 教育经历-学校
        } else if (HRObjectUtils.equals(InfoGroupFieldConstants.EDU_SCHOOLNAME, fieldId)) {
            this.dealEduInfoGroup();
        } else if (InfoGroupFieldConstants.EDUCATIONID.equals(fieldId)) {
            ServiceFactory.getService(ICollectValidateService.class).dealEduLevel(this.getModel(), this.getView());
        } else if (HRObjectUtils.equals(InfoGroupFieldConstants.LANG_CERT, fieldId)) {
            this.dealLanguageInfoGroup();
        } else if (HRObjectUtils.equals(InfoGroupFieldConstants.LANGUAGE_TYPE, fieldId)) {
            // A new language type clears the language certificate (id 0, object null), because the
            // certificate picker is filtered by language.
            this.getModel().getDataEntity().set("field" + InfoGroupFieldConstants.LANG_CERT + "_id", 0L);
            this.getModel().getDataEntity().set("field" + InfoGroupFieldConstants.LANG_CERT, null);
            this.getView().updateView("field" + InfoGroupFieldConstants.LANG_CERT);
            this.dealLanguageInfoGroup();
        } else if (InfoGroupFieldConstants.OCR_FIELD_SET.contains(fieldId)) {
            // The new value is treated as the image URL; the certificate type, when the combo
            // exists and is set, is parsed as a long and selects the OCR template together with
            // the field and group.
            if (e.getChangeSet() == null || e.getChangeSet().length <= 0) {
                return;
            }
            Object newValObj = e.getChangeSet()[0].getNewValue();
            if (HRObjectUtils.isEmpty(newValObj)) {
                return;
            }
            String imageFullUrl = newValObj.toString();
            //OCR识别
            Long fieldLongId = Long.parseLong(key.replace("field", ""));
            Long type = 0L;
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            if (Objects.nonNull(properties.get("fieldcerttype"))) {
                Object fieldcerttype = this.getModel().getValue("fieldcerttype");
                if (Objects.nonNull(fieldcerttype)) {
                    type = Long.parseLong(fieldcerttype.toString());
                }
            }
            Map<String, JSONArray> entityFieldMap = JSONObject.parseObject(this.getPageCache().get("entityFieldMap"), Map.class);
            String templateNumber = AbstractCollectDynViewPlugin.getTemplateNumber(fieldLongId, this.getPageCache().get("groupId"), type);
            logger.info("orgTempNumber=={}", templateNumber);
            if (HRStringUtils.isEmpty(templateNumber)) {
                return;
            }
            OcrToBusinessUtils.ocrWithDataH5(new String[]{imageFullUrl}, AbstractCollectDynViewPlugin.getPageKey(fieldLongId, entityFieldMap), templateNumber, this.getView());
            // 籍贯城市改变，同步id
        } else if (HRObjectUtils.equals(InfoGroupFieldConstants.CITY_FIELD, fieldId)) {
            // Writes the selected city back and keeps "<key>_id" in step, with 0 when the
            // selection was cleared.
            DynamicObject dynamicObject = (DynamicObject) e.getChangeSet()[0].getNewValue();
            this.getModel().setValue("field" + InfoGroupFieldConstants.CITY_FIELD, dynamicObject);
            if (HRObjectUtils.isEmpty(dynamicObject)) {
                this.getModel().getDataEntity().set("field" + InfoGroupFieldConstants.CITY_FIELD + "_id", 0L);
            } else {
                this.getModel().getDataEntity().set("field" + InfoGroupFieldConstants.CITY_FIELD + "_id",
                        dynamicObject.getLong("id"));
            }
            // 基本信息-填写英文姓名，需要判断英文姓名的单词首字母要求大写
        } else if (HRObjectUtils.equals(InfoGroupFieldConstants.BASE_ENGLISH, fieldId)) {
            // A true result from validateEngName leads to the error message naming the field; the
            // value is kept.
            if (ServiceFactory.getService(ICollectValidateService.class).validateEngName(this.getModel())) {
                String jsonObject = (String) this.getView().getFormShowParameter().getCustomParam("infoGroupEntity");
                InfoGroupEntity infoGroup = JSONObject.parseObject(jsonObject, InfoGroupEntity.class);
                InfoGroupEntity.InfoGroupField baseEnglishField =
                        ServiceFactory.getService(ICollectService.class).findInfoGroupFieldById(infoGroup.getInfoGroupFieldList(), InfoGroupFieldConstants.BASE_ENGLISH);
                this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("{0}只能为英文字母组成，且单词首字母需为大写",
                        "AbstractCollectDynViewPlugin_13", "hr-hom-formplugin"), baseEnglishField.getFieldName()));
            }
        } else if (HRObjectUtils.equals(InfoGroupFieldConstants.CERT_ISPERMANENT, fieldId)) {
            // A permanent certificate hides its expiration date field and board and clears the
            // stored date.
            this.getView().setVisible(!this.getModel().getDataEntity().getBoolean("field" + InfoGroupFieldConstants.CERT_ISPERMANENT),
                    "field" + InfoGroupFieldConstants.CERT_EXPIRATIONDATE, "fieldboard" + InfoGroupFieldConstants.CERT_EXPIRATIONDATE);
            if (this.getModel().getDataEntity().getBoolean("field" + InfoGroupFieldConstants.CERT_ISPERMANENT) &&
                    this.getModel().getDataEntity().containsProperty("field" + InfoGroupFieldConstants.CERT_EXPIRATIONDATE)) {
                this.getModel().setValue("field" + InfoGroupFieldConstants.CERT_EXPIRATIONDATE, null);
            }
        }
    }


    /**
     * Returns true when any group entry of the activity's status record is in REJECT status, and
     * false when no status record exists.
     */
    private boolean hasRejectActivity(String activityId) {
        boolean hasReject = false;
        QFilter activityFilter = new QFilter("collectactivity", "=", Long.parseLong(activityId));
        DynamicObject query = HomCommonRepository.queryDynamicObject("hom_collectgroupstatus", "", new QFilter[]{activityFilter});
        if (HRObjectUtils.isEmpty(query)) {
            return false;
        }
        DynamicObjectCollection dynamicObjectCollection = query.getDynamicObjectCollection("infogroupentry");
        for (DynamicObject object : dynamicObjectCollection) {
            if (InfoGroupStatusEnum.REJECT.getStatus().equals(object.getString("infogroupstatus"))) {
                hasReject = true;
            }
        }
        return hasReject;
    }

    /**
     * 检查是否需要查询核查反馈信息，并返回反馈信息
     *
     * @param infoGroup  当前信息组件
     * @param id         当前业务数据id
     * @param activityId 活动id
     * @return key为字段id
     */
    private Map<String, String> getRejectFieldInfo(InfoGroupEntity infoGroup, Long id, Long activityId) {
        // Builds field id to "field name: remark" from the rejected entry of this group. An id of
        // 0 (new record), no status record, no rejected entry or no detail rows give an empty map.
        Map<String, String> fieldIdAndReasonMap = new HashMap<>();
        // 如果信息组件是在新增时则直接返回
        if (id == 0) {
            return fieldIdAndReasonMap;
        }
        Long infoGroupId = infoGroup.getInfoGroupId();
        QFilter activityFilter = new QFilter("collectactivity", "=", activityId);
        DynamicObject query = HomCommonRepository.queryDynamicObject("hom_collectgroupstatus", "", new QFilter[]{activityFilter});
        if (HRObjectUtils.isEmpty(query)) {
            return fieldIdAndReasonMap;
        }
        Optional<DynamicObject> first = query.getDynamicObjectCollection("infogroupentry").stream().filter(dynamicObject ->
                infoGroupId.equals(dynamicObject.getLong("infogroup.id"))).filter(
                dynamicObject -> InfoGroupStatusEnum.REJECT.getStatus().equals(dynamicObject.getString("infogroupstatus"))).findFirst();
        if (!first.isPresent()) {
            return fieldIdAndReasonMap;
        }
        DynamicObject dy = first.get();
        DynamicObjectCollection subentryentity =
                dy.getDynamicObjectCollection("subentryentity");
        // 没有驳回字段明细则直接返回
        if (CollectionUtils.isEmpty(subentryentity)) {
            return fieldIdAndReasonMap;
        }
        // 获取核查反馈的原因, key为字段id
        BiFunction<DynamicObject, String, String> getValue = (fieldDy, filedName) -> {
            if (HRObjectUtils.isEmpty(fieldDy)) {
                return "";
            }
            return fieldDy.getString(filedName);
        };
        Map<Long, String> fieldMap = infoGroup.getInfoGroupFieldList().stream().collect(Collectors.toMap(InfoGroupEntity.InfoGroupField::getFieldId, InfoGroupEntity.InfoGroupField::getFieldName));
        // A single detail row is used whatever its business id. With several rows, only those
        // whose business equals id are kept, and for a repeated field id the first reason wins.
        if (subentryentity.size() == 1) {
            return subentryentity.stream().collect(Collectors.toMap(
                            rejectInfo -> getValue.apply(rejectInfo, "field.id"),
                    rejectInfo -> fieldMap.get(rejectInfo.getLong("field.id")) + ": " + rejectInfo.getString("remark"),
                            (key1, key2) -> key1));
        }
        return subentryentity.stream().filter(fieldRejectInfoDy -> id.equals(fieldRejectInfoDy.getLong("business"))).collect(
                Collectors.toMap(rejectInfo -> getValue.apply(rejectInfo, "field.id"),
                rejectInfo -> fieldMap.get(rejectInfo.getLong("field.id")) + ": " + rejectInfo.getString("remark"),
                (key1, key2) -> key1));

    }

    /**
     * Shows the reject reasons once per record and parent page. The marker "<groupId>_<id>", for
     * example "5_10", is stored in the parent's cache, or the grandparent's for multiple-entity
     * groups, before the lookup.
     */
    private void showRejectInfoFrom(InfoGroupEntity infoGroup, Long id) {
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        //父父页面
        if (infoGroup.isMultipleEntity()) {
            pageCache = this.getView().getParentView().getParentView().getPageCache();
        }
        String displayFirstCacheKey = infoGroup.getInfoGroupId() + "_" + id;
        // 已展示过则不再展示
        if (HRStringUtils.equals(pageCache.get(displayFirstCacheKey), "1")) {
            return;
        }
        pageCache.put(displayFirstCacheKey, "1");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activityId");
        Map<String, String> rejectFieldInfo = this.getRejectFieldInfo(infoGroup, id, activityId);
        if (rejectFieldInfo.isEmpty()) {
            return;
        }
        String rejectInfoStr = rejectFieldInfo.values().stream().collect(
                Collectors.joining(System.lineSeparator()));

        this.getView().showConfirm(
                ResManager.loadKDString("修改提示", "InfoGroupDynViewMobilePlugin_1",
                        "hr-hom-formplugin"),
                rejectInfoStr, MessageBoxOptions.Toast, ConfirmTypes.Default,
                new ConfirmCallBackListener("", this));
    }

    /**
     * Builds the OCR hint for the given field names, which are formatted with 【%s】 and separator 、
     * by CustomStyleUtils and placed into the localized tip. An empty list hides "textocrtip" and
     * returns "".
     */
    public static String getOcrTipsInfo(List<String> fieldList, IFormView view) {
        if (CollectionUtils.isEmpty(fieldList)) {
            view.setVisible(Boolean.FALSE, "textocrtip");
            return "";
        }
        String errorItemFormat = "【%s】";
        String errorSeparator = "、";
        String fieldTipsStr = CustomStyleUtils.getFormatStr(fieldList, errorItemFormat, errorSeparator);
        String tips = ResManager.loadKDString("该信息组支持%s的OCR识别，请先上传对应材料，系统将会自动填充相关内容",
                "InfoGroupDynViewMobilePlugin_9", "hr-hom-formplugin");
        return String.format(Locale.ROOT, tips, fieldTipsStr);
    }
}
