/*
 * Checks the format of the phone number, certificate number and personal email on pre-onboarding
 * data, for both entity objects and JSON import rows. Phone numbers are checked in bulk first
 * through telephoneVerify, and the caller passes each number's result back into checkFormat or
 * checkFormatForImport. The other two checks run per record through IOnbrdCommonAppService. Each
 * failed check adds one message, and the messages are joined with a full-width semicolon, giving
 * an empty string when nothing fails.
 */
package kd.hr.hom.business.application.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;

/**
 * 预入职单的数据格式校验：手机号码、证件号码、邮箱
 */
public class PreOnbrdUtil {

    private static final PreOnbrdUtil INSTANCE = new PreOnbrdUtil();

    private PreOnbrdUtil() {
    }

    public static PreOnbrdUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 批量校验手机号码格式
     *
     * @param phones 手机号码
     * @return key：手机号码，value：格式是否正确
     */
    public Map<String, Boolean> telephoneVerify(List<String> phones) {
        // The map is sized to the input; a null list yields an empty map instead of an exception.
        Map<String, Boolean> result = new HashMap<>(phones == null ? 0 : phones.size());
        if (phones == null) {
            return result;
        }
        IOnbrdCommonAppService commonAppService = IOnbrdCommonAppService.getInstance();
        for (String phone : phones) {
            // Empty numbers get no entry, and a repeated number is validated only once, so the map
            // can hold fewer keys than the input list has elements.
            if (HRStringUtils.isEmpty(phone) || result.containsKey(phone)) {
                continue;
            }
            // validatePhone yields an error message when the format is wrong, so an empty Optional
            // means valid; e.g. a valid number maps to true and a rejected one to false.
            result.put(phone, !commonAppService.validatePhone(phone).isPresent());
        }
        return result;
    }

    /**
     * 校验预入职转成的入职信息的格式
     *
     * @param onBrdDy 入职信息
     * @param phoneVerifyResult 手机号码格式是否正确
     * @return 错误信息，无错误时为空串
     */
    public String checkFormat(DynamicObject onBrdDy, Boolean phoneVerifyResult) {
        IOnbrdCommonAppService commonAppService = IOnbrdCommonAppService.getInstance();
        List<String> errors = new ArrayList<>(3);
        // A null verify result counts the same as false, so a non-empty phone with a null result
        // is reported as an error.
        addPhoneError(errors, onBrdDy.getString("phone"), Boolean.TRUE.equals(phoneVerifyResult));
        DynamicObject certificateType = onBrdDy.getDynamicObject("certificatetype");
        String certificateNumber = onBrdDy.getString("certificatenumber");
        // The certificate number is validated only when both the type and the number are present,
        // because the validator takes the type as input.
        if (certificateType != null && HRStringUtils.isNotEmpty(certificateNumber)) {
            addError(errors, commonAppService.validateCertificateNum(certificateType, certificateNumber));
        }
        // The email is always handed to the validator, even when it is empty; whether an empty
        // value produces a message is decided by validateEmail.
        addError(errors, commonAppService.validateEmail(onBrdDy.getString("peremail")));
        return String.join("；", errors);
    }

    /**
     * 校验预入职导入行（分录数据）的格式
     *
     * @param entry 导入行的分录数据
     * @param phoneVerifyResult 手机号码格式是否正确
     * @return 错误信息，无错误时为空串
     */
    public String checkFormatForImport(JSONObject entry, boolean phoneVerifyResult) {
        IOnbrdCommonAppService commonAppService = IOnbrdCommonAppService.getInstance();
        List<String> errors = new ArrayList<>(3);
        addPhoneError(errors, entry.getString("phone"), phoneVerifyResult);
        JSONObject certificateType = entry.getJSONObject("certificatetype");
        String certificateNumber = entry.getString("certificatenumber");
        if (certificateType != null && HRStringUtils.isNotEmpty(certificateNumber)) {
            addError(errors, commonAppService.validateCertificateNum(certificateType, certificateNumber));
        }
        addError(errors, commonAppService.validateEmail(entry.getString("peremail")));
        return String.join("；", errors);
    }

    private void addPhoneError(List<String> errors, String phone, boolean phoneVerifyResult) {
        // An empty phone is never reported, whatever the verify result.
        if (HRStringUtils.isNotEmpty(phone) && !phoneVerifyResult) {
            errors.add(ResManager.loadKDString("手机号码格式错误，请重新填写", "PreOnbrdUtil_0", "hr-hom-business",
                new Object[0]));
        }
    }

    private void addError(List<String> errors, Optional<String> error) {
        error.ifPresent(errors::add);
    }
}
