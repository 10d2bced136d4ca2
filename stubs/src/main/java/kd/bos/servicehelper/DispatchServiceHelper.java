// Stands in for the platform class kd.bos.servicehelper.DispatchServiceHelper.
package kd.bos.servicehelper;

import kd.hr.hbp.business.servicehelper.HostMicroServices;

/**
 * 调用某云某应用的微服务（见 HostMicroServices：应用自己的服务反射调用，其他应用由宿主回答）
 */
public class DispatchServiceHelper {

    /**
     * cloudId is ignored; the platform dispatches by it.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        return HostMicroServices.invoke(appId, serviceName, methodName, params);
    }
}
