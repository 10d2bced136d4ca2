/*
 * Validates onboarding bills before the "confirm onboarding" and "confirm check-in" operations,
 * returning localized messages per bill id. The checks cover required fields, audit and save
 * status, the effect date against today and the valid-until date, an ended process, and disabled
 * position/standard position/job/department references. Batch checks delegated to the common app
 * service, the common validator, the entry-date service and the staff-use service are merged into
 * the same per-id results. reCheck also applies a license count check and builds, for each bill, a
 * feedback map whose "isSuccess" and "failReason" are overwritten by each failing step in turn.
 */
package kd.hr.hom.business.application.impl.rule;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdConfirmAppService;
import kd.hr.hom.business.application.onbrd.IValidEntryDateService;
import kd.hr.hom.business.application.rule.IOnbrdCommonValidator;
import kd.hr.hom.business.application.rule.IOnbrdConfirmValidatorService;
import kd.hr.hom.business.application.staff.IStaffUseService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.entity.HomCommonWrapper;
import kd.hr.hom.common.enums.ProcessStatusEnum;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.sdk.hr.hom.business.onbrd.IConfirmOnbrdService;

import org.apache.commons.lang3.time.DateUtils;

/**
 * description: 入职办理－确认入职/报到失败 单据后台公共业务校验
 *
 */
public class OnbrdConfirmValidatorService implements IOnbrdConfirmValidatorService {

    /**
     * Used only by the license count checks, to log the verification result map as JSON.
     */
    private final Log logger =  LogFactory.getLog(OnbrdConfirmValidatorService.class);

    /**
     * 必填字段的实体编码与显示名称
     */
    @Override
    public Map<String,String> getRequiredFieldNameMap() {
        // Public variant with fixed localized labels; the private overload below prefers the
        // entity's own display names, so the two can give different labels for the same key.
        Map<String,String> checkIfEmptyFieldMap = new HashMap<>();
        checkIfEmptyFieldMap.put("effectdate", ResManager.loadKDString("入职日期", "OnbrdConfirmValidatorService_1", "hr-hom-business", new Object[0]));
        checkIfEmptyFieldMap.put("employeeno", ResManager.loadKDString("工号", "OnbrdConfirmValidatorService_2", "hr-hom-business", new Object[0]));
        checkIfEmptyFieldMap.put("name", ResManager.loadKDString("姓名", "OnbrdConfirmValidatorService_3", "hr-hom-business", new Object[0]));
        checkIfEmptyFieldMap.put("candidate", ResManager.loadKDString("关联的候选人", "OnbrdConfirmValidatorService_4", "hr-hom-business", new Object[0]));
        checkIfEmptyFieldMap.put("certificatenumber", ResManager.loadKDString("证件号码", "OnbrdConfirmValidatorService_5", "hr-hom-business", new Object[0]));

        return checkIfEmptyFieldMap;
    }

    /**
     * Builds the select list used by getOnbrdBillForCheckValid: id, candidate, effectdate, the
     * four reference fields that checkIfInvalid reads, and enrollstatus.
     */
    private static StringBuilder getSelectPropsForValidate() {
        StringBuilder selectProperties = new StringBuilder()
                .append("id");
        selectProperties.append(',').append("candidate");
        selectProperties.append(',').append("effectdate");
        selectProperties.append(',').append("aadminorg");
        selectProperties.append(',').append("ajob");
        selectProperties.append(',').append("aposition");
        selectProperties.append(',').append("stdposition");
        selectProperties.append(',').append("enrollstatus");
        return selectProperties;
    }

    @Override
    public DynamicObject[] getOnbrdBillForCheckValid(Collection<Long> onbrdBillIds) {
        // An "in" filter over the given ids; the returned bills carry only the properties from
        // getSelectPropsForValidate.
        QFilter qFilter = new QFilter("id", "in", onbrdBillIds);
        String propertiesSelected = getSelectPropsForValidate().toString();
        return IOnbrdBillDomainService.getInstance().findOnbrdBills(propertiesSelected, new QFilter[]{qFilter});
    }

    /**
     * description: 确认入职时，将确认入职页面录入的信息拷贝至入职单对应的业务数据中
     * @param confirmPageInfo  确认入职页面录入的信息集合
     * @param targetOnbrdBillInfo 入职单数据
     */
    @Override
    public void takeConfirmPageInfoToTargetObject(DynamicObject confirmPageInfo, DynamicObject targetOnbrdBillInfo) {
        // Only the effect date is copied from the confirm page; no other field of the page reaches
        // the bill here.
        targetOnbrdBillInfo.set("effectdate", confirmPageInfo.get("effectdate"));
    }

    /**
     * Returns a message for a null date or a date after today, and null otherwise. Both dates are
     * truncated to the day, so a date later today passes, while any time tomorrow counts as later
     * than now and fails.
     */
    private static String checkEffectDateIfLaterThanNow(Date effectDate){
        Date currentDate = HRDateTimeUtils.truncateDate(new Date());
        if(Objects.isNull(effectDate)) {
            return ResManager.loadKDString("入职日期为空，不能执行确认入职操作。","OnbrdConfirmValidatorService_16","hr-hom-business",new Object[]{});
        }
        if(HRDateTimeUtils.dayAfter(HRDateTimeUtils.truncateDate(effectDate), currentDate)){
            return ResManager.loadKDString("还未到达约定的入职日期，不可确认入职。","OnbrdConfirmValidatorService_17","hr-hom-business",new Object[]{});

        }
        return null;
    }

    @Override
    public boolean checkIfInvalidWithField(DynamicObject onbrdBillInfo,String fieldName){
        // A reference counts as invalid only when it is set and its "enable" value is not "1"; an
        // empty reference is treated as valid, so emptiness must be checked elsewhere.
        DynamicObject dynamicObject = onbrdBillInfo.getDynamicObject(fieldName);
        if(!HRObjectUtils.isEmpty(dynamicObject) && !HRStringUtils.equals("1",dynamicObject.getString("enable"))){
            return true;
        }
        return false;
    }

    /**
     * Returns the display names of invalid reference fields, separated by "/" in the builder's
     * insertion order; for example, a disabled position and department give "岗位/部门". Returns an
     * empty string when all four are valid.
     */
    public String checkIfInvalid(DynamicObject onbrdBillInfo){
        StringBuilder invalidMesage = new StringBuilder();
        int invalidCount = 0;
        Map<String, String> fieldDisplayNameMap = ImmutableMap.<String, String>builder()
                .put("aposition", ResManager.loadKDString("岗位", "OnbrdConfirmValidatorService_24", "hr-hom-business", new Object[0]))
                .put("stdposition", ResManager.loadKDString("标准岗位", "OnbrdConfirmValidatorService_25", "hr-hom-business", new Object[0]))
                .put("ajob", ResManager.loadKDString("职位", "OnbrdConfirmValidatorService_12", "hr-hom-business", new Object[0]))
                .put("aadminorg", ResManager.loadKDString("部门", "OnbrdConfirmValidatorService_13", "hr-hom-business", new Object[0]))
                .build();
        for (Map.Entry<String, String> entry: fieldDisplayNameMap.entrySet()) {
            if (checkIfInvalidWithField(onbrdBillInfo, entry.getKey())) {
                // The separator goes before every name except the first, so the text never starts
                // or ends with "/".
                if (invalidCount > 0) {
                    invalidMesage.append("/");
                }
                invalidMesage.append(entry.getValue());
                invalidCount++;
            }
        }
        return invalidMesage.toString();
    }

    /**
     * description: 确认入职后，对单据是否一致性校验，存在主数据失效的情况
     * @param onbrdBillSimpleInfo 需要校验的入职单业务数据
     * @return 校验提示信息
     */
    @Override
    public String checkOnbrdBillInfo(DynamicObject onbrdBillSimpleInfo) {
        // A null effect date returns at once; otherwise the result depends on whether the date is
        // today, in the future or in the past.
        Date effectDate = onbrdBillSimpleInfo.getDate("effectdate");
        if (effectDate == null){
            return ResManager.loadKDString("请选择入职日期","OnbrdConfirmValidatorService_6","hr-hom-business",new Object[0]);
        } else {
            Date currentDate = new Date();
            StringBuilder checkTips = new StringBuilder();
            String invalidMesage = checkIfInvalid(onbrdBillSimpleInfo);
            // Same calendar day: the text is non-empty only when some reference is invalid, so an
            // empty result means the bill passes.
            if (DateUtils.isSameDay(effectDate,currentDate)) {
                if (HRStringUtils.isNotEmpty(invalidMesage)) {
                    checkTips.append(invalidMesage).append(ResManager.loadKDString("已失效，请及时修改", "OnbrdConfirmValidatorService_7", "hr-hom-business", new Object[0]));
                }
            } else if (HRDateTimeUtils.dayAfter(effectDate, currentDate)){
                checkTips.append(ResManager.loadKDString("还未到达约定的入职日期，不可确认入职。","OnbrdConfirmValidatorService_17","hr-hom-business",new Object[0]));
            } else {
                // Past date: a "please confirm again" warning is always returned, with the invalid
                // reference names inserted when there are any.
                if (HRStringUtils.isNotEmpty(invalidMesage)) {
                    checkTips.append(ResManager.loadKDString("入职日期小于当前日期，","OnbrdConfirmValidatorService_9","hr-hom-business",new Object[0]))
                            .append(invalidMesage)
                            .append(ResManager.loadKDString("已失效，请再次确认！","OnbrdConfirmValidatorService_10","hr-hom-business",new Object[0]));
                } else {
                    checkTips.append(ResManager.loadKDString("入职日期小于当前日期，请再次确认！","OnbrdConfirmValidatorService_11","hr-hom-business",new Object[0]));
                }
            }
            return checkTips.toString();
        }
    }

    @Override
    public Map<Long,String> checkEnableForDoComfirm(DynamicObject[] onbrdBillDetailInfos,String operateKey){
        // Every bill gets an entry keyed by its id; an empty string means no problem was found in
        // this loop.
        Map<Long, String> checkResultMap = Maps.newHashMapWithExpectedSize(onbrdBillDetailInfos.length);
        for(DynamicObject onbrdBillDetailInfo : onbrdBillDetailInfos){
            Long onbrdId = onbrdBillDetailInfo.getLong("id");
            List<String> errorMsgs = new ArrayList<>();
            List<String> emptyFieldNames = new ArrayList<>();
            // 必填字段检查，只记录第一个为空的字段
            Map<String, String> checkIfEmptyFieldMap = getRequiredFieldNameMap(onbrdBillDetailInfo);
            // Iterates a HashMap, so the "first" empty field found follows hash order, not the
            // order in which the fields were added.
            for (Map.Entry<String, String> entry: checkIfEmptyFieldMap.entrySet()) {
                Object object = onbrdBillDetailInfo.get(entry.getKey());
                if (HRObjectUtils.isEmpty(object)) {
                    emptyFieldNames.add(entry.getValue());
                    break;
                }
            }
            if (!emptyFieldNames.isEmpty()) {
                // Always uses the desktop wording (isMobile false).
                errorMsgs.add(emptyFiledCheck(emptyFieldNames, operateKey, false,onbrdBillDetailInfo));
            }

            // A bill that is not audit-passed is either still saving, which is reported as
            // "processing", or awaiting approval, where the wording depends on whether operateKey
            // is the check-in button.
            if(!IOnbrdBillDomainService.getInstance().isAuditPass(onbrdBillDetailInfo)) {
                if (IOnbrdBillDomainService.getInstance().isSaveStatus(onbrdBillDetailInfo)) {
                    errorMsgs.add(ResManager.loadKDString("数据处理中，请暂缓操作", "OnbrdConfirmValidatorService_29", "hr-hom-business", new Object[0]));
                } else if ("btn_confirmcheckin".equals(operateKey)) {
                    errorMsgs.add(ResManager.loadKDString("该候选人未完成审批，确认报到失败", "OnbrdConfirmValidatorService_26", "hr-hom-business", new Object[0]));
                } else{
                    errorMsgs.add(ResManager.loadKDString("该候选人未完成审批，确认入职失败", "OnbrdConfirmValidatorService_27", "hr-hom-business", new Object[0]));
                }
            }
            Date effectDate = onbrdBillDetailInfo.getDate("effectdate");
            // Reuses the day-level check, which also reports a null effect date.
            String effectDateCheckResult = checkEffectDateIfLaterThanNow(effectDate);
            if (HRStringUtils.isNotEmpty(effectDateCheckResult)) {
                errorMsgs.add(effectDateCheckResult);
            }

            String processStatus = onbrdBillDetailInfo.getString("processstatus");
            // An ended process blocks both operations; only the message differs by operateKey.
            if(HRStringUtils.equals(ProcessStatusEnum.END_PROCESS.getValue(), processStatus)) {
                if ("btn_confirmcheckin".equals(operateKey)) {
                    errorMsgs.add(ResManager.loadKDString("入职流程已结束，不能执行确认报到操作。", "OnbrdConfirmValidatorService_23", "hr-hom-business", new Object[0]));
                } else {
                    errorMsgs.add(ResManager.loadKDString("入职流程已结束，不能执行确认入职操作。", "OnbrdConfirmValidatorService_22", "hr-hom-business", new Object[0]));
                }
            }

            // Messages are joined with the platform line separator; an empty list gives "", not
            // null.
            checkResultMap.put(onbrdId, String.join(System.lineSeparator(), errorMsgs));
        }
        // The org/effect-date check runs once for the whole array after the loop. A non-empty
        // message is appended on a new line to the bill's existing text, or becomes the text when
        // that is empty.
        Map<Long, String> validateEffectDateMap = IOnbrdCommonAppService.getInstance().validateEffectDateWithOrgField(onbrdBillDetailInfos);
        validateEffectDateMap.forEach((onboardId, errMsg) -> {
            if (HRStringUtils.isNotEmpty(errMsg)) {
                String otherMsg = checkResultMap.get(onboardId);
                checkResultMap.put(onboardId,
                        HRStringUtils.isEmpty(otherMsg) ? errMsg : otherMsg + System.lineSeparator() + errMsg);
            }
        });
        return checkResultMap;
    }

    /**
     * Labels come from the entity's metadata display name when the entity has the property,
     * otherwise from the fallback string. emptyFiledCheck rebuilds this map for the same bill to
     * recognize labels, so both must come from this method.
     */
    private Map<String, String> getRequiredFieldNameMap( DynamicObject onbrdBillDetailInfo){
        Map<String,String> checkIfEmptyFieldMap = new HashMap<>();
        getFieldName(onbrdBillDetailInfo,checkIfEmptyFieldMap,"effectdate",ResManager.loadKDString("入职日期", "OnbrdConfirmValidatorService_1", "hr-hom-business", new Object[0]));
        getFieldName(onbrdBillDetailInfo,checkIfEmptyFieldMap,"employeeno",ResManager.loadKDString("工号", "OnbrdConfirmValidatorService_2", "hr-hom-business", new Object[0]));
        getFieldName(onbrdBillDetailInfo,checkIfEmptyFieldMap,"name",ResManager.loadKDString("姓名", "OnbrdConfirmValidatorService_3", "hr-hom-business", new Object[0]));
        getFieldName(onbrdBillDetailInfo,checkIfEmptyFieldMap,"candidate",ResManager.loadKDString("关联的候选人", "OnbrdConfirmValidatorService_4", "hr-hom-business", new Object[0]));
        getFieldName(onbrdBillDetailInfo,checkIfEmptyFieldMap,"certificatenumber",ResManager.loadKDString("证件号码", "OnbrdConfirmValidatorService_5", "hr-hom-business", new Object[0]));
        return checkIfEmptyFieldMap;
    }

    private void getFieldName(DynamicObject onbrdBillDetailInfo, Map<String, String> checkIfEmptyFieldMap, String key, String loadKDString) {
        String displayName;
        // The containsKey check keeps entity types that lack a property from failing the lookup;
        // they get the fallback label instead.
        if(onbrdBillDetailInfo.getDataEntityType().getProperties().containsKey(key)){
            displayName = onbrdBillDetailInfo.getDataEntityType().getProperties().get(key).getDisplayName().getLocaleValue();
        }else{
            displayName = loadKDString;
        }
        checkIfEmptyFieldMap.put(key,displayName);
    }

    /**
     * @description: 生成必填字段为空时的提示信息
     * @param emptyFileds 校验不通过字段名称
     * @param operateKey 确认入职,确认报到,入职校验,离职校验
     * @param isMobile 是否为移动端提示语,移动端与桌面端细微差别
     * @param onbrdBillDetailInfo 入职单数据
     * @return: string
     **/
    private String emptyFiledCheck(List<String> emptyFileds, String operateKey, boolean isMobile,DynamicObject onbrdBillDetailInfo){
        // Builds one message for the given empty-field labels. The template takes the joined field
        // names as %1$s and a hint on where to enter them as %2$s.
        String result = "";
        String kdString = ResManager.loadKDString("待入职人员的 %1$s 不能为空 , %2$s", "OnbrdConfirmValidatorService_14", "hr-hom-business", new Object[0]);
        String entryInfoHint = ResManager.loadKDString("请前往入职人员信息录入", "OnbrdConfirmValidatorService_30", "hr-hom-business", new Object[0]);
        String hint2 = ResManager.loadKDString("请在入职办理单详情页录入", "OnbrdConfirmValidatorService_31", "hr-hom-business", new Object[0]);
        String hint3 = ResManager.loadKDString("请在入职办理单详情页录入", "OnbrdConfirmValidatorService_31", "hr-hom-business", new Object[0]);
        String hint4 = ResManager.loadKDString("请在入职办理单详情页录入", "OnbrdConfirmValidatorService_31", "hr-hom-business", new Object[0]);
        Map<String, String> nameMap = getRequiredFieldNameMap(onbrdBillDetailInfo);
        // For any operation other than check-in, a certificate number label gets the "go to
        // personnel info entry" hint and an employee number label gets the detail-page hint, each
        // on its own line. All remaining labels are merged into one further line, joined with "、",
        // and the lines are joined with "\n".
        if(!"btn_confirmcheckin".equals(operateKey)){
            ArrayList<String> list = new ArrayList<>();
            ArrayList<String> emptyList = new ArrayList<>();
            emptyFileds.forEach(emptyFiled -> {
                // Labels are matched by text against the nameMap values, so a label that did not
                // come from getRequiredFieldNameMap for this bill falls into the merged line.
                if(emptyFiled.equals(nameMap.get("certificatenumber"))){
                    list.add(String.format(kdString, emptyFiled, entryInfoHint));
                }else if(emptyFiled.equals(nameMap.get("employeeno"))){
                    list.add(String.format(kdString, emptyFiled, hint2));
                }else{
                    emptyList.add(emptyFiled);
                }
            });
            if(emptyList.size()!=0){
                list.add(String.format(kdString, String.join("、", emptyList),hint3));
            }
            result = String.join("\n", list);

        } else {
            // For check-in, all labels go into a single message: the mobile wording says the item
            // has not been generated yet, and the desktop wording uses the detail-page hint.
            if(isMobile){
                result = String.format(ResManager.loadKDString("您的%s暂未生成，请联系入职服务人员处理", "OnbrdConfirmValidatorService_19", "hr-hom-business", new Object[0]),
                        String.join("、", emptyFileds));
            } else {
                result = String.format(kdString, String.join("、", emptyFileds),hint4);
            }
        }
        return result;
    }


    @Override
    public Boolean checkInvalidForDoComfirm(DynamicObject onbrdBillDetailInfo,Map<String,Object> resultMap){
        // Mutates resultMap: any existing "warnMessage" is kept and the invalid-data text is
        // appended to it. For example, an existing "A" plus an invalid department gives
        // "A存在失效信息:部门". Returns TRUE only when something was invalid.
        String invalidMsg = checkIfInvalid(onbrdBillDetailInfo);
        if(HRStringUtils.isNotEmpty(invalidMsg)){
            StringBuilder allFailReason = new StringBuilder();
            Object failReason = resultMap.get("warnMessage");
            if (Objects.nonNull(failReason)) {
                allFailReason.append(failReason);
            }
            allFailReason.append(
                    ResManager.loadKDString("存在失效信息", "OnbrdConfirmValidatorService_18", "hr-hom-business", new Object[0]))
                    .append(':').append(invalidMsg);
            resultMap.put("warnMessage", allFailReason.toString());
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 校验入职单是否满足入职条件
     * @param onbrdBillInfo 入职单数据
     * @return 校验不通过时的提示信息
     */
    @Override
    public Optional<String> checkIfIsEligibleOnboard(DynamicObject onbrdBillInfo, String operateKey) {
        // Delegates to the array version with a one-element array and picks this bill's result by
        // id.
        Long onbrdBillId = onbrdBillInfo.getLong("id");
        return checkIfIsEligibleOnboard(new DynamicObject[]{onbrdBillInfo}, operateKey).get(onbrdBillId);
    }

    @Override
    public Map<Long,Optional<String>> checkIfIsEligibleOnboard(DynamicObject[] onbrdBillInfos, String operateKey) {
        Map<Long, Optional<String>> checkResult = Maps.newHashMapWithExpectedSize(onbrdBillInfos.length);
        // Results are layered: the base check first, then duplicate-person results, then the
        // wrapper validators, and finally staff use. Each later layer replaces the earlier entry
        // for the same id.
        Map<Long, String> checkPersonIfExist = IOnbrdCommonAppService.getInstance().checkPersonIfExisted(onbrdBillInfos);
        Map<Long, Optional<String>> checkResultMap = baseCheckIfIsEligible(onbrdBillInfos, operateKey, false);
        for(DynamicObject onbrdBillInfo:onbrdBillInfos){
            Long onbrdBillId = onbrdBillInfo.getLong("id");
            // 检查人员是否存在
            if (checkPersonIfExist != null && StringUtils.isNotEmpty(checkPersonIfExist.getOrDefault(onbrdBillId,""))) {
                checkResult.put(onbrdBillId, Optional.of(String.format(Locale.ROOT, ResManager.loadKDString("当前操作数据的%s与在职员工存在信息重复,请仔细核对",
                        "OnbrdConfirmAppServiceImpl_4", "hr-hom-business", new Object[0]),
                        checkPersonIfExist.get(onbrdBillId))));
            } else {
                // 不存在，则采用基础校验结果
                checkResult.put(onbrdBillId, checkResultMap.get(onbrdBillId));
            }
        }
        // 号码及入职日期相关校验
        AtomicInteger num = new AtomicInteger();
        // Each wrapper holds the bill twice along with a running row index from the AtomicInteger;
        // the validators record their errors in each wrapper's message queue.
        List<HomCommonWrapper> rowDataWrapperList = Arrays.stream(onbrdBillInfos).map(entity ->
                new HomCommonWrapper(entity, entity, num.getAndIncrement(), this, null)).collect(Collectors.toList());
        IOnbrdCommonValidator onbrdCommonValidator = IOnbrdCommonValidator.getInstance();
        // Runs the number check, the virtual-org check and the entry-date-versus-quit-date check,
        // in that order, over the same wrappers.
        onbrdCommonValidator.validNumber(rowDataWrapperList);
        // 虚拟组织校验
        onbrdCommonValidator.validateVirtuallyOrg(rowDataWrapperList);
        IValidEntryDateService.getInstance().validEntryDateOfQuitDateByMultiEntity(rowDataWrapperList);
        // 获取校验结果
        Map<Long, Queue<String>> msg = rowDataWrapperList.stream().filter(rowData -> rowData.getErrorMsgNum() > 0).collect(Collectors.toMap(
                rowData -> rowData.getBizData().getLong("id"), HomCommonWrapper::getErrorMsgs));
        for (Map.Entry<Long,Queue<String>> longQueueEntry:msg.entrySet()) {
            // 校验不通过时以第一条错误信息覆盖之前的结果
            checkResult.put(longQueueEntry.getKey(), Optional.ofNullable(longQueueEntry.getValue().peek()));
        }
        Set<Long> onbrdBillIds = Stream.of(onbrdBillInfos).map(onbrdBill -> onbrdBill.getLong("id")).collect(Collectors.toSet());
        // 员编占用调用
        checkResult.putAll(IStaffUseService.getInstance().validateStaffUse(onbrdBillIds, "UPDATE"));
        return checkResult;
    }

    @Override
    public Map<Long,Optional<String>> baseCheckIfIsEligible(DynamicObject[] onbrdBillInfos, String operateKey, boolean isMobile) {
        // Unlike checkEnableForDoComfirm, every empty required field is collected and all messages
        // are joined.
        Map<Long, Optional<String>> checkResult = Maps.newHashMapWithExpectedSize(onbrdBillInfos.length);
        // Both batch services are called once for the whole array before the per-bill loop, and
        // their results are looked up by id.
        Map<Long, Optional<String>> validateMustInput = IOnbrdCommonAppService.getInstance().confirmOnBrdValidateMustInputField(onbrdBillInfos);
        Map<Long, String> validateEffectDateMap = IOnbrdCommonAppService.getInstance().validateEffectDateWithOrgField(onbrdBillInfos);
        for(DynamicObject onbrdBillInfo:onbrdBillInfos){
            Long onbrdBillId = onbrdBillInfo.getLong("id");
            List<String> errMsglist = new ArrayList<>();
            // 必填字段检查
            List<String> emptyFieldNames = new ArrayList<>();
            Map<String, String> checkIfEmptyFieldMap = getRequiredFieldNameMap(onbrdBillInfo);
            for (Map.Entry<String, String> entry: checkIfEmptyFieldMap.entrySet()) {
                Object object = onbrdBillInfo.get(entry.getKey());
                if (HRObjectUtils.isEmpty(object)) {
                    emptyFieldNames.add(entry.getValue());
                }
            }
            // The flag defaults to true, so the standard empty-field message is used unless a
            // plugin's tpiInfo runs and returns false. The plugin receives the same lists, so it
            // can add its own messages or change emptyFieldNames before they are checked below.
            AtomicBoolean flag = new AtomicBoolean(true);
            HRPluginProxy<IConfirmOnbrdService> hrPluginProxy = HRPlugInProxyFactory.create(null, IConfirmOnbrdService.class,
                    IConfirmOnbrdService.class.getName(), null);
            hrPluginProxy.callReplace(hrPlugin -> {
                flag.set(hrPlugin.tpiInfo(errMsglist,emptyFieldNames,operateKey,isMobile,onbrdBillInfo));
                return null;
            });
            // Checked after the plugin call, so a plugin that empties emptyFieldNames also
            // suppresses the standard message.
            if(!emptyFieldNames.isEmpty()){
                if(flag.get()){
                    errMsglist.add(emptyFiledCheck(emptyFieldNames, operateKey, isMobile,onbrdBillInfo));
                }
            }
            // 入职操作必填项校验
            if (validateMustInput.containsKey(onbrdBillId)) {
                Optional<String> validateMustInputOptional = validateMustInput.get(onbrdBillId);
                // The must-input service may map a bill to an empty Optional; only a present
                // message is added.
                validateMustInputOptional.ifPresent(errMsglist::add);
            }
            // 只有审核通过的数据允许确认入职
            if(!IOnbrdBillDomainService.getInstance().isAuditPass(onbrdBillInfo)){
                if (IOnbrdBillDomainService.getInstance().isSaveStatus(onbrdBillInfo)) {
                    errMsglist.add(ResManager.loadKDString("数据处理中，请暂缓操作", "OnbrdConfirmValidatorService_29", "hr-hom-business", new Object[0]));
                }else if("btn_confirmcheckin".equals(operateKey)){
                    errMsglist.add(ResManager.loadKDString("该候选人未完成审批，确认报到失败", "OnbrdConfirmValidatorService_26", "hr-hom-business", new Object[0]));
                }else{
                    errMsglist.add(ResManager.loadKDString("该候选人未完成审批，确认入职失败", "OnbrdConfirmValidatorService_27", "hr-hom-business", new Object[0]));
                }
            }

            Date effectDate = onbrdBillInfo.getDate("effectdate");
            Date currentDate = HRDateTimeUtils.truncateDate(new Date());
            // 是否大于当前日期
            if(effectDate != null && HRDateTimeUtils.dayAfter(HRDateTimeUtils.truncateDate(effectDate), currentDate)){
                // 入职日期大于当前日期,不可确认入职
                errMsglist.add(ResManager.loadKDString("还未到达约定的入职日期，不可确认入职。", "OnbrdConfirmValidatorService_20", "hr-hom-business", new Object[0]));
            }
            // The bill fails when the effect date is after the valid-until date; the message shows
            // valid-until formatted as yyyy-MM-dd. Either date being null skips this check.
            Date validunitl = onbrdBillInfo.getDate("validuntil");
            if (Objects.nonNull(effectDate) && Objects.nonNull(validunitl) && HRDateTimeUtils.dayAfter(effectDate, validunitl)) {
                String format = HRDateTimeUtils.format(validunitl, "yyyy-MM-dd");
                errMsglist.add(String.format(ResManager.loadKDString("入职有效期为%s，入职日期需在有效期内", "ReservationOnbrdPlugin_3", "hr-hom-formplugin", new Object[0])
                        , format));
            }

            // 入职日期与组织字段的校验结果
            String validateResultEffectDate = validateEffectDateMap.get(onbrdBillId);
            // Adds the org/effect-date message computed for the whole batch before the loop.
            if (HRStringUtils.isNotEmpty(validateResultEffectDate)) {
                errMsglist.add(validateResultEffectDate);
            }

            String processStatus = onbrdBillInfo.getString("processstatus");
            // An ended process blocks both operations, with the message chosen by operateKey.
            if(HRStringUtils.equals(ProcessStatusEnum.END_PROCESS.getValue(), processStatus)) {
                if ("btn_confirmcheckin".equals(operateKey)) {
                    errMsglist.add(ResManager.loadKDString("入职流程已结束，不能执行确认报到操作。", "OnbrdConfirmValidatorService_23", "hr-hom-business", new Object[0]));
                } else {
                    errMsglist.add(ResManager.loadKDString("入职流程已结束，不能执行确认入职操作。", "OnbrdConfirmValidatorService_22", "hr-hom-business", new Object[0]));
                }
            }
            // Invalid references are reported as "names" plus a "please adjust" suffix, for
            // example "部门已失效，请调整。".
            String invalidResult = checkIfInvalid(onbrdBillInfo);
            if(HRStringUtils.isNotEmpty(invalidResult)) {
                String suffix = ResManager.loadKDString("已失效，请调整。", "OnbrdConfirmValidatorService_28", "hr-hom-business", new Object[0]);
                errMsglist.add(invalidResult+suffix);
            }
            // Messages are joined with "\n"; a bill with no messages maps to Optional.empty().
            checkResult.put(onbrdBillId,errMsglist.isEmpty() ? Optional.empty() : Optional.of(String.join("\n", errMsglist)));
        }
       return checkResult;
    }
    @Override
    public Optional<String> baseCheckIfIsEligible(DynamicObject onbrdBillInfo, String operateKey, boolean isMobile) {
        // Single-bill form: wraps the bill in an array and returns its entry by id.
        Map<Long, Optional<String>> checkResultMap = baseCheckIfIsEligible(new DynamicObject[]{onbrdBillInfo}, operateKey, isMobile);
        return checkResultMap.get(onbrdBillInfo.getLong("id"));
    }

    @Override
    public boolean checkCertCountForOnbrdConfirm(IFormView formView, int count, String operateKey) {
        // Asks the license helper whether count more records of the person-list entity may be
        // processed; the result map supplies "infoType", "showMessage" and "message".
        Map<String, String> verifyResult = HRCertCommonHelper.verifyCertCount("1WXB5G9/BL46", "hom_onbrdpersonlist", count);
        logger.info("HRCertCommonHelper.verifyCertCount: {}", JSONObject.toJSON(verifyResult));
        String verifyCertInfoType = verifyResult.get("infoType");
        // Boolean.parseBoolean returns false for a missing or non-"true" value, so no notification
        // is shown in that case.
        boolean ifShowMessage = Boolean.parseBoolean(verifyResult.get("showMessage"));
        boolean isForbidden = HRStringUtils.equals(HRCertPromptInfoTypeEnum.FORBIDDEN.getName(), verifyCertInfoType);
        if (ifShowMessage) {
            String verifyCertMessage = verifyResult.get("message");
            if (isForbidden){
                formView.showErrorNotification(verifyCertMessage);
            }
            else {
                formView.showTipNotification(verifyCertMessage);
            }
        }
        // Only the FORBIDDEN info type blocks the operation; any other type, even with a tip
        // shown, returns true.
        return !isForbidden;
    }

    @Override
    public boolean checkCertCountForConfirmNoTips(int count, String operateKey) {
        // Same license check as above but without any UI; returns false only for FORBIDDEN.
        Map<String, String> verifyResult = HRCertCommonHelper.verifyCertCount("1WXB5G9/BL46", "hom_onbrdpersonlist", count);
        logger.info("HRCertCommonHelper.verifyCertCount: {}", JSONObject.toJSON(verifyResult));
        String verifyCertInfoType = verifyResult.get("infoType");
        return !HRStringUtils.equals(HRCertPromptInfoTypeEnum.FORBIDDEN.getName(), verifyCertInfoType);
    }

    /**
     * 确认入职前的二次校验
     */
    @Override
    public Map<Long,Map<String,Object>> reCheck(DynamicObject[] onbrdBillDetailInfoList,String operateKey) {
        // Each bill's result map starts with "isSuccess" TRUE. Each later failing step overwrites
        // "failReason", so the message from the last failing step is the one kept.
        Map<Long, Map<String, Object>> allCheckResultMap = Maps.newHashMapWithExpectedSize(onbrdBillDetailInfoList.length);
        // license授权校验
        Map<String, String> verifyResult = HRCertCommonHelper.verifyCertCount("1WXB5G9/BL46", "hom_onbrdpersonlist", onbrdBillDetailInfoList.length);
        logger.info("HRCertCommonHelper.verifyCertCount: {}", HOMObjectUtils.toJSONString(verifyResult));
        String verifyCertInfoType = verifyResult.get("infoType");
        String verifyCertMessage = verifyResult.get("message");
        for(DynamicObject onbrdBillDetailInfo : onbrdBillDetailInfoList) {
            // The feedback map from the confirm app service is the object stored and mutated by
            // all later steps.
            Map<String, Object> resultMap = IOnbrdConfirmAppService.getInstance().getPersonInfoFeedbackMap(onbrdBillDetailInfo);
            resultMap.put("isSuccess", Boolean.TRUE);
            allCheckResultMap.put(onbrdBillDetailInfo.getLong("id"), resultMap);
            if (HRStringUtils.equals(HRCertPromptInfoTypeEnum.FORBIDDEN.getName(), verifyCertInfoType)) {
                resultMap.put("failReason", verifyCertMessage);
                resultMap.put("isSuccess", Boolean.FALSE);
            }
        }
        // 确认入职办理单据基础校验
        Map<Long, String> baseCheckResultMap = IOnbrdConfirmValidatorService.getInstance().checkEnableForDoComfirm(onbrdBillDetailInfoList,operateKey);
        baseCheckResultMap.forEach((onbrdId, errMsg) -> {
            if (HRStringUtils.isNotEmpty(errMsg)) {
                // Looks up the map by the returned id; ids here come from the same array, so each
                // has an entry.
                Map<String, Object> resultMap = allCheckResultMap.get(onbrdId);
                resultMap.put("failReason", errMsg);
                resultMap.put("isSuccess", Boolean.FALSE);
            }
        });
        // 重复人员检查
        Map<Long,String> checkPersonResult = IOnbrdCommonAppService.getInstance().checkPersonIfExisted(onbrdBillDetailInfoList);
        checkPersonResult.forEach((onbrdId, fieldNames) -> {
            if (StringUtils.isNotEmpty(fieldNames)) {
                Map<String, Object> resultMap = allCheckResultMap.get(onbrdId);
                // A fixed "no result returned" text from the person service is turned into a
                // service-error message instead of the duplicate-fields message.
                if (HRStringUtils.equals(ResManager.loadKDString("人员接口没有返回该数据的查询结果", "OnbrdConfirmAppServiceImpl_7", "hr-hom-business", new Object[0]), fieldNames)){
                    resultMap.put("failReason", ResManager.loadKDString("人员唯一性校验的接口服务异常", "OnbrdConfirmAppServiceImpl_8", "hr-hom-business", new Object[0]));
                }else {
                    resultMap.put("failReason", String.format(ResManager.loadKDString("当前操作数据的%s与在职员工存在信"
                            + "息重复,请仔细核对",
                            "OnbrdConfirmAppServiceImpl_4", "hr-hom-business",
                            new Object[0]), fieldNames));
                }
                resultMap.put("isSuccess", Boolean.FALSE);
            }
        });
        // 号码校验
        AtomicInteger num = new AtomicInteger();
        // Only the number and entry-date-versus-quit-date validators run here; the virtual-org
        // check used in checkIfIsEligibleOnboard is not applied.
        List<HomCommonWrapper> rowDataWrapperList = Arrays.stream(onbrdBillDetailInfoList).map(entity -> new HomCommonWrapper(entity, entity, num.getAndIncrement(),
                this, null)).collect(Collectors.toList());
        IOnbrdCommonValidator onbrdCommonValidator = IOnbrdCommonValidator.getInstance();
        onbrdCommonValidator.validNumber(rowDataWrapperList);
        // 离职日期大于入职日期校验
        IValidEntryDateService.getInstance().validEntryDateOfQuitDateByMultiEntity(rowDataWrapperList);
        // As above, duplicate ids in the array would make toMap throw, and only the first queued
        // message per bill is used.
        Map<Long, Queue<String>> msg = rowDataWrapperList.stream().filter(rowData -> rowData.getErrorMsgNum() > 0).collect(Collectors.toMap(rowData -> rowData.getBizData().getLong("id"), HomCommonWrapper::getErrorMsgs));
        for (Map.Entry<Long, Queue<String>> longQueueEntry:msg.entrySet()) {
            Map<String,Object> resultMap = allCheckResultMap.get(longQueueEntry.getKey());
            resultMap.put("failReason", longQueueEntry.getValue().peek());
            resultMap.put("isSuccess", Boolean.FALSE);
        }

        // A live key-set view of the result map, holding exactly the ids of the input bills.
        Set<Long> onbrdBillIds = allCheckResultMap.keySet();
        // 员编占用调用
        Map<Long, Optional<String>> validateStaffUseMap = IStaffUseService.getInstance().validateStaffUse(onbrdBillIds, "UPDATE");
        validateStaffUseMap.forEach((onbrdId, validateStaffUseResult) -> {
            // 超管场景不需要做校验
            if (RequestContext.getOrCreate().getCurrUserId() == -1) {
                return;
            }
            // Guards against a null value in the returned map as well as an empty Optional; only a
            // present message marks the bill as failed.
            if (Optional.ofNullable(validateStaffUseResult).isPresent() && validateStaffUseResult.isPresent()) {
                Map<String, Object> resultMap = allCheckResultMap.get(onbrdId);
                resultMap.put("failReason", validateStaffUseResult.get());
                resultMap.put("isSuccess", Boolean.FALSE);
            }
        });
        return allCheckResultMap;
    }

}
