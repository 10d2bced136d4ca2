/*
 * Shows one information group that can hold several records inside a child form. Each record gets
 * a numeric index, and every control key carries that index as a suffix, so "field"+fieldId+index
 * names one field of one record. Layout metadata and dynamic properties are built from the
 * "param", "config" and "data" show parameters. Values are loaded into the model before binding,
 * and visibility is set after binding from the parent's approval flag and the outer page's entity.
 * Edit and delete callbacks write into the parent view's "entryap"+group-number entry collection,
 * save through the sync services and refresh the parent. The page cache keys "infoGroupConfig" and
 * "certConfigMap" and the parent's "cacheAttach" carry state between these steps.
 */
package kd.hr.hom.formplugin.web.activity;

import static kd.hr.hom.common.constant.InfoGroupFieldConstants.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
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
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ImageList;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.impl.page.EduPageServiceImpl;
import kd.hr.hom.business.application.page.IEduPageService;
import kd.hr.hom.business.application.utils.CertificateFieldUtils;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.base.IHomConfigDomainService;
import kd.hr.hom.business.domain.service.collect.ICollectGroupStatusService;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.business.domain.service.collect.ISyncCollectToHcf;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.entity.CertificateField;
import kd.hr.hom.common.entity.DynViewParamEntity;
import kd.hr.hom.common.entity.InfoGroupAttachEntity;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.hr.hom.common.enums.InfoGroupCertTypeEnum;
import kd.hr.hom.common.enums.InfoGroupEnum;
import kd.hr.hom.common.util.FlexBuildUtils;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * @Description 信息分组多选父插件
 */
public class MultipleInfoGroupPlugin extends AbstractCollectDynViewPlugin implements AfterF7SelectListener {
    private static final Log logger = LogFactory.getLog(MultipleInfoGroupPlugin.class);
    /**
     * hiddenFieldList 隐藏字段集合
     * disableFieldList 禁用字段集合
     */
    private final List<String> hiddenFieldList = new ArrayList<>();
    /**
     * This list and hiddenFieldList above hold the control keys gathered by the per-page view
     * handlers. setVisibleFiled clears both, lets exactly one handler fill them, then hides every
     * key in hiddenFieldList and disables every key in disableFieldList. Handlers only ever add to
     * the lists, so the clearing is what keeps keys from an earlier pass out of the next one.
     */
    private final List<String> disableFieldList = new ArrayList<>();

    /**
     * @param e 事件参数
     *          重写加载元数据事件
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();

        // Without the "param" show parameter no group layout is added, and the form keeps only its
        // static metadata.
        if (HRObjectUtils.isEmpty(formShowParameter.getCustomParam("param"))) {
            return;
        }
        InfoGroupEntity infoGroupEntity = (InfoGroupEntity) formShowParameter.getCustomParam("param");
        InfoGroupConfigEntity infoGroupConfigEntity = (InfoGroupConfigEntity) formShowParameter.getCustomParam("config");
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) formShowParameter.getCustomParam("data");

        // Only the size of "data" is used here: each record gets one index string, so three
        // records give "0", "1" and "2". These strings become the suffixes of every control key
        // built for that record.
        List<String> indexList = IntStream.range(0, dynamicObjectCollection.size())
                .mapToObj(String::valueOf).collect(Collectors.toList());
        // The approval flag is read from the show parameter passed in this event. loadEntity later
        // builds the same parameter object with the no-argument isApprove.
        DynViewParamEntity dynViewParamEntity = new DynViewParamEntity.Builder()
                .setStatus(formShowParameter.getCustomParam("status"))
                .setApprove(isApprove(formShowParameter))
                .build();
        FlexPanelAp infoGroupFlex = this.loadMetas(infoGroupEntity, infoGroupConfigEntity, indexList, dynViewParamEntity);

        // Only the items of the built panel are sent, under the id "infogroupflex", so the client
        // places them into the container with that key. loadEntity adds the same layout as runtime
        // controls to that container on the server side.
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("id", "infogroupflex");
        paramsMap.put("items", infoGroupFlex.createControl().get("items"));
        e.getItems().add(paramsMap);
    }

    /**
     * Clones the original entity type, so the original is left unchanged, and extends the clone.
     * For every record index it registers the dynamic properties of every field of every
     * configured group, plus a combo property "fieldcerttype"+index whose items come from
     * InfoGroupCertTypeEnum. The clone is then set as the form's entity type. The number of
     * indexes comes from getInfoGroupData, so the model gets one full set of properties per
     * record, e.g. two records and four fields give eight field properties and two combo
     * properties.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {

        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // A clone failure is rethrown as a KDException, and the entity type is not replaced.
            throw new KDException(exp, new ErrorCode("AbstractCollTemplateViewPlugin", exp.getMessage()));
        }

        InfoGroupConfigEntity infoGroupConfigData = this.getInfoGroupConfigData();
        JSONArray infoGroupData = this.getInfoGroupData();
        List<String> indexList = IntStream.range(0, infoGroupData.size())
                .mapToObj(String::valueOf).collect(Collectors.toList());

        // Properties are registered for the fields of all groups in the configuration, not only
        // the group this form shows, and the set is repeated once per record index.
        List<InfoGroupEntity> infoGroupEntityList = infoGroupConfigData.getInfoGroupEntityList();
        MainEntityType finalNewMainType = newMainType;
        indexList.forEach(index -> {
            infoGroupEntityList.forEach(infoGroupEntity -> {
                List<InfoGroupEntity.InfoGroupField> infoGroupFieldList = infoGroupEntity.getInfoGroupFieldList();
                infoGroupFieldList.forEach(infoGroupField -> {
                    // A fresh DynamicObject of the field's page type is built for each field and
                    // index. It is passed to registerDynamicProps together with the "field" prefix
                    // and the index string.
                    DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(infoGroupField.getPageKey()));
                    ICollectService iCollectService = ServiceFactory.getService(ICollectService.class);
                    iCollectService.registerDynamicProps("field", finalNewMainType, infoGroupField, dynamicObject, index);
                });
            });
            //注册证件类型字段
            ComboProp comboProp = new ComboProp();
            comboProp.setName("fieldcerttype" + index);
            comboProp.setDisplayName(ResManager.getLocaleString("证件类型", "CollectActivityAddPlugin_0", "hr-hom-formplugin"));
            // The combo is marked to be ignored by the database layer, so the certificate type
            // lives only in this form's model.
            comboProp.setDbIgnore(true);

            Arrays.stream(InfoGroupCertTypeEnum.values()).forEach(infoGroupCertTypeEnum -> {
                ValueMapItem valueMapItem = new ValueMapItem();
                // Combo values are the enum ids as strings. dealCertField reads the selected value
                // back as a string and uses it as the key into certConfigMap and
                // CERTIFICATE_ID_IMAGE_MAP, so those maps must be keyed the same way.
                valueMapItem.setValue(infoGroupCertTypeEnum.getId().toString());
                valueMapItem.setName(new LocaleString(infoGroupCertTypeEnum.getName()));
                comboProp.getComboItems().add(valueMapItem);
            });
            finalNewMainType.registerSimpleProperty(comboProp);
        });
        e.setNewEntityType(finalNewMainType);

    }

    /**
     * @param e 事件参数
     *          重写afterDoOperation事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        InfoGroupEntity infoGroupEntity = JSONObject.parseObject(this.getView().getFormShowParameter().getCustomParam("param").toString(), InfoGroupEntity.class);
        List<String> indexList = this.getIndexList();
        // For each record index this collects the board keys "fieldboard"+fieldId+index of fields
        // not marked for approval. For example, a field with id 5 that is not approved, in a group
        // with two records, gives fieldboard50 and fieldboard51.
        List<String> nonApproveFieldList = new ArrayList<>();
        indexList.forEach(index -> {
            infoGroupEntity.getInfoGroupFieldList().forEach(infoGroupField -> {
                if (!infoGroupField.isFieldApprove()) {
                    nonApproveFieldList.add("fieldboard" + infoGroupField.getFieldId() + index);
                }
            });
        });
        // "showapprove" reveals those boards and then re-applies certificate-type visibility.
        // Without that second step, boards the chosen certificate type hides would also appear.
        // "hiddenapprove" hides the boards, and any other operation leaves visibility unchanged.
        if ("showapprove".equalsIgnoreCase(e.getOperateKey())) {
            this.getView().setVisible(Boolean.TRUE, nonApproveFieldList.toArray(new String[0]));
            this.dealCertField();
        } else if ("hiddenapprove".equalsIgnoreCase(e.getOperateKey())) {
            this.getView().setVisible(Boolean.FALSE, nonApproveFieldList.toArray(new String[0]));
        }
    }

    /**
     * @param e 事件参数
     *          重写获取控件事件
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();

        // Creates control objects on demand for dynamically built keys. Nothing happens until
        // loadEntity has put "infoGroupConfig" into the page cache.
        if (HRObjectUtils.isEmpty(this.getPageCache())) {
            return;
        }

        String infoGroupConfig = this.getPageCache().get("infoGroupConfig");
        if (StringUtils.isEmpty(infoGroupConfig)) {
            return;
        }
        InfoGroupConfigEntity infoGroupConfigEntity = JSON.parseObject(infoGroupConfig, InfoGroupConfigEntity.class);
        List<InfoGroupEntity.InfoGroupField> fieldList = new ArrayList<>();
        // Walks every group, collecting its fields for the lookup below and matching the key
        // against the group's tab page, edit and delete button prefixes, and entry grid. Button
        // keys carry a record suffix such as "editentity"+number+"_2", so they are matched by
        // prefix against the lower-cased number and keep the full key. Each button gets this
        // plugin as click listener and an operation key. Tab and grid keys are compared ignoring
        // case.
        infoGroupConfigEntity.getInfoGroupEntityList().forEach(infoGroupEntity -> {
            fieldList.addAll(infoGroupEntity.getInfoGroupFieldList());
            if (("infogroup" + infoGroupEntity.getInfoGroupNumber()).equalsIgnoreCase(key)) {
                TabPage tabPage = new TabPage();
                tabPage.setKey("infogroup" + infoGroupEntity.getInfoGroupNumber());
                tabPage.setView(this.getView());
                e.setControl(tabPage);
            } else if (key.startsWith("editentity" + infoGroupEntity.getInfoGroupNumber().toLowerCase())) {
                Button button = new Button();
                button.setKey(key);
                button.setView(this.getView());
                button.addClickListener(this);
                button.setOperationKey("editcollectdata");
                e.setControl(button);
            } else if (key.startsWith("delentity" + infoGroupEntity.getInfoGroupNumber().toLowerCase())) {
                Button button = new Button();
                button.setKey(key);
                button.setView(this.getView());
                button.setOperationKey("delcollectdata");
                button.addClickListener(this);
                e.setControl(button);
            } else if (("entryap" + infoGroupEntity.getInfoGroupNumber()).equalsIgnoreCase(key)) {
                EntryGrid entryGrid = new EntryGrid();
                entryGrid.setKey("entryap" + infoGroupEntity.getInfoGroupNumber());
                entryGrid.setEntryKey("entryap" + infoGroupEntity.getInfoGroupNumber());
                entryGrid.setView(this.getView());
                e.setControl(entryGrid);
            }
        });

        // Maps "field"+fieldId to its field definition. toMap throws on a duplicate key, so the
        // same field id appearing in two groups fails here.
        Map<String, InfoGroupEntity.InfoGroupField> fieldIdList = fieldList.stream().collect(Collectors.toMap(field -> "field" + field.getFieldId(), obj -> obj));
        // Field control keys start with "field" followed by the id, then the record index or other
        // suffixes. The first 24 characters (the five-letter prefix plus 19 characters) are taken
        // as the field prefix. A key shorter than that, or whose prefix is unknown, gets no base
        // control from here.
        if (key.length() < 24 || !fieldIdList.containsKey(key.substring(0, 24))) {
            return;
        }
        InfoGroupEntity.InfoGroupField infoGroupField = fieldIdList.get(key.substring(0, 24));
        this.setBaseControl(e, infoGroupField);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Values are loaded into the new data first. The model cache is then updated, so it
        // reflects what loadEntity set.
        this.loadEntity();
        this.getModel().updateCache();
    }

    /**
     * 加载表单值
     */
    private void loadEntity() {
        // Reads the group, the configuration, the record list and the image map from the show
        // parameters, which are JSON here. "data" must be a JSONArray and "image" a JSONObject for
        // the casts to succeed.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        InfoGroupEntity infoGroupEntity = JSONObject.parseObject(((JSONObject) formShowParameter.getCustomParam("param")).toJSONString(), InfoGroupEntity.class);
        InfoGroupConfigEntity infoGroupConfigEntity = JSONObject.parseObject(((JSONObject) formShowParameter.getCustomParam("config")).toJSONString(), InfoGroupConfigEntity.class);
        JSONArray jsonArray = (JSONArray) formShowParameter.getCustomParam("data");
        JSONObject apImageMap = (JSONObject) formShowParameter.getCustomParam("image");
        // Certificate configuration is cached first, so "certConfigMap" is in the page cache
        // before dealCertField or getCertVisibleField read it during binding.
        this.cacheCertConfig();

        List<String> indexList = IntStream.range(0, jsonArray.size())
                .mapToObj(String::valueOf).collect(Collectors.toList());
        DynViewParamEntity dynViewParamEntity = new DynViewParamEntity.Builder()
                .setStatus(formShowParameter.getCustomParam("status"))
                .setApprove(isApprove())
                .build();
        // Builds the same layout as loadCustomControlMetas and adds its runtime controls to the
        // "infogroupflex" container. The controls are then indexed, so the getControl lookups by
        // key in the loop below can find them.
        FlexPanelAp flexPanelAp = this.loadMetas(infoGroupEntity, infoGroupConfigEntity, indexList, dynViewParamEntity);

        Container fldPanel = this.getView().getControl("infogroupflex");
        fldPanel.getItems().addAll(((Container) flexPanelAp.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(fldPanel.getItems());
        List<InfoGroupEntity.InfoGroupField> fieldList = new ArrayList<>();
        List<InfoGroupEntity> infoGroupEntityList = infoGroupConfigEntity.getInfoGroupEntityList();
        infoGroupEntityList.forEach(infoGroupData -> fieldList.addAll(infoGroupData.getInfoGroupFieldList()));
        IPageCache pageCache = this.getPageCache();

        // The attachment cache lives on the parent view under "cacheAttach", with keys of the form
        // "field"+fieldId+"_"+entryid, as cacheAttachAfterDel also assumes. toMap throws if a key
        // repeats.
        List<InfoGroupAttachEntity> cacheAttach = JSONArray.parseArray(this.getView().getParentView().getPageCache().get("cacheAttach"), InfoGroupAttachEntity.class);
        Map<String, List<Map<String, Object>>> cacheAttachMap = cacheAttach.stream().collect(Collectors.toMap(InfoGroupAttachEntity::getKey, InfoGroupAttachEntity::getAttachments));

        // The configuration is cached here because onGetControl needs it to create controls for
        // the dynamic keys.
        pageCache.put("infoGroupConfig", JSONObject.toJSONString(infoGroupConfigEntity));
        Iterator<Object> iterator = jsonArray.stream().iterator();
        int indexInt = 0;
        // Maps each record's entryid to its position, so attachment keys that carry an entryid can
        // be turned into position-suffixed control keys after the loop.
        Map<Long, Integer> map = new HashMap<>();
        while (iterator.hasNext()) {
            JSONObject jsonObject = (JSONObject) iterator.next();
            map.put(jsonObject.getLong("entryid"), indexInt);
            String index = String.valueOf(indexInt);
            for (Map.Entry<String, Object> stringObjectEntry : jsonObject.entrySet()) {
                // Skips bookkeeping entries (seq, boid, entryfieldtext and any key starting with
                // entryid) and empty values: null, blank text, or an empty JSON object.
                if ("seq".equals(stringObjectEntry.getKey())
                        || "boid".equals(stringObjectEntry.getKey())
                        || "entryfieldtext".equals(stringObjectEntry.getKey())
                        || Objects.isNull(stringObjectEntry.getValue())
                        || HRStringUtils.isEmpty(stringObjectEntry.getValue().toString())
                        || stringObjectEntry.getKey().startsWith("entryid")
                        || (stringObjectEntry.getValue() instanceof JSONObject && ((JSONObject) stringObjectEntry.getValue()).isEmpty())) {
                    continue;
                }
                // Turns the parent entry's property name into this form's control key.
                // "entryfieldcert" gains "type" and becomes "fieldcerttype"+index. For date keys
                // the index goes before the underscore, e.g. "entryfield7_startdate" for record 2
                // becomes "field72_startdate". Other keys just get the index appended, e.g.
                // "entryfield7" becomes "field72".
                String key = stringObjectEntry.getKey();
                if (stringObjectEntry.getKey().endsWith("fieldcert")) {
                    key += "type";
                }
                key = key.replace("entryfield", "field");

                if (key.endsWith("date")) {
                    key = key.replace("_", index + "_");
                } else {
                    key = key + index;
                }

                // The value is written according to the control type found for the key. Each
                // branch ends with continue, so only the last line handles controls of any other
                // type, which receive the raw value unchanged.
                Control control = this.getControl(key);
                if (control instanceof TextEdit) {
                    if (stringObjectEntry.getValue() instanceof JSONObject) {
                        // A JSON object on a text field is a multilingual value, converted through
                        // a Map into a LocaleString.
                        this.getModel().setValue(key, LocaleString.fromMap((Map) ((JSONObject) stringObjectEntry.getValue()).toJavaObject(Map.class)));
                    } else {
                        this.getModel().setValue(key, stringObjectEntry.getValue());
                    }
                    continue;
                }
                if (control instanceof MulBasedataEdit) {
                    // Each element is a JSON object for one selected row. Only its fbasedataid_id
                    // is kept, and the collected ids are set as an array.
                    JSONArray value = (JSONArray) stringObjectEntry.getValue();
                    Iterator<Object> iterator2 = value.stream().iterator();
                    List<Long> list = new ArrayList<>();
                    JSONObject next;
                    while (iterator2.hasNext()) {
                        next = (JSONObject) iterator2.next();
                        list.add(next.getLong("fbasedataid_id"));
                    }
                    this.getModel().setValue(key, list.toArray());
                    continue;
                }
                if (control instanceof BasedataEdit) {
                    if (stringObjectEntry.getValue() instanceof JSONObject) {
                        JSONObject value = (JSONObject) stringObjectEntry.getValue();
                        // An id of 0 counts as no selection, and the field is left empty. The same
                        // check applies below when the value arrives as a plain id.
                        if ("0".equals(value.getLong("id").toString())) {
                            continue;
                        }
                        this.getModel().setValue(key, value.getLong("id"));
                    } else {
                        if ("0".equals(stringObjectEntry.getValue().toString())) {
                            continue;
                        }
                        this.getModel().setValue(key, stringObjectEntry.getValue().toString());
                    }
                    continue;
                }
                if (control instanceof AttachmentPanel) {
                    AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl(key);
                    List<Map<String, Object>> attachs = cacheAttachMap.get(key);
                    logger.info("attachs:{}", attachs);
                    if (CollectionUtils.isEmpty(attachs)) {
                        attachmentPanel.bindData(attachs);
                    }
                    continue;
                }
                if (control instanceof DateRangeEdit) {
                    if (!HRObjectUtils.isEmpty(stringObjectEntry.getValue())) {
                        this.getModel().setValue(key, stringObjectEntry.getValue().toString());
                    }
                    continue;
                }
                this.getModel().setValue(key, stringObjectEntry.getValue());
            }

            // The index advances once per record in array order, matching the indexes used when
            // the layout and entity type were built.
            indexInt++;
        }

        // Second pass over the cached attachments. The key "field"+fieldId+"_"+entryid is split at
        // "_", the entryid is mapped back to its record position, and panel
        // "field"+fieldId+position receives the files. They are set both as the client value and
        // through dynEntityBindAttach. For example, "field7_900" with entryid 900 at position 1
        // targets panel "field71". The part after "_" must be numeric for parseLong.
        if (!cacheAttachMap.isEmpty()) {
            for (Map.Entry<String, List<Map<String, Object>>> stringListEntry : cacheAttachMap.entrySet()) {
                String[] s = stringListEntry.getKey().split("_");
                AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl(s[0] + map.get(Long.parseLong(s[1])));
                if (!CollectionUtils.isEmpty(stringListEntry.getValue())) {
                    IClientViewProxy proxy = attachmentPanel.getView().getService(IClientViewProxy.class);
                    proxy.setFieldProperty(attachmentPanel.getKey(), "v", stringListEntry.getValue());
                    ICollectService iCollectService = ServiceFactory.getService(ICollectService.class);
                    iCollectService.dynEntityBindAttach(stringListEntry.getValue(), attachmentPanel.getKey(), this.getView());
                }
            }
        }
        // Each entry of the "image" parameter holds a list of pairs [fieldKey, urls]. The
        // ImageList named fieldKey followed by the entry's key receives those URLs.
        if (!apImageMap.isEmpty()) {
            String fieldKey;
            for (Map.Entry<String, Object> stringObjectEntry : apImageMap.entrySet()) {
                String key = stringObjectEntry.getKey();
                JSONArray value = (JSONArray) stringObjectEntry.getValue();
                for (Object o : value) {
                    JSONArray objects = (JSONArray) o;
                    fieldKey = objects.get(0).toString();
                    JSONArray urls = (JSONArray) objects.get(1);
                    ImageList control = (ImageList) this.getControl(fieldKey + key);
                    control.setImageUrls(urls.toArray(new String[0]));
                }
            }
        }
    }

    /**
     * @param infoGroupEntity 信息分组信息
     * @param indexList 序号
     * 设置flex元素节点
     */
    private FlexPanelAp loadMetas(InfoGroupEntity infoGroupEntity, InfoGroupConfigEntity infoGroupConfigEntity,
                                  List<String> indexList, DynViewParamEntity dynViewParamEntity) {
        // The outer column holds, for every record index, first a right-aligned row of edit and
        // delete buttons, then a bordered column "infogroupdata"+index with that record's fields.
        // Records therefore appear stacked in index order with their buttons above them.
        FlexPanelAp fieldDataFlexAp = FlexBuildUtils.buildFlexPanelAp("infogroupdata");
        fieldDataFlexAp.setAlignItems("stretch");
        fieldDataFlexAp.setDirection("column");
        fieldDataFlexAp.setWrap(false);
        fieldDataFlexAp.setJustifyContent("flex-start");
        // 按每个信息组添加flex面板
        indexList.forEach(index -> {
            // 操作相关字段元素flexAp节点
            FlexPanelAp opFieldFlexAp = FlexBuildUtils.buildFlexPanelAp("opentityflex" + infoGroupEntity.getInfoGroupNumber());
            fieldDataFlexAp.getItems().add(opFieldFlexAp);
            opFieldFlexAp.setDirection("row");
            opFieldFlexAp.setJustifyContent("flex-end");
            opFieldFlexAp.setStyle(FlexBuildUtils.buildFlexStyleNon());
            opFieldFlexAp.getStyle().getMargin().setRight("10px");
            // 组内字段元素flexAp节点
            FlexPanelAp fieldDataFlexIndexAp = FlexBuildUtils.buildFlexPanelAp("infogroupdata" + index);
            fieldDataFlexIndexAp.setAlignItems("stretch");
            fieldDataFlexIndexAp.setDirection("column");
            fieldDataFlexIndexAp.setWrap(false);
            fieldDataFlexIndexAp.setJustifyContent("flex-end");
            fieldDataFlexIndexAp.setStyle(FlexBuildUtils.buildStyleWithBorder());
            fieldDataFlexIndexAp.getStyle().getMargin().setBottom("10px");
            fieldDataFlexAp.getItems().add(fieldDataFlexIndexAp);
            // 修改按钮
            String edit = ResManager.loadKDString("修改", "MultipleInfoGroupPlugin_0", "hr-hom-formplugin");
            // Button keys are "editentity" or "delentity" + group number + "_" + index.
            // closedCallBack and confirmCallBack split this key at "_" to recover the group and
            // the record, and onGetControl matches it by prefix.
            ButtonAp editButton = this.buildButton("editentity" + infoGroupEntity.getInfoGroupNumber() + "_" + index, edit);
            opFieldFlexAp.getItems().add(editButton);
            Border border = new Border();
            editButton.getStyle().setBorder(border);
            editButton.setButtonStyle(1);
            editButton.setOperationKey("editcollectdata");
            editButton.getStyle().getMargin().setBottom("8px");
            // 分隔符
            LabelAp lineAp = new LabelAp();
            opFieldFlexAp.getItems().add(lineAp);
            lineAp.setKey("lineap" + infoGroupEntity.getInfoGroupNumber() + "_" + index);
            lineAp.setShrink(0);
            lineAp.setGrow(0);
            lineAp.setWidth(new LocaleString("1px"));
            lineAp.setHeight(new LocaleString("8px"));
            lineAp.setForeColor("#d9d9d9");
            lineAp.setBackColor("#d9d9d9");
            lineAp.setAlignSelf("center");
            Style style = new Style();
            Margin margin = new Margin();
            margin.setBottom("6px");
            style.setMargin(margin);
            lineAp.setStyle(style);
            //删除按钮
            String del = ResManager.loadKDString("删除", "MultipleInfoGroupPlugin_1", "hr-hom-formplugin");
            ButtonAp delButton = this.buildButton("delentity" + infoGroupEntity.getInfoGroupNumber() + "_" + index, del);
            opFieldFlexAp.getItems().add(delButton);
            delButton.getStyle().setBorder(border);
            delButton.setButtonStyle(1);
            delButton.setOperationKey("delcollectdata");
            delButton.getStyle().getMargin().setBottom("8px");
            // 如果是证件信息分组,先添加一个证件类型元素
            if (InfoGroupEnum.CERTIFICATE_INFO.getNumber().equalsIgnoreCase(infoGroupEntity.getInfoGroupNumber())) {
                FlexPanelAp fieldCertFlexAp = FlexBuildUtils.buildFlexPanelAp("infogroupcertflex");
                fieldDataFlexIndexAp.getItems().add(fieldCertFlexAp);
                fieldCertFlexAp.setAlignItems("stretch");
                fieldCertFlexAp.setDirection("column");

                FieldAp fieldAp = this.buildCertTypeField("fieldcerttype" + index, infoGroupConfigEntity);
                fieldCertFlexAp.getItems().add(fieldAp);
            }
            // The group's remaining fields are added by field type into this record's column, with
            // the record index string as the key suffix.
            ICollectService iCollectService = ServiceFactory.getService(ICollectService.class);
            iCollectService.buildInfoGroupFlexByFieldType(fieldDataFlexIndexAp, infoGroupEntity, String.valueOf(index), dynViewParamEntity);
        });
        return fieldDataFlexAp;
    }

    /**
     * @param infoGroupEntity 信息分组信息
     * @param indexList 序号
     * 隐藏按钮
     */
    private void hiddenButton(InfoGroupEntity infoGroupEntity, List<String> indexList) {
        // Queues the edit, delete and divider keys of every record, using the lower-cased group
        // number, for setVisibleFiled to hide.
        for (String index : indexList) {
            hiddenFieldList.add("delentity" + infoGroupEntity.getInfoGroupNumber().toLowerCase() + "_" + index);
            hiddenFieldList.add("editentity" + infoGroupEntity.getInfoGroupNumber().toLowerCase() + "_" + index);
            hiddenFieldList.add("lineap" + infoGroupEntity.getInfoGroupNumber().toLowerCase() + "_" + index);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // loadEntity also runs from afterCreateNewData, so values and runtime controls are loaded
        // on both paths.
        this.loadEntity();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initFieldView();
    }

    /**
     * 初始化字段显示
     */
    private void initFieldView() {

        // The approval flag is read from the parent view's data. If that entity type has no
        // "showapprove" property, visibility is left as it is.
        IDataModel model = this.getDynView().getParentView().getModel();
        if (!model.getDataEntity().getDynamicObjectType().getProperties().containsKey("showapprove")) {
            return;
        }
        boolean showapprove = model.getDataEntity().getBoolean("showapprove");
        InfoGroupEntity infoGroupEntity = JSONObject.parseObject(this.getView().getFormShowParameter().getCustomParam("param").toString(), InfoGroupEntity.class);

        List<String> indexList = this.getIndexList();
        List<String> nonApproveFieldList = new ArrayList<>();
        indexList.forEach(index -> {
            infoGroupEntity.getInfoGroupFieldList().forEach(infoGroupField -> {
                if (!infoGroupField.isFieldApprove()) {
                    nonApproveFieldList.add("fieldboard" + infoGroupField.getFieldId() + index);
                }
            });
        });
        // Here a false "showapprove" shows the boards of fields not marked for approval and
        // re-applies certificate-type visibility. A true value hides those boards.
        if (!showapprove) {
            this.getView().setVisible(Boolean.TRUE, nonApproveFieldList.toArray(new String[0]));
            this.dealCertField();

        } else {
            this.getView().setVisible(Boolean.FALSE, nonApproveFieldList.toArray(new String[0]));
        }
    }

    /**
     * @return 入职办理视图
     */
    @Override
    protected IFormView getDynView() {
        // The parent form owns the entry collections and the "showapprove" flag, so it serves as
        // the dynamic view for the base class.
        return this.getView().getParentView();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Action ids of the form "editentity"+number+"_"+index come back here. A null return
        // writes nothing and ends the callback.
        if (actionId.startsWith("editentity")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (Objects.isNull(returnData)) {
                return;
            }
            String[] s = actionId.split("_");
            // Dropping the 10 characters of "editentity" leaves the group number. For example,
            // "editentityabc_2" gives group "abc" and record 2, so group numbers must not contain
            // "_".
            String infoGroupNumber = s[0].substring(10);
            InfoGroupConfigEntity infoGroupConfigEntity = this.getInfoGroupConfigData();
            List<String> fieldIdList = new ArrayList<>();

            // findFirst().get() throws if no configured group has that number.
            InfoGroupEntity infoGroupEntity = infoGroupConfigEntity.getInfoGroupEntityList().stream().filter(infoGroup -> infoGroupNumber.equalsIgnoreCase(infoGroup.getInfoGroupNumber())).findFirst().get();
            fieldIdList.addAll(infoGroupEntity.getInfoGroupFieldList().stream().map(field -> String.valueOf(field.getFieldId())).collect(Collectors.toList()));
            Map<String, Object> returnObj = (Map<String, Object>) returnData;
            // The return map carries "dyn", the edited record, and "attach", a map of attachment
            // lists.
            DynamicObject dynamicObject = (DynamicObject) returnObj.get("dyn");

            // When the saved education record is flagged as highest degree, the flag is first
            // cleared on every parent entry row. The edited row then gets its own values written
            // back below.
            if (infoGroupNumber.equalsIgnoreCase(InfoGroupEnum.EDUCATIONAL_EXPERIENCE.getNumber())
                    && dynamicObject.getDataEntityType().getProperties().containsKey("field" + EDU_IS_HIGHEST_DEGREE)
                    && dynamicObject.getBoolean("field" + EDU_IS_HIGHEST_DEGREE)) {
                DynamicObjectCollection dynamicObjectCollection = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupNumber);
                dynamicObjectCollection.forEach(dy -> {
                    dy.set("entryfield" + EDU_IS_HIGHEST_DEGREE, Boolean.FALSE);
                });
            }

            // The same clearing rule applies to the major certificate flag of the certificate
            // group.
            if (infoGroupNumber.equalsIgnoreCase(InfoGroupEnum.CERTIFICATE_INFO.getNumber())
                    && dynamicObject.getDataEntityType().getProperties().containsKey("field" + ISMAJOR_CERT)
                    && dynamicObject.getBoolean("field" + ISMAJOR_CERT)) {
                DynamicObjectCollection dynamicObjectCollection = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupNumber);
                dynamicObjectCollection.forEach(dy -> {
                    dy.set("entryfield" + ISMAJOR_CERT, Boolean.FALSE);
                });
            }

            // index is the row position in the parent collection "entryap"+number. It must be in
            // range, or the get(index) calls throw.
            int index = Integer.parseInt(s[1]);
            Map<String, List<Map<String, Object>>> attachMap = (Map<String, List<Map<String, Object>>>) returnObj.get("attach");
            logger.info("MultipleInfoGroupPlugin attach json : {}", SerializationUtils.toJsonString(returnObj.get("attach")));
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            // Each property of the returned record is copied onto the parent entry row at that
            // position.
            properties.forEach(propertie -> setParentViewValue(propertie, infoGroupNumber, index, dynamicObject, fieldIdList));

            if (!properties.get(0).getName().equals("textfield")) {
                setParentViewValue(properties.get(0), infoGroupNumber, index, dynamicObject, fieldIdList);
            }
            // The candidate and onboard ids come from the grandparent form's data entity.
            Long candidateId = this.getView().getParentView().getParentView().getModel().getDataEntity().getLong("onboard.candidate.id");
            List<String> visibleFiledList = this.getVisibleFiledList();
            // entryid is read after the write-back, so it holds the value copied from the returned
            // record's "id" property. That value keys the attachment cache.
            long entryid = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupNumber).get(index).getLong("entryid");

            this.cacheAttach(this.getView().getParentView(), attachMap, entryid, infoGroupEntity);

            // The group's whole entry collection is then saved for the candidate, limited to the
            // visible field list.
            ISyncCollectToHcf iSyncCollectToHcf = ServiceFactory.getService(ISyncCollectToHcf.class);
            iSyncCollectToHcf.saveMultiEntityByInfoGroup(infoGroupEntity, this.getView().getParentView(), candidateId, visibleFiledList);

            //如果是教育经历,重新排序
            if (infoGroupNumber.equalsIgnoreCase(InfoGroupEnum.EDUCATIONAL_EXPERIENCE.getNumber())) {
                DynamicObjectCollection dynamicObjectCollection = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupNumber);
                List<DynamicObject> collect = null;
                if (!HRObjectUtils.isEmpty(this.getView().getParentView().getModel().getProperty("entryfield" + EDU_STARTTIME))) {
                    collect = dynamicObjectCollection.stream().filter(dy -> !HRObjectUtils.isEmpty(dy.getDate("entryfield" + EDU_STARTTIME)))
                            .sorted(Comparator.comparing(dy -> dy.getDate("entryfield" + EDU_STARTTIME), Comparator.reverseOrder()))
                            .collect(Collectors.toList());
                    dynamicObjectCollection.removeAll(collect);
                    dynamicObjectCollection.addAll(collect);
                }
                if (!HRObjectUtils.isEmpty(this.getView().getParentView().getModel().getProperty("entryfield" + EDU_ENDTIME))) {
                    collect = (collect != null && !collect.isEmpty()) ? collect : dynamicObjectCollection;
                    collect = collect.stream().filter(dy -> !HRObjectUtils.isEmpty(dy.getDate("entryfield" + EDU_ENDTIME)))
                            .sorted(Comparator.comparing(dy -> dy.getDate("entryfield" + EDU_ENDTIME), Comparator.reverseOrder()))
                            .collect(Collectors.toList());
                    dynamicObjectCollection.removeAll(collect);
                    dynamicObjectCollection.addAll(collect);
                }
            }

            //如果为主证件,则同步主证件信息
            if (infoGroupNumber.equalsIgnoreCase(InfoGroupEnum.CERTIFICATE_INFO.getNumber())
                    && dynamicObject.getDataEntityType().getProperties().containsKey("field" + ISMAJOR_CERT)
                    && dynamicObject.getBoolean("field" + ISMAJOR_CERT)) {
                Long onboardId = this.getView().getParentView().getParentView().getModel().getDataEntity().getLong("onboard.id");
                ICollectService iCollectService = ServiceFactory.getService(ICollectService.class);
                iCollectService.syncMajorCertInfo(candidateId, onboardId);
            }
            //保存后立即同步提交进度
            ICollectService iCollectService = ServiceFactory.getService(ICollectService.class);
            iCollectService.syncSubmitPro(this.getView().getParentView().getParentView().getModel().getDataEntity().getLong("onboard.id"));
            //更新信息分组状态
            ICollectGroupStatusService iCollectGroupStatusService = ServiceFactory.getService(ICollectGroupStatusService.class);
            iCollectGroupStatusService.completeCollectGroup(Collections.singletonList(infoGroupEntity.getInfoGroupId()),
                    this.getView().getParentView().getParentView().getModel().getDataEntity().getLong("id"));
            this.getView().getParentView().updateView();
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    @Override
    protected void getCertVisibleField(List<String> result) {
        // For each record, adds the "field"+id+index keys of certificate fields that the record's
        // certificate type does not show. Types without their own entry fall back to the "9999"
        // list, and a missing list hides every configured field. The loop returns at the first
        // record lacking the property or a type, so later records are skipped.
        List<String> indexList = this.getIndexList();
        Map<String, List<String>> infoGroupConfigFieldCertMap = (Map<String, List<String>>) JSON.parseObject(this.getPageCache().get("certConfigMap"), Map.class);

        Collection<List<String>> values = infoGroupConfigFieldCertMap.values();
        for (String s : indexList) {
            if (HRObjectUtils.isEmpty(this.getModel().getProperty("fieldcerttype" + s)) || HRObjectUtils.isEmpty(this.getModel().getValue("fieldcerttype" + s))) {
                return;
            }
            List<String> allFieldList = new ArrayList<>();
            values.forEach(allFieldList::addAll);

            String fieldCertType = this.getModel().getValue("fieldcerttype" + s).toString();
            List<String> showFiledList = infoGroupConfigFieldCertMap.getOrDefault(fieldCertType, infoGroupConfigFieldCertMap.get("9999"));
            if (CollectionUtils.isEmpty(showFiledList)) {
                showFiledList = new ArrayList<>();
            }
            // removeAll drops every occurrence. For example, with {"1":[a,b], "2":[b]} and type 2
            // on record 0, [a,b,b] minus [b] leaves [a], giving "a0".
            allFieldList.removeAll(showFiledList);
            if (!CollectionUtils.isEmpty(allFieldList)) {
                result.addAll(allFieldList.stream().map(field -> field + s).collect(Collectors.toList()));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Runs only for a callback id beginning "delentity" answered "yes". Cutting the 9
        // characters of "delentity" gives the group number, and the part after "_" gives the row
        // position; for example, "delentityabc_1" means group abc, row 1.
        if (messageBoxClosedEvent.getCallBackId().startsWith("delentity") && "yes".equalsIgnoreCase(messageBoxClosedEvent.getResultValue())) {
            String[] s = messageBoxClosedEvent.getCallBackId().split("_");
            String infoGroupNumber = s[0].substring(9);
            int index = Integer.parseInt(s[1]);
            // The entryid is read before the row is removed, because afterwards that position
            // holds the next row. It is needed to drop the removed row's cached attachments.
            Long removeId = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupNumber).get(index).getLong("entryid");
            this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupNumber).remove(index);
            Long candidateId = this.getView().getParentView().getParentView().getModel().getDataEntity().getLong("onboard.candidate.id");
            InfoGroupEntity infoGroupEntity = this.getInfoGroupConfigData().getInfoGroupEntityList().stream().filter(
                    infoGroup -> infoGroup.getInfoGroupNumber().equalsIgnoreCase(infoGroupNumber))
                    .findFirst().get();

            List<InfoGroupAttachEntity> cacheAttachList = JSONArray.parseArray(this.getView().getParentView().getPageCache().get("cacheAttach"), InfoGroupAttachEntity.class);
            this.cacheAttachAfterDel(cacheAttachList, infoGroupNumber, infoGroupEntity, removeId);

            // After removal the remaining rows are saved as the group's full set. The group status
            // and submission progress are recomputed, and the parent view is refreshed and sent.
            List<String> visibleFiledList = this.getVisibleFiledList();
            ISyncCollectToHcf iSyncCollectToHcf = ServiceFactory.getService(ISyncCollectToHcf.class);
            iSyncCollectToHcf.saveMultiEntityByInfoGroup(infoGroupEntity, this.getView().getParentView(), candidateId, visibleFiledList);
            ICollectService iCollectService = ServiceFactory.getService(ICollectService.class);
            iCollectService.syncInfoGroupStatus(infoGroupEntity, candidateId, this.getView().getParentView().getParentView().getModel().getDataEntity().getLong("id"));
            iCollectService.syncSubmitPro(this.getView().getParentView().getParentView().getModel().getDataEntity().getLong("onboard.id"));
            this.getView().getParentView().updateView();
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    private void cacheAttachAfterDel(List<InfoGroupAttachEntity> cacheAttachList, String infoGroupNumber, InfoGroupEntity infoGroupEntity, Long removeId) {
        // Rewrites the parent's "cacheAttach" without the removed row's files. For each field of
        // type 2 in the group, the key "field"+fieldId+"_"+removeId is dropped, e.g. field 7 and
        // entry 900 remove "field7_900". With no cached list, or no type-2 fields, the cache is
        // left untouched.
        if (CollectionUtils.isEmpty(cacheAttachList)) {
            return;
        }
        Map<String, List<Map<String, Object>>> attachMap = new HashMap<>();
        cacheAttachList.forEach(cacheAtt -> {
            attachMap.put(cacheAtt.getKey(), cacheAtt.getAttachments());
        });

        List<Long> attachFieldList = infoGroupEntity.getInfoGroupFieldList().stream().filter(field -> 2 == field.getFieldType())
                .map(InfoGroupEntity.InfoGroupField::getFieldId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(attachFieldList)) {
            return;
        }
        attachFieldList.forEach(fieldId -> {
            attachMap.remove("field" + fieldId + "_" + removeId);
        });
        List<InfoGroupAttachEntity> cacheAttachListTemp = Lists.newArrayListWithCapacity(3);
        for (Map.Entry<String, List<Map<String, Object>>> stringObjectEntry : attachMap.entrySet()) {
            cacheAttachListTemp.add(new InfoGroupAttachEntity(stringObjectEntry.getKey(), stringObjectEntry.getValue()));
        }
        this.getView().getParentView().getPageCache().put("cacheAttach", SerializationUtils.toJsonString(cacheAttachListTemp));
    }

    /**
     * @param propertie 属性
     * @param infoGroupNumber 信息组编号
     * @param index 字段索引
     * @param dynamicObject 动态实体
     *                      设置入职办理视图的值
     */
    private void setParentViewValue(IDataEntityProperty propertie, String infoGroupNumber, int index,
                                    DynamicObject dynamicObject, List<String> fieldIdList) {
        // Maps one property of the edited record onto the parent entry row at index. "id" becomes
        // the row's entryid. "fieldcerttype" fills both the certificate entry field and the
        // CERT_TYPE id, and is also set back into this form's combo for that record.
        if (propertie.getName().equals("id")) {
            this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupNumber).get(index).set("entryid", dynamicObject.get(propertie.getName()));
            return;
        }
        if ("fieldcerttype".equals(propertie.getName())) {
            this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupNumber).get(index).set("entryfieldcert", dynamicObject.get(propertie.getName()));
            this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupNumber).get(index).set("entryfield" + CERT_TYPE + "_id", dynamicObject.getLong(propertie.getName()));
            this.getView().getModel().setValue("fieldcerttype" + index, dynamicObject.getString(propertie.getName()));

            return;
        }
        // Skips _id companions, the raw CERT_TYPE field and names shorter than 24 characters.
        // Every other name is "field" followed by 19 id characters, taken by substring(5, 24), and
        // that id must belong to this group's fields.
        if (propertie.getName().endsWith("_id") || propertie.getName().equals("field" + CERT_TYPE) || propertie.getName().length() < 24) {
            return;
        }
        String idStr = propertie.getName().substring(5, 24);

        // Basedata values are written by id: to the parent model at index, and to both the entry
        // field and its _id companion. When both the value and the id are null, only the model
        // value is cleared. Pictures and other fields copy the raw value to "entry"+name, with a
        // null value clearing it.
        if (propertie instanceof BasedataProp) {
            if (!fieldIdList.contains(idStr)) {
                return;
            }

            if (Objects.isNull(dynamicObject.get(propertie.getName())) && Objects.isNull(dynamicObject.get(propertie.getName() + "_id"))) {
                this.getView().getParentView().getModel().setValue("entryfield" + idStr, null, index);
                return;
            }
            this.getView().getParentView().getModel().setValue("entryfield" + idStr, dynamicObject.get(propertie.getName() + "_id"), index);
            this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupNumber).get(index).set("entryfield" + idStr + "_id", dynamicObject.get(propertie.getName() + "_id"));
            this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupNumber).get(index).set("entryfield" + idStr, dynamicObject.get(propertie.getName() + "_id"));
        } else if (propertie instanceof PictureProp) {
            if (!fieldIdList.contains(idStr)) {
                return;
            }
            this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupNumber).get(index).set("entry" + propertie.getName(), dynamicObject.get(propertie.getName()));
        } else {
            if (!fieldIdList.contains(idStr)) {
                return;
            }

            if (Objects.isNull(dynamicObject.get(propertie.getName()))) {
                this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupNumber).get(index).set("entry" + propertie.getName(), null);
                return;
            }
            this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupNumber).get(index).set("entry" + propertie.getName(), dynamicObject.get(propertie.getName()));

        }
    }

    /**
     * 设置可见字段
     */
    @Override
    protected void setVisibleFiled() {
        // Both lists are cleared first because every handler only adds to them.
        super.setVisibleFiled();
        hiddenFieldList.clear();
        disableFieldList.clear();
        InfoGroupEntity infoGroupEntity = JSONObject.parseObject(this.getView().getFormShowParameter().getCustomParam("param").toString(), InfoGroupEntity.class);
        List<String> indexList = this.getIndexList();
        // Without a grandparent form, no handler runs and nothing is hidden or disabled.
        if (HRObjectUtils.isEmpty(this.getView().getParentView().getParentView())) {
            return;
        }
        // The grandparent's entity id selects the handler. A submission page is treated as the
        // finished page when isCanOperate is true for the onboard record, or when the grandparent
        // is in view status. It is then handled by collectManageFinView, which also hides the row
        // buttons.
        String pageId = this.getView().getParentView().getParentView().getEntityId();
        boolean isEnroll = IOnbrdBillDomainService.getInstance().isCanOperate(this.getView().getParentView().getParentView().getModel().getDataEntity().getLong("onboard.id"));
        //如果入职办理已完成，禁止办理时处理人操作
        if ((isEnroll || OperationStatus.VIEW.equals(this.getView().getParentView().getParentView().getFormShowParameter().getStatus()))
                && "hom_collectmanagesub".equals(pageId)) {
            pageId = "hom_collectmanagefin";
        }
        // Any other page falls back to defaultShowView, which adds keys only when isApprove is
        // true.
        Map<String, BiConsumer<InfoGroupEntity, List<String>>> map = Maps.newHashMapWithExpectedSize(3);
        map.put("hom_collectmanagesub", this::collectManageSubView);
        map.put("hom_collectmanagefin", this::collectManageFinView);
        map.put("hom_collectapproveing", this::collectApprovingView);
        map.put("hom_collectapprovepass", this::collectApprovePassView);
        map.put("hom_collectapprovereject", this::collectApproveRejectView);
        map.put("hom_collectapprovefail", this::collectApproveFailView);
        map.put("hom_collectapproveremit", this::collectApproveRemitView);
        map.getOrDefault(pageId, this::defaultShowView).accept(infoGroupEntity, indexList);
        this.getView().setVisible(Boolean.FALSE, hiddenFieldList.toArray(new String[0]));
        this.getView().setEnable(Boolean.FALSE, disableFieldList.toArray(new String[0]));
    }

    /**
     * @param infoGroupEntity 信息分组
     * @param indexList 字段索引
     *                      入职办理失败界面，信息分组可查、不可改
     */
    private void collectApproveFailView(InfoGroupEntity infoGroupEntity, List<String> indexList) {
        // Hides the add button and every approveoff toggle, hides approveon only for fields not
        // marked for approval, disables every field, and hides the edit, delete and divider
        // controls of each record.
        String key = infoGroupEntity.getInfoGroupNumber().toLowerCase();
        //隐藏新增按钮
        hiddenFieldList.add("addentity" + key);
        indexList.forEach(index -> {
            infoGroupEntity.getInfoGroupFieldList().forEach(infoGroupField -> {
                hiddenFieldList.add("approveoff" + infoGroupField.getFieldId() + index);
                if (!infoGroupField.isFieldApprove()) {
                    hiddenFieldList.add("approveon" + infoGroupField.getFieldId() + index);
                }
                disableFieldList.add("field" + infoGroupField.getFieldId() + index);
            });
        });
        this.hiddenButton(infoGroupEntity, indexList);
    }

    /**
     * @param infoGroupEntity 信息分组
     * @param indexList 字段索引
     *                      入职办理已通知，信息分组可查、不可改
     */
    private void collectApproveRemitView(InfoGroupEntity infoGroupEntity, List<String> indexList) {
        // Hides the add button, both approval toggles and every record's buttons, and disables all
        // fields.
        String key = infoGroupEntity.getInfoGroupNumber().toLowerCase();
        //隐藏新增按钮
        hiddenFieldList.add("addentity" + key);
        indexList.forEach(index -> {
            infoGroupEntity.getInfoGroupFieldList().forEach(infoGroupField -> {
                hiddenFieldList.add("approveoff" + infoGroupField.getFieldId() + index);
                hiddenFieldList.add("approveon" + infoGroupField.getFieldId() + index);
                disableFieldList.add("field" + infoGroupField.getFieldId() + index);
            });
        });
        this.hiddenButton(infoGroupEntity, indexList);
    }

    /**
     * @param infoGroupEntity 信息分组
     * @param indexList 字段索引
     *                      信息审核驳回，信息分组可查、不可改
     */
    private void collectApproveRejectView(InfoGroupEntity infoGroupEntity, List<String> indexList) {
        // Unlike the failed and passed views, the edit, delete and divider controls stay visible
        // here. Only the add button and both approval toggles are hidden, and the fields are
        // disabled.
        String key = infoGroupEntity.getInfoGroupNumber().toLowerCase();
        //隐藏新增按钮
        hiddenFieldList.add("addentity" + key);
        indexList.forEach(index -> {
            infoGroupEntity.getInfoGroupFieldList().forEach(infoGroupField -> {
                hiddenFieldList.add("approveoff" + infoGroupField.getFieldId() + index);
                hiddenFieldList.add("approveon" + infoGroupField.getFieldId() + index);
                disableFieldList.add("field" + infoGroupField.getFieldId() + index);
            });
        });
    }

    /**
     * @param infoGroupEntity 信息分组
     * @param indexList 字段索引
     *                      信息审核通过，信息分组可查、不可改
     */
    private void collectApprovePassView(InfoGroupEntity infoGroupEntity, List<String> indexList) {
        // Same as the failed view: approveon stays visible only for fields marked for approval,
        // and the row buttons are hidden.
        String key = infoGroupEntity.getInfoGroupNumber().toLowerCase();
        //隐藏新增按钮
        hiddenFieldList.add("addentity" + key);
        indexList.forEach(index -> {
            infoGroupEntity.getInfoGroupFieldList().forEach(infoGroupField -> {
                hiddenFieldList.add("approveoff" + infoGroupField.getFieldId() + index);
                disableFieldList.add("field" + infoGroupField.getFieldId() + index);
                if (!infoGroupField.isFieldApprove()) {
                    hiddenFieldList.add("approveon" + infoGroupField.getFieldId() + index);
                }
            });
        });
        this.hiddenButton(infoGroupEntity, indexList);
    }

    /**
     * @param infoGroupEntity 信息分组
     * @param indexList 字段索引
     *                      入职办理完成界面，信息分组可查、不可改
     */
    private void collectManageFinView(InfoGroupEntity infoGroupEntity, List<String> indexList) {
        // Fully read-only: both toggles and all row buttons are hidden, and all fields are
        // disabled.
        String key = infoGroupEntity.getInfoGroupNumber().toLowerCase();
        //隐藏新增按钮
        hiddenFieldList.add("addentity" + key);
        indexList.forEach(index -> {
            infoGroupEntity.getInfoGroupFieldList().forEach(infoGroupField -> {
                hiddenFieldList.add("approveoff" + infoGroupField.getFieldId() + index);
                hiddenFieldList.add("approveon" + infoGroupField.getFieldId() + index);
                disableFieldList.add("field" + infoGroupField.getFieldId() + index);
            });
        });
        this.hiddenButton(infoGroupEntity, indexList);
    }

    /**
     * @param infoGroupEntity 信息分组
     * @param indexList 字段索引
     *                      提交入职办理界面，信息分组可查、不可改
     */
    private void collectManageSubView(InfoGroupEntity infoGroupEntity, List<String> indexList) {
        // Row edit and delete buttons stay visible here. The add button and both toggles are
        // hidden, and the fields are disabled.
        String key = infoGroupEntity.getInfoGroupNumber().toLowerCase();
        //隐藏新增按钮
        hiddenFieldList.add("addentity" + key);
        // 不显示审批
        indexList.forEach(index -> {
            infoGroupEntity.getInfoGroupFieldList().forEach(infoGroupField -> {
                hiddenFieldList.add("approveoff" + infoGroupField.getFieldId() + index);
                hiddenFieldList.add("approveon" + infoGroupField.getFieldId() + index);
                disableFieldList.add("field" + infoGroupField.getFieldId() + index);
            });
        });
    }

    /**
     * @param infoGroupEntity 信息分组
     * @param indexList 字段索引
     *                      信息审核中，信息分组可查、不可改
     */
    private void collectApprovingView(InfoGroupEntity infoGroupEntity, List<String> indexList) {
        // Hides the add button and the row buttons, hides approveoff everywhere and approveon for
        // fields not marked for approval, and disables all fields. The row button keys are added
        // here and again through hiddenButton.
        String key = infoGroupEntity.getInfoGroupNumber().toLowerCase();
        //隐藏新增按钮
        hiddenFieldList.add("addentity" + key);
        //隐藏编辑及删除按钮
        indexList.forEach(index -> {
            hiddenFieldList.add("editentity" + key + "_" + index);
            hiddenFieldList.add("delentity" + key + "_" + index);
            hiddenFieldList.add("lineap" + key + "_" + index);
            infoGroupEntity.getInfoGroupFieldList().forEach(infoGroupField -> {
                hiddenFieldList.add("approveoff" + infoGroupField.getFieldId() + index);
                if (!infoGroupField.isFieldApprove()) {
                    hiddenFieldList.add("approveon" + infoGroupField.getFieldId() + index);
                }
                disableFieldList.add("field" + infoGroupField.getFieldId() + index);
            });
        });
        this.hiddenButton(infoGroupEntity, indexList);
    }

    /**
     * @param infoGroupEntity 信息分组
     * @param indexList 字段索引
     *                      默认界面，信息审核中才禁止，隐藏操作按钮，不可编辑
     */
    private void defaultShowView(InfoGroupEntity infoGroupEntity, List<String> indexList) {
        // Only when isApprove is true does this hide the add button, row buttons and both toggles
        // and disable all fields. Otherwise it adds no keys.
        boolean approve = this.isApprove();
        String key = infoGroupEntity.getInfoGroupNumber().toLowerCase();
        if (approve) {
            //隐藏新增按钮
            hiddenFieldList.add("addentity" + key);
            //隐藏编辑及删除按钮
            indexList.forEach(index -> {
                hiddenFieldList.add("editentity" + key + "_" + index);
                hiddenFieldList.add("delentity" + key + "_" + index);
                hiddenFieldList.add("lineap" + key + "_" + index);
                infoGroupEntity.getInfoGroupFieldList().forEach(infoGroupField -> {
                    hiddenFieldList.add("approveoff" + infoGroupField.getFieldId() + index);
                    hiddenFieldList.add("approveon" + infoGroupField.getFieldId() + index);
                    disableFieldList.add("field" + infoGroupField.getFieldId() + index);
                });
            });
        }
    }

    /**
     * 处理证件信息分组，根据证件类型展示及隐藏时，对字段及字段标签进行操作
     */
    @Override
    protected void dealCertField() {
        // 获取当前所有索引
        List<String> indexList = this.getIndexList();
        // For each record, the boards of every configured certificate field are queued for hiding.
        // The boards of the fields configured for the record's type, or the "9999" list, are
        // queued for showing. Hiding is applied first, so shown keys win.
        Map<String, List<String>> infoGroupConfigFieldCertMap = (Map<String, List<String>>) JSON.parseObject(this.getPageCache().get("certConfigMap"), Map.class);

        Collection<List<String>> values = infoGroupConfigFieldCertMap.values();
        List<String> longList = Lists.newArrayListWithExpectedSize(10);
        List<String> showList = Lists.newArrayListWithExpectedSize(10);
        for (String s : indexList) {
            for (List<String> value : values) {
                for (String s1 : value) {
                    longList.add(s1.replace("field", "fieldboard") + s);
                }
            }
            // A record without a certificate type keeps all its certificate boards hidden.
            DynamicObject dataEntity = this.getModel().getDataEntity();
            //获取证件类型
            String fieldCertType = dataEntity.getString("fieldcerttype" + s);
            if (HRStringUtils.isEmpty(fieldCertType)) {
                continue;
            }
            List<String> longs = infoGroupConfigFieldCertMap.getOrDefault(fieldCertType, infoGroupConfigFieldCertMap.get("9999"));
            if (CollectionUtils.isEmpty(longs)) {
                continue;
            }
            for (String value : longs) {
                showList.add(value.replace("field", "fieldboard") + s);
            }

            // A permanent certificate takes the expiration date board out of the shown list, so
            // that board stays hidden.
            DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
            if (properties.containsKey("field" + CERT_ISPERMANENT + s) && dataEntity.getBoolean("field" + CERT_ISPERMANENT + s)) {
                showList.remove("fieldboard" + CERT_EXPIRATIONDATE + s);
            }
            // Certificate types with an entry in CERTIFICATE_ID_IMAGE_MAP get that entry's face
            // and reverse URLs applied to the record's image fields.
            CertificateField certificateField = (CertificateField) CertificateFieldUtils.CERTIFICATE_ID_IMAGE_MAP.get(fieldCertType);
            if (HRObjectUtils.isEmpty(certificateField)) {
                continue;
            }
            this.showDiffBackImg("field" + FACEIMAGE_ID + s, certificateField.getFaceUrl());
            this.showDiffBackImg("field" + REVERSEIMAGE_ID + s, certificateField.getReverseUrl());

        }

        this.getView().setVisible(Boolean.FALSE, longList.toArray(new String[0]));
        if (!CollectionUtils.isEmpty(showList)) {

            this.getView().setVisible(Boolean.TRUE, showList.toArray(new String[0]));
        }
    }

    /**
     * 处理教育经历信息分组，当学校选择其他院校时，展示字段其他院校
     */
    @Override
    protected void dealEduInfoGroup() {
        // The other-school board is hidden for every record. It is shown only where a school is
        // selected whose id equals OTHER_SCHOOL_ID; records without the school property or a value
        // are skipped.
        List<String> indexList = this.getIndexList();
        List<String> longList = Lists.newArrayListWithExpectedSize(10);
        List<String> showList = Lists.newArrayListWithExpectedSize(10);
        for (String s : indexList) {
            longList.add("fieldboard" + OTHER_SCHOOL + s);
            if (HRObjectUtils.isEmpty(this.getModel().getDataEntity().getDynamicObjectType().getProperties().get("field" + EDU_SCHOOLNAME + s))) {
                continue;
            }
            if (HRObjectUtils.isEmpty(this.getModel().getValue("field" + EDU_SCHOOLNAME + s))) {
                continue;
            }
            Long eduSchoolNameId = this.getModel().getDataEntity().getLong("field" + EDU_SCHOOLNAME + s + ".id");
            // A zero id is rejected before the comparison with OTHER_SCHOOL_ID.
            if (eduSchoolNameId == 0 || !OTHER_SCHOOL_ID.equals(eduSchoolNameId)) {
                continue;
            }
            showList.add("fieldboard" + OTHER_SCHOOL + s);
        }
        this.getView().setVisible(Boolean.FALSE, longList.toArray(new String[0]));
        if (!CollectionUtils.isEmpty(showList)) {

            this.getView().setVisible(Boolean.TRUE, showList.toArray(new String[0]));
        }
    }

    /**
     * 处理学历，学历属于配置的较低学历时，学校置为其他院校并隐藏相关教育字段
     */
    @Override
    protected void dealEduLevel() {

        // Every record's EDU_FIELD_SET boards are shown by default. For records with both
        // education and school set, the education number is converted to an id and checked against
        // the "lower_edu_id" config set.
        List<String> indexList = this.getIndexList();
        List<String> hiddenList = Lists.newArrayListWithExpectedSize(10);
        List<String> showList = Lists.newArrayListWithExpectedSize(10);
        for (String s : indexList) {
            //保底可见字段 默认所有字段都可见
            List<String> fieldList = EDU_FIELD_SET.stream().map(field -> "fieldboard" + field + s).collect(Collectors.toList());
            showList.addAll(fieldList);
            if (HRObjectUtils.isEmpty(this.getModel().getDataEntity().getDynamicObjectType().getProperties().get("field" + EDUCATIONID + s))) {
                continue;
            }
            if (HRObjectUtils.isEmpty(this.getModel().getValue("field" + EDUCATIONID + s))) {
                continue;
            }
            if (HRObjectUtils.isEmpty(this.getModel().getDataEntity().getDynamicObjectType().getProperties().get("field" + EDU_SCHOOLNAME + s))) {
                continue;
            }
            if (HRObjectUtils.isEmpty(this.getModel().getValue("field" + EDU_SCHOOLNAME + s))) {
                continue;
            }

            String educationNumber = this.getModel().getDataEntity().getString("field" + EDUCATIONID + s + ".number");
            IEduPageService service = new EduPageServiceImpl();
            String educationId = service.educationNumberToId(educationNumber);
            Set<String> configSet = ServiceFactory.getService(IHomConfigDomainService.class).getConfigSet(this.getView(), "lower_edu_id", "lower_edu_id");
            // A lower education sets the school to OTHER_SCHOOL_ID and hides the education boards.
            // Otherwise the school is cleared. Hiding is applied after showing, so the hidden keys
            // win for those records.
            if (configSet.contains(educationId)) {
                this.getModel().setValue("field" + EDU_SCHOOLNAME + s, OTHER_SCHOOL_ID);
                hiddenList.addAll(fieldList);
                continue;
            }
            this.getModel().setValue("field" + EDU_SCHOOLNAME + s, null);
        }
        this.getView().setVisible(Boolean.TRUE, showList.toArray(new String[0]));
        this.getView().setVisible(Boolean.FALSE, hiddenList.toArray(new String[0]));
    }

    @Override
    protected void dealLanguageInfoGroup() {
        // Same pattern as dealEduInfoGroup for language certificates. The other-certificate board
        // is hidden for every record and shown only where the certificate's _id equals
        // OTHER_LANGCERT_ID.
        List<String> indexList = this.getIndexList();
        List<String> longList = Lists.newArrayListWithExpectedSize(10);
        List<String> showList = Lists.newArrayListWithExpectedSize(10);
        for (String s : indexList) {
            longList.add("fieldboard" + LANG_OTHER_CERT + s);
            if (HRObjectUtils.isEmpty(this.getModel().getDataEntity().getDynamicObjectType().getProperties().get("field" + LANG_CERT + s))) {
                continue;
            }
            if (HRObjectUtils.isEmpty(this.getModel().getValue("field" + LANG_CERT + s))) {
                continue;
            }
            long langCertId = this.getModel().getDataEntity().getLong("field" + LANG_CERT + s + "_id");
            if (!OTHER_LANGCERT_ID.equals(langCertId)) {
                continue;
            }
            showList.add("fieldboard" + LANG_OTHER_CERT + s);
        }
        this.getView().setVisible(Boolean.FALSE, longList.toArray(new String[0]));
        if (!CollectionUtils.isEmpty(showList)) {
            this.getView().setVisible(Boolean.TRUE, showList.toArray(new String[0]));
        }
    }
}
