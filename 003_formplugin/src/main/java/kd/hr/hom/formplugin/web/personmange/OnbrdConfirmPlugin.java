/*
 * Drives the onboarding-confirmation actions of an onboarding bill list: after the confirm,
 * check-in or repeal operation succeeds, it opens a modal dialog, and when the dialog closes it
 * finishes the work in closedCallBack. Confirmation opens one of two dialogs. A single bill goes
 * to a one-record dialog. Several bills are first validated, then go either to a count dialog that
 * lists who qualifies or straight to a batch dialog. The batch dialog's result is confirmed under
 * per-bill locks and shown in a result report. Validation reasons pass from the multi-bill check
 * to the export rows through the page cache key "checkResultMap".
 */
package kd.hr.hom.formplugin.web.personmange;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hom.business.application.impl.onbrd.OnbrdCommonAppServiceImpl;
import kd.hr.hom.business.application.impl.onbrd.OnbrdConfirmAppServiceImpl;
import kd.hr.hom.business.application.impl.rule.OnbrdConfirmValidatorService;
import kd.hr.hom.business.application.rule.IOnbrdConfirmValidatorService;
import kd.hr.hom.business.domain.service.common.IHomDataMutexService;
import kd.hr.hom.common.constant.RepealConfirmConstants;
import kd.sdk.hr.hom.business.onbrd.IConfirmOnbrdService;

import org.apache.commons.lang3.StringUtils;

/**
 * 确认入职。
 *
 */
public class OnbrdConfirmPlugin extends HRDataBaseList {

  /**
   * Records conversion failures from convertDynamicObjectToMapForExcel; the row is still built
   * from the explicitly set fields.
   */
  private static final Log logger = LogFactory.getLog(OnbrdConfirmPlugin.class);
  /**
   * Operation key for confirming onboarding; it is also the operation name under which bills are
   * locked and released in showOnBrdResultPage.
   */
  private static final String OPCODE_DOCONFIRM = "doconfirm";
  /**
   * Column key shared by the count dialog's header list and each row map, so header and cells line
   * up.
   */
  private static final String EXCEL_FIELD_IFCANDOCONFIRM = "ifCanDoConfirm";
  private static final String EXCEL_FIELD_CANNOTCONFIRMREASON = "canNotConfirmReason";

  /**
   * Opens a dialog after a confirm operation (doconfirm or btn_confirmcheckin) or a repeal
   * operation. A failed result stops the flow. A null result counts as success.
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    String operateKey = afterDoOperationEventArgs.getOperateKey();
    if(HRStringUtils.equals(OPCODE_DOCONFIRM, operateKey) || HRStringUtils.equals("btn_confirmcheckin", operateKey)){
      // A non-empty result that reports failure returns from the whole method, so no dialog opens
      // and the repeal check below is skipped.
      if(!HRObjectUtils.isEmpty(afterDoOperationEventArgs.getOperationResult()) && !afterDoOperationEventArgs.getOperationResult().isSuccess()){
        return;
      }
      showOnBrdConfirmPage(operateKey);
    }
    if (RepealConfirmConstants.REPEALCONFIRM.equals(operateKey) && (afterDoOperationEventArgs.getOperationResult() == null
        || afterDoOperationEventArgs.getOperationResult().isSuccess())) {
      showRepealConfirmPage();
    }
  }

  /**
   * 撤回入职的入口，打开所选已入职单据的撤回入职弹窗。
   */
  private void showRepealConfirmPage() {
    // Repeal works on exactly one bill; zero or several selected rows only produce an error.
    ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
    if (selectedRows.size() != 1) {
      this.getView().showErrorNotification(ResManager.loadKDString("请选择一条需要撤回入职的人员！", "OnbrdConfirmPlugin_33", "hr-hom-formplugin"));
      return;
    }
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    formShowParameter.setFormId(RepealConfirmConstants.PAGE_ID);
    // The selected bill's primary key is handed to the repeal dialog, and the callback id equals
    // the page id so closedCallBack can route it.
    formShowParameter.setCustomParam(RepealConfirmConstants.ONBRD_ID, selectedRows.get(0).getPrimaryKeyValue());
    formShowParameter.setCloseCallBack(new CloseCallBack(this, RepealConfirmConstants.PAGE_ID));
    this.getView().showForm(formShowParameter);
  }

  /**
   * Routes dialog results by the callback id each show method registered. A null return, meaning
   * closed without data, does nothing. Unknown ids fall through without action.
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    String actionId = closedCallBackEvent.getActionId();
    Object childViewDataObject = closedCallBackEvent.getReturnData();
    if(Objects.isNull(childViewDataObject)){
      return;
    }
    // The operate key is rebuilt from the list's bill form instead of being carried from the
    // original operation. Only the waiting and exception check-in lists yield
    // "btn_confirmcheckin"; every other list passes null, which the downstream checks treat as
    // plain confirmation.
    String operateKey = null;
    IFormView view = this.getView();
    if (view instanceof IListView) {
      String billFormId = ((IListView) view).getBillFormId();
      // 待报到列表、异常报到列表中，按确认报到处理。
      if ("hom_waitcheckin".equals(billFormId) || "hom_exceptioncheckin".equals(billFormId)) {
        operateKey = "btn_confirmcheckin";
      }
    }
    switch (actionId){
      // 第一种弹窗，单条数据弹窗，hom_onbrdconfirmsingle
      case "hom_onbrdconfirmsingle" :
        doCallBackOnbrdConfirmSingle(childViewDataObject, operateKey);
        break;
      // 第二种弹窗，多条数据部分满足条件时的回调，hom_onbrdconfirmcount，返回满足条件的人员id。
      case "hom_onbrdconfirmcount" :
        doCallBackOnbrdConfirmCount(childViewDataObject, operateKey);
        break;
      case "hom_onbrdconfirmmulti" :
        doCallBackOnbrdConfirmMulti(childViewDataObject, operateKey);
        break;
      // 撤回入职弹窗关闭后刷新列表。
      case RepealConfirmConstants.PAGE_ID :
        this.getView().invokeOperation("refresh");
        break;
    }
  }

  /**
   * 批量确认入职弹窗关闭后，执行确认入职并展示结果。
   * @param childViewDataObject
   */
  private void doCallBackOnbrdConfirmMulti(Object childViewDataObject, String operateKey) {
    // Any return value that is not a DynamicObjectCollection is ignored and the list is not
    // refreshed.
    if(childViewDataObject instanceof DynamicObjectCollection){
      DynamicObjectCollection collection = (DynamicObjectCollection)childViewDataObject;
      showOnBrdResultPage(collection, operateKey);
      // Refreshes after the result page is shown, so confirmed bills leave or change in the list
      // even when locking stopped the run.
      this.getView().invokeOperation("refresh");
    }
  }

  /**
   * 人数确认弹窗关闭后，打开满足条件人员的批量确认入职弹窗。
   * @param childViewDataObject
   */
  private void doCallBackOnbrdConfirmCount(Object childViewDataObject, String operateKey) {
    // The count dialog must return a Map whose "fitIds" is a List and whose "allperson" is
    // present. The count is read through toString, so any numeric form parses, but a missing value
    // fails.
    if(childViewDataObject instanceof Map){
      Map<String, Object> childViewDataMap = (Map<String, Object>)childViewDataObject;
      Object fitIds = childViewDataMap.get("fitIds");
      if(fitIds instanceof List){
        Integer countSelected = Integer.valueOf(childViewDataMap.get("allperson").toString());
        // Example: allperson 5 with 3 fit ids opens the batch dialog with nofitnum 2.
        showOnBrdConfirmPageWithMultiData(countSelected, (List<Object>)fitIds, operateKey);
      }
    }
  }

  /**
   * 第一种方式，单条数据的返回值处理，如果成功就提示成功，失败就提示失败的原因。
   * @param childViewDataObject
   */
  private void doCallBackOnbrdConfirmSingle(Object childViewDataObject, String operateKey) {
    // The single dialog must return a Map with a non-null Boolean "isSuccess", plus "failReason"
    // when it is false; the cast and unboxing have no fallback.
    Map<String, Object> resultMap = (Map<String, Object>)childViewDataObject;
    Boolean isSuccess = (Boolean) resultMap.get("isSuccess");
    if (!isSuccess) {
      String failReason = resultMap.get("failReason").toString();
      this.getView().showErrorNotification(failReason);
    } else {
      String msg = ResManager.loadKDString("确认入职成功！", "OnbrdConfirmPlugin_30", "hr-hom-formplugin");
      this.getView().showSuccessNotification(msg);
    }
    //不论成功失败，列表页都刷新一次。
    this.getView().invokeOperation("refresh");
  }

  /**
   * 确认入职的入口，单条数据与多条数据分别打开不同的弹窗。
   * @param operateKey
   */
  private void showOnBrdConfirmPage(String operateKey) {
    // Does nothing unless the view is a list view, since selection comes from IListView.
    IFormView formView = this.getView();
    if (formView instanceof IListView) {
      IListView listview = (IListView) formView;
      ListSelectedRowCollection selectedRows = listview.getSelectedRows();
      if (selectedRows.size() <= 0) {
        // 如果没有选中的行，给予错误，提示语，直接结束操作行为。
        this.getView().showErrorNotification(ResManager.loadKDString("请先选择需要入职的人员！", "OnbrdConfirmPlugin_0", "hr-hom-formplugin"));
        return;
      }
      // Primary keys are converted through their string form, so any numeric key type becomes a
      // Long.
      Long[] onbrdIdArray = Arrays.stream(selectedRows.getPrimaryKeyValues())
          .map(pkId -> Long.valueOf(pkId.toString()))
          .toArray(Long[]::new);
      // The extension hook runs before the bills are loaded, with the selected ids. callReplace
      // returns null, so any extension only acts through side effects.
      HRPluginProxy<IConfirmOnbrdService> hrPluginProxy = HRPlugInProxyFactory.create(null, IConfirmOnbrdService.class, "kd.sdk.hr.hom.business.onbrd.IConfirmOnbrdService", null);
      hrPluginProxy.callReplace(hrPlugin -> {
        // 确认入职之前的扩展点。
        hrPlugin.beforeConfirmOnbrds(onbrdIdArray);
        return null;
      });

      // 获取待确认入职的单据信息，没有则提示并结束。
      DynamicObject[] onbrdBillInfos = new OnbrdConfirmAppServiceImpl().getOnbrdBillsForShowPage(onbrdIdArray);
      // The single/multi choice below uses the number of bills actually loaded, not the number of
      // selected rows.
      if (HRArrayUtils.isEmpty(onbrdBillInfos)) {
        this.getView().showErrorNotification(ResManager.loadKDString("在数据库找不到对应的记录！", "OnbrdConfirmPlugin_1", "hr-hom-formplugin"));
        return;
      }

      if (onbrdBillInfos.length == 1) {
        // 只有一条数据时，打开单条确认入职弹窗。
        CloseCallBack closeCallBack = new CloseCallBack(this, "hom_onbrdconfirmsingle");
        // 数量校验不通过，就提示返回。
        if (new OnbrdConfirmValidatorService().checkCertCountForOnbrdConfirm(this.getView(),onbrdBillInfos.length, operateKey)) {
          new OnbrdConfirmAppServiceImpl().showOnBrdConfirmPageWithOneData(this.getView(), onbrdBillInfos[0], closeCallBack, operateKey);
        }
      } else {
        // 多条数据的处理。
        dealOnBrdConfirmPageWithMultiData(onbrdBillInfos, operateKey);
      }
    }

  }

  /**
   * 针对于多数据的处理，读取校验的返回信息，之后再根据信息进行筛选，进行真正的处理。
   * @param onbrdBillInfos
   * @param operateKey
   */
  private void dealOnBrdConfirmPageWithMultiData(DynamicObject[] onbrdBillInfos, String operateKey) {
    // fitIds collects the ids of bills with no failure reason; it is sized for the worst case
    // where every bill qualifies.
    List<Object> fitIds = new ArrayList<>(onbrdBillInfos.length);
    IOnbrdConfirmValidatorService onbrdConfirmValidatorService = new OnbrdConfirmValidatorService();
    // 获取选定的数据的校验情况，方便后续针对校验的结果进行处理。
    Map<Long, Optional<String>> checkResultMap = onbrdConfirmValidatorService.checkIfIsEligibleOnboard(onbrdBillInfos, operateKey);
    // Cached as JSON so getExportDataListWithConfirmCount can put each bill's reason into its
    // export row without repeating validation.
    this.getView().getPageCache().put("checkResultMap", JSONObject.toJSONString(checkResultMap));

    // 卡证数量校验通过时，筛选出满足入职条件的人员id。
    if (onbrdConfirmValidatorService.checkCertCountForOnbrdConfirm(this.getView(),onbrdBillInfos.length, operateKey)) {
      for (Map.Entry<Long, Optional<String>> entry : checkResultMap.entrySet()) {
        // 没有不满足原因的，进入满足条件的人员id列表中。
        if (!entry.getValue().isPresent()) {
          fitIds.add(entry.getKey());
        }
      }
    }

    // 选中的数据没有全部满足入职条件时，打开人数确认弹窗。
    if (onbrdBillInfos.length > fitIds.size()) {
      showOnBrdConfirmPageWithCount( onbrdBillInfos, fitIds, operateKey);
    } else {
      // 全部满足时，直接打开批量确认入职弹窗。
      showOnBrdConfirmPageWithMultiData(onbrdBillInfos.length, fitIds, operateKey);
    }
  }

  /**
   * 给选择有满足和不满足的情况下做处理的，展示的是有多少个人满足入职，多少个人不满足入职，并传入选中人员的导出数据。
   * @param onbrdBillInfos
   * @param fitIds
   * @param operateKey
   */
  private void showOnBrdConfirmPageWithCount(DynamicObject[] onbrdBillInfos, List<Object> fitIds, String operateKey) {
    // The count dialog receives fit, unfit and total counts plus the fit ids. Its returned
    // "fitIds" and "allperson" feed doCallBackOnbrdConfirmCount.
    Integer fitPersonCount = fitIds.size();
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    formShowParameter.setFormId("hom_onbrdconfirmcount");
    formShowParameter.setCustomParam("fitperson", fitPersonCount);
    formShowParameter.setCustomParam("nofitperson", onbrdBillInfos.length - fitPersonCount);
    formShowParameter.setCustomParam("allperson", onbrdBillInfos.length);
    // 把满足入职的人员id存储到参数中。
    formShowParameter.setCustomParam("fitIds", fitIds);

    // 把导出模板的头部数据放到list中。
    List<HRExportHeadObject> headDataList = getHeadDataListWithConfirmCount();
    formShowParameter.setCustomParam("headdatalist", headDataList);

    // 导出模板的主体内容放到list中。
    List<Map<String, Object>> templateExportDataList = getExportDataListWithConfirmCount(onbrdBillInfos, operateKey);
    // Clearing the cached reasons keeps a later confirmation on this page from reading stale
    // results.
    getView().getPageCache().remove("checkResultMap");
    formShowParameter.setCustomParam("exportdatalist", templateExportDataList);
    //根据入口不同，设置模板名称。
    if ("btn_confirmcheckin".equals(operateKey)) {
      String name = ResManager.loadKDString("确认报到", "OnbrdConfirmPlugin_28", "hr-hom-formplugin");
      formShowParameter.setCustomParam("excelname", name);
      formShowParameter.setCaption(name);
    } else {
      formShowParameter.setCustomParam("excelname", ResManager.loadKDString("确认入职", "OnbrdConfirmPlugin_6", "hr-hom-formplugin"));
    }
    formShowParameter.setCloseCallBack(new CloseCallBack(this, "hom_onbrdconfirmcount"));
    this.getView().showForm(formShowParameter);
  }

  /**
   * 打开批量确认入职弹窗。
   * @param countSelected
   * @param fitIds
   * @param operateKey
   */
  private void showOnBrdConfirmPageWithMultiData(int countSelected, List<Object> fitIds, String operateKey) {
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    formShowParameter.setFormId("hom_onbrdconfirmmulti");
    formShowParameter.setCustomParam("fitIds", fitIds);
    if ("btn_confirmcheckin".equals(operateKey)) {
      formShowParameter.setCaption(ResManager.loadKDString("批量确认报到", "OnbrdConfirmPlugin_29", "hr-hom-formplugin"));
    }
    // nofitnum is the number of selected bills left out of the batch, i.e. total minus fit ids.
    formShowParameter.setCustomParam("nofitnum",countSelected - fitIds.size());
    formShowParameter.setCloseCallBack(new CloseCallBack(this, "hom_onbrdconfirmmulti"));
    this.getView().showForm(formShowParameter);
  }

  /**
   * 设置模板【入职确认提示】的头部信息
   * @return List<HRExportHeadObject> headDataList;
   */
  private List<HRExportHeadObject> getHeadDataListWithConfirmCount() {
    // Seven columns are added, so the list grows past its initial capacity. Each key must match a
    // key in the row maps from convertDynamicObjectToMapForExcel.
    List<HRExportHeadObject> headdatalist = new ArrayList<>(6);
    headdatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "OnbrdConfirmPlugin_7", "hr-hom-formplugin")));
    headdatalist.add(new HRExportHeadObject("resumeno", ResManager.loadKDString("候选人编号", "OnbrdConfirmPlugin_8", "hr-hom-formplugin")));
    headdatalist.add(new HRExportHeadObject("employeeno", ResManager.loadKDString("工号", "OnbrdConfirmPlugin_9", "hr-hom-formplugin")));
    headdatalist.add(new HRExportHeadObject("effectdate", ResManager.loadKDString("入职日期", "OnbrdConfirmPlugin_10", "hr-hom-formplugin")));
    headdatalist.add(new HRExportHeadObject("iseligibleonboard", ResManager.loadKDString("是否满足入职条件", "OnbrdConfirmPlugin_11", "hr-hom-formplugin")));
    headdatalist.add(new HRExportHeadObject(EXCEL_FIELD_IFCANDOCONFIRM, ResManager.loadKDString("能否进行确认入职", "OnbrdConfirmPlugin_12", "hr-hom-formplugin")));
    headdatalist.add(new HRExportHeadObject(EXCEL_FIELD_CANNOTCONFIRMREASON, ResManager.loadKDString("不能确认入职原因", "OnbrdConfirmPlugin_13", "hr-hom-formplugin")));
    return headdatalist;
  }

  /**
   * 设置模板【入职确认提示】的表格内容
   * @return List<Map<String, Object>>
   */
  private List<Map<String, Object>> getExportDataListWithConfirmCount(DynamicObject[] onbrdBillInfos, String operateKey) {
    // Builds one export row per bill, in the order of the bills, with that bill's cached failure
    // reason.
    List<Map<String, Object>> exportdatalist = new ArrayList<>(onbrdBillInfos.length);
    String checkResults = this.getView().getPageCache().get("checkResultMap");
    Map<Long, String> checkResultMap = new HashMap<>(onbrdBillInfos.length);
    // Without a cached entry the map stays empty, so every row is marked as confirmable with no
    // reason.
    if (checkResults != null) {
      checkResultMap = JSONObject.parseObject(checkResults, Map.class);
    }
    for (DynamicObject onbrdBillInfo : onbrdBillInfos) {
      String canNotConfirmReason = checkResultMap.get(onbrdBillInfo.getLong("id"));
      Map<String, Object> personInfoMap = convertDynamicObjectToMapForExcel(onbrdBillInfo, operateKey, canNotConfirmReason);
      exportdatalist.add(personInfoMap);
    }
    return exportdatalist;
  }

  /**
   * Starts from a full field map of the bill, then overwrites name, date and eligibility with
   * display text and adds the two confirmability columns.
   */
  private Map<String, Object> convertDynamicObjectToMapForExcel(DynamicObject onbrdBillInfo, String operateKey, String canNotConfirmReason) {
    Map<String, Object> onbrdBillInfoMap = new HashMap<>();
    // If conversion throws, the error is logged and an empty map is kept, so the row still has the
    // fields set below.
    try {
      onbrdBillInfoMap = HRDynamicObjectUtils.convertDynamicObjectToMap(onbrdBillInfo);
    } catch (Exception exception) {
      logger.error(exception);
    }
    // The localized name object is replaced by its value in the current locale, so the export
    // shows plain text.
    onbrdBillInfoMap.put("name", onbrdBillInfo.getLocaleString("name").getLocaleValue());
    Date effectDate = onbrdBillInfo.getDate("effectdate");
    // A null effect date leaves whatever the conversion produced; only a present date is
    // reformatted as year/month/day with slashes.
    if (Objects.nonNull(effectDate)) {
      onbrdBillInfoMap.put("effectdate", HRDateTimeUtils.format(effectDate, "yyyy/MM/dd"));
    }
    String iseligibleonboard = onbrdBillInfo.getBoolean("iseligibleonboard")
        ? ResManager.loadKDString("是", "OnbrdConfirmPlugin_31", "hr-hom-formplugin")
        : ResManager.loadKDString("否", "OnbrdConfirmPlugin_32", "hr-hom-formplugin");
    onbrdBillInfoMap.put("iseligibleonboard", iseligibleonboard);
    //可否进行确认入职
    if (StringUtils.isNotBlank(canNotConfirmReason)) {
      onbrdBillInfoMap.put(EXCEL_FIELD_IFCANDOCONFIRM, ResManager.loadKDString("否", "OnbrdConfirmPlugin_32", "hr-hom-formplugin"));
      onbrdBillInfoMap.put(EXCEL_FIELD_CANNOTCONFIRMREASON, canNotConfirmReason);
    } else {
      onbrdBillInfoMap.put(EXCEL_FIELD_IFCANDOCONFIRM, ResManager.loadKDString("是", "OnbrdConfirmPlugin_31", "hr-hom-formplugin"));
    }
    return onbrdBillInfoMap;
  }

  /**
   * 在入职确认-多张单据-确认入职后，列表页展示确认入职结果报表页。
   * @param dynamicObjectCollection：入职确认-多张单据-弹窗：员工搜索结果
   */
  private void showOnBrdResultPage(DynamicObjectCollection dynamicObjectCollection, String operateKey) {
    // Starts empty, so an empty collection still reaches the result page with zero successes and
    // zero failures.
    List<Map<String, Object>> operationResultList = new ArrayList<>();
    if (!HRObjectUtils.isEmpty(dynamicObjectCollection)) {
      List<Long> onbrdBillIds = dynamicObjectCollection.stream()
          .map(onbrdBill -> onbrdBill.getLong("id"))
          .collect(Collectors.toList());
      IHomDataMutexService homDataMutexService = IHomDataMutexService.getInstance();
      // 批量上锁。
      Map<Long, Boolean> batchRequireResult = homDataMutexService.batchRequire(onbrdBillIds, "hom_onbrdinfo", OPCODE_DOCONFIRM);
      // 不能上锁的id给出提示信息。
      List<Long> failLockIds = batchRequireResult.entrySet().stream().filter(entry -> !entry.getValue()).map(entry -> entry.getKey()).collect(Collectors.toList());

      List<Long> successLockIds = batchRequireResult.entrySet().stream().filter(entry -> entry.getValue()).map(entry -> entry.getKey()).collect(Collectors.toList());
      try {
        // If any lock fails, no bill is confirmed. The mutex message lists the locked-out bills
        // and the method returns without showing a result page.
        if (!CollectionUtils.isEmpty(failLockIds)) {
          new OnbrdCommonAppServiceImpl().showMutexMsgWithOnbrdBill(this.getView(), failLockIds, ResManager.loadKDString("确认入职", "OnbrdConfirmPlugin_5", "hr-hom-formplugin"));
          return;
        }
        // 传入当前用户的userId
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject[] onbrdBillSimpleInfoList = dynamicObjectCollection.toArray(new DynamicObject[dynamicObjectCollection.size()]);
        operationResultList = new OnbrdConfirmAppServiceImpl().doComfirmWithSimpleInfo(userId, onbrdBillSimpleInfoList, operateKey);
      } finally {
        // 释放加锁成功的单据。
        homDataMutexService.batchRelease(successLockIds, "hom_onbrdinfo", OPCODE_DOCONFIRM);
      }
    }
    // 统计成功数量，并把isSuccess转换为是/否。
    int successOpCount = 0;
    // Each result must have a non-null "isSuccess"; it is parsed from its string form, so Boolean
    // true and the text "true" both count. Example: 4 results with 3 true give 3 successes and 1
    // failure.
    for (Map<String, Object> operationResult : operationResultList) {
      if (Boolean.parseBoolean(operationResult.get("isSuccess").toString())) {
        successOpCount++;
        // The flag is replaced by localized yes/no text so the report column shows words instead
        // of true/false.
        operationResult.put("isSuccess", ResManager.loadKDString("是", "OnbrdConfirmPlugin_31", "hr-hom-formplugin"));
      } else {
        operationResult.put("isSuccess", ResManager.loadKDString("否", "OnbrdConfirmPlugin_32", "hr-hom-formplugin"));
      }
    }

    // 操作成功
    String successOperation = ResManager.loadKDString("操作成功", "OnbrdConfirmPlugin_14", "hr-hom-formplugin");
    // 操作失败
    String failOperation = ResManager.loadKDString("操作失败", "OnbrdConfirmPlugin_15", "hr-hom-formplugin");
    // The failure count is the total minus the successes, so every result is counted exactly once.
    showOnBrdResultPage(successOpCount, successOperation,
        operationResultList.size() - successOpCount, failOperation, operationResultList);
  }

  /**
   * 在入职确认-多张单据-确认入职后，列表页展示确认入职结果报表页。
   * @param successOpCount           入职成功的人数
   * @param successOperation         入职成功的操作
   * @param failOpCount              入职失败的人数
   * @param failOperation            入职失败的操作
   * @param templateExportDataList   表体数据
   */
  private void showOnBrdResultPage(Integer successOpCount, String successOperation,
                                   Integer failOpCount, String failOperation,
                                   List<Map<String, Object>> templateExportDataList) {
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    // 操作提示
    String excelName = ResManager.loadKDString("操作提示", "OnbrdConfirmPlugin_17", "hr-hom-formplugin");
    // Form choice: no failures gives the success form, even when both counts are zero. No
    // successes gives the failure form. A mix, such as 3 and 1, gives the combined form.
    if (failOpCount == 0) {
      formShowParameter.setFormId("hom_result_success");
    } else if (successOpCount == 0) {
      formShowParameter.setFormId("hom_result_fail");
    } else {
      formShowParameter.setFormId("hom_result_all");
      excelName = ResManager.loadKDString("操作提示", "OnbrdConfirmPlugin_17", "hr-hom-formplugin");
    }
    // 成功数据
    formShowParameter.setCustomParam("successperson",
        // %s人
        String.format(ResManager.loadKDString("%s人", "OnbrdConfirmPlugin_18", "hr-hom-formplugin"), successOpCount.toString()));
    formShowParameter.setCustomParam("successoperation", successOperation);
    // 失败数据
    formShowParameter.setCustomParam("failperson",
        String.format(ResManager.loadKDString("%s人", "OnbrdConfirmPlugin_18", "hr-hom-formplugin"), failOpCount.toString()));
    formShowParameter.setCustomParam("failoperation", failOperation);

    // The same text is used as the dialog caption and the export file name.
    formShowParameter.setCaption(excelName);
    formShowParameter.setCustomParam("excelname", excelName);
    List<HRExportHeadObject> headDataList = getHeadDataListWithOpResult();
    formShowParameter.setCustomParam("headdatalist", headDataList);
    formShowParameter.setCustomParam("exportdatalist", templateExportDataList);
    this.getView().showForm(formShowParameter);
  }


  /**
   * 设置模板【确认入职结果】的头部信息
   * @return List<HRExportHeadObject> headDataList;
   */
  private List<HRExportHeadObject> getHeadDataListWithOpResult() {
    // Nine columns are added, so the list grows past its initial capacity. Each key selects a
    // value from the result maps, and "isSuccess" shows the yes/no text set in
    // showOnBrdResultPage.
    List<HRExportHeadObject> headdatalist = new ArrayList<>(8);
    headdatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "OnbrdConfirmPlugin_19", "hr-hom-formplugin")));
    headdatalist.add(new HRExportHeadObject("resumeno", ResManager.loadKDString("简历编号", "OnbrdConfirmPlugin_20", "hr-hom-formplugin")));
    headdatalist.add(new HRExportHeadObject("employeeno", ResManager.loadKDString("工号", "OnbrdConfirmPlugin_21", "hr-hom-formplugin")));
    headdatalist.add(new HRExportHeadObject("certificatetype.name", ResManager.loadKDString("证件类型", "OnbrdConfirmPlugin_22", "hr-hom-formplugin")));
    headdatalist.add(new HRExportHeadObject("certificatenumber", ResManager.loadKDString("证件号码", "OnbrdConfirmPlugin_23", "hr-hom-formplugin")));
    headdatalist.add(new HRExportHeadObject("effectdate", ResManager.loadKDString("入职日期", "OnbrdConfirmPlugin_24", "hr-hom-formplugin")));
    headdatalist.add(new HRExportHeadObject("warnMessage", ResManager.loadKDString("入职异常信息", "OnbrdConfirmPlugin_25", "hr-hom-formplugin")));
    headdatalist.add(new HRExportHeadObject("isSuccess", ResManager.loadKDString("入职是否成功", "OnbrdConfirmPlugin_26", "hr-hom-formplugin")));
    headdatalist.add(new HRExportHeadObject("failReason", ResManager.loadKDString("入职失败原因", "OnbrdConfirmPlugin_27", "hr-hom-formplugin")));
    return headdatalist;
  }
}
