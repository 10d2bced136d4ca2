/*
 * Confirms onboarding bills in bulk and supports the single-bill confirm dialog. Bills are
 * reloaded and rechecked, and the ones that pass are handled in groups of at most 1000. For each
 * group, one database transaction occupies staff quota through a TCC try, writes the onboarded
 * statuses and integration logs, and updates the used certificate count. Only after a commit does
 * the work that may run later start: share tasks run inline, while messages, dark-position
 * creation, person-file publishing and workflow handling go to a shared thread pool. Per-bill
 * outcomes are collected in result maps keyed by "id", which later steps mark as failed or extend
 * with warnings.
 */
package kd.hr.hom.business.application.impl.onbrd;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.kdtx.sdk.session.tcc.TCCGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.hr.hbp.common.model.org.staff.StaffUseParam;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hpfs.IDevParamConfigExternalService;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.application.impl.mq.HomPersonFilePublisher;
import kd.hr.hom.business.application.impl.rule.OnbrdConfirmValidatorService;
import kd.hr.hom.business.application.onbrd.IOnbrdConfirmAppService;
import kd.hr.hom.business.application.onbrd.IQueryVidService;
import kd.hr.hom.business.application.rule.IOnbrdConfirmValidatorService;
import kd.hr.hom.business.application.staff.IStaffUseService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.common.ISendMessageService;
import kd.hr.hom.business.domain.service.impl.activity.ActivityDomainService;
import kd.hr.hom.business.domain.service.integrate.IIntegrateService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.constant.BaseDataIdConstants;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.ActivityStatusEnum;
import kd.hr.hom.common.enums.CheckinStatusEnum;
import kd.hr.hom.common.enums.IntegrateEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.PositionTypeEnum;
import kd.hr.hom.common.enums.ProcessStatusEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;
import kd.hr.hom.common.enums.SynchStatusEnum;
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.hr.hom.common.util.DateUtils;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.sdk.hr.hom.business.onbrd.IShareTaskService;

/**
 * @Description: 入职确认
 **/
public class OnbrdConfirmAppServiceImpl implements IOnbrdConfirmAppService {

    /**
     * 展示页面所需字段
     */
    private static final String PROPERTIES_SHOWPAGE = "id,name,candidate,employeeno,certificatetype,certificatenumber,effectdate,"
        + "iseligibleonboard,processstatus,picturefield,phone,onbrdtcity,checkinstatus,synchstatus,"
        + "peremail,aadminorg,ajob,aposition,stdposition,org,billstatus,validuntil,"
        + "isreplacenumber,viewtype,apositiontype,employeenoscheme,personfield,personindexid";

    /**
     * 供详细的地方使用
     */
    private static final String SELECT_PROPERTIES = "id,billno,candidate,effectdate,aadminorg,ajob,validuntil,"
        + "enrollstatus,checkinstatus,processstatus,name,resumeno,employeeno,"
        + "certificatetype,certificatenumber,peremail,iseligibleonboard,onbrdtype,"
        + "darkposition,aposition,apositiontype,stdposition,transdate,isprobation,probationtime,perprobationtime,"
        + "role,synchstatus,phone,onbrdtcity,affaction,peremail,teacher,offernumber,"
        + "datasource,candidatenumber,jobseq,jobfamily,jobclass,joblevelscm,jobgradescm,acompany,automaticinfo,personfield,"
        + "billstatus,isreplacenumber,viewtype,employeenoscheme,firstemtstartdate,personindexid";

    /**
     * Shared logger for every step, including the lambdas that run on pool threads.
     */
    private static final Log LOGGER = LogFactory.getLog(OnbrdConfirmAppServiceImpl.class);

    /**
     * Static, so one pool serves every instance; the post-commit jobs of every confirmation batch
     * are queued here.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("OnbrdConfirmAppServiceImpl", 5, 1000);

    /**
     * Wraps the batch overload with a one-element array and returns its first result map, or an
     * empty map when the batch returns no results.
     */
    @Override
    public Map<String, Object> doComfirmWithSimpleInfo(Long userId, DynamicObject onbrdBillSimpleInfo, String operateKey) {
        List<Map<String, Object>> operationResultList = this.doComfirmWithSimpleInfo(userId,
                new DynamicObject[] {onbrdBillSimpleInfo},
                operateKey);
        // Starts empty so callers get a non-null map even when the batch yields no result.
        Map<String, Object> operationResult = Maps.newHashMapWithExpectedSize(1);
        if (!CollectionUtils.isEmpty(operationResultList)) {
            operationResult = operationResultList.get(0);
        }
        return operationResult;
    }

    /**
     * Reloads the bills by id with SELECT_PROPERTIES, so later steps can read and save fields such
     * as onbrdtype, darkposition, personfield and transdate that the caller's simple objects may
     * lack.
     */
    public DynamicObject[] getOnbrdBillInfoForDealing(final Set<Long> onbrdBillIds) {
        QFilter filter;
        // One id uses an equality filter, and any other count, including zero, uses an "in" filter
        // over the ids.
        if (onbrdBillIds.size() == 1) {
            filter = new QFilter("id", "=", onbrdBillIds.stream().findFirst().get());
        } else {
            filter = new QFilter("id", "in", onbrdBillIds.toArray(new Object[onbrdBillIds.size()]));
        }
        return IOnbrdBillDomainService.getInstance()
                .findOnbrdBills(SELECT_PROPERTIES, new QFilter[]{filter});
    }

    /**
     * Batch confirmation: the simple objects are used only for their ids. The detail bills are
     * rechecked, the ones that pass are confirmed in groups, and one result map per rechecked bill
     * is returned.
     */
    @Override
    public List<Map<String, Object>> doComfirmWithSimpleInfo(Long userId, DynamicObject[] onbrdBillSimpleInfoList, String operateKey) {
        // Keyed by id, so duplicate simple objects with the same id collapse to one entry and the
        // bill is loaded once.
        Map<Long, DynamicObject> onbrdBillSimpleInfoMap = Maps.newHashMapWithExpectedSize(onbrdBillSimpleInfoList.length);
        for (DynamicObject simpleInfo : onbrdBillSimpleInfoList) {
            onbrdBillSimpleInfoMap.put(simpleInfo.getLong("id"), simpleInfo);
        }
        Set<Long> onbrdBillIds = onbrdBillSimpleInfoMap.keySet();
        DynamicObject[] onbrdBillDetailInfoList = this.getOnbrdBillInfoForDealing(onbrdBillIds);
        List<DynamicObject> canConfirmSimpleList = new ArrayList<>(onbrdBillDetailInfoList.length);

        // The validator returns one result map per bill id. Each map has at least "id" and
        // "isSuccess", which the loop below and the later marking steps read.
        Map<Long, Map<String, Object>> allCheckResultMap = IOnbrdConfirmValidatorService.getInstance()
                .reCheck(onbrdBillDetailInfoList, operateKey);
        // Failed bills stay in the returned list with the validator's result. Bills that pass keep
        // their map too, and the batch steps below may switch it to failed or add warnings to it.
        List<Map<String, Object>> operationResultList = new ArrayList<>(allCheckResultMap.values());
        for (DynamicObject onbrdBillDetailInfo : onbrdBillDetailInfoList) {
            final Long onbrdId = onbrdBillDetailInfo.getLong("id");
            Map<String, Object> reCheckResult = allCheckResultMap.get(onbrdId);
            // Only bills whose "isSuccess" text parses as true go on to confirmation; the others
            // are just logged.
            if (Boolean.parseBoolean(reCheckResult.get("isSuccess").toString())) {
                canConfirmSimpleList.add(onbrdBillDetailInfo);
            } else {
                LOGGER.info("Cannot confirm for onbrdBill : {}", onbrdId);
            }
        }

        // Caps each transaction at 1000 bills. For example, 2500 confirmable bills become groups
        // of 1000, 1000 and 500, each committed or rolled back on its own.
        List<List<DynamicObject>> onbrdBillParts = new ArrayList<>(16);
        if (canConfirmSimpleList.size() > 1000) {
            onbrdBillParts = Lists.partition(canConfirmSimpleList, 1000);
        } else {
            onbrdBillParts.add(canConfirmSimpleList);
        }
        // Groups run one after another, each with its own transaction and async jobs, so a failure
        // in one group leaves the earlier groups committed.
        for (List<DynamicObject> onbrdBillsPart : onbrdBillParts) {
            this.doSomethinsForOnboarding(userId, onbrdBillsPart, operationResultList, operateKey);
        }

        return operationResultList;
    }

    /**
     * Builds a flat map of display values for one bill. Name and certificate type name are
     * resolved to the current locale text, and an empty string is used when there is no localized
     * value.
     */
    @Override
    public Map<String, Object> getPersonInfoFeedbackMap(DynamicObject onbrdBillInfo) {
        Map<String, Object> personInfoMap = new HashMap<>();
        personInfoMap.put("id", onbrdBillInfo.getString("id"));

        final OrmLocaleValue name = (OrmLocaleValue)onbrdBillInfo.get("name");
        personInfoMap.put("name", name == null ? "" : name.getLocaleValue());

        personInfoMap.put("resumeno", onbrdBillInfo.get("resumeno"));
        personInfoMap.put("employeeno", onbrdBillInfo.get("employeeno"));

        // The certificate type may be loaded as a referenced object or as a plain value. Only the
        // object form is reduced to its localized name, and any other value is copied as is.
        final Object certificateType = onbrdBillInfo.get("certificatetype");
        if (certificateType instanceof DynamicObject) {
            final OrmLocaleValue certificateTypeName = (OrmLocaleValue)((DynamicObject)certificateType).get("name");
            String localName = certificateTypeName == null ? "" : certificateTypeName.getLocaleValue();
            personInfoMap.put("certificatetype.name", localName);
        } else {
            personInfoMap.put("certificatetype.name", certificateType);
        }

        personInfoMap.put("certificatenumber", onbrdBillInfo.get("certificatenumber"));
        // The "effectdate" key is left out entirely when the bill has no effective date.
        final Date effectDate = onbrdBillInfo.getDate("effectdate");
        if (Objects.nonNull(effectDate)) {
            personInfoMap.put("effectdate", HRDateTimeUtils.format(effectDate, "yyyy/MM/dd"));
        }
        return personInfoMap;
    }

    /**
     * Runs one group inside a required transaction and then schedules the follow-up work. An empty
     * list returns at once without opening a transaction. The status write and the certificate
     * count happen before the commit, while share tasks, messages, positions and workflow work run
     * only after a successful commit.
     */
    @Override
    public void doSomethinsForOnboarding(Long userId, List<DynamicObject> canConfirmSimpleList,
        List<Map<String, Object>> operationResultList, String operateKey) {
        if (CollectionUtils.isEmpty(canConfirmSimpleList)) {
            return;
        }
        // The handle must be committed or marked for rollback on every path; the finally block
        // closes it.
        TXHandle txHandle = TX.required();
        List<Long> onbrdIds = canConfirmSimpleList.stream().map(onbrdBill -> onbrdBill.getLong("id")).collect(Collectors.toList());
        // 增加参数判断工作流是否需要操作
        String businessValue = IDevParamConfigExternalService.getInstance().getValueByKey("hom_isfinishworkflow");
        // Read before the try block so the async workflow job below can capture it as an
        // effectively final value.
        boolean isFinishWorkFlow = Boolean.parseBoolean(businessValue);
        try {
            // 占用编制
            if (RequestContext.getOrCreate().getCurrUserId() != -1) {
                // Skipped when the current user id is -1. Otherwise the staff-use parameters for
                // these bills are registered as a TCC try in the same route as the bill data, so a
                // failure surfaces as TCCTryException in the catch below.
                StaffUseParam staffUseParam = IStaffUseService.getInstance().getStaffUseParamTCCBeforeOnbrd(onbrdIds);
                TCCGlobalSession.Try("hom_IHAOSStaffUseService", "hrmp", "haos", "IHAOSStaffUseService",
                        staffUseParam, null, DBRoute.of("hrb.hom"));
                LOGGER.info("OnbrdConfirmAppServiceImpl.doSomethinsForOnboarding occupy staff end,staffUseParam:{}", staffUseParam);
            }
            LOGGER.info("Start to update onbrdInfo to Hom DB , {}", canConfirmSimpleList.size());
            // Writes the onboarded statuses and the integration logs inside the open transaction,
            // so a later rollback undoes both.
            this.updateOnbrdInfoToHomDb(canConfirmSimpleList.toArray(new DynamicObject[canConfirmSimpleList.size()]), operateKey);

            // Adds the group size to a usage counter. The returned map carries "infoType",
            // "showMessage" and "message", which decide whether the group may commit and what
            // warnings to show.
            Map<String, String> updateUsedCertResult = HRCertCommonHelper.updateUsedCertCount("1WXB5G9/BL46", "hom_onbrdpersonlist", canConfirmSimpleList.size());
            LOGGER.info("HRCertCommonHelper.updateUsedCertCount: {}", HOMObjectUtils.toJSONString(updateUsedCertResult));

            String updateUsedCertInfoType = updateUsedCertResult.get("infoType");
            // Runs before the FORBIDDEN check, so a forbidden outcome has already marked every
            // bill of this group as failed with the returned message when the rollback happens.
            addUpdateUsedCertResult(onbrdIds, operationResultList, updateUsedCertResult);
            // A forbidden result rolls back the status changes and returns before any async work,
            // so no messages or positions are produced for this group.
            if (HRStringUtils.equals(HRCertPromptInfoTypeEnum.FORBIDDEN.getName(), updateUsedCertInfoType)) {
                LOGGER.info("Fail to update onbrdInfo When updateUsedCertCount");
                txHandle.markRollback();
                return;
            }
            txHandle.commit();
        } catch (Exception exception) {
            // Any exception in the try block, including the TCC try, rolls back the whole group,
            // and its bills are then marked as failed.
            LOGGER.error(exception);
            txHandle.markRollback();
            LOGGER.info("Fail to update onbrdInfo to Hom DB");
            // TCC failures are turned into a staff-specific tip by the staff service, and other
            // exceptions use their own message.
            String errorTip = exception instanceof TCCTryException
                    ? IStaffUseService.getInstance().getErrorTipWithException(exception) : exception.getMessage();
            // Only results of this group that are still successful are switched to failed. Bills
            // the validator had already rejected keep their own reason.
            operationResultList.stream()
                    .filter(operationResult -> onbrdIds.contains(Long.parseLong(operationResult.get("id").toString()))
                            && Boolean.parseBoolean(operationResult.get("isSuccess").toString()))
                    .forEach(operationResult -> {
                        operationResult.put("isSuccess", false);
                        operationResult.put("failReason", errorTip);
                                });
            return;
        } finally {
            // Runs on every path, including the early return on a forbidden count and the
            // exception path.
            txHandle.close();
        }

        // 下列任务可以异步去处理
        // 异步要获取保存前的request context中的内容，因为异步的时候异步线程的request context已经被清理
        RequestContext requestContext = ActivityDomainService.getHandlerRequestContext(canConfirmSimpleList.get(0).getLong("id"));
        // The trace id comes from the context of the first bill's activity handler and is logged
        // on both threads, so the async logs can be matched to this call.
        String asynTraceId = requestContext.getTraceId();
        LOGGER.info("dealShareTask:{}", asynTraceId);
        // 处理共享任务
        HRPluginProxy<IShareTaskService> hrPluginProxy =
                HRPlugInProxyFactory.create(null, IShareTaskService.class, IShareTaskService.class.getName(), null);
        // The plugin proxy lets a registered IShareTaskService deal with the share tasks of the
        // confirmed ids. This runs on the calling thread, after the commit.
        hrPluginProxy.callReplace(plugin -> {
            List<Long> ids = canConfirmSimpleList.stream()
                    .map(canConfirmSimple -> canConfirmSimple.getLong("id")).collect(Collectors.toList());
            IShareTaskService shareTaskService = (IShareTaskService) plugin;
            shareTaskService.dealShareTask("confirm", "hom_onbrdinfo", ids);
            return null;
        });

        LOGGER.info("syn asynTraceId:{}", asynTraceId);
        // First async job, run under the handler's request context. Each step in it catches and
        // logs its own exceptions, so a failure in one step does not stop the steps after it.
        THREAD_POOL.execute(() -> {
            LOGGER.info("asyn asynTraceId:{}", asynTraceId);
            LOGGER.info("OnbrdConfirmServiceHelper Start to send message to Candidate");

            // -- 发送给候选人的信息
            this.sendMessageToCandidate(canConfirmSimpleList);

            // 创建暗职位
            LOGGER.info("===start darkposition===");
            // Passing false creates dark positions only for bills that have none yet.
            this.createPosition(canConfirmSimpleList, false);

            // 将需要发送INFO 给 HPFS.
            if (!CollectionUtils.isEmpty(canConfirmSimpleList)) {
                LOGGER.info("OnbrdConfirmServiceHelper Start to send onbrdInfo to Hers");
                // The emptiness check cannot fail here, because an empty group returned at the top
                // of the method.
                sendBillInfoToHers(userId, canConfirmSimpleList);
            }
            // --发送给主管与带教的信息
            IHomToHrpiAppService.getInstance().sendMessageToLeaderAndTeacher(canConfirmSimpleList);
            LOGGER.info("OnbrdConfirmServiceHelper End doing confirm for onbrd");
        }, requestContext);

        // Second async job, run under the caller's current context rather than the handler's. It
        // makes the check-in task processable and may then end the workflow.
        THREAD_POOL.execute(() -> {
            LOGGER.info("OnbrdConfirmServiceHelper Start to batchConsentTask checkininfo");
            // 将报到信息任务可处理化
            List<Long> ids = Lists.newArrayListWithExpectedSize(canConfirmSimpleList.size());
            for (DynamicObject dynamicObject : canConfirmSimpleList) {
                ids.add(dynamicObject.getLong("id"));
            }
            IActivityDomainService.getInstance().batchConsentTask(ids, ActivityNumberEnum.CHECKININFO);
            LOGGER.info("OnbrdConfirmServiceHelper end to batchConsentTask checkininfo");
            // When the "hom_isfinishworkflow" parameter does not parse as true, the workflow is
            // left running after the check-in task is consented.
            if (!isFinishWorkFlow) {
                return;
            }
            // A failure to terminate the tasks is only logged, so termination of the flow below is
            // still attempted.
            try {
                LOGGER.info("batchTerminateTask start");
                IActivityDomainService.getInstance().batchTerminateTask(ids);
            } catch (Exception e) {
                LOGGER.warn("batchTerminateTask catch to abandon workflow", e);
            }
            LOGGER.info("OnbrdConfirmServiceHelper start to abandon workflow");
            IActivityDomainService.getInstance().batchTerminateFlow(ids);
            LOGGER.info("OnbrdConfirmServiceHelper success to abandon workflow");
        }, RequestContext.get());
    }

    /**
     * 加入返回提示信息
     * @param onbrdIds
     * @param operationResultList
     * @param updateUsedCertResult
     */
    private void addUpdateUsedCertResult(List<Long> onbrdIds, List<Map<String, Object>> operationResultList,
        Map<String, String> updateUsedCertResult) {
        // Reads the three keys once; they apply in the same way to every bill of the group.
        String updateUsedCertInfoType = updateUsedCertResult.get("infoType");
        boolean ifShowMessage = Boolean.parseBoolean(updateUsedCertResult.get("showMessage"));
        String updateUsedCerttMessage = updateUsedCertResult.get("message");

        // Results of bills outside this group are skipped. The group's results are changed in
        // place, so the caller's list sees the updates.
        for (Map<String, Object> operationResult : operationResultList) {
            Long onbrdBillId = Long.parseLong(operationResult.get("id").toString());
            if (!onbrdIds.contains(onbrdBillId)) {
                continue;
            }
            // 禁止的直接false
            if (HRStringUtils.equals(HRCertPromptInfoTypeEnum.FORBIDDEN.getName(), updateUsedCertInfoType)) {
                operationResult.put("isSuccess", false);
                operationResult.put("failReason", updateUsedCerttMessage);
            }
            // 弹提示
            if (ifShowMessage) {
                // Appends rather than replaces. For example, an existing warning "A" and message
                // "B" become "A", a line separator, then "B"; an empty or missing warning becomes
                // just "B".
                String warnMessage = operationResult.getOrDefault("warnMessage", "").toString();
                if (HRStringUtils.isNotEmpty(warnMessage)) {
                    warnMessage = warnMessage + System.lineSeparator() + updateUsedCerttMessage;
                } else {
                    warnMessage = updateUsedCerttMessage;
                }
                operationResult.put("warnMessage", warnMessage);
            }
        }
    }

    /**
     * Sends the bills to the person-file publisher again on the calling thread, without touching
     * statuses or transactions. An empty or null list only logs.
     */
    public void retryHpfs(Long userId, List<DynamicObject> canConfirmSimpleList) {
        if (!CollectionUtils.isEmpty(canConfirmSimpleList)) {
            LOGGER.info("OnbrdConfirmServiceHelper Start to send onbrdInfo to Hers");
            sendBillInfoToHers(userId, canConfirmSimpleList);
        }
        LOGGER.info("OnbrdConfirmServiceHelper End doing confirm for onbrd");
    }

    /**
     * 自动创建所属暗职位
     *
     * @param canConfirmSimpleList
     */
    private void createPosition(List<DynamicObject> canConfirmSimpleList, boolean isUpdateDarkPosition) {
        // Creates dark positions for the bills and writes the returned ids back onto the saved
        // bills. With isUpdateDarkPosition false, bills that already have a dark position are
        // skipped, while true rebuilds them. Every exception is caught and logged, so callers
        // continue after a failure.
        if (CollectionUtils.isEmpty(canConfirmSimpleList)) {
            return;
        }
        try {
            List<Map<String, Object>> positionList = new ArrayList<>(canConfirmSimpleList.size());
            List<Map<String, Object>> jobList = new ArrayList<>(canConfirmSimpleList.size());
            for (DynamicObject onbrdBill : canConfirmSimpleList) {
                // 非升级场景下，只有暗职位为空时
                // 才需要执行创建暗职位
                if (!isUpdateDarkPosition && onbrdBill.get("darkposition") != null) {
                    continue;
                }
                // A bill whose type matches neither branch below, or whose stdposition or ajob is
                // empty, gets no request and is left unchanged.
                String apositiontype = onbrdBill.getString("apositiontype");

                // "user" carries the bill id, and the response rows are matched back to bills
                // through this key.
                Map<String, Object> requestMap = new HashMap<>(4);
                requestMap.put("org", onbrdBill.getLong("aadminorg.id"));
                requestMap.put("user", onbrdBill.getLong("id"));
                requestMap.put("effect", onbrdBill.getDate("effectdate"));

                // apositiontype 为 0 时按标准岗位创建，为 2 时按职位创建
                if (PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue().equals(apositiontype) && onbrdBill.get("stdposition") != null) {
                    requestMap.put("standardposition", onbrdBill.getLong("stdposition.id"));
                    positionList.add(requestMap);

                } else if (PositionTypeEnum.POSITIONTYPE_JOB.getValue().equals(apositiontype) && onbrdBill.get("ajob") != null) {
                    requestMap.put("job", onbrdBill.getLong("ajob.id"));
                    jobList.add(requestMap);
                }
            }
            // Combines the rows of both services by bill id. A job row and a position row for the
            // same bill cannot both exist, because each bill joins at most one list.
            Map<Long, Map<String, Object>> allDataMap = new HashMap<>(canConfirmSimpleList.size());
            // The job list goes to addDarkPositionByJob and the position list to addDarkPosition
            // below. Each remote call is made only when its list is non-empty.
            if (!CollectionUtils.isEmpty(jobList)) {
                LOGGER.info("===createPosition jobList:{}==", jobList.toString());
                Map<String, Object> jobResponseMap = (Map<String, Object>)HRMServiceHelper.invokeHRMPService("hbpm",
                    "IStandardPositionService",
                    "addDarkPositionByJob", new Object[]{jobList});
                LOGGER.info("===createPosition jobResponseMap:{}===", jobResponseMap.toString());
                // A response without "data" adds nothing, and those bills keep their current
                // positions.
                List<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>)jobResponseMap.get("data");
                if (dataList != null) {
                    // Rows are keyed by their "user" value cast to Long; when two rows share a
                    // user, the later row wins.
                    Map<Long, Map<String, Object>> jobDataMap =
                        dataList.stream().collect(Collectors.toMap(map -> (Long)map.get("user"), map -> map, (oldValue, newValue) -> newValue));
                    allDataMap.putAll(jobDataMap);
                }
            }

            if (!CollectionUtils.isEmpty(positionList)) {
                LOGGER.info("===createPosition positionList:{}==", positionList.toString());
                Map<String, Object> resMap = (Map<String, Object>)HRMServiceHelper.invokeHRMPService("hbpm",
                    "IStandardPositionService",
                    "addDarkPosition", new Object[]{positionList});
                LOGGER.info("===createPosition resMap:{}===", resMap.toString());
                List<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>)resMap.get("data");
                if (dataList != null) {
                    Map<Long, Map<String, Object>> positionMap =
                        dataList.stream().collect(Collectors.toMap(map -> (Long)map.get("user"), map -> map, (oldValue, newValue) -> newValue));
                    allDataMap.putAll(positionMap);
                }
            }

            // Reloads only the bills the services answered for, with just the position fields, and
            // sets the returned values before a single save.
            if (!CollectionUtils.isEmpty(allDataMap)) {
                IOnbrdBillDomainService onbrdService =
                    IOnbrdBillDomainService.getInstance();
                QFilter filter = new QFilter("id", "in", allDataMap.keySet());
                String selPoperties = "darkposition,role,stdposition,aposition,apositiontype";
                DynamicObject[] onbrdBillArr = onbrdService.findOnbrdBills(selPoperties, new QFilter[]{filter});
                if (!HRArrayUtils.isEmpty(onbrdBillArr)) {
                    for (DynamicObject onbrdBill : onbrdBillArr) {
                        Long onbrdBillId = onbrdBill.getLong("id");
                        // darkposition and aposition both take the returned "position", and role
                        // takes "workrole".
                        onbrdBill.set("darkposition", allDataMap.get(onbrdBillId).get("position"));
                        onbrdBill.set("aposition", allDataMap.get(onbrdBillId).get("position"));
                        onbrdBill.set("role", allDataMap.get(onbrdBillId).get("workrole"));
                        String apositiontype = onbrdBill.getString("apositiontype");
                        // 按职位创建暗职位时 标准岗位也设置值
                        if (PositionTypeEnum.POSITIONTYPE_JOB.getValue().equals(apositiontype)) {
                            onbrdBill.set("stdposition", allDataMap.get(onbrdBillId).get("standardposition"));
                        }
                    }
                    onbrdService.saveOnbrdBillInfos(onbrdBillArr);
                }
            }
        } catch (Exception exp) {
            LOGGER.error("===createPostion error===", exp);
        }
    }

    /**
     * Prepares every bill for the onboarded state and one integration log each, then saves the
     * bills first and the logs second. Both writes share the caller's transaction.
     */
    private void updateOnbrdInfoToHomDb(DynamicObject[] onbrdBillInfoList, String operateKey) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hom_integratelog");

        List<DynamicObject> dyList = new ArrayList<>(onbrdBillInfoList.length);
        // Both lookups run once for the whole array, before the loop, instead of once per bill.
        Map<Long, Date> employeeAndFirstStartDateMap = getFirstDateMap(onbrdBillInfoList);
        // Ids of bills whose check-in task the current user is handling and which is still
        // processing.
        List<Long> onbrdIds = filterCheckOfTaskStatus(onbrdBillInfoList);
        for (DynamicObject onbrdBillInfo : onbrdBillInfoList) {
            onbrdBillInfo.set("enrollstatus", OnbrdStatusEnum.HAS_ONBRD.getValue());
            // Check-in is marked done for the whole batch when the operation is
            // "btn_confirmcheckin". Otherwise it is marked only for bills whose processing
            // check-in task has the current user as a handler.
            if ("btn_confirmcheckin".equals(operateKey) || onbrdIds.contains(onbrdBillInfo.getLong("id"))) {
                onbrdBillInfo.set("checkinstatus", CheckinStatusEnum.HAS_CHECKIN.toString());
            }

            onbrdBillInfo.set("processstatus", ProcessStatusEnum.END_PROCESS.getValue());
            // The transfer date is derived by DateUtils from the bill itself, after the status
            // fields above have been set.
            onbrdBillInfo.set("transdate", DateUtils.setTransDate(onbrdBillInfo));
            // 初始同步hpfs状态
            onbrdBillInfo.set("synchstatus", SynchStatusEnum.SYNCH_WAIT.getValue());

            // For AGAIN bills the first start date comes from the employment relation of the
            // linked person and is null when no such relation exists. All other bills use their
            // own effective date.
            if (ViewTypeEnum.AGAIN.getCode().equals(onbrdBillInfo.getString("viewtype"))) {
                long personfieldId = onbrdBillInfo.getLong("personfield.id");
                onbrdBillInfo.set("firstemtstartdate", employeeAndFirstStartDateMap.getOrDefault(personfieldId, null));
            } else {
                onbrdBillInfo.set("firstemtstartdate", onbrdBillInfo.getDate("effectdate"));
            }

            // Each log starts with wait statuses for both sending and consuming, and is stamped
            // with the current user and time.
            DynamicObject logDy = serviceHelper.generateEmptyDynamicObject();
            logDy.set("onbrd", onbrdBillInfo.getLong("id"));
            logDy.set("createtime", new Date());
            logDy.set("creator", RequestContext.get().getCurrUserId());
            logDy.set("modifytime", new Date());
            logDy.set("modifier", RequestContext.get().getCurrUserId());
            logDy.set("sendstatus", IntegrateEnum.SEND_WAIT.getValue());
            logDy.set("sendtime", new Date());
            logDy.set("consumestatus", IntegrateEnum.CONSUME_WAIT.getValue());
            logDy.set("integratespot", IntegrateEnum.INTEGRATE_SPOT_PERSON.getValue());
            logDy.set("integratemethod", IntegrateEnum.INTEGRATE_MQ.getValue());
            dyList.add(logDy);
        }

        // The bills must be saved before the logs, which refer to them through "onbrd".
        IOnbrdBillDomainService.getInstance().saveOnbrdBillInfos(onbrdBillInfoList);
        IIntegrateService.getInstance().saveIntegrateLogs(dyList.toArray(new DynamicObject[dyList.size()]));
    }

    /**
     * Returns the bill ids whose check-in activity is processing and lists the current user among
     * its handlers.
     */
    private List<Long> filterCheckOfTaskStatus(DynamicObject[] onbrdBillInfoList) {
        List<Long> ids = Arrays.stream(onbrdBillInfoList).map(row -> row.getLong("id")).collect(Collectors.toList());
        // Limits the query to the check-in activity of the given bills.
        QFilter qFilter = new QFilter("onbrdid", "in", ids);
        qFilter.and("activity.id", "in", ActivityNumberEnum.CHECKININFO.getId());
        DynamicObject[] activityDyns =
            HomCommonRepository.queryDynamicObjects("hom_activeinfobody", "onbrdid,activityins.handlers,activityins.taskstatus", qFilter);
        Long currUserId = RequestContext.get().getCurrUserId();
        // A row with no handlers is treated as an empty collection, so it is dropped instead of
        // failing. A bill may appear more than once, which only matters to callers that count the
        // ids.
        return Arrays.stream(activityDyns)
            .filter(row -> ((MulBasedataDynamicObjectCollection) Optional.ofNullable(row.get("activityins.handlers"))
                .orElse(new MulBasedataDynamicObjectCollection())).stream()
                .anyMatch(handler -> currUserId.equals(handler.getLong("fbasedataid_id")))
                && ActivityStatusEnum.PROCESSING.getValue().equals(row.getString("activityins.taskstatus")))
            .map(row -> row.getLong("onbrdid.id")).collect(Collectors.toList());
    }

    /**
     * 获取主体和首次入职时间的map
     * @param onbrdBillInfoList
     * @return
     */
    private Map<Long, Date> getFirstDateMap(DynamicObject[] onbrdBillInfoList) {
        // Bills with no linked person (id 0) are left out of the query.
        Set<Long> personFieldIds =
                Arrays.stream(onbrdBillInfoList).filter(row -> row.getLong("personfield.id") != 0).map(row -> row.getLong("personfield.id"))
                        .collect(Collectors.toSet());
        QFilter qFilter = new QFilter("employee", "in", personFieldIds.toArray(new Object[0]));
        // 查询主体信息
        DynamicObject[] empentrels =
                IHomToHrpiAppService.getInstance().listFieldsFilterInfo("firststartdate,employee", qFilter, "hrpi_empentrel");
        LOGGER.info("getFirstDateMap onrbd is {}", personFieldIds);
        // Relations without a first start date are dropped, and for a duplicate employee the first
        // row found is kept.
        return Arrays.stream(empentrels).filter(row -> row.getDate("firststartdate") != null)
                .collect(Collectors.toMap(row -> row.getLong("employee.id"), row -> row.getDate("firststartdate"), (k1, k2) -> k1));
    }

    /**
     * Sends the confirmation notice only to bills whose onbrdtype id equals
     * BaseDataIdConstants.HBSS_ONBOARDTYPE_1010. When none match it logs and returns, and any
     * exception is logged but not thrown.
     */
    public void sendMessageToCandidate(final List<DynamicObject> onbrdBillInfoList) {
        try {
            List<Long> onbrdBillIds =
                onbrdBillInfoList.stream()
                    .filter(onbrdBill -> BaseDataIdConstants.HBSS_ONBOARDTYPE_1010.equals(onbrdBill.getLong("onbrdtype.id")))
                    .map(onbrdBill -> onbrdBill.getLong("id")).collect(Collectors.toList());

            if (CollectionUtils.isEmpty(onbrdBillIds)) {
                LOGGER.info("There don't need to sendMessage for Candidate");
                return;
            }
            ServiceFactory.getService(ISendMessageService.class)
                .sendMessage(onbrdBillIds, RuleEngineSceneNumberEnum.NOTICE_CONFIRM);
        } catch (Exception exception) {
            LOGGER.info("OnbrdConfirmServiceHelper Fail To Send Message to Candidate:{}", exception.getMessage());
            LOGGER.error(exception);
        }
    }

    /**
     * Publishes the bills for the person file, catching every exception. This lets the async job
     * and retryHpfs go on after a failed publish.
     */
    public static void sendBillInfoToHers(Long userId, List<DynamicObject> onbrdBillInfoList) {
        try {
            HomPersonFilePublisher.publish(userId, onbrdBillInfoList);
        } catch (Exception exp) {
            LOGGER.error("Fail To Send Message to Hpfs :", exp);
        }
    }

    @Override
    public DynamicObject[] getOnbrdBillsForShowPage(Long[] onbrdBillIdArray) {

        // Same filter choice as getOnbrdBillInfoForDealing, but over an array and with the
        // narrower PROPERTIES_SHOWPAGE fields.
        QFilter filter;
        if (onbrdBillIdArray.length == 1) {
            filter = new QFilter("id", "=", onbrdBillIdArray[0]);
        } else {
            filter = new QFilter("id", "in", onbrdBillIdArray);
        }
        return IOnbrdBillDomainService.getInstance().findOnbrdBills(PROPERTIES_SHOWPAGE, new QFilter[]{filter});
    }

    @Override
    public void showOnBrdConfirmPageWithOneData(IFormView formView, DynamicObject onbrdBillInfo,
            CloseCallBack closeCallBack, String operateKey) {
        // When the validator returns a message, only an error notification is shown and no form
        // opens.
        Optional<String> checkErrorMsg = this.getOnbrdConfirmErrorMsg(onbrdBillInfo, operateKey);
        if (checkErrorMsg.isPresent()) {
            formView.showErrorNotification(checkErrorMsg.get());
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("hom_onbrdconfirmsingle");
            formShowParameter.setStatus(OperationStatus.EDIT);
            Map<String, Object> onbrdBillInfoMap = new HashMap<>(16);
            try {
                // If conversion fails, the form still opens, with an empty map of custom
                // parameters.
                onbrdBillInfoMap = HRDynamicObjectUtils.convertDynamicObjectToMap(onbrdBillInfo);
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
            formShowParameter.setCustomParams(onbrdBillInfoMap);
            // Set after the map so that "id" is always the bill's id as a string.
            formShowParameter.setCustomParam("id", onbrdBillInfo.getString("id"));
            // The caption is the check-in wording for "btn_confirmcheckin" and the onboarding
            // wording for every other key.
            if ("btn_confirmcheckin".equals(operateKey)) {
                formShowParameter.setCaption(ResManager.loadKDString("确认报到", "OnbrdConfirmAppServiceImpl_3", "hr-hom-business", new Object[0]));
            } else {
                formShowParameter.setCaption(ResManager.loadKDString("确认入职", "OnbrdConfirmAppServiceImpl_1", "hr-hom-business", new Object[0]));
            }
            formShowParameter.setCloseCallBack(closeCallBack);
            formView.showForm(formShowParameter);
        }
    }

    @Override
    public Optional<String> getOnbrdConfirmErrorMsg(DynamicObject onbrdBillInfo, String operateKey) {
        return new OnbrdConfirmValidatorService().checkIfIsEligibleOnboard(onbrdBillInfo, operateKey);
    }

    @Override
    public void changeBoidToVid(DynamicObject onbrdBillInfo) {
        // These ids are read only for the log line below; the ids written back come from the boid
        // lookups.
        String billno = onbrdBillInfo.getString("billno");
        Long compId = onbrdBillInfo.getLong("acompany.id");
        Long deptId = onbrdBillInfo.getLong("aadminorg.id");
        Long positionId = onbrdBillInfo.getLong("aposition.id");
        Date effectDate = onbrdBillInfo.getDate("effectdate");
        Long stdPositionId = onbrdBillInfo.getLong("stdposition.id");
        Long jobId = onbrdBillInfo.getLong("ajob.id");

        LOGGER.info("###OnbrdConfirmAppServiceImpl before changeBoidToVid, billno:{},compId:{},deptId:{},stdPositionId:{},positionId:{},jobId:{},effectDate:{}",
                billno, compId, deptId, stdPositionId, positionId, jobId, effectDate);

        // Each reference is reduced to its boid before being resolved at the bill's effective
        // date.
        Long compBoid = HOMObjectUtils.getBoid(onbrdBillInfo.getDynamicObject("acompany"));
        Long deptBoid = HOMObjectUtils.getBoid(onbrdBillInfo.getDynamicObject("aadminorg"));
        Long stdPositionBoid = HOMObjectUtils.getBoid(onbrdBillInfo.getDynamicObject("stdposition"));
        Long aPositionBoid = HOMObjectUtils.getBoid(onbrdBillInfo.getDynamicObject("aposition"));
        Long aJobBoid = HOMObjectUtils.getBoid(onbrdBillInfo.getDynamicObject("ajob"));

        // Companies and departments both resolve through queryOrgVid, while jobs, positions and
        // standard positions each use their own query.
        IQueryVidService queryVidService = IQueryVidService.getInstance();
        Long aCompId = queryVidService.queryOrgVid(compBoid, effectDate);
        Long aDeptId = queryVidService.queryOrgVid(deptBoid, effectDate);

        Long aJobId = queryVidService.queryJobVid(aJobBoid, effectDate);
        Long aPositionId = queryVidService.queryPositionVid(aPositionBoid, effectDate);
        Long aStdPositionId = queryVidService.queryStdPositionVid(stdPositionBoid, effectDate);

        // Overwrites the references in memory only; the bill is not saved here.
        onbrdBillInfo.set("acompany", aCompId);
        onbrdBillInfo.set("aadminorg", aDeptId);
        onbrdBillInfo.set("stdposition", aStdPositionId);
        onbrdBillInfo.set("aposition", aPositionId);
        onbrdBillInfo.set("ajob", aJobId);

        LOGGER.info("###OnbrdConfirmAppServiceImpl after changeBoidToVid, aCompId:{},aDeptId:{},aStdPositionId:{},aPositionId:{},aJobId:{}",
                aCompId, aDeptId, aStdPositionId, aPositionId, aJobId);

    }

    @Override
    public void upgradeDarkPosition(List<DynamicObject> datas) {
        // Runs synchronously with the upgrade flag set, so bills that already have a dark position
        // get a new one too.
        createPosition(datas, true);
    }
}
