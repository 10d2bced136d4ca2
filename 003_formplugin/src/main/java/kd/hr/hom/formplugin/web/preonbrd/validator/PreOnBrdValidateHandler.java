/*
 * Validates imported pre-onboarding rows and writes each problem to the import log against that
 * row's sheet and row range. validate first loads, in batch for all rows, everything the row
 * checks share: rows converted to DynamicObjects, onboarding bills clashing on certificate number,
 * email or phone, pre-onboarding bills with the same certificate numbers, person-existence
 * messages, and phone verification results. It then enriches each row's entryentity JSON with
 * labour-relation status data and checks every row in a chain: required fields, then format, then
 * person uniqueness, then pending pre-onboarding bills. The organisation permission check runs for
 * every row whatever the chain found.
 */
package kd.hr.hom.formplugin.web.preonbrd.validator;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.utils.PreOnbrdUtil;
import kd.hr.hom.business.domain.service.preonbrd.IPreOnBrdService;
import kd.hr.hom.common.constant.BaseDataIdConstants;
import kd.hr.hom.common.util.PreOnBrdCommonUtil;
import kd.hr.hom.formplugin.common.PreOnBrdHelper;
import kd.hr.hom.formplugin.web.preonbrd.PreOnBrdImportPlugin;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;
import kd.sdk.hr.common.plugin.perm.CommonPermissionValidateService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 预入职引入校验
 * 校验类型：【必填】【格式】【唯一性】【特殊业务】
 */
public class PreOnBrdValidateHandler extends AbstractEntryValidateHandler {
    /**
     * The logger is registered under the import plugin's class, so these messages appear under
     * that plugin's log category.
     */
    private static final Log logger = LogFactory.getLog(PreOnBrdImportPlugin.class);
    /**
     * Fields loaded by queryByCerNos. preUniqueValidateForImport reads billno and the entryentity
     * certificate type and number from them.
     */
    public static final String SELECT_PROPERTIES = "id,billno,pbillno,entryentity,entryentity.certificatetype,entryentity.certificatenumber,entryentity.phone,entryentity.name,entryentity.peremail";
    /**
     * Bill number of the bill being imported into. preUniqueValidateForImport reports a pending
     * bill only when this is non-empty and differs from that bill's number.
     */
    String billno = "";

    public PreOnBrdValidateHandler(String billno) {
        this.billno = billno;
    }

    /**
     * Returns AFTER, placing this handler in the AFTER slot of the import framework's validator
     * ordering.
     */
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog log) {
        // An empty or null batch returns at once and writes nothing to the log.
        if (CollectionUtils.isEmpty(billDataList)) return;
        try {
            // Rows are converted once. The same list feeds the batch lookups, the permission
            // service and the per-row permission match by id.
            List<DynamicObject> preOnBrdDys = PreOnBrdHelper.importBillDataToOnBrdData(billDataList);

            List<String> validateFields = new ArrayList();
            validateFields.add("certificatenumber");
            validateFields.add("peremail");
            validateFields.add("phone");
            // One batch call for all rows. personFieldUniqueValidateForImport later compares each
            // returned bill's certificate type and number, phone and email with each row.
            Set<DynamicObject> onBrdRepeatBillDys = IOnbrdCommonAppService.getInstance().batchValidField(preOnBrdDys, validateFields);

            // Certificate numbers of every row, in row order, used to fetch pre-onboarding bills
            // that may already hold the same person.
            List<String> perCerNos = preOnBrdDys.stream().map(e -> e.getString("certificatenumber")).collect(Collectors.toList());
            DynamicObject[] preOnBrdRepeatBillDys = IPreOnBrdService.getInstance().queryByCerNos(SELECT_PROPERTIES, perCerNos);

            // 人员唯一性校验 hspm
            Set<String> fieldNameSet = Sets.newHashSet("phone", "certificatenumber", "peremail", "employeeno","name");
            // The result map is looked up by the row's prepkid as a string. A present key means
            // the person check produced a message for that row.
            Map<String, String> checkResultMap = IHomToHrpiAppService.getInstance().checkAndTipByPersonFieldsForPre(preOnBrdDys, Lists.newArrayList(fieldNameSet));
            logger.info("validPersonIsExistByHspm.checkResultMap:{}", checkResultMap);
            // 提取"phone"字段的值，形成新的List
            List<String> phones = billDataList.stream()
                    .map(ImportBillData::getData)  // 获取data
                    .map(jsonObject -> jsonObject.getJSONObject("entryentity"))  // 获取entryentity
                    .map(jsonObject -> jsonObject.getString("phone"))  // 获取phone值
                    .filter(HRStringUtils::isNotEmpty)  // 过滤掉空值
                    .collect(Collectors.toList());  // 转换为List
            // Only non-empty phones are sent for verification, so a row with no phone has no entry
            // in the result map.
            Map<String, Boolean> telephoneVerifyResultMap = PreOnbrdUtil.getInstance().telephoneVerify(phones);

            // Built once for all converted rows and reused per row by validAjobScmOrgPermission.
            CommonPermissionValidateService validateService = new CommonPermissionValidateService(preOnBrdDys, "hom_preonbrdbasebill");
            // 工关组织状态表赋id值，留着后面用:
            putLabrelstatuscls(billDataList);
            for (ImportBillData billData : billDataList) {
                // Errors are caught per row, so one failing row is logged and the rest of the
                // batch is still checked.
                try {
                    // 检查必填
                    Boolean mustInputBool = this.mustInputValidateForImport(billData, log);
                    // Format and uniqueness checks run only when the required-field check returned
                    // true.
                    if (mustInputBool){
                        // 电话校验结果
                        String phone = Optional.ofNullable(billData.getData())
                                .map(data ->  data.getJSONObject("entryentity"))  // 获取entryentity
                                .map(jsonObject -> jsonObject.getString("phone"))  // 获取phone值
                                .orElse("");
                        // A missing phone becomes "" and an unverified phone has no map entry.
                        // Both give false, which is passed on to the format check.
                        boolean telephoneVerifyResult = telephoneVerifyResultMap.getOrDefault(phone, Boolean.FALSE);

                        // 检查格式
                        Boolean formatBool = this.formatValidateForImport(billData, telephoneVerifyResult, log);
                        // Uniqueness is checked only for rows whose format check found no message.
                        if (formatBool){
                            // 检查唯一性
                            Boolean personFieldUniqueBool= this.personFieldUniqueValidateForImport(onBrdRepeatBillDys, checkResultMap, billData, log);
                            // personFieldUniqueValidateForImport returns TRUE on every path, so
                            // the pending-bill check follows whenever the format check passed.
                            if (personFieldUniqueBool){
                                this.preUniqueValidateForImport(preOnBrdRepeatBillDys, billData, log);
                            }
                        }
                    }
                    // Runs after the chain for every row, including rows that already failed
                    // earlier checks.
                    validAjobScmOrgPermission(billData, preOnBrdDys, log, validateService);
                } catch (Exception e) {
                    // The row log gets the exception message, or the exception class name when the
                    // message is null.
                    logger.error(e);
                    log.writeRowLog(billData.getSheetName(), billData.getStartIndex(),
                            billData.getEndIndex(), Objects.toString(e.getMessage(), e.getClass().getName()));
                }
            }
        } catch (Exception e){
            // A failure in the batch lookups is only logged here, and no row receives a message.
            logger.error(e);
        }
    }

    /**
     * Enriches rows in place. It loads the labour-relation status records referenced by the rows,
     * then copies each status's class id and name into that row's entryentity.
     */
    private void putLabrelstatuscls(List<ImportBillData> billDataList) {
        try {
            // Rows without plaborrelstatus are skipped here, so the query covers only referenced
            // status ids.
            List<Long> plaborrelstatusIds = billDataList.stream().map(data -> data.getData().getJSONObject("entryentity").getJSONObject("plaborrelstatus")).filter(Objects::nonNull).map(status -> status.getLong("id")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", plaborrelstatusIds);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_laborrelstatus");

            DynamicObject[] labrelstatuscls = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
            for (ImportBillData billData : billDataList) {
                JSONObject entity = billData.getData().getJSONObject("entryentity");
                JSONObject plaborrelStatus = entity.getJSONObject("plaborrelstatus");
                // A row with no status gets an explicit null class id, which makes the required
                // check skip its probation rules.
                if (ObjectUtils.isEmpty(plaborrelStatus)) {
                    entity.put("labrelstatusclsId", null);
                    continue;
                }
                Long plaborrelStatusId = plaborrelStatus.getLong("id");
                // Finds the loaded record whose id equals the row's status id. If none matches,
                // nothing is written and labrelstatusclsId stays absent.
                Optional<DynamicObject> plaborrelStatusOptional = Arrays.stream(labrelstatuscls).filter(e -> e.getLong("id") == plaborrelStatusId).findFirst();
                if (plaborrelStatusOptional.isPresent()){
                    DynamicObject laborrelStatus = plaborrelStatusOptional.get();
                    entity.put("labrelstatusclsId", laborrelStatus.getDynamicObject("labrelstatuscls").getLong("id"));
                    entity.put("labrelstatusName", laborrelStatus.getString("name"));
                }
            }
        } catch (Exception e){
            // A failure leaves rows partly enriched. It is only logged, and rows not yet handled
            // fall back to skipping the probation rules.
            logger.error(e);
        }
    }

    /**
     * Collects every clash for one row into a single message. Clashes can come from onboarding
     * bills on certificate, phone or email, and from the person-existence map. The message is
     * written to the log, and the method returns TRUE either way.
     */
    private Boolean personFieldUniqueValidateForImport(Set<DynamicObject> repeatBillDys, Map<String, String> checkResultMap, ImportBillData billData, ImportLog importLog) {
        Boolean personFieldUniqueBool = Boolean.TRUE;
        // 如果没有重复数据，默认校验通过
        if (CollectionUtils.isEmpty(repeatBillDys) && checkResultMap == null) return Boolean.TRUE;
        StringBuilder errorMessage = new StringBuilder();
        try {
            JSONObject data = billData.getData();
            JSONObject entry = data.getJSONObject("entryentity");
            JSONObject cerType = entry.getJSONObject("certificatetype");
            Object cerTypeId = cerType.get("id");
            String cerNo = entry.getString("certificatenumber");
            String phone = entry.getString("phone");
            String permail = entry.getString("peremail");

            AtomicInteger bool = new AtomicInteger(0);
            StringBuffer errorMessageFirst = new StringBuffer();
            repeatBillDys.forEach( dynamicObject -> {
                String cerNoRepeat = dynamicObject.getString("certificatenumber");
                DynamicObject cerTypeRepeat = dynamicObject.getDynamicObject("certificatetype");
                Long cerTypeIdRepeat = cerTypeRepeat.getLong("id");
                String phoneRepeat = dynamicObject.getString("phone");
                String permailRepeat = dynamicObject.getString("peremail");

                StringBuilder errorMessageSec = new StringBuilder();
                // A certificate clash needs both the number and the certificate type id to match.
                boolean cerBool = cerNoRepeat.equals(cerNo) && cerTypeIdRepeat.equals(cerTypeId);
                boolean phoneBool = phoneRepeat.equals(phone) ;
                // An email clash counts only when the imported row has an email, so an empty email
                // never matches.
                boolean permailBool = HRStringUtils.isNotEmpty(permail) && permailRepeat.equals(permail);
                if (cerBool || phoneBool || permailBool){
                    // Set before the bill-number check, so a clash with a bill lacking billno
                    // still marks the row. That clash adds no text to the message.
                    bool.set(1);
                    String billNo = dynamicObject.getString("billno");
                    if(HRStringUtils.isEmpty(billNo)) return;
                    errorMessageSec.append(PreOnBrdCommonUtil.getMergeAttrName(cerBool, phoneBool, permailBool));
                    // Each clash appends a fragment ending in "、". For example, two clashing bills
                    // give "A…重复、B…重复、".
                    errorMessageFirst.append(String.format(ResManager.loadKDString(
                            "%1$s与在途入职单\"%2$s\"的候选人重复、",
                            "PreOnBrdValidateHandler_2", "hr-hom-formplugin", new Object[0]), errorMessageSec, billNo)
                    );
                }
            });

            if (ObjectUtils.isNotEmpty(checkResultMap)){
                // 人员是否存在校验
                String prepkId = String.valueOf(entry.getLong("prepkid"));
                String validPersonResult = checkResultMap.get(prepkId);
                // The person-check message is appended as it stands, after any bill clash
                // fragments.
                if (checkResultMap.containsKey(prepkId)){
                    bool.set(1);
                    errorMessageFirst.append(validPersonResult);
                }
            }

            if (bool.get() > 0) {
                // 最后一次迭代的末尾是、，处理一下。
                String err = errorMessageFirst.toString();
                // Removes the single trailing "、" left by the last bill fragment, so the example
                // above ends in "重复" before the closing sentence.
                if (err.endsWith("、")) errorMessageFirst.replace(errorMessageFirst.length()-1, errorMessageFirst.length(), "");

                errorMessage.append(String.format(ResManager.loadKDString("%s，请仔细核对。", "PreOnBrdValidateHandler_3", "hr-hom-formplugin", new Object[0]), errorMessageFirst))
                        .append(ResManager.loadKDString("\n", "", "hr-hom-formplugin", new Object[0]));
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errorMessage.toString());
            }
        } catch (Exception e){
            logger.error(e);
            // On an exception the row gets a generic uniqueness-error message, and the method
            // still returns TRUE.
            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(),
                    billData.getEndIndex(), String.format(ResManager.loadKDString("引入属性唯一性校验发生异常。", "PreOnBrdValidateHandler_4", "hr-hom-formplugin", new Object[0])));
        }

        return personFieldUniqueBool;
    }

    /**
     * 格式校验
     * @param billData
     */
    private Boolean formatValidateForImport(ImportBillData billData, boolean phoneError, ImportLog importLog) {
        // Stays TRUE if checkFormatForImport throws. That row then gets the exception message but
        // still proceeds to the uniqueness checks.
        Boolean bool = Boolean.TRUE;
        JSONObject data = billData.getData();
        try {
            JSONObject entry = data.getJSONObject("entryentity");
            // A non-empty returned string is the row's format error and fails the row. An empty
            // string means the format is accepted.
            String checkFormat = PreOnbrdUtil.getInstance().checkFormatForImport(entry, phoneError);
            if (HRStringUtils.isNotEmpty(checkFormat)) {
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),checkFormat);
                bool = Boolean.FALSE;
            }
        } catch (Exception e){
            logger.error(e);
            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), String.format(ResManager.loadKDString("引入格式校验发生异常。", "PreOnBrdValidateHandler_5", "hr-hom-formplugin", new Object[0])));
        }
        return bool;
    }

    /**
     * 必填校验
     * @param billData
     */
    private Boolean mustInputValidateForImport(ImportBillData billData, ImportLog importLog) {
        // Every missing field is logged, not just the first, because each check sets the flag to
        // false and carries on.
        Boolean bool = Boolean.TRUE;
        try {
            JSONObject data = billData.getData();
            JSONObject entry = data.getJSONObject("entryentity");
            // 检查locationcode
            String locationCode = entry.getString("locationcode");
            if (HRStringUtils.isEmpty(locationCode)) {
                setLineMustInputErrMsg(importLog, billData,"locationcode");
                bool = Boolean.FALSE;
            }
            // 检查phonecode
            String phoneCode = entry.getString("phonecode");
            if (HRStringUtils.isEmpty(phoneCode)) {
                setLineMustInputErrMsg(importLog, billData,"phonecode");
                bool = Boolean.FALSE;
            }

            // 校验用工关系状态值集
            Long labrelstatusclsId = entry.getLong("labrelstatusclsId");
            String labrelstatusName = entry.getString("labrelstatusName");
            // Without a labour-relation status class the probation rules do not apply. Any failure
            // from the code checks above is still returned.
            if (ObjectUtils.isEmpty(labrelstatusclsId)) return bool;
            // 是否有试用期
            Boolean isProbationBool = entry.getBoolean("isprobation");
            // 试用期时长
            Integer probationtime = entry.getInteger("probationtime");
            String perprobationtime = entry.getString("perprobationtime");
            String falseStr = ResManager.loadKDString("否", "PreOnBrdValidateHandler_20", "hr-hom-formplugin", new Object[0]);
            String trueStr = ResManager.loadKDString("是", "PreOnBrdValidateHandler_21", "hr-hom-formplugin", new Object[0]);
            // Status class 1010 requires isprobation true and both probation durations. For
            // example, isprobation true with probationtime empty logs the probation message, and
            // isprobation false or missing logs that it should be "是".
            if (BaseDataIdConstants.HBSS_LABRELSTATUSCLS_1010.equals(labrelstatusclsId)) {
                if (!ObjectUtils.isEmpty(isProbationBool) && isProbationBool){
                    if(ObjectUtils.isEmpty(probationtime) || ObjectUtils.isEmpty(perprobationtime)) {
                        setLineMustInputErrMsgForProbation(importLog, billData,labrelstatusName);
                        bool = Boolean.FALSE;
                    }
                } else {
                    setIsProbationMustInputErrMsg(importLog, billData, labrelstatusName, trueStr);
                    bool = Boolean.FALSE;
                }
            } else {
                // Every other class requires isprobation explicitly false, and then clears both
                // durations in the row JSON. A missing isprobation fails and logs that it should
                // be "否".
                if (!ObjectUtils.isEmpty(isProbationBool) && !isProbationBool){
                    entry.put("probationtime", null);
                    entry.put("perprobationtime", null);
                } else {
                    setIsProbationMustInputErrMsg(importLog, billData, labrelstatusName, falseStr);
                    bool = Boolean.FALSE;
                }
            }
        } catch (Exception e){
            // An exception keeps whatever flag was reached, so a row failing here may still pass
            // on to the format check.
            logger.error(e);
            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), String.format(ResManager.loadKDString("必填校验发生异常。", "PreOnBrdValidateHandler_7", "hr-hom-formplugin", new Object[0])));
        }
        return bool;
    }

    /**
     * Logs that, for the given labour-relation status name, "是否有试用期" must take the localized yes
     * or no text passed as boolStr.
     */
    private void setIsProbationMustInputErrMsg(ImportLog importLog, ImportBillData billData, String labrelstatusName, String boolStr) {
        String inputErrMsgForIsProbation = String.format(ResManager.loadKDString(
                "当前人员的用工关系状态为%1$s，“是否有试用期”应为%2$s，请重新填写。",
                "PreOnBrdValidateHandler_16", "hr-hom-formplugin", new Object[0]), labrelstatusName, boolStr);
        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),inputErrMsgForIsProbation);
    }

    /**
     * Translates the field key to its display name for import before formatting the missing-field
     * message.
     */
    private static void setLineMustInputErrMsg(ImportLog importLog, ImportBillData billData, String filed) {
        String cnNameByFieldName = PreOnBrdCommonUtil.getCnNameByFieldNameForImport(filed);
        String mustInputErrMsg = String.format(ResManager.loadKDString(
                "必录字段“%s”无数据，请维护数据后上传。",
                "PreOnBrdValidateHandler_8", "hr-hom-formplugin", new Object[0]), cnNameByFieldName);
        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), mustInputErrMsg);
    }

    /**
     * The message text comes from a shared helper, keyed only by the status class name.
     */
    private static void setLineMustInputErrMsgForProbation(ImportLog importLog, ImportBillData data, String labrelstatusclsName) {
        String inputErrMsgForProbation = PreOnBrdCommonUtil.getLineMustInputErrMsgForProbation(labrelstatusclsName);
        importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), inputErrMsgForProbation);
    }

    /**
     * 检测当前有在途的预入职申请
     * @param dyByCerNos
     */
    private void preUniqueValidateForImport(DynamicObject[] dyByCerNos, ImportBillData billData, ImportLog importLog) {
        try {
            JSONObject data = billData.getData();
            JSONObject entry = data.getJSONObject("entryentity");
            JSONObject cerType = entry.getJSONObject("certificatetype");
            Object cerTypeId = cerType.get("id");
            String cerNo = entry.getString("certificatenumber");
            JSONObject name = entry.getJSONObject("name");
            // A missing name object gives an empty name in the message rather than failing the
            // row.
            String zhCnName = name == null ? "" : name.getString("zh_CN");
            for (DynamicObject dyByCerNo : dyByCerNos) {
                DynamicObjectCollection entryentity = dyByCerNo.getDynamicObjectCollection("entryentity");
                List<DynamicObject> isExist = entryentity.stream().filter(dy ->
                        java.util.Objects.equals(dy.getDynamicObject("certificatetype").getLong("id"), cerTypeId) && dy.getString("certificatenumber").equals(cerNo)
                ).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(isExist)){
                    String repeatBillNo = dyByCerNo.getString("billno");
                    // 检测到"当前有在途的预入职申请：222613200157941"，当前单据编号为：222613200129623，编号不一致就不能导。
                    if(HRStringUtils.isNotEmpty(billno) && !billno.equals(repeatBillNo)){
                        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                                String.format(ResManager.loadKDString("检测到%1$s当前有在途的预入职申请：%2$s，不可为同一人员重复发起。", "PreOnBrdValidateHandler_13", "hr-hom-formplugin", new Object[0]), zhCnName, dyByCerNo.getString("billno")));
                    }
                }
            }
        } catch (Exception e){
            logger.error(e);
            // Any failure, such as a row without certificatetype, writes a generic import-error
            // message for the row.
            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), String.format(ResManager.loadKDString("引入校验发生异常。", "PreOnBrdValidateHandler_12", "hr-hom-formplugin", new Object[0])));
        }
    }

    /**
     * Finds the converted object whose id equals the row's prepkid and runs the shared permission
     * service on it. A non-blank result is logged as that row's error.
     */
    private void validAjobScmOrgPermission(ImportBillData billData, List<DynamicObject> preOnBrdDys, ImportLog log, CommonPermissionValidateService validateService) {
        Long onbrdId = billData.getData().getJSONObject("entryentity").getLong("prepkid");
        for (DynamicObject preOnBrdDy : preOnBrdDys) {
            // Scans the whole list for each row, so the cost grows with rows times converted
            // objects.
            if (preOnBrdDy.getLong("id") == onbrdId) {
                String errMsg = validateService.validate(preOnBrdDy);
                if (!HRStringUtils.isBlank(errMsg)) {
                    log.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errMsg);
                }
            }
        }
    }
}
