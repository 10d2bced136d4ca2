// Stands in for the platform class kd.hr.hbp.bussiness.cert.HRCertCommonHelper.
package kd.hr.hbp.bussiness.cert;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 许可（证书）数量校验。宿主中没有任何许可：校验与占用总是被拒绝，不受任何参数、配置或日期影响。
 */
public class HRCertCommonHelper {

    private static final Log LOGGER = LogFactory.getLog(HRCertCommonHelper.class);

    /**
     * 校验许可数量是否足够
     *
     * @return infoType（总是 forbidden）、showMessage、message
     */
    public static Map<String, String> verifyCertCount(String appId, String certEntity, int count) {
        LOGGER.info("verifyCertCount refused: appId=" + appId + ", entity=" + certEntity + ", count=" + count);
        return refuse();
    }

    /**
     * 占用许可数量
     *
     * @return infoType（总是 forbidden）、showMessage、message
     */
    public static Map<String, String> updateUsedCertCount(String appId, String certEntity, int count) {
        LOGGER.info("updateUsedCertCount refused: appId=" + appId + ", entity=" + certEntity + ", count=" + count);
        return refuse();
    }

    private static Map<String, String> refuse() {
        Map<String, String> result = new HashMap<>(4);
        result.put("infoType", HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
        result.put("showMessage", Boolean.TRUE.toString());
        result.put("message", ResManager.loadKDString("许可数量不足，请联系管理员。", "HRCertCommonHelper_0",
            "hrmp-hbp-business", new Object[0]));
        return result;
    }
}
