// Stands in for the platform class kd.bos.kdtx.sdk.session.tcc.TCCGlobalSession.
package kd.bos.kdtx.sdk.session.tcc;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * TCC 分布式事务。被调用的其他 HR 应用（如编制服务）在宿主中不重建，Try 总是成功，只记日志。
 */
public class TCCGlobalSession {

    private static final Log LOGGER = LogFactory.getLog(TCCGlobalSession.class);

    public static void Try(String txName, String cloudId, String appId, String serviceName, Object param,
                           Object extParam, DBRoute dbRoute) {
        LOGGER.info("TCC try " + txName + ": " + cloudId + "/" + appId + "/" + serviceName + " succeeded");
    }
}
