/*
 * Builds the dynamic layout of the onboarding information-collection form, and keeps collection
 * progress and candidate notices in step with stored records. transferDynToEntity turns a
 * collection configuration record into an InfoGroupConfigEntity tree of groups, fields and
 * certificate types. buildInfoGroupEntity then nests FlexPanelAp containers: one per group, one
 * per field type through buildInfoGroupFlexByFieldType, and one board per field through
 * buildFieldEntityAp. Each board holds a FieldAp from buildFieldAp or an AttachmentPanelAp from
 * buildAttachPanelAp, keyed "field" + fieldId + seq, so repeated rows of a multi-row group get
 * distinct keys. The remaining methods read and update "hom_collect" records: the submitted-group
 * ratio in "submitpro", the "sendtext" flag written after candidate messages, and work-table
 * counts narrowed by data permission.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.control.HRFieldAp;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.cvp.IHomToCvpAppService;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.impl.onbrd.OnbrdWorkTableServiceImpl;
import kd.hr.hom.business.application.onbrd.IOnbrdWorkTableService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.repository.config.CollectConfigRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.collect.DynamicFiledViewServiceFactory;
import kd.hr.hom.business.domain.service.collect.ICollectGroupStatusService;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.business.domain.service.collect.ISyncCollectToHcf;
import kd.hr.hom.business.domain.service.common.IHomConfigService;
import kd.hr.hom.business.domain.service.common.ISendMessageService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.hr.hom.common.entity.DynViewParamEntity;
import kd.hr.hom.common.entity.InfoGroupCertEntity;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.ActivityStatusEnum;
import kd.hr.hom.common.enums.CollectManageStatusEnum;
import kd.hr.hom.common.enums.InfoGroupEnum;
import kd.hr.hom.common.enums.InfoGroupFieldTypeEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;
import kd.hr.hom.common.util.FlexBuildUtils;
import kd.sdk.hr.hom.common.InfoGroupEntity;
import kd.sdk.hr.hom.common.InfoGroupEntity.InfoGroupField;

/**
 * Holds no per-instance state, only the static fields below. The layout builders reach
 * buildFieldAp and buildAttachPanelAp through ServiceFactory.getService(ICollectService.class)
 * rather than through this, so whichever implementation ServiceFactory returns supplies those
 * controls.
 */
public class CollectServiceImpl implements ICollectService {

  private static final Log LOGGER = LogFactory.getLog(CollectServiceImpl.class);
  /**
   * A single shared instance, used only in workTableCollectOnbIds to obtain the data-permission
   * filter.
   */
  private static final IOnbrdWorkTableService WORK_TABLE_SERVICE = new OnbrdWorkTableServiceImpl();
  /**
   * Comma-separated extension list handed unchanged to AttachmentPanelAp.setExtendName for the
   * field ids mapped below.
   */
  private static final String EDUATTACH_EXTENDNAME = "JPG,PNG,JPEG,PDF";

  /**
   * Maps attachment field ids to their allowed extensions. buildAttachPanelAp looks up every
   * attachment field here and sets no extension limit for ids that are not listed. The map is
   * immutable, so adding an id means editing this builder.
   */
  private static final Map<Long, String> ATTACH_FIELD_EXTENDNAME =
      ImmutableMap.<Long, String>builder()
          .put(1408187915879632899L, EDUATTACH_EXTENDNAME)
          .put(1408187915879632900L, EDUATTACH_EXTENDNAME)
          .put(1408187915879632901L, EDUATTACH_EXTENDNAME)
          .put(1249297648691749894L, EDUATTACH_EXTENDNAME)
          .put(1249297648691749896L, EDUATTACH_EXTENDNAME)
          .build();

  /**
   * Registers one dynamic property on mainType named key + fieldId + seq; for example, key
   * "field", field id 42 and seq "1" give "field421". The work is delegated to the view service
   * that DynamicFiledViewServiceFactory picks by property class name.
   */
  @Override
  public void registerDynamicProps(String key, DynamicObjectType mainType,
      InfoGroupEntity.InfoGroupField field, DynamicObject dynamicObject, String seq) {
    // Stays null on the date-range branch, so that view service receives a null entityProperty.
    IDataEntityProperty entityProperty = null;
    String fieldName = key + field.getFieldId() + seq;
    String displayName = field.getFieldName();
    String className;
    // The date-range field has no counterpart property on dynamicObject's type, so its view
    // service is chosen by the fixed name "DateRangeProp" instead of by a looked-up property.
    if (InfoGroupFieldConstants.RSM_PTDATA.equals(field.getFieldId())) {
      className = "DateRangeProp";
    } else {
      // Resolves the field's key against the property set of the source object's own type.
      entityProperty = dynamicObject.getDataEntityType().getProperties()
          .get(field.getFieldKey());
      // A field whose key is not a property of that type is skipped silently, and no dynamic
      // property is registered for it.
      if (entityProperty == null) {
        return;
      }
      // The simple class name of the platform property selects the matching view service, so each
      // property class needs a service registered under that name.
      className = entityProperty.getClass().getSimpleName();
    }
    DynamicFiledViewServiceFactory.getDynamicFiledViewService(className)
        .registerDynamicProps(mainType, fieldName, entityProperty, displayName, field);
  }

  @Override
  public FieldAp buildFieldAp(InfoGroupEntity.InfoGroupField infoGroupField, String seq) {
    // Normalises a null seq to "", because string concatenation would otherwise put the text
    // "null" into the key.
    seq = HRStringUtils.isEmpty(seq) ? "" : seq;
    String fieldKey = "field" + infoGroupField.getFieldId() + seq;
    // The field model comes from buildField for the same seq, and its key and id are then
    // overwritten with fieldKey so both objects agree.
    Field field = this.buildField(infoGroupField, seq);
    field.setKey(fieldKey);

    // The mandatory flag comes from the configuration row, so the same base field can be required
    // in one configuration and optional in another.
    field.setMustInput(infoGroupField.isFieldMustInput());
    field.setId(fieldKey);
    FieldAp fieldAp = new HRFieldAp.Builder(fieldKey).setMarginRight("0px").build();
    fieldAp.setId(fieldKey);
    fieldAp.setKey(fieldKey);
    fieldAp.setField(field);
    fieldAp.setName(new LocaleString(infoGroupField.getFieldName()));
    // Value changes fire an update event so the server side sees each edit.
    fieldAp.setFireUpdEvt(true);
    fieldAp.setFieldId(fieldKey);
    // A configured remark becomes a hover tip and takes precedence. The fixed major-certificate
    // tip below is used only when no remark is configured.
    if (HRStringUtils.isNotEmpty(infoGroupField.getFieldRemark())) {
      Tips tips = new Tips();
      tips.setContent(new LocaleString(infoGroupField.getFieldRemark()));
      tips.setTriggerType("hover");
      tips.setShowIcon(true);
      tips.setType("text");
      tips.setIsConfirm(false);
      fieldAp.setCtlTips(tips);
    } else if (infoGroupField.getFieldId().equals(InfoGroupFieldConstants.ISMAJOR_CERT)) {
      Tips tips = new Tips();
      tips.setContent(
          ResManager.getLocaleString("主证件不能更改为否，可更改其他证件为主证件", "BooleanFiledViewServiceImpl_0",
              "hr-hom-business"));
      tips.setTriggerType("hover");
      tips.setShowIcon(true);
      tips.setType("text");
      tips.setIsConfirm(false);
      fieldAp.setCtlTips(tips);
    }
    // These selector settings are applied to every field whatever its type, with date selection
    // type 1 and quick-add turned off.
    fieldAp.setDateSelectType(1);
    fieldAp.setOpenSelector(true);
    fieldAp.setQuickAddNew(false);

    // 配置字段独占一行
    List<String> confValList = ServiceFactory.getService(IHomConfigService.class)
        .getConfValList("collect_field_fullline", "");
    // The "collect_field_fullline" configuration list is read on every call, and the field id is
    // compared as text; for example, field id 123 matches an entry "123". buildFieldEntityAp reads
    // the same list to narrow the board.
    if (confValList.contains(String.valueOf(infoGroupField.getFieldId()))) {
      fieldAp.setFullLine(true);
    }
    return fieldAp;
  }

  @Override
  public AttachmentPanelAp buildAttachPanelAp(InfoGroupEntity.InfoGroupField infoGroupField,
      String seq) {
    seq = HRStringUtils.isEmpty(seq) ? "" : seq;
    String fieldKey = "field" + infoGroupField.getFieldId() + seq;
    AttachmentPanelAp attachmentPanelAp = new AttachmentPanelAp();
    attachmentPanelAp.setId(fieldKey);
    attachmentPanelAp.setKey(fieldKey);
    // The maximum number of attachments is the configured field count, while the size limit is
    // fixed at 30 for every field.
    attachmentPanelAp.setMaxAtmCount(infoGroupField.getFieldCount());
    attachmentPanelAp.setMaxAtmSize(30);
    attachmentPanelAp.setLock("view");
    // A fresh Style is attached so that callers can call getStyle().setPadding(...) directly, as
    // buildFieldEntityAp does, without a null style.
    attachmentPanelAp.setStyle(new Style());

    // Returns null for ids missing from ATTACH_FIELD_EXTENDNAME, and the emptiness check then
    // leaves the panel's extension setting untouched.
    String extendName = ATTACH_FIELD_EXTENDNAME.get(infoGroupField.getFieldId());
    if (HRStringUtils.isNotEmpty(extendName)) {
      attachmentPanelAp.setExtendName(extendName);
    }
    return attachmentPanelAp;
  }

  @Override
  public InfoGroupConfigEntity transferDynToEntity(DynamicObject dataEntity) {
    InfoGroupConfigEntity infoGroupConfigEntity = new InfoGroupConfigEntity();
    infoGroupConfigEntity.setConfigName(dataEntity.getLocaleString("name").getLocaleValue());
    DynamicObjectCollection dynamicObjectCollection = dataEntity
        .getDynamicObjectCollection("infogroupentity");
    // The OCR switch is read once per call. Group and field OCR flags end up true only when this
    // switch and their own configured flag are both on.
    Boolean enableOcr = IHomToCvpAppService.getInstance()
        .isCollectEnableOcr();
    // Creates one InfoGroupEntity per configured group row, kept in row order, which later sets
    // the order of the layout panels.
    dynamicObjectCollection.forEach(dynamicObject -> {
      InfoGroupEntity infoGroup = new InfoGroupEntity();
      infoGroup.setInfoGroupId(dynamicObject.getLong("infogroup.id"));
      infoGroup.setInfoGroupName(dynamicObject.getLocaleString("infogroupname").getLocaleValue());
      infoGroup.setInfoGroupNumber(dynamicObject.getString("infogroup.number"));
      infoGroup.setMultipleEntity(dynamicObject.getBoolean("infogroup.multipleentity"));
      infoGroup.setImgKey(dynamicObject.getString("infogroup.imgkey"));
      infoGroup.setInfoGroupOcr(enableOcr && dynamicObject.getBoolean("infogroup.infogroupocr"));
      infoGroup
          .setInfoGroupDisplayTips(dynamicObject.getLocaleString("infogroup.displaytips").getLocaleValue());
      // Whether the group is mandatory is read from the configuration row, not from the base group
      // record.
      infoGroup.setMustInput(dynamicObject.getBoolean("infogroupmustinput"));

      DynamicObjectCollection fieldCollection = dynamicObject
          .getDynamicObjectCollection("infofieldentity");
      fieldCollection.forEach(dyn -> {
        InfoGroupEntity.InfoGroupField infoGroupField = new InfoGroupEntity.InfoGroupField();
        // A field row with no field reference is skipped; the return only leaves this lambda call,
        // so the remaining rows are still processed.
        if (HRObjectUtils.isEmpty(dyn.get("field"))) {
          return;
        }
        infoGroupField.setFieldId(dyn.getLong("field.id"));
        // The configured display name "fieldnameshow" overrides the base field name, but only when
        // it is non-empty.
        if (HRStringUtils.isEmpty(dyn.getLocaleString("fieldnameshow").getLocaleValue())) {
          infoGroupField.setFieldName(dyn.getLocaleString("field.fieldname").getLocaleValue());
        } else {
          infoGroupField.setFieldName(dyn.getLocaleString("fieldnameshow").getLocaleValue());
        }
        infoGroupField.setFieldApprove(dyn.getBoolean("fieldapprove"));
        infoGroupField.setFieldMustInput(dyn.getBoolean("fieldmustinput"));
        infoGroupField.setFieldCount(dyn.getInt("fieldcount"));
        infoGroupField.setFieldType(dyn.getInt("field.fieldtype"));
        infoGroupField.setFieldRecheck(dyn.getBoolean("fieldrecheck"));
        infoGroupField.setFieldKey(dyn.getString("field.fieldnumber"));
        infoGroupField.setListShow(dyn.getBoolean("field.listshow"));
        infoGroupField.setListShowFirst(dyn.getBoolean("field.listshowfirstline"));
        infoGroupField.setFieldOcr(enableOcr && dyn.getBoolean("field.fieldocr"));
        infoGroupField.setPageKey(dyn.getString("field.pageid"));
        infoGroupField.setFieldRemark(dyn.getLocaleString("fieldremark").getLocaleValue());
        infoGroupField
            .setFieldRecheckStand(dyn.getLocaleString("fieldrecheckstand").getLocaleValue());
        infoGroup.getInfoGroupFieldList().add(infoGroupField);
      });
      infoGroupConfigEntity.getInfoGroupEntityList().add(infoGroup);
    });

    DynamicObjectCollection dynamicObjectCertCollection = dataEntity
        .getDynamicObjectCollection("certentity");
    // Only certificate rows with "ischeck" set become certificate entities. A null or empty
    // collection leaves the list empty, and buildCert then shows an empty combo.
    if (!CollectionUtils.isEmpty(dynamicObjectCertCollection)) {
      dynamicObjectCertCollection.forEach(dynamicObject -> {
        if (dynamicObject.getBoolean("ischeck")) {
          InfoGroupCertEntity infoGroupCertEntity = new InfoGroupCertEntity();
          // The certificate type's id, as a string, is stored as its number. buildCert uses this
          // string both as the combo value and as the key into its sort map.
          infoGroupCertEntity.setCertTypeNumber(dynamicObject.getString("certtype.id"));
          String certTypeName = dynamicObject.getLocaleString("certtype.name").getLocaleValue();
          infoGroupCertEntity.setCertTypeName(certTypeName);
          infoGroupConfigEntity.getInfoGroupCertEntityList().add(infoGroupCertEntity);
        }
      });
    }
    return infoGroupConfigEntity;
  }

  @Override
  public InfoGroupConfigEntity transferDynToEntity(DynamicObject dataEntity, Long orgId) {
    InfoGroupConfigEntity infoGroupConfigEntity = new InfoGroupConfigEntity();
    infoGroupConfigEntity.setConfigName(dataEntity.getLocaleString("name").getLocaleValue());
    DynamicObjectCollection dynamicObjectCollection = dataEntity
        .getDynamicObjectCollection("infogroupentity");
    // The switch is resolved once for orgId and combined with each group and field flag, exactly
    // as in the single-argument overload.
    Boolean enableOcr = IHomToCvpAppService.getInstance()
        .isCollectEnableOcr(orgId);
    dynamicObjectCollection.forEach(dynamicObject -> {
      InfoGroupEntity infoGroup = new InfoGroupEntity();
      infoGroup.setInfoGroupId(dynamicObject.getLong("infogroup.id"));
      infoGroup.setInfoGroupName(dynamicObject.getLocaleString("infogroupname").getLocaleValue());
      infoGroup.setInfoGroupNumber(dynamicObject.getString("infogroup.number"));
      infoGroup.setMultipleEntity(dynamicObject.getBoolean("infogroup.multipleentity"));
      infoGroup.setImgKey(dynamicObject.getString("infogroup.imgkey"));
      infoGroup.setInfoGroupOcr(enableOcr && dynamicObject.getBoolean("infogroup.infogroupocr"));
      infoGroup
          .setInfoGroupDisplayTips(dynamicObject.getLocaleString("infogroup.displaytips").getLocaleValue());
      infoGroup.setMustInput(dynamicObject.getBoolean("infogroupmustinput"));

      DynamicObjectCollection fieldCollection = dynamicObject
          .getDynamicObjectCollection("infofieldentity");
      fieldCollection.forEach(dyn -> {
        InfoGroupEntity.InfoGroupField infoGroupField = new InfoGroupEntity.InfoGroupField();
        if (HRObjectUtils.isEmpty(dyn.get("field"))) {
          return;
        }
        infoGroupField.setFieldId(dyn.getLong("field.id"));
        if (HRStringUtils.isEmpty(dyn.getLocaleString("fieldnameshow").getLocaleValue())) {
          infoGroupField.setFieldName(dyn.getLocaleString("field.fieldname").getLocaleValue());
        } else {
          infoGroupField.setFieldName(dyn.getLocaleString("fieldnameshow").getLocaleValue());
        }
        infoGroupField.setFieldApprove(dyn.getBoolean("fieldapprove"));
        infoGroupField.setFieldMustInput(dyn.getBoolean("fieldmustinput"));
        infoGroupField.setFieldCount(dyn.getInt("fieldcount"));
        infoGroupField.setFieldType(dyn.getInt("field.fieldtype"));
        infoGroupField.setFieldRecheck(dyn.getBoolean("fieldrecheck"));
        infoGroupField.setFieldKey(dyn.getString("field.fieldnumber"));
        infoGroupField.setListShow(dyn.getBoolean("field.listshow"));
        infoGroupField.setListShowFirst(dyn.getBoolean("field.listshowfirstline"));
        infoGroupField.setFieldOcr(enableOcr && dyn.getBoolean("field.fieldocr"));
        infoGroupField.setPageKey(dyn.getString("field.pageid"));
        infoGroupField.setFieldRemark(dyn.getLocaleString("fieldremark").getLocaleValue());
        infoGroupField
            .setFieldRecheckStand(dyn.getLocaleString("fieldrecheckstand").getLocaleValue());
        infoGroup.getInfoGroupFieldList().add(infoGroupField);
      });
      infoGroupConfigEntity.getInfoGroupEntityList().add(infoGroup);
    });

    DynamicObjectCollection dynamicObjectCertCollection = dataEntity
        .getDynamicObjectCollection("certentity");
    if (!CollectionUtils.isEmpty(dynamicObjectCertCollection)) {
      dynamicObjectCertCollection.forEach(dynamicObject -> {
        if (dynamicObject.getBoolean("ischeck")) {
          InfoGroupCertEntity infoGroupCertEntity = new InfoGroupCertEntity();
          infoGroupCertEntity.setCertTypeNumber(dynamicObject.getString("certtype.id"));
          String certTypeName = dynamicObject.getLocaleString("certtype.name").getLocaleValue();
          infoGroupCertEntity.setCertTypeName(certTypeName);
          infoGroupConfigEntity.getInfoGroupCertEntityList().add(infoGroupCertEntity);
        }
      });
    }
    return infoGroupConfigEntity;
  }

  @Override
  public List<InfoGroupEntity> getAllInfoGroupEntity() {
    DynamicObject[] dynamicObjects = HomCommonRepository
        .queryDynamicObjects("hom_bdinfogroup", "");
    List<InfoGroupEntity> infoGroupEntityList = new ArrayList<>();
    Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
      InfoGroupEntity infoGroup = new InfoGroupEntity();
      infoGroup.setInfoGroupId(dynamicObject.getLong("id"));
      infoGroup.setInfoGroupNumber(dynamicObject.getString("number"));
      infoGroup.setMultipleEntity(dynamicObject.getBoolean("multipleentity"));

      DynamicObjectCollection fieldCollection = dynamicObject
          .getDynamicObjectCollection("infogroupfield");
      fieldCollection.forEach(dyn -> {
        InfoGroupEntity.InfoGroupField infoGroupField = new InfoGroupEntity.InfoGroupField();
        infoGroupField.setFieldId(dyn.getLong("id"));
        infoGroupField.setFieldName(dyn.getLocaleString("fieldname").getLocaleValue());
        infoGroupField.setFieldType(dyn.getInt("fieldtype"));
        infoGroupField.setFieldKey(dyn.getString("fieldnumber"));
        infoGroupField.setListShow(dyn.getBoolean("listshow"));
        infoGroupField.setListShowFirst(dyn.getBoolean("listshowfirstline"));
        infoGroupField.setFieldOcr(dyn.getBoolean("fieldocr"));
        infoGroupField.setPageKey(dyn.getString("pageid"));
        infoGroup.getInfoGroupFieldList().add(infoGroupField);
      });
      infoGroupEntityList.add(infoGroup);
    });
    return infoGroupEntityList;
  }

  @Override
  public InfoGroupConfigEntity transferDynToEntity(DynamicObject dataEntity, String type) {
    InfoGroupConfigEntity infoGroupConfigEntity = new InfoGroupConfigEntity();
    if (Objects.isNull(dataEntity)) {
      return infoGroupConfigEntity;
    }
    infoGroupConfigEntity.setConfigName(dataEntity.getLocaleString("name").getLocaleValue());
    DynamicObjectCollection dynamicObjectCollection = dataEntity
        .getDynamicObjectCollection("infogroupentity");

    dynamicObjectCollection.forEach(dynamicObject -> {
      InfoGroupEntity infoGroup = new InfoGroupEntity();
      infoGroup.setInfoGroupId(dynamicObject.getLong("infogroup.id"));
      infoGroup.setInfoGroupName(dynamicObject.getLocaleString("infogroupname").getLocaleValue());
      infoGroup.setInfoGroupNumber(dynamicObject.getString("infogroup.number"));
      infoGroup.setMultipleEntity(dynamicObject.getBoolean("infogroup.multipleentity"));
      infoGroup.setImgKey(dynamicObject.getString("infogroup.imgkey"));
      // Group OCR is forced off only for the "acceptmanage" type; every other type leaves it at
      // InfoGroupEntity's default.
      if ("acceptmanage".equals(type)) {
        infoGroup.setInfoGroupOcr(false);
      }
      infoGroup
          .setInfoGroupDisplayTips(dynamicObject.getLocaleString("infogroup.displaytips").getLocaleValue());
      infoGroup.setMustInput(dynamicObject.getBoolean("infogroupmustinput"));

      DynamicObjectCollection fieldCollection = dynamicObject
          .getDynamicObjectCollection("infofieldentity");
      fieldCollection.forEach(dyn -> {
        InfoGroupEntity.InfoGroupField infoGroupField = new InfoGroupEntity.InfoGroupField();
        if (HRObjectUtils.isEmpty(dyn.get("field"))) {
          return;
        }
        infoGroupField.setFieldId(dyn.getLong("field.id"));
        if (HRStringUtils.isEmpty(dyn.getLocaleString("fieldnameshow").getLocaleValue())) {
          infoGroupField.setFieldName(dyn.getLocaleString("field.fieldname").getLocaleValue());
        } else {
          infoGroupField.setFieldName(dyn.getLocaleString("fieldnameshow").getLocaleValue());
        }
        infoGroupField.setFieldApprove(dyn.getBoolean("fieldapprove"));
        infoGroupField.setFieldMustInput(dyn.getBoolean("fieldmustinput"));
        infoGroupField.setFieldCount(dyn.getInt("fieldcount"));
        infoGroupField.setFieldType(dyn.getInt("field.fieldtype"));
        infoGroupField.setFieldRecheck(dyn.getBoolean("fieldrecheck"));
        infoGroupField.setFieldKey(dyn.getString("field.fieldnumber"));
        infoGroupField.setListShow(dyn.getBoolean("field.listshow"));
        infoGroupField.setListShowFirst(dyn.getBoolean("field.listshowfirstline"));
        infoGroupField.setPageKey(dyn.getString("field.pageid"));
        infoGroupField.setFieldRemark(dyn.getLocaleString("fieldremark").getLocaleValue());
        infoGroupField
            .setFieldRecheckStand(dyn.getLocaleString("fieldrecheckstand").getLocaleValue());
        infoGroup.getInfoGroupFieldList().add(infoGroupField);
      });
      infoGroupConfigEntity.getInfoGroupEntityList().add(infoGroup);
    });

    DynamicObjectCollection dynamicObjectCertCollection = dataEntity
        .getDynamicObjectCollection("certentity");
    if (!CollectionUtils.isEmpty(dynamicObjectCertCollection)) {
      dynamicObjectCertCollection.stream().forEach(dynamicObject -> {
        if (dynamicObject.getBoolean("ischeck")) {
          InfoGroupCertEntity infoGroupCertEntity = new InfoGroupCertEntity();
          infoGroupCertEntity.setCertTypeNumber(dynamicObject.getString("certtype.id"));
          String certTypeName = dynamicObject.getLocaleString("certtype.name").getLocaleValue();
          infoGroupCertEntity.setCertTypeName(certTypeName);
          infoGroupConfigEntity.getInfoGroupCertEntityList().add(infoGroupCertEntity);
        }
      });
    }
    return infoGroupConfigEntity;
  }

  @Override
  public void buildInfoGroupEntity(InfoGroupConfigEntity infoGroupConfigEntity,
      InfoGroupEntity infoGroupEntity, FlexPanelAp fieldDataFlexAp,
      DynViewParamEntity dynViewParamEntity) {
    FlexPanelAp fieldFlexAp = FlexBuildUtils
        .buildFlexPanelAp("infogroupfield" + infoGroupEntity.getInfoGroupNumber());
    fieldFlexAp.setDirection("column");
    fieldFlexAp.setAlignItems("stretch");
    fieldFlexAp.setParentId(
        "infogroupdataflex" + infoGroupEntity.getInfoGroupNumber().toLowerCase());
    fieldFlexAp.setStyle(FlexBuildUtils.buildStyleWithBorder());
    fieldFlexAp.setAlignSelf("stretch");
    fieldDataFlexAp.getItems().add(fieldFlexAp);
    // 如果是证件信息,就动态增加一个证件选择的框
    if (InfoGroupEnum.CERTIFICATE_INFO.getNumber().equals(infoGroupEntity.getInfoGroupNumber())) {
      FlexPanelAp infogroupfieldFlex = buildCert(infoGroupConfigEntity);
      fieldFlexAp.getItems().add(infogroupfieldFlex);
    }
    buildInfoGroupFlexByFieldType(fieldFlexAp, infoGroupEntity, "", dynViewParamEntity);
  }

  @Override
  public FlexPanelAp buildCert(InfoGroupConfigEntity infoGroupConfigEntity) {
    FlexPanelAp infogroupfieldFlex = FlexBuildUtils.buildFlexPanelAp("infogroupflexcert");
    infogroupfieldFlex.setParentId("infogroup");
    infogroupfieldFlex.setDirection("column");
    infogroupfieldFlex.setAlignItems("stretch");

    FlexPanelAp certTypeFlex = FlexBuildUtils.buildFlexPanelAp("infogroupflextypecert");
    infogroupfieldFlex.getItems().add(certTypeFlex);
    certTypeFlex.setParentId("infogroupflexcert");

    FieldAp fieldAp = new FieldAp();
    fieldAp.setId("fieldcerttype");
    fieldAp.setKey("fieldcerttype");
    ComboField comboField = new ComboField();
    List<InfoGroupCertEntity> infoGroupCertEntityList = infoGroupConfigEntity
        .getInfoGroupCertEntityList();


    // 证件排序规则：证件类型 id -> 顺序
    String certSortInfoStr = "{\"1010\":1,\"1060\":2,\"1070\":3,\"1050\":4,\"1020\":5}";
    // Parses the fixed order table into a map from certificate type id strings to sort positions.
    // The keys are compared as strings with getCertTypeNumber.
    Map<String, Integer> certSortRuleMap = JSONObject.parseObject(certSortInfoStr, Map.class);

    // 根据证件类型进行排序，未配置的排在最后
    infoGroupCertEntityList = infoGroupCertEntityList.stream()
        .sorted(Comparator.comparingInt(
            cert -> certSortRuleMap.getOrDefault(cert.getCertTypeNumber(), Integer.MAX_VALUE)))
        .collect(Collectors.toList());
    
    // After sorting, types listed in the table come first in table order and unlisted ones follow
    // with Integer.MAX_VALUE. For example, ids "1050", "9999", "1010" become "1010", "1050",
    // "9999". Stream sorting on a list is stable, so unlisted types keep their configuration
    // order.
    List<ComboItem> items = Lists.newArrayListWithCapacity(infoGroupCertEntityList.size());
    for (InfoGroupCertEntity infoGroupCertEntity : infoGroupCertEntityList) {
      ComboItem item = new ComboItem();
      item.setCaption(new LocaleString(infoGroupCertEntity.getCertTypeName()));
      // The combo value is the certificate type id string and the caption is its name.
      item.setValue(String.valueOf(infoGroupCertEntity.getCertTypeNumber()));
      items.add(item);
    }
    comboField.setItems(items);
    comboField.setId("fieldcerttype");
    comboField.setKey("fieldcerttype");
    fieldAp.setField(comboField);
    fieldAp.setName(ResManager.getLocaleString("证件类型", "CollectServiceImpl_0", "hr-hom-business"));
    fieldAp.setParentId("infogroupflextypecert");
    // Changing the selected certificate type fires an update event so the server can react to the
    // choice.
    fieldAp.setFireUpdEvt(true);
    certTypeFlex.getItems().add(fieldAp);
    return infogroupfieldFlex;
  }

  @Override
  public void buildInfoGroupFlexByFieldType(FlexPanelAp fieldFlexAp,
      InfoGroupEntity infoGroupEntity, String seq, DynViewParamEntity dynViewParamEntity) {
    LinkedHashMap<Integer, List<InfoGroupEntity.InfoGroupField>> groupedFields = infoGroupEntity
        .getInfoGroupFieldList()
        .stream()
        .collect(Collectors.groupingBy(
            InfoGroupField::getFieldType, LinkedHashMap::new, Collectors.toList()));
    for (Map.Entry<Integer, List<InfoGroupField>> integerListEntry : groupedFields.entrySet()) {
      Integer key = integerListEntry.getKey();
      // The row key is built from the lower-cased group number, the field type and seq, which
      // keeps rows unique across groups, types and repeated rows.
      FlexPanelAp infogroupfieldFlex = FlexBuildUtils.buildFlexPanelAp(
          "infogroupfield" + infoGroupEntity.getInfoGroupNumber().toLowerCase() + key + seq);
      fieldFlexAp.getItems().add(infogroupfieldFlex);
      infogroupfieldFlex.setDirection("row");

      infogroupfieldFlex.setAlignItems("flex-start");

      // 行宽度100%
      infogroupfieldFlex.setWidth(new LocaleString("100%"));

      // An attachment-type row stacks its fields vertically and stretches them, instead of laying
      // them out side by side like the other types.
      if (key == Integer.parseInt(InfoGroupFieldTypeEnum.ATTACH.getFieldType())) {
        infogroupfieldFlex.setDirection("column");
        infogroupfieldFlex.setAlignItems("stretch");
        infogroupfieldFlex.getStyle().getPadding().setLeft("15px");
      }

      // Grow and shrink are both 0, so the row keeps its declared 100% width whatever its siblings
      // are.
      infogroupfieldFlex.setGrow(0);
      infogroupfieldFlex.setShrink(0);

      // 排列方式
      infogroupfieldFlex.setJustifyContent("flex-start");
      infogroupfieldFlex.setId("infogroupflextype" + infoGroupEntity.getInfoGroupNumber().toLowerCase() + key + seq);
      infogroupfieldFlex.setParentId(
          "infogroupfield" + infoGroupEntity.getInfoGroupNumber().toLowerCase());
      infogroupfieldFlex.getStyle().getPadding().setLeft("14px");
      // Every field-type row except type 0 gets 15px of bottom padding.
      if (key != 0) {

        infogroupfieldFlex.getStyle().getPadding().setBottom("15px");
      }
      // Fills the row with one board per field of this type, in the order the fields had in the
      // group.
      buildFieldEntityAp(integerListEntry, infogroupfieldFlex, seq, dynViewParamEntity);
    }
  }


  @Override
  public void buildFieldEntityAp(Map.Entry<Integer, List<InfoGroupField>> integerListEntry,
      FlexPanelAp infogroupfieldFlex, String seq, DynViewParamEntity dynViewParamEntity) {
    for (InfoGroupEntity.InfoGroupField infoGroupField : integerListEntry.getValue()) {
      FlexPanelAp fieldFlex = FlexBuildUtils.buildFlexPanelAp("fieldboard" + infoGroupField.getFieldId() + seq);
      fieldFlex.setStyle(FlexBuildUtils.buildFlexStyleNon());
      infogroupfieldFlex.getItems().add(fieldFlex);
      fieldFlex.setDirection("row");
      fieldFlex.setAlignItems("stretch");
      fieldFlex.setJustifyContent("flex-start");

      // Boards for non-attachment types do not grow and let content that extends past their bounds
      // stay visible.
      if (integerListEntry.getKey() != Integer.parseInt(InfoGroupFieldTypeEnum.ATTACH
          .getFieldType())) {
        fieldFlex.setGrow(0);
        fieldFlex.setOverflow("visible");
      }

      // 如果是图片就单独调整一下padding
      if (integerListEntry.getKey() == Integer.parseInt(InfoGroupFieldTypeEnum.IMAGE
          .getFieldType())) {
        // Image boards get their padding replaced with 0px on the left and 28px on the right.
        Padding padding = new Padding();
        padding.setLeft("0px");
        padding.setRight("28px");
        fieldFlex.getStyle().setPadding(padding);
      }
      fieldFlex.setId("fieldboard" + infoGroupField.getFieldId() + seq);
      fieldFlex.setParentId(infogroupfieldFlex.getId());
      // 是否显示审阅标识
      if (dynViewParamEntity.isApprove() && infoGroupField.isFieldApprove()) {
        // Review icons are added only when the view asks for review and the field is configured
        // for it. Both icons share this style, whose negative left margin pulls them 16px toward
        // the preceding content.
        Style approveStyle = new Style();
        Margin margin = new Margin();
        margin.setRight("0px");
        margin.setLeft("-16px");
        margin.setTop("10px");
        approveStyle.setMargin(margin);

        // "approveon…" carries the plain marker icon and "approveoff…" carries the orange marked
        // icon. Both are added here, and this method does not decide which of them is shown.
        VectorAp approveAp = new VectorAp();
        approveAp.setKey("approveon" + infoGroupField.getFieldId() + seq);
        approveAp.setId("approveon" + infoGroupField.getFieldId() + seq);
        approveAp.setfontClass("kdfont kdfont-biaoji");
        approveAp.setParentId("fieldboard" + infoGroupField.getFieldId() + seq);
        approveAp.setFontSize(16);
        approveAp.setClickable(true);
        approveAp.setStyle(approveStyle);
        fieldFlex.getItems().add(approveAp);

        VectorAp approveOnAp = new VectorAp();
        approveOnAp.setKey("approveoff" + infoGroupField.getFieldId() + seq);
        approveOnAp.setId("approveoff" + infoGroupField.getFieldId() + seq);
        approveOnAp.setfontClass("kdfont kdfont-yibiaoji");
        approveOnAp.setParentId("fieldboard" + infoGroupField.getFieldId());
        approveOnAp.setFontSize(16);
        approveOnAp.setClickable(true);
        approveOnAp.setForeColor("#ff991c");
        approveOnAp.setStyle(approveStyle);
        fieldFlex.getItems().add(approveOnAp);

        // 图片单独处理，增加顶部填充
        if (infoGroupField.getFieldType() == Integer
            .parseInt(InfoGroupFieldTypeEnum.IMAGE.getFieldType())) {
          // For image fields, both icons get a new style with only 5px of top padding, which
          // replaces the shared margin style.
          Style style = new Style();
          Padding padding = new Padding();
          padding.setTop("5px");
          style.setPadding(padding);
          approveAp.setStyle(style);
          approveOnAp.setStyle(style);
        }
      }

      if (infoGroupField.getFieldType() == Integer.parseInt(InfoGroupFieldTypeEnum.ATTACH
          .getFieldType())) {
        // An attachment field gets a 98%-wide name row holding its label, an optional hover tip
        // and a red asterisk when mandatory, followed by the attachment panel.
        FlexPanelAp attachNameFlex = FlexBuildUtils
            .buildFlexPanelAp("attachNameFlex" + infoGroupField.getFieldId());
        attachNameFlex.setWidth(new LocaleString("98%"));
        attachNameFlex.setParentId("fieldboard" + integerListEntry
            .getKey());
        fieldFlex.getItems().add(attachNameFlex);
        String label = "attachfield" + infoGroupField.getFieldId() + seq;
        LabelAp labelAp = FlexBuildUtils.buildLabelAp(label, infoGroupField.getFieldName());
        labelAp.setForeColor("#666666");
        // The remark tip is attached to the label here because the attachment panel built below
        // carries no tip.
        if (HRStringUtils.isNotEmpty(infoGroupField.getFieldRemark())) {
          Tips tips = new Tips();
          tips.setContent(new LocaleString(infoGroupField.getFieldRemark()));
          tips.setTriggerType("hover");
          tips.setShowIcon(true);
          tips.setType("text");
          tips.setIsConfirm(false);
          labelAp.setCtlTips(tips);
        }

        attachNameFlex.getItems().add(labelAp);
        // A mandatory attachment gets a separate red "*" label after its name.
        if (infoGroupField.isFieldMustInput()) {
          String mustlabel = "mustfield" + infoGroupField.getFieldId() + seq;
          LabelAp mustInputLabel = FlexBuildUtils.buildLabelAp(mustlabel, "*");
          mustInputLabel.setForeColor("red");
          attachNameFlex.getItems().add(mustInputLabel);
        }
        // The panel comes through ServiceFactory, so the implementation it returns decides the
        // count, size and extension limits.
        AttachmentPanelAp attachmentPanelAp = ServiceFactory.getService(ICollectService.class).buildAttachPanelAp(
            infoGroupField, seq);
        attachmentPanelAp.setParentId("fieldboard" + infoGroupField.getFieldId() + seq);
        Padding padding = new Padding();
        padding.setLeft("0px");
        attachmentPanelAp.getStyle().setPadding(padding);
        fieldFlex.setWidth(new LocaleString("100%"));
        fieldFlex.getItems().add(attachmentPanelAp);
        // Attachment fields stop here, so no FieldAp is built for them.
        continue;
      }
      // Non-attachment fields get their control from buildFieldAp, parented to this field's board.
      FieldAp fieldAp = ServiceFactory.getService(ICollectService.class).buildFieldAp(infoGroupField,
          seq);
      fieldAp.setParentId("fieldboard" + infoGroupField.getFieldId() + seq);

      // Non-attachment boards push their content to the end of the row, which overrides the
      // flex-start set when the board was created.
      fieldFlex.setJustifyContent("flex-end");
      // 配置字段独占一行
      List<String> confValList = ServiceFactory.getService(IHomConfigService.class)
          .getConfValList("collect_field_fullline", "");
      // The same full-line list as in buildFieldAp is read once per field. Here it narrows the
      // board to 90%, while buildFieldAp marks the control itself as full-line.
      if (confValList.contains(String.valueOf(infoGroupField.getFieldId()))) {
        fieldFlex.setWidth(new LocaleString("90%"));
      }
      fieldFlex.getItems().add(fieldAp);
    }
  }

  @Override
  public String getSubmitPro(InfoGroupConfigEntity infoGroupConfigEntity, Long onboardId) {
    try {
      List<InfoGroupEntity> infoGroupEntityList = infoGroupConfigEntity.getInfoGroupEntityList();
      Long completeInfoGroup = 0L;

      DynamicObject activityDynamicObject = HomCommonRepository.queryDynamicObject("hom_collect", "",
          new QFilter("onboard.id", "=", onboardId));
      if (!HRObjectUtils.isEmpty(activityDynamicObject)) {
        completeInfoGroup = ServiceFactory.getService(ICollectGroupStatusService.class)
            .getCompleteCollectGroup(activityDynamicObject.getLong("id"));
      }
      return completeInfoGroup + "/" + infoGroupEntityList.size();
    } catch (Exception e) {
      LOGGER.error("getSubmitPro fail", e);
      return "";
    }
  }

  @Override
  public void syncSubmitPro(Long onboardId) {
    DynamicObject activityDynamicObject = HomCommonRepository.queryDynamicObject("hom_collect", "",
        new QFilter("onboard.id", "=", onboardId));
    if (HRObjectUtils.isEmpty(activityDynamicObject)
        || HRObjectUtils.isEmpty(activityDynamicObject.get("collectconfighis"))) {
      return;
    }
    long collectConfigHisId = activityDynamicObject.getLong("collectconfighis.id");
    // Progress is measured against the configuration history version stored on the record, not the
    // current configuration, so later configuration edits do not change the denominator.
    DynamicObject dataEntity = CollectConfigRepository.queryCollectConfigHisById("", collectConfigHisId);
    // The single-argument overload is used; its OCR flags have no effect on the group count.
    InfoGroupConfigEntity infoGroupConfigEntity = ServiceFactory
        .getService(ICollectService.class).transferDynToEntity(dataEntity);
    String submitPro = getSubmitPro(infoGroupConfigEntity, onboardId);
    activityDynamicObject.set("submitpro", submitPro);
    HomCommonRepository.updateDynamicObject("hom_collect", activityDynamicObject);
  }

  @Override
  public void syncInfoGroupStatus(InfoGroupEntity infoGroupEntity, Long candidateId,
      Long activityId) {
    // The expected size of 3 is only a capacity hint; the map grows when more entities are found.
    Map<String, List<InfoGroupField>> hcfMultiMap = Maps.newHashMapWithExpectedSize(3);

    // 按 hcf 多行实体归集字段
    infoGroupEntity.getInfoGroupFieldList().forEach(field -> {
      // Only fields whose page key contains "hcf_" are checked against candidate history; other
      // fields never cause the group to be reset here.
      String fieldPageKey = field.getPageKey();
      if (fieldPageKey.contains("hcf_")) {
        ServiceFactory.getService(ISyncCollectToHcf.class)
            .fillEntityMap(hcfMultiMap, field, fieldPageKey);
      }
    });

    // 任一多行实体无记录时，将信息组设置为未收集
    for (Map.Entry<String, List<InfoGroupField>> stringListEntry : hcfMultiMap.entrySet()) {
      // The bucket key is the page key of the history entity that getHisMultiRowEntity queries.
      String pageKey = stringListEntry.getKey();
      // 跳过学历证书
      if (pageKey.equals("hcf_educertificate")) {
        continue;
      }
      DynamicObjectCollection multiRowEntity = IHomToHcfAppService.getInstance()
          .getHisMultiRowEntity(candidateId, pageKey);
      if (CollectionUtils.isEmpty(multiRowEntity)) {
        ServiceFactory.getService(ICollectGroupStatusService.class).setCollectGroupUndo(
            Collections.singletonList(infoGroupEntity.getInfoGroupId()), activityId);
      }
    }
  }

  @Override
  public void syncSubmitProByCandidateId(Long candidateId) {
    QFilter qFilter = new QFilter("candidate", "=", candidateId);
    DynamicObject[] onbrdBills = IOnbrdBillDomainService.getInstance().findOnbrdBills("enrollstatus",
        new QFilter[] {qFilter});
    for (DynamicObject onbrdBill : onbrdBills) {
      String enrollStatus = onbrdBill.getString("enrollstatus");
      if (HRStringUtils.equals(OnbrdStatusEnum.HAS_ONBRD.getValue(), enrollStatus)
          || HRStringUtils.equals(OnbrdStatusEnum.BREAK_UP.getValue(), enrollStatus)) {
        continue;
      }
      syncSubmitPro(onbrdBill.getLong("id"));
    }
  }

  @Override
  public void noticeCandidate(Long onboardId) {
    List<QFilter> qFilterList = Lists.newLinkedList();
    qFilterList.add(new QFilter("sendtext", "=", "0"));
    qFilterList.add(new QFilter("collectstatus", "=", CollectManageStatusEnum.SUBMIT.getStatus()));
    qFilterList.add(new QFilter("onboard.id", "=", onboardId));
    List<String> onboardStatus = new ArrayList<>();
    onboardStatus.add(OnbrdStatusEnum.WAIT_START.toString());
    onboardStatus.add(OnbrdStatusEnum.WAIT_ONBRD.toString());
    qFilterList.add(new QFilter("onboard.enrollstatus", "in", onboardStatus));
    // Lists the onboarding and contact fields that the array overload reads, plus the two status
    // fields that the filter uses.
    String selectField =
        "onboard.effectdate,sendtext,collectstatus,onboard.org.number,onboard.id,onboard.phone,onboard.enrollstatus,onboard.peremail";
    DynamicObject[] dynamicObjects = HomCommonRepository.queryDynamicObjects("hom_collect",
        selectField, qFilterList.toArray(new QFilter[0]));
    noticeCandidate(dynamicObjects);
  }

  @Override
  public void noticeCandidate(DynamicObject[] dynamicObjects) {
    if (HRArrayUtils.isEmpty(dynamicObjects)) {
      return;
    }
    Calendar calendar = Calendar.getInstance();
    calendar.add(5, 3);
    Date targetDate = calendar.getTime();
    for (DynamicObject dynamicObject : dynamicObjects) {
      Date effectDate = dynamicObject.getDate("onboard.effectdate");
      if (effectDate != null && targetDate.compareTo(effectDate) >= 0) {
        LOGGER.info(MessageFormat.format("biz id is {0},effectdate is {1}", dynamicObject.getLong("id"),
            effectDate));
        String buNumber = dynamicObject.getString("onboard.org.number");
        Long bizId = dynamicObject.getLong("onboard.id");
        Map<String, String> paramMap = new HashMap<>();
        // The message parameters carry an empty "activityUrl".
        paramMap.put("activityUrl", "");
        // Each message goes to a one-entry phone list and a one-entry email list taken from the
        // onboarding bill.
        List<String> phoneList = ImmutableList.of(dynamicObject.getString("onboard.phone"));
        List<String> emailList = Collections.singletonList(dynamicObject.getString("onboard.peremail"));
        Map<String, List<String>> concatMap = new HashMap<>();
        concatMap.put("phone", phoneList);
        concatMap.put("email", emailList);
        Boolean result = ServiceFactory.getService(ISendMessageService.class).sendTextMessage(buNumber,
            bizId, RuleEngineSceneNumberEnum.COLLECT_TASK_NOTICE_MESSAGE, concatMap, paramMap);
        // A failed send stores "0", so the record still matches the "sendtext" = "0" filter and is
        // retried on the next call.
        dynamicObject.set("sendtext", result ? "1" : "0");
      }
    }
    // Every record in the array is written back, including those skipped by the date check, whose
    // values are unchanged.
    HomCommonRepository.updateDynamicObjects("hom_collect", dynamicObjects);
  }

  @Override
  public void noticeCandidateWithoutCond(DynamicObject[] dynamicObjects) {
    if (HRArrayUtils.isEmpty(dynamicObjects)) {
      return;
    }
    for (DynamicObject dynamicObject : dynamicObjects) {
      Boolean result = ServiceFactory.getService(ISendMessageService.class).sendMessageNew(dynamicObject,
          RuleEngineSceneNumberEnum.COLLECT_NOTICE_MESSAGE);
      dynamicObject.set("sendtext", result ? "1" : "0");
    }
    HomCommonRepository.updateDynamicObjects("hom_collect", dynamicObjects);
  }

  @Override
  public void sendNoticeCandidate(Long onbrdId, Date dateNew, Date dateOld) {
    if (dateNew == null) {
      return;
    }
    if (dateOld != null && dateNew.compareTo(dateOld) == 0) {
      return;
    }
    noticeCandidate(onbrdId);
  }

  @Override
  public Integer workTableCollectCountNum(String enrollstatus, String collectstatus,
      List<Long> adminorgids, List<Long> hrbuids) {
    List<Long> onboardIds = workTableCollectOnbIds(enrollstatus, collectstatus, adminorgids, hrbuids);
    if (onboardIds == null) {
      return 0;
    }
    return onboardIds.size();
  }

  @Override
  public List<Long> workTableCollectOnbIds(String enrollstatus, String collectstatus,
      List<Long> adminorgids, List<Long> hrbuids) {
    DynamicObject[] collectDyns = workTableCollect(enrollstatus, collectstatus, adminorgids, hrbuids);
    // With no collect records, an empty list is returned before the permission filter is built, so
    // no activity query runs.
    if (collectDyns == null || collectDyns.length == 0) {
      return new ArrayList<>();
    }

    QFilter status = new QFilter("activityins.taskstatus", "!=",
        ActivityStatusEnum.TOASSIGN.getValue());
    // onbrdid in onboardIds
    List<Long> onboardId = Arrays.stream(collectDyns).map(dy -> dy.getLong("onboard.id"))
        .collect(Collectors.toList());
    QFilter onbFilter = new QFilter("onbrdid", "in", onboardId);
    QFilter activityTypeFilter = new QFilter("activity.id",
        "=", ActivityNumberEnum.INFOCOLLECTION.getId());
    QFilter activity = new QFilter("activityins", "!=", 0L);
    // 处理数据权限
    QFilter perQFilter = WORK_TABLE_SERVICE.getPermQFilter("hom_collaborationalllist",
        "QXX0001");
    // When the work-table service supplies a permission filter, it is ANDed onto the onboarding
    // filter; an empty result adds no restriction.
    if (!HRObjectUtils.isEmpty(perQFilter)) {
      onbFilter = onbFilter.and(perQFilter);
    }
    DynamicObject[] activityDyns = HomCommonRepository
        .queryDynamicObjects("hom_activeinfobody", "onbrdid", status, onbFilter,
            activityTypeFilter, activity);
    return Arrays.stream(activityDyns).map(dy -> dy.getLong("onbrdid.id"))
        .collect(Collectors.toList());
  }

  @Override
  public void syncMajorCertInfo(Long candidateId, Long onboardId) {
    DynamicObjectCollection multiRowEntity = IHomToHcfAppService.getInstance()
        .getHisMultiRowEntity(candidateId, "hcf_cancre");
    DynamicObject onbrdDyn = HomCommonRepository
        .queryDynamicObjectByPk("hom_onbrdbillbase", "", onboardId);
    if (CollectionUtils.isEmpty(multiRowEntity)) {
      onbrdDyn.set("certificatetype", null);
      onbrdDyn.set("certificatenumber", null);
    } else if (multiRowEntity.size() == 1) {
      // In the single-row case the candidate's certificate is also re-saved as a copy with
      // "sourcevid" set to 0 before it is copied onto the bill.
      List<Map<String, DynamicObjectCollection>> list = setDynamic(multiRowEntity);
      IHomToHcfAppService.getInstance().saveOrUpdateCandidates(list);
      onbrdDyn.set("certificatetype", multiRowEntity.get(0).get("credentialstype"));
      onbrdDyn.set("certificatenumber", multiRowEntity.get(0).get("number"));
    } else {
      DynamicObject majorDyn = multiRowEntity.stream()
          .filter(dynamicObject -> dynamicObject.getBoolean("ismajor"))
          .findFirst().get();
      onbrdDyn.set("certificatetype",
          majorDyn.get("credentialstype"));
      onbrdDyn.set("certificatenumber",
          majorDyn.get("number"));
    }
    HomCommonRepository.updateDynamicObject("hom_onbrdbillbase", onbrdDyn);
  }

  private List<Map<String, DynamicObjectCollection>> setDynamic(
      DynamicObjectCollection multiRowEntity) {

    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("hcf_cancre");
    List<Map<String, DynamicObjectCollection>> list = new ArrayList<>(1);

    for (DynamicObject dynamicObject : multiRowEntity) {
      DynamicObjectCollection saveDataDyColl = new DynamicObjectCollection();
      Map<String, DynamicObjectCollection> map = new HashMap<>(2);
      DynamicObject newDy = new DynamicObject(dataEntityType);
      // Values are copied into a fresh object of the "hcf_cancre" type rather than reusing the
      // history row, and "sourcevid" is then overwritten with 0.
      HRDynamicObjectUtils.copy(dynamicObject, newDy);
      newDy.set("sourcevid", 0L);
      saveDataDyColl.add(newDy);
      map.put("hcf_cancre", saveDataDyColl);
      list.add(map);
    }
    return list;
  }

  private DynamicObject[] workTableCollect(String enrollstatus, String collectstatus,
      List<Long> adminorgids, List<Long> hrbuids) {
    List<Long> onbrdIds = ServiceFactory.getService(IActivityDomainService.class)
        .findWorkTableOnbrd(enrollstatus, adminorgids, hrbuids);
    QFilter collectQFilter = new QFilter("collectstatus", "=", collectstatus);
    QFilter conFilter = new QFilter("onboard", "in", onbrdIds);
    return HomCommonRepository.queryDynamicObjects("hom_collect", "onboard", collectQFilter,
        conFilter);
  }

  @Override
  public void workTableSendNotice(String enrollstatus, String collectstatus,
      List<Long> adminorgids, List<Long> hrbuids, Boolean isall) {
    // 得到数据权限过滤后 符合条件的onboard
    List<Long> onbrdIds = workTableCollectOnbIds(enrollstatus, collectstatus, adminorgids, hrbuids);
    // The collect records are queried again by onboarding id because workTableCollectOnbIds
    // returns only ids, while noticeCandidateWithoutCond needs "hom_collect" records.
    QFilter conFilter = new QFilter("onboard", "in", onbrdIds);
    QFilter collectQFilter = new QFilter("collectstatus", "=", collectstatus);
    List<QFilter> list = new ArrayList<>();
    list.add(conFilter);
    list.add(collectQFilter);
    if (isall) {
      QFilter isAllQFilter = new QFilter("sendtext", "=", "0");
      list.add(isAllQFilter);
    }
    DynamicObject[] collectDyns = HomCommonRepository
        .queryDynamicObjects("hom_collect", "onboard,sendtext", list.toArray(new QFilter[0]));
    noticeCandidateWithoutCond(collectDyns);
  }

  @Override
  public boolean isCollectActivityChange(DynamicObject dynamicObject) {
    DynamicObject currentCollect = HomCommonRepository
        .queryDynamicObjectByPk("hom_collect", "collectstatus,approvestatus",
            dynamicObject.getLong("id"));
    return !HRStringUtils.equals(dynamicObject.getString("collectstatus"),
        currentCollect.getString("collectstatus"))
        || !HRStringUtils.equals(dynamicObject.getString("approvestatus"),
        currentCollect.getString("approvestatus"));
  }

  @Override
  public void dynEntityBindAttach(List<Map<String, Object>> attachments, String controlKey,
      IFormView view) {
    if (CollectionUtils.isEmpty(attachments)) {
      return;
    }

    FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
    TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
    for (Map<String, Object> attachment : attachments) {
      String url = (String) attachment.get("url");
      // Only URLs containing the "&kdedcba" marker are converted; the rest keep their URL as
      // given.
      if (!url.contains("&kdedcba")) {
        continue;
      }
      // Cuts the URL at the marker, so "a?path=x&kdedcba=1" becomes "a?path=x", and the "path"
      // parameter then locates the stored file.
      url = url.substring(0, url.indexOf("&kdedcba"));
      String path = UrlUtil.getParam(url, "path");
      InputStream inputStream = attachmentFileService.getInputStream(path);
      // The file's stream is stored in the temporary cache under the attachment's name with a
      // timeout of 7200 (2 * 60 * 60), and the returned full URL replaces the original in the same
      // map.
      String tempFileUrl = tempFileCache.saveAsFullUrl((String) attachment.get("name"),
          inputStream, 2 * 60 * 60);
      attachment.put("url", tempFileUrl);
    }

    IPageCache cache = view.getService(IPageCache.class);
    String cacheJsonString = cache.get("TampAttCache" + view.getPageId());
    Map<String, Object> attachmentInfo = new HashMap<>();
    // When nothing is cached yet, a new map is started; otherwise the existing JSON is parsed so
    // lists for other control keys survive.
    if (!StringUtils.isEmpty(cacheJsonString)) {
      attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
    }
    attachmentInfo.put(controlKey, attachments);
    cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
    cache.put("TampAttCache" + view.getPageId(), cacheJsonString);
  }

  @Override
  public InfoGroupField findInfoGroupFieldById(
      List<InfoGroupField> infoGroupFieldList, Long fieldId) {
    if (CollectionUtils.isEmpty(infoGroupFieldList)) {
      return null;
    }
    Optional<InfoGroupField> result = infoGroupFieldList.stream()
        .filter(infoGroupField -> fieldId.equals(infoGroupField.getFieldId())).findFirst();
    return result.orElse(null);
  }

  @Override
  public void afterF7Select(AfterF7SelectEvent evt, IDataModel dataModel, IFormView view) {
    ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
    Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
    String fieldKey = ((Control) evt.getSource()).getKey();
    DynamicProperty property = dataModel.getDataEntityType().getProperty(fieldKey);
    if (property instanceof BasedataProp) {
      DynamicProperty idProperty = dataModel.getDataEntityType().getProperty(fieldKey + "_id");
      if (HRArrayUtils.isEmpty(primaryKeyValues)) {
        List<Object> inputValues = evt.getInputValues();
        if (CollectionUtils.isEmpty(inputValues)) {
          // 置空时，同时清空 id 列
          dataModel.getDataEntity().set(fieldKey + "_id", 0L);
          // Both the "_id" column and the object value are cleared before the refresh, so the id
          // is not left pointing at the previous selection.
          dataModel.getDataEntity().set(fieldKey, null);
          view.updateView(fieldKey);
          return;
        }
        // With no selected row but typed input, the first input value is taken as the id and later
        // values are ignored.
        idProperty.setValueFast(dataModel.getDataEntity(), inputValues.get(0));
      } else {
        idProperty.setValueFast(dataModel.getDataEntity(), primaryKeyValues[0]);
      }
    } else if (property instanceof MulBasedataProp) {
      // 多选基础资料不做处理
    }
  }
}
