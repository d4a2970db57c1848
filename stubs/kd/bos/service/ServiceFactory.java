// Stand-in for the service factory, so the scheduler can run outside the platform.
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public final class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> type) { return type.cast(getService(type.getSimpleName())); }

    public static Object getService(String name) {
        Object service = SERVICES.get(name);
        if (service == null) { // created outside the map: a service's constructor may look up others
            SERVICES.putIfAbsent(name, TypesContainer.createInstance(serviceClass(name)));
            service = SERVICES.get(name);
        }
        return service;
    }

    private static Class<?> serviceClass(String name) {
        try {
            ClassLoader loader = ServiceFactory.class.getClassLoader();
            // the program's registry at the classpath root, then the stand-ins' own beside this class
            List<URL> urls = Collections.list(loader.getResources("services.properties"));
            urls.addAll(Collections.list(loader.getResources("kd/bos/service/services.properties")));
            for (URL url : urls) {
                Properties props = new Properties();
                try (InputStream in = url.openStream()) {
                    props.load(in);
                }
                if (props.getProperty(name) != null) return Class.forName(props.getProperty(name).trim(), true, loader);
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new KDException(BosErrorCode.bOS, e);
        }
        throw new KDException(BosErrorCode.bOS, "no service " + name);
    }
}
