/*
 * Terminates ("breaks up") onboarding bills and runs the follow-up work. doSomethingsWithBreakup
 * is the entry point: it loads the bills and their collection records, then marks both terminated
 * in one transaction through breakupOnBrd. On success it copies each bill's breakup date onto its
 * candidate and queues notifications on a shared pool. It then shows a per-bill result dialog,
 * handles share tasks, messages the rule engine and ends related tasks and workflows.
 * validateBreakupData separately flags bills whose process has already ended, or that lack a
 * breakup type or reason.
 */
package kd.hr.hom.business.application.impl.onbrd;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.onbrd.IOnbrdBreakupAppService;
import kd.hr.hom.business.application.staff.IStaffUseService;
import kd.hr.hom.business.application.tsc.IBreakupOnbrdBillService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.common.ISendMessageService;
import kd.hr.hom.business.domain.service.hcf.IHcfDataDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.business.mq.action.MessagePublisher;
import kd.hr.hom.common.constant.ActionMessageConstants;
import kd.hr.hom.common.enums.AuditStatusEnum;
import kd.hr.hom.common.enums.BillStatusEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.ProcessStatusEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.sdk.hr.common.entity.ValidResult;
import kd.sdk.hr.common.enums.TipTypeEnum;
import kd.sdk.hr.hom.business.onbrd.IShareTaskService;

/**
 * description: 入职单终止业务实现类
 */
public class OnbrdBreakupAppServiceImpl implements IOnbrdBreakupAppService {

    private static final Log logger = LogFactory.getLog(OnbrdBreakupAppServiceImpl.class);

    /**
     * One static pool shared by every instance; all asynchronous work below is queued here, so
     * failures inside those tasks never change the value doSomethingsWithBreakup returns.
     */
    private static final ThreadPool threadPool = ThreadPools.newCachedThreadPool("OnbrdBreakupAppServiceImpl", 5, 1000);

    /**
     * Fields loaded for each bill: those breakupOnBrd writes, those getTemplateExportDataList
     * reads for the result grid, and candidate, which syncPreserveStartDate follows.
     * syncPreserveStartDate declares a local variable with the same name that hides this one.
     */
    private static final String properties = "id,candidate,enrollstatus,processstatus,breakupdate,breakuptype,breakupreason,breakupremarks,"
        + "name,resumeno,employeeno,effectdate,billstatus,onbrdtype,auditstatus,datasource,offernumber,offerid,billno";

    /**
     * 放弃入职，仅包含入职单的信息
     */
    @Override
    public DynamicObject[] queryOnbrdBillsForBreakup(List<Object> breakupOnbrdBillIds) {
        // Bills are matched purely by primary key; the returned array holds only the bills that
        // still exist.
        QFilter qFilter = new QFilter("id", "in", breakupOnbrdBillIds);
        return IOnbrdBillDomainService.getInstance().findOnbrdBills(properties, new QFilter[]{qFilter});
    }

    /**
     * 放弃入职，批量修改入职单
     *
     * @param onbrdBillArray 入组单数组
     * @param breakupType    放弃类型
     * @param breakupReason  放弃原因
     * @param breakupRemarks 放弃说明
     * @param collectArray   采集信息
     * @return 是否成功
     */
    @Override
    public boolean breakupOnBrd(DynamicObject[] onbrdBillArray, DynamicObject breakupType, DynamicObject breakupReason,
                                String breakupRemarks, DynamicObject[] collectArray) {
        boolean flag = true;
        // Opens a transaction scope so the bill save and the collection-record update commit or
        // roll back together.
        TXHandle txHandle = TX.required();
        try {
            for (DynamicObject onbrdBill : onbrdBillArray) {
                // Each bill is marked BREAK_UP and moved to END_PROCESS. validateBreakupData
                // relies on END_PROCESS to reject a second breakup of the same bill.
                onbrdBill.set("enrollstatus", OnbrdStatusEnum.BREAK_UP.toString());
                // 审核不通过的单据保持原单据状态
                if (!BillStatusEnum.AUDIT_NO_PASS.getCode().equals(onbrdBill.get("billstatus"))) {
                    // Only bills not in AUDIT_NO_PASS are moved to DISCARD; a bill that failed
                    // audit keeps AUDIT_NO_PASS, but its audit status is still set to DISCARD
                    // below.
                    onbrdBill.set("billstatus", BillStatusEnum.DISCARD.getCode());
                }
                onbrdBill.set("auditstatus", AuditStatusEnum.DISCARD.getCode());
                onbrdBill.set("processstatus", ProcessStatusEnum.END_PROCESS.getValue());
                onbrdBill.set("breakupdate", new Date());
                // A missing type or reason is stored as id 0L rather than null, so the reference
                // field always receives a value.
                onbrdBill.set("breakuptype", breakupType == null ? 0L : breakupType.getLong("id"));
                onbrdBill.set("breakupreason", breakupReason == null ? 0L : breakupReason.getLong("id"));
                onbrdBill.set("breakupremarks", breakupRemarks);
            }
            IOnbrdBillDomainService.getInstance().saveOnbrdBillInfos(onbrdBillArray);

            // 采集信息领用单终止
            if (!HRArrayUtils.isEmpty(collectArray)) {
                // Collection records only exist when the caller found some; an empty or null array
                // skips this update entirely.
                for (DynamicObject collect : collectArray) {
                    collect.set("acceptstatus", "40");
                    collect.set("acceptmodifytime", new Date());
                }
                HomCommonRepository.updateDynamicObjects("hom_collect", collectArray);
            }

        } catch (Exception throwable) {
            flag = false;
            logger.error(throwable);
            txHandle.markRollback();
            return flag;
        } finally {
            // Runs on both paths, including after the early return in the catch block, so the
            // handle is always closed.
            txHandle.close();
        }
        return flag;
    }

    /**
     * 跳转入职单终止单据页面
     *
     * @param formView 表单视图
     * @param onbrdIdArray 入职单ID数组
     * @param closeCallBack 关闭回调
     */
    @Override
    public void showOnbrdBreakupPage(IFormView formView, Long[] onbrdIdArray, CloseCallBack closeCallBack) {
        // Only ids are loaded; the query is just an existence check before the form opens.
        QFilter idFilter = new QFilter("id", "in", onbrdIdArray);
        DynamicObject[] onbrdBills = IOnbrdBillDomainService.getInstance().findOnbrdBills("id", new QFilter[]{idFilter});
        // 单据在数据库找不到时提示
        if (HRArrayUtils.isEmpty(onbrdBills)) {
            formView.showTipNotification(
                ResManager.loadKDString("在数据库找不到对应的记录！", "OnbrdBreakupAppServiceImpl_0", "hr-hom-business"));
            // When no bill is found, a tip is shown and the termination form is never opened.
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("hom_onbrdbreakup");
        formShowParameter.setStatus(OperationStatus.EDIT);
        // The original id array is passed on unchanged. If only some ids were found, the missing
        // ones still reach the form.
        formShowParameter.setCustomParam("breakup_onbrd_person_ids", onbrdIdArray);
        formShowParameter.setCloseCallBack(closeCallBack);
        formView.showForm(formShowParameter);
    }

    /**
     * 同步终止日期为人才库的保留期开始时间
     *
     * @param onbrdBillArray 入组信息
     */
    @Override
    public void syncPreserveStartDate(DynamicObject[] onbrdBillArray) {
        IHcfDataDomainService hcfDataDomainService = IHcfDataDomainService.getInstance();

        // 获取候选人id集合
        List<Long> candidateIds = Stream.of(onbrdBillArray)
            .map(onbrdBill -> onbrdBill.getLong("candidate.id"))
            .collect(Collectors.toList());
        String properties = "id" + "," + "name" + "," + "number"
                + "," + "preservestartdate" + "," + "datasource"
                + "," + "entrynumber" + "," + "appfileid";
        QFilter qFilter = new QFilter("id", "in", candidateIds);
        // Candidates are read with the properties listed just above. The loop below looks each one
        // up by candidate number, not by the id used in this filter.
        Map<String, DynamicObject> candidateMap = hcfDataDomainService.queryCandidate(properties, new QFilter[]{qFilter});

        if (CollectionUtils.isEmpty(candidateMap)) {
            // No matching candidate means nothing to update, so no save call is made.
            return;
        }

        // 需要更新的候选人
        List<DynamicObject> candidateUpdateList = Lists.newArrayListWithExpectedSize(onbrdBillArray.length);
        for (DynamicObject onbrdBill : onbrdBillArray) {
            String candidateNumber = onbrdBill.getString("candidate.number");
            DynamicObject candidateDB = candidateMap.get(candidateNumber);
            if (!HOMObjectUtils.isEmpty(candidateDB)) {
                // The update goes through a copy of the stored candidate, with only
                // preservestartdate changed on it.
                DynamicObject candidateUpdate = HOMObjectUtils.copyHcfHisDynamicObject("hcf_candidate", candidateDB);
                // Reads breakupdate from the in-memory bill, so this must run after breakupOnBrd
                // has set it. Called earlier, it would copy the bill's previous value.
                candidateUpdate.set("preservestartdate", onbrdBill.get("breakupdate"));
                candidateUpdateList.add(candidateUpdate);
            }
        }
        // Can be called with an empty array when no bill's candidate number matched a loaded
        // candidate.
        hcfDataDomainService.saveCandidateWithResult(candidateUpdateList.toArray(new DynamicObject[0]));
    }

    /**
     * 入职单操作后的处理函数
     *
     * @param breakupOnbrdBillIds 应对象单集合
     * @param breakupType         放弃类型
     * @param breakupReason       放弃原因
     * @param breakupRemarks      放弃说明
     * @param formPlugin          表单插件
     * @return 是否成功
     */
    @Override
    public boolean doSomethingsWithBreakup(List<Object> breakupOnbrdBillIds, DynamicObject breakupType, DynamicObject breakupReason,
                                           String breakupRemarks, AbstractFormPlugin formPlugin) {

        DynamicObject[] onbrdBillArray = queryOnbrdBillsForBreakup(breakupOnbrdBillIds);
        // Selects collection records tied to these bills whose acceptstatus is not a single space;
        // only acceptstatus and acceptmodifytime are loaded, since those are the only fields
        // breakupOnBrd writes.
        QFilter filter = new QFilter("acceptstatus", "!=", " ").and("onboard", "in", breakupOnbrdBillIds);
        DynamicObject[] collectArray = HomCommonRepository.queryDynamicObjects("hom_collect",
                "acceptstatus,acceptmodifytime", filter);

        List<DynamicObject> allBillDynamicObjects = Lists.newArrayList(onbrdBillArray);
        List<DynamicObject> successBillDynamicObjects = new ArrayList<>();

        // The outcome is all or nothing. On false, successBillDynamicObjects stays empty, so the
        // dialog reports every bill as failed and every later step receives an empty id list.
        boolean flag = breakupOnBrd(onbrdBillArray, breakupType, breakupReason, breakupRemarks, collectArray);
        // 本次操作全部成功则 所有单据都成功
        if (flag) {
            // The success list is the same list object as the full list, not a copy.
            successBillDynamicObjects = allBillDynamicObjects;

            // 更新保留期开始时间
            syncPreserveStartDate(onbrdBillArray);

            // Effectively final alias so the lambdas below can capture the list.
            List<DynamicObject> finalSuccessBillDynamicObjects = successBillDynamicObjects;
            // This task, unlike the staff, rule-engine and workflow tasks below, is submitted
            // without passing RequestContext.getOrCreate().
            threadPool.execute(() -> {
                IBreakupOnbrdBillService.getInstance().sendBreakupOnbrdMsg(finalSuccessBillDynamicObjects);
            });

            // 入职终止发送流程消息
			threadPool.execute(() -> finalSuccessBillDynamicObjects.forEach(onBrdBill -> {
				try {
					Map<String, Object> messageInfo = new HashMap<>(2);
					messageInfo.put("onbrdbill", onBrdBill.getLong("id"));
					// The message number joins the bill id and the current time in milliseconds.
					// For example, id 42 at clock value 1000 gives "42_1000", so repeated breakups
					// of one bill get distinct numbers.
					String msgNumber = String.format("%s_%s", onBrdBill.getString("id"), System.currentTimeMillis());
					MessagePublisher.sendActionMessage(msgNumber, "MP20230719001092",
							String.format(Locale.ROOT,
							    ResManager.loadKDString("入职单据%s终止", "OnbrdBreakupAppServiceImpl_12",
							        "hr-hom-business"),
									onBrdBill.getString("billno")),
							ActionMessageConstants.ACTION_ID_BREAK_UP_ON_BRD_ROLLBACK,
							Lists.newArrayList(messageInfo));
				} catch (Exception e) {
					logger.error("send msg error", e);
				}
            }));

            // 入职终止后通知编制使用服务
            List<Long> successIds =
                successBillDynamicObjects.stream().map(onbrdBill -> onbrdBill.getLong("id")).collect(Collectors.toList());
            // This successIds belongs to the if block. A second list of the same name is built
            // after the block for the steps that run whatever the outcome.
            threadPool.execute(() -> {
                IStaffUseService.getInstance().sendMsgForOnbrdBreakUp(successIds);
            }, RequestContext.getOrCreate());
        }

        logger.info("breakupOnBrdFinally");

        // Without a form plugin, no result dialog is shown; everything else still runs.
        if (formPlugin != null) {
            showPageBreakupResult(allBillDynamicObjects, successBillDynamicObjects, formPlugin);
        }

        // 处理共享任务
        List<Long> successIds =
            successBillDynamicObjects.stream().map(onbrdBill -> onbrdBill.getLong("id")).collect(Collectors.toList());

        logger.info("dealShareTask");

        // Share tasks are handled through the extension proxy for IShareTaskService with scene
        // "breakup" and entity "hom_onbrdinfo". This call runs on the caller's thread, unlike the
        // steps around it.
        HRPluginProxy<IShareTaskService> hrPluginProxy = HRPlugInProxyFactory.create(null, IShareTaskService.class,
            "kd.sdk.hr.hom.business.onbrd.IShareTaskService", null);
        hrPluginProxy.callReplace(plugin -> {
            plugin.dealShareTask("breakup", "hom_onbrdinfo", successIds);
            return null;
        });

        // 发送入职终止消息，给规则引擎
        threadPool.execute(() -> {
            // Sends the NOTICE_TERMINATION scene for the successful ids; on a failed breakup the
            // list is empty.
            ServiceFactory.getService(ISendMessageService.class).sendMessage(successIds, RuleEngineSceneNumberEnum.NOTICE_TERMINATION);
        }, RequestContext.getOrCreate());

        // 终止入职相关任务及流程
        threadPool.execute(() -> {
            logger.info("batchTerminateTask start to abandon workflow");
            // A failure while ending tasks is only logged as a warning, so workflow termination
            // below still runs. Its own exceptions are not caught here.
            try {
                IActivityDomainService.getInstance().batchTerminateTask(successIds);
            } catch (Exception exception) {
                logger.warn("batchTerminateTask catch to abandon workflow:", exception);
            }
            logger.info("batchTerminateFlow start to abandon workflow");
            IActivityDomainService.getInstance().batchTerminateFlow(successIds);
            logger.info("batchTerminateFlow success to abandon workflow");
        }, RequestContext.getOrCreate());

        logger.info("End breakupOnBrd");
        // Returns the transaction result only; the asynchronous steps may still be running or may
        // fail later.
        return flag;
    }

    /**
     * 显示本页操作成功，本页对入职单终止操作的弹窗
     *
     * @param allBills     全部的入职单的List集合
     * @param successBills 处理成功的入职单的List集合
     * @param formPlugin   表单插件
     */
    @Override
    public void showPageBreakupResult(List<DynamicObject> allBills, List<DynamicObject> successBills, AbstractFormPlugin formPlugin) {
        int sumPerson = allBills.size();
        int successPerson = successBills.size();
        // Because breakupOnBrd succeeds or fails as a whole, the counts are either n and 0 or 0
        // and n. For example, 5 bills after a rollback give 0 successes and 5 failures.
        int failPerson = sumPerson - successPerson;

        // Ids are compared as strings because getTemplateExportDataList stores each row's id with
        // getString.
        Set<String> successIdList = successBills.stream().map(onbrdBill -> onbrdBill.getString("id")).collect(Collectors.toSet());

        List<HRExportHeadObject> headDataList = this.getHeadDataList();
        List<Map<String, Object>> templateExportDataList = getTemplateExportDataList(allBills);

        for (Map<String, Object> exportData : templateExportDataList) {
            // Every row gets a breakup_result, which fills the last column declared in
            // getHeadDataList.
            String id = exportData.get("id").toString();
            exportData.put("breakup_result",
                successIdList.contains(id) ?
                    ResManager.loadKDString("操作成功", "OnbrdBreakupAppServiceImpl_2", "hr-hom-business") :
                    ResManager.loadKDString("操作失败", "OnbrdBreakupAppServiceImpl_3", "hr-hom-business"));
        }
        showPageBatchBreakupResult(successPerson, failPerson, templateExportDataList, headDataList, formPlugin);
    }

    /**
     * 展示入职单终止的结果弹窗，在hom_result这个公用界面
     *
     * @param successPerson   成功人数
     * @param failPerson      失败人数
     * @param exportDataList  导出的数据
     * @param headDataList    导出的头数据
     * @param formPlugin      表单插件
     */
    @Override
    public void showPageBatchBreakupResult(int successPerson, int failPerson, List<Map<String, Object>> exportDataList,
                                           List<HRExportHeadObject> headDataList, AbstractFormPlugin formPlugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        String excelName = ResManager.loadKDString("批量终止入职处理结果", "OnbrdBreakupAppServiceImpl_5", "hr-hom-business");

        formShowParameter.setFormId("hom_result");
        // The counts are passed as strings, and the success and failure labels reuse the same
        // resource keys as the per-row results.
        formShowParameter.setCustomParam("hasoperation", false);
        formShowParameter.setCustomParam("successperson", String.valueOf(successPerson));
        formShowParameter.setCustomParam("successoperation",
            ResManager.loadKDString("操作成功", "OnbrdBreakupAppServiceImpl_2", "hr-hom-business"));
        formShowParameter.setCustomParam("failperson", String.valueOf(failPerson));
        formShowParameter.setCustomParam("failoperation",
            ResManager.loadKDString("操作失败", "OnbrdBreakupAppServiceImpl_3", "hr-hom-business"));
        formShowParameter.setCaption(ResManager.loadKDString("操作提示", "OnbrdBreakupAppServiceImpl_4", "hr-hom-business"));
        formShowParameter.setCustomParam("excelname", excelName);
        formShowParameter.setCustomParam("headdatalist", headDataList);
        formShowParameter.setCustomParam("exportdatalist", exportDataList);

        // Closing the result form calls back into the given plugin with action key "hom_result".
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "hom_result"));
        IFormView formView = formPlugin.getView();
        // The dialog opens from the plugin view's parent, and that parent view is then handed to
        // sendFormAction.
        formView.getParentView().showForm(formShowParameter);
        formView.sendFormAction(formView.getParentView());
    }

    /**
     * 放弃入职数据校验
     *
     * @param breakupOnbrdBillIds 应对象单集合
     * @param dataEntity          数据实体信息
     * @return 已完成流程和没有填写关键字段的单据进行过滤
     */
    @Override
    public Map<Long, ValidResult> validateBreakupData(List<Object> breakupOnbrdBillIds, DynamicObject dataEntity) {
        Map<Long, ValidResult> resultMap = Maps.newHashMapWithExpectedSize(breakupOnbrdBillIds.size());
        // Loads the same field set used for the breakup itself, through the interface instance
        // rather than this object.
        DynamicObject[] onbrdBillArray = IOnbrdBreakupAppService.getInstance().queryOnbrdBillsForBreakup(breakupOnbrdBillIds);
        // 提交的时候标识已完成流程的数据
        List<DynamicObject> changedBillDys = Stream.of(onbrdBillArray).filter(onbrdBill -> {
            String processStatus = onbrdBill.getString("processstatus");
            return HRStringUtils.equals(ProcessStatusEnum.END_PROCESS.getValue(), processStatus);
        }).collect(Collectors.toList());
        String message = ResManager.loadKDString("流程状态已发生变更，不能重复执行操作；", "OnbrdBreakupEdit_16", "hr-hom-business");
        // 标识已完成流程的数据
        for (DynamicObject changedBillDy : changedBillDys) {
            resultMap.put(changedBillDy.getLong("id"),
                new ValidResult(changedBillDy.getLong("id"), TipTypeEnum.ERROR.getName(), message, false));
        }
        // 校验放弃类型、放弃原因
        DynamicObject breakupType = dataEntity.getDynamicObject("breakuptype");
        DynamicObject breakupReason = dataEntity.getDynamicObject("breakupreason");
        // If either the type or the reason is missing, every bill without an error gets a WARNING,
        // although the message names only the reason.
        if (breakupReason == null || breakupType == null) {
            // 标识放弃原因或者放弃类型没有填写的数据
            message = ResManager.loadKDString("有内容未按要求填写：放弃原因", "OnbrdBreakupEdit_3", "hr-hom-business");
            for (DynamicObject dynamicObject : onbrdBillArray) {
                // putIfAbsent keeps an existing ERROR. For example, with 3 bills, one already
                // ended and no reason given, the map holds 1 ERROR and 2 WARNING entries. An empty
                // map means every bill passed.
                resultMap.putIfAbsent(dynamicObject.getLong("id"),
                    new ValidResult(dynamicObject.getLong("id"), TipTypeEnum.WARNING.getName(), message, false));
            }
        }
        return resultMap;
    }

    /**
     * 获取头部数据对象集合
     *
     * @return 头部数据对象集合
     */
    private List<HRExportHeadObject> getHeadDataList() {
        // Six columns whose keys must match the map keys written by getTemplateExportDataList,
        // plus breakup_result filled in by showPageBreakupResult.
        List<HRExportHeadObject> headDataList = new ArrayList<>(6);
        headDataList.add(
            new HRExportHeadObject("name", ResManager.loadKDString("姓名", "OnbrdBreakupAppServiceImpl_6", "hr-hom-business")));
        headDataList.add(new HRExportHeadObject("resumeno",
            ResManager.loadKDString("简历编号", "OnbrdBreakupAppServiceImpl_7", "hr-hom-business")));
        headDataList.add(new HRExportHeadObject("employeeno",
            ResManager.loadKDString("工号", "OnbrdBreakupAppServiceImpl_8", "hr-hom-business")));
        headDataList.add(new HRExportHeadObject("effectdate",
            ResManager.loadKDString("入职日期", "OnbrdBreakupAppServiceImpl_9", "hr-hom-business")));
        headDataList.add(new HRExportHeadObject("onbrdtype",
            ResManager.loadKDString("入职类型", "OnbrdBreakupAppServiceImpl_10", "hr-hom-business")));
        headDataList.add(new HRExportHeadObject("breakup_result",
            ResManager.loadKDString("操作结果", "OnbrdBreakupAppServiceImpl_11", "hr-hom-business")));
        return headDataList;
    }

    /**
     * 获取导出的数据集合
     *
     * @param onbrdBillList 入职单数据集合
     * @return 导出的数据集合
     */
    private List<Map<String, Object>> getTemplateExportDataList(List<DynamicObject> onbrdBillList) {
        List<Map<String, Object>> exportDataList = new ArrayList<>(onbrdBillList.size());
        for (DynamicObject dynamicObject : onbrdBillList) {
            Map<String, Object> exportData = new HashMap<>();
            // The id is kept in each row only so showPageBreakupResult can match successful bills;
            // no header column shows it.
            exportData.put("id", dynamicObject.getString("id"));
            // name is a multi-language value; a null name becomes an empty string rather than
            // null.
            OrmLocaleValue name = (OrmLocaleValue) dynamicObject.get("name");
            exportData.put("name", name == null ? "" : name.getLocaleValue());
            exportData.put("resumeno", dynamicObject.get("resumeno"));
            exportData.put("employeeno", dynamicObject.get("employeeno"));
            exportData.put("effectdate", dynamicObject.get("effectdate"));
            DynamicObject onbrdType = dynamicObject.getDynamicObject("onbrdtype");
            // The onboarding type is a reference object, so the row shows its name, or an empty
            // string when the reference is empty.
            exportData.put("onbrdtype", HRObjectUtils.isEmpty(onbrdType) ? "" : onbrdType.getString("name"));
            exportDataList.add(exportData);
        }
        return exportDataList;
    }
}
