/*
 * Runs the "start onboarding process" action for onboarding bills, from the first confirmation
 * through to the result page. showStartupConfirmPage loads the selected bills and validates them.
 * A single bill gets a yes/no prompt or a reason message; several bills get a confirm page with an
 * Excel-style pass/fail list. closedCallBack later revalidates the chosen ids, locks them, runs
 * the "startupsave" operation, releases the locks and hands the started ids to a thread pool that
 * notifies the workflow. showResultPage and generateExcelDataList build the summary form from the
 * operation result and the collected per-bill failure messages.
 */
package kd.hr.hom.business.application.impl.onbrd;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.impl.page.ShowConfirmPageServiceImpl;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdStartUpAppService;
import kd.hr.hom.business.domain.service.common.IHomDataMutexService;
import kd.hr.hom.business.domain.service.impl.onbrd.OnbrdStartUpProcessService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.hr.hom.common.util.ExportExcelUtil;
import kd.hr.hom.common.util.HOMObjectUtils;

/**
 * 启动入职流程IOnbrdStartUpAppService实现
 *
 */
public class OnbrdStartUpAppServiceImpl implements IOnbrdStartUpAppService {

    private static final Log LOGGER = LogFactory.getLog(OnbrdStartUpAppServiceImpl.class);

    /**
     * 能否启动入职流程字段
     */
    private static final String EXCEL_FIELD_IFCANDOCONFIRM = "ifCanDoConfirm";

    /**
     * 不能启动入职流程原因字段
     */
    private static final String EXCEL_FIELD_CANNOTCONFIRMREASON = "canNotConfirmReason";

    /**
     * Operation key run through OperationServiceImpl.localInvokeOperation on the
     * hom_personwaitstart entity in closedCallBack.
     */
    private static final String STARTUP_SAVE = "startupsave";
    // 需要的入职单据字段放进静态变量
    private static final String PROPERTIES_SELECTED = String.join(",", "id", "name", "resumeno", "onbrdtype", "aadminorg",
            "certificatetype", "certificatenumber", "candidate", "enrollstatus", "checkinstatus",
            "processstatus", "starttime", "effectdate", "aadminorg", "aposition", "stdposition", "ajob",
            "viewtype", "againcheckresults", "employeeno", "isreplacenumber", "apositiontype",
            "employeenoscheme", "phone", "peremail", "personfield", "personindexid");

    /**
     * 在启动入职流程成功后，异步向工作流发启动信息使用的线程池
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("OnbrdStartUpAppServiceImpl", 30);

    /**
     * 展示启动入职流程确认页面
     *
     * @param onbrdIds      入职单据ID集合
     * @param view          当前视图
     * @param closeCallBack 关闭回调
     */
    @Override
    public void showStartupConfirmPage(Collection<Long> onbrdIds, IFormView view, CloseCallBack closeCallBack) {
        // Ids with no stored bill simply drop out of the result, so the array can be shorter than
        // onbrdIds.
        QFilter qFilter = new QFilter("id", "in", onbrdIds);
        DynamicObject[] onbrdBills = IOnbrdBillDomainService.getInstance()
                .findOnbrdBills(PROPERTIES_SELECTED, new QFilter[]{qFilter});
        // 判断入职单据是否为空
        if (HRArrayUtils.isEmpty(onbrdBills)) {
            // Shows a notification and returns early when none of the ids exist, so no confirm
            // page opens.
            view.showErrorNotification(ResManager.loadKDString("在数据库找不到对应的记录！",
                    "OnbrdStartUpAppServiceImpl_0", "hr-hom-business"));
            return;
        }
        // 数据校验，返回校验错误项
        List<Tuple<DynamicObject, String>> errorBillList = new ArrayList<>(onbrdBills.length);
        // validateStartUpData adds a (bill, message) tuple to errorBillList for each failing bill
        // and returns the passing bills. The error list is presized to the bill count because at
        // most every bill fails.
        List<DynamicObject> successBillList = new OnbrdStartUpProcessService().validateStartUpData(onbrdBills, errorBillList);
        // 只是选择一条数据，采用交互式提示
        if (onbrdBills.length == 1) {
            // A single selection skips the export page. errorMsg stays null when the bill passed,
            // and showSingleConfirmPage uses that to choose a confirm prompt or a reason message.
            DynamicObject onbrdBill = onbrdBills[0];
            String errorMsg = errorBillList.isEmpty() ? null : errorBillList.get(0).item2;
            String viewType = onbrdBill.getString("viewtype");
            // The close callback's actionId is reused as the confirm callback id, so the same
            // handler gets the user's answer in both the single and the multi-bill paths.
            showSingleConfirmPage(view, closeCallBack.getActionId(), errorMsg, viewType);
            return;
        }
        // 多条数据处理，采用弹窗指导
        List<Long> successIds = successBillList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        // For several bills the counts go to the page as strings. For example, 5 selected with 3
        // passing gives "5", "3" and "2". Only the passing ids travel with the page.
        List<HRExportHeadObject> excelHead = excelHeadGenerator();
        List<Map<String, Object>> excelDataList = excelDataListGenerator(errorBillList, successBillList);
        String operation = ResManager.loadKDString("启动入职流程", "OnbrdStartUpAppServiceImpl_1", "hr-hom-business");
        String fitCondition = ResManager.loadKDString("满足启动条件", "OnbrdStartUpAppServiceImpl_2", "hr-hom-business");
        String noFitCondition = ResManager.loadKDString("不满足启动条件", "OnbrdStartUpAppServiceImpl_3", "hr-hom-business");
        String excelName = ResManager.loadKDString("启动入职流程确定", "OnbrdStartUpAppServiceImpl_4", "hr-hom-business");
        FormShowParameter confirmPage = new ShowConfirmPageServiceImpl().getConfirmPage(String.valueOf(onbrdBills.length), String.valueOf(successBillList.size()),
                String.valueOf(errorBillList.size()), null, operation,
                operation, fitCondition, noFitCondition, excelName, excelDataList, excelHead, successIds);
        // The caller's close callback is attached so the page's close returns to the caller's
        // handler.
        confirmPage.setCloseCallBack(closeCallBack);
        view.showForm(confirmPage);
    }

    /**
     * 单个入职单据的启动入职流程提示：校验通过则显示确认框，否则显示不满足条件的原因
     *
     * @param view     当前视图
     * @param actionId 回调标识
     * @param errorMsg 校验错误信息
     * @param viewType 视图类型
     */
    private void showSingleConfirmPage(IFormView view, String actionId, String errorMsg, String viewType) {
        // The same listener carries the action id for both the yes/no confirm and the failure
        // message.
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(actionId);
        if (HRStringUtils.isEmpty(errorMsg)) {
            // Bills whose view type is the AGAIN code get a shorter confirmation prompt than
            // first-time bills.
            if (HRStringUtils.equals(viewType, ViewTypeEnum.AGAIN.getCode())) {
                view.showConfirm(ResManager.loadKDString("是否确认启动入职？", "OnbrdStartUpAppServiceImpl_21", "hr-hom-business"),
                        MessageBoxOptions.YesNo, callBackListener);
            } else {
                view.showConfirm(ResManager.loadKDString("已满足启动条件，可启动入职流程，请确认是否继续？", "OnbrdStartUpAppServiceImpl_15", "hr-hom-business"),
                        MessageBoxOptions.YesNo, callBackListener);
            }
        } else {
            // A failing single bill still gets a message box with the callback, showing the
            // validation error as detail text.
            showMessage(view, ResManager.loadKDString("不满足启动条件", "OnbrdStartUpAppServiceImpl_3", "hr-hom-business"), errorMsg,
                    callBackListener);
        }
    }

    /**
     * Sends a raw "showMessage" client action instead of a standard message box, so a detail text
     * can be shown beside the main message.
     */
    public void showMessage(IFormView view, String msg, String detail, ConfirmCallBackListener callBack) {
        Map<String, Object> actionParams = new HashMap<>();
        actionParams.put("msg", msg);
        actionParams.put("detail", detail);
        actionParams.put("messageType", MessageTypes.Default);
        if (callBack != null) {
            // When a callback is given, its id goes into the action and the serialized listener is
            // cached under "ConfirmCallBackListener." plus that id, so the reply can be matched to
            // the listener. With a null callback nothing is cached and no id is sent.
            actionParams.put("id", callBack.getCallBackId());
            IPageCache cache = view.getService(IPageCache.class);
            cache.put("ConfirmCallBackListener." + callBack.getCallBackId(), SerializationUtils.toJsonString(callBack));
        }
        view.getService(IClientViewProxy.class).addAction("showMessage", actionParams);
    }


    @Override
    public FormShowParameter showResultPage(OperationResult operationResult,
                                            Map<Long, Optional<String>> validateErrMap) {
        // Failed results are logged as JSON before counting. A null result is treated as zero
        // successes and no operation errors.
        if (operationResult != null && !operationResult.isSuccess()) {
            LOGGER.error(JSONObject.toJSONString(operationResult));
        }
        // 成功人数和失败人数
        int successSize = 0;
        int failSize = 0;
        List<IOperateInfo> allErrorInfo = new ArrayList<>();
        List<Object> successPkIds = new ArrayList<>();
        if (operationResult != null) {
            allErrorInfo = operationResult.getAllErrorOrValidateInfo();
            successPkIds = operationResult.getSuccessPkIds();
            successSize = successPkIds.size();
            // Failures are counted by distinct bill id, because one bill can produce several error
            // messages. For example, messages for bills 10, 10 and 11 count as 2.
            failSize += allErrorInfo == null ? 0 : allErrorInfo.stream().map(operateInfo -> HOMObjectUtils.getLongValOfCustomParam(operateInfo.getPkValue())).distinct().count();
        }
        // A null map is replaced by an empty one so the size and later lookups need no null
        // checks.
        if (validateErrMap == null) {
            validateErrMap = new HashMap<>();
        }
        // Validation and lock failures are added on top. In closedCallBack these ids never reach
        // the operation, so they do not overlap the operation errors.
        failSize += validateErrMap.size();
        // 操作名称
        String successMsg = ResManager.loadKDString("人启动入职成功", "OnbrdStartUpAppServiceImpl_5", "hr-hom-business");
        String failMsg = ResManager.loadKDString("人启动入职失败", "OnbrdStartUpAppServiceImpl_6", "hr-hom-business");
        String excelName = ResManager.loadKDString("启动入职流程", "OnbrdStartUpAppServiceImpl_7", "hr-hom-business");
        List<HRExportHeadObject> excelHead = excelHeadGenerator();
        List<Map<String, Object>> dataList = generateExcelDataList(allErrorInfo, successPkIds, validateErrMap);
        // Opens the hom_result form modally. The counts, messages, column headers and row data are
        // passed as custom parameters for its export view.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setCustomParam("excelname", excelName);
        formShowParameter.setCustomParam("headdatalist", excelHead);
        formShowParameter.setCustomParam("exportdatalist", dataList);
        formShowParameter.setCustomParam("successperson", String.valueOf(successSize));
        formShowParameter.setCustomParam("successoperation", successMsg);
        formShowParameter.setCustomParam("failperson", String.valueOf(failSize));
        formShowParameter.setCustomParam("failoperation", failMsg);
        formShowParameter.setFormId("hom_result");
        formShowParameter.setCaption(ResManager.loadKDString("操作提示", "OnbrdStartUpAppServiceImpl_16", "hr-hom-business"));
        return formShowParameter;
    }

    /**
     * Returns null without running anything when no ids are given, the permission check fails, no
     * bills are found, every bill fails validation, or no lock is obtained.
     */
    @Override
    public OperationResult closedCallBack(IFormView view, List<Long> successIds) {
        // 判断是否勾选值
        if (CollectionUtils.isEmpty(successIds)) {
            return null;
        }
        // 判断是否具有操作权限
        boolean checkPermResult = IOnbrdCommonAppService.getInstance()
                .checkPermissionAndShowTips("hom_personwaitstart", "24IKC8A2VZBP", view);
        if (!checkPermResult) {
            return null;
        }

        // 入职单据
        QFilter qFilter = new QFilter("id", "in", successIds);
        DynamicObject[] onbrdBills = IOnbrdBillDomainService.getInstance()
                .findOnbrdBills(PROPERTIES_SELECTED, new QFilter[]{qFilter});
        // 判断入职单据是否为空
        if (HRArrayUtils.isEmpty(onbrdBills)) {
            // The bills may have been deleted between the confirm page and this callback, so an
            // empty lookup is only logged.
            LOGGER.info("The data had been delete !");
            return null;
        }
        // 业务校验
        Map<Long, Optional<String>> validateDataResult = new OnbrdStartUpProcessService().validateData(onbrdBills);
        // 通过校验的id
        List<Long> validatePassedIds = validateDataResult.entrySet().stream()
                .filter(entry -> !entry.getValue().isPresent()).map(Map.Entry::getKey)
                .collect(Collectors.toList());
        // Keeps only entries that carry a message. Entries with an empty Optional are the ones
        // that passed validation.
        Map<Long, Optional<String>> validateErrMap = validateDataResult.entrySet().stream()
                .filter(entry -> entry.getValue()
                        .isPresent()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // When nothing passes, the result page is still shown, built from the validation errors
        // alone with a null operation result.
        if (CollectionUtils.isEmpty(validatePassedIds)) {
            showViewResultPage(view, null, validateErrMap);
            return null;
        }

        // 数据锁
        IHomDataMutexService homDataMutexService = IHomDataMutexService.getInstance();
        // batchRequire reports per id whether the "modify" lock on hom_onbrdinfo was acquired.
        // Only acquired ids continue.
        Map<Long, Boolean> batchRequireResult = homDataMutexService.batchRequire(validatePassedIds,
                "hom_onbrdinfo", "modify");
        List<Long> failLockIds = batchRequireResult.entrySet().stream()
                .filter(entry -> !entry.getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        String dataMutexFailMsg = ResManager.loadKDString("该单据信息正在被编辑，不能启动入职，请稍候重试", "OnbrdStartUpAppServiceImpl_17", "hr-hom-business");
        // Lock failures are merged into the validation error map so they appear on the result page
        // as failed rows with the "being edited" reason.
        failLockIds.forEach(failLockId -> validateErrMap.put(failLockId, Optional.of(dataMutexFailMsg)));
        // Also tells the user right away which bills are locked by another edit.
        IOnbrdCommonAppService.getInstance().showMutexMsgWithOnbrdBill(view, failLockIds, ResManager.loadKDString("启动入职流程", "OnbrdStartUpAppServiceImpl_1", "hr-hom-business"));

        List<Long> successLockIds = batchRequireResult.entrySet().stream()
                .filter(Map.Entry::getValue)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        // If no lock was obtained, it returns null without a result page. The mutex message has
        // already been shown.
        if (CollectionUtils.isEmpty(successLockIds)) {
            return null;
        }
        OperationResult result;
        // The finally block releases the locks even if the operation throws. Only successLockIds
        // are released, since the failed ids were never held.
        try {
            // 执行启动入职流程服务
            OperateOption option = OperateOption.create();
            OperationServiceImpl operationService = new OperationServiceImpl();
            result = operationService.localInvokeOperation(STARTUP_SAVE, "hom_personwaitstart",
                    successLockIds.toArray(new Long[0]), option);
        } finally {
            // 释放数据锁
            homDataMutexService.batchRelease(successLockIds, "hom_onbrdinfo", "modify");
        }

        // With a null result there is no workflow notification and no result page.
        if (result != null) {
            // 异步发送启动入职的流程信息
            List<Long> successPkIds = (List) result.getSuccessPkIds().stream()
                    .map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
            // 获取上下文ID
            String originTraceId = RequestContext.getOrCreate().getTraceId();
            // The trace id is read on the calling thread and logged in the task so the async work
            // can be matched to the request. RequestContext.get() is passed so the worker runs
            // with the caller's context.
            THREAD_POOL.execute(() -> {
                LOGGER.info("originTraceId:{}", originTraceId);
                new OnbrdStartUpProcessService().sendOnbrdActivityPlanIdToWorkflow(successPkIds);
            }, RequestContext.get());
            // 展示处理结果
            showViewResultPage(view, result, validateErrMap);
        }
        return result;
    }

    /**
     * A list view gets the full modal result page and then a refresh, so started bills leave the
     * list. Other views only get error notifications.
     */
    private void showViewResultPage(IFormView view, OperationResult operationResult, Map<Long, Optional<String>> validateErrMap) {
        if (view instanceof IListView) {
            FormShowParameter formShowParameter = showResultPage(operationResult, validateErrMap);
            view.showForm(formShowParameter);
            view.invokeOperation("refresh");
        } else {
            // 不是列表页面直接展示错误信息
            if (operationResult != null && !operationResult.isSuccess() && !CollectionUtils.isEmpty(operationResult.getAllErrorOrValidateInfo())) {
                // Only the first operation error is shown on a non-list view.
                view.showErrorNotification(operationResult.getAllErrorOrValidateInfo().get(0).getMessage());
            }
            if (validateErrMap != null && validateErrMap.size() > 0) {
                // findFirst().get() cannot fail because the map is non-empty. Which entry comes
                // first depends on the map's iteration order.
                validateErrMap.values().stream().findFirst().get().ifPresent(view::showErrorNotification);
            }
        }
    }

    /**
     * Six columns. The keys must match those written by convertDynamicObjectToMapForExcel, or the
     * columns export empty.
     */
    private List<HRExportHeadObject> excelHeadGenerator() {
        List<HRExportHeadObject> headdatalist = new ArrayList<>(16);
        headdatalist.add(new HRExportHeadObject("candidate.number", ResManager.loadKDString("候选人编号", "OnbrdStartUpAppServiceImpl_8", "hr-hom-business")));
        headdatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "OnbrdStartUpAppServiceImpl_9", "hr-hom-business")));
        headdatalist.add(new HRExportHeadObject("onbrdtype", ResManager.loadKDString("入职类型", "OnbrdStartUpAppServiceImpl_10", "hr-hom-business")));
        headdatalist.add(new HRExportHeadObject("aadminorg", ResManager.loadKDString("入职部门", "OnbrdStartUpAppServiceImpl_11", "hr-hom-business")));
        headdatalist.add(new HRExportHeadObject(EXCEL_FIELD_IFCANDOCONFIRM, ResManager.loadKDString("能否启动入职流程", "OnbrdStartUpAppServiceImpl_12", "hr-hom-business")));
        headdatalist.add(new HRExportHeadObject(EXCEL_FIELD_CANNOTCONFIRMREASON, ResManager.loadKDString("不能启动入职流程原因", "OnbrdStartUpAppServiceImpl_13", "hr-hom-business")));
        return headdatalist;
    }

    /**
     * 生成导出用的数据集合
     *
     * @param errorBillList   错误数据的单据和错误信息
     * @param successBillList 成功数据的单据
     * @return 导出数据集合
     */
    private List<Map<String, Object>> excelDataListGenerator(List<Tuple<DynamicObject, String>> errorBillList,
                                                             List<DynamicObject> successBillList) {
        // Null lists are treated as empty. Error rows are added before success rows, so failures
        // appear at the top of the export.
        errorBillList = errorBillList == null ? new ArrayList<>() : errorBillList;
        successBillList = successBillList == null ? new ArrayList<>() : successBillList;
        List<Map<String, Object>> exportExcelList = new ArrayList<>();
        errorBillList.forEach(billTuple -> {
            Map<String, Object> personInfoMap = convertDynamicObjectToMapForExcel(billTuple.item1, billTuple.item2);
            exportExcelList.add(personInfoMap);
        });
        successBillList.forEach(bill -> {
            Map<String, Object> personInfoMap = convertDynamicObjectToMapForExcel(bill, null);
            exportExcelList.add(personInfoMap);
        });
        return exportExcelList;
    }

    /**
     * Builds one export row. A null or empty errorInfo marks the bill as able to start and leaves
     * the reason column unset.
     */
    private Map<String, Object> convertDynamicObjectToMapForExcel(DynamicObject bill, String errorInfo) {
        Map<String, Object> map = new HashMap<>();
        map.put("candidate.number", bill.getString("candidate.number"));
        map.put("name", bill.getString("name"));
        // onbrdtype and aadminorg are written through ExportExcelUtil under the same keys as the
        // header columns.
        ExportExcelUtil.updateDynamicObjectNameToMap(map, bill, "onbrdtype", "onbrdtype");
        ExportExcelUtil.updateDynamicObjectNameToMap(map, bill, "aadminorg", "aadminorg");
        if (HRStringUtils.isNotEmpty(errorInfo)) {
            map.put(EXCEL_FIELD_IFCANDOCONFIRM, ResManager.loadKDString("否", "OnbrdStartUpAppServiceImpl_19", "hr-hom-business"));
            map.put(EXCEL_FIELD_CANNOTCONFIRMREASON, errorInfo);
        } else {
            map.put(EXCEL_FIELD_IFCANDOCONFIRM, ResManager.loadKDString("是", "OnbrdStartUpAppServiceImpl_18", "hr-hom-business"));
        }
        return map;
    }

    /**
     * 生成导出集
     *
     * @param allErrorInfo   失败的单据和错误信息
     * @param successPkIds   成功的单据Id集合
     * @param validateErrMap 验证失败的单据Id和错误信息
     * @return 导出集
     */
    private List<Map<String, Object>> generateExcelDataList(List<IOperateInfo> allErrorInfo,
                                                            List<Object> successPkIds,
                                                            Map<Long, Optional<String>> validateErrMap) {
        // Successful bills are reloaded by id to fill their rows. successList stays null when
        // there are none, and excelDataListGenerator treats that as empty.
        List<DynamicObject> successList = null;
        if (!CollectionUtils.isEmpty(successPkIds)) {
            QFilter successIdFilter = new QFilter("id", "in", successPkIds);
            DynamicObject[] successArray = IOnbrdBillDomainService.getInstance().findOnbrdBills(PROPERTIES_SELECTED, new QFilter[]{successIdFilter});
            if (!HRArrayUtils.isEmpty(successArray)) {
                successList = Stream.of(successArray).collect(Collectors.toList());
            }
        }
        List<Tuple<DynamicObject, String>> errorBillList = new ArrayList<>();
        // The failed ids are the union of operation-error ids, converted to long, and the
        // validation/lock-failure keys, so one query loads every failed bill.
        Set<Object> failPkIds = new HashSet<>();
        if (allErrorInfo != null && !allErrorInfo.isEmpty()) {
            failPkIds.addAll(allErrorInfo.stream().map(operateInfo -> HOMObjectUtils.getLongValOfCustomParam(operateInfo.getPkValue())).collect(Collectors.toSet()));
        }
        if (!CollectionUtils.isEmpty(validateErrMap)) {
            failPkIds.addAll(validateErrMap.keySet());
        }
        // The query runs even when failPkIds is empty, in which case failBillMap is simply empty.
        QFilter failIdFilter = new QFilter("id", "in", failPkIds);
        DynamicObject[] failArray = IOnbrdBillDomainService.getInstance().findOnbrdBills(PROPERTIES_SELECTED, new QFilter[]{failIdFilter});
        // Indexes failed bills by id. On duplicate ids the later bill wins.
        Map<Long, DynamicObject> failBillMap = Stream.of(failArray).collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill, (oldValue, newValue) -> newValue));
        // 获取异常信息
        if (allErrorInfo != null && !allErrorInfo.isEmpty()) {
            // 去重用
            Set<Long> onbrdIdTempSet = new HashSet<>(allErrorInfo.size());
            // Only the first message per bill becomes a row. Later messages for the same id are
            // logged and skipped, which keeps row counts in line with the distinct count in
            // showResultPage.
            allErrorInfo.forEach(operateInfo -> {
                long onbrdId = HOMObjectUtils.getLongValOfCustomParam(operateInfo.getPkValue());
                if (onbrdIdTempSet.contains(onbrdId)) {
                    LOGGER.info("That has duplicate onbrdId:{}, msg:{}", onbrdId, operateInfo.getMessage());
                    return;
                } else {
                    onbrdIdTempSet.add(onbrdId);
                }
                // A bill missing from the reloaded set gets no row and is only logged.
                DynamicObject onbrdBill = failBillMap.get(onbrdId);
                if (onbrdBill != null) {
                    errorBillList.add(Tuple.create(onbrdBill, operateInfo.getMessage()));
                } else {
                    LOGGER.info("The onbrdBill of failBillMap is null, onbrdId:{}", onbrdId);
                }
            });
        }
        if (!CollectionUtils.isEmpty(validateErrMap)) {
            // Adds one row per validation or lock failure with its message, looking the bill up in
            // the same map.
            validateErrMap.forEach((key, value) -> value.ifPresent(errMsg -> errorBillList.add(Tuple.create(failBillMap.get(key), errMsg))));
        }
        // Hands both lists to the shared row builder, so this page has the same layout as the
        // confirm page's export.
        return excelDataListGenerator(errorBillList, successList);
    }
}
