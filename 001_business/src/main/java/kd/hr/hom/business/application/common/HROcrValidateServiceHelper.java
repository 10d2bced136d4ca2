/*
 * Decides whether OCR recognition may be used by asking the platform license helper to verify a
 * count of one against the onboarding license group and the OCR item. It logs the raw verdict map
 * before reading it. Only the infoType entry of that map drives the answer.
 */
package kd.hr.hom.business.application.common;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * OCR识别的许可校验
 */
public class HROcrValidateServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HROcrValidateServiceHelper.class);

    /**
     * 入职管理的许可分组
     */
    private static final String CERT_GROUP = "1WXB5G9/BL46";

    /**
     * OCR识别的许可项
     */
    private static final String CERT_ITEM_OCR = "hom_ocr";

    private HROcrValidateServiceHelper() {
    }

    /**
     * 是否有OCR识别的许可，由平台的许可校验决定
     *
     * @return 许可校验未禁止时为true
     */
    public static boolean checkOcrLicenseGroup() {
        Map<String, String> verifyResult = HRCertCommonHelper.verifyCertCount(CERT_GROUP, CERT_ITEM_OCR, 1);
        LOGGER.info("checkOcrLicenseGroup verifyResult:{}", verifyResult);
        // A missing verdict is treated as no license, so OCR stays off.
        if (verifyResult == null) {
            return false;
        }
        // OCR is allowed only when infoType is present and differs from the FORBIDDEN name; an
        // empty infoType also refuses, and any other non-empty type grants.
        String infoType = verifyResult.get("infoType");
        return HRStringUtils.isNotEmpty(infoType)
            && !HRStringUtils.equals(HRCertPromptInfoTypeEnum.FORBIDDEN.getName(), infoType);
    }
}
