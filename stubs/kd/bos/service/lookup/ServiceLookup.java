// Stand-in for the service lookup, so the scheduler can run outside the platform.
package kd.bos.service.lookup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;

public final class ServiceLookup {
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    public static <T> T lookup(Class<T> type, String appId) {
        return type.cast(INSTANCES.computeIfAbsent(type, TypesContainer::createInstance));
    }
}
