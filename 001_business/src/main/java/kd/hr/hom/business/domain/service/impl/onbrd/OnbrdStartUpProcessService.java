/*
 * Checks onboarding records before their process is started, hands the records that pass to an
 * activity scheme and the workflow engine, and syncs person and candidate data in the background.
 * validateStartUpData is the entry point that chains the stages: validateData collects one
 * Optional error per record id, matchOnbrdActivityPlan runs on the records with no error, and only
 * records still in the wait-start status are returned. In validateData, later checks are merged
 * into the same map after earlier ones, so a later entry for an id replaces an earlier one.
 * sendOnbrdActivityPlanIdToWorkflow writes the scheme data inside a transaction and triggers the
 * workflow on a shared thread pool once that transaction block has closed.
 */
package kd.hr.hom.business.domain.service.impl.onbrd;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils;
import kd.hr.hbp.common.model.ruleengine.SceneResult;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.common.ReentryRuleService;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.hrcs.IHomToHrcsAppService;
import kd.hr.hom.business.application.mobile.IMobCommonAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.onbrd.IValidEntryDateService;
import kd.hr.hom.business.application.onbrd.OnbrdAgainRuleUtils;
import kd.hr.hom.business.application.rule.IOnbrdCommonValidator;
import kd.hr.hom.business.application.staff.IStaffUseService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.base.IHomConfigDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdStartUpProcessService;
import kd.hr.hom.common.entity.HomCommonWrapper;
import kd.hr.hom.common.enums.AgainCheckResultsEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.hr.hom.common.enums.WorkflowSchemeStatusEnum;
import kd.hr.hom.common.util.SceneResultUtil;

/**
 * 启动流程处理类
 */
public class OnbrdStartUpProcessService implements IOnbrdStartUpProcessService {

    /**
     * Logger shared by every instance. It records rule-engine inputs and outputs and the start and
     * end of each stage.
     */
    private static final Log LOGGER = LogFactory.getLog(OnbrdStartUpProcessService.class);
    /**
     * One static pool shared by all instances. It runs the workflow triggering and the person and
     * candidate sync, so those steps run after sendOnbrdActivityPlanIdToWorkflow has returned its
     * result map.
     */
    private static final ThreadPool threadPool = ThreadPools.newCachedThreadPool("OnbrdStartUpProcessService", 5, 1000);

    /**
     * 校验启动流程的入职记录
     * @param onbrdBills 入职记录集合
     * @return Map<Long, Optional < String>> errorMap key:入职记录Id value:错误信息
     */
    @Override
    public Map<Long, Optional<String>> validateData(DynamicObject[] onbrdBills) {
        // Accumulates one entry per record id. Because each check's map is merged with putAll, a
        // check merged later overrides an earlier entry for the same id.
        Map<Long, Optional<String>> resultMap = Maps.newHashMapWithExpectedSize(onbrdBills.length);

        //校验必录项
        Map<Long, Optional<String>> validateMustInput = IOnbrdCommonAppService.getInstance().startOnBrdValidateMustInputField(onbrdBills);
        //校验证件号码是否与其他入职记录重复
        Map<Long, Optional<String>> validateCertificate = validateCertificateIsUnique(onbrdBills);
        // validateCertificateIsUnique puts an entry (error or Optional.empty) for every bill, so
        // after this line every id has a key. batchValidateAgainOnbrdAdapter depends on that
        // through its containsKey filter.
        resultMap.putAll(validateCertificate);
        //校验入职日期
        Map<Long, String> validateEffectDateMap = IOnbrdCommonAppService.getInstance().validateEffectDateWithOrgField(onbrdBills);
        // An entry-date error replaces the certificate result for that bill. Bills whose date
        // check returned nothing keep their earlier entry.
        Stream.of(onbrdBills).forEach(onbrdBill -> {
            long onbrdBillId = onbrdBill.getLong("id");
            String validateResult = validateEffectDateMap.get(onbrdBillId);
            if (HRStringUtils.isNotEmpty(validateResult)) {
                resultMap.put(onbrdBillId, Optional.of(validateResult));
            }
        });
        //入职适配器逻辑: 再入职--后端历史再入职规则判断
        Map<Long, Optional<String>> validateAgainOnbrdAdapter = batchValidateAgainOnbrdAdapter(onbrdBills, resultMap);
        // This passes the map built so far. Its containsKey test therefore admits the re-entry
        // bills whose ids are already keys here, which after the certificate check is each bill in
        // the array.
        resultMap.putAll(validateAgainOnbrdAdapter);

        //再入职限制
        Map<Long, Optional<String>> validateAgainOnbrd = validateAgainOnbrd(onbrdBills);
        // Re-entry bills with no recorded check result, or with a prohibit result, get an error
        // here. Other bills are left untouched.
        resultMap.putAll(validateAgainOnbrd);

        //员工编码
        IOnbrdCommonValidator onbrdCommonValidator = IOnbrdCommonValidator.getInstance();
        // Gives each wrapper a running index 0, 1, 2, … in array order. The wrappers carry the
        // error messages that the employee-number, number-pool, organisation and entry/quit date
        // validators add.
        AtomicInteger num = new AtomicInteger();
        List<HomCommonWrapper> rowDataWrapperList = Arrays.stream(onbrdBills)
            .map(entity -> new HomCommonWrapper(entity, entity, num.getAndIncrement(), this, null))
            .collect(Collectors.toList());
        // 员工编码-本地是否重复校验
        onbrdCommonValidator.judgeEmployeenoIfDuplicate(rowDataWrapperList);
        // 员工编码-人员信息中是否重复校验
        onbrdCommonValidator.judgeDuplicateByHrpiRpc(rowDataWrapperList, ImmutableList.of("employeeno"));
        //号码池校验
        onbrdCommonValidator.validNumber(rowDataWrapperList);
        //任职信息-控制限制组织的任职经历
        onbrdCommonValidator.validateVirtuallyOrg(rowDataWrapperList);

        //校验入职日期和离职日期
        IValidEntryDateService.getInstance().validEntryDateOfQuitDateByMultiEntity(rowDataWrapperList);

        // 校验异常数据之后的数据为校验通过的数据
        Map<Long, Optional<String>> validNumberMap = rowDataWrapperList.stream().filter(rowData -> rowData.getErrorMsgNum() > 0).collect(Collectors.toMap(row -> row.getBizData().getLong("id"),
            row -> Optional.of(row.getErrorMsgs().element().toString())));
        // Only the first queued message of each wrapper with errors is kept, under the bill id.
        resultMap.putAll(validNumberMap);

        //覆盖必录项的schema的校验结果
        resultMap.putAll(validateMustInput);

        //编制占用校验
        Set<Long> idSet = Stream.of(onbrdBills).map(onbrdBill -> onbrdBill.getLong("id")).collect(Collectors.toSet());
        Map<Long, Optional<String>> validateStaffUseMap = IStaffUseService.getInstance().validateStaffUse(idSet, "NEW");
        // Staff-usage results are merged last, so for any id they return, they override every
        // earlier check.
        resultMap.putAll(validateStaffUseMap);
        return resultMap;
    }

    /**
     * 启动流程-再入职入职适配数据判断 包括：历史再录入规则判断和连续性规则判断
     * @param onbrdBills dy
     * @param paramsResult {id:Optional<错误信息>}
     */
    private Map<Long, Optional<String>> batchValidateAgainOnbrdAdapter(DynamicObject[] onbrdBills, Map<Long, Optional<String>> paramsResult) {
        // Holds errors only. Bills that pass the re-entry rules get no entry here, so they keep
        // whatever validateData already holds for them.
        Map<Long, Optional<String>> resultMap = Maps.newHashMapWithExpectedSize(onbrdBills.length);
        // An empty input returns the empty map before any query or rule call is made.
        if (HRArrayUtils.isEmpty(onbrdBills)) {
            return resultMap;
        }
        // Filled as a side effect of peek while the stream is collected. It supplies the primary
        // keys for the reload below.
        Set<Long> againOnbrdIds = new HashSet<>(onbrdBills.length);
        List<DynamicObject> againOnbrds = Arrays.stream(onbrdBills)
            //再入职和上次校验结果不为空
            .filter(dy -> paramsResult.containsKey(dy.getLong("id")) && ViewTypeEnum.AGAIN.getCode().equals(dy.getString("viewtype")))
            .peek(bill -> againOnbrdIds.add(bill.getLong("id")))
            .collect(Collectors.toList());
        // Returns early when no bill is a re-entry, which skips the repository and rule-engine
        // calls.
        if (againOnbrds == null || againOnbrds.isEmpty()) {
            return resultMap;
        }
        //取再入职 入职记录
        DynamicObject[] againOnbrdArray = HomCommonRepository.queryDynamicObjectByPks("hom_onbrdbilltpl", "", againOnbrdIds.toArray());
        // Each input map carries the bill under the key "reboard". The filters and loops below
        // read the bill id from it.
        List<Map<String, Object>> inputParamList = ReentryRuleService.getInstance().batchGetInputParams(againOnbrdArray);
        Map<Long, Optional<String>> againCheckMap = batchAagainCheck(inputParamList);
        // Re-entry check failures go first. Bills that failed here are then kept out of the
        // continuity check below, so each bill gets at most one of the two messages.
        resultMap.putAll(againCheckMap);
        List<Map<String, Object>> nextCheckInputParams = inputParamList.stream()
            //排除以上再入离职校验不通过的
            .filter(map -> !againCheckMap.containsKey(((DynamicObject)map.get("reboard")).getLong("id")))
            .collect(Collectors.toList());
        // If every re-entry bill already failed, the continuity rule is not called at all.
        if (nextCheckInputParams.isEmpty()) {
            return resultMap;
        }
        Map<Long, Optional<String>> connectionMap = batchAgainConnection(nextCheckInputParams);
        resultMap.putAll(connectionMap);
        return resultMap;
    }

    /**
     * 再入职连续规则判断
     * @param onbrdBill 入职记录
     * @param inputParams 规则输入值
     */
    private Map<Long, Optional<String>> againConnection(DynamicObject onbrdBill, Map<String, Object> inputParams) {
        // Sized for a single record. The map is either empty or holds one error for onbrdBill's
        // id.
        Map<Long, Optional<String>> resultMap = Maps.newHashMapWithExpectedSize(1);
        List<Map<String, Object>> ruleResult =
            OnbrdAgainRuleUtils.getRuleResult(inputParams, RuleEngineSceneNumberEnum.HOMSCE_REBOARD_SUCCEED.getSceneNumber(), onbrdBill);
        LOGGER.info("connection rule=={}", ruleResult);
        // No rule hit means no restriction, so the bill passes.
        if (CollectionUtils.isEmpty(ruleResult)) {
            return resultMap;
        }
        String ecSwitch = ServiceFactory.getService(IHomConfigDomainService.class).getConfig("employeeno_connection_switch");
        String scSwitch = ServiceFactory.getService(IHomConfigDomainService.class).getConfig("seniority_connection_switch");
        // The first matched rule is checked only when isIdentical accepts the whole result list
        // under the employee-number and seniority connection switches. Otherwise the bill passes.
        boolean isSame = OnbrdAgainRuleUtils.isIdentical(ruleResult, ecSwitch, scSwitch);
        if (!isSame) {
            return resultMap;
        }
        Map<String, Object> rule = ruleResult.get(0);
        if (rule != null) {
            String acSwitch = ServiceFactory.getService(IHomConfigDomainService.class).getConfig("automaticinfo_switch");
            // 员工编码-再入职信息以及规则信息
            if (!OnbrdAgainRuleUtils.checkResultBeforeStart(rule, onbrdBill, ecSwitch, scSwitch, acSwitch)) {
                // Fetches the tip shown to the user by a fixed tip id and stores it as the error
                // for this bill.
                String tipByHRCS = IMobCommonAppService.getInstance().getTipByHRCS(null, 1652272369278017536L, null);
                resultMap.put(onbrdBill.getLong("id"), Optional.of(tipByHRCS));
                return resultMap;
            }
        }
        return resultMap;
    }

    /**
     * 批量再入职连续规则判断
     * @param inputParams 规则输入值
     */
    private Map<Long, Optional<String>> batchAgainConnection(List<Map<String, Object>> inputParams) {
        // Collects errors only; bills that pass the continuity rule get no entry.
        Map<Long, Optional<String>> resultMap = Maps.newHashMapWithExpectedSize(inputParams.size());
        // Inputs are grouped by business-unit number because the rule engine is called once per
        // group with that number.
        Map<String, List<Map<String, Object>>> inputParamMap =
            ReentryRuleService.getInstance().groupByBuNumber(inputParams);
        // Both switches are read once for the whole batch. automaticinfo_switch is read per
        // record, and only when a rule passes isIdentical.
        String ecSwitch = ServiceFactory.getService(IHomConfigDomainService.class).getConfig("employeeno_connection_switch");
        String scSwitch = ServiceFactory.getService(IHomConfigDomainService.class).getConfig("seniority_connection_switch");
        inputParamMap.forEach((buNumber, inputParamList) -> {
            List<Map<String, Object>> ruleResults =
                OnbrdAgainRuleUtils.bacthGetRuleResult(inputParamList, buNumber, RuleEngineSceneNumberEnum.HOMSCE_REBOARD_SUCCEED.getSceneNumber());
            LOGGER.info("ruleResults = {}",ruleResults);
            // The i-th rule result is matched to the i-th input of the same group. This requires
            // bacthGetRuleResult to return results in input order, one per input.
            for (int i = 0; i < ruleResults.size(); i++){
                SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(ruleResults.get(i));
                List<Map<String, Object>> respResultList = SceneResultUtil.getRespResultList(sceneResult);
                LOGGER.info("respResultList = {}",respResultList);
                // A result with no response rows means no rule matched, so that record passes.
                if (CollectionUtils.isEmpty(respResultList)) {
                    continue;
                }
                DynamicObject reboard = (DynamicObject)inputParamList.get(i).get("reboard");
                boolean isSame = OnbrdAgainRuleUtils.isIdentical(respResultList, ecSwitch, scSwitch);
                // The same decision as againConnection, applied per record. A failing
                // checkResultBeforeStart gives the same tip id as there.
                if (isSame){
                    Map<String, Object> rule = respResultList.get(0);
                    if (rule != null) {
                        String acSwitch =
                            ServiceFactory.getService(IHomConfigDomainService.class).getConfig("automaticinfo_switch");
                        // 员工编码-再入职信息以及规则信息
                        if (!OnbrdAgainRuleUtils.checkResultBeforeStart(rule, reboard, ecSwitch, scSwitch, acSwitch)) {
                            LOGGER.info("rule = {},ecSwitch ={},  scSwitch={}",rule,ecSwitch,acSwitch);
                            String tipByHRCS = IMobCommonAppService.getInstance().getTipByHRCS(null, 1652272369278017536L, null);
                            LOGGER.info("tipByHRCS = {}",tipByHRCS);
                            resultMap.put(reboard.getLong("id"), Optional.of(tipByHRCS));
                        }
                    }
                }
            }
        });
        return resultMap;
    }

    /**
     * 启动流程-再入职再录入规则判断
     * @param inputParamList 输入参数 {@link ReentryRuleService#batchGetInputParams}
     */
    private Map<Long, Optional<String>> batchAagainCheck(List<Map<String, Object>> inputParamList) {
        // Errors only, keyed by bill id. The caller uses the keys to decide which bills skip the
        // continuity check.
        Map<Long, Optional<String>> resultMap = Maps.newHashMapWithExpectedSize(inputParamList.size());
        Map<String, List<Map<String, Object>>> inputParamMap =
            ReentryRuleService.getInstance().groupByBuNumber(inputParamList);
        inputParamMap.forEach((buNumber, inputParams) -> {
            // Asks for a fresh re-entry check result per bill id for this business unit. The
            // answer is compared with the value saved on the bill.
            Map<Long, String> newCheckResultMap = OnbrdAgainRuleUtils.batchGetReentryCheckResult(inputParams, buNumber);
            LOGGER.info("newCheckResultMap={}",newCheckResultMap);
            // An empty answer for the group leaves every bill in it without an error.
            if (newCheckResultMap.isEmpty()) {
                return;
            }
            inputParams.forEach(inputParam -> {
                DynamicObject onbrdBill = (DynamicObject)inputParam.get("reboard");
                long billId = onbrdBill.getLong("id");
                String newCheckResult = newCheckResultMap.get(billId);
                String pageCheckResult = onbrdBill.getString("againcheckresults");
                // A bill missing from the fresh results is treated as passing.
                if (newCheckResult == null) {
                    return;
                }
                // 启动流程再入职在限制 弹窗提示
                if (HRStringUtils.equals(newCheckResult, AgainCheckResultsEnum.PROHIBIT.getCode())) {
                    String tipByHRCS = IMobCommonAppService.getInstance().getTipByHRCS(null, 1652272708706263040L, null);
                    resultMap.put(onbrdBill.getLong("id"), Optional.of(tipByHRCS));
                    return;
                }
                // 再入职校验结果变更，不能重复执行操作
                if (!HRStringUtils.equals(newCheckResult, pageCheckResult)) {
                    String tipByHRCS = IMobCommonAppService.getInstance().getTipByHRCS(null, 1652272369278017536L, null);
                    resultMap.put(onbrdBill.getLong("id"), Optional.of(tipByHRCS));
                }
            });
        });
        return resultMap;
    }

    /**
     * 再入职校验
     * @param onbrdBills 入职记录
     */
    private Map<Long, Optional<String>> validateAgainOnbrd(DynamicObject[] onbrdBills) {
        // Only failing re-entry bills get an entry. Non-re-entry bills and re-entry bills with any
        // other saved result are left out.
        Map<Long, Optional<String>> resultMap = Maps.newHashMapWithExpectedSize(onbrdBills.length);

        if (HRArrayUtils.isEmpty(onbrdBills)) {
            return resultMap;
        }
        for (DynamicObject onbrdBill : onbrdBills) {
            String againCheckResult = onbrdBill.getString("againcheckresults");
            String viewType = onbrdBill.getString("viewtype");
            if (ViewTypeEnum.AGAIN.getCode().equals(viewType)) {
                // 未操作
                if (HRStringUtils.isEmpty(againCheckResult)) {
                    resultMap.put(onbrdBill.getLong("id"), Optional
                        .of(IMobCommonAppService.getInstance().getTipByHRCS(null, 1652272101429764096L, null)));
                }
                // 再入职校验结果:限制
                else if (AgainCheckResultsEnum.PROHIBIT.getCode().equals(againCheckResult)) {
                    String tipByHRCS = IMobCommonAppService.getInstance().getTipByHRCS(null, 1652270228404592640L, null);
                    resultMap.put(onbrdBill.getLong("id"), Optional.of(tipByHRCS));
                }
            }
        }
        return resultMap;
    }

    /**
     * 校验证件号码是否与其他待启动、待入职的入职记录重复
     */
    private Map<Long, Optional<String>> validateCertificateIsUnique(DynamicObject[] onbrdBills) {
        LOGGER.info("start validateCertificateIsUnique");
        // The batch's own ids. The stored copies of these bills are excluded so that a bill is not
        // reported as a duplicate of itself.
        Set<Long> idSet = Stream.of(onbrdBills).map(onbrdBill -> onbrdBill.getLong("id")).collect(Collectors.toSet());
        Set<Long> certificateTypeSet = Stream.of(onbrdBills)
            .map(onbrdBill -> onbrdBill.getLong("certificatetype.id")).collect(Collectors.toSet());
        // Limits the query to the certificate types present in the batch. Clashes are judged only
        // against bills waiting to start or waiting to onboard.
        QFilter certificateFilter = new QFilter("certificatetype", "in", certificateTypeSet);
        Set<String> enrollStatusSet = new HashSet<>();
        enrollStatusSet.add(OnbrdStatusEnum.WAIT_START.toString());
        enrollStatusSet.add(OnbrdStatusEnum.WAIT_ONBRD.toString());
        QFilter enrollStatusFilter = new QFilter("enrollstatus", "in", enrollStatusSet);
        String properties = "id,certificatetype,certificatenumber,enrollstatus,candidate";
        DynamicObject[] onbrdBillsFromDB =
            IOnbrdBillDomainService.getInstance().findOnbrdBills(properties, new QFilter[] {certificateFilter, enrollStatusFilter});
        // Stored bills without a certificate number are ignored. When two stored bills share a
        // key, toMap keeps the later one.
        Map<String, DynamicObject> certificateMap =
            Stream.of(onbrdBillsFromDB).filter(onbrdBill -> !idSet.contains(onbrdBill.getLong("id"))
                && HRStringUtils.isNotEmpty(onbrdBill.getString("certificatenumber")))
                .collect(Collectors.toMap(onbrdBill -> getCerUniqueKey(onbrdBill), onbrdBill -> onbrdBill, (oldValue, newValue) -> newValue));
        Map<Long, Optional<String>> resultMap = Maps.newHashMapWithExpectedSize(onbrdBills.length);
        // Every bill gets an entry, an error or Optional.empty. Bills are processed in array
        // order.
        for (DynamicObject onbrdBill : onbrdBills) {
            String key = getCerUniqueKey(onbrdBill);
            DynamicObject dynamicObject = certificateMap.get(key);
            // The message names the candidate number of the bill that owns the key, which may be a
            // stored bill or an earlier bill of the batch.
            if (dynamicObject != null) {
                String tips = new StringBuilder(ResManager.loadKDString("与其他人员的证件号码重复,候选人编号:", "OnbrdStartUpProcessService_1", "hr-hom-business"))
                    .append(dynamicObject.getString("candidate.number")).toString();
                resultMap.put(onbrdBill.getLong("id"), Optional.of(tips));
            } else {
                resultMap.put(onbrdBill.getLong("id"), Optional.empty());
                // Registers this bill's key so a later bill in the same batch with the same key
                // clashes with it. With bills A then B sharing a key, A passes and B gets the
                // error that cites A's candidate.
                certificateMap.put(key, onbrdBill);
            }
        }
        LOGGER.info("end validateCertificateIsUnique");
        return resultMap;
    }

    /**
     * 以"证件类型编码:证件号码"作为唯一键
     */
    private String getCerUniqueKey(DynamicObject onbrdBill) {
        // With no certificate type the prefix is empty, so the key becomes ":" followed by the
        // number. Keys look like "typeNumber:certificateNumber".
        DynamicObject certificateType = onbrdBill.getDynamicObject("certificatetype");
        String certificateTypeNumber = HRObjectUtils.isEmpty(certificateType) ? "" : certificateType.getString("number");
        return new StringBuilder(certificateTypeNumber).append(":").append(onbrdBill.getString("certificatenumber")).toString();
    }

    /**
     * 匹配入职活动方案，当前均视为匹配成功
     * @param onbrdBills 入职记录
     * @return Map<Long, Optional < String>> errorMap key:入职记录Id value:错误信息
     */
    @Override
    public Map<Long, Optional<String>> matchOnbrdActivityPlan(DynamicObject[] onbrdBills) {

        // Every bill is mapped to Optional.empty, so this stage never rejects a bill.
        Map<Long, Optional<String>> resultMap = Maps.newHashMapWithExpectedSize(onbrdBills.length);
        for (DynamicObject onbrdBill : onbrdBills) {
            resultMap.put(onbrdBill.getLong("id"), Optional.empty());
        }
        return resultMap;
    }

    /**
     * 获取活动方案流程方案的ID并且将入职记录中的活动方案信息和活动参数健值对信息触发工作流处理
     * @param onbrdBillIds 入职记录Id
     * @return Map<Long, String> errorMap key:入职记录Id value:错误信息
     */
    @Override
    public Map<Long, String> sendOnbrdActivityPlanIdToWorkflow(List<Long> onbrdBillIds) {
        // Holds an error message per failed id. Ids that succeed have no entry.
        Map<Long, String> resultMap = Maps.newHashMapWithExpectedSize(onbrdBillIds.size());
        LOGGER.info(MessageFormat.format("sendOnbrdActivityPlanIdToWorkflow-start onbrdBillIds is {0}", String.valueOf(onbrdBillIds)));
        // Loads the full hom_onbrdinfo records. The same array is later handed to the background
        // person and candidate sync.
        DynamicObject[] onbrdBills = HomCommonRepository.queryDynamicObjectByPks("hom_onbrdinfo", "", onbrdBillIds.toArray(new Object[0]));
        // Set to false only when the transaction body throws, and then the workflow is not
        // triggered. An AtomicBoolean is used, but it is read only after the try block.
        AtomicBoolean flag = new AtomicBoolean(true);
        List<Long> successId = new ArrayList<>(onbrdBillIds.size());
        // TX.required() joins or opens a transaction. markRollback in the catch undoes the writes
        // made by initActivityInfo.
        try (TXHandle txHandle = TX.required()) {
            try {
                Map<Long, DynamicObjectCollection> actSchemeEntryDysMap = new HashMap<>(onbrdBills.length);
                Map<Long, Long> activitySchemeMap = new HashMap<>(onbrdBills.length);
                Map<Long, String> workflowStatusSchemeMap = new HashMap<>(onbrdBills.length);
                // A failure on one bill records an error and continues, so the other bills still
                // get their scheme.
                for (DynamicObject onbrdBill : onbrdBills) {
                    Long bill = onbrdBill.getLong("id");
                    Map<String, Object> activitySchemeFromWorkflow = IHomToHrcsAppService.getInstance().getActivitySchemeFromWorkflow(onbrdBill,
                        "actschemeentry.activity,actschemeentry.paramname,actschemeentry.paramnumber,actschemeentry.paramvalue");
                    boolean success = (boolean)activitySchemeFromWorkflow.get("success");
                    if (!success) {
                        resultMap.put(bill, (String)activitySchemeFromWorkflow.get("errorMsg"));
                        // Failed bills get a MATCH_FAIL status, and that map is passed to
                        // initActivityInfo together with the successful ids.
                        workflowStatusSchemeMap.put(bill, WorkflowSchemeStatusEnum.MATCH_FAIL.getValue());
                        continue;
                    }
                    Object data = activitySchemeFromWorkflow.get("data");
                    DynamicObject activitySchemeObj = null;
                    // Any value that is not a DynamicObject, including null, is treated as no
                    // matching scheme.
                    if (data instanceof DynamicObject) {
                        activitySchemeObj = (DynamicObject)data;
                    }
                    if (activitySchemeObj == null) {
                        resultMap.put(bill, ResManager.loadKDString("未匹配到活动方案", "OnbrdStartUpProcessService_2", "hr-hom-business"));
                        workflowStatusSchemeMap.put(bill, WorkflowSchemeStatusEnum.MATCH_FAIL.getValue());
                        continue;
                    }
                    DynamicObjectCollection actSchemeEntryDys = activitySchemeObj.getDynamicObjectCollection("actschemeentry");
                    // Stores the scheme's entry rows and the scheme id per bill id.
                    // initActivityInfo uses both for the ids in successId.
                    actSchemeEntryDysMap.put(onbrdBill.getLong("id"), actSchemeEntryDys);
                    long activityScheme = activitySchemeObj.getLong("id");
                    activitySchemeMap.put(onbrdBill.getLong("id"), activityScheme);
                    successId.add(bill);
                }
                // Skipped when no bill got a scheme, even if some bills have MATCH_FAIL statuses
                // recorded.
                if (!CollectionUtils.isEmpty(successId)) {
                    IHomToHrcsAppService.getInstance().initActivityInfo(successId, activitySchemeMap, actSchemeEntryDysMap, workflowStatusSchemeMap);
                }
            } catch (Exception exp) {
                // Any exception fails the whole batch. The write is rolled back and every
                // requested id gets the exception message, replacing the per-bill errors recorded
                // earlier.
                flag.set(false);
                txHandle.markRollback();
                LOGGER.error(MessageFormat.format("sendOnbrdActivityPlanIdToWorkflow-exp is {0}", exp));
                // Falls back to toString() when the exception has no message, so the stored error
                // is never empty.
                String errorMsg = HRStringUtils.isEmpty(exp.getMessage()) ? exp.toString() : exp.getMessage();
                for (Long onbrdBillId : onbrdBillIds) {
                    resultMap.put(onbrdBillId, errorMsg);
                }
            }
        }
        LOGGER.info(MessageFormat.format("End sendOnbrdActivityPlanIdToWorkflow-start onbrdBillIds is {0}", String.valueOf(onbrdBillIds)));
        // The workflow is triggered only after the transaction block has closed without an
        // exception, and only for the ids in successId.
        if (flag.get()) {
            // RequestContext.get() is handed to the pool so the task runs under the caller's
            // request context. Failures inside the task do not reach resultMap.
            threadPool.execute(() -> {
                LOGGER.info(MessageFormat.format("tryTriggerProcess-start fitIds is {0}", String.valueOf(successId)));
                for (Long onbrdBillId : successId) {
                    // 触发工作流
                    WorkflowServiceHelper.tryTriggerProcess(String.valueOf(onbrdBillId), "submit", "hom_onbrdinfo", new HashMap<>(1));
                }
                LOGGER.info(MessageFormat.format("tryTriggerProcess-end fitIds is {0}", String.valueOf(successId)));
            }, RequestContext.get());
        }

        // 同步人员、同步候选人信息
        threadPool.execute(() -> {
            LOGGER.info("sendOnbrdActivityPlanIdToWorkflow Start to syncCandidateInfo");
            for (DynamicObject dynamicObject : onbrdBills) {
                IHomToHcfAppService.getInstance().syncPersonInfo(dynamicObject);
                IHomToHcfAppService.getInstance().syncCandidateInfo(dynamicObject);
            }
            LOGGER.info("sendOnbrdActivityPlanIdToWorkflow syncCandidateInfo success");
        }, RequestContext.get());
        return resultMap;
    }

    /**
     * Runs the start-up checks and returns the bills that may start, appending each rejected bill
     * with its message to the caller's errorBillList. A bill is rejected when validateData gives
     * it an error, when the activity-plan match fails, or when its enrollstatus is no longer the
     * wait-start value. Ids map to bills with the last duplicate kept. Every bill reaches a list,
     * because validateData always yields an entry per id through the certificate check.
     */
    @Override
    public List<DynamicObject> validateStartUpData(DynamicObject[] onbrdBills, List<Tuple<DynamicObject, String>> errorBillList) {
        List<DynamicObject> successBillList = new ArrayList<>(onbrdBills.length);
        Map<Long, DynamicObject> onbrdBillMap = Stream.of(onbrdBills)
            .collect(Collectors.toMap(onbrdBill -> onbrdBill.getLong("id"), onbrdBill -> onbrdBill, (oldValue, newValue) -> newValue));
        // A fresh instance is used; this class holds no instance state, so it behaves like this.
        IOnbrdStartUpProcessService onbrdStartUpProcessService = new OnbrdStartUpProcessService();
        // 调用入职启动流程服务的validateData方法
        Map<Long, Optional<String>> validateDataResult = onbrdStartUpProcessService.validateData(onbrdBills);
        List<DynamicObject> valiDataPassedList = new ArrayList<>(onbrdBills.length);
        // Splits on the merged Optional: a present message rejects the bill, an empty one passes
        // it to the next stage.
        validateDataResult.forEach((key, value) -> {
            DynamicObject onbrdBill = onbrdBillMap.get(key);
            if (value.isPresent()) {
                errorBillList.add(Tuple.create(onbrdBill, value.get()));
            } else {
                valiDataPassedList.add(onbrdBill);
            }
        });

        // 调用入职启动流程服务的 matchOnbrdActivityPlan 方法
        Map<Long, Optional<String>> matchActivityPlanResult =
            onbrdStartUpProcessService.matchOnbrdActivityPlan(valiDataPassedList.toArray(new DynamicObject[valiDataPassedList.size()]));

        // 处理 matchActivityPlanResult
        matchActivityPlanResult.entrySet().stream().forEach(entry -> {
            // Looked up in the id map built from the original array, so the bill checked here is
            // the caller's object.
            DynamicObject onbrdBill = onbrdBillMap.get(entry.getKey());
            String enrollStatus = onbrdBill.getString("enrollstatus");
            // 验证状态，是否待启动
            if (!HRStringUtils.equals(OnbrdStatusEnum.WAIT_START.getValue(), enrollStatus)) {
                errorBillList.add(Tuple.create(onbrdBill, ResManager.loadKDString("流程状态已发生变更，不能重复执行操作；", "OnbrdStartUpAppServiceImpl_14", "hr-hom-business")));
            } else if (entry.getValue().isPresent()) {
                errorBillList.add(Tuple.create(onbrdBill, entry.getValue().get()));
            } else {
                successBillList.add(onbrdBill);
            }
        });
        return successBillList;
    }
}
