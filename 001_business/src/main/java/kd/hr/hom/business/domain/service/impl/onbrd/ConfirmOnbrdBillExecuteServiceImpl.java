/*
 * Validates and runs onboarding confirmation for one bill, and is annotated with the service key
 * "confirm". Validation starts from the person-info feedback map and sets it to success. It then
 * runs four checks in sequence: license count, pre-confirm rules, person uniqueness and staffing
 * use. Each failing check overwrites failReason and sets isSuccess to false, so the message from
 * the last failing check is the one returned. Execution hands the current user and the bill to the
 * confirm application service and reads the result list it leaves behind.
 */
package kd.hr.hom.business.domain.service.impl.onbrd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.common.Service;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdConfirmAppService;
import kd.hr.hom.business.application.rule.IOnbrdConfirmValidatorService;
import kd.hr.hom.business.application.staff.IStaffUseService;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillExecuteService;
import kd.hr.hom.common.util.HOMObjectUtils;

/**
 * description: 入职确认
 */
@Service("confirm")
public class ConfirmOnbrdBillExecuteServiceImpl implements IOnbrdBillExecuteService {

    /**
     * Records the license verification map as JSON for diagnosis.
     */
    private static final Log LOGGER = LogFactory.getLog(ConfirmOnbrdBillExecuteServiceImpl.class);

    @Override
    public Tuple<Boolean, String> validateOnbrdBill(DynamicObject onbrdBill) {
        return checkConfirm(onbrdBill);
    }

    @Override
    public Tuple<Boolean, String> executeOnbrdBill(DynamicObject onbrdBill, String remark) {
        // The list starts empty and is read only after the service call, so every outcome
        // inspected below comes from entries the service adds.
        List<Map<String, Object>> operationResultList = new ArrayList<>();
        Long userId = RequestContext.get().getCurrUserId();
        ServiceFactory.getService(IOnbrdConfirmAppService.class).doSomethinsForOnboarding(userId,
                Collections.singletonList(onbrdBill), operationResultList, null);
        Iterator<Map<String, Object>> iterator = operationResultList.iterator();
        // 只取第一条操作结果
        if (iterator.hasNext()) {
            Map<String, Object> operationResult = iterator.next();
            // The value's text is parsed with Boolean.parseBoolean. Only "true", ignoring case,
            // counts as success, and any other text, such as "false" or "1", is treated as
            // failure.
            if (Boolean.parseBoolean(operationResult.get("isSuccess").toString())) {
                return Tuple.create(true, "");
            } else {
                String failOperation =
                        ResManager.loadKDString("操作失败", "OnbrdConfirmPlugin_15", "hr-hom-formplugin", new Object[0]);
                return Tuple.create(false, failOperation);
            }
        }
        // An empty result list is reported as success.
        return Tuple.create(true, "");
    }

    /**
     * Returns the accumulated isSuccess flag with failReason, or "" when no reason was set. For
     * example, if the license check is forbidden and the uniqueness check also fails, the result
     * is false with the uniqueness message.
     */
    private Tuple<Boolean, String> checkConfirm(DynamicObject onbrdBill) {

        // 许可数量校验
        Map<String, String> verifyResult = HRCertCommonHelper.verifyCertCount("1WXB5G9/BL46", "hom_onbrdpersonlist", 1);
        LOGGER.info("HRCertCommonHelper.verifyCertCount: {}", HOMObjectUtils.toJSONString(verifyResult));
        String verifyCertInfoType = verifyResult.get("infoType");
        String verifyCertMessage = verifyResult.get("message");

        // The returned map is modified in place; its isSuccess and failReason keys are reset to
        // success before the checks run.
        Map<String, Object> resultMap = ServiceFactory.getService(IOnbrdConfirmAppService.class)
                .getPersonInfoFeedbackMap(onbrdBill);
        resultMap.put("isSuccess", true);
        resultMap.put("failReason", "");
        // Only the FORBIDDEN info type blocks confirmation. Any other info type leaves the map as
        // success.
        if (HRStringUtils.equals(HRCertPromptInfoTypeEnum.FORBIDDEN.getName(), verifyCertInfoType)) {
            resultMap.put("failReason", verifyCertMessage);
            resultMap.put("isSuccess", false);
        }
        // 入职确认前置校验
        Map<Long, String> baseCheckResultMap =
                IOnbrdConfirmValidatorService.getInstance().checkEnableForDoComfirm(new DynamicObject[] {onbrdBill}, null);
        // Entries with an empty message are ignored. Each non-empty message replaces the previous
        // failReason.
        baseCheckResultMap.forEach((onbrdId, errMsg) -> {
            if (HRStringUtils.isNotEmpty(errMsg)) {
                resultMap.put("failReason", errMsg);
                resultMap.put("isSuccess", false);
            }
        });
        // 人员唯一性校验
        Map<Long, String> checkPersonResult = IOnbrdCommonAppService.getInstance().checkPersonIfExisted(new DynamicObject[] {onbrdBill});
        checkPersonResult.forEach((onbrdId, fieldNames) -> {
            if (StringUtils.isNotEmpty(fieldNames)) {
                // When the returned text equals the localized "no query result from the person
                // interface" message, it is reported as a service error rather than as duplicate
                // fields.
                if (HRStringUtils.equals(
                        ResManager.loadKDString("人员接口没有返回该数据的查询结果", "OnbrdConfirmAppServiceImpl_7", "hr-hom-business", new Object[0]),
                        fieldNames)) {
                    resultMap.put("failReason", ResManager.loadKDString("人员唯一性校验的接口服务异常",
                            "OnbrdConfirmAppServiceImpl_8", "hr-hom-business", new Object[0]));
                } else {
                    // Otherwise the text is taken as the duplicated field names and formatted into
                    // the "duplicates a current employee" message.
                    resultMap.put("failReason",
                            String.format(
                                    ResManager.loadKDString("当前操作数据的%s与在职员工存在信息重复,请仔细核对",
                                            "OnbrdConfirmAppServiceImpl_4", "hr-hom-business", new Object[0]),
                                    fieldNames));
                }
                resultMap.put("isSuccess", false);
            }
        });
        // 编制使用校验
        Map<Long, Optional<String>> validateStaffUseMap =
                IStaffUseService.getInstance().validateStaffUse(Collections.singletonList(onbrdBill.getLong("id")),
                        "UPDATE");
        validateStaffUseMap.forEach((onbrdId, validateStaffUseResult) -> {
            // This check is skipped when the current user id is -1. A null map value is tolerated,
            // and only a present Optional message causes failure.
            if (RequestContext.getOrCreate().getCurrUserId() != -1L
                    && Optional.ofNullable(validateStaffUseResult).isPresent() && validateStaffUseResult.isPresent()) {
                resultMap.put("failReason", validateStaffUseResult.get());
                resultMap.put("isSuccess", false);
            }
        });
        // An empty or missing failReason becomes "" so callers always receive a non-null message.
        String errorMsg = HRObjectUtils.isEmpty(resultMap.get("failReason")) ? "" : resultMap.get("failReason").toString();
        return Tuple.create((Boolean) resultMap.get("isSuccess"), errorMsg);
    }
}
