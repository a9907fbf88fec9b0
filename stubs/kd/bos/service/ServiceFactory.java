/*
 * Stand-in for the host platform's service lookup: the coding-rule service by type, and other
 * applications' services (the personal-tax app's IitEmployeeService, the salary app's
 * IHSASService) by application and service name.
 */
package kd.bos.service;

import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hsas.service.IHSASService;
import kd.iit.service.IitEmployeeService;

public final class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = Map.of(
            ICodeRuleService.class, (ICodeRuleService) CodeRuleServiceHelper::checkNumber);

    private static final Map<String, Object> APP_SERVICES = Map.of(
            "iit/IitEmployeeService", new IitEmployeeService(),
            "hsas/IHSASService", new IHSASService());

    private ServiceFactory() {
    }

    public static Object getService(Class<?> type) {
        return SERVICES.get(type);
    }

    public static Object getService(String appId, String serviceName) {
        Object service = APP_SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalArgumentException("no service " + serviceName + " in app " + appId);
        }
        return service;
    }
}
