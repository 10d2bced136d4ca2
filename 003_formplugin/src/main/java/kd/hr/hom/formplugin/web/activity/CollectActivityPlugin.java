/*
 * Runs the bill page for onboarding information collection, audit and acceptance. When the page is
 * opened from the workflow message center, it first checks the collect record and the current
 * handler, then sets a caption. After binding, it embeds a person header page and an information
 * group child page, hides buttons according to status, and shows the audit log. The child page's
 * id is cached under childPageId, and every later getChildView call resolves the child from that
 * id. Before submit, fields from the configuration snapshot are checked and synced; after a
 * successful submit the page closes. Closing is guarded by the child's cached changeFieldList and
 * a confirm dialog that confirmCallBack handles.
 */
package kd.hr.hom.formplugin.web.activity;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.repository.config.CollectConfigRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityCommonInfoService;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.business.domain.service.collect.ISyncCollectToHcf;
import kd.hr.hom.business.domain.service.common.IPreOpenFormCheckService;
import kd.hr.hom.business.domain.service.common.ISendMessageService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.CollectApproveStatusEnum;
import kd.hr.hom.common.enums.CollectDynFormTypeEnum;
import kd.hr.hom.common.enums.CollectManageStatusEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;
import kd.hr.hom.formplugin.common.CustomStyleUtils;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 采集页面
 */
public class CollectActivityPlugin extends HRCoreBaseBillEdit {
    /**
     * Written to only by beforeClosed, to trace the close path.
     */
    private static final Log LOGGER = LogFactory.getLog(CollectActivityPlugin.class);
    // 展开审核日志的图片
    private static final String VECTOR_EXPAND = "vectorap_expand";
    // 审核日志容器
    private static final String APPROVELOG_FLEX = "collectapprovelog";
    /**
     * 审核日志展开容器
     */
    private static final String APPROVELOG_EXPAND_FLEX = "collectapprovelogexpand";
    /**
     *  showway 参数的特殊取值
     */
    private static final String SHARE_REMARK = "hstc";
    /**
     * 信息采集相关页面的表单前缀
     */
    private static final Set<String> COLLECT_PAGE_PREFIX = new HashSet<>();

    static {
        // Read through isCollectPage as prefixes, so any form id that begins with one of these
        // keys counts; the set is filled once in this static block and only read afterwards.
        COLLECT_PAGE_PREFIX.add("hom_collectapprove");
        COLLECT_PAGE_PREFIX.add("hom_acceptmanage");
        COLLECT_PAGE_PREFIX.add("hom_collectmanage");
    }

    @Override
    public void registerListener(EventObject e) {
        // getControl gives null when the current form has no such image, so the listener is added
        // only where the expand image exists; super runs first so the base class listeners stay
        // registered.
        super.registerListener(e);
        // 注册展开图片的点击事件
        Image expand = this.getControl(VECTOR_EXPAND);
        if (expand != null) {
            expand.addClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is cast to Control; clicks on anything other than the expand image are
        // left to the base class handling called above.
        Control control = (Control) evt.getSource();
        // 点击展开：显示审核日志，隐藏展开容器
        if (VECTOR_EXPAND.equals(control.getKey())) {
            // Reverses the hstc layout set in showCollectApproveLog, where the embedded log starts
            // hidden behind the expand container.
            this.getView().setVisible(Boolean.TRUE, new String[]{APPROVELOG_FLEX});
            this.getView().setVisible(Boolean.FALSE, new String[]{APPROVELOG_EXPAND_FLEX});
        }
    }

    /**
     * Prefix test over COLLECT_PAGE_PREFIX: for example, hom_collectmanage_x gives true and
     * hom_activehandle gives false; formId must not be null.
     */
    private boolean isCollectPage(String formId) {
        // 判断页面是否为信息采集相关页面
        for (String pagePrefix : COLLECT_PAGE_PREFIX) {
            if (formId.startsWith(pagePrefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 仅校验从消息中心打开的页面
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // Set on every open, before the message-center test, so the ue_param flag reaches forms
        // opened from any parent.
        formShowParameter.setCustomParam("ue_param", "true");

        // Only opens whose parent is the workflow message center go through the checks and caption
        // below; any other parent returns here with only ue_param set.
        if (!"wf_msg_center".equals(formShowParameter.getParentFormId())) {
            return;
        }

        // formId and pkId are read as custom params of the message-center open; pkId is the
        // collect record key that the checks below parse with Long.parseLong.
        String formId = (String) formShowParameter.getCustomParam("formId");
        String bindBizBillId = (String) formShowParameter.getCustomParam("pkId");
        // The checks are independent ifs, not else-ifs, so each can set cancel on its own, and the
        // handler check below runs even after one of them has cancelled.
        if (formId.startsWith("hom_collectapprove") || formId.contains("hom_collectmanage")) {
            checkTemplate(e, bindBizBillId);
        }
        if (formId.startsWith("hom_acceptmanage")) {
            checkIsTermination(e, bindBizBillId);
        }
        if ("hom_activehandle".equals(formId)) {
            checkIsExistData(formShowParameter, e, bindBizBillId);
        }
        // 校验当前用户是否为处理人
        IPreOpenFormCheckService.getInstance().isHandlerCheck(e);
        // Any cancel from the record checks or the handler check stops here, so a caption is only
        // set on a page that will really open.
        if (e.isCancel()) {
            return;
        }
        setCaption(formShowParameter, formId);
    }

    /**
     * 设置页面的名字
     * @param formShowParameter formShowParameter
     * @param formId 表单id
     */
    private void setCaption(FormShowParameter formShowParameter, String formId) {
        if (!isCollectPage(formId)) {
            return;
        }
        // Casts the show parameter to BillShowParameter to read its pk id, converts it to Long,
        // and loads only acceptstatus and the onboarding person's name from hom_collect.
        Long pkId = HRJSONUtils.getLongValOfCustomParam(((BillShowParameter) formShowParameter).getPkId());
        DynamicObject dynamicObject = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "acceptstatus,onboard.name", pkId);
        String personName = dynamicObject.getString("onboard.name");
        // 信息采集-xxx
        if (formId.startsWith("hom_collectapprove")) {
            // Locale.ROOT keeps String.format from applying locale rules; for example, personName
            // A fills the %s of the localized audit template, giving that prefix followed by A.
            formShowParameter.setCaption(String.format(Locale.ROOT, ResManager.loadKDString("信息审核-%s", "CollectActivityPlugin_12", "hr-hom-formplugin"), personName));
        } else if (formId.startsWith("hom_collectmanage")) {
            formShowParameter.setCaption(String.format(Locale.ROOT, ResManager.loadKDString("信息采集-%s", "CollectActivityPlugin_10", "hr-hom-formplugin"), personName));
        } else if (formId.startsWith("hom_acceptmanage")) {
            formShowParameter.setCaption(String.format(Locale.ROOT, ResManager.loadKDString("资料验收-%s", "CollectActivityPlugin_11", "hr-hom-formplugin"), personName));
        }
    }

    /**
     * Loads the collect record with an empty field list; a pkId that is not numeric makes
     * Long.parseLong throw NumberFormatException before any lookup.
     */
    private void checkTemplate(PreOpenFormEventArgs e, String bindBizBillId) {
        // 未匹配到采集方案时不允许打开
        DynamicObject dynamicObject = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "", Long.parseLong(bindBizBillId));
        if ("0".equals(dynamicObject.getString("templateresult"))) {
            e.setCancelMessage(ResManager.loadKDString("该待入职人员暂未匹配到信息采集方案，请核对后进入信息采集列表重新匹配", "CollectActivityPlugin_0", "hr-hom-formplugin"));
            e.setCancel(true);
        }
    }

    private void checkIsTermination(PreOpenFormEventArgs e, String bindBizBillId) {
        // 已终止、取消状态的单据：在任务的数据详情打开，提示‘已终止的单据暂无详情’
        DynamicObject dyo = HomCommonRepository.queryDynamicObjectByPk("hom_collect",
            "acceptstatus,onboard.id,onboard.enrollstatus,templateresult", Long.parseLong(bindBizBillId));
        // The open is cancelled when either condition below holds: the linked onboarding record's
        // enrollstatus equals BREAK_UP, or acceptstatus is 40.
        String acceptStatus = dyo.getString("acceptstatus");
        // 入职档案取消（入职状态：流程终止）
        if (OnbrdStatusEnum.BREAK_UP.toString().equals(dyo.getString("onboard.enrollstatus"))
            // 资料验收是取消（资料验状态：取消）
            || acceptStatus.equals("40")) {
            e.setCancelMessage(ResManager.loadKDString("已终止的单据暂无详情", "CollectActivityPlugin_0", "hr-hom-formplugin"));
            e.setCancel(true);
        }
    }

    /**
     * 校验活动实例数据是否存在
     * @param formShowParameter formShowParameter
     * @param e PreOpenFormEventArgs
     * @param bindBizBillId 页面主键id
     */
    private void checkIsExistData(FormShowParameter formShowParameter, PreOpenFormEventArgs e,
                                   String bindBizBillId) {
        // The activity number from the show parameters and the onboarding id are ANDed into one
        // query; a null or empty result cancels the open.
        String number = (String) formShowParameter.getCustomParam("activity.number");
        QFilter typeFilter = new QFilter("activity.number", "=", number);
        QFilter onbFilter = new QFilter("onbrdid", "=", bindBizBillId);
        DynamicObject[] dynamicObjects = IActivityCommonInfoService.getInstance().getActivityInfo(new QFilter[]{typeFilter, onbFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            e.setCancelMessage(ResManager.loadKDString("活动的实例数据不存在", "ActivityOverViewPlugin_2", "hr-hom-formplugin"));
            e.setCancel(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Acceptance pages skip the header, info group, buttons and audit log entirely.
        String formId = this.getView().getEntityId();
        if (formId.contains("hom_acceptmanage")) {
            return;
        }
        // Order matters: showInfoGroupView stores childPageId, which submit, close and property
        // handling later read through getChildView.
        showPersonHeadView();
        showInfoGroupView();
        showButtonView();
        // 展示或控制审核意见
        showCollectApproveLog();
    }

    private void showCollectApproveLog() {
        String entityId = getView().getEntityId();
        if (entityId.startsWith("hom_collectapprove")) {
            // Audit logs are queried by this record's id. The log panels are hidden only when the
            // status is APPROVING and no log exists yet; every other case embeds the log view.
            long collectactivityId = getModel().getDataEntity().getLong("id");
            CollectApproveStatusEnum approvestatus = CollectApproveStatusEnum.valueByStatus(getModel().getDataEntity().getString("approvestatus"));
            DynamicObject[] activityLogs = HomCommonRepository.queryDynamicObjects("hom_collectlog", "id", new QFilter[]{new QFilter("collectactivity", "=",
            collectactivityId)});
            if (CollectApproveStatusEnum.APPROVING == approvestatus && HRArrayUtils.isEmpty(activityLogs)) {
                getView().setVisible(Boolean.FALSE, new String[]{APPROVELOG_FLEX});
                getView().setVisible(Boolean.FALSE, new String[]{APPROVELOG_EXPAND_FLEX});
            } else {
                setCollectLogView(collectactivityId);
                Object showway = getView().getFormShowParameter().getCustomParam("showway");
                // With showway hstc the log is embedded but left hidden, and the expand container
                // shows instead until the expand image is clicked.
                if (SHARE_REMARK.equals(showway)) {
                    // 该展示方式下只显示展开容器，隐藏审核日志
                    getView().setVisible(Boolean.TRUE, new String[]{APPROVELOG_EXPAND_FLEX});
                    getView().setVisible(Boolean.FALSE, new String[]{APPROVELOG_FLEX});
                }
            }
        }
    }

    /**
     * 设置审核意见日志信息
     * @param collectActivityId 信息采集的id
     */
    private void setCollectLogView(long collectActivityId) {
        // 隐藏展开容器
        getView().setVisible(Boolean.FALSE, new String[]{APPROVELOG_EXPAND_FLEX});
        // Embeds hom_collectlogview read-only into the log container and passes this record's id
        // as activityId; the expand container is hidden first, so the log becomes the visible
        // panel.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(APPROVELOG_FLEX);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setFormId("hom_collectlogview");
        formShowParameter.setCustomParam("activityId", collectActivityId);
        getView().showForm(formShowParameter);
    }

    private void showButtonView() {
        String entityId = getView().getEntityId();
        // Audit pages hide buttons by approve status. REJECT keeps submit and notice visible, FAIL
        // hides every action button, and other states hide submit, save and edit. Collect pages
        // hide submit, save and edit only when the status is FINISH.
        if (entityId.startsWith("hom_collectapprove")) {
            CollectApproveStatusEnum approveStatus = CollectApproveStatusEnum.valueByStatus(getModel().getDataEntity().getString("approvestatus"));
            if (CollectApproveStatusEnum.REJECT == approveStatus) {
                getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_edit",
                "approvepass", "approvereject", "approvefail"});
            } else if (CollectApproveStatusEnum.FAIL == approveStatus) {
                getView().setVisible(Boolean.FALSE, new String[]{
            "submit", "bar_save", "bar_edit", "notice", "approvepass", "approvereject", "approvefail"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"submit",
            "bar_save", "bar_edit"});
            }
        } else {
            CollectManageStatusEnum collectstatus = CollectManageStatusEnum.valueByStatus(getModel().getDataEntity().getString("collectstatus"));
            if (collectstatus == CollectManageStatusEnum.FINISH) {
                getView().setVisible(Boolean.FALSE, new String[]{"submit",
            "bar_save", "bar_edit"});
            }
        }

        // 入职流程已结束或查看状态时隐藏操作按钮
        boolean isEnroll = IOnbrdBillDomainService.getInstance().isCanOperate(getModel().getDataEntity().getLong("onboard.id"));
        if (isEnroll || OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            getView().setVisible(Boolean.FALSE, new String[]{"submit",
        "bar_save", "bar_edit", "notice", "approvepass", "approvereject",
        "approvefail"});
            getView().setVisible(Boolean.TRUE, new String[]{"bar_close"});
        }
        // 该展示方式下隐藏标题面板
        if (SHARE_REMARK.equals(getView().getFormShowParameter().getCustomParam("showway"))) {
            // hstc is checked again here, separately from the audit log handling, so the title
            // panel is hidden on both audit and collect pages.
            getView().setVisible(false, new String[]{"titlepanel"});
        }
    }

    private void showPersonHeadView() {
        // Embeds the read-only onboarding header into the personhead container. Its status text,
        // status number and activity id come from the approve status with INFOAUDIT on audit
        // pages, and otherwise from the collect status with INFOCOLLECTION.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("personhead");
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setFormId("hom_onbrdactivityhead");
        String entityId = getView().getEntityId();
        ActivityNumberEnum activityNumberEnum;
        if (entityId.startsWith("hom_collectapprove")) {
            activityNumberEnum = ActivityNumberEnum.INFOAUDIT;
            CollectApproveStatusEnum approvestatus = CollectApproveStatusEnum.valueByStatus(getModel().getDataEntity().getString("approvestatus"));
            formShowParameter.setCustomParam("activitystatusdesc", approvestatus.getDesc());
            formShowParameter.setCustomParam("statusNumber", approvestatus.getStatusNumber());
            // Only audit pages pass this extra key to the header page.
            formShowParameter.setCustomParam("hom_collectapprove", "hom_collectapprove");
        } else {
            CollectManageStatusEnum collectstatus = CollectManageStatusEnum.valueByStatus(getModel().getDataEntity().getString("collectstatus"));
            formShowParameter.setCustomParam("activitystatusdesc", collectstatus.getDesc());
            formShowParameter.setCustomParam("statusNumber", collectstatus.getStatusNumber());
            activityNumberEnum = ActivityNumberEnum.INFOCOLLECTION;
        }
        // The header receives the onboarding record id, not the collect record id.
        formShowParameter.setCustomParam("id", getModel().getDataEntity().getLong("onboard.id"));
        formShowParameter.setCustomParam("activity.id", activityNumberEnum.getId());
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Both checks below run on every operation and may each show a notification; the submit
        // validation runs only when neither has cancelled.
        AbstractOperate op = (AbstractOperate) args.getSource();
        // 入职流程已结束时不允许操作
        boolean isEnroll = IOnbrdBillDomainService.getInstance().isCanOperate(getModel().getDataEntity().getLong("onboard.id"));
        if (isEnroll) {
            getView().showErrorNotification(ResManager.loadKDString("该待入职人员入职流程已结束，请核对入职状态", "CollectActivityPlugin_0", "hr-hom-formplugin"));
            args.setCancel(true);
        }
        // 信息采集单据变动时
        boolean collectActivityChange = ServiceFactory.getService(ICollectService.class).isCollectActivityChange(getModel().getDataEntity());
        if (collectActivityChange) {
            getView().showErrorNotification(ResManager.loadKDString("候选人已提交，无需重复操作", "CollectActivityPlugin_5", "hr-hom-formplugin"));
            args.setCancel(true);
        }
        // 提交时必录字段校验
        if (!args.isCancel() && HRStringUtils.equals("donothing_submit", op.getOperateKey())) {
            doBeforeSubmit(args);
        }
    }

    /*提交时进行必录校验*/
    private void doBeforeSubmit(BeforeDoOperationEventArgs args) {
        // Rebuilds the info group configuration from the snapshot referenced by collectconfighis,
        // so validation follows the configuration the record was created with.
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        long collectConfigHisId = dataEntity.getLong("collectconfighis.id");
        DynamicObject collectConfigHis = CollectConfigRepository.queryCollectConfigHisById("", collectConfigHisId);
        InfoGroupConfigEntity infoGroupConfigEntity = ServiceFactory.getService(ICollectService.class).transferDynToEntity(collectConfigHis);
        List<InfoGroupEntity> infoGroupEntityList = infoGroupConfigEntity.getInfoGroupEntityList();
        // First pass: a non-empty error text from checkFieldList is shown as a toast confirm and
        // cancels the submit before any data is synced.
        String fieldErrorInfo = CustomStyleUtils.checkFieldList(infoGroupEntityList, getChildView(),
            dataEntity.getDynamicObject("onboard"));
        if (HRStringUtils.isNotEmpty(fieldErrorInfo)) {
            getView().showConfirm(fieldErrorInfo, MessageBoxOptions.Toast);
            args.setCancel(true);
            return;
        }
        // Second pass: messages are joined with ';' and end with '。'; for example, [a, b] shows
        // a;b。. Only when both passes are empty is the collected data synced through
        // ISyncCollectToHcf, before the submit itself runs.
        List<String> fieldDescList = CustomStyleUtils.checkFieldDescList(infoGroupEntityList, getChildView());
        if (!CollectionUtils.isEmpty(fieldDescList)) {
            getView().showTipNotification(fieldDescList.stream().collect(
                Collectors.joining(";", "", "。")));
            args.setCancel(true);
            return;
        }
        // 同步采集数据
        ServiceFactory.getService(ISyncCollectToHcf.class).saveCollectToHcf(infoGroupConfigEntity,
            getChildView(), dataEntity);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 仅在操作成功时处理
        if (HRObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        // 一键提醒
        Map<String, Runnable> map = new HashMap<>();
        // Operation keys map to follow-up handlers; any other key gets the empty default runnable,
        // so only notice and submit react here.
        map.put("donothing_notice", this::oneClickNotice);
        // 提交单据
        map.put("donothing_submit", this::submitCollectData);
        map.getOrDefault(args.getOperateKey(), () -> {
        }).run();
    }

    private void oneClickNotice() {
        DynamicObject dataEntity = getModel().getDataEntity();
        // Sends the collect notice through the COLLECT_NOTICE_MESSAGE rule-engine scene; the
        // boolean result picks the success or failure notification.
        boolean result = ServiceFactory.getService(ISendMessageService.class)
                .sendMessageNew(dataEntity, RuleEngineSceneNumberEnum.COLLECT_NOTICE_MESSAGE);
        if (result) {
            // sendtext is set to 1 inside the model's beginInit/endInit, and the record is written
            // directly through the repository rather than by a save operation.
            getModel().beginInit();
            dataEntity.set("sendtext", "1");
            HomCommonRepository.updateDynamicObject("hom_collect", dataEntity);
            getModel().endInit();
            getView().showSuccessNotification(ResManager.loadKDString("提醒成功", "CollectActivityPlugin_2", "hr-hom-formplugin"));
        } else {
            getView().showTipNotification(ResManager.loadKDString("提醒失败", "CollectActivityPlugin_3", "hr-hom-formplugin"));
        }
    }

    /**
     * 联动显示或隐藏审核意见
     * @param e 属性变更事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the showapprove property is handled. A true new value invokes hiddenapprove on the
        // child view and false invokes showapprove; the cast expects a Boolean.
        String name = e.getProperty().getName();
        if ("showapprove".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            IFormView childView = getChildView();
            if ((Boolean) newValue) {
                childView.invokeOperation("hiddenapprove");
            } else {
                childView.invokeOperation("showapprove");
            }
            // sendFormAction pushes the child's invoked operation out with this page's response.
            getView().sendFormAction(childView);
        }
    }

    /**
     * Only bar_close on non-acceptance pages is intercepted. The page's dirty flag is cleared
     * first, so the prompt depends only on the child's cached changeFieldList, a JSON list of
     * field ids.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String formId = this.getView().getEntityId();
        if (formId.contains("hom_acceptmanage")) {
            return;
        }
        String itemKey = evt.getItemKey();
        if ("bar_close".equals(itemKey)) {
            getModel().setDataChanged(false);
            IFormView childView = getChildView();
            // 取缓存
            List<Long> changeFieldList = new ArrayList<>();
            String changeFieldListStr = childView.getPageCache().get("changeFieldList");
            if (HRStringUtils.isNotEmpty(changeFieldListStr)) {
                changeFieldList = SerializationUtils.fromJsonStringToList(changeFieldListStr, Long.class);
            }
            // 遍历信息项
            long collectConfigHisId = getModel().getDataEntity().getLong("collectconfighis.id");
            DynamicObject collectConfigHis = CollectConfigRepository.queryCollectConfigHisById("", collectConfigHisId);
            InfoGroupConfigEntity infoGroupConfigEntity = ServiceFactory.getService(ICollectService.class).transferDynToEntity(collectConfigHis);
            // Copied into an effectively final variable so the lambda below can use it.
            List<Long> finalChangeFieldList = changeFieldList;
            List<InfoGroupEntity.InfoGroupField> collect = new ArrayList<>();
            // Gathers every configured field, across all groups, whose id is in the changed list;
            // for example, changed ids [5, 9] against group fields 5 and 7 yield only field 5.
            infoGroupConfigEntity.getInfoGroupEntityList().forEach(infoGroupEntity -> {
                collect.addAll(infoGroupEntity.getInfoGroupFieldList().stream().filter(field ->
                        finalChangeFieldList.contains(field.getFieldId()))
                    .collect(Collectors.toList()));
            });
            if (!collect.isEmpty()) {
                // Cancelling the click keeps the page open; the confirm carries callback id
                // changeconfirm, which confirmCallBack handles.
                evt.setCancel(true);
                // The Cancel button is relabelled to return to editing, and Yes to exit directly.
                HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AbstractCollectDynViewPlugin_9",
                    "hr-hom-formplugin"));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出",
                    "AbstractCollectDynViewPlugin_10", "hr-hom-formplugin"));
                // System.lineSeparator fills the %s so the prompt breaks onto two lines.
                String msg = String.format(
                    ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？%s若不保存，将丢失这些更改。",
                        "AbstractCollectDynViewPlugin_11", "hr-hom-formplugin"), System.lineSeparator());
                // The changed field names are joined with a full-width comma into the detail text.
                String changeDesc = String.format(
                    ResManager.loadKDString("单据头变动字段：%s", "AbstractCollectDynViewPlugin_12", "hr-hom-formplugin"),
                    collect.stream().map(InfoGroupEntity.InfoGroupField::getFieldName).collect(Collectors.joining("，")));
                // 二次确认
                this.getView().showConfirm(msg, changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                    new ConfirmCallBackListener("changeconfirm", this), btnNameMaps);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("changeconfirm".equals(callBackId)) {
            // Only a yes answer clears the cached changed list before closing, so the close
            // started here passes beforeClosed without asking again; any other answer leaves the
            // page open.
            if ("yes".equalsIgnoreCase(messageBoxClosedEvent.getResultValue())) {
                this.getChildView().getPageCache().put("changeFieldList", "");
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        LOGGER.info("###CollectActivityPlugin.beforeClosed");
        String formId = this.getView().getEntityId();
        if (formId.contains("hom_acceptmanage")) {
            return;
        }
        // Repeats the bar_close check for closes that do not come through that button.
        LOGGER.info("###CollectActivityPlugin.beforeClosed, setCheckDataChange");
        getModel().setDataChanged(false);
        // Turns off the platform's own unsaved-data check, so only the field-based prompt below
        // can stop the close.
        e.setCheckDataChange(false);
        IFormView childView = getChildView();
        // 取缓存
        List<Long> changeFieldList = new ArrayList<>();
        String changeFieldListStr = childView.getPageCache().get("changeFieldList");
        if (HRStringUtils.isNotEmpty(changeFieldListStr)) {
            // An empty or missing cache leaves the list empty, so no field matches and the close
            // goes ahead.
            changeFieldList = SerializationUtils.fromJsonStringToList(changeFieldListStr, Long.class);
        }
        // 遍历信息项
        long collectConfigHisId = getModel().getDataEntity().getLong("collectconfighis.id");
        DynamicObject collectConfigHis = CollectConfigRepository.queryCollectConfigHisById("", collectConfigHisId);
        InfoGroupConfigEntity infoGroupConfigEntity = ServiceFactory.getService(ICollectService.class).transferDynToEntity(collectConfigHis);
        List<Long> finalChangeFieldList = changeFieldList;
        List<InfoGroupEntity.InfoGroupField> collect = new ArrayList<>();
        infoGroupConfigEntity.getInfoGroupEntityList().forEach(infoGroupEntity -> {
            collect.addAll(infoGroupEntity.getInfoGroupFieldList().stream().filter(field ->
                    finalChangeFieldList.contains(field.getFieldId()))
                .collect(Collectors.toList()));
        });
        if (!collect.isEmpty()) {
            // Cancels this close; the page closes later only through the yes branch of
            // confirmCallBack.
            e.setCancel(true);
            HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AbstractCollectDynViewPlugin_9",
                "hr-hom-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出",
                "AbstractCollectDynViewPlugin_10", "hr-hom-formplugin"));
            String msg = String.format(
                ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？%s若不保存，将丢失这些更改。",
                    "AbstractCollectDynViewPlugin_11", "hr-hom-formplugin"), System.lineSeparator());
            String changeDesc = String.format(
                ResManager.loadKDString("单据头变动字段：%s", "AbstractCollectDynViewPlugin_12", "hr-hom-formplugin"),
                collect.stream().map(InfoGroupEntity.InfoGroupField::getFieldName).collect(Collectors.joining("，")));
            // 二次确认
            this.getView().showConfirm(msg, changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                new ConfirmCallBackListener("changeconfirm", this), btnNameMaps);
        }
    }

    private void submitCollectData() {
        // Runs after a successful submit. For showway hstc the page stays open and the cache is
        // kept.
        IFormView childView = getChildView();
        // 该展示方式下不关闭页面
        if (SHARE_REMARK.equals(this.getView().getFormShowParameter().getCustomParam("showway"))) {
            return;
        }
        // 清缓存
        childView.getPageCache().put("changeFieldList", "");
        // 关闭
        this.getView().invokeOperation("close");
        // Without a parent view the page just closes; with one, the parent gets a success notice
        // and a refresh.
        if (getView().getParentView() != null) {
            getView().getParentView()
                .showSuccessNotification(ResManager.loadKDString("提交成功", "AbstractCollectDynViewPlugin_4", "hr-hom-formplugin"));
            getView().getParentView().updateView();
            // Sends the parent's queued notice and refresh out with this page's response.
            getView().sendFormAction(getView().getParentView());
        }
    }

    /**
     * 展示信息组子页面
     */
    private void showInfoGroupView() {
        // 根据页面区分采集和审核的状态
        String entityId = this.getView().getEntityId();
        // The child receives collectstatus, which audit pages replace with approvestatus.
        String status = getModel().getDataEntity().getString("collectstatus");
        if (entityId.startsWith("hom_collectapprove")) {
            status = getModel().getDataEntity().getString("approvestatus");
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption("");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("infogroup");
        DynamicObject dynamicObject = getModel().getDataEntity();
        // 根据方案快照的id，查询快照数据，进行转换
        long collectConfigHisId = dynamicObject.getLong("collectconfighis.id");
        DynamicObject dataEntity = CollectConfigRepository.queryCollectConfigHisById("", collectConfigHisId);
        // Unlike the other callers, this conversion also passes the current request's org id.
        InfoGroupConfigEntity infoGroupConfigEntity = ServiceFactory.getService(ICollectService.class).transferDynToEntity(dataEntity, Long.valueOf(RequestContext.getOrCreate().getOrgId()));
        formShowParameter.setCustomParam("onboardid", getModel().getDataEntity().getLong("onboard.candidate.id"));
        formShowParameter.setCustomParam("onbrdid", getModel().getDataEntity().getLong("onboard.id"));
        formShowParameter.setCustomParam("config", infoGroupConfigEntity);
        formShowParameter.setCustomParam("status", status);
        formShowParameter.setCustomParam("formtype", CollectDynFormTypeEnum.MANAGE.getFormType());
        Object approve = getView().getFormShowParameter().getCustomParam("approve");
        // 审核页面未传参数时默认启用审核
        approve = HRObjectUtils.isEmpty(approve) && getView().getEntityId().contains("hom_collectapprove") ? "enable" : approve;
        if (!HRObjectUtils.isEmpty(approve)) {
            formShowParameter.setCustomParam("approve", approve);
            formShowParameter.setFormId("hom_infogroupdynviewapp");
        } else {
            formShowParameter.setFormId("hom_infogroupdynview");
        }
        // The child always opens in EDIT status, whatever this page's own status is.
        formShowParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(formShowParameter);
        // Cached after showForm so that getChildView can find the embedded page in later requests.
        this.getView().getPageCache().put("childPageId", formShowParameter.getPageId());
    }

    private IFormView getChildView() {
        // Resolves the embedded info group page from the id cached by showInfoGroupView.
        String childPageId = this.getView().getPageCache().get("childPageId");
        IFormView childView = this.getView().getView(childPageId);
        return childView;
    }
}
