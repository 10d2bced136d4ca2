// Stands in for the platform class kd.bos.service.ServiceFactory.
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;


/**
 * 按服务名（接口简单类名）取服务实现的单例。
 * 先找平台自带的服务（IMessageService、PermissionService），再找应用登记的服务：
 * 类路径上每个 service-registry.properties 的每行 “服务名 = 实现类全名”。找不到时返回 null。
 */
public class ServiceFactory {

    private static final String REGISTRY = "service-registry.properties";

    private static final Map<String, String> PLATFORM_SERVICES = new HashMap<>(4);

    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    private static volatile Map<String, String> registry;

    static {
        PLATFORM_SERVICES.put("IMessageService", "kd.bos.message.service.HostMessageService");
        PLATFORM_SERVICES.put("PermissionService", "kd.bos.permission.service.HostPermissionService");
    }

    public static Object getService(String serviceName) {
        String className = PLATFORM_SERVICES.get(serviceName);
        if (className == null) {
            className = getRegistry().get(serviceName);
        }
        if (className == null) {
            return null;
        }
        String implName = className;
        return INSTANCES.computeIfAbsent(serviceName, key -> {
            try {
                return Class.forName(implName).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + implName, e);
            }
        });
    }

    private static Map<String, String> getRegistry() {
        if (registry == null) {
            synchronized (ServiceFactory.class) {
                if (registry == null) {
                    registry = loadRegistry();
                }
            }
        }
        return registry;
    }

    private static Map<String, String> loadRegistry() {
        Map<String, String> result = new HashMap<>();
        try {
            Enumeration<URL> urls = ServiceFactory.class.getClassLoader().getResources(REGISTRY);
            while (urls.hasMoreElements()) {
                Properties properties = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    properties.load(in);
                }
                for (String name : properties.stringPropertyNames()) {
                    result.put(name, properties.getProperty(name).trim());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + REGISTRY, e);
        }
        return result;
    }
}
