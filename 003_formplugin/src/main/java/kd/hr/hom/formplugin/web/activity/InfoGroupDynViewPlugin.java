/*
 * Builds its entity type at runtime from the collection scheme returned by getInfoGroupConfigData.
 * Single-row groups add top-level properties "field"+id. Multi-row groups add an entry, "entryap"
 * plus the lowercased group number, holding an entryid column and "entryfield"+id columns.
 * afterCreateNewData loads the candidate's archive data inside beginInit/endInit. afterBindData
 * then opens one embedded multi-row page per multi-row group, passing that group's entry
 * collection. onGetControl supplies buttons and base controls for the dynamic keys. closedCallBack
 * appends a row returned by an add page, saves it, marks the group complete and reopens the
 * group's page. The page cache holds the attachment list and each embedded page's id.
 */
package kd.hr.hom.formplugin.web.activity;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.collect.DynamicFiledViewServiceFactory;
import kd.hr.hom.business.domain.service.collect.ICollectGroupStatusService;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.business.domain.service.collect.ISyncCollectFromHcf;
import kd.hr.hom.business.domain.service.collect.ISyncCollectToHcf;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.sdk.hr.hom.common.InfoGroupEntity;
import kd.sdk.hr.hom.common.InfoGroupEntity.InfoGroupField;

/**
 * 信息采集动态页面（hom_infogroupdynview、hom_infogroupdynviewapp），嵌在采集单页面中：按采集方案生成各信息组的字段。
 * 单行信息组的字段在本页填写（savesingle 保存到档案）；多行信息组的行放在单据体 entryap+编码 中，由多行页面
 * （hom_infogroupmultiple）展示、修改，新增行经新增页面（addentity+编码）返回后保存到档案。
 */
public class InfoGroupDynViewPlugin extends AbstractCollectDynViewPlugin {

    private static final String MULTIPLE_PAGE = "hom_infogroupmultiple";

    private static final String ENTRY_PREFIX = "entryap";

    private static final String ADD_ENTITY = "addentity";

    /**
     * Column holding the archive row id: the hcf row id in loadRows, or the id returned by the
     * save in closedCallBack.
     */
    private static final String ENTRY_ID = "entryid";

    /** 按钮标识前缀 -> 按钮的操作 */
    private static final Map<String, String> BUTTON_OPERATIONS = new HashMap<>(4);

    static {
        BUTTON_OPERATIONS.put("savesingle", "savesingle");
        BUTTON_OPERATIONS.put("editsingle", "editsingle");
        // cancelsingle gets a button with an empty operation key, so only the click listener
        // reacts to it.
        BUTTON_OPERATIONS.put("cancelsingle", "");
        BUTTON_OPERATIONS.put(ADD_ENTITY, "addcollectdata");
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType newMainType;
        try {
            // Properties are added to a clone, so the original entity type is never changed.
            newMainType = (MainEntityType) e.getOriginalEntityType().clone();
        } catch (CloneNotSupportedException exp) {
            // A clone failure is wrapped in a KDException whose code is this class name.
            throw new KDException(exp, new ErrorCode("InfoGroupDynViewPlugin", exp.getMessage()));
        }
        ICollectService collectService = ServiceFactory.getService(ICollectService.class);
        for (InfoGroupEntity infoGroupEntity : getInfoGroupConfigData().getInfoGroupEntityList()) {
            // Each single-row field is registered on the main type with prefix "field". Its source
            // object is an empty object of the field's page entity type.
            if (!infoGroupEntity.isMultipleEntity()) {
                infoGroupEntity.getInfoGroupFieldList().forEach(field -> collectService.registerDynamicProps("field",
                    newMainType, field, newSourceObject(field), ""));
                continue;
            }
            EntryType rowType = new EntryType(entryKey(infoGroupEntity));
            // The LongProp service adds the entryid column before the group's own entryfield
            // columns.
            DynamicFiledViewServiceFactory.getDynamicFiledViewService("LongProp")
                .registerDynamicProps(rowType, ENTRY_ID, null, ENTRY_ID, new InfoGroupField());
            infoGroupEntity.getInfoGroupFieldList().forEach(field -> collectService.registerDynamicProps("entryfield",
                rowType, field, newSourceObject(field), ""));
            EntryProp entryProp = new EntryProp();
            entryProp.setName(entryKey(infoGroupEntity));
            entryProp.setItemType(rowType);
            // The entry property takes the same name as its row type, so
            // getEntryEntity(entryKey(...)) finds it.
            newMainType.registerSimpleProperty(entryProp);
        }
        e.setNewEntityType(newMainType);
    }

    /**
     * 读入候选人已有的档案数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The attachment cache is reset to an empty JSON array each time new data is created.
        getPageCache().put("cacheAttach", "[]");
        InfoGroupConfigEntity infoGroupConfig = getInfoGroupConfigData();
        // Requires the parent collection bill view; the candidate id comes from its
        // onboard.candidate.id.
        long candidateId = getView().getParentView().getModel().getDataEntity().getLong("onboard.candidate.id");
        // Archive values load while model events are suppressed. setDataChanged(false) after
        // endInit keeps them from counting as user edits.
        getModel().beginInit();
        for (InfoGroupEntity infoGroupEntity : infoGroupConfig.getInfoGroupEntityList()) {
            if (infoGroupEntity.isMultipleEntity()) {
                loadRows(infoGroupEntity, candidateId);
            } else {
                ServiceFactory.getService(ISyncCollectFromHcf.class).getCollectFromHcfByInfoGroup(getView(),
                    infoGroupConfig, infoGroupEntity.getInfoGroupNumber());
            }
        }
        getModel().endInit();
        getModel().setDataChanged(false);
    }

    /**
     * 多行信息组的行交由多行页面展示
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        InfoGroupConfigEntity infoGroupConfig = getInfoGroupConfigData();
        // Each multi-row group gets its embedded page once the data is bound.
        infoGroupConfig.getInfoGroupEntityList().stream().filter(InfoGroupEntity::isMultipleEntity)
            .forEach(infoGroupEntity -> showMultiplePage(infoGroupConfig, infoGroupEntity));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        for (Map.Entry<String, String> button : BUTTON_OPERATIONS.entrySet()) {
            // No prefix in the map starts another, so HashMap iteration order cannot change which
            // button is built.
            if (key.startsWith(button.getKey())) {
                Button control = new Button();
                control.setKey(key);
                control.setView(getView());
                control.setOperationKey(button.getValue());
                control.addClickListener(this);
                e.setControl(control);
                return;
            }
        }
        if (key.length() != 24 || !key.startsWith("field")) {
            return;
        }
        for (InfoGroupEntity infoGroupEntity : getInfoGroupConfigData().getInfoGroupEntityList()) {
            for (InfoGroupField field : infoGroupEntity.getInfoGroupFieldList()) {
                // Only fields of single-row groups get base controls here; multi-row fields are
                // shown by the embedded page.
                if (!infoGroupEntity.isMultipleEntity() && key.equals("field" + field.getFieldId())) {
                    setBaseControl(e, field);
                    return;
                }
            }
        }
    }

    /**
     * 新增页面返回的行加入单据体并保存到档案
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only add-page callbacks that return a Map are handled, so a cancelled add does nothing.
        if (!e.getActionId().startsWith(ADD_ENTITY) || !(e.getReturnData() instanceof Map)) {
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        DynamicObject data = (DynamicObject) returnData.get("dyn");
        // The group number is the action id's suffix, e.g. "addentityEDU01" gives "EDU01". It is
        // matched case-insensitively, and get() throws NoSuchElementException when no group
        // matches.
        String infoGroupNumber = e.getActionId().substring(ADD_ENTITY.length());
        InfoGroupConfigEntity infoGroupConfig = getInfoGroupConfigData();
        InfoGroupEntity infoGroupEntity = infoGroupConfig.getInfoGroupEntityList().stream()
            .filter(infoGroup -> infoGroup.getInfoGroupNumber().equalsIgnoreCase(infoGroupNumber)).findFirst().get();
        DynamicObject row = getModel().getEntryEntity(entryKey(infoGroupEntity)).addNew();
        for (InfoGroupField field : infoGroupEntity.getInfoGroupFieldList()) {
            String fieldKey = "field" + field.getFieldId();
            // The RSM_PTDATA field copies its start and end sub-values. Other fields are copied
            // only when the returned object has that property.
            if (InfoGroupFieldConstants.RSM_PTDATA.equals(field.getFieldId())) {
                row.set("entry" + fieldKey + "_ptstartdate", data.get(fieldKey + "_ptstartdate"));
                row.set("entry" + fieldKey + "_ptendingdate", data.get(fieldKey + "_ptendingdate"));
            } else if (data.getDataEntityType().getProperties().containsKey(fieldKey)) {
                row.set("entry" + fieldKey, data.get(fieldKey));
            }
        }
        // Attachments returned by the add page are cached for this group.
        cacheAttach(getView(), (Map<String, List<Map<String, Object>>>) returnData.get("attach"), -1L,
            infoGroupEntity);
        IFormView collectView = getView().getParentView();
        DynamicObject collect = collectView.getModel().getDataEntity();
        // The save returns the new archive row id. Storing it in entryid ties the entry row to
        // that archive record.
        long addId = ServiceFactory.getService(ISyncCollectToHcf.class).saveMultiEntityByInfoGroup(infoGroupEntity,
            getView(), collect.getLong("onboard.candidate.id"), getVisibleFiledList());
        row.set(ENTRY_ID, addId);
        // The group is marked complete on this collection bill before the onboarding bill's submit
        // state is synced.
        ServiceFactory.getService(ICollectGroupStatusService.class).completeCollectGroup(
            Collections.singletonList(infoGroupEntity.getInfoGroupId()), collect.getLong("id"));
        ServiceFactory.getService(ICollectService.class).syncSubmitPro(collect.getLong("onboard.id"));
        // The page is reopened so the new row appears.
        showMultiplePage(infoGroupConfig, infoGroupEntity);
    }

    private void loadRows(InfoGroupEntity infoGroupEntity, long candidateId) {
        // Uses the first field page key that starts with hcf_, excluding hcf_educertificate. If
        // there is none, no rows are loaded for the group.
        String pageKey = infoGroupEntity.getInfoGroupFieldList().stream().map(InfoGroupField::getPageKey)
            .filter(key -> key.startsWith("hcf_") && !"hcf_educertificate".equals(key)).findFirst().orElse(null);
        if (pageKey == null) {
            return;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity(entryKey(infoGroupEntity));
        // Each archive row becomes one entry row. RSM_PTDATA reads ptstartdate and ptendingdate.
        // Other fields are filled only when they belong to the chosen page and the row has that
        // property.
        for (DynamicObject hcfRow : IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, pageKey)) {
            DynamicObject row = rows.addNew();
            row.set(ENTRY_ID, hcfRow.getLong("id"));
            for (InfoGroupField field : infoGroupEntity.getInfoGroupFieldList()) {
                if (InfoGroupFieldConstants.RSM_PTDATA.equals(field.getFieldId())) {
                    row.set("entryfield" + field.getFieldId() + "_ptstartdate", hcfRow.get("ptstartdate"));
                    row.set("entryfield" + field.getFieldId() + "_ptendingdate", hcfRow.get("ptendingdate"));
                } else if (pageKey.equals(field.getPageKey()) && hcfRow.containsProperty(field.getFieldKey())) {
                    row.set("entryfield" + field.getFieldId(), hcfRow.get(field.getFieldKey()));
                }
            }
        }
    }

    private void showMultiplePage(InfoGroupConfigEntity infoGroupConfig, InfoGroupEntity infoGroupEntity) {
        String pageKey = MULTIPLE_PAGE + infoGroupEntity.getInfoGroupNumber();
        // Closes this group's previously shown page, found by its cached page id, so the container
        // holds one page per group.
        IFormView shown = getView().getView(getPageCache().get(pageKey));
        if (shown != null) {
            shown.close();
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(MULTIPLE_PAGE);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("infogroupdata" + infoGroupEntity.getInfoGroupNumber());
        formShowParameter.setStatus(getView().getFormShowParameter().getStatus());
        formShowParameter.setCustomParam("param", infoGroupEntity);
        formShowParameter.setCustomParam("config", infoGroupConfig);
        // The group's entry collection is handed to the multi-row page as its data.
        formShowParameter.setCustomParam("data", getModel().getEntryEntity(entryKey(infoGroupEntity)));
        formShowParameter.setCustomParam("image", new HashMap<String, Object>());
        formShowParameter.setCustomParam("status", getView().getFormShowParameter().getCustomParam("status"));
        formShowParameter.setCustomParam("approve", getView().getFormShowParameter().getCustomParam("approve"));
        getView().showForm(formShowParameter);
        // The page id is cached after showForm, so the next call can close this page.
        getPageCache().put(pageKey, formShowParameter.getPageId());
    }

    private static DynamicObject newSourceObject(InfoGroupField field) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(field.getPageKey()));
    }

    private static String entryKey(InfoGroupEntity infoGroupEntity) {
        // Lowercases the group number, e.g. "EDU01" gives "entryapedu01". This is why
        // closedCallBack matches group numbers ignoring case.
        return ENTRY_PREFIX + infoGroupEntity.getInfoGroupNumber().toLowerCase();
    }
}
