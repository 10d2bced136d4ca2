// Stands in for the platform class kd.hr.hbp.business.servicehelper.HRMServiceHelper.
package kd.hr.hbp.business.servicehelper;

/**
 * 调用 HR 各应用的微服务（见 HostMicroServices：应用自己的服务反射调用，其他 HR 应用由宿主回答）
 */
public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        return HostMicroServices.invoke(appId, serviceName, methodName, params);
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName) {
        return HostMicroServices.invoke(appId, serviceName, methodName, new Object[0]);
    }

    public static Object invokeHRService(String appId, String serviceName, String methodName, Object[] params) {
        return HostMicroServices.invoke(appId, serviceName, methodName, params);
    }

    /**
     * cloudId is ignored in this stub; the platform routes the call by cloud and app.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object[] params) {
        return HostMicroServices.invoke(appId, serviceName, methodName, params);
    }
}
