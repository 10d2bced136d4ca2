/*
 * Drives the bulk pass and fail actions on the list of collected onboarding materials, along with
 * the list's hyperlink, close button, sort order and default filter. After a pass or fail
 * operation succeeds, afterDoOperation takes the selected rows and checks them through a batch
 * mutex. It then reloads the rows from hom_collect and writes the new acceptance status, modifier
 * and time in a transaction. Next it refreshes the list and hands the rows to a shared static
 * thread pool. There the data-acceptance task of each onboarding record is completed and a pass or
 * fail message is sent for each row.
 */
package kd.hr.hom.formplugin.web.activity.acceptmanage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.collect.IAcceptManageService;
import kd.hr.hom.business.domain.service.common.IHomDataMutexService;
import kd.hr.hom.business.domain.service.common.ISendMessageService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.AcceptManageEnum;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;

/**
 * @Description 资料验收 列表框 链接(验收通过，验收不通过)
 */
public class AcceptManageListLinkPlugin extends HRDataBaseList {
    private static final Log LOGGER = LogFactory.getLog(AcceptManageListLinkPlugin.class);

    /**
     * Operation keys of the two bulk buttons; afterDoOperation and sendMsgAndWorkFlow compare the
     * operate key against these exact strings.
     */
    private static final String BTN_PASS_LIST = "btn_pass_list";
    private static final String BTN_UNPASS_LIST = "btn_unpass_list";
    /**
     * Fields loaded for each selected hom_collect row; onboard.id feeds the enrollment check and
     * task completion, and the other three are overwritten by updateCollectEntity.
     */
    private static final String SELECT_PROPERTIE = "onboard.id, acceptstatus, acceptmodifier, acceptmodifytime";
    private static final String ACCEPTSTATUS = "acceptstatus";
    private static final String ACCEPTMODIFIER = "acceptmodifier";
    private static final String ACCEPTMODIFYTIME = "acceptmodifytime";
    /* 各验收状态对应的表单 */
    private static final String HOM_ACCEPTMANAGEALL = "hom_acceptmanageall";
    private static final String HOM_ACCEPTMANAGEPASS = "hom_acceptmanagepass";
    private static final String HOM_ACCEPTMANAGEUNPASS = "hom_acceptmanageunpass";
    private static final String HOM_ACCEPTMANAGEING = "hom_acceptmanageing";

    /*关闭按钮*/
    private static final String TBLCLOSE = "tblclose";
    /**
     * Result codes of updateCollectEntity: 01 saved, 02 the save threw and was rolled back, 03 at
     * least one row may not be changed.
     */
    private static final String ERRCODE_01 = "01";
    private static final String ERRCODE_02 = "02";
    private static final String ERRCODE_03 = "03";

    /*当返回结果为0时，属于匹配失败*/
    private static final String COLLECT_TEMPLATE_NONE = "0";


    /**
     * 线程池
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("AcceptManageListLinkPlugin_0001", 30);


    /**
     * Runs only for the pass and fail keys. The pass branch and the fail branch follow the same
     * steps: lock check, reload, update, notify, refresh, then background work.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // A null operation result counts as success, so the follow-up logic still runs when the
        // framework returns no result object.
        boolean success = args.getOperationResult() == null || args.getOperationResult().isSuccess();
        if (success) {
            if (key.equals(BTN_PASS_LIST)) {
                // A null return means no rows were selected, the first row could not be loaded, or
                // another operator holds a lock; in every case the user has already been told or
                // nothing is done.
                ListSelectedRowCollection seldRows = this.checkListSelectedRows();
                if (seldRows == null) {
                    return;
                }

                Object[] pks = seldRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                DynamicObject[] dyos = HomCommonRepository.queryDynamicObjectByPks("hom_collect", SELECT_PROPERTIE, pks);

                // Saves all selected rows together; a single non-operable row (code 03) blocks the
                // whole batch and nothing is saved.
                String errCode = this.updateCollectEntity(AcceptManageEnum.ACCEPTMANAGEPASS.getStatus(), dyos);
                if (!ERRCODE_01.equals(errCode)) {
                    if (ERRCODE_02.equals(errCode)) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("操作失败！", "ACCEPTMANAGE_11", "hr-hom-formplugin", new Object[0]));
                    } else {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("不可操作入职状态=已入职/入职终止的数据，请仔细核对",
                                        "ACCEPTMANAGE_12", "hr-hom-formplugin", new Object[0]));
                    }
                    return;
                }
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("操作成功!", "OnbrdBreakupEdit_10", "hr-hom-formplugin", new Object[0]));
                // The list is refreshed before the background work starts, so it shows the saved
                // status without waiting for task completion or messages.
                this.getView().invokeOperation("refresh");
                List<Long> ids = new ArrayList<>(dyos.length);
                for (DynamicObject dyo : dyos) {
                    ids.add(dyo.getLong("onboard.id"));
                }
                // The onboard ids are collected from the same reloaded objects that were just
                // saved, so ids and messages line up row for row.
                sendMsgAndWorkFlow(key, ids, dyos);
            }
            // Mirrors the pass branch, except that it writes the fail status and the success text
            // uses a different resource key.
            if (key.equals(BTN_UNPASS_LIST)) {
                ListSelectedRowCollection seldRows = this.checkListSelectedRows();
                if (seldRows == null) {
                    return;
                }
                Object[] pks = seldRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                DynamicObject[] dyos = HomCommonRepository.queryDynamicObjectByPks("hom_collect", SELECT_PROPERTIE, pks);
                String errCode = this.updateCollectEntity(AcceptManageEnum.ACCEPTMANAGEUNPASS.getStatus(), dyos);
                if (!ERRCODE_01.equals(errCode)) {
                    if (ERRCODE_02.equals(errCode)) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("操作失败!", "ACCEPTMANAGE_11", "hr-hom-formplugin", new Object[0]));
                    } else {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("不可操作入职状态=已入职/入职终止的数据，请仔细核对",
                                        "ACCEPTMANAGE_12", "hr-hom-formplugin", new Object[0]));
                    }
                    return;
                }
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("操作成功!", "ACCEPTMANAGE_7", "hr-hom-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
                List<Long> ids = new ArrayList<>(dyos.length);
                for (DynamicObject dyo : dyos) {
                    ids.add(dyo.getLong("onboard.id"));
                }
                sendMsgAndWorkFlow(key, ids, dyos);
            }
        }
    }

    /**
     * 发送消息和结束流程
     */
    private void sendMsgAndWorkFlow(String key, List<Long> ids, DynamicObject[] colectDyos) {
        // Runs on the shared fixed pool of 30 threads, so the user's request returns before tasks
        // are completed and messages are sent. Failures there never reach the page.
        threadPool.execute(() -> {
            if (key.equals(BTN_PASS_LIST) || key.equals(BTN_UNPASS_LIST)) {

                /*
                 * 结束任务
                 * */
                LOGGER.info("===AcceptManageActivityPlugin batchConsentTask ids start workflow {}===", ids.toString());
                // Completes the data-acceptance activity task for every onboard id in one call,
                // before any message is sent.
                IActivityDomainService.getInstance().batchConsentTask(ids, ActivityNumberEnum.DATAACCEPTANCE);
                LOGGER.info("===end workflow ===");

                /*
                 * 发送消息
                 * */
                if (key.equals(BTN_PASS_LIST)) {
                    // One message per collect row; pass uses the check-pass scene and fail uses
                    // the check-fail scene.
                    for (DynamicObject colectDyo : colectDyos) {
                        LOGGER.info("===start BTN_PASS_LIST sendMessage===");
                        ServiceFactory.getService(ISendMessageService.class).sendMessageNew(colectDyo, RuleEngineSceneNumberEnum.HOMSCE_CHECK_PASS_MESSAGE);
                        LOGGER.info("===end BTN_PASS_LIST sendMessage===");
                    }
                } else if (key.equals(BTN_UNPASS_LIST)) {
                    for (DynamicObject colectDyo : colectDyos) {
                        LOGGER.info("===start BTN_UNPASS_LIST sendMessage===");
                        ServiceFactory.getService(ISendMessageService.class).sendMessageNew(colectDyo, RuleEngineSceneNumberEnum.HOMSCE_CHECK_FAIL_MESSAGE);
                        LOGGER.info("===end BTN_UNPASS_LIST sendMessage===");
                    }
                }

            }
        });
    }

    /**
     * Returns the selected rows only when all of them pass the mutex check. The lock's entity key
     * comes from the first selected row's status alone. If that status matches none of the three
     * known statuses, the key is the empty string.
     */
    private ListSelectedRowCollection checkListSelectedRows() {
        ListSelectedRowCollection seldRows = this.getSelectedRows();
        if (seldRows != null && !seldRows.isEmpty()) {
            ListSelectedRow listSelectedRow = seldRows.get(0);
            // Only acceptstatus is loaded here, just to choose the per-status form id used as the
            // lock scope.
            DynamicObject dyo = HomCommonRepository.queryDynamicObjectByPk("hom_collect", ACCEPTSTATUS, listSelectedRow.getPrimaryKeyValue());
            if (Objects.isNull(dyo)) {
                return null;
            }

            String acceptStatus = dyo.getString(ACCEPTSTATUS);
            String billFormId = "";
            billFormId = getBillFormId(acceptStatus, billFormId);

            if (!getBatchLock(seldRows, billFormId, "modify")) {
                return null;
            }

            return seldRows;
        }
        return null;
    }


    /**
     * Tries to lock each selected id under the given entity and operation key. Any id that is
     * already held causes a mutex message and a false return. For example, if ids 1 and 2 are
     * requested and only 1 is granted, the user is warned about id 2 and the method returns false.
     */
    private boolean getBatchLock(ListSelectedRowCollection seldRows, String entityKey, String operationKey) {
        List<Long> ids = seldRows.stream().map(o -> Long.valueOf(o.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        IHomDataMutexService homDataMutexService = IHomDataMutexService.getInstance();
        Map<Long, Boolean> batchRequireResult = homDataMutexService.batchRequire(ids, entityKey, operationKey);
        //未获取到锁的id
        List<Long> failLockIds = batchRequireResult.entrySet().stream().filter(o -> !o.getValue()).map(Map.Entry::getKey).collect(Collectors.toList());
        //获取到锁的id
        List<Long> successLockIds = batchRequireResult.entrySet().stream().filter(o -> o.getValue()).map(Map.Entry::getKey).collect(Collectors.toList());
        try {
            if (CollectionUtils.isEmpty(failLockIds)) {
                return true;
            } else {
                //未获取到锁时，提示有操作员正在使用XXX单据（单据类型）
                IAcceptManageService.getInstance().showMutexMsg(getView(), failLockIds, ResManager.loadKDString("验收", "ACCEPTMOBILE_16", "hr-hom-formplugin", new Object[]{}));
                return false;
            }
        } finally {
            // Locks this call did obtain are released before returning, in both the success and
            // the failure path. The check therefore only proves that nobody else held them at that
            // moment.
            homDataMutexService.batchRelease(successLockIds, entityKey, operationKey);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The close button closes the parent view. sendFormAction then pushes that parent's
        // pending actions to the client, since this view is the one handling the request.
        if (TBLCLOSE.equals(evt.getItemKey())) {
            this.getView().getParentView().invokeOperation("close");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }


    /**
     * 批量修改收集资料的验收状态
     *
     * @param dyos
     * @return 01：更新成功，02：更新失败，03：存在不可操作的数据
     */
    private String updateCollectEntity(String acceptancestatus, DynamicObject[] dyos) {
        // Starts as success and is only changed to 02 by a failed save; both 03 paths return
        // early.
        String errcode = ERRCODE_01;
        List<String> acceptList = new ArrayList<>(dyos.length);
        List<Long> ids = new ArrayList<>(dyos.length);
        for (DynamicObject dyo : dyos) {
            acceptList.add(dyo.getString(ACCEPTSTATUS));
            ids.add(dyo.getLong("onboard.id"));
            // The new status, current user and current time are written into the in-memory objects
            // before the checks run. On an 03 return they are never saved.
            dyo.set(ACCEPTSTATUS, acceptancestatus);
            dyo.set(ACCEPTMODIFIER, RequestContext.get().getCurrUserId());
            dyo.set(ACCEPTMODIFYTIME, new Date());
        }

        // Any row whose previous status is "40" blocks the whole batch.
        if (acceptList.contains("40")) {
            return ERRCODE_03;
        }

        // If isEnrolled reports true for the batch's onboard ids, the whole batch is refused with
        // 03 as well.
        if (IOnbrdBillDomainService.getInstance().isEnrolled(ids.toArray(new Object[0]))) {
            return ERRCODE_03;
        }

        // Joins or opens a required transaction so the batch update commits or rolls back as one
        // unit.
        TXHandle txHandle = TX.required();
        try {
            HomCommonRepository.updateDynamicObjects("hom_collect", dyos);
        } catch (Exception exp) {
            // Rollback is marked before close so that closing the handle does not commit a partial
            // update; the exception is logged and turned into code 02.
            txHandle.markRollback();
            LOGGER.error(exp);
            errcode = ERRCODE_02;
        } finally {
            txHandle.close();
        }

        return errcode;
    }

    /**
     * 超链接字段
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink navigation; this method decides which form, if any, opens.
        args.setCancel(true);
        //获取点击的行
        Object pk = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();

        // Reloads the row to read its status, candidate name, enrollment status and template match
        // result; the hyperlink does nothing if the row no longer exists.
        DynamicObject dyo = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "acceptstatus,onboard.id,onboard.name,onboard.enrollstatus,templateresult", pk);
        if (Objects.isNull(dyo)) {
            return;
        }
        String acceptStatus = dyo.getString(ACCEPTSTATUS);
        // Rows whose onboarding is BREAK_UP or whose status is "40" only show a tip and open no
        // detail.
        if (OnbrdStatusEnum.BREAK_UP.toString().equals(dyo.getString("onboard.enrollstatus")) || acceptStatus.equals("40")) {
            this.getView().showTipNotification(ResManager.loadKDString("已终止的单据暂无详情", "CollectActivityListPlugin_0", "hr-hom-formplugin", new Object[0]));
            return;
        }

        // A template result of "0" opens the match-failure dialog as a modal instead of the bill,
        // passing both the onboarding id and the collect row id.
        if (HRStringUtils.equals(COLLECT_TEMPLATE_NONE, dyo.getString("templateresult"))) {
            /* 模板匹配失败时，点击链接弹出匹配失败提示 */
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("hom_collectmatchtemplate");
            formShowParameter.setCaption(ResManager.loadKDString("匹配失败提示", "CollectActivityListPlugin_1", "hr-hom-formplugin", new Object[0]));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("onboardId", dyo.getLong("onboard.id"));
            formShowParameter.setCustomParam("id", dyo.getLong("id"));
            this.getView().showForm(formShowParameter);
        } else {
            BillShowParameter billShowParameter = new BillShowParameter();
            IFormView formView = this.getView();
            // The bill opens only when this view is a list view; otherwise the click ends with no
            // form shown.
            if (formView instanceof IListView) {
                IListView listView = (IListView) formView;
                String biilFormId = listView.getBillFormId();
                // Only the all-statuses list switches to the per-status form; the other lists keep
                // their own bill form id.
                if (HOM_ACCEPTMANAGEALL.equals(listView.getBillFormId())) {
                    biilFormId = getBillFormId(acceptStatus, biilFormId);
                }

                billShowParameter.setPkId(pk);
                String candidateName = dyo.getString("onboard.name");
                billShowParameter.setCaption(MessageFormat.format(ResManager.loadKDString("资料验收-{0}",
                        "ACCEPTMANAGE_5", "hr-hom-formplugin", new Object[0]), candidateName));
                billShowParameter.setFormId(biilFormId);
                if (this.getView().getParentView() != null) {
                    // The page id joins the parent page id, form id and key. For example, parent
                    // page P1, form hom_acceptmanagepass and key 100 give
                    // P1hom_acceptmanagepass_100. Without a parent view, no page id is set.
                    billShowParameter.setPageId(this.getView().getParentView().getPageId() + biilFormId + "_" + pk);
                }
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(billShowParameter);
            }
        }

    }

    /**
     * Maps the in-progress, pass and fail statuses to their forms. Any other status returns the
     * passed-in id unchanged, for example the empty string from checkListSelectedRows or the
     * list's own form id.
     */
    private String getBillFormId(String acceptStatus, String biilFormId) {
        if (AcceptManageEnum.ACCEPTMANAGEING.getStatus().equals(acceptStatus)) {
            biilFormId = HOM_ACCEPTMANAGEING;
        }
        if (AcceptManageEnum.ACCEPTMANAGEPASS.getStatus().equals(acceptStatus)) {
            biilFormId = HOM_ACCEPTMANAGEPASS;
        }
        if (AcceptManageEnum.ACCEPTMANAGEUNPASS.getStatus().equals(acceptStatus)) {
            biilFormId = HOM_ACCEPTMANAGEUNPASS;
        }
        return biilFormId;
    }

    /**
     * 设置排序规则
     *
     * @param setFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // The status comes from a custom parameter of the page. When it is absent, the list is the
        // unfiltered one.
        String acceptStatus = (String) this.getView().getFormShowParameter().getCustomParam(ACCEPTSTATUS);
        if (HRStringUtils.isEmpty(acceptStatus)) {
            // Without a status parameter, rows group by status ascending and the newest acceptance
            // change comes first within each group.
            setFilterEvent.setOrderBy("acceptStatus asc,acceptmodifytime desc");
            return;
        }
        // Lists opened for a single status sort by acceptance modify time alone, newest first.
        String orderStr = "acceptmodifytime desc";
        if (HRStringUtils.isNotEmpty(orderStr)) {
            setFilterEvent.setOrderBy(orderStr);
        }
    }

    /**
     * 设置入职状态过滤列的默认值
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        commonFilterColumns.forEach(filterColumn -> {
            String fieldName = filterColumn.getFieldName();
            // Only the enrollment-status column gets a default value, WAIT_ONBRD, so the list
            // opens showing records still waiting to onboard.
            if (HRStringUtils.equals("onboard.enrollstatus", fieldName)) {
                filterColumn.setDefaultValue(OnbrdStatusEnum.WAIT_ONBRD.toString());
            }
        });
    }
}
