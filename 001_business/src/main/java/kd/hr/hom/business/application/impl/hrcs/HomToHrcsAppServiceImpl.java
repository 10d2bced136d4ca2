/*
 * Connects onboarding activity work to remote services in the "hrcs" domain and, for task cleanup,
 * to the "hstc" task service of the "ssc" app. Most methods pass their arguments through
 * HRMServiceHelper.invokeHRMPService to a named remote service and cast whatever comes back.
 * Transfer and assignment first look up activity instances locally, then call the remote batch
 * operation, then hand notice sending to a shared thread pool so the caller does not wait for
 * messages. The permission methods turn the "hom" app number and a permission item number into ids
 * before asking the remote or local permission service. initActivityInfo builds activity overview
 * records with their entry rows in memory and saves them in one repository call.
 */
package kd.hr.hom.business.application.impl.hrcs;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.model.DimValueSubInfo;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hom.business.application.hrcs.IHomToHrcsAppService;
import kd.hr.hom.business.application.utils.SendMessageUtil;
import kd.hr.hom.business.domain.repository.activity.ActivityRepository;
import kd.hr.hom.business.domain.service.collect.ICooperationManageService;
import kd.hr.hom.business.domain.service.common.IBaseDataDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.entity.DimValueResultDTO;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;
import kd.hr.hom.common.enums.WorkflowSchemeStatusEnum;
import kd.hr.hom.common.util.HOMObjectUtils;

/**
 * 入转调离跨域服务类
 *
 */
public class HomToHrcsAppServiceImpl implements IHomToHrcsAppService {
    private static final Log LOGGER = LogFactory.getLog(HomToHrcsAppServiceImpl.class);

    /**
     * Remote service name used for every activity call here: transfer, assign, consent, terminate,
     * scheme and instance lookups, and revocation.
     */
    private static final String IHRCS_ACTIVITY_SERVICE = "IHRCSActivityService";
    //入离转调活动查询字段
    private static final String TRANSFER_SELECT_FIELDS = "id,activityins,onbrdid,activity,bindbizbillid";
    private static final String HRCS = "hrcs";

    private static final String IHRCSSERVICE = "IHRCSService";

    /**
     * One static pool serves every instance; each task is submitted with RequestContext.get(), so
     * the work in the pool runs under the caller's request context.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("HrcsAppService#&", 5, 1000);

    /**
     * Remote permission service, used only by getDataResult.
     */
    private static final String IHRCS_PERMISSION_SERVICE = "IHRCSDataPermissionService";

    /**
     * 流转
     *
     * @param ids         活动BId
     * @param userId      handlers
     * @param description 流转说明
     */
    @Override
    public Tuple<Boolean, String> dealTransfer(List<Long> ids, Long userId, String description) {
        // The failure text is set first, so every early return reports failure; it becomes the
        // success text only after the remote call and the submission of the message task.
        String msg = ResManager.loadKDString("操作失败", "ActivityHandleServiceImpl_9", "hr-hom-business", new Object[0]);
        Boolean isSuccess = Boolean.TRUE;
        try {
            Tuple<DynamicObject[], List<Long>> activityIns = getActivityIns(TRANSFER_SELECT_FIELDS, ids);
            // Callers treat a null tuple as nothing to process, so the remote service is not
            // called at all.
            if (activityIns == null) {
                LOGGER.info("ActivityHandleServiceImpl.dealTransfer---NO HANDLERS");
                return Tuple.create(Boolean.FALSE, msg);
            }
            LOGGER.info("dealTransfer_batchTransferTask_star:{},userId:{}", activityIns.item2 == null ? "null" : activityIns.item2, userId);
            // item2 holds the instance ids passed to the remote batch call; a null description is
            // sent as an empty string.
            OperationResult result = (OperationResult) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_ACTIVITY_SERVICE, "batchTransferTask", new Object[]{activityIns.item2, userId, description == null ? "" : description});
            LOGGER.info("dealTransfer_end:{}", result == null ? "null" : result.toString());
            // A null result counts as success; only a non-null result that reports failure stops
            // the method before any message is sent.
            if (result != null && !result.isSuccess()) {
                return Tuple.create(Boolean.FALSE, msg);
            }
            //发送消息
            List<Long> personList = new ArrayList<>();
            personList.add(userId);

            // Runs in the pool, so the method returns success before the message is sent, and an
            // error inside the task never reaches the catch below.
            THREAD_POOL.execute(() -> {
                LOGGER.info("dealTransfer_sendMessageWithUrl_star");
                SendMessageUtil.sendMessageWithUrl(activityIns.item1, personList, RuleEngineSceneNumberEnum.DO_NOTICE_TRANSFER);
                LOGGER.info("dealTransfer_sendMessageWithUrl_star");
            }, RequestContext.get());

            msg = ResManager.loadKDString("操作成功", "ActivityHandleServiceImpl_8", "hr-hom-business", new Object[0]);
        } catch (Exception ex) {
            LOGGER.error(ex);
            isSuccess = Boolean.FALSE;
            throw new KDBizException(ex.getMessage());
        }
        return Tuple.create(isSuccess, msg);
    }

    /**
     * 指派
     */
    @Override
    public Tuple<Boolean, String> batchAssignTask(List<Long> ids, List<Long> userIds, String description) {
        // Follows the same steps as dealTransfer, but sends the whole list of assignees to the
        // remote call and notifies each of them under the MANAGE_NOTICE_TRANSFER scene.
        String msg = ResManager.loadKDString("操作失败", "ActivityHandleServiceImpl_9", "hr-hom-business", new Object[0]);
        Boolean isSuccess = Boolean.TRUE;
        try {
            Tuple<DynamicObject[], List<Long>> activityIns = getActivityIns(TRANSFER_SELECT_FIELDS, ids);
            if (activityIns == null) {
                LOGGER.info("ActivityHandleServiceImpl.dealTransfer---NO HANDLERS");
                return Tuple.create(Boolean.FALSE, msg);
            }
            LOGGER.info("batchAssignTask_batchAssignTask_star_ids:{},userId:{}", activityIns.item2 == null ? "null" : activityIns.item2, userIds);
            OperationResult result = (OperationResult) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_ACTIVITY_SERVICE, "batchAssignTask", new Object[]{activityIns.item2, userIds, description == null ? "" : description});
            LOGGER.info("batchAssignTask_batchAssignTask_end:{}", result == null ? "null" : result.toString());
            if (result != null && !result.isSuccess()) {
                return Tuple.create(Boolean.FALSE, msg);
            }

            THREAD_POOL.execute(() -> {
                LOGGER.info("batchAssignTask_sendMessageWithUrl_star");
                SendMessageUtil.sendMessageWithUrl(activityIns.item1, userIds, RuleEngineSceneNumberEnum.MANAGE_NOTICE_TRANSFER);
                LOGGER.info("batchAssignTask_sendMessageWithUrl_star");
            }, RequestContext.get());

            msg = ResManager.loadKDString("操作成功", "ActivityHandleServiceImpl_8", "hr-hom-business", new Object[0]);
        } catch (Exception ex) {
            LOGGER.error(ex);
            throw new KDBizException(ex.getMessage());
        }
        return Tuple.create(isSuccess, msg);
    }

    /**
     * 活动绑定查询
     */
    private Tuple<DynamicObject[], List<Long>> getActivityIns(String selectFields, List<Long> ids) {
        // item1 holds the instance records used to build messages and item2 the ids sent to the
        // remote service; both callers read them this way.
        return ICooperationManageService.getInstance().getActivityIns(selectFields, ids);
    }


    /**
     * 获取最新活动任务
     */
    @Override
    public DynamicObject getLatestActivityTask(Object bizBillId, Long activityId) {
        // The remote result is cast directly, so a null from the remote side reaches the caller as
        // null.
        return (DynamicObject) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_ACTIVITY_SERVICE, "getLatestActivityTask", new Object[]{bizBillId, activityId});
    }

    /**
     * 批量通过入离转调任务
     * @param taskIdList 活动任务id集合
     * @param auditMessage 操作说明
     */
    @Override
    public OperationResult batchConsentTask(List<Long> taskIdList, String auditMessage) {
        return (OperationResult) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_ACTIVITY_SERVICE, "batchConsentTask", new Object[]{taskIdList, auditMessage});
    }

    /**
     * 入转调离-代办审批
     * @param taskIdList 活动任务任务id
     * @param userId 操作人id
     * @param auditMessage 审批说明
     */
    @Override
    public OperationResult batchConsentTask(List<Long> taskIdList, Long userId, String auditMessage){
        LOGGER.info("batchConsentTask taskIdList:{} userId:{} auditMessage:{}", taskIdList, userId, auditMessage);
        // Calls the same remote method name as the two-argument overload above, but with three
        // arguments that include the acting user id.
        return (OperationResult) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_ACTIVITY_SERVICE, "batchConsentTask", new Object[]{taskIdList, userId, auditMessage});
    }

    /**
     * 批量终止任务
     * @param taskIdList 活动任务id集合
     * @param auditMessage 操作说明
     */
    @Override
    public OperationResult batchTerminateTask(List<Long> taskIdList, String auditMessage) {
        return (OperationResult) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_ACTIVITY_SERVICE, "batchTerminateTask", new Object[]{taskIdList, auditMessage});
    }

    /**
     * Each bill id must have an entry in actSchemeEntryDysMap, because its size and items are read
     * without a null check. A missing scheme id leaves activityscheme null, and a missing workflow
     * status falls back to MATCH_SUCCESS.
     */
    @Override
    public void initActivityInfo(List<Long> onbrdBillIds, Map<Long, Long> activitySchemeMap, Map<Long, DynamicObjectCollection> actSchemeEntryDysMap, Map<Long, String> workflowStatusSchemeMap) {
        LOGGER.info(MessageFormat.format("HomToHrcsAppServiceImpl.initActivityInfo-start onbrdBillIds is {0}", String.valueOf(onbrdBillIds)));
        HRBaseServiceHelper activityOverviewHelper = new HRBaseServiceHelper("hom_activityoverview");
        // The context is read once, so creator and modifier are the same current user on every
        // record.
        RequestContext requestContext = RequestContext.get();
        DynamicObjectCollection activityOverviewObjs = new DynamicObjectCollection();
        for (int i = 0; i < onbrdBillIds.size(); i++) {
            DynamicObject activityOverviewObj = activityOverviewHelper.generateEmptyDynamicObject();
            activityOverviewObj.set("onbrd", onbrdBillIds.get(i));
            activityOverviewObj.set("activityscheme", activitySchemeMap.get(onbrdBillIds.get(i)));
            activityOverviewObj.set("schemestartdate", new Date());
            activityOverviewObj.set("schemefinishdate", null);
            // The total is the number of scheme entries, and the waiting, finished and
            // early-warning counters all start at zero; a scheme with 4 entries gives total 4 and
            // 0 for the rest.
            activityOverviewObj.set("totalactivitnum", actSchemeEntryDysMap.get(onbrdBillIds.get(i)).size());
            activityOverviewObj.set("waitactivitnum", 0);
            activityOverviewObj.set("finishactivitnum", 0);
            activityOverviewObj.set("earlywarnactivitnum", 0);
            activityOverviewObj.set("flowworkschemestatus", workflowStatusSchemeMap.getOrDefault(onbrdBillIds.get(i), WorkflowSchemeStatusEnum.MATCH_SUCCESS.getValue()));
            activityOverviewObj.set("creator", requestContext.getCurrUserId());
            activityOverviewObj.set("createtime", new Date());
            activityOverviewObj.set("modifier", requestContext.getCurrUserId());
            activityOverviewObj.set("modifytime", new Date());
            // The entry collection is created against this new object, and its rows are added
            // before it is set back on the record.
            DynamicObjectCollection activityEntryDys = activityOverviewHelper.generateEmptyEntryCollection(activityOverviewObj, "entryentity");
            // seq starts at 0 and grows by one per scheme entry, so rows keep the scheme order:
            // three entries get seq 0, 1 and 2.
            int seq = 0;
            for (DynamicObject actSchemeEntryDy : actSchemeEntryDysMap.get(onbrdBillIds.get(i))) {
                DynamicObjectCollection paramConfigDys = actSchemeEntryDy.getDynamicObjectCollection("paramconfig");
                DynamicObject activityEntryDy = activityEntryDys.addNew();
                activityEntryDy.set("seq", seq);
                activityEntryDy.set("activity", actSchemeEntryDy.get("activity"));
                // Each new row starts with the candidate-handle flag set to the string "0".
                activityEntryDy.set("iscandidatehandle", "0");
                setOnrdLink(paramConfigDys, activityEntryDy);
                seq++;
            }
            activityOverviewObj.set("entryentity", activityEntryDys);
            // i always equals the current size here, so this add appends, and records stay in the
            // same order as onbrdBillIds.
            activityOverviewObjs.add(i, activityOverviewObj);
        }
        // All overview records for the batch are written in a single repository call after the
        // loop.
        ActivityRepository.update(activityOverviewObjs.toArray(new DynamicObject[activityOverviewObjs.size()]));
        LOGGER.info(MessageFormat.format("HomToHrcsAppServiceImpl.initActivityInfo-end onbrdBillIds is {0}", String.valueOf(onbrdBillIds)));
    }

    /**
     * Scans every parameter row. If several rows have the number "onbrdlink", the last one wins;
     * if none does, the entry's link stays unset.
     */
    private void setOnrdLink(DynamicObjectCollection paramConfigDys, DynamicObject activityEntryDy) {
        for (DynamicObject paramConfigDy : paramConfigDys) {
            if ("onbrdlink".equals(paramConfigDy.getString("paramnumber"))) {
                activityEntryDy.set("onbrdlink", paramConfigDy.getString("paramvalue"));
            }
        }
    }

    @Override
    public DynamicObject getActivitySchemeByNumberAndVersion(String selectProperties, String number, String version) {
        return (DynamicObject) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_ACTIVITY_SERVICE, "getActivitySchemeByNumberAndVersion", new Object[]{selectProperties, number, version});
    }

    @Override
    public DynamicObject getTipByHRCS(Long promId) {
        // Uses the general IHRCSService instead of the activity service to fetch the prompt
        // content for the given id.
        return (DynamicObject) HRMServiceHelper.invokeHRMPService(HRCS, IHRCSSERVICE, "getPromptContent", new Object[]{promId});
    }
    @Override
    public DynamicObject getActivityInsById(String selectProperties,Long activityInsId) {
        return (DynamicObject) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_ACTIVITY_SERVICE, "getActivityInsById", new Object[]{selectProperties, activityInsId});
    }

    @Override
    public QFilter getDataResult(String entityNumber, String permNumber) {
        // The user, app id and permission item id are resolved outside the try block, so an error
        // there is not wrapped. If a lookup finds nothing, a null id is passed on to the remote
        // call.
        long userId = RequestContext.get().getCurrUserId();
        String appId = getIdByNumber("bos_devportal_bizapp", "hom");
        String permItemId = getPermPermitemId(permNumber);
        try {
            LOGGER.info("IHRCS_PERMISSION_SERVICE_getDataResult:{},{}", entityNumber, permNumber);
            // The last argument is always a new empty map. The returned filter may be null, which
            // the log line below allows for.
            QFilter qFilter = (QFilter)HRMServiceHelper.invokeHRMPService(
                    HRCS,
                    IHRCS_PERMISSION_SERVICE,
                    "getDataRule",
                    new Object[]{userId, appId, entityNumber, permItemId, new HashMap<>()}
            );
            LOGGER.info("IHRCSBizDataPermissionService_getAuthorizedAdminOrg_result:{}", HRObjectUtils.isEmpty(qFilter) ? "null" : qFilter.toString());
            return qFilter;
        } catch (Exception exception) {
            LOGGER.error("IHRCS_PERMISSION_SERVICE_getDataResult_error:", exception);
            // Remote failures are logged with their stack trace and rethrown as KDBizException
            // carrying only the message.
            throw new KDBizException(exception.getMessage());
        }
    }

    @Override
    public HasPermOrgResult getAllPermOrgs(String entityNumber, String permNumber) {
        // Resolves the same app and permission item ids as getDataResult, but asks the local
        // PermissionServiceHelper instead of the remote service.
        String appId = getIdByNumber("bos_devportal_bizapp", "hom");
        String permItemId = getPermPermitemId(permNumber);
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId);
    }


    /**
     * Returns the record's id as a string, or null when no base data record has that number.
     */
    private String getIdByNumber(String entityNum, String number) {
        // 根据编号查询基础数据id
        DynamicObject dynamicObject =
                IBaseDataDomainService.getInstance().getBaseDataInfoByNumber(entityNum, number, "id");
        if (HOMObjectUtils.isEmpty(dynamicObject)) {
            return null;
        }
        return dynamicObject.getString("id");
    }

    @Override
    public String getPermPermitemId(String number) {
        // Permission items are looked up by number in perm_permitem.
        return getIdByNumber("perm_permitem", number);
    }

    /**
     * 获取匹配到的活动方案
     *
     */
    @Override
    public Map<String, Object> getActivitySchemeFromWorkflow(DynamicObject bill, String selectProperties) {

        // This map is filled only on failure. On success the remote map is returned unchanged,
        // while both a null answer and an exception produce success false with the same "no
        // activity scheme matched" message, so this method never throws.
        Map<String, Object> result = new HashMap<>();
        try {
            Map<String, Object> getActivitySchemeFromWorkflow = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_ACTIVITY_SERVICE, "getActivitySchemeFromWorkflow", new Object[]{bill, selectProperties});
            if (getActivitySchemeFromWorkflow == null) {
                result.put("success", Boolean.FALSE);
                result.put("errorMsg", ResManager.loadKDString("未匹配到活动方案", "ActivityHandleServiceImpl_10", "hr-hom-business", new Object[0]));
                return result;
            }
            LOGGER.info("getActivitySchemeFromWorkflow_result:{}", getActivitySchemeFromWorkflow);
            return getActivitySchemeFromWorkflow;
        } catch (Exception exception) {
            LOGGER.error("getActivitySchemeFromWorkflow_exception:", exception);
            result.put("success", Boolean.FALSE);
            result.put("errorMsg", ResManager.loadKDString("未匹配到活动方案", "ActivityHandleServiceImpl_10", "hr-hom-business", new Object[0]));
            return result;
        }
    }

    /**
     * 批量活动撤销
     * @param bizBillIds 业务单据id集合
     */
    @Override
    public OperationResult batchRevocation(List<String> bizBillIds, Long userId) {
        // A null or empty list returns a result marked as failed, with no message, and makes no
        // remote call.
        if (CollectionUtil.isEmpty(bizBillIds)) {
            LOGGER.info("batchRevocation_bizBillIds_null");
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            return result;
        }
        LOGGER.info("batchRevocation_bizBillIds:{}", bizBillIds.toString());
        OperationResult result = new OperationResult();
        try {

            // The trace id is captured before submission so the task can log it. The remote
            // revocation runs in the pool, so the returned result only shows whether submission
            // failed; errors from the remote call itself never reach this catch.
            String traceId = RequestContext.get().getTraceId();
               //调用跨域
            THREAD_POOL.execute(()-> {
                LOGGER.info("batchRevocation_traceId start{}",traceId);
                HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "batchRevocation", new Object[]{bizBillIds, userId});
                LOGGER.info("batchRevocation_traceId end {}",traceId);
            },RequestContext.get());
            // This is logged right after submission, before the remote revocation has run.
            LOGGER.info("batchRevocation_bizBillIds_result_isSuccess:{}_msg:{}", result.isSuccess(),result.getMessage());
        } catch (Exception ext) {
            LOGGER.error("batchRevocation_bizBillIds_error", ext);
            result.setSuccess(false);
            result.setMessage(ext.getMessage());
        }
        return result;
    }
    @Override
    public DimValueResultDTO getDimValueWithSub(String entityNum, String propName) {
        DimValueResultDTO dimValueResultDto = new DimValueResultDTO();
        // Calls the business data permission service for the current user with a fixed app id,
        // permission item id and the "orgdesign" dimension; the returned value is used without a
        // null check.
        DimValueResultWithSub dimValueResultWithSub = (DimValueResultWithSub) HRMServiceHelper.invokeBizService("hrmp", "hrcs",
                "IHRCSBizDataPermissionService", "getEntityDimValueWithSub",
                new Object[]{RequestContext.getOrCreate().getCurrUserId(), "1WXB5G9/BL46", entityNum, "47150e89000000ac", "orgdesign" });
        List<Long> orgIds = new ArrayList<>(dimValueResultWithSub.getDimValues().size());
        LOGGER.info("###HomToHrcsAppServiceImpl.getDimValueWithSub, dimValueResultWithSub:{}",  JSON.toJSONString(dimValueResultWithSub));
        // When the user has every value, orgIds stays empty and the caller must rely on the all
        // flag.
        if (!dimValueResultWithSub.isAll()) {
            List<Long> includeSubIds = new ArrayList<>(dimValueResultWithSub.getDimValues().size());
            for (DimValueSubInfo dimValue : dimValueResultWithSub.getDimValues()) {
                // Each value is parsed into an org id. Values that include subordinates are
                // collected apart, and the rest go straight into orgIds.
                Long orgId = HRJSONUtils.getLongValOfCustomParam(dimValue.getValue());
                if (dimValue.isContainSub()){
                    includeSubIds.add(orgId);
                } else {
                    orgIds.add(orgId);
                }
            }
            // Subordinate expansion uses the org function of propName on entityNum, which must be
            // an OrgProp for the cast to work. For example, values A (no subordinates) and B (with
            // subordinates) give A plus the orgs that getAllSubordinateOrgs returns for B.
            if (!HRCollUtil.isEmpty(includeSubIds)) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
                OrgProp orgProp = (OrgProp) dataEntityType.getProperty(propName);
                List<Long> allSubordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(orgProp.getOrgFunc(), includeSubIds, true);
                orgIds.addAll(allSubordinateOrgs);
            }
        }
        dimValueResultDto.setAll(dimValueResultWithSub.isAll());
        dimValueResultDto.setOrgIds(orgIds);
        LOGGER.info("###HomToHrcsAppServiceImpl.getDimValueWithSub, dimValueResultWithSub:{}",  JSON.toJSONString(dimValueResultDto));
        return dimValueResultDto;
    }

    @Override
    public Map<String, Object> terminateOrDeleteTask(List<Long> onbrdIds) {
        // An empty input returns an empty map with no "success" key.
        Map<String, Object> resultMap = new HashMap<>(2);
        if (HRCollUtil.isEmpty(onbrdIds)) {
            LOGGER.warn("###HomToHrcsAppServiceImpl.terminateOrDeleteTask, onbrdIds is empty");
            return resultMap;
        }
        // When the shared-service switch is off, "success" is returned as the string "true"
        // without any remote call.
        boolean openHrssc = HRBaseDataConfigUtil.getOpenhrssc();
        if (Boolean.FALSE.equals(openHrssc)) {
            LOGGER.warn("###HomToHrcsAppServiceImpl.terminateOrDeleteTask, openHrssc is false");
            resultMap.put("success", Boolean.TRUE.toString());
            return resultMap;
        }
        QFilter qFilter = new QFilter("id", "in", onbrdIds);
        // Only the handler field is loaded. Ids with no matching bill are left out of billIdMap.
        DynamicObject[] onbrdBills = IOnbrdBillDomainService.getInstance().findOnbrdBills("handler", new QFilter[]{qFilter});
        Map<Long, Map<String, Long>> billIdMap = new HashMap<>(2);
        // Builds the shape the task API reads: bill id mapped to {"currentPersonId": handler id}.
        for (DynamicObject onbrdBill : onbrdBills) {
            Map<String, Long> onbrdInfo = new HashMap<>(2);
            onbrdInfo.put("currentPersonId", onbrdBill.getLong("handler.id"));
            billIdMap.put(onbrdBill.getLong("id"), onbrdInfo);
        }
        Map<String, Object> params = new HashMap<>(2);
        params.put("operatorId", RequestContext.get().getCurrUserId());
        try {
            LOGGER.info("###HomToHrcsAppServiceImpl.terminateOrDeleteTask, billIdMap:{},param:{}", billIdMap, params);
            // The remote map is returned as it is. Any failure is logged and replaced by a generic
            // "shared service error, try again later" exception, so the original message does not
            // reach the caller.
            resultMap = (Map<String, Object>) HRMServiceHelper.invokeBizService("ssc", "hstc", "ITaskService", "terminateOrDeleteTask", new Object[]{"hom_onbrdinfo", billIdMap, params});
            LOGGER.info("###HomToHrcsAppServiceImpl.terminateOrDeleteTask, invoke result:{}", resultMap);
        } catch (Exception e) {
            LOGGER.error("###HomToHrcsAppServiceImpl.terminateOrDeleteTask, invoke api error:", e);
            throw new KDBizException(ResManager.loadKDString("共享服务异常，请稍后重试", "ActivityHandleServiceImpl_11", "hr-hom-business", new Object[0]));
        }
        return resultMap;
    }
}
