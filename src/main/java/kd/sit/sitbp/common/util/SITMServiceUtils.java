/*
 * Calls a service of another application (the personal-tax apps through invokeSITService, the
 * salary apps through invokeSWCService): looks the service up through the host's ServiceFactory
 * and invokes its method of that name and argument count, giving back the method's result.
 */
package kd.sit.sitbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.service.ServiceFactory;

public final class SITMServiceUtils {

    private SITMServiceUtils() {
    }

    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke(appId, serviceName, methodName, args);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        Object service = ServiceFactory.getService(appId, serviceName);
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    // The service's own exception reaches the caller as it was thrown.
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " on service " + serviceName + " of app " + appId);
    }
}
