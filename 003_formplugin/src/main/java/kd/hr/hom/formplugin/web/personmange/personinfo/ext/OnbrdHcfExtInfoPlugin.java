/*
 * Builds one collapsible group at form load for each onboarding info configuration whose view page
 * the user may open, and embeds that configuration's child page in the group.
 * loadCustomControlMetas generates the group metadata and caches a map from button keys to config
 * ids. onGetControl binds the toolbars so their clicks reach itemClick, and afterBindData sets
 * button visibility from enrollment status and loads every child page in view mode. The modify,
 * cancel and save buttons switch a single-record group's child page between edit and view, and
 * confirmCallBack finishes a cancel once the user agrees to drop unsaved changes. Control keys end
 * in the config's position in the getAllConfigs array, so every method relies on that array
 * keeping the same order from call to call.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo.ext;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConBarItemAp;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.container.AdvConSummaryPanelAp;
import kd.bos.metadata.form.container.AdvConToolbarAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.repository.OnbrdInfoConfigRepository;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.formplugin.web.base.HomOnbrdDataBaseEdit;

/**
 * 入职信息扩展页面插件，按配置动态生成分组并嵌入子页面
 */
public class OnbrdHcfExtInfoPlugin extends HomOnbrdDataBaseEdit {
    private static final Log logger = LogFactory.getLog(OnbrdHcfExtInfoPlugin.class);
    /**
     * Appended after each generated prefix, so for position 3 the toolbar key is
     * "advcontoolbaraphcfext3" and the inner panel key is "flexpanelaphcfext3".
     */
    private static final String SUFFIX = "hcfext";
    private static final String CONTAINER_KEY = "hcfext";
    /**
     * Prefix of the innermost flex panel of each group; together with SUFFIX and the index it
     * gives the default target container that embedded pages open into.
     */
    private static final String TARGET_KEY = "flexpanelap";
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    /**
     * Page cache key under which the JSON of the button-to-config-id map is stored for itemClick
     * to read back.
     */
    private static final String CONFIG = "config";
    private static final String CONFIGMAP = "configMap";
    /**
     * Literal captions for the generated modify, cancel and save buttons.
     */
    private static final String MODIFY = "修改";
    private static final String CANCEL = "取消";
    private static final String SAVE = "保存";

    /**
     * Runs before the view exists and injects the generated groups as the items of the control
     * keyed CONTAINER_KEY; returns without adding anything when no configuration is found.
     */
    @Override
    public void loadCustomControlMetas(final LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        DynamicObject[] configs = OnbrdInfoConfigRepository.getInstance().getAllConfigs();
        if (ArrayUtils.isEmpty(configs)) {
            return;
        }
        IOnbrdCommonAppService onbrdCommonAppService = IOnbrdCommonAppService.getInstance();
        // Collects button key to config id pairs while the toolbars are built; getAdvConToolbarAp
        // fills it.
        Map<String, Long> map = new HashMap<>();
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(CONTAINER_KEY);
        // Index is the array position, not a count of added groups, so a skipped config leaves a
        // gap: with configs 0 and 2 permitted, the keys end in 0 and 2, matching what onGetControl
        // and afterBindData compute.
        for (int index = 0; index < configs.length; index++) {
            // 2.创建了advConAp区域对象。
            DynamicObject config = configs[index];
            // 子页面有权限，才添加分组
            if (!onbrdCommonAppService.checkPermission(config.getString("viewinfo"), "47150e89000000ac")) {
                // A config the user may not view produces no group at all.
                logger.info("No PermItem! pageNumber:{}", config.getString("viewinfo"));
                continue;
            }
            AdvConAp ap = new AdvConAp();
            ap.setKey("advconap" + SUFFIX + index);
            ap.setName(new LocaleString(config.getString("obj.name")));
            ap.setCollapsible(true);
            ap.setBackColor("@container-bg-color");
            ap.setStyle(this.createStyle());
            // Summary panel, toolbar and child panel are added in this order as the three parts of
            // the advanced container.
            ap.getItems().add(this.getAdvConSummaryPanelAp(index));
            ap.getItems().add(this.getAdvConToolbarAp(index, config, map));
            ap.getItems().add(this.getAdvConChildPanelAp(index));
            // 3.flexpaneap加到物理表单上
            flexPanelAp.getItems().add(ap);
        }
        // Only the generated items are sent, keyed by id, so they become the children of the
        // existing control with that id.
        Map<String, Object> params = new HashMap<>(2);
        params.put("id", CONTAINER_KEY);
        params.put("items", flexPanelAp.createControl().get("items"));
        args.getItems().add(params);

        // The cache is opened by the page id carried in the show parameter, so getConfigMap can
        // later read the map from this page's cache.
        PageCache cache = new PageCache(((FormShowParameter)args.getSource()).getPageId());
        cache.put(CONFIG, SerializationUtils.toJsonString(map));
    }

    /**
     * Supplies a Toolbar control for each single-record group's toolbar key, which is what lets
     * clicks on the generated buttons reach itemClick.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        DynamicObject[] configs = OnbrdInfoConfigRepository.getInstance().getAllConfigs();
        for (int index = 0; index < configs.length; index++) {
            DynamicObject config = configs[index];
            // 多条不添加悬浮工具栏
            if (config.getBoolean("ismul")) {
                continue;
            }
            this.addItemListener(ADVCONTOOLBARAP + SUFFIX + index, e);
        }
    }

    /**
     * Reads back the map stored by loadCustomControlMetas; it holds entries only for single-record
     * configs.
     */
    private Map<String, Long> getConfigMap() {
        IPageCache pageCache = this.getView().getPageCache();
        // 获取缓存中的map
        String configStr = pageCache.get(CONFIG);
        return SerializationUtils.fromJsonString(configStr, Map.class);

    }

    /**
     * Sets each single-record toolbar's initial state and loads every configured child page in
     * view mode.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Tuple<String, String> dataIds = this.getOnbrdId();
        DynamicObject[] configs = OnbrdInfoConfigRepository.getInstance().getAllConfigs();
        // 已入职时隐藏工具栏，否则只显示修改按钮
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        boolean enrollStatus = IOnbrdBillDomainService.getInstance().isEnrolled(onbrdId);
        for (int index = 0; index < configs.length; index++) {
            DynamicObject config = configs[index];
            // 多条不处理工具栏按钮
            if (!config.getBoolean("ismul")) {
                // Once enrolled, the whole toolbar of the group is hidden, so no edit can start.
                if (enrollStatus) {
                    this.getView().setVisible(Boolean.FALSE, "advcontoolbaraphcfext" + index);
                } else {
                    // Before enrollment only the modify button is left visible; cancel and save
                    // appear when modify is clicked.
                    this.getView().setVisible(Boolean.FALSE, "btn_cancel" + index, "btn_save" + index);
                }
            }

            // 加载嵌入页面
            String containerKey = config.getString("showflex");
            // A config without its own showflex target falls back to the generated inner panel,
            // e.g. "flexpanelaphcfext1" for index 1.
            if (StringUtils.isEmpty(containerKey)) {
                containerKey = "flexpanelaphcfext" + index;
            }
            this.showEmbedPage(config, containerKey, dataIds, OperationStatus.VIEW);
        }
    }

    /**
     * Drives the modify, cancel and save buttons; the index in the clicked key selects the group's
     * container, and the map entry for the key selects its config.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Splitting on the anchored prefix leaves the index as the last piece: "btn_save2" splits
        // into "" and "2", giving index 2.
        String[] split = itemKey.split("^(btn_modity|btn_cancel|btn_save)");

        int index = Integer.parseInt(split[split.length - 1]);
        String containerKey = "flexpanelaphcfext" + index;

        IOnbrdCommonAppService onbrdCommonAppService = IOnbrdCommonAppService.getInstance();
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        String candidateId = (String) this.getView().getFormShowParameter().getCustomParam("candidateid");

        // The whole clicked key, e.g. "btn_cancel2", is looked up, and the config it maps to gives
        // the edit page number and the object number used below.
        Map<String, Long> configMap = this.getConfigMap();
        DynamicObject config = OnbrdInfoConfigRepository.getInstance().getConfigsById(configMap.get(itemKey));

        String editEntityNumber = config.getString("editinfo");
        String hcfEntityNumber = config.getString("obj.number");

        // 已入职，修改/保存直接返回
        if ((itemKey.startsWith("btn_modity") || itemKey.startsWith("btn_save"))
                && IOnbrdCommonAppService.getInstance().isEnrolledWithTip(this.getView(), onbrdId)) {
            return;
        }
        // 修改
        if (itemKey.startsWith("btn_modity")) {
            // Modify first takes the onboarding bill lock; if it cannot be obtained, nothing
            // changes.
            boolean lockOnbrdBill = IOnbrdCommonAppService.getInstance().tryRequireLockWithOnbrdBill(onbrdId, this.getView(), "hom_onbrdinfo");
            if (!lockOnbrdBill) {
                logger.info("===edit {} requireLock fail {}===", "hom_onbrdinfo", onbrdId);
                return;
            }
            // 1.校验编辑权限
            if (!onbrdCommonAppService.checkPermissionAndShowTips(editEntityNumber, "4715a0df000000ac", this.getView())) {
                return;
            }
            // 2.子页面置修改态
            this.getView().setVisible(Boolean.FALSE, itemKey);
            // Swaps modify for save and cancel, then reopens the edit page in the same container
            // in edit status.
            this.getView().setVisible(Boolean.TRUE, "btn_save" + index, "btn_cancel" + index);
            this.setChildPageStatusView(editEntityNumber, containerKey, OperationStatus.EDIT, candidateId, hcfEntityNumber);
        } else if (itemKey.startsWith("btn_cancel")) {
            // 取消
            // 判断子页面数据修改
            if (!this.isChildPageDataUnchanged(editEntityNumber, index, candidateId, hcfEntityNumber)) {
                return;
            }
            // 设置子页面可编辑性与控件的显示隐藏
            this.setChildPageStatusAndHideButton(index, editEntityNumber, hcfEntityNumber, candidateId, containerKey, OperationStatus.VIEW);
        } else if (itemKey.startsWith("btn_save")) {
            // 保存
            boolean flag = this.invokeChildOperation(editEntityNumber, "save");
            if (!flag) {
                return;
            }
            // 设置子页面可编辑性与控件的显示隐藏
            this.setChildPageStatusAndHideButton(index, editEntityNumber, hcfEntityNumber, candidateId, containerKey, OperationStatus.VIEW);
        }
    }

    /**
     * Completes a cancel that isChildPageDataUnchanged deferred; acts only on its own callback id
     * and only when the user chose the button labelled to exit without saving.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (!HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "extConfirmCallBack")) {
            return;
        }
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }
        // The cancel context was written to the page cache before the confirm box opened, because
        // the answer arrives in this separate request.
        IPageCache pageCache = this.getPageCache();
        String pageNumber = pageCache.get("pageNumber");
        Integer index = Integer.valueOf(pageCache.get("index"));
        String objNumber = pageCache.get("objNumber");
        String candidateId = pageCache.get("candidateId");
        // Rebuilds the container key from the cached index, in the same form that itemClick
        // derives it.
        this.setChildPageStatusAndHideButton(index, pageNumber, objNumber, candidateId, "flexpanelaphcfext" + index, OperationStatus.VIEW);
    }

    /**
     * 子页面设置可视化以及子页面按钮的可视化
     *
     * @param index
     * @param pageNumber
     * @param objNumber
     * @param candidateId
     * @param containerKey
     * @param operationStatus
     */
    private void setChildPageStatusAndHideButton(int index, String pageNumber, String objNumber,
                                                 String candidateId, String containerKey,
                                                 OperationStatus operationStatus) {
        // Reloads the child page first, then restores the view-state buttons: modify shown, save
        // and cancel hidden.
        this.setChildPageStatusView(pageNumber, containerKey, operationStatus, candidateId, objNumber);
        this.getView().setVisible(Boolean.TRUE, "btn_modity" + index);
        this.getView().setVisible(Boolean.FALSE, "btn_save" + index, "btn_cancel" + index);
    }

    /**
     * 设置子页面可编辑性
     *
     * @param containerKey  容器key
     * @param operationStatus
     */
    private void setChildPageStatusView(String this_form, String containerKey, OperationStatus operationStatus, String candidateId, String objNumber) {
        // Opens the given form in the container in place of the current child page; only
        // candidateid and obj are passed to it, fewer parameters than showEmbedPage passes.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(containerKey);
        formShowParameter.setCustomParam("candidateid", candidateId);
        formShowParameter.setCustomParam("obj", objNumber);
        formShowParameter.setFormId(this_form);
        formShowParameter.setStatus(operationStatus);
        formShowParameter.setSendToClient(true);
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // 按页面编码缓存子页面pageId
        pageCache.put(this_form, formShowParameter.getPageId());
        logger.info("this.getView().getPageId():" + this.getView().getPageId() + ", formShowParameter.getPageId():" + formShowParameter.getPageId() + ", pageNumber:" + this_form);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 判断子页面是否发生了数据变更，有变更时弹出确认框
     *
     * @return true-子页面数据未发生变更
     */
    private boolean isChildPageDataUnchanged(String pageNumber, Integer index, String candidateId, String objNumber) {
        // Asks for confirmation only when the child view exists, has a model and reports changed
        // data; otherwise cancel proceeds at once.
        IFormView childView = this.getEmbedPageView(pageNumber);
        if (childView != null && childView.getModel() != null && childView.getModel().getDataChanged()) {
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            // The Cancel result is labelled as a return to editing and Yes as exiting, so only Yes
            // lets confirmCallBack switch the page back to view.
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AbstractFormDrawEdit_6", "hr-hom-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "AbstractFormDrawEdit_7", "hr-hom-formplugin", new Object[0]));
            String msg = String.format(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？%s若不保存，将丢失这些更改。", "AbstractFormDrawEdit_9", "hr-hom-formplugin", new Object[0]), System.lineSeparator());
            String changeDesc = childView.getModel().getChangeDesc();
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("extConfirmCallBack", this);
            this.getView().showConfirm(msg, changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            // Saves what confirmCallBack needs to finish the cancel, since this method returns
            // false before the user has answered.
            IPageCache pageCache = this.getPageCache();
            pageCache.put("pageNumber", pageNumber);
            pageCache.put("index", String.valueOf(index));
            pageCache.put("candidateId", candidateId);
            pageCache.put("objNumber", objNumber);
            return false;
        }
        return true;
    }

    /**
     * 加载嵌入页面
     *
     * @param containerKey 容器key
     * @param dataIds      dataIds-key:onbrdId,value:candidateId
     */
    private void showEmbedPage(final DynamicObject config, final String containerKey,
                               final Tuple<String, String> dataIds, OperationStatus operationStatus) {
        // Opens one configured child page in view mode, passing the config's fields through custom
        // parameters.
        logger.info("containerKey={}, dataIds={}, config={}", containerKey, dataIds, config);
        FormShowParameter formShowParameter = new FormShowParameter();
        String pageNumber = config.getString("viewinfo");
        try {
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey(containerKey);
            // item1 is the onboarding bill id and item2 the candidate id, as built by getOnbrdId.
            formShowParameter.setCustomParam("onbrdid", dataIds.item1);
            formShowParameter.setCustomParam("candidateid", dataIds.item2);
            formShowParameter.setCustomParam("showinfo", config.getString("showinfo"));
            formShowParameter.setCustomParam("editinfo", config.getString("editinfo"));
            formShowParameter.setCustomParam("objname", config.getString("obj.name"));
            formShowParameter.setCustomParam("obj", config.getString("obj.number"));
            formShowParameter.setCustomParam("showcols", config.getString("showcols"));
            formShowParameter.setCustomParam("ismul", config.getBoolean("ismul"));
            formShowParameter.setCustomParam("showtype", config.getString("showtype"));

            formShowParameter.setFormId(pageNumber);
            formShowParameter.setStatus(operationStatus);
            formShowParameter.setSendToClient(true);

            IPageCache pageCache = this.getView().getService(IPageCache.class);
            // 按页面编码缓存子页面pageId
            pageCache.put(pageNumber, formShowParameter.getPageId());
            logger.info("this.getView().getPageId():" + this.getView().getPageId() + ", formShowParameter.getPageId():" + formShowParameter.getPageId() + ", pageNumber:" + pageNumber);
            this.getView().showForm(formShowParameter);
        } catch (Exception exception) {

            // A failure is logged and swallowed, so the afterBindData loop goes on to load the
            // remaining pages.
            logger.error("pageNumber = {}, error:", pageNumber, exception);
        }
    }

    /**
     * Reads the onboarding bill id and candidate id from this form's custom parameters and returns
     * the bill id as text.
     */
    private Tuple<String, String> getOnbrdId() {
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        String candidateId = (String) this.getView().getFormShowParameter().getCustomParam("candidateid");
        // 设置单据Id和候选人Id
        return Tuple.create(onbrdId.toString(), candidateId);
    }

    /**
     * Builds the innermost column-flex panel whose key is the default target container for the
     * group's embedded page.
     */
    private FlexPanelAp getFlexPanelAp(int index) {
        FlexPanelAp ap = new FlexPanelAp();
        ap.setKey(TARGET_KEY + SUFFIX + index);
        ap.setName(new LocaleString("内嵌信息区" + SUFFIX + index));
        ap.setCollapsible(false);
        ap.setDirection("column");
        ap.setJustifyContent("flex-start");
        ap.setAlignItems("flex-start");
        return ap;
    }

    /**
     * Wraps the inner flex panel as the body of the advanced container.
     */
    private AdvConChildPanelAp getAdvConChildPanelAp(int index) {
        AdvConChildPanelAp ap = new AdvConChildPanelAp();
        ap.setKey("advconchildpanelap" + SUFFIX + index);
        ap.getItems().add(this.getFlexPanelAp(index));
        return ap;
    }

    /**
     * Builds the group's toolbar; only single-record configs get the three buttons and map
     * entries, and multi-record configs get an empty toolbar.
     */
    private AdvConToolbarAp getAdvConToolbarAp(int index, DynamicObject config, Map<String, Long> map) {
        AdvConToolbarAp ap = new AdvConToolbarAp();
        ap.setKey(ADVCONTOOLBARAP + SUFFIX + index);
        ap.setName(new LocaleString(ADVCONTOOLBARAP + SUFFIX + index));
        // 多条不添加悬浮栏
        if (!config.getBoolean("ismul")) {
            ap.getItems().add(createAdvConBarItemAp("btn_modity", MODIFY, index));
            ap.getItems().add(createAdvConBarItemAp("btn_cancel", CANCEL, index));
            ap.getItems().add(createAdvConBarItemAp("btn_save", SAVE, index));
            // 填充map
            final long configId = config.getLong("id");
            map.put("btn_modity" + index, configId);
            map.put("btn_cancel" + index, configId);
            map.put("btn_save" + index, configId);
        }
        return ap;
    }

    private AdvConBarItemAp createAdvConBarItemAp(String key, String name, int index) {
        final AdvConBarItemAp advConBarItemAp = new AdvConBarItemAp();
        // The control key carries the index so each group's buttons stay distinct, while the
        // operation key stays bare.
        advConBarItemAp.setKey(key + index);
        advConBarItemAp.setName(new LocaleString(name));
        advConBarItemAp.setOperationKey(key);
        return advConBarItemAp;
    }

    /**
     * Builds the empty summary panel, keyed per index like the other parts of the group.
     */
    private ControlAp<?> getAdvConSummaryPanelAp(int index) {
        AdvConSummaryPanelAp ap = new AdvConSummaryPanelAp();
        ap.setKey("advconsummarypanelap" + SUFFIX + index);
        ap.setName(new LocaleString("advconsummarypanelap_ext" + index));
        return ap;
    }

    /**
     * Container style whose border is set by setBorder.
     */
    private Style createStyle() {
        Style style = new Style();
        style.setBorder(this.setBorder());
        return style;
    }

    private Border setBorder() {
        Border border = new Border();
        // Thicker top border and thin bottom border, written in width_style_color form.
        border.setTop("10px_solid_#F2F2F2");
        border.setBottom("1px_solid_#F2F2F2");
        return border;
    }

    /**
     * Responds only when the control being requested has this toolbar key; other keys pass through
     * untouched.
     */
    private void addItemListener(String buttonKey, final OnGetControlArgs e) {
        if (StringUtils.equals(buttonKey, e.getKey())) {
            final Toolbar bar = new Toolbar();
            bar.setKey(buttonKey);
            bar.setView(this.getView());
            // Registers this plugin as the click listener, so button clicks are handled by
            // itemClick above.
            bar.addItemClickListener(this);
            e.setControl(bar);
        }
    }
}
