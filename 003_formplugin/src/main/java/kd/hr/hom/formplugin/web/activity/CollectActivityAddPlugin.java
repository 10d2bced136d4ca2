/*
 * Drives a popup that adds or edits one record of a configurable information group, with its
 * fields built at runtime from the group definition passed in the form's custom parameters.
 * getEntityType adds a dynamic property for each group field, loadCustomControlMetas and loadMetas
 * build the matching panel layout, and beforeBindData or afterCreateNewData append the runtime
 * controls and fill the model from the "data" parameter, cached images and the grandparent view's
 * "cacheAttach" entry. The page cache is shared state: "infoGroupEntity" feeds onGetControl,
 * "changeFieldList" drives the unsaved-changes prompt, and per-field keys hold attachment lists
 * that save reads back. On save, beforeClick checks permission, required input, field rules, the
 * all-empty case and certificate rules in that order, then returns the model, images and
 * attachments to the parent view.
 */
package kd.hr.hom.formplugin.web.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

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
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.collect.DynamicFiledViewServiceFactory;
import kd.hr.hom.business.domain.service.collect.ICollectFieldVerifyService;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.business.domain.service.collect.ICollectValidateService;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.hr.hom.common.entity.DynViewParamEntity;
import kd.hr.hom.common.entity.ImageCacheEntity;
import kd.hr.hom.common.entity.InfoGroupAttachEntity;
import kd.hr.hom.common.entity.InfoGroupCertEntity;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.hr.hom.common.enums.InfoGroupCertTypeEnum;
import kd.hr.hom.common.enums.InfoGroupEnum;
import kd.hr.hom.common.util.FlexBuildUtils;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.hr.hom.formplugin.common.CustomStyleUtils;
import kd.hr.hom.formplugin.common.OcrToBusinessUtils;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * Also acts as an upload listener, so uploads into the OCR-capable image controls land in
 * afterUpload.
 */
public class CollectActivityAddPlugin extends AbstractCollectDynViewPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(CollectActivityAddPlugin.class);

    /**
     * Result that checkCertValidate returns for any group other than certificate information; it
     * is passed on to certNumberValidate like any other result.
     */
    private static final int CERT_VALIDATE = 0;

    /**
     * Key of the label that shows the OCR hint text built in afterBindData.
     */
    private static final String ORC_TIPS = "orctips";

    /**
     * Key of the panel around the OCR hint; beforeBindData hides it, and afterBindData shows it
     * again only when at least one field supports OCR.
     */
    private static final String ORC_TIPSFLEX = "orctipsflex";

    @Override
    public void beforeBindData(EventObject e) {
        // Runs the base binding first; the rest of this method needs the "param" custom parameter
        // and returns early without it.
        super.beforeBindData(e);
        // Hides the OCR hint panel and one fixed field board before anything is bound.
        this.getView().setVisible(false, ORC_TIPSFLEX, "fieldboard1249297648691749889");
        if (HRObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("param"))) {
            return;
        }

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        JSONObject param =
            (JSONObject)formShowParameter.getCustomParam("param");
        JSONObject config =
            (JSONObject)formShowParameter.getCustomParam("config");
        String status = (String)formShowParameter.getCustomParam("status");

        InfoGroupEntity infoGroupEntity =
            TypeUtils.castToJavaBean(param, InfoGroupEntity.class);
        InfoGroupConfigEntity infoGroupConfigEntity =
            TypeUtils.castToJavaBean(config, InfoGroupConfigEntity.class);

        // 设置动态视图参数
        DynViewParamEntity dynViewParamEntity = new DynViewParamEntity.Builder()
            .setDataView(true)
            .setApprove(isApprove()).setStatus(status)
            .build();
        // The panel layout is rebuilt from the same group metadata used by loadCustomControlMetas,
        // so the runtime controls match the client layout under "infogroupdata".
        FlexPanelAp flexPanelAp =
            loadMetas(infoGroupEntity, infoGroupConfigEntity, dynViewParamEntity);
        Container fldPanel = (Container)this.getView().getControl("infogroupdata");
        // Appends the runtime children to the existing container, and createControlIndex registers
        // them so later getControl calls by field key, such as the image lookup below, can find
        // them.
        fldPanel.getItems().addAll(((Container)flexPanelAp.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(fldPanel.getItems());

        // pageCache信息设置
        IPageCache pageCache = this.getPageCache();
        // onGetControl reads this entry back; if it is missing, onGetControl returns early and no
        // field control or add button is supplied.
        pageCache.put("infoGroupEntity", JSONObject.toJSONString(infoGroupEntity));

        cacheCertConfig();
        // Certificate types configured for this group; the list is reordered below and its first
        // element becomes the default type in add mode.
        List<InfoGroupCertEntity> infoGroupCertEntityList = infoGroupConfigEntity.getInfoGroupCertEntityList();

        // 证件类型编码到其排序优先级的映射
        String certSortInfoStr = "{\"1010\":1,\"1060\":2,\"1070\":3,\"1050\":4,\"1020\":5}";
        // fastjson parses the small numbers here as Integer, so the map values can be unboxed by
        // comparingInt.
        Map<String, Integer> certSortRuleMap = JSONObject.parseObject(certSortInfoStr, Map.class);
        // 根据证件类型排序规则 给证件类型数据排序
        infoGroupCertEntityList = infoGroupCertEntityList.stream()
            .sorted(Comparator.comparingInt(
                cert -> certSortRuleMap.getOrDefault(cert.getCertTypeNumber(), Integer.MAX_VALUE)))
            .collect(Collectors.toList());

        // A "data" parameter means an existing row is being edited; its keys are the parent's
        // entry field keys.
        if (!Objects.isNull(formShowParameter.getCustomParam("data"))) {
            JSONObject data =
                (JSONObject)formShowParameter.getCustomParam("data");
            DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();

            // 从这里开始设置单据体的数据，先找第一个值，然后设置全部数据，再重设第一个值
            Map.Entry<String, Object> firstValue = null;
            for (Map.Entry<String, Object> stringObjectEntry : data.entrySet()) {
                if (HRObjectUtils.isEmpty(firstValue)) {
                    firstValue = stringObjectEntry;
                }
                setModelValue(stringObjectEntry, properties);
            }
            if (!HRObjectUtils.isEmpty(firstValue)) {
                assert firstValue != null;
                setModelValue(firstValue, properties);
            }

            // For certificate records the candidate's base information fills name, gender,
            // nationality, birthday and ethnicity, but only where those fields are still empty
            // after the row data was applied.
            if (InfoGroupEnum.CERTIFICATE_INFO.getNumber().equalsIgnoreCase(infoGroupEntity.getInfoGroupNumber())) {
                // The candidate id must be passed as a Long custom parameter; the cast fails on
                // any other type.
                Long candidateId = (Long)formShowParameter.getCustomParam("candidateId");
                DynamicObject canBaseInfo =
                    IHomToHcfAppService.getInstance().getSingleRowEntity(candidateId, "hcf_canbaseinfo");
                setValueByCandidateBaseInfo(canBaseInfo);
            }

        } else {
            // Add mode: a new bank-card record gets one preset value, passed through setModelValue
            // so it follows the same entry-key to field-key mapping as edited data.
            if (InfoGroupEnum.BANK_INFO.getNumber().equalsIgnoreCase(infoGroupEntity.getInfoGroupNumber())) {
                DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
                // 从这里开始设置单据体的数据
                Map<String, Object> map = new HashMap<>();

                // 新增银行卡信息时设置默认值
                map.put("entryfield1383497238491310083", "1010");

                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    setModelValue(entry, properties);
                }
            }

            // Non-certificate groups in add mode stop here, so the image and attachment restoring
            // below runs only for edited rows and new certificate records.
            if (!InfoGroupEnum.CERTIFICATE_INFO.getNumber().equalsIgnoreCase(infoGroupEntity.getInfoGroupNumber())) {
                return;
            }

            Long candidateId = (Long)formShowParameter.getCustomParam("candidateId");
            DynamicObject canBaseInfo =
                IHomToHcfAppService.getInstance().getSingleRowEntity(candidateId, "hcf_canbaseinfo");
            setValueByCandidateBaseInfo(canBaseInfo);

            // 默认选中排序后的第一个证件类型，无配置时默认为身份证
            if (CollectionUtils.isEmpty(infoGroupCertEntityList)) {
                getModel().setValue("fieldcerttype", InfoGroupCertTypeEnum.IDCARD.getId());
                getModel().setValue("field" + InfoGroupFieldConstants.CERT_TYPE,
                    InfoGroupCertTypeEnum.IDCARD.getId());
            } else {
                getModel().setValue("fieldcerttype", infoGroupCertEntityList.get(0).getCertTypeNumber());
                getModel().setValue("field" + InfoGroupFieldConstants.CERT_TYPE,
                    infoGroupCertEntityList.get(0).getCertTypeNumber());
            }
        }

        // 回显影像
        JSONArray imageJsonObject = (JSONArray)formShowParameter.getCustomParam("image");
        if (!HRObjectUtils.isEmpty(imageJsonObject)) {
            pageCache.put("imageCache", JSON.toJSONString(imageJsonObject));
            for (Object o : imageJsonObject) {
                JSONArray objects = (JSONArray)o;
                String fieldKey = objects.get(0).toString();
                JSONArray urls = (JSONArray)objects.get(1);
                // The control must already be indexed by createControlIndex above, otherwise
                // getControl returns nothing for the field key.
                ImageList control = (ImageList)this.getControl(fieldKey);
                control.setImageUrls(((String[])(urls.toArray(new String[0]))));
            }
        }

        // cacheAttach解析成map.key field{#enTryId}
        IFormView homValueView = getView().getParentView().getParentView();
        String cacheAttachStr = homValueView.getPageCache().get("cacheAttach");
        if (HRStringUtils.isEmpty(cacheAttachStr)) {
            return;
        }
        // A new record has no id, and -1 is used as the suffix to match its attachment keys
        // instead.
        Long entryId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("id"));
        List<InfoGroupAttachEntity> cacheAttach = JSONArray.parseArray(cacheAttachStr, InfoGroupAttachEntity.class);
        // Keeps only cached attachment entries whose key ends with this record's id;
        // Collectors.toMap throws IllegalStateException if two kept entries share a key.
        Map<String, List<Map<String, Object>>> cacheAttachMap =
            cacheAttach.stream().filter(attach -> attach.getKey().endsWith(String.valueOf(entryId == null ? -1L : entryId))).collect(Collectors.toMap(InfoGroupAttachEntity::getKey,
                InfoGroupAttachEntity::getAttachments));

        if (cacheAttachMap.isEmpty()) {
            return;
        }

        // 设置附件控件
        for (Map.Entry<String, List<Map<String, Object>>> stringListEntry : cacheAttachMap.entrySet()) {
            // The first 24 characters of the cache key are the control key: "field" plus a
            // 19-digit field id, for example "field1249297648691749896", is exactly 24 characters.
            AttachmentPanel attachmentEdit = (AttachmentPanel)this.getView().getControl(stringListEntry.getKey().substring(0, 24));
            if (HRObjectUtils.isEmpty(attachmentEdit)) {
                continue;
            }

            // The attachment list is pushed to the client as the control's value, cached under the
            // control key, where save's attachment check looks for it, and bound into the model by
            // the collect service.
            IClientViewProxy proxy = attachmentEdit.getView().getService(IClientViewProxy.class);
            proxy.setFieldProperty(attachmentEdit.getKey(), "v", stringListEntry.getValue());
            getView().getPageCache().put(attachmentEdit.getKey(), SerializationUtils.toJsonString(stringListEntry.getValue()));
            ServiceFactory.getService(ICollectService.class).dynEntityBindAttach(stringListEntry.getValue(), attachmentEdit.getKey(), getView());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("fieldcerttype".equals(key)) {
            // The change set's first entry carries the combo's new value, which is copied into the
            // dynamic certificate-type field.
            getModel().setValue("field" + InfoGroupFieldConstants.CERT_TYPE, e.getChangeSet()[0].getNewValue());
        } else if (("field" + InfoGroupFieldConstants.CERT_ISPERMANENT).equals(key)) {
            // The expiration date field and its board are shown only while the record is not
            // marked permanent.
            this.getView().setVisible(!this.getModel().getDataEntity().getBoolean("field" + InfoGroupFieldConstants.CERT_ISPERMANENT), "field" + InfoGroupFieldConstants.CERT_EXPIRATIONDATE, "fieldboard" + InfoGroupFieldConstants.CERT_EXPIRATIONDATE);
            // 如果为永久有效，就清空到期日期
            if (getModel().getDataEntity().getBoolean("field" + InfoGroupFieldConstants.CERT_ISPERMANENT)
                && getModel().getDataEntity().containsProperty("field" + InfoGroupFieldConstants.CERT_EXPIRATIONDATE)) {
                getModel().setValue("field" + InfoGroupFieldConstants.CERT_EXPIRATIONDATE, null);
            }
        }
    }

    /**
     * 设置控件的值
     * 
     * @param stringObjectEntry
     *            控件的名称和值
     * @param properties
     *            控件的属性
     */
    private void setModelValue(Map.Entry<String, Object> stringObjectEntry,
        DataEntityPropertyCollection properties) {
        // Maps a parent entry key to this form's property key, for example
        // "entryfield1383497238491310083" to "field1383497238491310083" and "entryfieldcert" to
        // "fieldcerttype"; keys with no matching property are ignored.
        String key = stringObjectEntry.getKey();
        String targetKey = key.replace("entryfield", "field");
        targetKey = "fieldcert".equals(targetKey) ? "fieldcerttype" : targetKey;
        if (properties.containsKey(targetKey)) {
            IDataEntityProperty iDataEntityProperty = (IDataEntityProperty)properties.get(targetKey);

            // The certificate-type and id values are written straight onto the data entity; any
            // other key not starting with "entryfield" is dropped.
            if ("entryfieldcert".equals(key) || "id".equals(key)) {
                getModel().getDataEntity().set(targetKey, stringObjectEntry.getValue());
                return;
            } else if (!key.startsWith("entryfield")) {
                return;
            }

            // Multi-basedata values arrive as a JSON array of objects carrying "fbasedataid_id"; a
            // null or empty array clears the field.
            if (iDataEntityProperty instanceof MulBasedataProp) {
                Object value = stringObjectEntry.getValue();
                if (HRObjectUtils.isEmpty(value)) {
                    getModel().setValue(targetKey, null);
                    return;
                }
                JSONArray jsonArray = (JSONArray)value;
                if (jsonArray.isEmpty()) {
                    getModel().setValue(targetKey, null);
                    return;
                }

                if (!key.startsWith("entryfield") || Objects.isNull(stringObjectEntry.getValue())
                    || "0".equals(stringObjectEntry.getValue().toString())) {
                    return;
                }

                MulBasedataDynamicObjectCollection basedataList = new MulBasedataDynamicObjectCollection();
                // Each id is loaded from the basedata cache of the property's base entity, and the
                // loaded objects are added to one collection that is set in a single call.
                for (Object o : jsonArray) {
                    JSONObject jsonObject = (JSONObject)o;
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
                            jsonObject.getLong("fbasedataid_id"),
                            ((MulBasedataProp)iDataEntityProperty).getBaseEntityId());
                    basedataList.add(dynamicObject);
                }
                // 动态对象集合目前会转换成json格式 所以这里需要先将json数组转换为动态对象集合
                getModel().setValue(targetKey, basedataList);
            } else if (iDataEntityProperty instanceof BasedataProp) {
                getModel().setValue(targetKey, stringObjectEntry.getValue());
                if (!key.startsWith("entryfield") || Objects.isNull(stringObjectEntry.getValue())
                    || "0".equals(stringObjectEntry.getValue().toString())) {
                    return;
                }
                this.getModel().getDataEntity().set(targetKey + "_id", stringObjectEntry.getValue());
            } else if (iDataEntityProperty instanceof AttachmentProp) {
                // Attachment values are JSON objects with "fbasedataid_id"; only those ids are
                // stored, as an array, and an empty array leaves the field untouched.
                JSONArray value = (JSONArray)stringObjectEntry.getValue();
                // 通过附件元数据信息设置附件
                if (value.size() == 0) {
                    return;
                }
                this.getModel().getDataEntity().set(targetKey, value.stream().map(v -> ((JSONObject)v).getLong("fbasedataid_id")).toArray());
            } else if (iDataEntityProperty instanceof DateProp) {
                try {
                    // Empty dates are skipped; a string that HRDateTimeUtils cannot parse is
                    // logged and the field keeps its current value.
                    if (!HRObjectUtils.isEmpty(stringObjectEntry.getValue())) {
                        Date date = HRDateTimeUtils.parseDate(stringObjectEntry.getValue().toString());
                        getModel().getDataEntity().set(targetKey, date);
                    }
                } catch (ParseException parseException) {
                    logger.error("时间解析错误", parseException);
                }
            } else {
                // Any other property type takes the raw value as is, provided the key is an entry
                // field key and the value is not null.
                if (!key.startsWith("entryfield") || Objects.isNull(stringObjectEntry.getValue())) {
                    return;
                }
                this.getModel().getDataEntity().set(targetKey, stringObjectEntry.getValue());
            }
        }
    }

    @Override
    public void afterUpload(UploadEvent event) {
        Control source = (Control)event.getSource();
        Object[] urls = event.getUrls();
        switch (source.getKey()) {
            case "field1249297648691749896":
                OcrToBusinessUtils.ocrWithData(urls, "hcf_caneduexp",
                        "OPM-Diploma", this.getView());
                break;
            case "field1249297648691749894":
                OcrToBusinessUtils.ocrWithData(urls, "hcf_caneduexp",
                        "OPM-CertificateOfDegree", this.getView());
                break;
            case "field1371742664319348736":
                OcrToBusinessUtils.ocrWithData(urls, "hcf_canprework",
                        "OPM-CertificateOfResignation", this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent event) {
        // Client callbacks are passed to the shared OCR task runner, tagged with the "PC" client
        // type.
        AbstractCollectDynViewPlugin.executeOCRTask(event, this.getView(), "PC");
    }

    @Override
    public void remove(UploadEvent evt) {
        // For image lists the removed URLs are dropped from the cached image list; for attachment
        // panels the removed attachment's uid is recorded for the parent to act on.
        super.remove(evt);
        // 获取保存到缓存中的影像
        if (evt.getSource() instanceof ImageList) {
            Set<String> fileUrls = Sets.newHashSetWithExpectedSize(1);
            Object[] evtUrls = evt.getUrls();
            for (Object url : evtUrls) {
                // Cached image URLs are stored in full form, so each removed URL is expanded with
                // UrlService before comparing.
                fileUrls.add(UrlService.getImageFullUrl(url.toString()));
            }
            Control source = (Control)evt.getSource();
            List<ImageCacheEntity> imageCacheEntityList = getImageCacheList();
            // The cached entry is found by comparing against a probe built from the control key
            // alone; if none is found the cache is rewritten unchanged.
            ImageCacheEntity imageKey = new ImageCacheEntity(source.getKey(), null);
            if (imageCacheEntityList.contains(imageKey)) {
                imageCacheEntityList.get(imageCacheEntityList.indexOf(imageKey)).getFileUrls().removeAll(fileUrls);
            }
            putImageCache(imageCacheEntityList);
        } else if (evt.getSource() instanceof AttachmentPanel) {
            // The uid set goes to the parent's cache when the parent is the info group dynamic
            // view, and otherwise to the grandparent's cache.
            IPageCache cache = this.getView().getParentView().getPageCache();
            if (!"hom_infogroupdynview".equals(this.getView().getParentView().getEntityId())) {
                cache = this.getView().getParentView().getParentView().getPageCache();
            }
            Object[] attachs = evt.getUrls();
            // Only the first removed item's uid is read; it is added to the set already cached
            // under "removeUid", or to a new set if that entry is empty.
            Map<String, Object> attachment = (Map<String, Object>)attachs[0];
            Object removeUid = attachment.get("uid");
            String removeUidString = cache.get("removeUid");
            Set<String> removeUidSet = new HashSet<>(attachs.length);
            if (!HRStringUtils.isEmpty(removeUidString)) {
                removeUidSet = (Set<String>)SerializationUtils.fromJsonString(removeUidString, Set.class);
            }
            removeUidSet.add(removeUid.toString());
            cache.put("removeUid", SerializationUtils.toJsonString(removeUidSet));
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Works on a clone of the original entity type, so the properties added below do not
        // change the original type object.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("CollectActivityAddPlugin", exp.getMessage()));
        }
        MainEntityType finalNewMainType = newMainType;
        // Group and config data are read through the inherited helpers because this event runs
        // before any field of this plugin is filled.
        InfoGroupEntity infoGroupEntity = getInfoGroupEntityData();
        InfoGroupConfigEntity infoGroupConfigEntity = getInfoGroupConfigData();

        // 当前信息组为证件信息时，添加证件类型的属性
        if (InfoGroupEnum.CERTIFICATE_INFO.getNumber().equalsIgnoreCase(infoGroupEntity.getInfoGroupNumber())) {
            // The certificate-type combo is not stored in the database and starts empty; its items
            // are the configured certificate types, named by type name and valued by type number.
            ComboProp comboProp = new ComboProp();
            comboProp.setName("fieldcerttype");
            comboProp.setDisplayName(ResManager.getLocaleString("证件类型", "CollectActivityAddPlugin_0", "hr-hom-formplugin"));
            comboProp.setDbIgnore(true);
            comboProp.setDefValue("");

            // 设置下拉项
            List<InfoGroupCertEntity> infoGroupCertEntityList = infoGroupConfigEntity.getInfoGroupCertEntityList();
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

        List<InfoGroupEntity.InfoGroupField> infoGroupFieldList = infoGroupEntity.getInfoGroupFieldList();
        // Each group field registers its dynamic properties under the "field" prefix, using a
        // blank data object of the field's page entity type as template.
        infoGroupFieldList.forEach(infoGroupField -> {
            DynamicObject dynamicObject =
                new DynamicObject(MetadataServiceHelper.getDataEntityType(infoGroupField.getPageKey()));
            ServiceFactory.getService(ICollectService.class).registerDynamicProps("field",
                finalNewMainType, infoGroupField, dynamicObject, "");
        });
        // An "id" long property is added for every group, so edited rows can carry their record id
        // through setModelValue.
        DynamicFiledViewServiceFactory.getDynamicFiledViewService("LongProp")
            .registerDynamicProps(finalNewMainType, "id", null, "id", new InfoGroupEntity.InfoGroupField());
        e.setNewEntityType(finalNewMainType);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Supplies controls for dynamically built keys: the group's add button and each
        // "field"+fieldId key, all rebuilt from the cached group entity.
        String key = e.getKey();
        // Before beforeBindData has cached the group entity, no control is supplied and the base
        // result stands.
        if (HRObjectUtils.isEmpty(getPageCache())) {
            return;
        }
        String infoGroupEntityStr = this.getPageCache().get("infoGroupEntity");
        if (StringUtils.isEmpty(infoGroupEntityStr)) {
            return;
        }
        InfoGroupEntity infoGroupEntity = JSON.parseObject(infoGroupEntityStr, InfoGroupEntity.class);
        List<InfoGroupEntity.InfoGroupField> fieldList =
            new ArrayList<>(infoGroupEntity.getInfoGroupFieldList());

        // The add button key is "addentity" plus the group number, compared without case; this
        // plugin is registered as its click listener.
        if (("addentity" + infoGroupEntity.getInfoGroupNumber()).equalsIgnoreCase(key)) {
            Button button = new Button();
            button.setKey("addentity" + infoGroupEntity.getInfoGroupNumber());
            button.setView(getView());
            button.addClickListener(this);
            e.setControl(button);
            return;
        }

        // Field keys map to their field definitions; Collectors.toMap throws IllegalStateException
        // if two fields share a field id.
        Map<String, InfoGroupEntity.InfoGroupField> fieldIdList = fieldList.stream()
            .collect(Collectors.toMap(field -> "field" + field.getFieldId(), obj -> obj));
        if (!fieldIdList.containsKey(key)) {
            return;
        }
        InfoGroupEntity.InfoGroupField infoGroupField = fieldIdList.get(key);
        setBaseControl(e, infoGroupField);
    }

    /**
     * 在创建空白页面信息时，需加载一次flex控件
     * 开窗后重新设置cache
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds the layout from the group and config read through the inherited helpers, appends
        // the runtime controls, then refreshes the model cache.
        super.afterCreateNewData(e);
        InfoGroupConfigEntity infoGroupConfigEntity =
            getInfoGroupConfigData();
        InfoGroupEntity infoGroupEntity = getInfoGroupEntityData();

        // Unlike beforeBindData, no status is passed here, so the view is built with the builder's
        // default status.
        DynViewParamEntity dynViewParamEntity = new DynViewParamEntity.Builder()
                .setDataView(true)
                .setApprove(isApprove()).build();
        FlexPanelAp flexPanelAp =
            loadMetas(infoGroupEntity, infoGroupConfigEntity, dynViewParamEntity);
        Container flexPanel = (Container)this.getView().getControl("infogroupdata");
        flexPanel.getItems().addAll(((Container)flexPanelAp.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(flexPanel.getItems());
        // updateCache is called after the controls are indexed, so the model cache reflects the
        // newly added controls.
        getModel().updateCache();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 给orctips设置info字段的值
        InfoGroupEntity infoGroupEntity =getInfoGroupEntityData();
        // For OCR groups the hint lists the OCR-capable field names, for example fields A and B
        // give "【A】、【B】" in the message; the hint panel is shown only when that list is not empty.
        if (infoGroupEntity.getInfoGroupOcr()) {
            Label orcTips = this.getControl(ORC_TIPS);
            String tips = ResManager.loadKDString(
                    "温馨提示：该信息组支持中国大陆的{0} OCR识别，请先上传对应材料，系统将会自动填充相关内容，仅支持jpg、jpeg、png格式",
                    "CollectActivityAddPlugin_3",
                    "hr-hom-formplugin");
            String str = infoGroupEntity.getInfoGroupFieldList().stream()
                .filter(InfoGroupEntity.InfoGroupField::getFieldOcr)
                .map(infoGroupField -> "【" + infoGroupField.getFieldName() + "】")
                .collect(Collectors.joining("、"));
            if (HRStringUtils.isNotEmpty(str)) {
                this.getView().setVisible(true, ORC_TIPSFLEX);
            }
            orcTips.setText(MessageFormat.format(tips,  str));
        }

        // 添加是否主要证件的处理逻辑 如果是主要证件 就设置为不可修改
        DynamicObject dataEntity = getModel().getDataEntity();
        // A record already marked as the main certificate has that flag locked; both checks need
        // the property to exist on the dynamic type.
        if (dataEntity.getDataEntityType().getProperties().containsKey("field" + InfoGroupFieldConstants.ISMAJOR_CERT)
            && dataEntity.getBoolean("field" + InfoGroupFieldConstants.ISMAJOR_CERT)) {
            this.getView().setEnable(false, "field" + InfoGroupFieldConstants.ISMAJOR_CERT);
        }

        if (dataEntity.getDataEntityType().getProperties().containsKey("field" + InfoGroupFieldConstants.CERT_ISPERMANENT)) {
            this.getView().setVisible(!dataEntity.getBoolean("field" + InfoGroupFieldConstants.CERT_ISPERMANENT), "field" + InfoGroupFieldConstants.CERT_EXPIRATIONDATE, "fieldboard" + InfoGroupFieldConstants.CERT_EXPIRATIONDATE);
        }

        // Resets the changed flag so values set during binding, such as defaults and candidate
        // data, do not count as user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Save and cancel clicks are routed to beforeClick.
        this.addClickListeners("save", "cancel");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Closing is stopped and a confirm is shown when any group field id is listed in the
        // "changeFieldList" cache; other ids in the list are ignored.
        super.beforeClosed(e);
        InfoGroupEntity infoGroup = getInfoGroupEntityData();
        String changeFieldListStr = this.getPageCache().get("changeFieldList");
        if (HRStringUtils.isNotEmpty(changeFieldListStr)) {
            changeFieldList =
                SerializationUtils.fromJsonStringToList(changeFieldListStr, Long.class);
            List<InfoGroupEntity.InfoGroupField> collect = infoGroup.getInfoGroupFieldList()
                .stream().filter(field -> changeFieldList.contains(field.getFieldId()))
                .collect(Collectors.toList());
            if (!collect.isEmpty()) {
                // 阻止窗口关闭
                e.setCancel(true);
                HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("返回编辑", "AbstractCollectDynViewPlugin_9",
                        "hr-hom-formplugin"));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("直接退出", "AbstractCollectDynViewPlugin_10",
                        "hr-hom-formplugin"));
                String msg = String.format(ResManager.loadKDString(
                    "检测到您有更改内容，是否不保存直接退出？%s若不保存，将丢失这些更改。",
                    "AbstractCollectDynViewPlugin_11",
                        "hr-hom-formplugin"),
                    System.lineSeparator());
                String changeDesc = String.format(ResManager.loadKDString("单据头变动字段：%s",
                    "AbstractCollectDynViewPlugin_12", "hr-hom-formplugin"),
                    collect.stream()
                            .map(InfoGroupEntity.InfoGroupField::getFieldName).collect(Collectors.joining("，")));
                // 显示一个提示窗口
                this.getView().showConfirm(msg, changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("changeconfirm", this), btnNameMaps);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Save runs the checks and, if all pass, returns the data to the parent; cancel only asks
        // for confirmation when group fields were changed.
        super.beforeClick(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button)source;
            if ("save".equals(button.getKey())) {
                List<InfoGroupEntity.InfoGroupField> fieldStatusVerifyList = new ArrayList<>();
                Map<InfoGroupEntity.InfoGroupField, String> fieldStatusVerifyDescMap = new HashMap<>();
                InfoGroupEntity infoGroupEntity = getInfoGroupEntityData();
                // 获取因为条件控制隐藏的字段列表
                List<String> visibleFiledList = getVisibleFiledList();
                Map<String, List<Map<String, Object>>> attachMap = new HashMap<>();
                // Stays true only if every checked field is empty; an AtomicBoolean is used
                // because the lambda cannot assign a local variable.
                AtomicBoolean allEmpty = new AtomicBoolean(true);
                infoGroupEntity.getInfoGroupFieldList().forEach(field -> {
                    if (visibleFiledList.contains("field" + field.getFieldId())) {
                        return;
                    }
                    ICollectFieldVerifyService collectService = ServiceFactory.getService(ICollectFieldVerifyService.class);
                    // 判断字段是否填写
                    if (!collectService.fieldIsEmpty(field, getView())) {
                        allEmpty.set(false);
                    }

                    // A field missing required input is recorded and no further checks run for it.
                    if (collectService.fieldVerifyMustInput(field, getView())) {
                        fieldStatusVerifyList.add(field);
                        return;
                    }
                    // A non-empty verification message is stored per field, and the field's
                    // attachment handling is skipped.
                    if (HRStringUtils.isNotEmpty(collectService.fieldVerify(field, getView(),
                            infoGroupEntity.getInfoGroupFieldList()))) {
                        fieldStatusVerifyDescMap.put(field, collectService.fieldVerify(field, getView(),
                                infoGroupEntity.getInfoGroupFieldList()));
                        return;
                    }
                    // 附件字段
                    if (field.getFieldType() == 2) {
                        // An attachment field is included only if its control key has a cached
                        // value other than the text "null"; that value is written when attachments
                        // are bound in beforeBindData.
                        String str = this.getView().getPageCache().get("field" + field.getFieldId());
                        if (HRObjectUtils.isEmpty(str) || "null".equals(str)) {
                            return;
                        }
                        List<Map<String, Object>> attachList = new ArrayList<>();
                        // 根据PageId获取该弹窗的附件缓存
                        String cacheJsonString = getPageCache().get("TampAttCache" + this.getView().getPageId());
                        if (!StringUtils.isNotBlank(cacheJsonString) || StringUtils.isEmpty(cacheJsonString)) {
                            attachMap.put("field" + field.getFieldId(), attachList);
                            return;
                        }
                        // 附件面板字段id为key，附件为value
                        Map<String, Object> attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
                        List<Map<String, Object>> tempAtts = (List<Map<String, Object>>)attachmentInfo.get("field" + field.getFieldId());
                        if (tempAtts != null) {
                            attachList = tempAtts;
                        }
                        attachMap.put("field" + field.getFieldId(), attachList);
                    }
                });

                // 校验父页面的新增（信息组动态页面）或修改权限
                String entityId = this.getView().getParentView().getEntityId();
                String permId = entityId.contains("hom_infogroupdynview") ? "47156aff000000ac" : "4715a0df000000ac";
                boolean result = IOnbrdCommonAppService.getInstance().checkPermission(entityId, permId);
                if (!result) {
                    // The error message names the page by whether the entity id ends in "app", and
                    // names the right by which permission id was checked.
                    String pageName =
                        entityId.endsWith("app")
                            ? ResManager.loadKDString("信息审核-驳回待提交", "CollectActivityAddPlugin_5",
                                "hr-hom-formplugin")
                            : ResManager.loadKDString("信息采集-待提交", "CollectActivityAddPlugin_6",
                                "hr-hom-formplugin");
                    String permName =
                        "47156aff000000ac".equals(permId)
                            ? ResManager.loadKDString("新增", "CollectActivityAddPlugin_7",
                                "hr-hom-formplugin")
                            : ResManager.loadKDString("修改", "CollectActivityAddPlugin_8",
                                "hr-hom-formplugin");
                    this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("无“%1$s”的%2$s权限，请联系管理员",
                            "CollectActivityAddPlugin_9", "hr-hom-formplugin"), pageName, permName));
                    evt.setCancel(true);
                    return;
                }

                // 先判定必填，再判定字段合法性，最后判定是否全部未填写
                if (!CollectionUtils.isEmpty(fieldStatusVerifyList)) {
                    StringBuilder errorMessage = CustomStyleUtils.getErrorMessage(fieldStatusVerifyList, this.getView());
                    this.getView().showTipNotification(errorMessage.toString());
                    evt.setCancel(true);
                    return;
                } else if (!fieldStatusVerifyDescMap.isEmpty()) {
                    fieldStatusVerifyDescMap.forEach((infoGroupField, desc) -> {
                        this.getView().showTipNotification(infoGroupField.getFieldName() + ":" + desc);

                    });
                    evt.setCancel(true);
                    return;
                } else if (allEmpty.get()) {
                    evt.setCancel(true);
                    // When nothing was entered, the user is asked to confirm, and confirmCallBack
                    // closes the popup on "yes" under the "nothingchange" callback id.
                    CustomStyleUtils.nothingInputConfirm(getView(), "",
                        new ConfirmCallBackListener("nothingchange", this), "");
                    return;
                }

                // 证件信息校验
                int certResult = checkCertValidate(infoGroupEntity);

                if (ServiceFactory.getService(ICollectValidateService.class).certNumberValidate(certResult, this.getView(), evt, infoGroupEntity)) {
                    return;
                }

                // 保存，将页面填写的内容以及上传的材料返回父页面
                List<ImageCacheEntity> imageCacheList = getImageCacheList();

                Map<String, Object> data = new HashMap<>();
                data.put("image", imageCacheList);
                // The parent receives the cached images, the full data entity and the attachment
                // lists by field key under the keys "image", "dyn" and "attach".
                data.put("dyn", getModel().getDataEntity(true));
                // 附件字段标识和对应附件列表，交由上级页面处理
                data.put("attach", attachMap);
                logger.info("CollectActivityAddPlugin attach json : {}", SerializationUtils.toJsonString(attachMap));
                // 清空修改的字段
                this.getPageCache().put("changeFieldList", "");
                this.getView().returnDataToParent(data);
            } else if ("cancel".equals(button.getKey())) {
                // 如果单据头内容有改变 问是否退出
                InfoGroupEntity infoGroup = getInfoGroupEntityData();
                // Same change check as beforeClosed, using the "changeconfirm" callback id so
                // confirmCallBack can clear the cache and close on "yes".
                String changeFieldListStr = this.getPageCache().get("changeFieldList");
                if (HRStringUtils.isNotEmpty(changeFieldListStr)) {
                    changeFieldList =
                        SerializationUtils.fromJsonStringToList(changeFieldListStr, Long.class);
                }
                List<InfoGroupEntity.InfoGroupField> collect = infoGroup.getInfoGroupFieldList()
                    .stream().filter(field -> changeFieldList.contains(field.getFieldId()))
                    .collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    // 阻止窗口关闭
                    evt.setCancel(true);
                    HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                        ResManager.loadKDString("返回编辑", "AbstractCollectDynViewPlugin_9",
                            "hr-hom-formplugin"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("直接退出", "AbstractCollectDynViewPlugin_10",
                            "hr-hom-formplugin"));
                    String msg = String.format(ResManager.loadKDString(
                        "检测到您有更改内容，是否不保存直接退出？%s若不保存，将丢失这些更改。",
                        "AbstractCollectDynViewPlugin_11",
                            "hr-hom-formplugin"),
                        System.lineSeparator());
                    String changeDesc = String.format(ResManager.loadKDString("单据头变动字段：%s",
                        "AbstractCollectDynViewPlugin_12", "hr-hom-formplugin"),
                        collect.stream()
                                .map(InfoGroupEntity.InfoGroupField::getFieldName).collect(Collectors.joining("，")));
                    // 显示一个提示窗口
                    this.getView().showConfirm(msg, changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                        new ConfirmCallBackListener("changeconfirm", this), btnNameMaps);

                }
            }
        }
    }

    /**
     * Collects the certificate types and numbers already in the parent's entry for this group and
     * passes them, with this record's original values, to the validation service.
     */
    private int checkCertValidate(InfoGroupEntity infoGroupEntity) {
        if (!InfoGroupEnum.CERTIFICATE_INFO.getNumber().equalsIgnoreCase(infoGroupEntity.getInfoGroupNumber())) {
            return CERT_VALIDATE;
        }
        List<Object> certTypeSet = Lists.newArrayListWithExpectedSize(3);
        List<Object> certValueSet = Lists.newArrayListWithExpectedSize(3);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        IFormView formView = getView().getParentView();
        // When editing, the entry lives two levels up instead of one; the onboarding id is then
        // also read from that view.
        if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("data"))) {
            formView = getView().getParentView().getParentView();
        }
        DynamicObjectCollection dynamicObjectCollection =
                formView.getModel().getDataEntity(true).getDynamicObjectCollection(
                        "entryap" + infoGroupEntity.getInfoGroupNumber().toLowerCase());
        dynamicObjectCollection.forEach(dynamicObject -> {
            certTypeSet.add(dynamicObject.getString("entryfieldcert"));
            certValueSet.add(dynamicObject.getString("entryfield" + InfoGroupFieldConstants.CERT_NUMBER));
        });
        boolean isAdd = true;
        String originCertType = "";
        String originCertValue = "";
        if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("data"))) {
            JSONObject data =
                (JSONObject)formShowParameter.getCustomParam("data");
            originCertType = data.getString("entryfieldcert");
            originCertValue = data.getString("entryfield" + InfoGroupFieldConstants.CERT_NUMBER);
            // An edited record's original type and number are removed once each, so the record is
            // not compared with itself; for example types [A, B] while editing A leave [B].
            certTypeSet.remove(originCertType);
            certValueSet.remove(originCertValue);
            isAdd = false;
        }

        Long onboardId = HRJSONUtils.getLongValOfCustomParam(formView.getFormShowParameter().getCustomParam("onbrdid"));
        return ServiceFactory.getService(ICollectValidateService.class).certValidate(getModel(), getView(), isAdd,
            originCertType, originCertValue, certTypeSet, certValueSet, onboardId);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // Produces the same field panel layout the runtime code adds later and hands its items to
        // the client under the "infogroupdata" id; without "param" nothing is added.
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        // 检查参数是否为空
        if (HRObjectUtils.isEmpty(formShowParameter.getCustomParam("param"))) {
            return;
        }

        InfoGroupEntity infoGroupEntity =
            (InfoGroupEntity)formShowParameter.getCustomParam("param");
        InfoGroupConfigEntity infoGroupConfigEntity =
            (InfoGroupConfigEntity)formShowParameter.getCustomParam("config");

        DynViewParamEntity dynViewParamEntity = new DynViewParamEntity.Builder()
                .setDataView(true)
                .setApprove(isApprove(formShowParameter)).build();
        FlexPanelAp infoGroupFlex = loadMetas(infoGroupEntity, infoGroupConfigEntity,
            dynViewParamEntity);

        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("id", "infogroupdata");
        paramsMap.put("items", infoGroupFlex.createControl().get("items"));
        e.getItems().add(paramsMap);
    }

    @Override
    protected FlexPanelAp loadMetas(InfoGroupEntity infoGroupEntity,
        InfoGroupConfigEntity infoGroupConfigEntity,
        DynViewParamEntity dynViewParamEntity) {
        // The root panel stacks its children in one column that stretches them to full width and
        // does not wrap.
        FlexPanelAp fieldDataFlexAp = FlexBuildUtils.buildFlexPanelAp("infogroupdata");
        fieldDataFlexAp.setAlignItems("stretch");
        fieldDataFlexAp.setDirection("column");
        fieldDataFlexAp.setWrap(false);
        fieldDataFlexAp.setJustifyContent("flex-start");

        // 当前信息组为证件信息时，添加证件类型的属性
        if (InfoGroupEnum.CERTIFICATE_INFO.getNumber().equalsIgnoreCase(infoGroupEntity.getInfoGroupNumber())) {
            FlexPanelAp fieldCertFlexAp = FlexBuildUtils.buildFlexPanelAp("infogroupcertflex");
            fieldDataFlexAp.getItems().add(fieldCertFlexAp);
            fieldCertFlexAp.setGrow(0);
            fieldCertFlexAp.setShrink(0);
            fieldCertFlexAp.setAlignItems("stretch");
            fieldCertFlexAp.setDirection("column");
            fieldCertFlexAp.getStyle().getMargin().setLeft("16px");
            FieldAp fieldAp = buildCertTypeField("fieldcerttype", infoGroupConfigEntity);
            fieldCertFlexAp.getItems().add(fieldAp);
        }

        // 添加开关判断，执行把影像字段提前到前端显示
        if (infoGroupEntity.getInfoGroupOcr()) {
            // OCR groups have their fields sorted by field type in descending order, and the
            // sorted list replaces the list on the passed entity itself.
            List<InfoGroupEntity.InfoGroupField> collect = infoGroupEntity.getInfoGroupFieldList().stream()
                .sorted(Comparator.comparing(InfoGroupEntity.InfoGroupField::getFieldType).reversed())
                .collect(Collectors.toList());
            infoGroupEntity.setInfoGroupFieldList(collect);
        }

        // 按字段类型构建信息组面板
        ServiceFactory.getService(ICollectService.class).buildInfoGroupFlexByFieldType(fieldDataFlexAp, infoGroupEntity, "", dynViewParamEntity);
        return fieldDataFlexAp;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On "yes" to the changed-data prompt, the cached change list is cleared before closing so
        // beforeClosed lets the close through; this path returns without calling the base handler.
        if ("changeconfirm".equals(messageBoxClosedEvent.getCallBackId())
            && "yes".equalsIgnoreCase(messageBoxClosedEvent.getResultValue())) {
            // 清空修改的字段
            this.getView().getPageCache().put("changeFieldList", "");
            getView().close();
            return;
        }
        super.confirmCallBack(messageBoxClosedEvent);
        // The base handler runs first for all other callbacks; a "yes" to the nothing-entered
        // prompt then closes the popup.
        if ("nothingchange".equals(messageBoxClosedEvent.getCallBackId())
            && "yes".equalsIgnoreCase(messageBoxClosedEvent.getResultValue())) {
            this.getView().close();
        }
    }

    /**
     * 获取候选人的基本信息，并且在证件信息中设置默认值
     */
    private void setValueByCandidateBaseInfo(DynamicObject canBaseInfo) {
        // A missing candidate record leaves the form unchanged; otherwise each field is filled
        // only if it is still empty.
        if (Objects.isNull(canBaseInfo)) return;
        // 设置姓名，性别，国籍，出生年月，民族
        HOMObjectUtils.setFieldValueIfEmpty(this.getModel(), "field"+InfoGroupFieldConstants.CERT_NAME, canBaseInfo.get("name"));
        HOMObjectUtils.setFieldValueIfEmpty(this.getModel(), "field"+InfoGroupFieldConstants.CERT_GENDER, canBaseInfo.get("gender"));
        HOMObjectUtils.setFieldValueIfEmpty(this.getModel(), "field"+InfoGroupFieldConstants.CERT_NATIONALITY, canBaseInfo.get("nationality"));
        HOMObjectUtils.setFieldValueIfEmpty(this.getModel(), "field"+InfoGroupFieldConstants.CERT_BIR, canBaseInfo.get("birthday"));
        HOMObjectUtils.setFieldValueIfEmpty(this.getModel(), "field"+InfoGroupFieldConstants.CERT_NATION, canBaseInfo.get("folk"));
    }

}
