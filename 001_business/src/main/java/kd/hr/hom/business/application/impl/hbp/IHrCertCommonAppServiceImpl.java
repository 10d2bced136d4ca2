/*
 * Implements the license-count check by handing the requested count to the platform helper under a
 * fixed group id and the onboarding person-list item, returning the helper's map unchanged, null
 * included.
 */
package kd.hr.hom.business.application.impl.hbp;

import java.util.Map;

import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hom.business.application.hbp.IHrCertCommonAppService;

/**
 * 许可（证书）数量校验服务：入职名单（hom_onbrdpersonlist）占用的许可数量由平台校验，结果原样返回
 */
public class IHrCertCommonAppServiceImpl implements IHrCertCommonAppService {

    private static final String APP_ID = "1WXB5G9/BL46";

    private static final String CERT_ENTITY = "hom_onbrdpersonlist";

    @Override
    public Map<String, String> validate(int count) {
        return HRCertCommonHelper.verifyCertCount(APP_ID, CERT_ENTITY, count);
    }
}
