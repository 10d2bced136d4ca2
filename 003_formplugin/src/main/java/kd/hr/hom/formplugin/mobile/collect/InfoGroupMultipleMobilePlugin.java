/*
 * Shows a candidate's multi-row records for one information group as a mobile card list, and
 * handles adding, editing and deleting them. When new data is created, it reads the group
 * definition and candidate id from the show parameters and loads the stored rows for each page
 * entity. It fills the entryentity grid and caches a JSON map of card data under "idIndex". After
 * binding, loadMetas turns that map into card panels that replace "flexpanelap2". Clicks on the
 * add bar, edit icons and delete icons open the detail form, or delete after confirmation, and
 * then refresh this view and its parent.
 */
package kd.hr.hom.formplugin.mobile.collect;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.control.HRVectorAp;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.domain.repository.HcfRepository;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.base.IHomConfigDomainService;
import kd.hr.hom.business.domain.service.collect.ICollectGroupStatusService;
import kd.hr.hom.business.domain.service.impl.collect.MultiBaseDataFiledViewServiceImpl;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.hr.hom.common.enums.InfoGroupEnum;
import kd.hr.hom.common.enums.InfoGroupFieldTypeEnum;
import kd.hr.hom.common.enums.InfoGroupStatusEnum;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 多条记录通用表单插件
 */
public class InfoGroupMultipleMobilePlugin extends AbstractMobFormPlugin implements SelectRowsEventListener {

    /**
     * Page entity keys that delete() removes with deleteByIdNoHis instead of deleteById, along
     * with any keys in the "no_his_table" config set. The set is static and mutable, so every
     * instance shares it.
     */
    public static final Set<String> noHisPageList = new HashSet<>(Arrays.asList("hom_onbrdbilltpl", "hom_onbrdbillbase", "hom_onbrdinfo", "hcf_educertificate", "hcf_rsmpatinv"));

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Edit and delete icons are created at runtime with keys such as "vectorapedit_123", so
        // the form has no declared control for them. Supplying a Vector here, with this plugin as
        // its click listener, is what routes their clicks to click().
        if (key.startsWith("vectorap")) {
            Vector control = new Vector();
            control.setKey(key);
            control.addClickListener(this);
            e.setControl(control);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = (FormShowParameter) this.getView().getFormShowParameter();

        // The group arrives as a JSON string and is parsed into InfoGroupEntity. candidateid is
        // later parsed as a long, so a missing or non-numeric value throws.
        String jsonObject = (String) showParameter.getCustomParam("infoGroupEntity");
        Long activityId = (Long) showParameter.getCustomParam("activityId");
        InfoGroupEntity infoGroup = JSONObject.parseObject(jsonObject, InfoGroupEntity.class);
        this.getModel().setValue("texttitle", infoGroup.getInfoGroupName());
        // The title is also kept in the page cache so it can be read again after this event.
        this.getPageCache().put("title", infoGroup.getInfoGroupName());
        String candidateId = (String) showParameter.getCustomParam("candidateid");
        // 字段信息
        List<InfoGroupEntity.InfoGroupField> fieldList = infoGroup.getInfoGroupFieldList();
        // 页面内多条信息展示
        List<InfoGroupEntity.InfoGroupField> infoGroupFields = fieldList.stream().filter(field -> field.getFieldType() == Integer.parseInt(InfoGroupFieldTypeEnum.TEXT.getFieldType())).collect(Collectors.groupingBy(InfoGroupEntity.InfoGroupField::getListShow)).getOrDefault(Boolean.TRUE, Collections.emptyList());
        // 页面分组
        Map<String, List<InfoGroupEntity.InfoGroupField>> entityFieldMap = infoGroupFields.stream().collect(Collectors.groupingBy(InfoGroupEntity.InfoGroupField::getPageKey));
        // 按是否作为标题展示分组
        Map<Boolean, List<InfoGroupEntity.InfoGroupField>> showMap = infoGroupFields.stream().collect(Collectors.groupingBy(InfoGroupEntity.InfoGroupField::getListShowFirst));

        // Address and education-certificate pages are removed before cards are built, so their
        // rows never become cards even when their fields are flagged for list display. delete()
        // still has dedicated branches for both keys.
        entityFieldMap.remove("hcf_canaddress");
        entityFieldMap.remove("hcf_educertificate");
        List<Long> candidate = Collections.singletonList(Long.valueOf(candidateId));
        // Business ids of rows rejected for this group in this activity. Each card whose row id is
        // in this set gets the reject badge.
        Set<Long> rejectIdSet = getRejectId(infoGroup.getInfoGroupId(), activityId);
        Map<String,DynamicObjectCollection> rowsMap=new HashMap<>(2);
        // For each page, the grid is cleared and the "rows" and "idIndex" cache keys are
        // rewritten. With more than one page key, the values left afterwards are those of the last
        // page in the HashMap's iteration order.
        entityFieldMap.forEach((page, fields) -> {
            String selectProper = fieldList.stream().map(InfoGroupEntity.InfoGroupField::getFieldKey).reduce((field1, field2) -> field1 + "," + field2).get();

            // Loads the candidate's existing rows for this page entity. Their count decides which
            // placeholder is shown, what is cached as "rows" and how many cards are built.
            DynamicObjectCollection attachData = IHomToHcfAppService.getInstance().getHisMultiRowEntity(Long.parseLong(candidateId), page);
            if(infoGroup.getInfoGroupNumber().equalsIgnoreCase(InfoGroupEnum.EDUCATIONAL_EXPERIENCE.getNumber())){
            }
            rowsMap.put(page,attachData);
            //把多条带入到single单条页面中
            this.getView().getPageCache().put("infoGroupEntity", SerializationUtils.toJsonString(infoGroup));

            // 记录行数
            this.getView().getPageCache().put("rows", String.valueOf(attachData.size()));
            String delete = this.getPageCache().get("deleteAll");

            // With zero rows, the "nullflex" placeholder is shown and "flexpanelap" is hidden.
            // With one or more rows, it is the other way round.
            Boolean isNull = attachData.size() == 0;
            this.getView().setVisible(isNull, new String[]{"nullflex"});
            this.getView().setVisible(!isNull, new String[]{"flexpanelap"});

            // Refreshes the parent form so it reflects the loaded rows. sendFormAction pushes the
            // parent's queued actions to the client along with this view's response.
            IFormView parentView = this.getView().getParentView();
            if (Objects.nonNull(parentView)) {
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }
            // The grid is cleared first so that reloading does not append duplicates of rows that
            // are already shown.
            DynamicObjectCollection objectCollection = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            objectCollection.clear();
            // Keyed by row index 0 to n-1. After JSON serialisation the keys become strings, which
            // loadMetas appends to control keys such as "flexcontent0".
            Map<Integer, Object> idMap = Maps.newHashMapWithExpectedSize(3);

            for (int i = 0; i < attachData.size(); i++) {
                Map<String, Object> data = new HashMap<>();

                DynamicObject dy = attachData.get(i);
                DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
                // The title comes from the first field flagged listShowFirst. When no field is
                // flagged, the key is empty.
                String titleFieldKey = !showMap.containsKey(Boolean.TRUE) ? "" : showMap.get(Boolean.TRUE).stream().map(InfoGroupEntity.InfoGroupField::getFieldKey).findFirst().orElse("");
                String title = "";
                boolean isLowerEdu = false;
                // Education rows titled by school switch the title to "schoolrecord" when the
                // education id is in the "lower_edu_id" config set, or the school is
                // OTHER_SCHOOL_ID. The first condition also sets isLowerEdu, which removes the
                // major from the remark.
                if ("graduateschool".equals(titleFieldKey)) {
                    String educationId = dy.getString("educationid.id");
                    Long graduateschoolId = dy.getLong("graduateschool.id");
                    // The config set is fetched again for every row that takes this branch.
                    Set<String> configSet = ServiceFactory.getService(IHomConfigDomainService.class).getConfigSet(this.getView(), "lower_edu_id", "lower_edu_id");
                    if (configSet.contains(educationId) || InfoGroupFieldConstants.OTHER_SCHOOL_ID.equals(graduateschoolId)) {
                        titleFieldKey = "schoolrecord";
                    }
                    if (configSet.contains(educationId)) {
                        isLowerEdu = true;
                    }
                }
                boolean finalIsLowerEdu = isLowerEdu;
                // The remark joins the values of all non-title fields with " | ". For example,
                // fields valued "Bachelor" and null give "Bachelor | -", because getValue turns
                // missing values into "-". The result is "" when no such field exists.
                String remarkStr = !showMap.containsKey(Boolean.FALSE) ? "" : showMap.get(Boolean.FALSE).stream().filter(field -> {
                    // 配置的低学历不展示专业
                    if ((finalIsLowerEdu && InfoGroupFieldConstants.MAJOR.equals(field.getFieldId()))) {
                        return false;
                    }
                    return true;
                }).map(field -> getValue(dy, field.getFieldKey())).reduce((v1, v2) -> v1 + " | " + v2).orElse("");
                title = getValue(dy, titleFieldKey);
                DynamicObject dynamicObject = objectCollection.addNew();
                dynamicObject.set("title", title);
                dynamicObject.set("remark", remarkStr);
                // When the row entity has a "boid" property, that value becomes the card and grid
                // id. Otherwise the row's own id is used. The reject flag below always checks the
                // row's own id.
                if (properties.containsKey("boid")) {
                    dynamicObject.set("id", dy.get("boid"));
                    data.put("id", dy.getLong("boid"));

                } else {
                    dynamicObject.set("id", dy.get("id"));
                    data.put("id", dy.getLong("id"));
                }
                data.put("title", getValue(dy, titleFieldKey));
                data.put("remark", remarkStr);
                // "1" marks the card for the reject badge in loadMetas. "0" means no badge.
                data.put("rejectcombo", rejectIdSet.contains(dy.getLong("id")) ? "1" : "0");
                // Certificate type id and number are added only for rows that have a non-empty
                // credentialstype.
                if (properties.containsKey("credentialstype") && !HRObjectUtils.isEmpty(dy.get("credentialstype"))) {
                    data.put("certtype", dy.getLong("credentialstype.id"));
                    data.put("certvalue", dy.getString("number"));
                }
                idMap.put(i, data);
            }
            // Read by loadMetas during afterBindData, which runs after this event. If the group
            // has no list-shown text fields, this line never runs and no cards are built.
            this.getPageCache().put("idIndex", SerializationUtils.toJsonString(idMap));
        });
    }

    /**
     * Builds the "flexpanelap2" container from the cached "idIndex" map, with one card per entry.
     * Each card is a row panel: an 80%-wide column holding the title, an optional reject badge and
     * the remark, followed by a right-aligned icon panel. Control keys use the map index or the
     * record id, so repeated builds produce the same keys.
     */
    private FlexPanelAp loadMetas() {
        FlexPanelAp firstFlex = new HRFlexPanelAp.Builder("flexpanelap2")
                .setBackColor("#f5f5f5")
                .setDirection("column")
                .setJustifyContent("flex-start")
                .setAlignItems("stretch")
                .setShrink(0)
                .setGrow(0)
                .build();
        // Without cached card data, an empty container is returned, so the list area shows no
        // cards.
        String idIndexStr = this.getPageCache().get("idIndex");
        if (HRStringUtils.isEmpty(idIndexStr)) {
            return firstFlex;
        }
        // When approvestatus is empty, every card gets a delete icon and an "editable" flag. When
        // it is set, only rejected cards do.
        String approvestatus = (String) this.getView().getFormShowParameter().getCustomParam("approvestatus");

        JSONObject jsonObject = JSONObject.parseObject(idIndexStr);
        jsonObject.forEach((index, data) -> {
            JSONObject json = (JSONObject) data;
            // Each card is first given a 76px height by its builder, and that value is then
            // overridden to 90px below.
            FlexPanelAp infoListFlex = ((HRFlexPanelAp.Builder) ((HRFlexPanelAp.Builder) ((HRFlexPanelAp.Builder) ((HRFlexPanelAp.Builder) new HRFlexPanelAp.Builder("flexcontent" + index)
                    .setDirection("row")
                    .setJustifyContent("center")
                    .setAlignItems("flex-start")
                    .setHeight("76px")
                    .setBackColor("#FFFFFF")
                    .setPaddingTop("12px"))
                    .setPaddingLeft("15px"))
                    .setWidth("100%")
                    .setPaddingRight("15px"))
                    .setMarginBottom("10px"))
                    .build();
            FlexPanelAp infoGroupFlex = new HRFlexPanelAp.Builder("infoGroupFlex" + index)
                    .setDirection("column")
                    .setJustifyContent("center")
                    .setAlignItems("flex-start")
                    .build();
            FlexPanelAp vectorFlex = new HRFlexPanelAp.Builder("vectorFlex" + index)
                    .setDirection("row").setJustifyContent("flex-end").setAlignItems("center").build();
            infoListFlex.getItems().add(infoGroupFlex);
            infoListFlex.getItems().add(vectorFlex);
            infoListFlex.setHeight(new LocaleString("90px"));
            FlexPanelAp topFlex = new HRFlexPanelAp.Builder("infoGrouptopFlex" + index)
                    .setDirection("row").setJustifyContent("flex-start").setAlignItems("center").build();
            FlexPanelAp bottomFlex = new HRFlexPanelAp.Builder("infoGroupbottomFlex" + index)
                    .setDirection("row").setJustifyContent("flex-start").setAlignItems("center").build();

            topFlex.setGrow(0);
            bottomFlex.setGrow(0);
            infoGroupFlex.getItems().add(topFlex);
            infoGroupFlex.getItems().add(bottomFlex);
            infoGroupFlex.setWidth(new LocaleString("80%"));
            infoGroupFlex.setGrow(0);
            infoGroupFlex.setShrink(0);
            infoGroupFlex.setWrap(false);

            // The title text comes from the cached "title" value, which is "-" when the source
            // field was empty.
            LabelAp title = ((HRLabelAp.Builder) new HRLabelAp.Builder("title" + index).setMarginBottom("8px")).setFontSize(16).setForeColor("#212121").build();
            title.setName(new LocaleString(json.getString("title")));
            title.setAutoTextWrap(true);
            title.setWidth(new LocaleString("100%"));
            topFlex.getItems().add(title);
            // The rounded orange badge is added next to the title only for rows whose id is in the
            // reject set.
            if (HRStringUtils.equals(json.getString("rejectcombo"), "1")) {
                LabelAp reject = new HRLabelAp.Builder("reject" + index).setFontSize(10).setForeColor("#FF854D").build();
                reject.setLabelStyle("2");
                reject.setRadius("10px");
                reject.setLineHeight("18px");
                reject.setHeight(new LocaleString("20px"));
                reject.setShrink(0);
                reject.setName(new LocaleString(ResManager.loadKDString("驳回", "InfoGroupDynViewMobilePlugin_5", "hr-hom-formplugin")));

                Style style = new Style();
                Border border = new Border();
                border.setTop("0.5px_solid_#FFCAA8");
                border.setLeft("0.5px_solid_#FFCAA8");
                border.setRight("0.5px_solid_#FFCAA8");
                border.setBottom("0.5px_solid_#FFCAA8");

                Padding padding = new Padding();
                padding.setLeft("7px");
                padding.setRight("7px");

                Margin margin = new Margin();
                margin.setLeft("7px");
                margin.setBottom("4px");
                style.setMargin(margin);
                style.setBorder(border);
                style.setPadding(padding);
                reject.setStyle(style);
                topFlex.getItems().add(reject);
            }
            LabelAp remark = new HRLabelAp.Builder("remark" + index).setFontSize(14).setForeColor("#999999").build();
            remark.setName(new LocaleString(json.getString("remark")));
            remark.setAutoTextWrap(true);
            remark.setWidth(new LocaleString("100%"));
            bottomFlex.getItems().add(remark);

            // Icon keys end with "_" plus the record id. click() splits on "_" to recover the id,
            // and onGetControl supplies Vector controls for these keys.
            VectorAp editVectorAp = new HRVectorAp.Builder("vectorapedit_" + json.getLong("id")).setfontClass("kdfont kdfont-bianjixiugai").setWidth(new LocaleString("16px")).setHeight(new LocaleString("16px")).setOperationKey("edit").build();
            VectorAp deleteVectorAp = ((HRVectorAp.Builder) new HRVectorAp.Builder("vectorapdelete_" + json.getLong("id")).setfontClass("kdfont kdfont-shanchu7").setWidth(new LocaleString("16px")).setHeight(new LocaleString("16px")).setMarginLeft("16px")).setLock("view").setOperationKey("delete").build();
            vectorFlex.getItems().add(editVectorAp);
            // The "editable<id>" cache flag is what click() checks to open the detail form in EDIT
            // rather than VIEW status.
            if (HRStringUtils.isEmpty(approvestatus)) {
                this.getPageCache().put("editable" + json.getLong("id"), "1");
                vectorFlex.getItems().add(deleteVectorAp);
            } else if (!HRStringUtils.isEmpty(approvestatus) && HRStringUtils.equals(json.getString("rejectcombo"), "1")) {
                this.getPageCache().put("editable" + json.getLong("id"), "1");
                vectorFlex.getItems().add(deleteVectorAp);
            }
            firstFlex.getItems().add(infoListFlex);
        });
        return firstFlex;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The container is built after binding because loadMetas depends on the "idIndex" cache
        // written in afterCreateNewData.
        FlexPanelAp flexPanelAp = loadMetas();
        this.getView().updateControlMetadata("flexpanelap2", flexPanelAp.createControl());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCaption(ResManager.loadKDString("信息采集", "InfoGroupMultipleMobilePlugin_10", "hr-hom-formplugin"));
    }

    /**
     * Opens the detail form as a floating mobile page. It passes the group JSON, the candidate,
     * the record id ("0" for a new record), the cached row count and several values from the
     * parent view's model and page cache. The parent view is read without a null check, so this
     * form must have a parent.
     */
    private void showDetailForm(String id, String infoGroup, String isMulti, OperationStatus status) {
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.setFormId("hom_collectinfodetail_h5");
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setCustomParam("infoGroupEntity", infoGroup);
        String candidateId = (String) this.getView().getFormShowParameter().getCustomParam("candidateid");
        mobileFormShowParameter.setCustomParam("candidateid", candidateId);
        mobileFormShowParameter.setCustomParam("id", id);
        mobileFormShowParameter.setCustomParam("activityId", this.getView().getParentView().getModel().getDataEntity().getLong("id"));
        mobileFormShowParameter.setCustomParam("isMulti", isMulti);
        mobileFormShowParameter.setCustomParam("rows", this.getPageCache().get("rows"));
        mobileFormShowParameter.setCustomParam("bunumber", this.getView().getParentView().getModel().getDataEntity().get("onboard.org.number"));
        mobileFormShowParameter.setCustomParam("onbrdid", this.getView().getParentView().getPageCache().get("onbrdid"));
        mobileFormShowParameter.setCustomParam("infoGroupConfig", this.getView().getParentView().getPageCache().get("infoGroupConfig"));

        // A "VIEW" detailStatus in this form's parameters forces VIEW status, overriding the
        // status passed in.
        String detailStatus = (String) this.getView().getFormShowParameter().getCustomParam("detailStatus");
        if (HRStringUtils.equals(detailStatus, "VIEW")) {
            mobileFormShowParameter.setStatus(OperationStatus.VIEW);
        } else {
            mobileFormShowParameter.setStatus(status);
        }
        this.getView().showForm(mobileFormShowParameter);
    }

    /**
     * Converts a field value into display text. Referenced objects give their "name", localized
     * values give their current-locale text, strings are used as is, and dates are truncated to
     * the date part. "-" is returned for an unknown key, a null value, another type or an empty
     * result.
     */
    private String getValue(DynamicObject dy, String key) {
        String result = "-";
        if (!dy.getDataEntityType().getProperties().containsKey(key)) {
            return result;
        }
        Object obj = dy.get(key);
        if (Objects.isNull(obj)) {
            return result;
        }
        if (obj instanceof DynamicObject) {
            result = ((DynamicObject) obj).getString("name");
        } else if (obj instanceof LocaleString) {
            result = ((LocaleString) obj).getLocaleValue();
        } else if (obj instanceof OrmLocaleValue) {
            result = ((OrmLocaleValue) obj).getLocaleValue();
        } else if (obj instanceof String) {
            result = (String) obj;
        } else if (obj instanceof Date) {
            result = HRDateTimeUtils.getTrancateDateFromDate((Date) obj);
        }
        if (Objects.isNull(result) || HRStringUtils.isEmpty(result)) {
            return "-";
        }
        return result;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The cast requires the form to declare a Vector control with key "vectorapdelete".
        Vector vectorapDelete = (Vector) this.getControl("vectorapdelete");
        vectorapDelete.addClickListener(this);
        this.addClickListeners(new String[]{"mbaritemap"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (HRStringUtils.isEmpty(key)) {
            return;
        }
        // The add bar opens the detail form with id "0" in ADDNEW status.
        if (HRStringUtils.equals(key, "mbaritemap")) {
            showDetailForm("0", this.getPageCache().get("infoGroupEntity"), "1", OperationStatus.ADDNEW);
        } else if (key.startsWith("vectorapedit")) {
            // Runs the form's "editop" operation before the detail form opens.
            this.getView().invokeOperation("editop");
            String id = key.split("_")[1];
            // For example, for key "vectorapedit_42" with cache entry "editable42" present, the
            // form opens in EDIT status. Without that entry, it opens in VIEW status.
            OperationStatus status = HRStringUtils.isNotEmpty(this.getPageCache().get("editable" + id)) ? OperationStatus.EDIT : OperationStatus.VIEW;
            showDetailForm(id, this.getPageCache().get("infoGroupEntity"), "1", status);
        } else if (key.startsWith("vectorapdelete")) {
            InfoGroupEntity infoGroupEntity = SerializationUtils.fromJsonString(this.getPageCache().get("infoGroupEntity"), InfoGroupEntity.class);
            // 若删除的是证件且是主证件，进行异常拦截
            if (infoGroupEntity.getInfoGroupNumber().equalsIgnoreCase(InfoGroupEnum.CERTIFICATE_INFO.getNumber())) {
                DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                // The grid mirrors the cards, so a size of 1 means this is the candidate's last
                // certificate.
                if (entryentity.size() == 1) {
                    String remark = ResManager.loadKDString("证件为必填项，无法删除", "AbstractCollectDynViewPlugin_14", "hr-hom-formplugin");
                    this.getView().showTipNotification(remark);
                    return;
                }
                // 不能删除主证件
                String id = key.split("_")[1];
                // ismajor is read from the stored certificate by id. If nothing is found, deletion
                // goes ahead.
                DynamicObject[] dys = HcfRepository.queryHcfAttachedData("hcf_cancre", "id,ismajor", new QFilter[]{new QFilter("id", "=", Long.valueOf(Long.parseLong(id)))});
                if (HRArrayUtils.isNotEmpty(dys)) {
                    boolean ismajora = dys[0].getBoolean("ismajor");
                    if (ismajora) {
                        String msg = ResManager.loadKDString("主证件无法删除", "CertificateSubEdit_1", "hr-hom-formplugin");
                        this.getView().showTipNotification(msg);
                        return;
                    }
                    
                }
            }
            String confirm = ResManager.loadKDString("是否确认删除", "InfoGroupMultipleMobilePlugin_0", "hr-hom-formplugin");
            // The record id travels as the confirm's custom value and comes back in
            // confirmCallBack under callback id "vectorapdelete".
            this.getView().showConfirm(ResManager.loadKDString("温馨提示", "CollectActivityMobilePlugin_0", "hr-hom-formplugin"), confirm, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("vectorapdelete", this), null, key.split("_")[1]);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the "yes" result deletes. Cancel does nothing.
        if ("vectorapdelete".equals(messageBoxClosedEvent.getCallBackId()) && "yes".equalsIgnoreCase(messageBoxClosedEvent.getResultValue())) {
            String customVaule = messageBoxClosedEvent.getCustomVaule();
            delete(customVaule);
            // After the backing records are removed, the form's "deleteop" operation is run.
            this.getView().invokeOperation("deleteop");
        }
    }

    /**
     * Removes the record with this id from every page entity the group uses. If the cached row
     * count was 1, it resets the group's collection status. It then refreshes the parent and this
     * view. The id must parse as a long.
     */
    private void delete(String id) {
        String infoStr = this.getPageCache().get("infoGroupEntity");
        String candidateId = (String) this.getView().getFormShowParameter().getCustomParam("candidateid");
        Long collectId = (Long) this.getView().getFormShowParameter().getCustomParam("collectId");
        InfoGroupEntity infoGroup = JSONObject.parseObject(infoStr, InfoGroupEntity.class);
        // All group fields are grouped here, not just the list-shown text fields, so each page
        // entity the group touches gets a delete call.
        Map<String, List<InfoGroupEntity.InfoGroupField>> entityFieldMap = infoGroup.getInfoGroupFieldList().stream().collect(Collectors.groupingBy(InfoGroupEntity.InfoGroupField::getPageKey));
        Long idLong = Long.parseLong(id);
        Long candidateIdLong = Long.parseLong(candidateId);
        IHomToHcfAppService hcfAppService = IHomToHcfAppService.getInstance();
        entityFieldMap.keySet().forEach(pageKey -> {
            if (HRStringUtils.equals("hcf_canaddress", pageKey)) {
                // 地址采用清除的方式删除
                hcfAppService.deleteRowEntity(pageKey, new ArrayList<>(Collections.singleton(candidateIdLong)));
            } else if (HRStringUtils.equals("hcf_educertificate", pageKey)) {
                // Each certificate returned for this candidate and id is deleted without history.
                // The return ends only this page key's iteration.
                Map<Long, DynamicObject> certificateMap = MultiBaseDataFiledViewServiceImpl.getCertificate(candidateIdLong, id);
                certificateMap.values().stream().map(dy -> dy.getLong("id")).forEach(certificateId -> hcfAppService.deleteByIdNoHis(certificateId, pageKey));
                return;
            }
            // The no-history config set is fetched again for each page key.
            Set<String> noHisTable = ServiceFactory.getService(IHomConfigDomainService.class).getConfigOfSet("no_his_table");
            // For example, "hcf_rsmpatinv" is in noHisPageList, so its row is deleted with
            // deleteByIdNoHis. A page key in neither set uses deleteById.
            if (!noHisTable.contains(pageKey) && !InfoGroupMultipleMobilePlugin.noHisPageList.contains(pageKey)) {
                hcfAppService.deleteById(idLong, pageKey);
            } else {
                hcfAppService.deleteByIdNoHis(idLong, pageKey);
            }


        });
        String rows = this.getPageCache().get("rows");
        // "rows" is the count cached when the list was loaded. A value of 1 means this deletion
        // empties the list. The group status becomes UN_COMPLETE without approvestatus and REJECT
        // with it.
        if (HRStringUtils.isNotEmpty(rows) && Integer.parseInt(rows) == 1) {
            this.getPageCache().put("deleteAll", "1");
            String approvestatus = (String) this.getView().getFormShowParameter().getCustomParam("approvestatus");
            InfoGroupStatusEnum infoGroupStatusEnum = HRStringUtils.isEmpty(approvestatus) ? InfoGroupStatusEnum.UN_COMPLETE : InfoGroupStatusEnum.REJECT;
            ServiceFactory.getService(ICollectGroupStatusService.class).setCollectGroupStatus(Collections.singletonList(infoGroup.getInfoGroupId()), collectId, infoGroupStatusEnum);
        }
        IFormView parentView = this.getView().getParentView();
        if (Objects.nonNull(parentView)) {
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
        // Refreshing this view reloads the rows and rebuilds the cards without the deleted record.
        this.getView().invokeOperation("refresh");

    }

    /**
     * Finds this activity's hom_collectgroupstatus record and its first entry for the given group
     * with infogroupstatus "2". It returns the "business" ids of that entry's subentries. Each
     * missing step (no record, no matching entry, no subentries) yields an empty set.
     */
    private Set<Long> getRejectId(Long infoGroupId, Long activityId) {
        Set<Long> rejectSet = new HashSet<>();
        QFilter activityFilter = new QFilter("collectactivity", "=", activityId);
        DynamicObject query = HomCommonRepository.queryDynamicObject("hom_collectgroupstatus", "", new QFilter[]{activityFilter});
        if (HRObjectUtils.isEmpty(query)) {
            return rejectSet;
        }
        Optional<DynamicObject> first = query.getDynamicObjectCollection("infogroupentry").stream().filter(dynamicObject -> infoGroupId.equals(dynamicObject.getLong("infogroup.id"))).filter(dynamicObject -> "2".equals(dynamicObject.getString("infogroupstatus"))).findFirst();
        if (!first.isPresent()) {
            return rejectSet;
        }
        DynamicObject dy = first.get();
        DynamicObjectCollection subentryentity = dy.getDynamicObjectCollection("subentryentity");
        if (CollectionUtils.isEmpty(subentryentity)) {
            return rejectSet;
        }
        return subentryentity.stream().map(field -> field.getLong("business")).collect(Collectors.toSet());
    }

}
