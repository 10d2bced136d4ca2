/*
 * Drives the mobile information-collection page for one onboarding record: it builds a card list
 * of info groups from the collection configuration and each group's stored status, shows a colored
 * status label, decides per card whether the detail form opens for edit or view, and handles
 * submission. createNewData loads the collection record by the onbrdid custom parameter, creating
 * the group-status record if it is absent, and fills the card entry. beforeBindData then sets the
 * label and writes the candidate id, onboarding id and serialized group configs to the page cache,
 * which cellClick and showInfoGroupDetail read later. afterBindData toggles the toolbar and status
 * chips and embeds the navigation bar, beforeClick validates a submit, and click performs it and
 * then closes and refreshes the parent views.
 */
package kd.hr.hom.formplugin.mobile.collect;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.impl.page.LabelApAdatper;
import kd.hr.hom.business.application.page.StyleAdapter;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.repository.config.CollectConfigRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.collect.ICollectGroupStatusService;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.CollectApproveStatusEnum;
import kd.hr.hom.common.enums.CollectManageStatusEnum;
import kd.hr.hom.common.enums.InfoGroupStatusEnum;
import kd.hr.hom.common.util.ErrorInfoUtils;
import kd.hr.hom.formplugin.common.CustomStyleUtils;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * Acts as its own cell-click listener for the info group card entry; registerListener wires that
 * up together with click listeners on the submit key and the status label key.
 */
public class CollectActivityMobilePlugin extends AbstractMobFormPlugin implements CellClickListener {

    /**
     * Localized dialog title shared by the two toast confirms shown when the status label is
     * tapped; it is loaded once per plugin instance.
     */
    private String title = ResManager.loadKDString("温馨提示", "CollectActivityMobilePlugin_0", "hr-hom-formplugin", new Object[0]);
    /**
     * Key of the status label control, used both as the control that setLabelStyle restyles and as
     * a click source in registerListener and click, so one constant keeps the two in step.
     */
    private static final String ACTIVITY_STATUS_LABEL = "activitystatus";


    /**
     * Supplies the page's data entity instead of a blank one: the hom_collectphone record whose
     * onboard equals the onbrdid custom parameter, with one infogroupentity card added per
     * configured info group. The parameter is cast straight to Long, so it must be passed as a
     * Long.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        Long onboardId = (Long) getView().getFormShowParameter().getCustomParam("onbrdid");
        DynamicObject collectActivity = HomCommonRepository
                .queryDynamicObject("hom_collectphone",
                        "",
                        new QFilter[]{new QFilter("onboard", "=", onboardId)});
        DynamicObject collectGroupDyn = HomCommonRepository
                .queryDynamicObject("hom_collectgroupstatus",
                        "",
                        new QFilter[]{new QFilter("collectactivity", "=",
                                collectActivity.getLong("id"))});

        // On first open no group-status record exists yet, so the service creates one from the
        // collection record and the query is repeated before its infogroupentry is read.
        if (HRObjectUtils.isEmpty(collectGroupDyn)) {
            ServiceFactory.getService(ICollectGroupStatusService.class).
                    saveCollectGroupStatus(collectActivity);
            // 保存后重新读取分组状态
            collectGroupDyn = HomCommonRepository
                    .queryDynamicObject("hom_collectgroupstatus",
                            "",
                            new QFilter[]{new QFilter("collectactivity", "=",
                                    collectActivity.getLong("id"))});
        }

        // Maps each info group id to its stored status string; Collectors.toMap throws
        // IllegalStateException if two entry rows share the same info group id.
        Map<Long, String> groupStatusMap = collectGroupDyn
                .getDynamicObjectCollection("infogroupentry")
                .stream()
                .collect(Collectors.
                        toMap(dynamicObject -> dynamicObject.getLong("infogroup.id"),
                                dynamicObject -> dynamicObject.getString("infogroupstatus")));

        // The configuration snapshot referenced by the collection record is turned into
        // InfoGroupConfigEntity, whose group list supplies the names, tips, multiplicity, required
        // flags and fields for the cards.
        Long collectConfigHisId = collectActivity.getLong("collectconfighis.id");
        DynamicObject collectConfigHis = CollectConfigRepository.queryCollectConfigHisById(
                "",
                collectConfigHisId);

        InfoGroupConfigEntity infoGroupConfigEntity = ServiceFactory
                .getService(ICollectService.class)
                .transferDynToEntity(collectConfigHis);
        Map<String, String> mustInputMap = new HashMap<>();
        // Cards are appended to the record's own entry collection, so they become part of the
        // entity handed to the event at the end; a group with no stored status gets a null status.
        DynamicObjectCollection entityentryList = collectActivity
                .getDynamicObjectCollection("infogroupentity");

        infoGroupConfigEntity.getInfoGroupEntityList().forEach(
                infoGroupEntity -> {
                    DynamicObject dynamicObject = entityentryList.addNew();
                    dynamicObject.set("infogroupname", infoGroupEntity.getInfoGroupName());
                    dynamicObject.set("groupid", infoGroupEntity.getInfoGroupId());
                    dynamicObject.set("infogrouptitle", infoGroupEntity.getInfoGroupDisplayTips());
                    dynamicObject.set("status", groupStatusMap.get(infoGroupEntity.getInfoGroupId()));
                    // multiple and mustinput are stored as the strings "1" or "0";
                    // showInfoGroupDetail tests multiple against "1" to choose the multi-row list
                    // form.
                    dynamicObject.set("multiple", infoGroupEntity.isMultipleEntity() ? "1" : "0");
                    String mustInput = "0";
                    if (infoGroupEntity.getMustInput()) {
                        mustInputMap.put("mustinput" + infoGroupEntity.getInfoGroupId(), infoGroupEntity.getInfoGroupName());
                        mustInput = "1";
                    }
                    dynamicObject.set("mustinput", mustInput);
                    // The card's page key is that of the first field whose page is neither
                    // hcf_canaddress nor hcf_educertificate, or an empty string when every field
                    // sits on those two pages; showInfoGroupDetail uses it to pick the detail
                    // target.
                    String pageKey = infoGroupEntity.getInfoGroupFieldList()
                            .stream()
                            .map(InfoGroupEntity.InfoGroupField::getPageKey)
                            .filter(page -> !HRStringUtils.equals("hcf_canaddress", page) && !HRStringUtils.equals("hcf_educertificate", page))
                            .findFirst()
                            .
                            orElse("");
                    dynamicObject.set("pagekey", pageKey);
                }
        );

        // 数据排序

        Function<String, Integer> getOrderIndex = status -> {
            // Rejected groups get rank 1, and every other status, null included, gets rank 2, so
            // rejected cards move to the top.
            if (HRStringUtils.equals(status, InfoGroupStatusEnum.UN_COMPLETE.getStatus())) {
                return 2;
            } else if (HRStringUtils.equals(status, InfoGroupStatusEnum.COMPLETE.getStatus())) {
                return 2;
            } else if (HRStringUtils.equals(status, InfoGroupStatusEnum.REJECT.getStatus())) {
                return 1;
            } else {
                return 2;
            }
        };

        // Stream.sorted is stable on this ordered stream, so configuration order is kept within
        // each rank; for example statuses [complete, reject, uncomplete] become [reject, complete,
        // uncomplete].
        List<DynamicObject> orderBy = entityentryList.stream()
                .sorted(Comparator.comparingInt(dy -> getOrderIndex.apply(dy.getString("status"))))
                .collect(Collectors.toList());
        // The sorted list holds the same row objects, so the entry is emptied and refilled with
        // them to rewrite the card order in place.
        entityentryList.clear();
        entityentryList.addAll(orderBy);

        // Setting the loaded record as the data entity is what lets later events read
        // approvestatus, collectstatus, onboard and collectconfighis from the model.
        e.setDataEntity(collectActivity);
    }

    /**
     * The label and view status are set first, then the page cache is filled for later card
     * clicks.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setActivityStatus();
        initInfoGroupStatus();
    }

    /**
     * Инициализировать данные
     */
    private void initInfoGroupStatus() {
        // Writes to the page cache, all as strings: candidateid, onbrdid, one JSON entry per info
        // group keyed by its bare group id, the required-group map under mustinput and the whole
        // config under infoGroupConfig. showInfoGroupDetail reads candidateid, onbrdid, the group
        // key and infoGroupConfig back.
        IPageCache cache = this.getView().getPageCache();
        DynamicObject collectActivity = this.getModel().getDataEntity(true);

        long candidateId = collectActivity.getLong("onboard.candidate.id");
        // A zero candidate id means the onboard record has no candidate, and the page stops with a
        // business exception instead of caching a zero id.
        if (candidateId == 0) {
            throw new KDBizException("candidate don't exist:" + candidateId);
        }
        cache.put("candidateid", String.valueOf(candidateId));
        cache.put("onbrdid", collectActivity.getString("onboard.id"));



        Long collectConfigHisId = this.getModel().getDataEntity().getLong("collectconfighis.id");
        DynamicObject collectConfigHis = CollectConfigRepository.queryCollectConfigHisById(
                "", collectConfigHisId);

        // Unlike createNewData, this conversion also passes the onboarding organization id, and it
        // is this result that is cached for the detail forms.
        InfoGroupConfigEntity infoGroupConfigEntity = ServiceFactory
                .getService(ICollectService.class)
                .transferDynToEntity(collectConfigHis, Long.valueOf(this.getModel()
                        .getDataEntity().getLong("onboard.org.id")));

        Map<String, String> mustInputMap = new HashMap<>();
        infoGroupConfigEntity.getInfoGroupEntityList().forEach(infoGroupEntity ->
        {
            if (infoGroupEntity.getMustInput()) {
                mustInputMap.put("mustinput" + infoGroupEntity.getInfoGroupId(), infoGroupEntity.getInfoGroupName());
            }
            // Each group's cache key is just its id as a string, the same text as the card's
            // groupid field that showInfoGroupDetail uses for the lookup.
            cache.put(String.valueOf(infoGroupEntity.getInfoGroupId()), SerializationUtils.toJsonString(infoGroupEntity));
        });
        cache.put("mustinput", SerializationUtils.toJsonString(mustInputMap));
        cache.put("infoGroupConfig", SerializationUtils.toJsonString(infoGroupConfigEntity));
    }

    /**
     * 是否查看 （评审通过，不通过。已预批准，办理中）
     */
    private boolean isView(DynamicObject collectActivity) {
        // Returns true for PASS, FAIL, REMIT and APPROVING, and false for an empty status or any
        // other value such as REJECT; callers use it to make the page or a card read-only.
        String approvestatus = collectActivity.getString("approvestatus");
        if (HRStringUtils.isEmpty(approvestatus)) {
            return false;
        }
        CollectApproveStatusEnum approvesStatus = CollectApproveStatusEnum.valueByStatus(approvestatus);
        return CollectApproveStatusEnum.PASS == approvesStatus
                || CollectApproveStatusEnum.FAIL == approvesStatus
                || CollectApproveStatusEnum.REMIT == approvesStatus
                || CollectApproveStatusEnum.APPROVING == approvesStatus;
    }

    /**
     * 是否评审驳回
     */
    private boolean isRejectView(DynamicObject collectActivity) {
        // Only REJECT counts; an empty approval status is treated as not rejected.
        String approvestatus = collectActivity.getString("approvestatus");
        if (HRStringUtils.isEmpty(approvestatus)) {
            return false;
        }
        CollectApproveStatusEnum approvesStatus = CollectApproveStatusEnum.valueByStatus(approvestatus);
        return CollectApproveStatusEnum.REJECT == approvesStatus;
    }

    /**
     * Chooses the status label text and color: with an approval status set it reflects the review
     * state, otherwise it reflects the collection state. Each setLabelStyle call replaces the
     * label metadata, so the last call made wins.
     */
    private void setActivityStatus() {
        DynamicObject collectActivity = this.getModel().getDataEntity();
        String approvestatus = collectActivity.getString("approvestatus");
        if (!HRStringUtils.isEmpty(approvestatus)) {
            CollectApproveStatusEnum approvesStatus = CollectApproveStatusEnum.valueByStatus(approvestatus);
            if (isView(collectActivity)) {
                this.getView().setStatus(OperationStatus.VIEW);
            }
            // The imageap2 control is hidden only while the record is approving.
            this.getView().setVisible(approvesStatus != CollectApproveStatusEnum.APPROVING, "imageap2");
            // The label is first styled as approving; the checks below overwrite it for approving,
            // rejected, passed, remitted and failed, so any other approval status keeps this
            // approving style.
            setLabelStyle(CollectApproveStatusEnum.APPROVING.getDesc(),
                    "#276FF5", "#ffffff",
                    ACTIVITY_STATUS_LABEL, "#276FF5");
            if (approvestatus.equals(CollectApproveStatusEnum.APPROVING.getStatus())) {
                setLabelStyle(CollectApproveStatusEnum.APPROVING.getDesc(),
                        "#276FF5", "#ffffff",
                        ACTIVITY_STATUS_LABEL, "#276FF5");
            }
            if (approvestatus.equals(CollectApproveStatusEnum.REJECT.getStatus())) {
                String name = ResManager.loadKDString("已驳回", "CollectActivityMobilePlugin_5",
                        "hr-hom-formplugin", new Object[0]);
                setLabelStyle(name,
                        "#FB2323", "#ffffff",
                        ACTIVITY_STATUS_LABEL, "#FB2323");
            }
            if (approvestatus.equals(CollectApproveStatusEnum.PASS.getStatus())
                    || approvestatus.equals(CollectApproveStatusEnum.REMIT.getStatus())) {
                // PASS and REMIT share the passed text; the format slot gets an empty string for
                // PASS and ">" for REMIT, matching the FAIL text, and those are the two states
                // click answers with a notice.
                String name = String.format(ResManager.loadKDString("已通过%s",
                        "CollectActivityMobilePlugin_7",
                        "hr-hom-formplugin", new Object[0]),
                        approvestatus.equals(CollectApproveStatusEnum.PASS.getStatus()) ? "" : ">");
                setLabelStyle(name,
                        "#1BA854", "#ffffff",
                        ACTIVITY_STATUS_LABEL, "#1BA854");
            }
            if (approvestatus.equals(CollectApproveStatusEnum.FAIL.getStatus())) {
                String name = ResManager.loadKDString("不通过>", "CollectActivityMobilePlugin_8",
                        "hr-hom-formplugin", new Object[0]);
                setLabelStyle(name,
                        "#FB2323", "#ffffff",
                        ACTIVITY_STATUS_LABEL, "#FB2323");
            }

        } else {
            // Without an approval status the label follows collectstatus: SUBMIT shows as pending
            // with the approving style's colors, and any other value shows as submitted with the
            // passed style's colors.
            String collectStatus = collectActivity.getString("collectstatus");
            if (collectStatus.equals(CollectManageStatusEnum.SUBMIT.getStatus())) {
                String name = ResManager.loadKDString("待提交", "CollectActivityMobilePlugin_10",
                        "hr-hom-formplugin", new Object[0]);
                setLabelStyle(name,
                        "#276FF5", "#ffffff",
                        ACTIVITY_STATUS_LABEL, "#276FF5");
            } else {
                String name = ResManager.loadKDString("已提交", "CollectActivityMobilePlugin_9",
                        "hr-hom-formplugin", new Object[0]);
                setLabelStyle(name,
                        "#1BA854", "#ffffff",
                        ACTIVITY_STATUS_LABEL, "#1BA854");
            }
        }
    }

    /**
     * 设置状态标签样式
     */
    public void setLabelStyle(String name, String borderStyle, String color, String labelEntityName, String backColor) {
        // Builds label metadata through an anonymous LabelApAdatper whose setStyle draws a border
        // of the given color on all four sides and 7px horizontal padding, using border and
        // padding fields inherited from the adapter.
        StyleAdapter labelApAdatper;
        labelApAdatper = new LabelApAdatper(labelEntityName, name) {
            @Override
            public void setStyle() {
                border.setBottom(borderStyle);
                border.setLeft(borderStyle);
                border.setTop(borderStyle);
                border.setRight(borderStyle);
                padding.setLeft("7px");
                padding.setRight("7px");
            }
        };
        LabelAp labelAp = labelApAdatper.getLabelAp();
        labelAp.setForeColor(color);
        labelAp.setBackColor(backColor);
        labelAp.setLabelStyle("1");
        // updateControlMetadata sends the rebuilt control to the view, replacing the label's text,
        // foreground and background at runtime.
        this.getView().updateControlMetadata(labelEntityName, labelAp.createControl());
    }


    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Only clicks on the infogroupentity card entry open a detail form; the OperationStatus
        // worked out here is passed on to showInfoGroupDetail.
        Object source = cellClickEvent.getSource();
        int row = cellClickEvent.getRow();
        if (source instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry) source;
            if ("infogroupentity".equals(cardEntry.getKey())) {

                DynamicObject collectActivity = this.getModel().getDataEntity();
                String approvestatus = collectActivity.getString("approvestatus");
                String collectstatus = collectActivity.getString("collectstatus");


                // Edit is the default; the rules below run in order and each may lower it to view
                // or, for rejected groups, restore edit, so later rules win.
                OperationStatus status = OperationStatus.EDIT;

                // 未提交
                if (HRStringUtils.isEmpty(approvestatus)) {
                    // Before any review, cards stay editable only while collectstatus is SUBMIT;
                    // once collection has moved past that they open read-only.
                    if (CollectManageStatusEnum.SUBMIT != CollectManageStatusEnum.valueByStatus(collectstatus)) {
                        status = OperationStatus.VIEW;
                    }
                } else {

                    CollectApproveStatusEnum approvesStatus = CollectApproveStatusEnum.valueByStatus(approvestatus);
                    // 评审中不可再编辑 已经评审完成不可再编辑
                    if (isView(collectActivity)) {
                        status = OperationStatus.VIEW;
                    }


                    // The clicked row's own status is read from the card data by the event's row
                    // index.
                    String infoEntityStatus = cardEntry.getEntryData().getDataEntitys()[row].getString("status");
                    // A completed group opens read-only unless the whole record was rejected.
                    if (HRStringUtils.equals(infoEntityStatus, InfoGroupStatusEnum.COMPLETE.getStatus()) && approvesStatus != CollectApproveStatusEnum.REJECT) {
                        status = OperationStatus.VIEW;
                    }

                    // Under REJECT the decision depends only on the row and overrides the earlier
                    // rules: for example a REJECT record with rows [reject, complete] opens the
                    // first for edit and the second for view.
                    if (approvesStatus == CollectApproveStatusEnum.REJECT) {
                        if (HRStringUtils.equals(infoEntityStatus, InfoGroupStatusEnum.REJECT.getStatus())) {
                            status = OperationStatus.EDIT;
                        } else {
                            status = OperationStatus.VIEW;
                        }
                    }
                }


                // 入职单的有效期(validuntil)早于当天 不可编辑
                if (isValidTime()) {
                    // An expired onboarding bill overrides every rule above, so even a rejected
                    // group opens read-only.
                    status = OperationStatus.VIEW;
                }
                showInfoGroupDetail(cardEntry, row, status);
            }

        }
    }

    /**
     * 判断入职单是否已过有效期
     */
    private boolean isValidTime() {
        // Returns true when the onboarding bill's validuntil falls before today, and false when
        // validuntil is empty; the bill is looked up by the onbrdid custom parameter.
        IFormView formView = this.getView();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("onbrdid"));
        QFilter qFilter = new QFilter("id", "=", onbrdId);
        DynamicObject onbrdBillInfo
                = IOnbrdBillDomainService.getInstance().
                findOnbrdBill("validuntil", new QFilter[]{qFilter});

        Date validtime = onbrdBillInfo.getDate("validuntil");
        if (validtime == null) {
            return false;
        }
        // Today is taken at local midnight in the system default zone and compared with validuntil
        // through HRDateTimeUtils.dayBefore.
        return HRDateTimeUtils.dayBefore(validtime, Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }


    /**
     * Opens the detail form for a card as a floating mobile form. Multi-row groups go to the list
     * form with collectId and the status also passed as detailStatus; otherwise the target depends
     * on groupid and pagekey. Every branch then receives the cached group JSON, the config JSON,
     * candidate and onboarding ids, approval status and activity id.
     */
    private void showInfoGroupDetail(CardEntry cardEntry, int row, OperationStatus status) {
        String approvestatus = this.getModel().getDataEntity().getString("approvestatus");
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        String candidateId = this.getPageCache().get("candidateid");
        String onboardId = this.getPageCache().get("onbrdid");
        DynamicObject dyo = cardEntry.getEntryData().getDataEntitys()[row];
        String multiple = dyo.getString("multiple");
        String groupid = dyo.getString("groupid");
        String pageKey = dyo.getString("pagekey");
        if (HRStringUtils.equals(multiple, "1")) {
            // 多条记录列表/
            mobileFormShowParameter.setFormId("hom_multiplelist_h5");
            mobileFormShowParameter.setCustomParam("collectId", this.getModel().getDataEntity().getLong("id"));
            mobileFormShowParameter.setStatus(status);
            mobileFormShowParameter.setCustomParam("detailStatus", status);
        } else {
            String formId = "hom_collectinfodetail_h5";
            //如果显示为上传照片，跳转到上传照片页面
            if (HRStringUtils.equals(groupid, "1333291938488558592")) {
                formId ="hom_photo";
                mobileFormShowParameter.setCustomParam("groupid", groupid);
                DynamicObject homEntity = HomCommonRepository.queryDynamicObjectByPk("hom_onbrdinfo", "picturefield", Long.parseLong(onboardId));
                mobileFormShowParameter.setStatus(status);
                //可能没有照片存在
                if(!HRObjectUtils.isEmpty(homEntity)){
                    mobileFormShowParameter.setCustomParam("photopath", homEntity.getString("picturefield"));
                }

            }else {
                // Pages whose key contains hom_onbrd edit the onboarding record itself, identified
                // by the cached onboarding id.
                if (pageKey.contains("hom_onbrd")) {
                    mobileFormShowParameter.setCustomParam("id", onboardId);
                    mobileFormShowParameter.setStatus(status);
                } else {
                    // Other pages hold candidate data fetched by candidate id and page key; with
                    // no rows the form opens in ADDNEW with id "0", overriding the computed
                    // status, otherwise it opens the first row's id in the computed status.
                    DynamicObjectCollection attachData = IHomToHcfAppService.getInstance()
                            .getHisMultiRowEntity(Long.valueOf(Long.parseLong(candidateId)), pageKey);
                    if (attachData.size() == 0) {
                        mobileFormShowParameter.setCustomParam("id", "0");
                        mobileFormShowParameter.setStatus(OperationStatus.ADDNEW);
                    } else {
                        mobileFormShowParameter.setCustomParam("id", attachData.get(0).getString("id"));
                        mobileFormShowParameter.setStatus(status);
                    }
                }
            }
            // The form id is set once after the branches, of which only the photo branch changes
            // it.
            mobileFormShowParameter.setFormId(formId);
        }
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // The group JSON is looked up with the row's groupid string, matching the keys written in
        // initInfoGroupStatus.
        mobileFormShowParameter.setCustomParam("infoGroupEntity", this.getPageCache().get(groupid));
        mobileFormShowParameter.setCustomParam("infoGroupConfig", this.getPageCache().get("infoGroupConfig"));
        mobileFormShowParameter.setCustomParam("candidateid", candidateId);
        mobileFormShowParameter.setCustomParam("onbrdid", onboardId);
        mobileFormShowParameter.setCustomParam("approvestatus", approvestatus);
        mobileFormShowParameter.setCustomParam("activityId", this.getModel().getDataEntity().getLong("id"));
        this.getView().showForm(mobileFormShowParameter);
    }

    /**
     * Required by CellClickListener; double clicks do nothing.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * Shows the mtoolbarap toolbar only when the candidate can still submit: before review while
     * collectstatus is SUBMIT and the bill has not expired, or after a REJECT that has not
     * expired. Every other case hides it, and a record with an approval status that is hidden also
     * switches the view to VIEW.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject collectActivity = this.getModel().getDataEntity();
        String approvestatus = collectActivity.getString("approvestatus");
        boolean validTime = isValidTime();
        if (HRStringUtils.isEmpty(approvestatus)) {
            String collectstatus = collectActivity.getString("collectstatus");

            if (CollectManageStatusEnum.SUBMIT == CollectManageStatusEnum.valueByStatus(collectstatus)) {
                if (!validTime)
                    this.getView().setVisible(Boolean.TRUE, "mtoolbarap");
                else
                    this.getView().setVisible(Boolean.FALSE, "mtoolbarap");
            } else {
                this.getView().setVisible(Boolean.FALSE, "mtoolbarap");
            }
        } else {
            //可以编辑可以提交
            if (CollectApproveStatusEnum.REJECT == CollectApproveStatusEnum.valueByStatus(approvestatus) && !validTime) {
                this.getView().setVisible(Boolean.TRUE, "mtoolbarap");
            } else {
                this.getView().setVisible(Boolean.FALSE, "mtoolbarap");
                this.getView().setStatus(OperationStatus.VIEW);
            }
        }
        // Clearing the changed flag after the build keeps the rows added in createNewData from
        // counting as unsaved user changes.
        this.getModel().setDataChanged(false);


        // Embeds the navigation bar in the flexpanelap container; onbrdid must be present as a
        // custom parameter or toString throws NullPointerException.
        showNavigationBar("flexpanelap", this.getView().getFormShowParameter().getCustomParam("onbrdid").toString(), this.getView());
        //评审中未填写数据不可显示
        if (isView(collectActivity)) {
            // In PASS, FAIL, REMIT and APPROVING states every card's status child is hidden.
            CardEntry entryGrid = (CardEntry) this.getView().getControl("infogroupentity");
            IntStream.range(0, entryGrid.getEntryData().getDataEntitys().length)
                    .forEach(index -> entryGrid.setChildVisible(false, index, "status"));
        }
        //评审拒绝数据未修改状态不可显示
        if (isRejectView(collectActivity)) {
            // After a rejection only rows whose status is REJECT keep their status child visible.
            CardEntry entryGrid = (CardEntry) this.getView().getControl("infogroupentity");
            IntStream.range(0, entryGrid.getEntryData().getDataEntitys().length)
                    .forEach(index -> {
                        DynamicObject dataEntity = entryGrid.getEntryData().getDataEntitys()[index];
                        // The constant sits on the left of equals, so a row with a null status is
                        // hidden rather than failing.
                        if (!InfoGroupStatusEnum.REJECT.getStatus().equals(dataEntity.get("status"))) {
                            entryGrid.setChildVisible(false, index, "status");
                        }
                    });
        }
    }

    /**
     * Opens hom_navigationbar inside the container named by targetKey on the given view, passing
     * the onboarding id as a string; it is static and touches no plugin state.
     */
    public static void showNavigationBar(String targetKey, String onbrdId, IFormView view) {
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.setFormId("hom_navigationbar");
        mobileFormShowParameter.getOpenStyle().setTargetKey(targetKey);
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        mobileFormShowParameter.setCustomParam("onbrdid", onbrdId);
        view.showForm(mobileFormShowParameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The card entry is cast and used without a check, so the form must contain
        // infogroupentity; click later tells the two registered click sources apart by key.
        CardEntry infogroupentity = (CardEntry) this.getControl("infogroupentity");
        infogroupentity.addCellClickListener(this);
        this.addClickListeners("submit", ACTIVITY_STATUS_LABEL);
    }


    /**
     * Guards submit before click runs: it cancels if the onboarding process has ended, if the
     * required group input fails the field check, or if the collection activity has already been
     * submitted by HR. The ended check returns at once, while the other two do not, so both of
     * their messages can appear together.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if (evt.getSource() instanceof Button) {
            Button submit = (Button) evt.getSource();
            if ("submit".equals(submit.getKey())) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);

                //查询是否已入职或终止，如果入职或终止则页面不允许操作
                boolean isEnroll = IOnbrdBillDomainService.getInstance().isCanOperate(dataEntity.getLong("onboard.id"));
                // A true result cancels and returns before the configuration is even loaded.
                if (isEnroll) {
                    evt.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("该待入职人员入职流程已结束，请核对入职状态”",
                            "CollectActivityPlugin_0", "hr-hom-formplugin", new Object[0]));
                    return;
                }


                long collectConfigHisId = dataEntity.getLong("collectconfighis.id");
                DynamicObject collectConfigHis = CollectConfigRepository.queryCollectConfigHisById(
                        "", collectConfigHisId);

                InfoGroupConfigEntity infoGroupConfigEntity = ServiceFactory
                        .getService(ICollectService.class)
                        .transferDynToEntity(collectConfigHis);


                // The configured groups are checked against the onboard object; a non-empty
                // message is shown as a toast and cancels the click.
                String groupInputErrorInfo = CustomStyleUtils.checkFieldListMob(
                        infoGroupConfigEntity.getInfoGroupEntityList(), dataEntity.getDynamicObject("onboard"));

                if (HRStringUtils.isNotEmpty(groupInputErrorInfo)) {
                    this.getView().showConfirm(groupInputErrorInfo, MessageBoxOptions.Toast);
                    evt.setCancel(true);
                }

                // When the service reports the activity as changed, the user is told HR has
                // already submitted and the click is cancelled so click does not submit again.
                boolean collectActivityChange = ServiceFactory.getService(ICollectService.class)
                        .isCollectActivityChange(dataEntity);

                if (collectActivityChange) {
                    this.getView().showErrorNotification(ResManager.loadKDString("HR已为您提交，无需重复操作",
                            "CollectActivityPlugin_4", "hr-hom-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * Performs the submit, or for the status label shows a notice for FAIL and REMIT. Submit first
     * compares the approval status stored in hom_collect with the page's; a mismatch only reports
     * success and refreshes this page, without saving anything.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Button) {
            Button submit = (Button) evt.getSource();

            DynamicObject collectActivity = this.getModel().getDataEntity();
            String approvestatus = collectActivity.getString("approvestatus");

            if ("submit".equals(submit.getKey())) {


                DynamicObject dbCollectActivity = HomCommonRepository
                        .queryDynamicObject("hom_collect",
                                "approvestatus",
                                new QFilter[]{new QFilter("id", "=",
                                        collectActivity.getLong("id"))});
                String dbApprovestatus = dbCollectActivity.getString("approvestatus");
                if (!HRStringUtils.equals(dbApprovestatus, approvestatus)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功",
                            "CollectActivityMobilePlugin_3",
                            "hr-hom-formplugin", new Object[0]));
                    this.getView().invokeOperation("refresh");
                    return;
                }

                // A non-empty approval status means a resubmission after review; a first
                // submission must consent the INFOCOLLECTION task for the onboarding id first and
                // stops with an error toast if that operation fails.
                boolean isApprove = !HRStringUtils.isEmpty(approvestatus);

                List<Long> ids = new ArrayList<>();
                ids.add(this.getModel().getDataEntity().getLong("onboard.id"));
                if (!isApprove) {
                    OperationResult operationResult = IActivityDomainService.getInstance()
                            .batchConsentTask(ids, ActivityNumberEnum.INFOCOLLECTION);
                    if (!operationResult.isSuccess()) {
                        String errorPrefix = ResManager.loadKDString("确认并提交失败:",
                                "CollectActivityMobilePlugin_6",
                                "hr-hom-formplugin", new Object[0]);

                        this.getView().showErrorNotification(errorPrefix + ErrorInfoUtils.getMessage(operationResult));
                        return;
                    }
                }
                // A resubmission puts the record back to APPROVING; a first submission sets
                // collectstatus to FINISH, which afterBindData and cellClick then treat as
                // read-only.
                if (isApprove) {
                    this.getModel().setValue("approvestatus", CollectApproveStatusEnum.APPROVING.getStatus());
                } else {
                    this.getModel().setValue("collectstatus", CollectManageStatusEnum.FINISH.getStatus());
                }

                //修改状态
                long collectactivity = this.getModel().getDataEntity().getLong("id");
                String onboardId = this.getModel().getDataEntity().getString("onboard.id");
                // Group statuses are marked completed before the record is saved, then the
                // modified model entity is written to hom_collect.
                ServiceFactory.
                        getService(ICollectGroupStatusService.class).setActiveStatusCompleted(onboardId, collectactivity);
                HomCommonRepository.updateDynamicObject("hom_collect", this.getModel().getDataEntity());
                this.getView().showSuccessNotification(ResManager.loadKDString("信息提交成功",
                        "CollectActivityMobilePlugin_4",
                        "hr-hom-formplugin", new Object[0]));
                // The parent views are closed and refreshed before this page closes itself.
                refresh();
                this.getView().invokeOperation("close");
            } else if (HRStringUtils.equals(submit.getKey(), ACTIVITY_STATUS_LABEL)
                    && !HRStringUtils.isEmpty(approvestatus)) {
                // Only FAIL and REMIT, whose labels end in ">", answer a tap; the toast uses the
                // shared title and this plugin as listener with an empty callback id.
                CollectApproveStatusEnum approvesStatus = CollectApproveStatusEnum.valueByStatus(approvestatus);
                if (CollectApproveStatusEnum.FAIL == approvesStatus) {
                    String remark = ResManager.loadKDString("您的采集信息不通过，请联系HR",
                            "CollectActivityMobilePlugin_1",
                            "hr-hom-formplugin", new Object[0]);
                    this.getView().showConfirm(title, remark, MessageBoxOptions.Toast,
                            ConfirmTypes.Default, new ConfirmCallBackListener("", this));
                } else if (CollectApproveStatusEnum.REMIT == approvesStatus) {
                    String remark = ResManager.loadKDString("您的采集信息无需审核，请继续其他入职流程",
                            "CollectActivityMobilePlugin_2",
                            "hr-hom-formplugin", new Object[0]);
                    this.getView().showConfirm(title, remark, MessageBoxOptions.Toast,
                            ConfirmTypes.Default, new ConfirmCallBackListener("", this));
                }
            }
        }


    }

    private void refresh() {
        // Closes the parent page and refreshes the one above it, or refreshes the parent itself
        // when it has no parent; each operation invoked on another view is followed by
        // sendFormAction from this view. With no parent nothing happens.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.invokeOperation("close");
            this.getView().sendFormAction(parentView);
            IFormView lastView = parentView.getParentView();
            if (lastView != null) {
                lastView.invokeOperation("refresh");
                this.getView().sendFormAction(lastView);
            } else {
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }
        }
    }
}
