/*
 * Consents to, terminates and binds onboarding activity instances, and builds the jump parameters
 * and URLs that open each activity's business bill. Consent and terminate calls read each
 * onboarding bill's activity overview, pick instances by activity id and task status, and pass
 * their ids to IHomToHrcsAppService; consent results decide whether a notice is then sent in the
 * background. When the workflow creates an instance, workflowToDealActivityData writes it onto the
 * matching overview entry, starts the activity's business bill, saves the overview and notifies
 * the handlers. A static pool of 30 threads is shared by all instances, and each task is submitted
 * with an explicit RequestContext. When no user is logged in (user id -1), that context is the
 * first handler of an activity instance.
 */
package kd.hr.hom.business.domain.service.impl.activity;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.dynprocess.freeflow.WFBaseElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.exception.WFEngineException;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hom.business.application.hrcs.IHomToHrcsAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdWorkTableService;
import kd.hr.hom.business.application.staff.IStaffUseService;
import kd.hr.hom.business.application.utils.SendMessageUtil;
import kd.hr.hom.business.domain.repository.activity.ActivityRepository;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityCommonInfoService;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.activity.IActivityManageService;
import kd.hr.hom.business.domain.service.collect.ICooperationManageService;
import kd.hr.hom.business.domain.service.common.IBaseDataDomainService;
import kd.hr.hom.business.domain.service.common.ISendMessageService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.entity.MessageDTO;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.ActivityStatusEnum;
import kd.hr.hom.common.enums.CollectApproveStatusEnum;
import kd.hr.hom.common.enums.CollectManageStatusEnum;
import kd.hr.hom.common.util.ErrorInfoUtils;
import kd.hr.hom.common.util.RequestContextUtils;
import kd.hr.hpfs.common.utils.ObjectUtils;

public class ActivityDomainService implements IActivityDomainService {
    private static final Log LOGGER = LogFactory.getLog( ActivityDomainService.class );

    /**
     * Fields read by the consent and terminate batches: overview id, scheme, each entry's
     * activity, instance, creation time, deadline and handlers, plus the onbrd reference that keys
     * the follow-up messages.
     */
    private static final String SELECT_PROPERTIES = "id,activityscheme,entryentity.activity,entryentity.activityins,entryentity.createtime,entryentity.latestdeadline,entryentity.handlers,onbrd";
    /**
     * Form ids picked by dataacceptance for acceptstatus "20", "30" and "10" respectively.
     */
    private static final String HOM_ACCEPTMANAGEPASS = "hom_acceptmanagepass";
    private static final String HOM_ACCEPTMANAGEUNPASS = "hom_acceptmanageunpass";
    private static final String HOM_ACCEPTMANAGEING = "hom_acceptmanageing";
    /**
     * Parameter keys shared by the jump-parameter builders below; the URL builder reads them back
     * from the map.
     */
    private static final String FORM_ID = "formId";
    private static final String OPERATION_STATUS = "operationStatus";

    private static final String CAPTION = "caption";

    private static final String PK_ID = "pkId";


    /**
     * Static, so one pool of 30 threads serves every instance and call. Consent tasks, notice
     * sending and the hrcs binding update all run here, each with the RequestContext passed to
     * submit or execute, so the worker acts as that user rather than as whatever the pool thread
     * last held.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool( "ActivityDomainService", 30 );


    @Override
    public DynamicObject findActivityInfo(String selectProperties, QFilter qFilter) {
        return ActivityRepository.findActivityInfo( selectProperties, qFilter );
    }

    @Override
    public OperationResult batchConsentTask(List<Long> ids, String number) {
        return null;
    }


    /**
     * Consents, for each onboarding bill in ids, the first overview entry whose activity id equals
     * the enum's id and whose instance is still processing. It gathers those instance ids plus a
     * map from onboarding bill id to activity numbers for the notice. The consent runs on the pool
     * with no transaction, and this thread blocks on its result. The notice is sent
     * asynchronously, and only on success. Interruption or a failure inside the task is logged and
     * returned as an unsuccessful result instead of being thrown.
     */
    @Override
    public OperationResult batchConsentTask(List<Long> ids, ActivityNumberEnum activityNumberEnum) {
        OperationResult operationResult = new OperationResult();
        try {
            LOGGER.info( MessageFormat.format("batchConsentTask-start ids is {0} id is {1}", String.valueOf( ids ), activityNumberEnum.getId()));
            QFilter onbrdFilter = new QFilter( "onbrd", "in", ids );
            DynamicObject[] activityOverviewDys = this.findActivityInfos( SELECT_PROPERTIES, onbrdFilter );
            List<Long> activityTaskIds = new ArrayList<>( ids.size() );
            // Keyed by onboarding bill id. Because of the break below, each overview adds at most
            // one activity number.
            Map<Long, List<String>> onbrdActivityNumberMap = Maps.newHashMapWithExpectedSize( ids.size() );
            for (DynamicObject activityOverviewDy : activityOverviewDys) {
                DynamicObjectCollection entryEntityDys = activityOverviewDy.getDynamicObjectCollection( "entryentity" );
                for (DynamicObject entryEntityDy : entryEntityDys) {
                    String activityNumber = entryEntityDy.getString( "activity.number" );
                    Long activityId = entryEntityDy.getLong( "activity.id" );
                    DynamicObject activityInsDy = entryEntityDy.getDynamicObject( "activityins" );
                    //此入职项目未产生对应活动
                    if (activityInsDy == null) {
                        continue;
                    }
                    // 传入的活动Id不匹配
                    if (!activityNumberEnum.getId().equals( activityId )) {
                        continue;
                    }
                    String taskStatus = activityInsDy.getString( "taskstatus" );
                    //已经终止或者已经完成的环节，两次提交已完成提交的单据，后面的单据就不会存在对应的待办ID了
                    if (!ActivityStatusEnum.PROCESSING.getValue().equals( taskStatus )) {
                        continue;
                    }
                    // The instance id is what the hrcs service consents, not the overview entry
                    // id.
                    long instanceId = activityInsDy.getLong( "id" );
                    activityTaskIds.add( Long.valueOf( instanceId ) );
                    //入调参数
                    long onbrdBillId = activityOverviewDy.getLong( "onbrd.id" );
                    List<String> activityNumberList = onbrdActivityNumberMap.get( Long.valueOf( onbrdBillId ) );
                    if (activityNumberList == null) {
                        activityNumberList = new ArrayList<>();
                    }
                    activityNumberList.add( activityNumber );
                    onbrdActivityNumberMap.put( Long.valueOf( onbrdBillId ), activityNumberList );
                    // Stops after the first processing match in this overview, so each onboarding
                    // record contributes at most one instance. A second entry for the same
                    // activity stays untouched.
                    break;
                }
            }
            // Nothing matched, so the method returns without calling the remote service or sending
            // any notice.
            if (CollectionUtils.isEmpty( activityTaskIds )){
                operationResult.isSuccess();
                LOGGER.info( MessageFormat.format("batchConsentTask-end empty ids is {0} id is {1}", String.valueOf( ids ), activityNumberEnum.getId()));
                return operationResult;
            }
            // The context comes only from the first instance's handlers. Without a logged-in user,
            // every instance in the batch is consented as that one handler. The call also marks
            // that instance's hom_activeinfobody row as candidate-handled.
            RequestContext requestContext = getInstanceIdHandlerRequestContext( activityTaskIds.get( 0 ) );
            Future<OperationResult> future = threadPool.submit((() -> {
                // Suspends any transaction on the worker so the remote consent is not enlisted in
                // one. The finally block always closes the handle, and a close failure is added as
                // suppressed to an error already thrown.
                TXHandle txHandle = TX.notSupported("batchConsentTask");
                Throwable error = null;
                OperationResult result;
                try {
                    LOGGER.info( "not Tx, userId:{},userName:{}", RequestContext.get().getCurrUserId(), RequestContext.get().getUserName() );
                    result = IHomToHrcsAppService.getInstance().batchConsentTask( activityTaskIds, "" );
                } catch (Throwable ex) {
                    error = ex;
                    throw ex;
                } finally {
                    if (txHandle != null) {
                        if (error != null) {
                            try {
                                txHandle.close();
                            } catch (Throwable closeEx) {
                                error.addSuppressed( closeEx );
                            }
                        } else {
                            txHandle.close();
                        }
                    }

                }

                return result;
            }), requestContext);
            // Blocks until the pooled task ends. An exception thrown inside it arrives here
            // wrapped in ExecutionException and is handled by the catch below.
            operationResult = (OperationResult)future.get();
            if (!operationResult.isSuccess()) {
                String message = ErrorInfoUtils.getMessage( operationResult );
                LOGGER.info( MessageFormat.format("batchConsentTask-end operationResult is {0},activityTaskIds is {1},ids is {2},id is {3}", message, String.valueOf( activityTaskIds ), String.valueOf( ids ), activityNumberEnum.getId() ));
            } else {
                LOGGER.info( MessageFormat.format("batchConsentTask-end operationResult success,activityTaskIds is {0},ids is {1},id is {2}", String.valueOf( activityTaskIds ), String.valueOf( ids ), activityNumberEnum.getId() ));
                // Fire-and-forget under the same context: a failure while sending the notice does
                // not change the result already obtained.
                threadPool.execute( (() -> {
                    IStaffUseService.getInstance().sendMsgForOnbrdActivity( onbrdActivityNumberMap );

                }), requestContext );
            }
            return operationResult;
        } catch (InterruptedException exception) {
            LOGGER.error( "batchConsentTask_end_InterruptedException", exception );
            operationResult.setSuccess( false );
            return operationResult;
        } catch (ExecutionException exception) {
            LOGGER.error( "batchConsentTask_end_ExecutionException", exception );
            operationResult.setSuccess( false );
            return operationResult;
        }

    }

    /**
     * Consents one known instance without checking its status first. ids only supplies the
     * onboarding bill id that keys the notice (its first element), so it must not be empty. After
     * a successful consent, the instance's activity number is read from hrcs_activityins and a
     * notice is sent asynchronously. A failed consent returns the remote result as is. The success
     * path ends by forcing success to true, and interruption or execution failure gives an
     * unsuccessful result.
     */
    @Override
    public OperationResult batchConsentTask(List<Long> ids, long instanceId) {

        LOGGER.info("batchConsentTask-start");
        OperationResult operationResult = new OperationResult();
        try{
            List<Long> activityTaskIds= new ArrayList<>(ids.size());
            activityTaskIds.add(instanceId);

            RequestContext requestContext = getInstanceIdHandlerRequestContext(activityTaskIds.get(0));
            // Unlike the enum variant, this task does not suspend a transaction around the remote
            // call.
            Future<OperationResult> future = threadPool.submit(()->{
                LOGGER.info("userId:" + RequestContext.get().getCurrUserId() + ",userName:" + RequestContext.get().getUserName() );
                OperationResult res = IHomToHrcsAppService.getInstance().batchConsentTask(activityTaskIds,"");
                return res ;
            },requestContext);
            operationResult = future.get();
            if (!operationResult.isSuccess()) {
                LOGGER.info("batchConsentTask-end operationResult is {}", ErrorInfoUtils.getMessage( operationResult ));
                return operationResult;
            }
            //入调参数
            Map<Long, DynamicObject> activityinsMap = IBaseDataDomainService.getInstance().getBaseDataInfoByIds( "hrcs_activityins", ImmutableList.of(instanceId), "activity" );

            Map<Long, List<String>> onbrdActivityNumberMap = Maps.newHashMapWithExpectedSize( ids.size() );
            String activityNumber = activityinsMap.get(instanceId).getString("activity.number");
            // Only ids.get(0) receives the activity number; any further ids are not notified.
            onbrdActivityNumberMap.put(ids.get(0),ImmutableList.of(activityNumber));
            LOGGER.info("batchConsentTask-activityNumber:{}",activityNumber);
            threadPool.execute( (() -> {
                IStaffUseService.getInstance().sendMsgForOnbrdActivity( onbrdActivityNumberMap );
            }), requestContext );

        } catch (InterruptedException e) {
            LOGGER.error("batchConsentTask_end_InterruptedException",e);
            operationResult.setSuccess(false);
            return operationResult;
        } catch (ExecutionException e) {
            LOGGER.error("batchConsentTask_end_ExecutionException",e);
            operationResult.setSuccess(false);
            return operationResult;
        }

        operationResult.setSuccess(true);
        LOGGER.info("batchConsentTask-end");
        return operationResult;
    }


    /**
     * 获取待办操作用户对应的RequestContext
     *
     * @param onbrdBillId 入职信息ID
     */
    public static RequestContext getHandlerRequestContext(Long onbrdBillId) {
        // A thread that already carries a real user (id other than -1) keeps its context.
        // Otherwise the onboarding bill's handler becomes the user in a copied context. The bill
        // must exist because it is dereferenced, and an empty handler leaves the context
        // unchanged.
        RequestContext requestContext = RequestContext.getOrCreate();
        if(requestContext.getCurrUserId() != -1) {
            return requestContext;
        }
        IOnbrdBillDomainService onbrdBillDomainService = IOnbrdBillDomainService.getInstance();
        QFilter qFilter = new QFilter("id", "=",onbrdBillId);
        DynamicObject onbrdBill = onbrdBillDomainService.findOnbrdBill("handler", new QFilter[]{qFilter});
        DynamicObject handler = onbrdBill.getDynamicObject("handler");
        if (!HRObjectUtils.isEmpty(handler)) {
            String sysPersonId = handler.getString("id");
            String sysPersonName = handler.getLocaleString("name").getLocaleValue();
            LOGGER.info("sysPersonId:"+sysPersonId+",sysPersonName:"+sysPersonName);
            requestContext = RequestContextUtils.copyRequestContext(requestContext,sysPersonId,sysPersonName);
        }
        return requestContext;
    }

    /**
     * Same fallback as getHandlerRequestContext, but the user comes from the activity instance's
     * handlers. When no user is logged in, it also has a side effect: the hom_activeinfobody row
     * for the instance gets iscandidatehandle "1" and is saved. Example: current user -1, handlers
     * [A, B] gives a context copied with A's id and name, and the row is flagged. With a real
     * user, the method returns before any lookup or update.
     */
    public static RequestContext getInstanceIdHandlerRequestContext(Long instanceId) {
        RequestContext requestContext = RequestContext.getOrCreate();
        if(requestContext.getCurrUserId() != -1) {
            return requestContext;
        }
        DynamicObject activityInsByIdObj = IHomToHrcsAppService.getInstance().getActivityInsById( "handlers,activity", instanceId );
        DynamicObjectCollection handlersDys = activityInsByIdObj.getDynamicObjectCollection( "handlers" );

        // findFirst takes the first handler in collection order; an instance with no handlers
        // leaves the context unchanged.
        Optional<DynamicObject> userIds = handlersDys.stream().map( user -> user.getDynamicObject( "fbasedataid" ) ).findFirst();
        if (userIds.isPresent()) {
            DynamicObject handler = userIds.get();
            String sysPersonId = handler.getString("id");
            String sysPersonName = handler.getLocaleString("name").getLocaleValue();
            LOGGER.info("sysPersonId:"+sysPersonId+",sysPersonName:"+sysPersonName);
            requestContext = RequestContextUtils.copyRequestContext(requestContext,sysPersonId,sysPersonName);
        }
        QFilter activityins = new QFilter( "activityins", "=", instanceId );
        DynamicObject activeInfoBodyObj = HomCommonRepository.queryDynamicObject( "hom_activeinfobody", "iscandidatehandle", activityins );
        if (activeInfoBodyObj != null) {
            activeInfoBodyObj.set( "iscandidatehandle", "1" );
            HomCommonRepository.updateDynamicObject( "hom_activeinfobody",activeInfoBodyObj );
        }
        return requestContext;
    }

    /**
     * Terminates every instance on every entry of the bills' overviews whose status is processing
     * or to-assign. Unlike consent, there is no activity filter and no break, so all such
     * instances are collected. The remote call runs synchronously in the caller's thread and
     * transaction, even when the list is empty, and its result is returned unchanged.
     */
    @Override
    public OperationResult batchTerminateTask(List<Long> ids) {
        LOGGER.info(MessageFormat.format("batchTerminateTask-start ids is {0} ", String.valueOf( ids )));
        QFilter onbrdFilter = new QFilter( "onbrd", "in", ids );
        DynamicObject[] activityOverviewDys = this.findActivityInfos( SELECT_PROPERTIES, onbrdFilter );
        List<Long> activityTaskIds = new ArrayList<>( ids.size() );
        for (DynamicObject activityOverviewDy : activityOverviewDys) {
            DynamicObjectCollection entryEntityDys = activityOverviewDy.getDynamicObjectCollection( "entryentity" );
            for (DynamicObject entryEntityDy : entryEntityDys) {
                DynamicObject activityInsDy = entryEntityDy.getDynamicObject( "activityins" );
                //此入职项目未产生对应活动
                if (activityInsDy == null) {
                    continue;
                }
                String taskStatus = activityInsDy.getString( "taskstatus" );
                //已经终止或者已经完成的环节，两次提交已完成提交的单据，后面的单据就不会存在对应的待办ID了
                if (!ActivityStatusEnum.PROCESSING.getValue().equals( taskStatus ) && !ActivityStatusEnum.TOASSIGN.getValue().equals( taskStatus ) ) {
                    continue;
                }
                long instanceId = activityInsDy.getLong( "id" );
                activityTaskIds.add( instanceId );
            }
        }

        // Logging only differs by outcome: a failure is not retried or turned into an exception
        // here.
        OperationResult operationResult = IHomToHrcsAppService.getInstance().batchTerminateTask( activityTaskIds, "" );
        if (!operationResult.isSuccess()) {
            String message = ErrorInfoUtils.getMessage( operationResult );
            LOGGER.info( MessageFormat.format("batchTerminateTask-end operationResult is {0},activityTaskIds is {1},ids is {2}", message, String.valueOf( activityTaskIds ), String.valueOf( ids ) ));
        } else {
            LOGGER.info( MessageFormat.format("batchTerminateTask-end operationResult success,activityTaskIds is {0},ids is {1}", String.valueOf( activityTaskIds ), String.valueOf( ids ) ));
        }
        return operationResult;
    }

    /**
     * Abandons the workflow process of each bill after a fixed 3-second pause. Bills with no
     * process instance (null or 0) are skipped. Instances whose first abandon throws
     * WFEngineException are retried afterwards, in order, through abandonWorkflow. Interruption of
     * the first pause is only logged, and processing continues.
     */
    @Override
    public void batchTerminateFlow(List<Long> ids) {
        LOGGER.info(MessageFormat.format("batchTerminateFlow-start ids is {0} ", String.valueOf( ids )));
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            LOGGER.error(e);
        }
        List<Long> failList = Lists.newArrayListWithCapacity(3);
        for (Long billId : ids) {
            // The workflow business key is the bill id as text.
            Long instanceId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(String.valueOf(billId));
            // instanceId为空跳过
            if (Objects.isNull(instanceId) || instanceId.equals(0L)) {
                continue;
            }
            try {
                WorkflowServiceHelper.abandon(instanceId);
            } catch (WFEngineException e) {
                //释放失败，放入失败队列重试
                failList.add(instanceId);
                LOGGER.error(e);
            }
        }
        // 失败列表为空跳过
        if (CollectionUtils.isEmpty(failList)) {
            return;
        }
        // 终止流程失败，重试3次
        for (Long instanceId : failList) {
            abandonWorkflow(instanceId);
        }
    }

    /**
     * Up to three attempts, each after a 3-second sleep, stopping at the first success. Any
     * exception, including an interrupted sleep, counts as a failed attempt. After three failures
     * it returns quietly with only warnings logged, so one instance can hold the thread for about
     * 9 seconds.
     */
    private void abandonWorkflow(Long instanceId) {
        int i = 0;
        while (i < 3) {
            try {
                Thread.sleep(3000);
                WorkflowServiceHelper.abandon(instanceId);
                return;
            } catch (Exception e) {
                LOGGER.warn(e);
                i++;
            }
        }
    }

    @Override
    public void updateOne(DynamicObject dynamicObject) {
        ActivityRepository.updateOne( dynamicObject );
    }

    @Override
    public DynamicObject[] findActivityInfos(String selectProperties, QFilter qFilter) {
        return ActivityRepository.findActivityInfos( selectProperties, qFilter );
    }

    /**
     * Handles creation of an activity instance by the workflow. map carries activityId,
     * instanceId, bizBillId (the onboarding bill), sla in hours and taskSwitch. The first overview
     * entry for activityId gets the instance, deadline, onboarding id and org; then the activity's
     * bill is started and its id stored as bindbizbillid. The overview is saved, handlers are
     * notified unless taskSwitch is "2", and hrcs is told asynchronously which bill and bill
     * number the instance is bound to.
     */
    @Override
    public void workflowToDealActivityData(Map<String, String> map, QFilter onbrdFilter) {
        Long activityId = HRJSONUtils.getLongValOfCustomParam( map.get( "activityId" ) );
        Long instanceId = HRJSONUtils.getLongValOfCustomParam( map.get( "instanceId" ) );
        Long bizBillId = HRJSONUtils.getLongValOfCustomParam( map.get( "bizBillId" ) );
        // sla must be numeric text: a missing key becomes the text "null" through String.valueOf,
        // and parseInt then throws NumberFormatException.
        int sla = Integer.parseInt( String.valueOf( map.get( "sla" ) ) );
        DynamicObject activitySchemeObj = IHomToHrcsAppService.getInstance().getLatestActivityTask( bizBillId, activityId );
        //将活动实例绑定到活动实体视图上
        DynamicObject activityOverviewDy = this.findActivityInfo( "id,activityscheme,entryentity.activity,entryentity.activityins,entryentity.createtime,entryentity.latestdeadline,entryentity.bindbizbillid,entryentity.onbrdid,entryentity.org,entryentity.handlers", onbrdFilter );
        DynamicObjectCollection entryEntityDys = activityOverviewDy.getDynamicObjectCollection( "entryentity" );

        IOnbrdBillDomainService onbrdBillDomainService = IOnbrdBillDomainService.getInstance();
        DynamicObject onbrdBill = onbrdBillDomainService.findOnbrdBillById( "org,billno",bizBillId );
        for (DynamicObject entryEntityDy : entryEntityDys) {
            DynamicObject activityDy = entryEntityDy.getDynamicObject( "activity" );
            //这一条路径 未配置此活动，那么下一条。
            if (activityId.equals( activityDy.getLong( "id" ) )) {
                entryEntityDy.set( "activityins", instanceId );
                Date createTime = activitySchemeObj.getDate( "createtime" );
                // Example: createtime 09:00 with sla 24 gives a latestdeadline of 09:00 on the
                // next day.
                entryEntityDy.set( "latestdeadline", HRDateTimeUtils.addHour( createTime, sla ) );
                entryEntityDy.set( "onbrdid", bizBillId );
                entryEntityDy.set( "org", onbrdBill.get("org") );
                //这里处理加入创建活动待办数据到对应实体

                DynamicObject onbrdBillByIdDy = HomCommonRepository.queryDynamicObjectByPk( "hom_onbrdbilltpl", "", bizBillId );
                LOGGER.info("###ActivityDomainService.workflowToDealActivityData activityId:{}", activityId);
                // Appointment and check-in ignore the trigger's return, so bizBillId stays the
                // onboarding bill id. The other four replace it with the id of the bill they
                // create, which later becomes bindbizbillid. An activity id with no enum constant
                // skips this switch.
                ActivityNumberEnum activityEnum = ActivityNumberEnum.getEnumById( activityId );
                if (!Objects.isNull( activityEnum )) {
                    switch (activityEnum) {
                        case APPOINTMENT:
                            ServiceFactory.getService( IActivityManageService.class ).triggerAppointmentManageActivity( onbrdBillByIdDy, instanceId );
                            break;
                        case INFOCOLLECTION:
                            bizBillId = ServiceFactory.getService( IActivityManageService.class ).triggerCollectManageActivity( onbrdBillByIdDy, instanceId );
                            break;
                        case INFOAUDIT:
                            bizBillId = ServiceFactory.getService( IActivityManageService.class ).triggerCollectApproveActivity( onbrdBillByIdDy, instanceId );
                            break;
                        case DATAACCEPTANCE:
                            bizBillId = ServiceFactory.getService( IActivityManageService.class ).triggerAcceptManageActivity( onbrdBillByIdDy, instanceId );
                            break;
                        case INDUCTIONINVITATION:
                            bizBillId = ServiceFactory.getService( IActivityManageService.class ).triggerInviteManageActivity( onbrdBillByIdDy, instanceId );
                            break;
                        case CHECKININFO:
                            ServiceFactory.getService( IActivityManageService.class ).triggerCheckInActivity( onbrdBillByIdDy, instanceId );
                            break;
                    }
                }

                LOGGER.info("###ActivityDomainService.workflowToDealActivityData exec hrPluginProxy");
                // Extension point: triggerTrdActivity runs only for its effects, then
                // triggerTrdActivityNew may return bill ids. A non-empty first id overrides
                // bizBillId, so a custom activity can bind its own bill.
                HRPluginProxy<kd.sdk.hr.hom.business.activity.IActivityDomainService> hrPluginProxy = HRPlugInProxyFactory
                        .create( null,kd.sdk.hr.hom.business.activity.IActivityDomainService.class,kd.sdk.hr.hom.business.activity.IActivityDomainService.class.getName(), null);
                hrPluginProxy.callReplace((hrPlugin) -> {
                    ((kd.sdk.hr.hom.business.activity.IActivityDomainService) hrPlugin).triggerTrdActivity( activityDy, onbrdBillByIdDy, instanceId );
                    return null;
                });
                List<Long> billList = (List<Long>) hrPluginProxy.callReplace((hrPlugin) -> {
                    return ((kd.sdk.hr.hom.business.activity.IActivityDomainService) hrPlugin).triggerTrdActivityNew(activityDy,onbrdBillByIdDy, instanceId);
                });
                LOGGER.info("ActivityDomainService.workflowToDealActivityData call IActivityDomainService end,billId:{}",billList);
                if(billList != null && billList.size() > 0 ) {
                    if(!ObjectUtils.isEmpty(billList.get(0))) {
                        bizBillId = billList.get(0);
                    }
                }
                //其他信息采集活动的单据ID
                entryEntityDy.set( "bindbizbillid", bizBillId );
                break;
            }
        }
        // Saved whether or not an entry matched activityId.
        this.updateOne( activityOverviewDy );

        DynamicObject activityInsByIdObj = IHomToHrcsAppService.getInstance().getActivityInsById( "handlers,activity", instanceId );
        DynamicObjectCollection handlerDys = activityInsByIdObj.getDynamicObjectCollection( "handlers" );
        // Receivers are the primary keys of each handler's fbasedataid; they are passed on as BOS
        // user ids.
        List<Long> handlers = handlerDys.stream().map( handler -> {
            DynamicObject handlerObj = handler.getDynamicObject( "fbasedataid" );
            return (Long) handlerObj.getPkValue();
        } ).collect( Collectors.toList() );


        // Re-selects the entries of this activity. get(0) below requires the overview to have at
        // least one such entry, or it throws IndexOutOfBoundsException.
        List<DynamicObject> collect = entryEntityDys.stream().filter( entryEntityDy1 -> entryEntityDy1.getDynamicObject( "activity" ).getLong( "id" ) == activityId ).collect( Collectors.toList() );
        String taskSwitch = map.get( "taskSwitch" );
        //任务开关为2时不推送消息
        if (!"2".equals( taskSwitch )) {
            sendCollectDealMessage(collect.get(0), onbrdBill, handlers, "OBD020");
        }
        // The hrcs update is queued with a suspended transaction and is not awaited.
        // finalBizBillId captures the final bound id because the lambda needs an effectively final
        // value.
        try(TXHandle notSupported = TX.notSupported()) {
            Long finalBizBillId = bizBillId;
            threadPool.execute((() -> {
                        HRMServiceHelper.invokeHRMPService( "hrcs", "IHRCSActivityService", "updateTaskBindBillInfo", new Object[]{instanceId, String.valueOf( finalBizBillId ), onbrdBill.getString( "billno" )} );
                    }
            ), RequestContext.getOrCreate()
            );
        }
        LOGGER.info("###handleMessage end bizBillId:{},instanceId:{}",bizBillId,instanceId);
    }

    /**
     * 发通知
     *
     * @param activityDetailDy 活动明细
     * @param onbrdBill        入职单
     * @param bosUserIds       接收人
     * @param templateNumber   消息模板
     */
    public void sendCollectDealMessage(DynamicObject activityDetailDy, DynamicObject onbrdBill, List<Long> bosUserIds, String templateNumber) {
        // 消息跳转参数
        HashMap<String, String> params = setMapForParams( activityDetailDy, onbrdBill.getLong( "id" ) );
        // The activity name is used as tag, title and content. bizDataId is the entry id,
        // receivers are BOS user ids, and the link uses the parameters that setMapForParams picks
        // for the activity type.
        MessageDTO messageDto = new MessageDTO();
        messageDto.setReceiverBosUserIds( bosUserIds );
        messageDto.setBizDataId( activityDetailDy.getLong( "id" ) );
        String activityName = activityDetailDy.getDynamicObject( "activity" ).getString( "name" );
        messageDto.setTag( activityName );
        messageDto.setTitle( messageDto.getTag() );
        messageDto.setContent( messageDto.getTag() );
        // 消息跳转链接
        messageDto.setContentUrl( SendMessageUtil.buildURL( activityDetailDy, params ) );
        // 模板
        messageDto.setTemplateNumber( templateNumber );
        messageDto.setNestBillNo(onbrdBill.getString( "billno" ) );
        LOGGER.info("###ActivityDomainService.sendCollectDealMessage message:{}", JSON.toJSONString(messageDto));
        ServiceFactory.getService( ISendMessageService.class ).sendMessageByTemplateNumber( messageDto );
    }

    /**
     * Binds an instance like workflowToDealActivityData but without triggers, plugin calls or
     * notices. Every entry for activityId gets the instance id, a deadline of the latest task's
     * createtime plus sla hours, and the onboarding id. The onboarding bill is read again for each
     * matching entry, and org is set only when the bill is found. The overview must exist, because
     * it is dereferenced directly.
     */
    @Override
    public void dealHcdmActivity(Long onBrdId, Long activityId, Long activityInsId, int sla) {
        QFilter filter = new QFilter( "onbrd.id", "=", onBrdId );
        filter.and( "activity.id", "=", activityId );
        DynamicObject activityOverviewDy = this.findActivityInfo( "id,activityscheme,entryentity.activity,entryentity.activityins,entryentity.createtime,entryentity.latestdeadline,entryentity.bindbizbillid,entryentity.onbrdid,entryentity.org,entryentity.handlers", filter );
        DynamicObject activityIns = IHomToHrcsAppService.getInstance().getLatestActivityTask( onBrdId, activityId );
        DynamicObjectCollection activities = activityOverviewDy.getDynamicObjectCollection( "entryentity" );
        activities.stream().filter( dy -> dy.getLong( "activity.id" ) == activityId ).forEach( activityInfo -> {
            activityInfo.set( "activityins", activityInsId );
            activityInfo.set( "latestdeadline", HRDateTimeUtils.addHour( activityIns.getDate( "createtime" ), sla ) );
            activityInfo.set( "onbrdid", onBrdId );
            DynamicObject onBrdBill = IOnbrdBillDomainService.getInstance().findOnbrdBillById("org",onBrdId);
            if(!HRObjectUtils.isEmpty(onBrdBill)) {
                activityInfo.set( "org", onBrdBill.get("org") );
            }

        } );
        this.updateOne( activityOverviewDy );
    }


    /**
     * 根据活动明细，构造跳转URL
     *
     * @param activityDetailDy 活动明细
     * @param onbrdBillId    入职单ID
     * @return 跳转URL
     */
    @Override
    public String buildHandlerUrl(DynamicObject activityDetailDy, Long onbrdBillId) {
        HashMap<String, String> params = new HashMap<>();
        Long activityId = activityDetailDy.getLong( "activity.id" );
        // Dispatch table from activity id to the builder that fills params. An id outside the
        // table falls to defaultMethod, which works from the cooperation record. Example: an
        // INFOAUDIT entry runs infocollectionOrInfoaudit and so adds approve=1. The table matches
        // setMapForParams, but this method returns the finished URL.
        Map<Long, Runnable> map = new HashMap<>();

        map.put( ActivityNumberEnum.APPOINTMENT.getId(), () -> appointment( activityDetailDy, params ) );
        map.put( ActivityNumberEnum.CHECKININFO.getId(), () -> checkinInfo( activityDetailDy, params ) );
        map.put( ActivityNumberEnum.INFOCOLLECTION.getId(), () -> infocollectionOrInfoaudit( activityDetailDy, params ) );
        map.put( ActivityNumberEnum.INFOAUDIT.getId(), () -> infocollectionOrInfoaudit( activityDetailDy, params ) );
        map.put( ActivityNumberEnum.INDUCTIONINVITATION.getId(), () -> inductioninvitation( activityDetailDy, params ) );
        map.put( ActivityNumberEnum.DATAACCEPTANCE.getId(), () -> dataacceptance( activityDetailDy, params ) );
        map.getOrDefault( activityId, () -> defaultMethod( activityDetailDy, params, onbrdBillId ) ).run();
        return SendMessageUtil.buildURL(activityDetailDy, params);
    }

    /**
     * 此父节点是否存在审批子节点
     */
    @Override
    public boolean isHasAuditFlow(DynamicObject bill) {
        // True when the bill's submit process contains at least one YunzhijiaTask or AuditTask
        // element.
        List<WFFlowElement> auditTaskList  = getWfFlowElements(bill);
        return !CollectionUtils.isEmpty(auditTaskList);
    }

    /**
     * Reads all elements of the bill's "submit" process and keeps the two audit task types. A null
     * or empty result from the helper gives an empty list.
     */
    private List<WFFlowElement> getWfFlowElements(DynamicObject bill) {
        LOGGER.info("getWfFlowElements  start");
        List<WFFlowElement> processElements = WorkflowServiceHelper.getProcessElements(bill, "submit");
        if (CollectionUtils.isEmpty(processElements)) {
            processElements = Collections.emptyList();
        }
        LOGGER.info("getWfFlowElements end {}}", processElements.toString());
        return processElements.stream().filter(processElement -> "YunzhijiaTask".equals(processElement.getType()) || "AuditTask".equals(processElement.getType())).collect(Collectors.toList());
    }

    /**
     * 此父节点所有审批子节点是否全部完成
     */
    @Override
    public boolean isAuditNodeAllComplete(DynamicObject bill) {
        // Pauses 3 seconds before reading workflow state, and an interruption is only logged. No
        // pending audit node gives true. No activity info, or a node with no records, gives false.
        // Otherwise each node's first record must be skipped/automatic or completed with a consent
        // comment.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException exception) {
            LOGGER.info("isAuditNodeAllComplete exception {}",exception);
        }
        // Example: a submit process with three audit nodes, two already executed, leaves one id
        // here. If its first record has executionType "byauto", the node counts as done.
        List<String> nodeIds = tobeExecutedNodeIds(bill);
        if (CollectionUtils.isEmpty(nodeIds)) {
            return true;
        }
        Map<String, List<Map<String, Object>>> auditTaskResult = getActInstInfo(bill, nodeIds);
        LOGGER.info("isAuditNodeAllComplete auditTaskResult {}",auditTaskResult);
        if(CollectionUtils.isEmpty(auditTaskResult))
        {
            return false;
        }
        for (Map.Entry<String, List<Map<String, Object>>> auditTask:auditTaskResult.entrySet())
        {
            if(CollectionUtils.isEmpty(auditTask.getValue()))
            {
                return false;
            }
            // Only the first record of each node is inspected.
            Map<String, Object> auditTaskMap = auditTask.getValue().get(0);
            LOGGER.info("isAuditNodeAllComplete auditTaskMap {}",auditTaskMap);
            if(!isSkipOrAuto(auditTaskMap) && !isComplete(auditTaskMap))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Pending audit nodes are the process-window records not yet executed, kept only when their
     * node id is one of the submit process's audit nodes. Without window records the list is
     * empty, which the caller reads as all complete. Each record's "executed" must be a non-null
     * Boolean, since it is unboxed.
     */
    private List<String> tobeExecutedNodeIds(DynamicObject bill) {
        List<WFFlowElement> auditTaskList = getWfFlowElements(bill);
        List<String> allNodeIds = auditTaskList.stream().map(WFBaseElement::getId).collect(Collectors.toList());
        LOGGER.info("allAuditNodeAll nodeIds: {}", allNodeIds);
        List<Map<String, Object>> processWindowRecords = WorkflowServiceHelper.getProcessWindowRecords(bill.getString("id"));
        LOGGER.info("processWindowRecords result: {}", processWindowRecords);
        List<String> todoNodeIds = new ArrayList<>();
        if (HRCollUtil.isNotEmpty(processWindowRecords)) {
            todoNodeIds = processWindowRecords.stream().filter(map -> {
                return !(Boolean) map.get("executed");
            }).map((map) -> {
                return String.valueOf(map.get("nodeId"));
            }).collect(Collectors.toList());
            todoNodeIds = (List<String>) todoNodeIds.stream().filter(allNodeIds::contains).collect(Collectors.toList());
            LOGGER.info("processWindowRecords todoNodeIds: {}", todoNodeIds);
        }
        return todoNodeIds;
    }

    /**
     * Reads activity records for the given nodes by bill id; the false argument is passed through
     * as given.
     */
    private Map<String, List<Map<String, Object>>> getActInstInfo(DynamicObject bill, List<String> nodeIds) {
        return WorkflowServiceHelper.getActInstInfo(bill.getString("id"), nodeIds, false);
    }
    /**
     * Complete means no executionType at all plus at least one comment whose resultNumber is
     * "consent", ignoring case. Any executionType, such as "skip", makes this false, so
     * isSkipOrAuto is tested first.
     */
    private boolean isComplete(Map<String, Object> auditTaskMap) {
        String executionType = auditTaskMap.get("executionType") == null ? "" : auditTaskMap.get("executionType").toString().toLowerCase(Locale.ROOT);
        if(!StringUtils.isEmpty(executionType))
        {
            return false;
        }
        List<Map<String, Object>> commentList = new ArrayList<>();
        if (auditTaskMap.get("commentList") instanceof List) {
            commentList = (List<Map<String, Object>>) auditTaskMap.get("commentList");
        }
        List<Map<String, Object>> resultNumbers = commentList.stream().filter(resultNumber -> "consent".equalsIgnoreCase(resultNumber.get("resultNumber") == null ? "" : resultNumber.get("resultNumber").toString())).collect(Collectors.toList());
        return !CollectionUtils.isEmpty(resultNumbers);

    }

    /**
     * Lowercased executionType of jump, skip, byexpireauto or byauto counts as done without a
     * consent comment; a missing type compares as empty text and is not matched.
     */
    private boolean isSkipOrAuto(Map<String, Object> stringObjectMap) {
        String executionType = stringObjectMap.get("executionType") == null ? "" : stringObjectMap.get("executionType").toString().toLowerCase(Locale.ROOT);
        List<String> strings= Arrays.asList( "jump","skip","byexpireauto","byauto");
        return strings.contains( executionType);

    }


    /**
     * 根据活动明细，构造跳转Params
     *
     * @param activityDetailDy 活动明细
     * @param onbrdBillId    入职单ID
     * @return map params
     */
    private HashMap<String, String> setMapForParams(DynamicObject activityDetailDy, Long onbrdBillId) {
        // Returns the parameter map that sendCollectDealMessage turns into a link; dispatch is the
        // same as buildHandlerUrl, with defaultMethod for activity ids outside the table.
        HashMap<String, String> params = new HashMap<>();
        Long activityId = activityDetailDy.getLong( "activity.id" );
        Map<Long, Runnable> map = new HashMap<>();

        map.put( ActivityNumberEnum.APPOINTMENT.getId(), () -> appointment( activityDetailDy, params ) );
        map.put( ActivityNumberEnum.CHECKININFO.getId(), () -> checkinInfo( activityDetailDy, params ) );
        map.put( ActivityNumberEnum.INFOCOLLECTION.getId(), () -> infocollectionOrInfoaudit( activityDetailDy, params ) );
        map.put( ActivityNumberEnum.INFOAUDIT.getId(), () -> infocollectionOrInfoaudit( activityDetailDy, params ) );
        map.put( ActivityNumberEnum.INDUCTIONINVITATION.getId(), () -> inductioninvitation( activityDetailDy, params ) );
        map.put( ActivityNumberEnum.DATAACCEPTANCE.getId(), () -> dataacceptance( activityDetailDy, params ) );
        map.getOrDefault( activityId, () -> defaultMethod( activityDetailDy, params, onbrdBillId ) ).run();
        return params;
    }

    /**
     * 工作台
     */
    @Override
    public List<Long> findWorkTableOnbrd(String enrollstatus, List<Long> adminorgids, List<Long> hrbuids) {
        // enrollstatus is always filtered, and the data-permission filter is always added. The org
        // and HR BU filters are added only for non-empty lists, so null or empty means no limit on
        // that side. Returns the ids of matching hom_onbrdinfo records.
        List<QFilter> list = new ArrayList<>();
        QFilter enrollQFilter = new QFilter( "enrollstatus", "=", enrollstatus );
        list.add(enrollQFilter);
        if (!CollectionUtils.isEmpty(adminorgids)){
            list.add(new QFilter( "affiliateadminorg", "in",adminorgids ));
        }
        if (!CollectionUtils.isEmpty(hrbuids)){
            list.add(new QFilter( "hrbu", "in",hrbuids ));
        }
        list.add(ServiceFactory.getService(IOnbrdWorkTableService.class).getDataPermissionFilter());
        DynamicObject[] dynamicObjects = HomCommonRepository.queryDynamicObjects( "hom_onbrdinfo", "id", list.toArray( new QFilter[0] ) );
        return Arrays.stream( dynamicObjects ).map( dynamicObject ->dynamicObject.getLong( "id" ) ).collect( Collectors.toList());
    }

    /**
     * Opens hom_reservationbody in edit mode with type 1. Here bindbizbillid is the onboarding
     * bill id, because the appointment trigger does not replace it. It is used as onbrdid and to
     * read the name for the localized caption; the bill must exist, as it is dereferenced.
     */
    private void appointment(DynamicObject activityDetailDy, HashMap<String, String> params) {
        long bindBizBillId = activityDetailDy.getLong( "bindbizbillid" );
        params.put( "formId", "hom_reservationbody" );
        params.put( "type", "1" );
        params.put( "onbrdid", String.valueOf( bindBizBillId ) );
        params.put( OPERATION_STATUS, OperationStatus.EDIT.name().toLowerCase() );
        DynamicObject dynamicObject = HomCommonRepository.queryDynamicObjectByPk("hom_onbrdbilltpl","name",bindBizBillId );
        String name = dynamicObject.getString("name");
        String tableName = String.format(Locale.ROOT, ResManager.loadKDString( "入职预约-%s", "ActivityDomainService_0", "hr-hom-business", new Object[0]), name);
        params.put(CAPTION,tableName);
    }

    /**
     * Same pattern as appointment, but for hom_onbrdcheckinbody with type 2 and the check-in
     * caption.
     */
    private void checkinInfo(DynamicObject activityDetailDy, HashMap<String, String> params) {
        long bindBizBillId = activityDetailDy.getLong( "bindbizbillid" );
        params.put( "formId", "hom_onbrdcheckinbody" );
        params.put( "type", "2" );
        params.put( "onbrdid", String.valueOf( bindBizBillId ) );
        params.put( OPERATION_STATUS, OperationStatus.EDIT.name().toLowerCase() );
        DynamicObject dynamicObject = HomCommonRepository.queryDynamicObjectByPk("hom_onbrdbilltpl","name",bindBizBillId );
        String name = dynamicObject.getString("name");
        String tableName = String.format(Locale.ROOT,ResManager.loadKDString( "入职报到-%s", "ActivityDomainService_1", "hr-hom-business", new Object[0]),name);
        params.put(CAPTION,tableName);
    }

    /**
     * bindbizbillid is the hom_collect id made by the collect or approve trigger. For the audit
     * activity, the page comes from the approval status and approve=1 is added; otherwise it comes
     * from the collection status. The caption carries the candidate's name.
     */
    private void infocollectionOrInfoaudit(DynamicObject activityDetailDy, HashMap<String, String> params) {
        long bindBizBillId = activityDetailDy.getLong( "bindbizbillid" );
        DynamicObject dynamicObject = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "", bindBizBillId );
        Long activityId = activityDetailDy.getLong("activity.id");
        String candidateName = dynamicObject.getString("onboard.name");
        String tableName = String.format(Locale.ROOT,ResManager.loadKDString( "信息采集-%s", "CollectActivityListPlugin_6", "hr-hom-formplugin", new Object[0]),candidateName);
        String formId;
        if(ActivityNumberEnum.INFOAUDIT.getId().equals(activityId)) {
            formId = CollectApproveStatusEnum.valueByStatus( dynamicObject.getString( "approvestatus" ) ).getPageId();
            params.put( "approve", "1" );
            tableName = String.format(ResManager.loadKDString( "信息审核-%s", "CollectActivityListPlugin_6", "hr-hom-formplugin", new Object[0]),candidateName);
        } else {
            formId = CollectManageStatusEnum.valueByStatus( dynamicObject.getString( "collectstatus" ) ).getPageId();
        }
        params.put( "pkId", String.valueOf( bindBizBillId ) );
        params.put( "formId", formId );
        params.put( CAPTION, tableName );
    }

    /**
     * bindbizbillid is the invitation bill id, passed as both pkId and id. onbrdid is taken from
     * the invitation's own onbrd reference, and the caption carries that person's name.
     */
    private void inductioninvitation(DynamicObject activityDetailDy, HashMap<String, String> params) {
        long bindBizBillId = activityDetailDy.getLong( "bindbizbillid" );
        DynamicObject dynamicObject = HomCommonRepository.queryDynamicObjectByPk("hom_invitesendbill", "onbrd,onbrd.name",bindBizBillId );
        String name = dynamicObject.getDynamicObject( "onbrd" ).getString( "name" );
        params.put( OPERATION_STATUS, OperationStatus.EDIT.name().toLowerCase() );
        params.put( PK_ID, String.valueOf(bindBizBillId) );
        params.put( FORM_ID, "hom_invitesendbill" );
        params.put( CAPTION, String.format(ResManager.loadKDString("入职邀约-%s","OnbrdInviteListPlugin_0","hr-hom-formplugin",new Object[0]),name) );
        params.put( "onbrdid", dynamicObject.getString( "onbrd.id" ) );
        params.put( "id", String.valueOf( bindBizBillId ) );
    }

    /**
     * acceptstatus "10", "20" and "30" select the in-progress, passed and failed pages. Any other
     * status leaves formId as empty text, while pkId and caption are still set.
     */
    private void dataacceptance(DynamicObject activityDetailDy, HashMap<String, String> params) {
        long bindBizBillId = activityDetailDy.getLong( "bindbizbillid" );
        DynamicObject dyo = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "acceptstatus,onboard.id,onboard.name,onboard.enrollstatus,templateresult", bindBizBillId );
        String acceptStatus = dyo.getString( "acceptstatus" );
        params.put( CAPTION, MessageFormat.format(ResManager.loadKDString( "资料验收-{0}", "ACCEPTMANAGE_5", "hr-hom-formplugin", new Object[0]),dyo.getString( "onboard.name" )) );
        params.put( PK_ID, String.valueOf( bindBizBillId ) );
        String biilFormId = "";
        if ("10".equals( acceptStatus )) {
            biilFormId = HOM_ACCEPTMANAGEING;
        }
        if ("20".equals( acceptStatus )) {
            biilFormId = HOM_ACCEPTMANAGEPASS;
        }
        if ("30".equals( acceptStatus )) {
            biilFormId = HOM_ACCEPTMANAGEUNPASS;
        }
        params.put( FORM_ID, biilFormId );

    }


    /**
     * Used for activities with no dedicated builder. Looks up activity info by activity id and
     * onboarding bill; if there is none, only formId hom_activehandle and activity.id are set.
     * Otherwise the first record's id is the cooperation id, used as pkId. The caption and
     * cooperationId are added only when that cooperation record exists.
     */
    private void defaultMethod(DynamicObject activityDetailDy, HashMap<String, String> params, Long onbrdBillId) {
        QFilter typeFilter = new QFilter( "activity.id", "=", activityDetailDy.getLong( "activity.id") );
        QFilter onbFilter = new QFilter( "onbrdid", "=", onbrdBillId );
        params.put( FORM_ID, "hom_activehandle" );
        params.put( "activity.id",String.valueOf( activityDetailDy.getLong( "activity.id") ) );
        DynamicObject[] dynamicObjects = IActivityCommonInfoService.getInstance().getActivityInfo( new QFilter[]{typeFilter, onbFilter} );

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        long cooperationId = dynamicObjects[0].getLong( "id" );
        DynamicObject onbrdDyObj = ICooperationManageService.getInstance().queryCooperationById( "id,onbrdid,activity.name", cooperationId );
        params.put( PK_ID, String.valueOf( cooperationId ) );
        if (onbrdDyObj != null) {
            String onbrdName = onbrdDyObj.getString( "onbrdid.name" );
            // 设置标题
            String activityName = onbrdDyObj.getString( "activity.name" );
            params.put( CAPTION, MessageFormat.format( ResManager.loadKDString( "{0}-{1}", "ActivityCommonInfoServiceImpl_7", "hr-hom-business", new Object[0] ), activityName, onbrdName ) );
            params.put( "cooperationId", String.valueOf( cooperationId ) );
        }
    }


    /**
     * Consents one instance as its first handler, but only when the instance's activity equals the
     * enum's id and its status is processing. During the call the transaction is suspended, and
     * the thread's RequestContext is set to a copy for that handler and is not restored here. On
     * success a notice is sent asynchronously with that context. Any exception gives an
     * unsuccessful result.
     */
    @Override
    public OperationResult autoConsentTask(Long onBrdId, Long instanceId, ActivityNumberEnum activityNumberEnum) {
        OperationResult operationResult = new OperationResult();
        try {
            Long id = activityNumberEnum.getId();
            IHomToHrcsAppService instance = IHomToHrcsAppService.getInstance();
            LOGGER.info("autoConsentTask-start onBrdId:{} id:{}",onBrdId,id);
            DynamicObject activityInsDy = instance.getActivityInsById(null,instanceId);
            Map<Long, List<String>> onBrdActivityNumberMap = Maps.newHashMapWithExpectedSize( 2 );
            long activityId = activityInsDy.getLong("activity.id");
            String taskStatus = activityInsDy.getString("taskstatus");
            RequestContext requestContext = RequestContext.getOrCreate();
            // 传入的活动Id匹配且环节为进行中
            if (activityId == activityNumberEnum.getId() && ActivityStatusEnum.PROCESSING.getValue().equals(taskStatus)) {
                String activityNumber = activityInsDy.getString( "activity.number" );
                onBrdActivityNumberMap.put(onBrdId,Lists.newArrayList(activityNumber));
                try (TXHandle txHandle = TX.notSupported("batchConsentTask")) {
                    DynamicObjectCollection handlers = activityInsDy.getDynamicObjectCollection("handlers");
                    // With no handlers, no consent is made and operationResult stays the freshly
                    // built one.
                    if(!handlers.isEmpty()){
                        long handlerUserId = handlers.get( 0 ).getLong( "fbasedataId.id" );
                        requestContext = RequestContextUtils.copyRequestContext(requestContext, handlerUserId+"","");
                        RequestContext.set(requestContext);
                        operationResult = instance.batchConsentTask(
                                Lists.newArrayList(instanceId),handlerUserId,"");
                    }
                }
            }
            // 任务完成后发送消息
            if (operationResult.isSuccess()) {
                LOGGER.info("autoConsentTask-end operationResult success instanceId:{},onBrdId:{},id:{}", instanceId, onBrdId, id);
                threadPool.execute( (() -> IStaffUseService.getInstance().sendMsgForOnbrdActivity( onBrdActivityNumberMap )), requestContext );
            } else {
                String message = ErrorInfoUtils.getMessage( operationResult );
                LOGGER.info("autoConsentTask-end operationResult message:{},instanceId:{},onBrdId:{},id:{}", message, instanceId, onBrdId, id);
            }
            return operationResult;
        } catch (Exception ex) {
            LOGGER.error("autoConsentTask_end_Exception", ex);
            operationResult.setSuccess( false );
            return operationResult;
        }
    }


    /**
     * Maps each onboarding id to the handler user ids of its processing instances of the given
     * activity, read from hom_activeinfobody. Rows for the same onboarding id append to one list.
     * Every id in onbrdIds ends up as a key. Example: ids [1, 2] with one row for 1 having
     * handlers [10, 11] gives {1: [10, 11], 2: []}.
     */
    @Override
    public Map<Long, List<Long>> getActivityHandlerMap(List<Long> onbrdIds, ActivityNumberEnum activityEnum) {
        // 拼装入职进行中的活动处理人查询条件
        QFilter qFilter = new QFilter("onbrdid", "in", onbrdIds);
        qFilter.and("activity.id", "in", activityEnum.getId());
        qFilter.and("activityins.taskstatus", "in", ActivityStatusEnum.PROCESSING.getValue());
        String selectFields = "onbrdid,activityins.handlers,activityins.taskstatus";
        // 执行查询，得到人员关联入职进行中的活动的链表
        // - 分组 BY onbrdId ，得到已知上述关联关系的 MAP
        DynamicObject[] activityDyns = HomCommonRepository.queryDynamicObjects( "hom_activeinfobody",
                selectFields, qFilter );
        Map<Long, List<Long>> resultMap = new HashMap<>( activityDyns.length );
        for (DynamicObject activityDyn : activityDyns) {
            long onbrdId = activityDyn.getLong( "onbrdid" );
            DynamicObjectCollection handlerDys = (DynamicObjectCollection) activityDyn.get( "activityins.handlers" );
            List<Long> handlerIds = resultMap.getOrDefault( onbrdId, new ArrayList<>( 4 ) );
            for (DynamicObject handlerDy : handlerDys) {
                handlerIds.add( handlerDy.getDynamicObject( "fbasedataid" ).getLong( "id" ) );
            }
            resultMap.put( onbrdId, handlerIds );
        }
        // - 遍历所有入职人员，把没有在 Map 里注册且含有空链表的 KV 放入 Map，对应人员暂无进行中的对应活动
        for (Long onbrdId:onbrdIds) {
            // Ids with no rows, or whose rows had no handlers, get Collections.emptyList(), which
            // is immutable, so callers cannot add to those lists.
            List<Long> handlerIds = resultMap.getOrDefault(onbrdId, Collections.emptyList());
            if (HRCollUtil.isEmpty(handlerIds)) {
                resultMap.put(onbrdId, handlerIds);
            }
        }
        return resultMap;
    }

}
