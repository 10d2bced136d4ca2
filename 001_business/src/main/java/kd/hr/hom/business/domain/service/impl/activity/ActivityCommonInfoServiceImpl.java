/*
 * Loads, validates and acts on onboarding activity records of entity hom_activeinfobody, mainly to
 * transfer them to other users or submit (consent) them through the HR shared-service app service.
 * A transfer runs in two steps: showTransfer checks the selection, takes edit locks and opens a
 * modal user-picker. When the picker closes, handleTransfer rebuilds the selection and calls
 * transferTask, which checks again and then dispatches. activityCheck returns a map with the keys
 * IS_SUCCESS, NO_ACCEPTED_STATUS, NO_ACCEPTED_HANDLER and LINK_SSC_ACTIVITY_IDS, and getFailTipMsg
 * turns that map into a message. Single bills run their work at once; list views store the
 * parameters in the page cache and register a client callback instead.
 */
package kd.hr.hom.business.domain.service.impl.activity;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hom.business.application.hrcs.IHomToHrcsAppService;
import kd.hr.hom.business.application.staff.IStaffUseService;
import kd.hr.hom.business.domain.service.activity.IActivityCommonInfoService;
import kd.hr.hom.business.domain.service.collect.ICooperationManageService;
import kd.hr.hom.business.domain.service.common.IHomDataMutexService;
import kd.hr.hom.common.enums.ActivityStatusEnum;
import kd.hr.hom.common.enums.ActivityinsTaskSwitchEnum;
import kd.sdk.hr.hom.business.activity.IActivityDomainService;

public class ActivityCommonInfoServiceImpl implements IActivityCommonInfoService {
    private static final Log LOGGER = LogFactory.getLog(ActivityCommonInfoServiceImpl.class);

    /**
     * Shared by every instance: all loads, queries and updates in this class go through this
     * helper bound to hom_activeinfobody.
     */
    final static HRBaseServiceHelper BASE_SERVICE_HELPER = new HRBaseServiceHelper("hom_activeinfobody");

    final static String ENTRY_ID = "id";

    /**
     * Static fixed pool of 30 threads, used only in activityCommit to send onboarding
     * notifications without making the commit wait for them.
     */
    private static ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool(ActivityCommonInfoServiceImpl.class.getSimpleName(), 30);

    /**
     * Field list for both getActivityInfo overloads; the code later reads nested paths through
     * these references, such as activityins.taskstatus, onbrdid.name and activity.number.
     */
    private static final String TRANSFER_SELECT_FIELDS =
            "id,activityins,activity,onbrdid,finishdate,modifier,modifytime";

    /**
     * Maps the rejected, completed and terminated status values to localized fragments that each
     * end in a joining character; getFailTipMsg joins them and strips the last character.
     */
    static Map<String, String> tipsMap = new HashMap<>();

    static {
        tipsMap.put(ActivityStatusEnum.REJECTED.getValue(),ResManager.loadKDString("已驳回和","ActivityCommonInfoServiceImpl_1","hr-hom-business",new Object[0]));
        tipsMap.put(ActivityStatusEnum.COMPLETED.getValue(),ResManager.loadKDString("已完成和","ActivityCommonInfoServiceImpl_2","hr-hom-business",new Object[0]));
        tipsMap.put(ActivityStatusEnum.TERMINATED.getValue(),ResManager.loadKDString("已终止和","ActivityCommonInfoServiceImpl_3","hr-hom-business",new Object[0]));
    }

    @Override
    public DynamicObject getActivityDetail(Long entryId) {
        return BASE_SERVICE_HELPER.loadSingle(entryId);
    }

    @Override
    public void updateDataOne(DynamicObject dynamicObject) {
        BASE_SERVICE_HELPER.updateDataOne(dynamicObject);
    }

    @Override
    public void updateDatas(DynamicObject[] dynamicObjects) {
         BASE_SERVICE_HELPER.updateDatas(dynamicObjects);
    }

    @Override
    public void showTransfer(IFormView view, IFormPlugin plugin, String callBackKey, String entryId) {
        // An AtomicReference lets setPageInfo hand back whether the view is a list, alongside the
        // page id it returns.
        AtomicReference<Boolean> isList = new AtomicReference<>();
        isList.set(Boolean.FALSE);
        List<Long> activityIds = new ArrayList<>();
        List<String> expectStatus = new ArrayList<>();
        // Fills activityIds and expectStatus from the view and returns the page form id, which
        // decides whether handlers are checked.
        String page = setPageInfo(view, isList, expectStatus, activityIds);
        Boolean checkHandler = ActivityNum.HANDLE_PAGE.contains(page);
        // An empty selection ends the call quietly: no check, no lock, no message.
        if (activityIds.isEmpty()) {
            return;
        }
        Map<String, Object> checkMap = activityCheck(activityIds, expectStatus, checkHandler);
        boolean isSuccess = Boolean.TRUE.equals(checkMap.get("IS_SUCCESS"));
        boolean noAcceptedHandler = Boolean.TRUE.equals(checkMap.get("NO_ACCEPTED_HANDLER"));
        // activityCheck flags a handler change only when checkHandler is true, so this amounts to
        // !isSuccess; an empty check map (no records found) also counts as a failure here.
        if (!isSuccess && (checkHandler || !noAcceptedHandler)) {
            String operationName =  ResManager.loadKDString("转交","ActivityCommonInfoServiceImpl_4","hr-hom-business",new Object[0]);
            String errorMsg = getFailTipMsg(checkMap, operationName, isList.get(),checkHandler);
            view.showErrorNotification(errorMsg);
            //重新刷新列表状态
            view.invokeOperation("refresh");
            return;
        }
        // Locks are taken only after the checks pass, and a failed lock stops the picker from
        // opening.
        if (!isRequire(view, isList.get())) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(entryId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback returns the picker's result to the given plugin under callBackKey.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, callBackKey));
        view.showForm(showParameter);
    }

    /**
     * 单据转交请求的数据处理加锁需要根据单据与列表进行不同的处理
     *
     * @param view
     * @param isList
     * @return
     */
    private boolean isRequire(IFormView view, boolean isList) {
        // A list locks every selected row in one batch; a bill locks the single activity id that
        // getActivityId resolves.
        if (isList) {
            IListView listView = (IListView) view;
            String opName = ResManager.loadKDString("转交","ActivityCommonInfoServiceImpl_4","hr-hom-business",new Object[0]);
            return getBatchLock(listView, opName);
        }
        return require(view, "hom_collaborationdetail", "donothing_tran");
    }

    @Override
    public boolean getBatchLock(IListView listView, String opName) {
        // All-or-nothing: returns true only when every selected id is locked. An empty selection
        // returns false and shows no message.
        ListSelectedRowCollection selectRows = listView.getSelectedRows();
        if (selectRows != null && selectRows.size() != 0) {
            // Each row's primary key is parsed from its string form into a Long.
            List<Long> ids =
                    selectRows.stream().map(selRow -> Long.valueOf(selRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            //开启批次锁
            Map<Long, Boolean> batchRequireResult = IHomDataMutexService.getInstance().batchRequire(ids,
                    "hom_collaborationdetail", "donothing_tran", true);
            //加锁失败的id
            List<Long> failLockIds = batchRequireResult.entrySet().stream().filter(entry -> !entry.getValue())
                    .map(entry -> entry.getKey()).collect(Collectors.toList());
            //加锁成功的id
            List<Long> successLockIds = batchRequireResult.entrySet().stream().filter(entry -> entry.getValue())
                    .map(entry -> entry.getKey()).collect(Collectors.toList());
            //提示语言
            if (!CollectionUtils.isEmpty(failLockIds)) {
                // Releases the locks this call did get, so a partial failure leaves no row locked.
                IHomDataMutexService.getInstance().batchRelease(successLockIds,
                        "hom_collaborationdetail", "donothing_tran");
                String msg = getLockMsg(failLockIds, opName);
                listView.showTipNotification(msg);
                return false;
            }
            return true;
        }
        return false;
    }


    private String getLockMsg(List<Long> ids, String opName) {
        // Names the onboarding people of the records that could not be locked; getActivityInfo
        // returns null for an empty id list, which leads to the generic message.
        DynamicObject[] dynamicObjects = getActivityInfo(ids);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return ResManager.loadKDString("存在数据被编辑，不能进行操作！","ActivityCommonInfoServiceImpl_5","hr-hom-business",new Object[0]);
        }
        StringBuilder nameStr = new StringBuilder();
        // Records with no onbrdid are skipped; the names are joined with commas, e.g. A and B give
        // "A,B,".
        Arrays.stream(dynamicObjects).filter(dy -> dy.get("onbrdid") != null)
                .forEach(dy -> nameStr.append(dy.getString("onbrdid.name")).append(','));
        // Removes the trailing comma, so "A,B," becomes "A,B".
        nameStr.deleteCharAt(nameStr.length() - 1);
        return String.format(Locale.ROOT,
                ResManager.loadKDString("%1$s的数据正在被处理，不能进行%2$s操作！","ActivityCommonInfoServiceImpl_6","hr-hom-business",new Object[0]),
                nameStr.toString(), opName);
    }

    @Override
    public boolean require(IFormView view, String entityName, String operKey) {
        // The lock key is the activity id in string form, taken from the cooperationId parameter
        // or the bill's primary key.
        return IHomDataMutexService.getInstance().requireLock(String.valueOf(getActivityId(view)), entityName, view, operKey,
                true, "1");
    }

    @Override
    public Long getActivityId(IFormView view) {
        // The cooperationId custom parameter, which linkLoad sets, wins; without it the form must
        // be opened through a BillShowParameter so its pk id can be used.
        Object entryId = view.getFormShowParameter().getCustomParam("cooperationId");
        if(entryId == null) {
            entryId = ((BillShowParameter) view.getFormShowParameter()).getPkId();
        }
        return HRJSONUtils.getLongValOfCustomParam(entryId);
    }


    @Override
    public Long getId(IFormView view) {
        // Same fallback as getActivityId, but it reads the custom parameter named id.
        Object pkId = view.getFormShowParameter().getCustomParam("id");
        if(pkId == null) {
            pkId =  ((BillShowParameter) view.getFormShowParameter()).getPkId();
        }
        return HRJSONUtils.getLongValOfCustomParam(pkId);
    }

    @Override
    public void linkLoad(IFormView formView, String entryId, Long cooperationId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        // Reads the onboarding person's name and the activity name for the caption, formatted as
        // "activity-person".
        DynamicObject onbrdDyObj = ICooperationManageService.getInstance().queryCooperationById("id,onbrdid,activity.name", cooperationId);
        String name = onbrdDyObj.getString("onbrdid.name");
        String activityName = onbrdDyObj.getString("activity.name");
        showParameter.setCaption(MessageFormat.format(ResManager.loadKDString("{0}-{1}","ActivityCommonInfoServiceImpl_7","hr-hom-business",new Object[0]), activityName, name));
        showParameter.setFormId(entryId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPkId(cooperationId);
        showParameter.setCustomParam("cooperationId",cooperationId);
        StringBuilder pageId= new StringBuilder();
        // Builds a fixed page id from parent page id, form id, "_hom_" and the cooperation id,
        // e.g. parent P1, form F and id 42 give "P1F_hom_42", so the same record from the same
        // parent always gets the same id.
        pageId.append(formView.getParentView().getPageId()).append(entryId)
                .append('_').append("hom").append('_').append(cooperationId);
        showParameter.setPageId(pageId.toString());
        formView.showForm(showParameter);
    }

    @Override
    public Map<String, Object> activityCheck(List<Long> activityBodyIds, List<String> expectStatus, Boolean checkHandler) {
        // Example: two records, one handled by the current user with an expected status and one
        // with an unexpected rejected status, give IS_SUCCESS false and NO_ACCEPTED_STATUS
        // {rejected}.
        DynamicObject[] dynamicObjects = getActivityInfo(activityBodyIds);
        Map<String, Object> map = new HashMap<>();
        // Returns an empty map when nothing is found; callers read a missing IS_SUCCESS as
        // failure.
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return map;
        }
        Set<String> set = new HashSet<>();
        //已进入HR共享中心处理的活动
        List<Long> linkSscTaskActivityIds = new ArrayList<>();
        // Holds a mutable flag, since the lambda below cannot assign a local variable.
        AtomicReference<Boolean> handlerIsChange = new AtomicReference<>();
        handlerIsChange.set(Boolean.FALSE);
        //校验
        Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
            // checkInfo records any unexpected status in set and returns false when the current
            // user is not a handler; that result is counted only when checkHandler is true.
            if (!checkInfo(dynamicObject, expectStatus, set) && checkHandler) {
                handlerIsChange.set(Boolean.TRUE);
            }
            DynamicObject activityIns = dynamicObject.getDynamicObject("activityins");
            // The containsProperty guard avoids reading taskswitch when the instance has no such
            // field; a match with the STR_THREE value marks a task routed to the HR shared center.
            if((activityIns.containsProperty("taskswitch") && ActivityinsTaskSwitchEnum.STR_THREE.getValue().equals(activityIns.getString("taskswitch")))){
                linkSscTaskActivityIds.add(dynamicObject.getLong(ENTRY_ID));
            }
        });
        map.put("IS_SUCCESS", Boolean.TRUE);
        // Any unexpected status, any handler change or any shared-center task is enough to fail
        // the whole batch.
        if (!CollectionUtils.isEmpty(set) || handlerIsChange.get() || !HRCollUtil.isEmpty(linkSscTaskActivityIds)) {
            map.put("IS_SUCCESS", Boolean.FALSE);
        }
        map.put("NO_ACCEPTED_STATUS", set);
        map.put("NO_ACCEPTED_HANDLER", handlerIsChange.get());
        map.put("LINK_SSC_ACTIVITY_IDS", linkSscTaskActivityIds);
        return map;
    }

    public String getFailTipMsg(Map<String, Object> map, String operationName, Boolean isList,Boolean checkHandler) {
        // The checks below run in a fixed order, so the first matching reason decides the message:
        // handler change, then status (list or bill wording), then shared center, then the generic
        // text.
        if (Objects.isNull(map)) {
            return "Fail";
        }
        //处理人已变更且需要校验处理人时，直接提示刷新
        Boolean has_no_accepted_handler = (Objects.nonNull(map.get("NO_ACCEPTED_HANDLER")) &&
                (Boolean)map.get("NO_ACCEPTED_HANDLER"));
        // Unboxes checkHandler, so callers must pass a non-null value.
        if(has_no_accepted_handler && checkHandler){
            return ResManager.loadKDString("数据处理人已经发生变更，请刷新列表重新进入！","ActivityCommonInfoServiceImpl_8","hr-hom-business",new Object[0]);
        }

        StringBuilder stringBuilder = new StringBuilder();
        Set<String> status = Objects.isNull(map.get("NO_ACCEPTED_STATUS")) ? null : (Set<String>) map.get("NO_ACCEPTED_STATUS");
        if (null != status && !HRCollUtil.isEmpty(status)) {
            // Appends one fragment per unexpected status in HashSet order, then drops the final
            // joining character.
            status.forEach( str -> stringBuilder.append(tipsMap.get(str)));
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        if (!CollectionUtils.isEmpty(status) && Boolean.TRUE.equals(isList)) {
            // List wording names the operation and the joined statuses and asks the user to select
            // again.
            return MessageFormat.format(ResManager.loadKDString("不支持{0}{1}的活动，请重选勾选","ActivityCommonInfoServiceImpl_9","hr-hom-business",new Object[0]),
                    operationName, stringBuilder.toString());
        }

        if (!CollectionUtils.isEmpty(status) && Boolean.FALSE.equals(isList)) {
            // Bill wording only asks the user to refresh; the arguments are passed to the format
            // call.
            return String.format(Locale.ROOT,ResManager.loadKDString("活动状态已发生变更，请刷新页面重新处理","ActivityCommonInfoServiceImpl_10","hr-hom-business",new Object[0]),
                    operationName, stringBuilder);
        }
        // Reached only when there is no handler or status problem but at least one task is in the
        // shared center.
        if (!HRCollUtil.isEmpty((List<Long>) map.get("LINK_SSC_ACTIVITY_IDS"))){
            return ResManager.loadKDString("该任务已进入HR共享中心处理，不支持该操作，如有需要请联系HR共享中心管理员。","ActivityCommonInfoServiceImpl_20","hr-hom-business",new Object[0]);

        }

        return ResManager.loadKDString("处理失败！","ActivityCommonInfoServiceImpl_11","hr-hom-business",new Object[0]);
    }

    @Override
    public DynamicObject[] getActivityInfo(List<Long> ids) {
        // Returns null rather than an empty array for null or empty ids, so callers must check for
        // null.
        if (CollectionUtils.isEmpty(ids)) {
            LOGGER.info("getActivityInfo_is_null");
            return null;
        }
        QFilter filter = new QFilter(ENTRY_ID, "in", ids);
        return BASE_SERVICE_HELPER.query(TRANSFER_SELECT_FIELDS, new QFilter[] {filter});
    }

    /**
     * Returns true only when the current user's id equals fbasedataid.id of some handler; no
     * handlers means false. The status check runs no matter what that result is, and an empty
     * expectStatus skips it.
     */
    private Boolean checkInfo(DynamicObject dy, List<String> expectStatus, Set<String> set) {
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject dynamicObject = dy.getDynamicObject("activityins");
        // A missing activity instance throws, which stops the whole activityCheck rather than
        // skipping the record.
        if(Objects.isNull(dynamicObject)){
            LOGGER.info("checkInfo_activityins_is_null");
            throw new KDBizException(ResManager.loadKDString("活动实例不存在，请重新选择数据！","ActivityCommonInfoServiceImpl_12","hr-hom-business",new Object[0]));
        }
        String status = dynamicObject.getString("taskstatus");
        if (!CollectionUtils.isEmpty(expectStatus) && !expectStatus.contains(status)) {
            set.add(status);
        }
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("handlers");
        if (collection == null || collection.size() == 0) {
            return Boolean.FALSE;
        }
        if (!collection.stream().anyMatch( userDy -> userId.compareTo(userDy.getLong("fbasedataid.id")) == 0)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public Map<String, Object> transferTask(IFormView view, String operationName, List<Long> activityBodyIds, List<String> expectStatus,
                                        List<Long> transferUserIds, String remakes, Boolean checkHandler) {
        // Target users are checked before any record is read.
        if (transferUserIds == null || transferUserIds.size() == 0) {
            LOGGER.error("transferTask_transfer_is_null");
            throw new KDBizException(ResManager.loadKDString("转交给 用户不能为空！","ActivityCommonInfoServiceImpl_17","hr-hom-business",new Object[0]));
        }
        LOGGER.info("handleTransfer_transferTask_start");
        Map<String, Object> checkMap = activityCheck(activityBodyIds, expectStatus, checkHandler);
        Map<String, Object> resultMap = new HashMap<>();
        Boolean isSuccess = Objects.isNull(checkMap.get("IS_SUCCESS")) ? Boolean.FALSE : (Boolean) checkMap.get("IS_SUCCESS");
        Boolean noAcceptedHandler = Objects.isNull(checkMap.get("NO_ACCEPTED_HANDLER")) ? Boolean.FALSE : (Boolean)checkMap.get("NO_ACCEPTED_HANDLER");
        LOGGER.info("handleTransfer_transferTask_end");
        // Same rule as in showTransfer; the message wording depends on whether the view is a list.
        if (!isSuccess && (checkHandler || !noAcceptedHandler)) {
            Boolean isList = view instanceof IListView ? Boolean.TRUE : Boolean.FALSE;
            String errorMsg = getFailTipMsg(checkMap, operationName, isList,checkHandler);
            resultMap.put("IS_SUCCESS",Boolean.FALSE);
            resultMap.put("MSG",errorMsg);
            return resultMap;
        }
        try {
            // On handler-checked pages the work goes to dealTransfer with only the first user; on
            // other pages it goes to batchAssignTask with all users.
            if(checkHandler) {
                asynDealTransfer(view, activityBodyIds, transferUserIds, remakes);
            } else {
                asynBatchAssignTask(view,activityBodyIds,transferUserIds,remakes);
            }
            resultMap.put("IS_SUCCESS",Boolean.TRUE);
        } catch (Exception exception) {
            LOGGER.error("ActivityCommonInfoServiceImpl_transferTask_error:", exception);
            resultMap.put("IS_SUCCESS",Boolean.FALSE);
            resultMap.put("MSG", exception.getMessage());
        }
        return resultMap;
    }

    /**
     * 如果不是列表，直接进行调用
     * @param view
     * @param activityBodyIds
     * @param transferUserIds
     * @param remakes
     */
    private void asynDealTransfer(IFormView view, List<Long> activityBodyIds, List<Long> transferUserIds, String remakes) {
        // For a list, the ids, users and remark are stored in the page cache under these keys and
        // a client callback named asynDealTransfer is registered, so the call returns without
        // transferring anything yet.
        if (view instanceof IListView) {
            HRPageCache pageCache = new HRPageCache(view);
            pageCache.put("transferUserIds", transferUserIds);
            pageCache.put("activityBodyIds", activityBodyIds);
            pageCache.put("remakes", remakes);
            view.addClientCallBack("asynDealTransfer", 100);
        } else {
            try {
                // A bill transfers at once to the first chosen user only; a false item1 turns
                // item2 into the exception message.
                Tuple<Boolean, String> result = IHomToHrcsAppService.getInstance().dealTransfer(activityBodyIds,transferUserIds.get(0),remakes);
                if (!result.item1) {
                    throw new KDBizException(result.item2);
                }
            } catch (Exception e) {
                LOGGER.error("asynDealTransfer",e);
                // Every failure, including the one thrown just above, is rethrown as a
                // KDBizException carrying only the message.
                throw new KDBizException(e.getMessage());
            }
        }
    }

    private void asynBatchAssignTask(IFormView view, List<Long> activityBodyIds, List<Long> transferUserIds, String remakes) {
        // Same deferral as asynDealTransfer, under the callback name batchAssignTask, but all
        // users are passed on.
        if (view instanceof IListView) {
            HRPageCache pageCache = new HRPageCache(view);
            pageCache.put("transferUserIds", transferUserIds);
            pageCache.put("activityBodyIds", activityBodyIds);
            pageCache.put("remakes", remakes);
            view.addClientCallBack("batchAssignTask", 100);
        } else {
            try{
                // A bill reassigns at once to the whole user list; a false item1 throws with item2
                // as the message.
                Tuple<Boolean, String> result = IHomToHrcsAppService.getInstance().batchAssignTask(activityBodyIds,transferUserIds, remakes);
                if (!result.item1) {
                    throw new KDBizException(result.item2);
                }
            } catch (Exception e) {
                LOGGER.error("asynBatchAssignTask_error:", e);
                throw new KDBizException(e.getMessage());
            }

        }
    }

    @Override
    public void handleTransfer(IFormView view,Map<String, Object> resultMap) {
        LOGGER.info("handleTransfer_check_start");
        // Reads the picker result: personid holds the chosen user ids and transferremake holds the
        // remark.
        List<Object> ids = (List<Object>) resultMap.get("personid");
        if(ids == null || ids.size() == 0) {
            LOGGER.info("handleTransfer_user_null");
            throw new KDBizException("handleTransfer_user_null");
        }
        List<Long> userIds = new ArrayList<>();
        // Each id is parsed from its string form, so numbers and numeric strings both work.
        ids.stream().forEach(obj -> userIds.add(Long.valueOf(obj.toString())));

        String remakes = (String) resultMap.get("transferremake");
        String operationName = ResManager.loadKDString("转交","ActivityCommonInfoServiceImpl_18","hr-hom-business",new Object[0]);
        AtomicReference<Boolean> isList = new AtomicReference<>();
        isList.set(Boolean.FALSE);
        List<Long> activityIds = new ArrayList<>();
        List<String> expectStatus = new ArrayList<>();
        // Rebuilds the selection from the view when the picker closes, so changes since
        // showTransfer are checked again in transferTask.
        String page = setPageInfo(view, isList, expectStatus, activityIds);
        Boolean checkHandler = ActivityNum.HANDLE_PAGE.contains(page) ? Boolean.TRUE : Boolean.FALSE;
        LOGGER.info("handleTransfer_check_end");
        Map<String, Object> msgMap = transferTask(view, operationName, activityIds, expectStatus, userIds, remakes,checkHandler);
        // transferTask always returns a map with IS_SUCCESS set, or throws, so this branch always
        // runs.
        if(Objects.nonNull(msgMap) && Objects.nonNull(msgMap.get("IS_SUCCESS"))){
            Boolean isSuccess = (Boolean)msgMap.get("IS_SUCCESS");
            String msg = ResManager.loadKDString("转交成功","ActivityCommonInfoServiceImpl_14","hr-hom-business",new Object[0]);
            // A list reports "processing" because its work runs later in the client callback.
            if (isSuccess && isList.get()) {
                msg = ResManager.loadKDString("转交处理中，请稍后刷新数据！","ActivityCommonInfoServiceImpl_13","hr-hom-business",new Object[0]);
                view.showSuccessNotification(msg);
            } else {
                if(!isSuccess){
                    // On failure the batch locks on the activity ids are released before throwing,
                    // so the rows can be edited again.
                    IHomDataMutexService.getInstance().batchRelease(activityIds, "hom_collaborationdetail", "donothing_tran");
                    msg = (String) msgMap.get("MSG");
                    LOGGER.error("handleTransfer_error:", msg);
                    throw new KDBizException(msg);
                }
                view.showSuccessNotification(msg);
            }
        }
        return;
    }





    /**
     * 获取活动状态和页面表面参数
     * @param view
     * @param isList
     * @param expectStatus
     * @param activityIds
     * @return
     */
    private String setPageInfo(IFormView view, AtomicReference<Boolean> isList, List<String> expectStatus, List<Long> activityIds) {
        // The list and bill cases fill the same out-parameters differently; callers pass empty
        // lists and read them afterwards.
        String page;
        if (view instanceof IListView) {
            isList.set(true);
            IListView listView = (IListView) view;
            // List pages take their allowed statuses from ActivityNum.STATUS_MAP, keyed by the
            // list's bill form id.
            expectStatus.addAll(ActivityNum.STATUS_MAP.get(listView.getBillFormId()));
            page = listView.getBillFormId();
            activityIds.addAll(getKeyList(listView));
        } else {
            Long entryId = getActivityId(view);
            page = view.getFormShowParameter().getFormId();
            activityIds.add(entryId);
            // A bill expects the taskstatus stored in its page cache, so any status change since
            // the page loaded fails the check.
            expectStatus.add(view.getPageCache().get("taskstatus"));
        }
        return page;
    }

    @Override
    public List<Long> getKeyList(IListView view) {
        List<Long> ids = new ArrayList<>();
        // Selected keys are cast straight to Long; no selection gives an empty list.
        Object[] pkKeys = view.getSelectedRows().getPrimaryKeyValues();
        if (pkKeys == null || pkKeys.length == 0) {
            return ids;
        }
        Arrays.stream(pkKeys).forEach(key -> {
            ids.add((Long) key);
        });
        return ids;
    }

    @Override
    public Boolean handleConsentTask(IFormView view, List<Long> activityIds, List<String> expectStatus, boolean isList) {
        Map<String, Object> checkMap = activityCheck(activityIds, expectStatus, Boolean.TRUE);
        Boolean isSuccess = Objects.isNull(checkMap.get("IS_SUCCESS")) ? Boolean.FALSE : (Boolean) checkMap.get("IS_SUCCESS");
        if(isSuccess){
            try {
                // For a list this only schedules the commit through a client callback; for a bill
                // the commit runs at once.
                asynActivityCommit(view, activityIds);
                //对第三方活动数据进行执行开始
                HRPluginProxy<IActivityDomainService> hrPluginProxy =
                    HRPlugInProxyFactory.create(null, IActivityDomainService.class, IActivityDomainService.class.getName(), null);
                // The third-party plugin runs right after asynActivityCommit returns, with the
                // same ids, even when the commit itself is still pending.
                hrPluginProxy.callReplace(hrplugin -> {
                    hrplugin.handleTrdActivity(activityIds);
                    return null;
                });
                String msg = ResManager.loadKDString("提交成功","ActivityCommonInfoServiceImpl_15","hr-hom-business",new Object[0]);
                if (isList) {
                    msg = ResManager.loadKDString("提交处理中，请稍后刷新数据！","ActivityCommonInfoServiceImpl_19","hr-hom-business",new Object[0]);
                    view.showSuccessNotification(msg);
                    return Boolean.TRUE;
                }
                view.showSuccessNotification(msg);
                return Boolean.TRUE;
            } catch (Exception exception) {
                LOGGER.error("handleConsentTask_error:", exception);
                throw new KDBizException(exception.getMessage());
            }
        }
        String operationName = ResManager.loadKDString("提交","ActivityCommonInfoServiceImpl_16","hr-hom-business",new Object[0]);
        // On failure the message is built with handler checking on, so a handler change gives the
        // refresh message first.
        String errorMsg = getFailTipMsg(checkMap, operationName, isList,Boolean.TRUE);
        LOGGER.error("handleConsentTask_fail_msg:", errorMsg);
        throw new KDBizException(errorMsg);
    }

    private void asynActivityCommit(IFormView view, List<Long> activityIds) {
        if (view instanceof IListView) {
            // Only the ids are cached, under activityBodyIds, and the commit is left to the
            // asynActivityCommit client callback.
            HRPageCache pageCache = new HRPageCache(view);
            pageCache.put("activityBodyIds", activityIds);
            view.addClientCallBack("asynActivityCommit", 100);
        } else {
            activityCommit(activityIds);
        }
    }

    @Override
    public void activityCommit(List<Long> activityIds) {
        DynamicObject[] dynamicObjects = getActivityInfo(activityIds);
        if(dynamicObjects == null || dynamicObjects.length == 0) {
            LOGGER.info("dynamicObjects_can_not_be_null");
            throw new KDBizException("dynamicObjects can not be null");
        }
        // The consent call takes activity instance ids (activityins.id), not the body ids the
        // caller passed in.
        List<Long> taskIds = Arrays.stream(dynamicObjects).map(item -> (Long) item.getLong("activityins.id")).collect(Collectors.toList());
        StringBuilder errorStr = new StringBuilder();
        OperationResult operationResult = null;
        try{
            LOGGER.info("activityCommit_batchConsentTask_star");
            operationResult = IHomToHrcsAppService.getInstance().batchConsentTask(taskIds,"");
        } catch (Exception exception) {
            LOGGER.error("activityCommit_batchConsentTask_error:", exception);
            throw new KDBizException(exception.getMessage());
        }
        // A null result counts as failure.
        Boolean success = operationResult != null && operationResult.isSuccess();
        LOGGER.info(MessageFormat.format("activityCommit->: ids:{0},msg:{1}",taskIds, operationResult != null ? operationResult.getMessage() : "not_msg"));
        if (success) {
            LOGGER.info("batchConsentTask success");
            errorStr.append(operationResult.getMessage());
            // Groups activity numbers by onboarding bill, e.g. records (7, A1), (7, A2) and (8,
            // B1) give {7: [A1, A2], 8: [B1]}.
            Map<Long, List<String>> onbrdActivityNumberMap = Maps.newHashMapWithExpectedSize(activityIds.size());
            Stream.of(dynamicObjects).forEach(homActiveInfo -> {
                long onbrdBillId = homActiveInfo.getLong("onbrdid.id");
                List<String> activityNumberList = onbrdActivityNumberMap.get(onbrdBillId);
                if(activityNumberList == null){
                    activityNumberList = new ArrayList<>();
                }
                activityNumberList.add(homActiveInfo.getString("activity.number"));
                onbrdActivityNumberMap.put(onbrdBillId, activityNumberList);
            });
            // Sends the notifications on the shared pool with the current request context, so the
            // method returns without waiting for them.
            THREAD_POOL.execute(() -> IStaffUseService.getInstance().sendMsgForOnbrdActivity(onbrdActivityNumberMap), RequestContext.getOrCreate());
        }
        if (!success) {
            // Any failed commit ends in a KDBizException after the log line.
            LOGGER.info("activityCommit_fail", errorStr.toString());
            throw new KDBizException(errorStr.toString());
        }
    }

    @Override
    public DynamicObject[] getActivityInfo(QFilter[] qFilters) {
        return BASE_SERVICE_HELPER.query(TRANSFER_SELECT_FIELDS, qFilters);
    }
}
