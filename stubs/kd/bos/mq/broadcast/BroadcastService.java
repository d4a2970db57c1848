// Stand-in for the broadcast service (runs here), so the scheduler can run outside the platform.
package kd.bos.mq.broadcast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;

public final class BroadcastService {
    /**
     * Runs once, in this process, through the first public method with that name and argument
     * count; the platform broadcast also reaches the other instances.
     */
    public static void broadcastMessageContainSelf(String className, String methodName, Object[] args) {
        try {
            Class<?> type = Class.forName(className);
            Object target = TypesContainer.createInstance(type);
            int n = args == null ? 0 : args.length;
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == n) {
                    m.invoke(target, args);
                    return;
                }
            }
            throw new NoSuchMethodException(className + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new KDException(BosErrorCode.bOS, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new KDException(BosErrorCode.bOS, e);
        }
    }

    public static void broadcastMessageContainSelfWithApp(String appId, String className, String methodName,
            Object[] args) {
        String[] appIds = Instance.getAppIds();
        if (!Instance.isAppSplit() || appIds != null && Arrays.asList(appIds).contains(appId)) {
            broadcastMessageContainSelf(className, methodName, args);
        }
    }
}
