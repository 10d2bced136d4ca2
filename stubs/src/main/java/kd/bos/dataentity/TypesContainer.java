// Stands in for the platform class kd.bos.dataentity.TypesContainer.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Creates instances by class name and keeps singletons.
 */
public class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    /** A new instance of the named class (public no-arg constructor). */
    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new KDException(e, new ErrorCode("TypesContainer", "cannot create instance of %s"), className);
        }
    }

    /** The one instance of the named class, created on first use. */
    public static Object getOrRegisterSingletonInstance(String className) {
        return SINGLETONS.computeIfAbsent(className, TypesContainer::createInstance);
    }
}
