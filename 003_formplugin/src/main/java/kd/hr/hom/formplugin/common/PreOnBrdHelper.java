/*
 * Turns pre-onboarding person rows into unsaved onboarding info objects ("hom_onbrdinfo") and
 * checks lists of those objects before they are used. The rows come either as saved entry rows
 * (buildOnbrdInfo) or as imported JSON rows (importBillDataToOnBrdData). Both builders
 * pre-allocate one id per row and copy the same fixed field map through the two setValue
 * overloads. The validators each return an Optional holding a multi-line message with 1-based row
 * numbers, or empty when nothing was found. validPersonIsExistByHspm and fieldUniqueValidate match
 * service results to rows by the pre-allocated id, so the objects must be built first. No state is
 * shared apart from the logger.
 */
package kd.hr.hom.formplugin.common;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.utils.PreOnbrdUtil;
import kd.hr.hom.business.application.utils.RuleCodeUtils;
import kd.hr.hom.business.domain.service.impl.onbrd.OnbrdInfoInitService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdInfoInitService;
import kd.hr.hom.business.domain.service.preonbrd.IPreOnBrdService;
import kd.hr.hom.common.enums.BillStatusEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.hr.hom.common.util.PreOnBrdCommonUtil;
import kd.hr.impt.common.dto.ImportBillData;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Every member is static and the class keeps no instance state, so callers use it without creating
 * an instance.
 */
public class PreOnBrdHelper {

    /**
     * Records target properties that the onboarding entity lacks and the raw person-check results
     * returned by the service.
     */
    private static final Log LOGGER = LogFactory.getLog(PreOnBrdHelper.class);

    /**
     * 预入职单查询字段
     */
    public  static final String  SELECT_PROPERTIES = "id,billno,pbillno,entryentity,entryentity.certificatetype,entryentity.certificatenumber,entryentity.phone,entryentity.name,entryentity.peremail";

    /**
     * 获取候选人编号
     *
     * @return 候选人编号
     */
    public static List<String> generateBillNo(int size) {
        // The empty candidate-number object is only a template for the coding rule.
        // RuleCodeUtils.codeRuleHandler receives the list to fill and the requested count, and the
        // method returns whatever that call added to the list.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hom_candidatenumber");
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        List<String> numberList = new ArrayList<>(size);
        RuleCodeUtils.codeRuleHandler(dynamicObject, numberList, size, size);
        return numberList;
    }

    /**
     * 根据预入职明细构建入职信息单据
     *
     * @param preOnBrdEntities 明细分录
     * @return 入职信息单据集合
     */
    public static List<DynamicObject> buildOnbrdInfo(DynamicObjectCollection preOnBrdEntities, DynamicObject preOnBrd) {
        // The capacity of 3 is only a starting hint, and the list grows to one object per entry
        // row.
        List<DynamicObject> onBrdList = Lists.newArrayListWithCapacity(3);
        // The ids are allocated in one batch, one per entry, in row order, so onbrdIds[i] belongs
        // to entry i. The hrbu lookup after the loop is keyed by these ids.
        long[] onbrdIds = ORM.create().genLongIds("hom_onbrdinfo", preOnBrdEntities.size());
        for (int i = 0; i < preOnBrdEntities.size(); i++) {
            DynamicObject preOnBrdEntry = preOnBrdEntities.get(i);
            // A fresh empty onboarding object is made for each row and is not saved here.
            // Persisting it is left to the caller.
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hom_onbrdinfo");
            DynamicObject onbrdInfo = hrBaseServiceHelper.generateEmptyDynamicObject();

            // preentryonbrd keeps the source entry row's id and preonbrd keeps the header bill's
            // id, which links each onboarding object back to both.
            long id = preOnBrdEntry.getLong("id");
            onbrdInfo.set("preentryonbrd", id);
            onbrdInfo.set("preonbrd", preOnBrd.getLong("id"));
            // 预生成一个入职单的id
            long onbrdId = onbrdIds[i];
            onbrdInfo.set("id", onbrdId);
            //审核状态
            onbrdInfo.set("auditstatus", "A");
            //单据状态
            onbrdInfo.set("billstatus", BillStatusEnum.SAVE.getCode());
            //入职办理状态
            onbrdInfo.set("enrollstatus", OnbrdStatusEnum.WAIT_START.getValue());
            //业务组织 先取预入职的组织赋值到该入职单上
            onbrdInfo.set("org", preOnBrd.get("org"));
            // Creator and modifier are both the current request's user. The two timestamps come
            // from separate Date instances, so they can differ by a few milliseconds.
            onbrdInfo.set("creator", RequestContext.get().getCurrUserId());
            onbrdInfo.set("modifier", RequestContext.get().getCurrUserId());
            onbrdInfo.set("createtime", new Date());
            onbrdInfo.set("modifytime", new Date());
            onbrdInfo.set("viewtype", ViewTypeEnum.ROUTINE.getCode());
            // The first argument is the field on the entry row and the second is the field on the
            // onboarding object. Pairs with different names, such as pbillno to candidatenumber,
            // jobgrade to ajobgrade and paffaction to affaction, rename the field while copying.
            setValue("pbillno","candidatenumber", preOnBrdEntry,onbrdInfo);
            setValue("aadminorg", "aadminorg", preOnBrdEntry, onbrdInfo);
            setValue("name", "name", preOnBrdEntry, onbrdInfo);
            setValue("gender", "gender", preOnBrdEntry, onbrdInfo);
            setValue("certificatetype", "certificatetype", preOnBrdEntry, onbrdInfo);
            setValue("certificatenumber", "certificatenumber", preOnBrdEntry, onbrdInfo);
            setValue("phone", "phone", preOnBrdEntry, onbrdInfo);
            setValue("peremail", "peremail", preOnBrdEntry, onbrdInfo);
            setValue("nationality", "nationality", preOnBrdEntry, onbrdInfo);
            setValue("employeeno", "employeeno", preOnBrdEntry, onbrdInfo);
            setValue("enterprise", "enterprise", preOnBrdEntry, onbrdInfo);
            setValue("managementscope", "managementscope", preOnBrdEntry, onbrdInfo);
            setValue("acompany", "acompany", preOnBrdEntry, onbrdInfo);
            setValue("baselocation", "baselocation", preOnBrdEntry, onbrdInfo);
            setValue("contractlocation", "contractlocation", preOnBrdEntry, onbrdInfo);
            setValue("workcalendar", "workcalendar", preOnBrdEntry, onbrdInfo);
            setValue("apositiontype", "apositiontype", preOnBrdEntry, onbrdInfo);
            setValue("ajob", "ajob", preOnBrdEntry, onbrdInfo);
            setValue("jobgradescm", "jobgradescm", preOnBrdEntry, onbrdInfo);
            setValue("jobgrade", "ajobgrade", preOnBrdEntry, onbrdInfo);
            setValue("joblevel", "ajoblevel", preOnBrdEntry, onbrdInfo);
            setValue("onbrdtype", "onbrdtype", preOnBrdEntry, onbrdInfo);
            setValue("paffaction", "affaction", preOnBrdEntry, onbrdInfo);
            setValue("plaborreltype", "laborreltype", preOnBrdEntry, onbrdInfo);
            setValue("plaborrelstatus", "laborrelstatus", preOnBrdEntry, onbrdInfo);
            setValue("pposstatus", "posstatus", preOnBrdEntry, onbrdInfo);
            setValue("onbrdtcity", "onbrdtcity", preOnBrdEntry, onbrdInfo);
            setValue("dependency", "dependency", preOnBrdEntry, onbrdInfo);
            setValue("dependencytype", "dependencytype", preOnBrdEntry, onbrdInfo);
            setValue("empgroup", "empgroup", preOnBrdEntry, onbrdInfo);
            setValue("effectdate", "effectdate", preOnBrdEntry, onbrdInfo);
            setValue("validuntil", "validuntil", preOnBrdEntry, onbrdInfo);
            setValue("handler", "handler", preOnBrdEntry, onbrdInfo);
            setValue("isprobation", "isprobation", preOnBrdEntry, onbrdInfo);
            setValue("probationtime", "probationtime", preOnBrdEntry, onbrdInfo);
            setValue("perprobationtime", "perprobationtime", preOnBrdEntry, onbrdInfo);
            setValue("ppostype", "postype", preOnBrdEntry, onbrdInfo);
            setValue("recruittype", "recruittype", preOnBrdEntry, onbrdInfo);
            setValue("recruitsource", "recruitsource", preOnBrdEntry, onbrdInfo);
            setValue("resumeno", "resumeno", preOnBrdEntry, onbrdInfo);
            setValue("offernumber", "offernumber", preOnBrdEntry, onbrdInfo);
            setValue("teacher", "teacher", preOnBrdEntry, onbrdInfo);
            setValue("joblevelscm","joblevelscm",preOnBrdEntry,onbrdInfo);

            // The header org is used whenever the onboarding object's org is still empty at this
            // point.
            if (HRObjectUtils.isEmpty(onbrdInfo.get("org"))) {
                onbrdInfo.set("org", preOnBrd.get("org"));
            }
            // ajobscmorg is not in the copied field list, so it takes the header org whenever the
            // new object holds no value for it.
            if (HRObjectUtils.isEmpty(onbrdInfo.get("ajobscmorg"))) {
                onbrdInfo.set("ajobscmorg", preOnBrd.get("org"));
            }
            // This must come after aadminorg is copied above, because affiliateadminorg simply
            // mirrors that value.
            onbrdInfo.set("affiliateadminorg", onbrdInfo.get("aadminorg"));
            onBrdList.add(onbrdInfo);
        }
        //人力业务组织开始
        IOnbrdInfoInitService onbrdInfoInitService = new OnbrdInfoInitService();
    // The HR business unit for all objects is resolved in one call, keyed by onboarding id. An
    // object whose id is missing from the map gets a null hrbu.
    Map<Long, Long> hrBuOrgMap = onbrdInfoInitService.getHRBuOrgMap(onBrdList.toArray(new DynamicObject[0]));
        onBrdList.forEach(onbrdInfo -> {
            Long onbrdBillId = onbrdInfo.getLong("id");
            onbrdInfo.set("hrbu", hrBuOrgMap.get(onbrdBillId));
        });
        //人力业务组织结束
        return onBrdList;
    }

    /**
     * Copies one value from an entry row to the onboarding object, including null values. If the
     * target entity has no such property, it logs an error and skips the field instead of letting
     * set fail, so one unknown field does not abort the whole build.
     */
    private static void setValue(String orignKey, String targetKey, DynamicObject orignOnbrdInfo, DynamicObject targetOnbrdInfo) {
        if (!targetOnbrdInfo.containsProperty(targetKey)) {
            LOGGER.error("targetOnbrdInfo don't has property" + targetKey);
            return;
        }
        targetOnbrdInfo.set(targetKey, orignOnbrdInfo.get(orignKey));
    }

    /**
     * This is the import variant. The value is whatever the JSON row holds for the key, passed to
     * set without any conversion here. A missing target property is logged and skipped in the same
     * way.
     */
    private static void setValue(String orignKey, String targetKey, JSONObject orignOnbrdInfo, DynamicObject targetOnbrdInfo) {
        if (!targetOnbrdInfo.containsProperty(targetKey)) {
            LOGGER.error("targetOnbrdInfo don't has property" + targetKey);
            return;
        }
        targetOnbrdInfo.set(targetKey, orignOnbrdInfo.get(orignKey));
    }

    /**
     * 校验人员是否存在
     *
     * @return 人员存在校验提示
     */
    public static Optional<String> validPersonIsExistByHspm(List<DynamicObject> onBrdList, String keyName) {
        // With no key name, the check covers phone, certificate number and personal email.
        // Otherwise it covers only the one named field.
        List<String> fieldNames;
        if (HRStringUtils.isEmpty(keyName)) {
            fieldNames = ImmutableList.of("phone", "certificatenumber", "peremail");
        } else {
            fieldNames = ImmutableList.of(keyName);
        }
        // The result map is keyed by onboarding id as a string, and each value is the tip text for
        // the person in that row. Rows without a hit have no entry in the map.
        Map<String, String> checkResultMap = IHomToHrpiAppService.getInstance().checkAndTipByPersonFieldsForPre(onBrdList, fieldNames);
        LOGGER.info("validPersonIsExistByHspm.checkResultMap:{}", checkResultMap);
        String errMsg = "";
        for (int i = 0; i < onBrdList.size(); i++) {
            DynamicObject onbrdBillInfo = onBrdList.get(i);
            // The lookup depends on each object already carrying its pre-allocated id. Objects
            // with the same id would get the same tip.
            String validPersonResult = checkResultMap.get(String.valueOf(onbrdBillInfo.getLong("id")));
            if (HRStringUtils.isNotEmpty(validPersonResult)) {
                // Each hit is appended after the text built so far, with its 1-based row number.
                // For example, hits in the first and third rows produce two consecutive lines, for
                // row 1 and row 3.
                errMsg = String.format(ResManager.loadKDString("%1$s第%2$s行:%3$s", "PreOnBrdHelper_2", "hr-hom-formplugin"), errMsg, i + 1,
                        validPersonResult);
                if ((i < onBrdList.size())) {
                    errMsg = String.format(ResManager.loadKDString("%s请仔细核对。", "PreOnBrdHelper_3", "hr-hom-formplugin", errMsg));
                    errMsg = ResManager.loadKDString(errMsg+"\n", "", "hr-hom-formplugin");
                }
            }
        }
        // A blank message means no row matched, and the Optional is empty.
        if (StringUtils.isNotBlank(errMsg)) {
            return Optional.of(errMsg);
        }
        return Optional.empty();
    }

    /**
     * 预人职单据唯一性校验
     *
     * @param entryData 明细数据
     * @return 提示
     */
    public  static Optional<String> preUniqueValidate(List<DynamicObject> entryData,DynamicObject preOnBrd) {
        // 拿到证件集合数据
        List<String> perCerNos = entryData.stream().map(e -> e.getString("certificatenumber")).collect(Collectors.toList());
        // 根据个人证件号不精准查出预人职数据
        DynamicObject[] dyByCerNos = IPreOnBrdService.getInstance().queryByCerNos(SELECT_PROPERTIES, perCerNos);
        // Messages from all rows and all matching stored bills build up in this one string.
        String errMsg = "";
        // 当前人员数据循环
        for (int i = 0; i < entryData.size(); i++) {
            DynamicObject entry = entryData.get(i);
            // The certificate type, number and name of the row being checked. The name appears
            // only in the message text.
            DynamicObject cerType = entry.getDynamicObject("certificatetype");
            String cerNo = entry.getString("certificatenumber");
            String name = entry.getString("name");
            // 预人职数据循环, 判断查出预人职中个人证件类型与个人证件号完全一致
            for (DynamicObject dyByCerNo : dyByCerNos) {
                // The stored bills came from a loose search on certificate numbers, so each of
                // their entry rows is checked here for an exact match.
                DynamicObjectCollection entryentity = dyByCerNo.getDynamicObjectCollection("entryentity");
                // A stored row counts as the same person only when both the certificate type
                // object and the certificate number are equal. A matching number with a different
                // type is not reported.
                List<DynamicObject> isExist = entryentity.stream().filter(dy -> dy.getDynamicObject("certificatetype").equals(cerType) && dy.getString("certificatenumber").equals(cerNo)).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(isExist)) {
                    String bigBillNo = preOnBrd.getString("billno");
                    String repeatBillNo = dyByCerNo.getString("billno");
                    // A match is reported only when both bill numbers are non-empty and differ.
                    // This keeps the bill being validated from flagging itself. For example,
                    // current bill A finding the person in bill B reports B, but finding them in A
                    // reports nothing.
                    if (HRStringUtils.isNotEmpty(bigBillNo) && HRStringUtils.isNotEmpty(repeatBillNo) && !bigBillNo.equals(repeatBillNo)) {
                        // One line is added per matching stored bill, so a person found in two
                        // other bills produces two lines for the same row.
                        errMsg = String.format(ResManager.loadKDString("%1$s第%2$s行:检测到%3$s当前有在途的预入职申请：%4$s，不可为同一人员重复发起。", "PreOnBrdHelper_0", "hr-hom-formplugin"), errMsg, i + 1, name, dyByCerNo.getString("billno"));
                        LOGGER.info("PreOnBrdBillEdit.preUniqueValidate:{}", isExist);
                        if ((i < entryData.size())) {
                            errMsg = ResManager.loadKDString(errMsg+"\n", "", "hr-hom-formplugin");
                        }
                    }
                }
            }
        }
        if (StringUtils.isEmpty(errMsg)) {
            return Optional.empty();
        }
        return Optional.of(errMsg);
    }


    /**
     * 入职去重校验
     */
    public static Set<DynamicObject> onBrdUniqueValidate(List<DynamicObject> onBrdList) {
        // The duplicate check covers these three fields, in the order they are added below.
        List<String> validateFields = new ArrayList<>();
        // 个人证件号
        validateFields.add("certificatenumber");
        // 个人邮箱
        validateFields.add("peremail");
        // 个人电话
        validateFields.add("phone");
        // Returns the set of objects the service flags across these fields. fieldUniqueValidate
        // passes this set on to build its repeat message.
        return IOnbrdCommonAppService.getInstance().validSameFieldByHomForPre(validateFields, onBrdList);
    }

    /**
     * 导入单据转换为入职数据
     * @param billDataList 单据数据
     * @return 入职数据
     */
    public static List<DynamicObject> importBillDataToOnBrdData(List<ImportBillData> billDataList){
        // Each imported bill contributes its data JSON. Its entryentity is read as a single
        // JSONObject, so each imported bill yields exactly one onboarding object.
        List<JSONObject> jsonObjects = billDataList.stream().map(ImportBillData::getData).collect(Collectors.toList());
        List<JSONObject> entryEntities = jsonObjects.stream().map(e -> e.getJSONObject("entryentity")).collect(Collectors.toList());
        // A single header id is shared by all imported rows as preuniqueid, while each row gets
        // its own onboarding id from the batch.
        long preOnBrdPkId = ORM.create().genLongId("hom_preonbrdbasebill");
        long[] onbrdIds = ORM.create().genLongIds("hom_onbrdinfo", entryEntities.size());
        List<DynamicObject> onBrdList = new ArrayList<>(1);
        for (int i = 0; i < entryEntities.size(); i++) {
            JSONObject preOnBrdEntry = entryEntities.get(i);
            // The location code gets a leading "+" only when it is non-empty and lacks one. For
            // example, "86" with phone code "12345" gives "+86-12345", while "+86" is kept as is.
            String locationCode = preOnBrdEntry.getString("locationcode");
            if (HRStringUtils.isNotEmpty(locationCode)) {
                if (!locationCode.startsWith("+") ) {
                    locationCode = "+" + locationCode;
                }
            }
            String phoneCode = preOnBrdEntry.getString("phonecode");
            // The combined phone replaces any "phone" value in the row before the field copy
            // below, so the onboarding object receives this combined form.
            preOnBrdEntry.put("phone", locationCode + "-" + phoneCode);

            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hom_onbrdinfo");
            DynamicObject onbrdInfo = hrBaseServiceHelper.generateEmptyDynamicObject();

            // 预生成一个入职单的id
            long onbrdId = onbrdIds[i];
            onbrdInfo.set("id", onbrdId);
            // Both ids are written into the entry JSON itself, so later steps that read the import
            // row can find its onboarding id and shared header id.
            preOnBrdEntry.put("prepkid", onbrdId);
            preOnBrdEntry.put("preuniqueid", preOnBrdPkId);

            //审核状态
            onbrdInfo.set("auditstatus", "A");
            //单据状态
            onbrdInfo.set("billstatus", BillStatusEnum.SAVE.getCode());
            //入职办理状态
            onbrdInfo.set("enrollstatus", OnbrdStatusEnum.WAIT_START.getValue());
            // Unlike buildOnbrdInfo, this builder sets no org, ajobscmorg, hrbu or pre-onboarding
            // links, only the status, audit and copied fields.
            onbrdInfo.set("creator", RequestContext.get().getCurrUserId());
            onbrdInfo.set("modifier", RequestContext.get().getCurrUserId());
            onbrdInfo.set("createtime", new Date());
            onbrdInfo.set("modifytime", new Date());
            onbrdInfo.set("viewtype", ViewTypeEnum.ROUTINE.getCode());
            setValue("pbillno","candidatenumber", preOnBrdEntry,onbrdInfo);
            setValue("aadminorg", "aadminorg", preOnBrdEntry, onbrdInfo);
            setValue("name", "name", preOnBrdEntry, onbrdInfo);
            setValue("gender", "gender", preOnBrdEntry, onbrdInfo);
            setValue("certificatetype", "certificatetype", preOnBrdEntry, onbrdInfo);
            setValue("certificatenumber", "certificatenumber", preOnBrdEntry, onbrdInfo);
            setValue("phone", "phone", preOnBrdEntry, onbrdInfo);
            setValue("peremail", "peremail", preOnBrdEntry, onbrdInfo);
            setValue("nationality", "nationality", preOnBrdEntry, onbrdInfo);
            setValue("employeeno", "employeeno", preOnBrdEntry, onbrdInfo);
            setValue("enterprise", "enterprise", preOnBrdEntry, onbrdInfo);
            setValue("managementscope", "managementscope", preOnBrdEntry, onbrdInfo);
            setValue("acompany", "acompany", preOnBrdEntry, onbrdInfo);
            setValue("baselocation", "baselocation", preOnBrdEntry, onbrdInfo);
            setValue("contractlocation", "contractlocation", preOnBrdEntry, onbrdInfo);
            setValue("workcalendar", "workcalendar", preOnBrdEntry, onbrdInfo);
            setValue("apositiontype", "apositiontype", preOnBrdEntry, onbrdInfo);
            setValue("ajob", "ajob", preOnBrdEntry, onbrdInfo);
            setValue("jobgradescm", "jobgradescm", preOnBrdEntry, onbrdInfo);
            setValue("jobgrade", "ajobgrade", preOnBrdEntry, onbrdInfo);
            setValue("joblevel", "ajoblevel", preOnBrdEntry, onbrdInfo);
            setValue("onbrdtype", "onbrdtype", preOnBrdEntry, onbrdInfo);
            setValue("paffaction", "affaction", preOnBrdEntry, onbrdInfo);
            setValue("plaborreltype", "laborreltype", preOnBrdEntry, onbrdInfo);
            setValue("plaborrelstatus", "laborrelstatus", preOnBrdEntry, onbrdInfo);
            setValue("pposstatus", "posstatus", preOnBrdEntry, onbrdInfo);
            setValue("onbrdtcity", "onbrdtcity", preOnBrdEntry, onbrdInfo);
            setValue("dependency", "dependency", preOnBrdEntry, onbrdInfo);
            setValue("dependencytype", "dependencytype", preOnBrdEntry, onbrdInfo);
            setValue("empgroup", "empgroup", preOnBrdEntry, onbrdInfo);
            setValue("effectdate", "effectdate", preOnBrdEntry, onbrdInfo);
            setValue("validuntil", "validuntil", preOnBrdEntry, onbrdInfo);
            setValue("handler", "handler", preOnBrdEntry, onbrdInfo);
            setValue("isprobation", "isprobation", preOnBrdEntry, onbrdInfo);
            setValue("probationtime", "probationtime", preOnBrdEntry, onbrdInfo);
            setValue("perprobationtime", "perprobationtime", preOnBrdEntry, onbrdInfo);
            setValue("ppostype", "postype", preOnBrdEntry, onbrdInfo);
            setValue("recruittype", "recruittype", preOnBrdEntry, onbrdInfo);
            setValue("recruitsource", "recruitsource", preOnBrdEntry, onbrdInfo);
            setValue("resumeno", "resumeno", preOnBrdEntry, onbrdInfo);
            setValue("offernumber", "offernumber", preOnBrdEntry, onbrdInfo);
            setValue("teacher", "teacher", preOnBrdEntry, onbrdInfo);
            setValue("joblevelscm","joblevelscm",preOnBrdEntry,onbrdInfo);

            // The list order follows the import order, and the validators use that order for their
            // row numbers.
            onBrdList.add(onbrdInfo);
        }
        return onBrdList;
    }

    /**
     * 校验数据格式
     * @param onBrdList 入职单信息
     * @return 校验提示
     */
    public static Optional<String> formatValidate(List<DynamicObject> onBrdList) {
        // Each distinct phone is verified once in a batch, so repeated numbers are checked only
        // one time.
        List<String> phones = onBrdList.stream().map(onBrd -> onBrd.getString("phone")).distinct().collect(Collectors.toList());
        Map<String, Boolean> telephoneVerifyMap = PreOnbrdUtil.getInstance().telephoneVerify(phones);
        StringBuilder errMsg = new StringBuilder();
        for (int i = 0; i < onBrdList.size(); i++) {
            DynamicObject onBrdDy = onBrdList.get(i);
            String phone = onBrdDy.getString("phone");
            // A phone that is missing from the verification map is treated as invalid (false) when
            // its row's format is checked.
            Boolean verifyResult = telephoneVerifyMap.getOrDefault(phone, Boolean.FALSE);
            String checkFormat = PreOnbrdUtil.getInstance().checkFormat(onBrdDy, verifyResult);
            if (HRStringUtils.isNotEmpty(checkFormat)) {
                // Row numbers are 1-based positions in the list, and each problem row adds one
                // line ending in a newline.
                errMsg.append(String.format(ResManager.loadKDString("第%1$s行:%2$s", "PreOnBrdHelper_1", "hr-hom-formplugin"), new Object[]{i + 1, checkFormat}))
                .append("\n");
            }
        }
        // The StringBuilder counts as non-empty once any line has been appended, since ObjectUtils
        // checks a CharSequence by its length.
        if (ObjectUtils.isNotEmpty(errMsg)) {
            return Optional.of(errMsg.toString());
        }
        return Optional.empty();
    }

    /**
     * 校验重复数据
     * @param onBrdList 入职单数据
     * @return 校验提示
     */
    public static Optional<String> fieldUniqueValidate(List<DynamicObject> onBrdList) {
        // In-list duplicates over certificate number, email and phone are found first. They are
        // then combined with the person-existence results into one message.
        Set<DynamicObject> onBrdRepeatDys = onBrdUniqueValidate(onBrdList);
        List<String> fieldNames = ImmutableList.of("phone","certificatenumber","peremail");
        // These are the same three fields that validPersonIsExistByHspm checks when no key name is
        // given. The results are keyed by onboarding id as a string.
        Map<String, String> checkResultMap = IHomToHrpiAppService.getInstance().checkAndTipByPersonFieldsForPre(onBrdList, fieldNames);
        LOGGER.info("validPersonIsExistByHspm.checkResultMap:{}", checkResultMap);
        // Duplicates and existing-person tips are merged into one text by PreOnBrdCommonUtil. A
        // blank result means no problem was found.
        String repeatErrorMessage = PreOnBrdCommonUtil.getRepeatErrorMessage(onBrdRepeatDys, onBrdList,checkResultMap);
        if (StringUtils.isNotBlank(repeatErrorMessage)) {
            return Optional.of(repeatErrorMessage);
        }
        return Optional.empty();
    }

    /***
     * 校验必录项
     * @param onBrdList 入职单据数据
     * @return 校验信息
     */
    public static Optional<String> mustInputValidate(List<DynamicObject> onBrdList) {
        // Which fields are required, and how the message reads, is decided entirely by
        // PreOnBrdCommonUtil. A blank result maps to an empty Optional.
        String mustInputErrorMessage = PreOnBrdCommonUtil.getMustInputErrorMessage(onBrdList);
        if (StringUtils.isNotBlank(mustInputErrorMessage)) {
            return Optional.of(mustInputErrorMessage);
        }
        return Optional.empty();
    }

}
