/*
 * Implements the shared onboarding-bill application operations. It covers format checks for phone,
 * email, bank account and certificate numbers, duplicate searches against other onboarding bills,
 * permission checks, and required-field and effective-date validation that return error text per
 * bill id. Most methods load bills through IOnbrdBillDomainService and activity overviews through
 * IActivityDomainService, then build maps keyed by onboarding bill id. Edit locks pair a
 * data-mutex lock with two HRAppCache regions: one maps a bill id to a JSON object of child page
 * number to lock time, and the other records the locking user. Each child page that acquires must
 * release before the underlying mutex is freed. Mobile login links come from running the rule
 * engine per bill to pick a login configuration, resolving that configuration's number, and
 * building a guest URL for the bill's candidate.
 */
package kd.hr.hom.business.application.impl.onbrd;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.web.dto.SafeUrlDTO;
import kd.bos.ext.hr.web.util.HrGuestUrlUtil;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.i18n.api.model.TelephoneParseResult;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.common.ReentryRuleService;
import kd.hr.hom.business.application.hrcs.IHomToHrcsAppService;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.application.impl.page.CertificatePageServiceImpl;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.repository.common.BaseDataRepository;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.common.IBaseDataDomainService;
import kd.hr.hom.business.domain.service.common.IHomConfigService;
import kd.hr.hom.business.domain.service.common.IHomDataMutexService;
import kd.hr.hom.business.domain.service.common.IHomRuleEngineService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.AcceptManageEnum;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.ActivityStatusEnum;
import kd.hr.hom.common.enums.CollectApproveStatusEnum;
import kd.hr.hom.common.enums.CollectManageStatusEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.PositionTypeEnum;
import kd.hr.hom.common.enums.PreEnrollStatusEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;
import kd.hr.hom.common.enums.SynchStatusEnum;
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.hr.hom.common.util.PreOnBrdCommonUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no instance state; everything shared between calls lives in the data store, the data-mutex
 * service and the HRAppCache regions named by the constants below.
 */
public class OnbrdCommonAppServiceImpl implements IOnbrdCommonAppService {

    private static final Log logger = LogFactory.getLog(OnbrdCommonAppServiceImpl.class);

    /**
     * Cache region whose entries map an onboarding bill id to a JSON object of child page number
     * to acquire time in milliseconds, plus a "user" key. tryRequireLockWithOnbrdBill writes it
     * and releaseLockWithOnbrdBill reads it.
     */
    private static final String KEY_DATAMUTEX_ONBRDBILL = "hom:DataMutex:onbrdbill";

    /**
     * Cache region mapping an onboarding bill id to the user who first took the modify lock;
     * releaseLockWithOnbrdBill(Long) compares it with the current user before releasing.
     */
    private static final String KEY_DATAMUTEX_USERID = "hom:DataMutex:userId";

    /**
     * Same page-map pattern as KEY_DATAMUTEX_ONBRDBILL but for the check-in bill save lock;
     * entries in this region carry no "user" key.
     */
    private static final String KEY_DATAMUTEX_CHECK = "hom:DataMutex:check";

    /**
     * Cache region recording who first took the check-in lock for a bill id; cleared when the last
     * child page releases.
     */
    private static final String KEY_DATAMUTEX_CHECK_USERID = "hom:DataMutex-check:userId";

    /**
     * Fields loaded for activity overviews in getActivityInsInfoMap; the entry's activity and
     * activityins references are then navigated to match by number or id.
     */
    private static final String PROPERTIES_ACTIVITYINFO = "id,onbrd,activityscheme,"
            + "entryentity.activity,entryentity.activityins,entryentity.createtime,entryentity.latestdeadline";

    /**
     * Field list for the duplicate queries in batchValidField; certificatetype.id is loaded so
     * callers can pair a certificate number with its type.
     */
    public static final String SELECT_PROPERTIES =
            "billno,candidatenumber,certificatenumber,phone,peremail," + "certificatetype,certificatetype.id";

    /**
     * Returns true as soon as any onboarding bill references a candidate with this number,
     * whatever its enrollment status; only the candidate field is loaded because only existence
     * matters.
     */
    @Override
    public boolean validateDuplicateWithCandidateNum(String candidateNumber) {
        QFilter qFilter = new QFilter("candidate.number", "=", candidateNumber);
        DynamicObject[] onbrdBills =
                IOnbrdBillDomainService.getInstance().findOnbrdBills("candidate", new QFilter[] {qFilter});
        if (!HRArrayUtils.isEmpty(onbrdBills)) {
            return true;
        }
        return false;
    }

    /**
     * Counts a certificate as duplicated only against bills still in WAIT_START or WAIT_ONBRD;
     * bills in any other status with the same type and number are ignored.
     */
    @Override
    public boolean validateDuplicateWithCertificate(long certificateTypeId, String certificateNumber) {
        QFilter qFilter = new QFilter("certificatetype", "=", certificateTypeId);
        qFilter.and("certificatenumber", "=", certificateNumber);
        Set<String> enrollStatusSet = Sets.newHashSetWithExpectedSize(2);
        enrollStatusSet.add(OnbrdStatusEnum.WAIT_START.toString());
        enrollStatusSet.add(OnbrdStatusEnum.WAIT_ONBRD.toString());
        qFilter.and("enrollstatus", "in", enrollStatusSet);
        DynamicObject[] onbrdBills =
                IOnbrdBillDomainService.getInstance().findOnbrdBills("candidate", new QFilter[] {qFilter});
        if (!HRArrayUtils.isEmpty(onbrdBills)) {
            return true;
        }
        return false;
    }

    /**
     * Shows one error notification naming every matched bill, saying their data is being edited
     * and opName cannot run now. Ids that match no bill are silently dropped, and when none match
     * nothing is shown.
     */
    @Override
    public void showMutexMsgWithOnbrdBill(IFormView formView, Collection<Long> onbrdBillIds, String opName) {
        QFilter qFilter = new QFilter("id", "in", onbrdBillIds);
        DynamicObject[] onbrdBills =
                IOnbrdBillDomainService.getInstance().findOnbrdBills("name", new QFilter[] {qFilter});
        if (HRArrayUtils.isEmpty(onbrdBills)) {
            return;
        }
        StringBuilder nameStr = new StringBuilder();
        Stream.of(onbrdBills)
                .forEach(onbrdBill -> nameStr.append(onbrdBill.getLocaleString("name").getLocaleValue()).append(','));
        // The array is non-empty here, so the builder always ends with one extra comma to drop;
        // e.g. "Zhang,Li," becomes "Zhang,Li".
        String name = nameStr.substring(0, nameStr.length() - 1);
        formView.showErrorNotification(String.format(ResManager.loadKDString("%1$s的信息正在被编辑，不能%2$s，请稍候重试",
                "OnbrdCommonAppServiceImpl_0", "hr-hom-business"), name, opName));
    }

    @Override
    public DynamicObject getOnBrdDyo(long onbrdId, String properties) {
        return IOnbrdBillDomainService.getInstance().findOnbrdBillById(properties, onbrdId);
    }

    /**
     * Recomputes iseligibleonboard for each bill, saves it and returns the same flag per bill id.
     * A bill with no activity overview counts as eligible; otherwise isEligibleOnboard decides
     * from the overview entries together with the bill's preenrollstatus and the collect record's
     * collect, approve and accept statuses. Ids not found in the store get no key in the result.
     */
    @Override
    public Map<Long, Boolean> refreshOnbrdCondition(Long[] onbrdIds) {
        logger.info("Start refreshOnbrdCondition");
        // Null or empty input returns an empty mutable map without querying or saving anything.
        if (HRArrayUtils.isEmpty(onbrdIds)) {
            return new HashMap<>();
        }
        Map<Long, Boolean> result = Maps.newHashMapWithExpectedSize(onbrdIds.length);
        // 查询入职数据
        QFilter qFilter = new QFilter("id", "in", onbrdIds);
        final String properties = new StringBuilder("iseligibleonboard").append(',').append("preenrollstatus").toString();
        DynamicObject[] onbrdInfos =
                IOnbrdBillDomainService.getInstance().findOnbrdBills(properties, new QFilter[] {qFilter});
        // 查询入数据办理情况信息
        QFilter onbrdFilter = new QFilter("onbrd", "in", onbrdIds);
        // taskstatus is loaded with the entries because isEligibleOnboard reads it from each
        // activity instance.
        DynamicObject[] activityOverviewDys = IActivityDomainService.getInstance().findActivityInfos(
                "id,onbrd.id,activityscheme,entryentity.activity,entryentity.activityins,entryentity.taskstatus,entryentity.createtime,entryentity.latestdeadline,entryentity.bindbizbillid",
                onbrdFilter);
        // When several overviews point to the same bill, the merge function keeps the one met
        // later in query order, so at most one overview per bill is evaluated; the maps below
        // merge the same way.
        Map<Long, DynamicObject> activityInfoMap = Stream.of(activityOverviewDys)
                .collect(Collectors.toMap(activityInfo -> activityInfo.getDynamicObject("onbrd").getLong("id"),
                        activityInfo -> activityInfo, (oldValue, newValue) -> newValue));
        // 预约信息map
        Map<Long, String> appointStatusMap = Stream.of(onbrdInfos)
                .collect(Collectors.toMap(onbrdBill -> onbrdBill.getLong("id"),
                        onbrdBill -> onbrdBill.getString("preenrollstatus"), (oldValue, newValue) -> newValue));

        // 信息收集信息map
        DynamicObject[] collectActivitys = HomCommonRepository.queryDynamicObjects("hom_collect",
                "onboard,collectstatus,approvestatus,acceptstatus", new QFilter("onboard", "in", onbrdIds));

        // The three status maps are built from the same hom_collect rows keyed by onboard.id. A
        // bill without a collect row gets null statuses, and null never equals the pass values
        // checked in isEligibleOnboard.
        Map<Long, String> collectStatusMap = Stream.of(collectActivitys)
                .collect(Collectors.toMap(collectInfo -> collectInfo.getLong("onboard.id"),
                        collectInfo -> collectInfo.getString("collectstatus"), (oldValue, newValue) -> newValue));
        // 信息审核信息map
        Map<Long, String> auditStatusMap = Stream.of(collectActivitys)
                .collect(Collectors.toMap(collectInfo -> collectInfo.getLong("onboard.id"),
                        collectInfo -> collectInfo.getString("approvestatus"), (oldValue, newValue) -> newValue));
        // 数据受理信息map
        Map<Long, String> acceptanceStatusMap = Stream.of(collectActivitys)
                .collect(Collectors.toMap(collectInfo -> collectInfo.getLong("onboard.id"),
                        collectInfo -> collectInfo.getString("acceptstatus"), (oldValue, newValue) -> newValue));

        for (DynamicObject onbrdBill : onbrdInfos) {
            Long onbrdId = onbrdBill.getLong("id");
            DynamicObject activityOverviewDy = activityInfoMap.get(onbrdId);
            // No overview means there are no activities to gate on, so the bill is marked eligible
            // directly.
            if (HRObjectUtils.isEmpty(activityOverviewDy)) {
                onbrdBill.set("iseligibleonboard", Boolean.TRUE);
                result.put(onbrdId, Boolean.TRUE);
            } else {
                DynamicObjectCollection entryEntityDys = activityOverviewDy.getDynamicObjectCollection("entryentity");
                Boolean isEligibleOnboard = isEligibleOnboard(entryEntityDys, appointStatusMap.get(onbrdId),
                        collectStatusMap.get(onbrdId), auditStatusMap.get(onbrdId), acceptanceStatusMap.get(onbrdId));
                onbrdBill.set("iseligibleonboard", isEligibleOnboard);
                result.put(onbrdId, isEligibleOnboard);
            }
        }
        // All loaded bills are saved in one call after every flag is set, so the stored flags and
        // the returned map agree.
        IOnbrdBillDomainService.getInstance().saveOnbrdBillInfos(onbrdInfos);
        logger.info("End refreshOnbrdCondition");
        return result;
    }

    /**
     * Checks run in order: an empty phone passes; then the i18n service parses it and the parsed
     * number is format-checked against the countries the parse produced. Any exception, null
     * result or failed step returns the generic format message. The 30-character limit is checked
     * only after the format passes, so an overlong but well-formed number gets the length message.
     */
    @Override
    public Optional<String> validatePhone(String phone) {
        if (HRStringUtils.isEmpty(phone)) {
            return Optional.empty();
        }
        String validateErrorMsg =
                ResManager.loadKDString("联系电话格式错误，请重新填写", "OnbrdCommonAppServiceImpl_7", "hr-hom-business");
        try {
            TelephoneParseResult telephoneParseResult = I18nServiceHelper.parseTelephone(phone);
            if (telephoneParseResult == null || !telephoneParseResult.isSuccess()) {
                logger.info("Fail I18nServiceHelper.parseTelephone");
                return Optional.of(validateErrorMsg);
            }
            // The country list from the parse result is passed as an array so the format check is
            // limited to the countries the number was recognised for.
            Map<String, String> validateResult =
                    I18nServiceHelper.verifyTelephoneNumberFormat(telephoneParseResult.getTelephone(),
                            telephoneParseResult.getCountryList().toArray(new String[0]));
            if (validateResult != null) {
                logger.info("validateResult:" + JSONObject.toJSONString(validateResult));
            }
            // A result map without "code" defaults to "true", so only an explicit code that does
            // not parse as true fails; Boolean.parseBoolean gives false for anything but a
            // case-insensitive "true", e.g. "false" or "0".
            if (validateResult == null
                    || !Boolean.parseBoolean(validateResult.getOrDefault("code", Boolean.TRUE.toString()))) {
                logger.info("Fail I18nServiceHelper.verifyTelephoneNumberFormat");
                return Optional.of(validateErrorMsg);
            }
        } catch (Exception exception) {
            logger.error(exception);
            return Optional.of(validateErrorMsg);
        }
        if (phone.length() > 30) {
            String msg = ResManager.loadKDString("联系电话长度不能大于30，请重新填写", "OnbrdCommonAppServiceImpl_2", "hr-hom-business");
            return Optional.of(msg);
        }
        return Optional.empty();
    }

    /**
     * 验证手机号码
     *
     * @param phone
     *            手机号码
     * @param fieldName
     *            字段名
     * @return 错误信息
     */
    @Override
    public Optional<String> validatePhone(String phone, String fieldName) {
        // Same flow as the single-argument version, but the format message names fieldName through
        // MessageFormat; the over-length message still names the contact phone whatever fieldName
        // is.
        if (HRStringUtils.isEmpty(phone)) {
            return Optional.empty();
        }
        String validateErrorMsg = MessageFormat.format(ResManager.loadKDString("{0}格式错误，请重新填写;",
                "OnbrdCommonAppServiceImpl_11", "hr-hom-business"), fieldName);
        try {
            TelephoneParseResult telephoneParseResult = I18nServiceHelper.parseTelephone(phone);
            if (telephoneParseResult == null || !telephoneParseResult.isSuccess()) {
                logger.info("Fail I18nServiceHelper.parseTelephone");
                return Optional.of(validateErrorMsg);
            }
            Map<String, String> validateResult =
                    I18nServiceHelper.verifyTelephoneNumberFormat(telephoneParseResult.getTelephone(),
                            telephoneParseResult.getCountryList().toArray(new String[0]));
            if (validateResult != null) {
                logger.info("validateResult:" + JSONObject.toJSONString(validateResult));
            }
            if (validateResult == null
                    || !Boolean.parseBoolean(validateResult.getOrDefault("code", Boolean.TRUE.toString()))) {
                logger.info("Fail I18nServiceHelper.verifyTelephoneNumberFormat");
                return Optional.of(validateErrorMsg);
            }
        } catch (Exception exception) {
            logger.error(exception);
            return Optional.of(validateErrorMsg);
        }
        if (phone.length() > 30) {
            String msg = ResManager.loadKDString("联系电话长度不能大于30，请重新填写", "OnbrdCommonAppServiceImpl_2", "hr-hom-business");
            return Optional.of(msg);
        }
        return Optional.empty();
    }

    /**
     * The account must consist entirely of 13 to 19 digits because matches() tests the whole
     * string: "6222021234567890" (16 digits) passes, while "6222 0212 3456" fails on the spaces.
     * There is no empty check, so an empty string fails the pattern and returns the bank card
     * message.
     */
    @Override
    public Optional<String> checkAccount(String account) {
        Pattern pattern = Pattern.compile("\\d{13,19}");
        Matcher isNum = pattern.matcher(account);
        if (!isNum.matches()) {
            String msg = ResManager.loadKDString("银行卡号错误，应为13-19位数字", "Bankcard_4", "hr-hom-formplugin");
            return Optional.of(msg);
        }
        return Optional.empty();
    }

    /**
     * An empty email passes. Length over 100 is checked before format, so a 120-character string
     * gets the length message even when it is also malformed.
     */
    @Override
    public Optional<String> validateEmail(String email) {
        if (HRStringUtils.isEmpty(email)) {
            return Optional.empty();
        }
        if (email.length() > 100) {
            String msg = ResManager.loadKDString("邮箱的长度不能大于100，请重新填写", "OnbrdCommonAppServiceImpl_3", "hr-hom-business");
            return Optional.of(msg);
        }
        // 邮箱格式校验
        if (!StringUtils.isEmail(email)) {
            String msg = ResManager.loadKDString("电子邮箱格式错误，请重新填写", "OnbrdCommonAppServiceImpl_6", "hr-hom-business");
            return Optional.of(msg);
        }
        return Optional.empty();
    }

    /**
     * 验证邮箱
     *
     * @param email
     *            邮箱
     * @param emailName
     *            邮箱名称
     * @return 错误信息
     */
    @Override
    public Optional<String> validateEmail(String email, String emailName) {
        // Same order as the single-argument version, with both messages naming emailName instead
        // of a fixed field.
        if (HRStringUtils.isEmpty(email)) {
            return Optional.empty();
        }
        if (email.length() > 100) {
            String msg = MessageFormat.format(
                    ResManager.loadKDString("{0}的长度不能大于100，请重新填写",
                            "CollectFieldVerifyServiceImpl_20", "hr-hom-business"),
                    emailName);
            return Optional.of(msg);
        }
        // 邮箱格式校验
        if (!StringUtils.isEmail(email)) {
            String msg = MessageFormat.format(
                    ResManager.loadKDString("{0}格式错误，请重新填写",
                            "CollectFieldVerifyServiceImpl_21", "hr-hom-business"),
                    emailName);
            return Optional.of(msg);
        }
        return Optional.empty();
    }

    /**
     * The format rules per certificate type live in CertificatePageServiceImpl.validateCreNumber;
     * a false result maps to one fixed message.
     */
    @Override
    public Optional<String> validateCertificateNum(DynamicObject credentialsType, String credentialsNumber) {
        boolean isPass = new CertificatePageServiceImpl().validateCreNumber(credentialsType, credentialsNumber);
        if (!isPass) {
            String msg =
                    ResManager.loadKDString("证件号码格式有误，请重新填写", "OnbrdCommonAppServiceImpl_5", "hr-hom-business");
            return Optional.of(msg);
        }
        return Optional.empty();
    }

    /**
     * Checks the current request user against the entity and permission item inside the app whose
     * id comes from the business-app record looked up by the number "hom".
     */
    @Override
    public boolean checkPermission(String entityNum, String permItemId) {
        Long userId = RequestContext.get().getCurrUserId();
        String appId = BaseDataRepository.getBizAppInfo("hom", "id").getString("id");
        return PermissionServiceHelper.checkPermission(userId, appId, entityNum, permItemId);
    }

    /**
     * Resolves the permission item id from its number through the HRCS service, then calls
     * checkPermission through the service instance rather than directly on this object.
     */
    @Override
    public boolean checkPermissionByNum(String entityId, String permNumber) {
        return IOnbrdCommonAppService.getInstance().checkPermission(entityId,
                IHomToHrcsAppService.getInstance().getPermPermitemId(permNumber));
    }

    /**
     * On success it only logs. On failure it builds the message from the entity's form caption and
     * the permission item's name, logs it as an error, shows it on formView and returns false.
     */
    @Override
    public boolean checkPermissionAndShowTips(String entityNum, String permItemId, IFormView formView) {
        if (checkPermission(entityNum, permItemId)) {
            logger.info(new StringBuilder("checkPermission pass ").append(entityNum).append(',').append(permItemId)
                    .append(',').append(RequestContext.get().getCurrUserId()).toString());
            return true;
        }
        String entityName = FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
        String permItemName = IBaseDataDomainService.getInstance().getPermItemNameById(permItemId);
        String msg = String.format(
                ResManager.loadKDString("无“%1$s”的“%2$s”的权限，请联系管理员。",
                        "OnbrdCommonAppServiceImpl_8", "hr-hom-business"),
                entityName, permItemName);
        logger.error(msg);
        formView.showErrorNotification(msg);
        return false;
    }

    /**
     * Takes the "modify" data-mutex on hom_onbrdinfo for the bill and, on success, records in the
     * cache that childPageNum holds it. Several child pages of one bill can register under the
     * same lock, and releaseLockWithOnbrdBill(Long, String) frees the mutex only after the last
     * page entry is removed. A null or zero id returns false without touching the mutex.
     */
    @Override
    public boolean tryRequireLockWithOnbrdBill(Long onbrdId, IFormView formView, String childPageNum) {
        if (onbrdId == null || onbrdId == 0) {
            return false;
        }
        boolean flag = IHomDataMutexService.getInstance().requireLock(onbrdId.toString(), "hom_onbrdinfo", formView,
                "modify", false, "1");
        // 锁成功后，添加锁的操作子菜单，加锁时间到cache中
        if (flag) {
            // 占有锁的分页面和时间
            IHRAppCache cache = HRAppCache.get(KEY_DATAMUTEX_ONBRDBILL);
            JSONObject jsonObject = cache.get(onbrdId.toString(), JSONObject.class);
            // The holder cache is written only when no page entry exists yet, so it records the
            // user of the first page; later pages just add their entry.
            if (jsonObject == null || jsonObject.isEmpty()) {
                jsonObject = new JSONObject();
                // 占有锁的人
                IHRAppCache userIdCache = HRAppCache.get(KEY_DATAMUTEX_USERID);
                userIdCache.put(onbrdId.toString(), RequestContext.get().getCurrUserId());
            }
            // Re-acquiring from the same childPageNum overwrites its timestamp instead of adding a
            // second entry; e.g. {"basic":t1,"user":42} becomes {"basic":t2,"user":42}.
            jsonObject.put(childPageNum, System.currentTimeMillis());
            jsonObject.put("user", RequestContext.get().getCurrUserId());
            // The JSON object is written back because changes to the object read from the cache
            // are only kept by this put.
            cache.put(onbrdId.toString(), jsonObject);

            logger.info(jsonObject.toJSONString());
            logger.info(new StringBuilder(childPageNum).append(" Require_lock_cache_childview:").append(onbrdId)
                    .toString());
        }
        return flag;
    }

    /**
     * 释放锁操作
     *
     * @param onbrdId
     * @return 是否释放成功
     */
    @Override
    public boolean releaseLockWithOnbrdBill(Long onbrdId, String childPageNum) {
        // 去掉父页面锁的分页面和时间
        IHRAppCache cache = HRAppCache.get(KEY_DATAMUTEX_ONBRDBILL);
        // Reads the page map for the bill. Only the user stored under "user" may remove a page
        // entry; a missing stored user, a missing current user or a different user returns false
        // and leaves the cache and lock unchanged.
        JSONObject jsonObject = cache.get(onbrdId.toString(), JSONObject.class);
        Long userId = null;
        if (jsonObject != null && !jsonObject.isEmpty()) {
            if (jsonObject.get("user") != null) {
                userId = Long.valueOf(jsonObject.get("user").toString());
            }
            Long currUserId = RequestContext.get().getCurrUserId();
            if (userId == null || currUserId == null || currUserId.compareTo(userId) != 0) {
                // 非锁持有人不释放锁
                return false;
            }
            jsonObject.remove(childPageNum);
            // When "user" is the only key left, it is removed too so the block below sees an empty
            // map and releases the mutex; e.g. {"basic":t,"user":42} minus "basic" gives
            // {"user":42}, then {}.
            if (jsonObject.size() == 1 && jsonObject.containsKey("user")) {
                jsonObject.remove("user");
            }
            logger.info(jsonObject.toJSONString());
            logger.info(new StringBuilder(childPageNum).append(" remove_lock_cache_childview:").append(onbrdId)
                    .toString());
            cache.put(onbrdId.toString(), jsonObject);
        }
        // 如果锁的操作的分页面对象为空，则释放父页面的锁，清除父页面的缓存对象
        if (jsonObject == null || jsonObject.isEmpty()) {
            // Reached when no page entry remains or when the cache held nothing for this bill, so
            // a release for a bill with no cache entry still calls the data-mutex release. Both
            // cache regions are cleared before the mutex is released.
            cache.remove(onbrdId.toString());
            // 去掉父页面锁的人
            IHRAppCache userIdCache = HRAppCache.get(KEY_DATAMUTEX_USERID);
            userIdCache.remove(onbrdId.toString());

            logger.info(new StringBuilder("release_lock_by_allchildview:").append(onbrdId).toString());
            return IHomDataMutexService.getInstance().release(onbrdId.toString(), "hom_onbrdinfo", "modify");
        }
        // Other child pages still hold entries, so the mutex stays taken and false is returned.
        logger.info(new StringBuilder("cannot release_lock_by_allchildview:").append(onbrdId).toString());
        return false;
    }

    /**
     * Releases the whole bill lock at once: page entries are not inspected, only the holder stored
     * under KEY_DATAMUTEX_USERID must equal the current user. Both cache regions are then cleared
     * and the mutex released.
     */
    @Override
    public boolean releaseLockWithOnbrdBill(Long onbrdId) {
        if (onbrdId == null || onbrdId == 0) {
            return false;
        }

        IHRAppCache userIdCache = HRAppCache.get(KEY_DATAMUTEX_USERID);
        Long userId = userIdCache.get(onbrdId.toString(), Long.class);
        long currentUserId = RequestContext.get().getCurrUserId();
        // userId is a Long and currentUserId a primitive long, so the comparison unboxes userId
        // and compares values rather than references.
        if (userId == null || userId != currentUserId) {
            // 非锁持有人不释放锁
            return false;
        }

        logger.info(new StringBuilder(userId.toString()).append(" releaseLockWithOnbrdBill:").append(onbrdId)
                .toString());

        userIdCache.remove(onbrdId.toString());

        IHRAppCache cache = HRAppCache.get(KEY_DATAMUTEX_ONBRDBILL);
        cache.remove(onbrdId.toString());

        return IHomDataMutexService.getInstance().release(onbrdId.toString(), "hom_onbrdinfo", "modify");
    }

    @Override
    public Map<Long, DynamicObject> getActivityInsInfoMap(Collection<Long> onbrdIds, String activityNumber) {
        // The expected-size hint is only a capacity; bills without an overview or without a
        // matching activity instance are absent from the result.
        Map<Long, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(onbrdIds.size());
        // 查询入数据办理情况信息
        QFilter onbrdFilter = new QFilter("onbrd", "in", onbrdIds);
        DynamicObject[] activityOverviewDys =
                IActivityDomainService.getInstance().findActivityInfos(PROPERTIES_ACTIVITYINFO, onbrdFilter);
        // One overview per loaded row; if two overviews share a bill, the one processed later
        // overwrites the earlier map entry.
        for (DynamicObject activityOverviewDy : activityOverviewDys) {
            Long onbrdId = activityOverviewDy.getDynamicObject("onbrd").getLong("id");
            DynamicObject activityInsDy = getActivityInsDy(activityOverviewDy, activityNumber);
            if (HRObjectUtils.isEmpty(activityInsDy)) {
                logger.info(new StringBuilder(onbrdId.toString()).append(" activityInsDy is empty ")
                        .append(activityOverviewDy.getString("id")).toString());
            } else {
                resultMap.put(onbrdId, activityInsDy);
            }
        }
        return resultMap;
    }

    /**
     * Same as the number-based lookup but matches entries by activity id.
     */
    @Override
    public Map<Long, DynamicObject> getActivityInsInfoMap(Collection<Long> onbrdIds, Long activityId) {
        Map<Long, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(onbrdIds.size());
        // 查询入数据办理情况信息
        QFilter onbrdFilter = new QFilter("onbrd", "in", onbrdIds);
        DynamicObject[] activityOverviewDys =
                IActivityDomainService.getInstance().findActivityInfos(PROPERTIES_ACTIVITYINFO, onbrdFilter);
        for (DynamicObject activityOverviewDy : activityOverviewDys) {
            Long onbrdId = activityOverviewDy.getDynamicObject("onbrd").getLong("id");
            DynamicObject activityInsDy = getActivityInsDy(activityOverviewDy, activityId);
            if (HRObjectUtils.isEmpty(activityInsDy)) {
                logger.info(new StringBuilder(onbrdId.toString()).append(" activityInsDy is empty ")
                        .append(activityOverviewDy.getString("id")).toString());
            } else {
                resultMap.put(onbrdId, activityInsDy);
            }
        }
        return resultMap;
    }

    /**
     * Returns the instance of the first entry whose activity number equals activityNumber and
     * whose activityins is set. Matching entries without an instance are skipped so a later
     * matching entry can still be used; null when none qualifies.
     */
    private DynamicObject getActivityInsDy(DynamicObject activityOverviewDy, String activityNumber) {
        DynamicObjectCollection entryEntityDys = activityOverviewDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryEntityDy : entryEntityDys) {
            String entryActivityNumber = entryEntityDy.getString("activity.number");
            if (HRStringUtils.equals(activityNumber, entryActivityNumber)) {
                DynamicObject activityInsDy = entryEntityDy.getDynamicObject("activityins");
                logger.info("activityNumber:" + activityNumber + ",entryActivityNumber:" + entryActivityNumber);
                if (HRObjectUtils.isEmpty(activityInsDy)) {
                    logger.info("entryEntityId:" + entryEntityDy.getString("id") + " activityInsDy is empty:"
                            + entryEntityDy.getString("activityins_id"));
                    continue;
                }
                return activityInsDy;
            }
        }
        return null;
    }

    /**
     * Same search by activity id. Long.equals compares values, so the boxed id from the entry
     * matches by value; activityId itself must not be null.
     */
    private DynamicObject getActivityInsDy(DynamicObject activityOverviewDy, Long activityId) {
        DynamicObjectCollection entryEntityDys = activityOverviewDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryEntityDy : entryEntityDys) {
            Long entryActivityId = entryEntityDy.getLong("activity.id");
            if (activityId.equals(entryActivityId)) {
                DynamicObject activityInsDy = entryEntityDy.getDynamicObject("activityins");
                logger.info("activityId:" + activityId + ",entryActivityId:" + entryActivityId);
                if (HRObjectUtils.isEmpty(activityInsDy)) {
                    logger.info("entryEntityId:" + entryEntityDy.getString("id") + " activityInsDy is empty:"
                            + entryEntityDy.getString("activityins_id"));
                    continue;
                }
                return activityInsDy;
            }
        }
        return null;
    }

    /**
     * Maps each bill to the taskstatus of its matched activity instance; bills with no match are
     * left out, so callers get null from get for them.
     */
    @Override
    public Map<Long, String> getActTaskStatusMap(Collection<Long> onbrdIds, String activityNumber) {
        Map<Long, DynamicObject> activityInsInfoMap = getActivityInsInfoMap(onbrdIds, activityNumber);
        Map<Long, String> resultMap = Maps.newHashMapWithExpectedSize(onbrdIds.size());
        for (Map.Entry<Long, DynamicObject> entry : activityInsInfoMap.entrySet()) {
            DynamicObject activityInsDy = entry.getValue();
            if (HRObjectUtils.isEmpty(activityInsDy)) {
                logger.info("activityInsDy is empty");
                continue;
            }
            resultMap.put(entry.getKey(), activityInsDy.getString("taskstatus"));
        }
        return resultMap;
    }

    @Override
    public Map<Long, String> getActTaskStatusMap(Collection<Long> onbrdIds, Long activityId) {
        Map<Long, DynamicObject> activityInsInfoMap = getActivityInsInfoMap(onbrdIds, activityId);
        Map<Long, String> resultMap = Maps.newHashMapWithExpectedSize(onbrdIds.size());
        for (Map.Entry<Long, DynamicObject> entry : activityInsInfoMap.entrySet()) {
            DynamicObject activityInsDy = entry.getValue();
            if (HRObjectUtils.isEmpty(activityInsDy)) {
                logger.info("activityInsDy is empty");
                continue;
            }
            resultMap.put(entry.getKey(), activityInsDy.getString("taskstatus"));
        }
        return resultMap;
    }

    /**
     * Single-bill wrapper; returns null when the bill has no matching activity instance.
     */
    @Override
    public String getActTaskStatus(Long onbrdId, String activityNumber) {
        Map<Long, String> actTaskStatusMap = getActTaskStatusMap(ImmutableSet.of(onbrdId), activityNumber);
        return actTaskStatusMap.get(onbrdId);
    }

    @Override
    public String getActTaskStatus(Long onbrdId, Long activityId) {
        Map<Long, String> actTaskStatusMap = getActTaskStatusMap(ImmutableSet.of(onbrdId), activityId);
        return actTaskStatusMap.get(onbrdId);
    }

    /**
     * Builds a six-character code from digits drawn independently from 0 to 9 with SecureRandom,
     * so leading zeros are kept, e.g. "042917", giving 10^6 possible codes.
     */
    @Override
    public String getPhoneVerifyCode() {
        SecureRandom random = new SecureRandom();
        StringBuilder verifyCode = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            verifyCode.append(random.nextInt(10));
        }
        return verifyCode.toString();
    }

    /**
     * Two steps: getOnbrdLoginConfigIdMap picks a login configuration id per bill through the rule
     * engine, then one query resolves all those ids to their numbers. Bills the rule engine gave
     * no result for are absent from the returned map.
     */
    @Override
    public Map<Long, String> getMobLoginConfigMap(Collection<Long> onbrdIds) {
        Map<Long, String> mobLoginConfigMap = Maps.newHashMapWithExpectedSize(onbrdIds.size());
        Map<Long, Long> onbrdLoginConfigIdMap = getOnbrdLoginConfigIdMap(onbrdIds);
        // 查询登录配置方案的number
        Map<Long, DynamicObject> loginConfigInfoMap =
                IBaseDataDomainService.getInstance().getLoginConfigById(onbrdLoginConfigIdMap.values(), "number");
        for (Map.Entry<Long, Long> entry : onbrdLoginConfigIdMap.entrySet()) {
            DynamicObject loginConfig = loginConfigInfoMap.get(entry.getValue());
            mobLoginConfigMap.put(entry.getKey(), loginConfig.getString("number"));
        }
        return mobLoginConfigMap;
    }

    /**
     * Loads full bills (null property list) because the rule engine receives the whole bill under
     * "onbrdbill"; the bill's org.number is passed as the business-unit number that scopes the
     * rule scene. A failure for one bill is logged and that bill is left out, so the other bills
     * still get a result.
     */
    @Override
    public Map<Long, Long> getOnbrdLoginConfigIdMap(Collection<Long> onbrdIds) {
        QFilter qFilter = new QFilter("id", "in", onbrdIds);
        DynamicObject[] onbrdBills =
                IOnbrdBillDomainService.getInstance().findOnbrdBills(null, new QFilter[] {qFilter});
        Map<Long, Long> onbrdLoginConfigIdMap = Maps.newHashMapWithExpectedSize(onbrdIds.size());
        IHomRuleEngineService service = ServiceFactory.getService(IHomRuleEngineService.class);
        for (DynamicObject onbrdBill : onbrdBills) {
            String buNumber = onbrdBill.getString("org.number");
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
            map.put("onbrdbill", onbrdBill);
            try {
                Map<String, Object> resultResp = service.callRuleEngineResult(
                        RuleEngineSceneNumberEnum.HOMSCE_LOGIN_CONGIF.getSceneNumber(), buNumber, map);
                // 获取结果
                if (!HRObjectUtils.isEmpty(resultResp)) {
                    // The rule-engine response is expected to carry the chosen login configuration
                    // as a DynamicObject under "result"; its id is what gets stored.
                    DynamicObject loginConfig = (DynamicObject) resultResp.get("result");
                    onbrdLoginConfigIdMap.put(onbrdBill.getLong("id"), loginConfig.getLong("id"));
                } else {
                    logger.error("规则引擎获取登录配置方案失败");
                }
            } catch (Exception exception) {
                logger.error("规则引擎获取登录配置方案失败", exception);
            }
        }
        return onbrdLoginConfigIdMap;
    }

    /**
     * Chains configuration lookup and URL building for one bill; returns null when no
     * configuration was found for it.
     */
    @Override
    public String getMobLoginUrl(Long onbrdId) {
        Map<Long, String> mobLoginConfigMap = getMobLoginConfigMap(ImmutableSet.of(onbrdId));
        return getMobLoginUrls(mobLoginConfigMap).get(onbrdId);
    }

    /**
     * Builds one mobile guest URL per bill from the tenant account id, the login configuration
     * number and the bill's candidate id, with an empty string as the last argument. Keys of the
     * input map that match no stored bill are dropped from the result.
     */
    @Override
    public Map<Long, String> getMobLoginUrls(Map<Long, String> mobLoginConfigMap) {
        Map<Long, String> mobLoginUrlMap = Maps.newHashMapWithExpectedSize(mobLoginConfigMap.size());
        QFilter qFilter = new QFilter("id", "in", mobLoginConfigMap.keySet());
        final String properties = new StringBuilder("id").append(',').append("candidate").toString();
        DynamicObject[] onbrdBills =
                IOnbrdBillDomainService.getInstance().findOnbrdBills(properties, new QFilter[] {qFilter});
        for (DynamicObject onbrdBill : onbrdBills) {
            Long onbrdBillId = onbrdBill.getLong("id");
            String loginConfigNumber = mobLoginConfigMap.get(onbrdBillId);
            String accountId = RequestContext.get().getAccountId();
            // 指定业务数据对应候选人id
            String bizUserId = onbrdBill.getString("candidate.id");
            logger.info("loginConfigNumber:" + loginConfigNumber);
            mobLoginUrlMap.put(onbrdBill.getLong("id"),
                    HrGuestUrlUtil.getMobileHtmlUrl(accountId, loginConfigNumber, bizUserId, ""));
        }
        return mobLoginUrlMap;
    }

    /**
     * Calls IHBSSSafeUrlService.longToShortByConfig in the hbss app of the hrmp cloud with the
     * long URL, the configuration number and the candidate id, and returns the safe URL from the
     * returned DTO.
     */
    @Override
    public String transToSafeLoginUrl(String mobileHtmlUrl, String safeTimeConfigNumber, String candidateId) {
        SafeUrlDTO safeUrlDTO = (SafeUrlDTO) DispatchServiceHelper.invokeBizService(
                "hrmp", "hbss", "IHBSSSafeUrlService", "longToShortByConfig",
                new Object[] {mobileHtmlUrl, safeTimeConfigNumber, candidateId});
        logger.info(safeUrlDTO.toString());
        return safeUrlDTO.getSafeUrl();
    }

    /**
     * 验证报到信息
     *
     * @param dynamicObject
     *            入职数据
     * @return 错误信息
     */
    @Override
    public Optional<String> validateCheckinInfo(DynamicObject dynamicObject) {
        // Check-in date and location must be both set or both empty: a date without a location
        // returns the missing-location message, a location without a date the missing-date
        // message, and both empty passes.
        Date effectDate = HRDateTimeUtils.truncateDate(dynamicObject.getDate("effectdate"));
        DynamicObject onbrdtCity = dynamicObject.getDynamicObject("onbrdtcity");
        if (effectDate != null && onbrdtCity == null) { // 入职日期不为空的时候，入职地点不能为空
            String msg = ResManager.loadKDString("请完整录入报到信息“入职地点”", "OnbrdCommonAppServiceImpl_9", "hr-hom-business");
            return Optional.of(msg);
        } else if (effectDate == null && onbrdtCity != null) { // 入职地点不为空的时候，入职日期不能为空
            String msg = ResManager.loadKDString("请完整录入报到信息“入职日期”", "OnbrdCommonAppServiceImpl_10", "hr-hom-business");
            return Optional.of(msg);
        }
        return Optional.empty();
    }

    /**
     * 实名制校验，与人员信息中数据比较
     *
     * @param onbrdBills
     *            入职数据
     * @return 校验提示信息
     */
    @Override
    public Map<Long, String> checkPersonIfExisted(DynamicObject[] onbrdBills) {
        // Compares bills with person data on certificate type, certificate number, employee
        // number, personal email and phone; the HRPI service returns the tip text per bill id.
        List<String> fieldList = new ArrayList<>(8);
        fieldList.add("certificatetype.id");
        fieldList.add("certificatenumber");
        fieldList.add("employeeno");
        fieldList.add("peremail");
        fieldList.add("phone");
        return IHomToHrpiAppService.getInstance().validAllPersonWithTip(Arrays.asList(onbrdBills), fieldList);
    }

    /**
     * Walks the scheme's activity entries in order. Entries without an instance or still TOASSIGN
     * are ignored. Appointment, info collection, info audit and data acceptance each set their
     * flag from the matching status, and a stage absent from the scheme keeps its flag true. A
     * started check-in entry sets checkinIfStarted and stops the scan, so stages listed after it
     * are not evaluated. Example: check-in started, collection FINISH, audit not PASS gives false.
     */
    private Boolean isEligibleOnboard(DynamicObjectCollection entryEntityDys, String appointStatus,
            String collectStatus, String auditStatus, String acceptanceStatus) {
        boolean checkinIfStarted = false;
        // 默认为符合入职条件
        boolean appointmentIfPass = true;
        boolean collectionIfPass = true;
        boolean auditIfPass = true;
        boolean acceptanceIfPass = true;
        for (DynamicObject entryEntityDy : entryEntityDys) {
            DynamicObject activityDy = entryEntityDy.getDynamicObject("activity");
            // The activity reference of each entry is read without a null check, so every entry is
            // expected to carry one.
            Long activityId = activityDy.getLong("id");
            logger.info("activityId:" + activityId);
            DynamicObject activityInsDy = entryEntityDy.getDynamicObject("activityins");
            if (HRObjectUtils.isEmpty(activityInsDy)) {
                continue;
            }
            String taskStatus = activityInsDy.getString("taskstatus");
            logger.info("taskStatus:" + taskStatus);
            boolean waitAssign = HRStringUtils.equals(ActivityStatusEnum.TOASSIGN.getValue(), taskStatus);
            if (waitAssign) {
                continue;
            }
            // 预约入职
            if (ActivityNumberEnum.APPOINTMENT.getId().equals(activityId)) {
                appointmentIfPass =
                        HRStringUtils.equals(PreEnrollStatusEnum.HAS_RESERVATION.getValue(), appointStatus);
                continue;
            }
            // 信息收集
            if (ActivityNumberEnum.INFOCOLLECTION.getId().equals(activityId)) {
                collectionIfPass =
                        HRStringUtils.equals(CollectManageStatusEnum.FINISH.getStatus(), collectStatus);
                continue;
            }
            // 信息审核
            if (ActivityNumberEnum.INFOAUDIT.getId().equals(activityId)) {
                auditIfPass =
                        HRStringUtils.equals(CollectApproveStatusEnum.PASS.getStatus(), auditStatus);
                continue;
            }
            // 数据受理
            if (ActivityNumberEnum.DATAACCEPTANCE.getId().equals(activityId)) {
                acceptanceIfPass =
                        HRStringUtils.equals(AcceptManageEnum.ACCEPTMANAGEPASS.getStatus(), acceptanceStatus);
                continue;
            }
            // 报到信息确认
            if (ActivityNumberEnum.CHECKININFO.getId().equals(activityId)) {
                checkinIfStarted = true;
                break;
            }
        }
        // Check-in must have started as well; with every stage passing but no started check-in
        // entry the result is false.
        if (checkinIfStarted && appointmentIfPass && collectionIfPass && auditIfPass && acceptanceIfPass) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Lists the candidate numbers of bills for these candidates whose status is WAIT_START,
     * WAIT_ONBRD or HAS_ONBRD and whose synch status is not SYNCH_SUCCESS; null for empty input or
     * when nothing matches.
     */
    @Override
    public String validCandidate(Set<Long> candidateId) {
        if (CollectionUtils.isEmpty(candidateId)) {
            return null;
        }
        QFilter qFilter = new QFilter("candidate", "in", candidateId);
        Set<String> enrollStatusSet = Sets.newHashSetWithExpectedSize(3);
        enrollStatusSet.add(OnbrdStatusEnum.WAIT_START.toString());
        enrollStatusSet.add(OnbrdStatusEnum.WAIT_ONBRD.toString());
        enrollStatusSet.add(OnbrdStatusEnum.HAS_ONBRD.toString());
        qFilter.and("enrollstatus", "in", enrollStatusSet).and("synchstatus", "!=",
                SynchStatusEnum.SYNCH_SUCCESS.getValue());
        DynamicObject[] onbrdBillDBs =
                IOnbrdBillDomainService.getInstance().findOnbrdBills("candidatenumber", new QFilter[] {qFilter});
        String candidateNumStr = null;
        if (!HRArrayUtils.isEmpty(onbrdBillDBs)) {
            StringBuilder candidateNums = new StringBuilder();
            for (DynamicObject onbrdBill : onbrdBillDBs) {
                candidateNums.append(onbrdBill.getString("candidatenumber")).append(' ');
            }
            // trim removes the space appended after the last number, e.g. "C001 C002 " becomes
            // "C001 C002".
            candidateNumStr = candidateNums.toString().trim();
        }
        return candidateNumStr;
    }

    /**
     * Finds other bills holding the same value in field key, under the same status and synch
     * filter as validCandidate, and excludes the bill being edited by id. Returns the matched
     * candidate numbers joined by single spaces, an empty string when only the edited bill
     * matched, or null when nothing matched.
     */
    @Override
    public String validPhoneAndNum(DynamicObject dynamicObjectPage, String key, String value) {
        if (HRStringUtils.isEmpty(value)) {
            return null;
        }
        QFilter qFilter;
        // personfield is a reference field, so its value arrives as an id string and is parsed to
        // a long for the filter.
        if ("personfield".equals(key)) {
            qFilter = new QFilter(key, "=", Long.valueOf(value));
        } else {
            qFilter = new QFilter(key, "=", value);
        }
        Set<String> enrollStatusSet = Sets.newHashSetWithExpectedSize(3);
        enrollStatusSet.add(OnbrdStatusEnum.WAIT_START.toString());
        enrollStatusSet.add(OnbrdStatusEnum.WAIT_ONBRD.toString());
        enrollStatusSet.add(OnbrdStatusEnum.HAS_ONBRD.toString());
        qFilter.and("enrollstatus", "in", enrollStatusSet).and("synchstatus", "!=",
                SynchStatusEnum.SYNCH_SUCCESS.getValue());
        // 相同证件类型下的证件号属于重复
        if (key.equals("certificatenumber")) {
            DynamicObject credentialsType = dynamicObjectPage.getDynamicObject("certificatetype");
            if (!HRObjectUtils.isEmpty(credentialsType)) {
                qFilter.and("certificatetype", "=", credentialsType.getLong("id"));
            }
        }

        DynamicObject[] onbrdBillDBs =
                IOnbrdBillDomainService.getInstance().findOnbrdBills("candidatenumber", new QFilter[] {qFilter});
        String candidateNumStr = null;
        int count = 0;
        if (!HRArrayUtils.isEmpty(onbrdBillDBs)) {
            StringBuilder candidateNums = new StringBuilder();
            for (DynamicObject onbrdBill : onbrdBillDBs) {
                // Both ids are primitive longs, so they compare by value. count controls the
                // separators so there is no leading space, e.g. "C001 C002".
                if (onbrdBill.getLong("id") != dynamicObjectPage.getLong("id")) {
                    if (count == 0) {
                        candidateNums.append(onbrdBill.getString("candidatenumber"));
                    } else {
                        candidateNums.append(' ').append(onbrdBill.getString("candidatenumber"));
                    }
                    count++;
                }
            }
            candidateNumStr = candidateNums.toString();
        }
        return candidateNumStr;
    }

    @Override
    public Optional<String> vaildSameFieldByHom(String key, IFormView view) {
        // Reads the value of key from the view's data entity; for personfield the referenced
        // object's id is used instead of the object itself.
        DynamicObject onbrd = view.getModel().getDataEntity();
        String value = "";
        if ("personfield".equals(key)) {
            value = onbrd.getDynamicObject("personfield").getString("id");
        } else {
            value = onbrd.getString(key);
        }
        if (HRStringUtils.isEmpty(value)) {
            return Optional.empty();
        }
        // Goes through the service instance rather than calling validPhoneAndNum on this object
        // directly.
        String candidateNumStr = IOnbrdCommonAppService.getInstance().validPhoneAndNum(onbrd, key, value);
        // An empty string (only the edited bill matched) counts as no duplicate here.
        if (HRStringUtils.isNotEmpty(candidateNumStr)) {
            String msg = "";
            if (key.equals("peremail")) {
                msg = String.format(ResManager.loadKDString("您填写的数据与候选人编号为%s的“邮箱”存在重复，请仔细核对",
                        "OnbrdInfoEdit_17", "hr-hom-business"), candidateNumStr);
            } else if (key.equals("employeeno")) {
                msg = String.format(ResManager.loadKDString("您填写的数据与候选人编号为%s的“工号”存在重复，请仔细核对",
                        "OnbrdInfoEdit_14", "hr-hom-business"), candidateNumStr);
            } else if (key.equals("phone")) {
                msg = String.format(ResManager.loadKDString("您填写的数据与候选人编号为%s的“联系电话”存在重复，请仔细核对",
                        "OnbrdInfoEdit_16", "hr-hom-business"), candidateNumStr);
            } else if (key.equals("certificatenumber")) {
                msg = String.format(ResManager.loadKDString("您填写的数据与候选人编号为%s的“证件号码”存在重复，请仔细核对",
                        "OnbrdInfoEdit_15", "hr-hom-business"), candidateNumStr);
            } else if ("personfield".equals(key)) {
                msg = String.format(ResManager.loadKDString("您填写的数据与候选人编号为%s的“姓名”存在重复，请仔细核对", "OnbrdInfoEdit_18",
                        "hr-hom-business"), candidateNumStr);
            }
            // Keys other than the five handled above leave msg empty, so duplicates found for them
            // return empty without a tip.
            if (!HRStringUtils.isEmpty(msg)) {
                view.showTipNotification(msg);
                return Optional.of(msg);
            }
        }
        return Optional.empty();
    }

    /**
     * Delegates to batchValidField through the service instance; note the argument order there is
     * bills first, then fields.
     */
    @Override
    public Set<DynamicObject> validSameFieldByHomForPre(List<String> validateFields, List<DynamicObject> onBrdList) {
        // 批量校验
        return IOnbrdCommonAppService.getInstance().batchValidField(onBrdList, validateFields);
    }

    /**
     * Same acquire pattern as tryRequireLockWithOnbrdBill but on the "save" mutex of
     * hom_checkinbilltpl with its own cache regions; the page map here holds only child page
     * entries.
     */
    @Override
    public boolean tryRequireLockWithOnbrdCheck(Long onbrdId, IFormView formView, String childPageNum) {
        if (onbrdId == null || onbrdId == 0) {
            return false;
        }
        boolean flag = IHomDataMutexService.getInstance().requireLock(onbrdId.toString(), "hom_checkinbilltpl",
                formView, "save", false, "1");
        // 锁成功后，添加锁的操作子菜单，加锁时间到cache中
        if (flag) {
            // 占有锁的分页面和时间
            IHRAppCache cache = HRAppCache.get(KEY_DATAMUTEX_CHECK);
            JSONObject jsonObject = cache.get(onbrdId.toString(), JSONObject.class);
            if (jsonObject == null || jsonObject.isEmpty()) {
                jsonObject = new JSONObject();
                // 占有锁的人
                IHRAppCache userIdCache = HRAppCache.get(KEY_DATAMUTEX_CHECK_USERID);
                userIdCache.put(onbrdId.toString(), RequestContext.get().getCurrUserId());
            }
            jsonObject.put(childPageNum, System.currentTimeMillis());
            cache.put(onbrdId.toString(), jsonObject);

            logger.info(jsonObject.toJSONString());
            logger.info(new StringBuilder(childPageNum).append(" Require_lock_cache_childview:").append(onbrdId)
                    .toString());
        }
        return flag;
    }

    /**
     * 释放锁操作
     *
     * @param onbrdId
     * @return 是否释放成功
     */
    @Override
    public boolean releaseLockWithOnbrdCheck(Long onbrdId, String childPageNum) {
        // 去掉父页面锁的分页面和时间
        IHRAppCache cache = HRAppCache.get(KEY_DATAMUTEX_CHECK);
        // Removes childPageNum from the page map without comparing users, then frees the mutex
        // once the map is empty or absent. E.g. {"a":t1,"b":t2}: releasing "a" keeps the lock,
        // releasing "b" afterwards frees it.
        JSONObject jsonObject = cache.get(onbrdId.toString(), JSONObject.class);
        if (jsonObject != null && !jsonObject.isEmpty()) {
            jsonObject.remove(childPageNum);
            logger.info(jsonObject.toJSONString());
            logger.info(new StringBuilder(childPageNum).append(" remove_lock_cache_childview:").append(onbrdId)
                    .toString());
            cache.put(onbrdId.toString(), jsonObject);
        }
        // 如果锁的操作的分页面对象为空，则释放父页面的锁，清除父页面的缓存对象
        if (jsonObject == null || jsonObject.isEmpty()) {
            cache.remove(onbrdId.toString());
            // 去掉父页面锁的人
            IHRAppCache userIdCache = HRAppCache.get(KEY_DATAMUTEX_CHECK_USERID);
            userIdCache.remove(onbrdId.toString());

            logger.info(new StringBuilder("release_lock_by_allchildview:").append(onbrdId).toString());
            return IHomDataMutexService.getInstance().release(onbrdId.toString(), "hom_checkinbilltpl", "save");
        }
        logger.info(new StringBuilder("cannot release_lock_by_allchildview:").append(onbrdId).toString());
        return false;
    }

    /**
     * 根据入职编号生成入职登录链接并保存到业务数据中
     *
     * @param onbrdbillId
     *            入职编号
     * @return 登录链接
     */
    @Override
    public String saveOnbrdLoginConfig(Long onbrdbillId, Map<Long, Long> onbrdLoginConfigIdMap) {
        // Takes login configuration ids already chosen per bill, resolves their numbers, builds
        // the URLs, and stores the number in loginconfig and the URL in url of this bill before
        // saving it. Returns the stored URL, or null when onbrdLoginConfigIdMap has no entry for
        // onbrdbillId, in which case both fields are set to null.
        IOnbrdBillDomainService onbrdBillDomainService = IOnbrdBillDomainService.getInstance();
        final String properties = new StringBuilder("loginconfig").append(',').append("url").toString();
        // 查询入职单数据
        DynamicObject onbrdBillInfo = onbrdBillDomainService.findOnbrdBillById(properties, onbrdbillId);
        // 获取入职登录配置方案编码
        Map<Long, String> mobLoginConfigMap =
                Maps.newHashMapWithExpectedSize(ImmutableSet.of(onbrdbillId).size());
        // 查询登录配置方案的number
        Map<Long, DynamicObject> loginConfigInfoMap =
                IBaseDataDomainService.getInstance().getLoginConfigById(onbrdLoginConfigIdMap.values(), "number");
        for (Map.Entry<Long, Long> entry : onbrdLoginConfigIdMap.entrySet()) {
            DynamicObject loginConfig = loginConfigInfoMap.get(entry.getValue());
            mobLoginConfigMap.put(entry.getKey(), loginConfig.getString("number"));
        }
        // Routed through the service instance; getMobLoginUrls queries only the bills keyed in
        // mobLoginConfigMap.
        Map<Long, String> mobLoginUrlMap = IOnbrdCommonAppService.getInstance().getMobLoginUrls(mobLoginConfigMap);
        // 保存登录链接值到业务数据
        onbrdBillInfo.set("loginconfig", mobLoginConfigMap.get(onbrdbillId));
        onbrdBillInfo.set("url", mobLoginUrlMap.get(onbrdbillId));
        // 保存业务数据
        onbrdBillDomainService.saveOnbrdBillInfo(onbrdBillInfo);
        return mobLoginUrlMap.get(onbrdbillId);
    }

    /**
     * 验证已入职
     *
     * @param view
     * @param onbrdId
     * @return 是否已入职
     */
    @Override
    public boolean isEnrolledWithTip(IFormView view, Long onbrdId) {
        // The domain service decides enrollment; a true result also shows an error notification on
        // the view before returning.
        boolean isEnroll = IOnbrdBillDomainService.getInstance().isEnrolled(onbrdId);
        if (isEnroll) {
            view.showErrorNotification(
                    ResManager.loadKDString("不可操作入职状态=已入职/入职终止的数据，请仔细核对", "ACCEPTMANAGE_12", "hr-hom-formplugin"));
        }
        return isEnroll;
    }

    /**
     * 校验入职日期大于组织所选字段的生效日期
     *
     * @param onbrdBillInfo
     * @return 错误信息
     */
    @Override
    public String validateEffectDateWithOrgField(DynamicObject onbrdBillInfo) {
        // Single-bill wrapper over the array version; returns null when the bill has no error.
        Map<Long, String> resultMap = validateEffectDateWithOrgField(new DynamicObject[] {onbrdBillInfo});
        return resultMap.get(onbrdBillInfo.getLong("id"));
    }

    /**
     * 校验入职日期大于组织所选字段的生效日期
     *
     * @param onbrdBillInfos
     * @return 错误信息
     */
    @Override
    public Map<Long, String> validateEffectDateWithOrgField(DynamicObject[] onbrdBillInfos) {
        // Runs the same check for admin org, position, standard position and job, each against its
        // own base-data entity and date field. The display names collected per bill are joined
        // with "、" into one message, so a bill whose department and position both fail gets one
        // message listing both.
        Map<Long, String> resultMap = Maps.newHashMapWithExpectedSize(onbrdBillInfos.length);
        // {onbrdId:errMes}
        Map<Long, List<String>> errMsgListMap = Maps.newHashMapWithExpectedSize(onbrdBillInfos.length);
        // 校验入职部门
        Tuple<String, String> org = Tuple.create("aadminorg", ResManager.loadKDString("入职部门",
                "OnbrdCommonAppServiceImpl_12", "hr-hom-business"));
        validateEffectDateWithOrgField(onbrdBillInfos, errMsgListMap, "haos_adminorghr", org, "establishmentdate");
        // 校验岗位
        Tuple<String, String> post = Tuple.create("aposition", ResManager.loadKDString("岗位",
                "OnbrdCommonAppServiceImpl_13", "hr-hom-business"));
        validateEffectDateWithOrgField(onbrdBillInfos, errMsgListMap, "hbpm_positionhr", post, "firstbsed");
        // 校验标准岗位
        Tuple<String, String> stdPost = Tuple.create("stdposition", ResManager.loadKDString("标准岗位",
                "OnbrdCommonAppServiceImpl_14", "hr-hom-business"));
        validateEffectDateWithOrgField(onbrdBillInfos, errMsgListMap, "hbpm_stposition", stdPost, "firstbsed");
        // 校验职位
        Tuple<String, String> job = Tuple.create("ajob", ResManager.loadKDString("职位",
                "OnbrdCommonAppServiceImpl_15", "hr-hom-business"));
        validateEffectDateWithOrgField(onbrdBillInfos, errMsgListMap, "hbjm_jobhr", job, "firstbsed");
        // 校验错误信息返回resultMap
        for (DynamicObject onbrdBillInfo : onbrdBillInfos) {
            long onbrdId = onbrdBillInfo.getLong("id");
            List<String> errMsgList = errMsgListMap.get(onbrdId);
            // Bills without an effective date never get a list; bills with an empty list passed
            // every check and get no entry.
            if (errMsgList == null || errMsgList.isEmpty()) {
                continue;
            }
            // 拼接字段显示名称
            String fieldStr = String.join("、", errMsgList);
            if (HRStringUtils.isNotEmpty(fieldStr)) {
                // 拼接错误提示信息
                resultMap.put(onbrdId, String.format(ResManager.loadKDString("入职日期需晚于%s的生效日期。",
                        "OnbrdCommonAppServiceImpl_16", "hr-hom-business"), fieldStr));
            }
        }
        return resultMap;
    }

    /**
     * 校验生效日期与组织字段
     *
     * @param onbrdBillInfos
     * @param errMsgListMap
     * @param fieldEntityNumber
     * @param orgField
     * @param firstbsedPropertyKey
     */
    private void validateEffectDateWithOrgField(DynamicObject[] onbrdBillInfos,
            Map<Long, List<String>> errMsgListMap, String fieldEntityNumber,
            Tuple<String, String> orgField, String firstbsedPropertyKey) {
        // For one org field, loads all referenced base data in one query, then compares each
        // bill's effectdate with the base data's date. Position type decides which checks apply:
        // standard position bills skip position and job, position bills skip standard position and
        // job, job bills skip standard position and position, and the admin org check applies to
        // all.
        String orgFieldKey = orgField.item1;
        String displayName = orgField.item2;
        // 根据字段查询基础资料
        Set<Long> baseDataIds = Stream.of(onbrdBillInfos)
                .map(onbrdBillInfo -> HOMObjectUtils.getDynamicObjectFieldId(onbrdBillInfo, orgFieldKey))
                .collect(Collectors.toSet());
        Map<Long, DynamicObject> baseDataInfoMap = IBaseDataDomainService.getInstance()
                .getBaseDataInfoByIds(fieldEntityNumber, baseDataIds, firstbsedPropertyKey);
        for (DynamicObject onbrdBillInfo : onbrdBillInfos) {
            // 岗位类型
            String apositiontype = onbrdBillInfo.getString("apositiontype");
            if (PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue().equals(apositiontype)) { // 标准岗位
                if ("aposition".equals(orgFieldKey) || "ajob".equals(orgFieldKey)) {
                    continue;
                }
            } else if (PositionTypeEnum.POSITIONTYPE_POSITION.getValue().equals(apositiontype)) { // 岗位
                if ("stdposition".equals(orgFieldKey) || "ajob".equals(orgFieldKey)) {
                    continue;
                }
            } else if (PositionTypeEnum.POSITIONTYPE_JOB.getValue().equals(apositiontype)) { // 职位
                if ("stdposition".equals(orgFieldKey) || "aposition".equals(orgFieldKey)) {
                    continue;
                }
            }
            long onbrdId = onbrdBillInfo.getLong("id");
            Date effectdate = onbrdBillInfo.getDate("effectdate");
            // A list is put for every bill with an effective date, even when it stays empty, so
            // later fields append to the same list.
            if (effectdate != null) {
                List<String> errMsgList = errMsgListMap.get(onbrdId);
                if (errMsgList == null) {
                    errMsgList = new ArrayList<>();
                }
                long baseDataId = HOMObjectUtils.getDynamicObjectFieldId(onbrdBillInfo, orgFieldKey);
                DynamicObject baseDataInfo = baseDataInfoMap.get(baseDataId);
                Date firstbsed = null;
                if (baseDataInfo != null) {
                    firstbsed = baseDataInfo.getDate(firstbsedPropertyKey);
                }
                // Missing base data or a missing date on it adds no error for this field.
                if (firstbsed != null) {
                    if (HRDateTimeUtils.dayBefore(effectdate, firstbsed)) {
                        errMsgList.add(displayName);
                    }
                }
                errMsgListMap.put(onbrdId, errMsgList);
            }
        }
    }

    @Override
    public Optional<String> validateF7Name(IFormView view) {
        DynamicObject dynamicObjectPage = view.getModel().getDataEntity();
        // An empty personfield skips the duplicate check; otherwise vaildSameFieldByHom runs with
        // key personfield and may show a tip.
        String name = dynamicObjectPage.getString("personfield");
        if (HRStringUtils.isEmpty(name)) { // 姓名为空
            return Optional.empty();
        }
        return IOnbrdCommonAppService.getInstance().vaildSameFieldByHom("personfield", view);
    }

    @Override
    public Optional<String> validNumber(DynamicObject dataEntity, IFormView view) {
        String number = dataEntity.getString("employeeno");
        // Resets isreplacenumber to "0" before anything else, so a flag from an earlier number
        // never survives a blank or changed number.
        dataEntity.set("isreplacenumber", "0");
        if (StringUtils.isBlank(number)) {
            return Optional.empty();
        }
        // 该人员是否存在离职日期相隔天数大于参数值的入离职记录；
        boolean replaceNumber = ReentryRuleService.getInstance().isReplaceNumber(dataEntity);
        // 是否允许工号重复替换
        boolean replaceNumberSwitch = ReentryRuleService.getInstance().queryReplaceNumberSwitch();
        // When the reentry rule allows replacing and people with this number exist: with the
        // switch on, isreplacenumber becomes "1", a tip says the new name takes over the old
        // name's number, and the number passes; with it off, the duplicate-number message is shown
        // and returned.
        if (replaceNumber) {
            // 获取同工号人员
            DynamicObject[] dynamicObjects =
                    ReentryRuleService.getInstance().queryEmpentrelInfoByNumber(number);
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                return Optional.empty();
            }
            if (replaceNumberSwitch) {// 开 降级提示可重新输入
                // Null names become empty strings so the tip never shows "null"; only the first
                // person found with the number is named.
                String oldName = dynamicObjects[0].getString("name") == null ? ""
                        : dynamicObjects[0].getString("name");
                String newName = dataEntity.getString("name") == null ? ""
                        : dataEntity.getString("name");
                String msg = ResManager.loadKDString("%1$s将取代%2$s的工号%3$s", "OnbrdInfoEdit_20",
                        "hr-hom-business");
                // Locale.ROOT keeps formatting independent of the user's locale; the positional
                // placeholders take new name, old name and number in that order.
                String format = String.format(Locale.ROOT, msg, newName, oldName, number).trim();
                dataEntity.set("isreplacenumber", "1");
                if (view != null) {
                    view.showTipNotification(format);
                }
                return Optional.empty();
            }
            // 关 不允许提交
            String msg = ResManager.loadKDString("工号与系统人员重复，请重新输入", "OnbrdInfoEdit_21",
                    "hr-hom-business");
            if (view != null) {
                view.showTipNotification(msg);
            }
            return Optional.of(msg);
        }
        return Optional.empty();
    }

    @Override
    public void openOnbrdCandidateInfoPage(IFormView currView, DynamicObject onbrdBill) {
        // Opens hom_persononbrdinfobody in view mode as a new main tab, passing bill id and
        // candidate id as string custom parameters.
        Long onbrdId = onbrdBill.getLong("id");
        String name = onbrdBill.getString("name");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(String.format(ResManager.loadKDString(
                "入职人员信息-%s", "OnbrdCommonAppServiceImpl_17", "hr-hom-business"), name));
        showParameter.setFormId("hom_persononbrdinfobody");
        showParameter.setCustomParam("checkRightAppId", "hom");
        IFormView parentView = HOMObjectUtils.getCurrAppHomeView(currView);
        // Falls back to the current view's root page id when no app home view is found.
        String appRootPageId = parentView == null
                ? currView.getFormShowParameter().getRootPageId()
                : parentView.getPageId();
        // The page id is derived from form id, bill id and app root page id, so opening the same
        // bill again from the same app targets the same page id.
        showParameter.setPageId(
                HOMObjectUtils.getUniquePageId("hom_persononbrdinfobody", onbrdId, appRootPageId));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("onbrdid", onbrdId.toString());
        showParameter.setCustomParam("candidateid", onbrdBill.getString("candidate.id"));
        currView.showForm(showParameter);
    }

    @Override
    public Map<Long, Optional<String>> startOnBrdValidateMustInputField(DynamicObject[] onBrdBills) {
        // The field list is the default used when the configuration key startup_must_input_fields
        // has no value.
        return validateMustInputField(onBrdBills,
                "startup_must_input_fields",
                "id,org,name,candidatenumber,gender,phone,certificatetype,certificatenumber,"
                        + "enterprise,managementscope,aadminorg,baselocation,contractlocation,"
                        + "workcalendar,employeenoscheme,serviceagescheme,viewtype,isprobation,probationtime,"
                        + "perprobationtime,apositiontype,aposition,stdposition,ajob," + "onbrdtype,affaction,"
                        + "laborreltype,laborrelstatus,postype,postype,empgroup,validuntil,handler");
    }

    @Override
    public Map<Long, Optional<String>> confirmOnBrdValidateMustInputField(DynamicObject[] onBrdBills) {
        // The confirm default omits id, name and certificatenumber compared with the startup list.
        return validateMustInputField(onBrdBills,
                "confirm_must_input_fields",
                "org,candidatenumber,gender,phone,certificatetype,"
                        + "enterprise,managementscope,aadminorg,baselocation,contractlocation,"
                        + "workcalendar,employeenoscheme,serviceagescheme,viewtype,isprobation,probationtime,"
                        + "perprobationtime,apositiontype,aposition,stdposition,ajob," + "onbrdtype,affaction,"
                        + "laborreltype,laborrelstatus,postype,postype,empgroup,validuntil,handler");
    }

    /**
     * @description 批量校验字段
     * @param onBrdList
     * @param validateFields
     * @return java.util.Set<kd.bos.dataentity.entity.DynamicObject>
     */
    @Override
    public Set<DynamicObject> batchValidField(List<DynamicObject> onBrdList, List<String> validateFields) {
        // For each field, queries stored bills whose value is among the non-empty values of that
        // field in onBrdList, under the WAIT_START/WAIT_ONBRD/HAS_ONBRD and not-SYNCH_SUCCESS
        // filter, and unions the results. Returns null when no fields are given. Input bills are
        // not excluded by id.
        if (CollectionUtils.isEmpty(validateFields)) {
            return null;
        }
        Set<DynamicObject> repeatBillDys = new HashSet<>();
        for (String validateField : validateFields) {
            List<String> values =
                    onBrdList.stream().filter(o -> !o.getString(validateField).isEmpty())
                            .map(o -> o.getString(validateField)).collect(Collectors.toList());
            // A field with no non-empty values in the list is skipped without querying.
            if (CollectionUtils.isEmpty(values)) {
                continue;
            }
            QFilter qFilter = new QFilter(validateField, "in", values);
            Set<String> enrollStatusSet = Sets.newHashSetWithExpectedSize(3);
            enrollStatusSet.add(OnbrdStatusEnum.WAIT_START.toString());
            enrollStatusSet.add(OnbrdStatusEnum.WAIT_ONBRD.toString());
            enrollStatusSet.add(OnbrdStatusEnum.HAS_ONBRD.toString());
            qFilter.and("enrollstatus", "in", enrollStatusSet).and("synchstatus", "!=",
                    SynchStatusEnum.SYNCH_SUCCESS.getValue());
            DynamicObject[] onbrdBillDBs = IOnbrdBillDomainService.getInstance().findOnbrdBills(SELECT_PROPERTIES,
                    new QFilter[] {qFilter});
            if (CollectionUtils.isNotEmpty(Arrays.asList(onbrdBillDBs))) {
                repeatBillDys.addAll(Arrays.asList(onbrdBillDBs));
            }
            // After each field the accumulated set is passed through getDistinctDynamicObject and
            // the variable rebinds to its result.
            repeatBillDys = PreOnBrdCommonUtil.getDistinctDynamicObject(repeatBillDys);
        }
        return repeatBillDys;
    }

    @Override
    public Optional<String> validateCertificateNum(JSONObject credentialsType, String certificatenumber) {
        boolean isPass = new CertificatePageServiceImpl().validateCreNumber(credentialsType, certificatenumber);
        if (!isPass) {
            String msg =
                    ResManager.loadKDString("证件号码格式有误，请重新填写", "OnbrdCommonAppServiceImpl_5", "hr-hom-business");
            return Optional.of(msg);
        }
        return Optional.empty();
    }

    /**
     * 开始办理、确认入职操作字段必填校验 operate：startup，confirm
     */
    private Map<Long, Optional<String>> validateMustInputField(DynamicObject[] onBrdBills,
            String mustInputFieldConfigKey, String mustInputFieldConfigDefaultVal) {
        // Reloads the bills from the store limited to WAIT_START or WAIT_ONBRD, so bills in other
        // statuses get no entry and count as passing. The fields to check come from the config
        // service value for the key, with the default list as fallback.
        Map<Long, Optional<String>> resultMap = Maps.newHashMapWithExpectedSize(onBrdBills.length);
        Set<Long> idSet = Stream.of(onBrdBills).map(onBrdBill -> onBrdBill.getLong("id")).collect(Collectors.toSet());
        Set<String> enrollStatusSet = new HashSet<>();
        enrollStatusSet.add(OnbrdStatusEnum.WAIT_START.toString()); // 待开始
        enrollStatusSet.add(OnbrdStatusEnum.WAIT_ONBRD.toString());// 待入职
        QFilter enrollStatusFilter = new QFilter("enrollstatus", "in", enrollStatusSet);
        QFilter idFilter = new QFilter("id", "in", idSet);
        // 从配置中心读取必填字段，未配置时使用默认值
        String startupMustInputFields = ServiceFactory.getService(IHomConfigService.class)
                .getConfVal(mustInputFieldConfigKey, mustInputFieldConfigDefaultVal);

        // Loads the default list as well as the configured one, so fields read by the rules below,
        // such as apositiontype, isprobation and viewtype, are present even when the configured
        // list omits them.
        DynamicObject[] onBrdBillsFromDB = IOnbrdBillDomainService.getInstance()
                .findOnbrdBills(mustInputFieldConfigDefaultVal + "," + startupMustInputFields,
                        new QFilter[] {enrollStatusFilter, idFilter});

        // Configured names may carry spaces around commas; each is trimmed below before lookup.
        String[] split = startupMustInputFields.split(",");

        Arrays.stream(onBrdBillsFromDB).forEach(dynamicObject -> {
            List<String> errorMsgField = new ArrayList<>();
            Arrays.stream(split).forEach(property -> {
                property = property.trim();
                // 标准岗位/岗位/职位必输要求是三选一,单独提取对检验进行校验
                if (property.equals("ajob") || property.equals("stdposition") || property.equals("aposition")) {
                    return;
                }
                IDataEntityProperty dataEntityProperty =
                        dynamicObject.getDataEntityType().getProperties().get(property);
                // Configured names that are not properties of the bill are logged and skipped
                // rather than reported as missing.
                if (dataEntityProperty == null) {
                    logger.error("not exists property {}", property);
                    return;
                }
                // A filled value passes; only empty values reach the rules below.
                if (!HRObjectUtils.isEmpty(dataEntityProperty.getValue(dynamicObject))) {
                    return;
                }
                // 试用期年限和见习期时长单独判断
                if (property.equals("probationtime") || property.equals("perprobationtime")) {
                    Boolean isProbation = dynamicObject.getBoolean("isprobation");
                    if (isProbation) {
                        errorMsgField.add(dataEntityProperty.getDisplayName().getLocaleValue());
                    }
                }
                // 员工工号规则、司龄规则仅在viewtype为AGAIN时校验
                else if (property.equals("employeenoscheme") || property.equals("serviceagescheme")) {
                    String viewType = dynamicObject.getString("viewtype");
                    if (HRStringUtils.equals(viewType, ViewTypeEnum.AGAIN.getCode())) {
                        errorMsgField.add(dataEntityProperty.getDisplayName().getLocaleValue());
                    }
                } else {
                    errorMsgField.add(dataEntityProperty.getDisplayName().getLocaleValue());
                }
            });
            // apositiontype chooses the single position field that must be filled: position needs
            // aposition, job needs ajob, and any other non-empty value needs stdposition. An empty
            // type skips this check.
            String aPositionType = dynamicObject.getString("apositiontype");
            if (HRStringUtils.isNotEmpty(aPositionType)) {
                String key = "stdposition";
                if (PositionTypeEnum.POSITIONTYPE_POSITION.getValue().equals(aPositionType)) {
                    key = "aposition";
                } else if (PositionTypeEnum.POSITIONTYPE_JOB.getValue().equals(aPositionType)) {
                    key = "ajob";
                }
                if (HRObjectUtils.isEmpty(dynamicObject.get(key))) {
                    errorMsgField.add(dynamicObject.getDataEntityType().getProperties().get(key)
                            .getDisplayName().getLocaleValue());
                }
            }
            if (!CollectionUtils.isEmpty(errorMsgField)) {
                // Missing display names are joined with "、" into one message per bill; bills with
                // nothing missing get no key in the result map.
                String errorMsg = MessageFormat.format(
                        ResManager.loadKDString("请按照要求填写{0}。", "OnbrdCommonAppServiceImpl_18", "hr-hom-business"),
                        String.join("、", errorMsgField));
                resultMap.put(dynamicObject.getLong("id"), Optional.of(errorMsg));
            }
        });
        return resultMap;
    }

}
