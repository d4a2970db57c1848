// Stand-in for the dispatch service (calls here), so the scheduler can run outside the platform.
package kd.bos.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DispatchService {
    /**
     * Calls the service in this process, matched by method name and argument count; the platform
     * dispatches to the service's app.
     */
    public Object invoke(String factoryClassName, String serviceName, String methodName, Object... args) {
        try {
            Object service = Class.forName(factoryClassName).getMethod("getService", String.class)
                    .invoke(null, serviceName);
            int n = args == null ? 0 : args.length;
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == n) {
                    return m.invoke(service, args);
                }
            }
            throw new NoSuchMethodException(serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new KDException(BosErrorCode.bOS, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new KDException(BosErrorCode.bOS, e);
        }
    }
}
