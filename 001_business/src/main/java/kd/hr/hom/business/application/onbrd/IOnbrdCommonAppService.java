/*
 * Declares shared services for onboarding bills. It covers duplicate and format checks, permission
 * checks, per-bill locks taken against a view and child page, activity task lookups and mobile
 * login configuration and URL building. Checks report either a boolean or an Optional<String>
 * message. Batch variants take collections or arrays of bill ids and return maps keyed by bill id,
 * next to the single-bill forms. getInstance resolves the implementation through ServiceFactory.
 */
package kd.hr.hom.business.application.onbrd;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hr.hom.business.domain.service.ServiceFactory;

public interface IOnbrdCommonAppService {

    /**
     * Delegates to ServiceFactory.getService with this interface's class.
     */
    static IOnbrdCommonAppService getInstance() {
        return ServiceFactory.getService(IOnbrdCommonAppService.class);
    }

    /**
     * Returns a boolean verdict, unlike the Optional<String> validators further down, which carry
     * the message text.
     */
    boolean validateDuplicateWithCandidateNum(String candidateNumber);

    boolean validateDuplicateWithCertificate(long certificateTypeId, String certificateNumber);

    void showMutexMsgWithOnbrdBill(IFormView formView, Collection<Long> onbrdBillIds, String opName);

    DynamicObject getOnBrdDyo(long onbrdId, String properties);

    Map<Long, Boolean> refreshOnbrdCondition(Long[] onbrdIds);

    /**
     * Single-argument overload of validatePhone. As with the other Optional<String> validators
     * here, a present value holds the error message.
     */
    Optional<String> validatePhone(String phone);

    /**
     * 验证手机号码
     *
     * @param phone
     *            手机号码
     * @param fieldName
     *            字段名
     * @return 错误信息
     */
    Optional<String> validatePhone(String phone, String fieldName);

    Optional<String> checkAccount(String account);

    Optional<String> validateEmail(String email);

    /**
     * 验证邮箱
     *
     * @param email
     *            邮箱
     * @param emailName
     *            邮箱名称
     * @return 错误信息
     */
    Optional<String> validateEmail(String email, String emailName);

    /**
     * Takes the credentials type as a DynamicObject. The overload at the end of the interface
     * takes it as a JSONObject, for callers that hold the type as JSON.
     */
    Optional<String> validateCertificateNum(DynamicObject credentialsType, String credentialsNumber);

    boolean checkPermission(String entityNum, String permItemId);

    boolean checkPermissionByNum(String entityId, String permNumber);

    boolean checkPermissionAndShowTips(String entityNum, String permItemId, IFormView formView);

    /**
     * Pairs with releaseLockWithOnbrdBill given the same bill id and child page number.
     */
    boolean tryRequireLockWithOnbrdBill(Long onbrdId, IFormView formView, String childPageNum);

    /**
     * 释放锁操作
     *
     * @param onbrdId
     * @return 是否释放成功
     */
    boolean releaseLockWithOnbrdBill(Long onbrdId, String childPageNum);

    boolean releaseLockWithOnbrdBill(Long onbrdId);

    /**
     * The activity can be given by number or by id, and each pair of overloads here returns
     * results keyed by onboarding bill id.
     */
    Map<Long, DynamicObject> getActivityInsInfoMap(Collection<Long> onbrdIds, String activityNumber);

    Map<Long, DynamicObject> getActivityInsInfoMap(Collection<Long> onbrdIds, Long activityId);

    Map<Long, String> getActTaskStatusMap(Collection<Long> onbrdIds, String activityNumber);

    Map<Long, String> getActTaskStatusMap(Collection<Long> onbrdIds, Long activityId);

    String getActTaskStatus(Long onbrdId, String activityNumber);

    String getActTaskStatus(Long onbrdId, Long activityId);

    String getPhoneVerifyCode();

    /**
     * Login configuration comes in two map shapes keyed by bill id: a String value here, and a
     * Long config id from getOnbrdLoginConfigIdMap. The String-valued shape is the one
     * getMobLoginUrls takes.
     */
    Map<Long, String> getMobLoginConfigMap(Collection<Long> onbrdIds);

    Map<Long, Long> getOnbrdLoginConfigIdMap(Collection<Long> onbrdIds);

    String getMobLoginUrl(Long onbrdId);

    Map<Long, String> getMobLoginUrls(Map<Long, String> mobLoginConfigMap);

    String transToSafeLoginUrl(String mobileHtmlUrl, String safeTimeConfigNumber, String candidateId);

    /**
     * 验证报到信息
     *
     * @param dynamicObject
     *            入职数据
     * @return 错误信息
     */
    Optional<String> validateCheckinInfo(DynamicObject dynamicObject);

    /**
     * 实名制校验，与人员信息中数据比较
     *
     * @param onbrdBills
     *            入职数据
     * @return 校验提示信息
     */
    Map<Long, String> checkPersonIfExisted(DynamicObject[] onbrdBills);

    String validCandidate(Set<Long> candidateId);

    String validPhoneAndNum(DynamicObject dynamicObjectPage, String key, String value);

    Optional<String> vaildSameFieldByHom(String key, IFormView view);

    Set<DynamicObject> validSameFieldByHomForPre(List<String> validateFields, List<DynamicObject> onBrdList);

    /**
     * Check-side lock, paired with releaseLockWithOnbrdCheck given the same bill id and child page
     * number. It is a separate method pair from the bill lock above.
     */
    boolean tryRequireLockWithOnbrdCheck(Long onbrdId, IFormView formView, String childPageNum);

    /**
     * 释放锁操作
     *
     * @param onbrdId
     * @return 是否释放成功
     */
    boolean releaseLockWithOnbrdCheck(Long onbrdId, String childPageNum);

    /**
     * 根据入职编号生成入职登录链接并保存到业务数据中
     *
     * @param onbrdbillId
     *            入职编号
     * @return 登录链接
     */
    String saveOnbrdLoginConfig(Long onbrdbillId, Map<Long, Long> onbrdLoginConfigIdMap);

    /**
     * 验证已入职
     *
     * @param view
     * @param onbrdId
     * @return 是否已入职
     */
    boolean isEnrolledWithTip(IFormView view, Long onbrdId);

    /**
     * 校验入职日期大于组织所选字段的生效日期
     *
     * @param onbrdBillInfo
     * @return 错误信息
     */
    String validateEffectDateWithOrgField(DynamicObject onbrdBillInfo);

    /**
     * 校验入职日期大于组织所选字段的生效日期
     *
     * @param onbrdBillInfos
     * @return 错误信息
     */
    Map<Long, String> validateEffectDateWithOrgField(DynamicObject[] onbrdBillInfos);

    Optional<String> validateF7Name(IFormView view);

    Optional<String> validNumber(DynamicObject dataEntity, IFormView view);

    void openOnbrdCandidateInfoPage(IFormView currView, DynamicObject onbrdBill);

    /**
     * Start and confirm checks return a per-bill Optional<String> keyed by bill id, matching the
     * Optional convention of the single validators.
     */
    Map<Long, Optional<String>> startOnBrdValidateMustInputField(DynamicObject[] onBrdBills);

    Map<Long, Optional<String>> confirmOnBrdValidateMustInputField(DynamicObject[] onBrdBills);

    /**
     * @description 批量校验字段
     * @param onBrdList
     * @param validateFields
     * @return java.util.Set<kd.bos.dataentity.entity.DynamicObject>
     */
    Set<DynamicObject> batchValidField(List<DynamicObject> onBrdList, List<String> validateFields);

    Optional<String> validateCertificateNum(JSONObject credentialsType, String certificatenumber);
}

