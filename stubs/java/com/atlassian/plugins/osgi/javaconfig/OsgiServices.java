// Stand-in for the Atlassian OSGi Java-config library (not available here; see README). The stand-in
// host registers its services here, and importOsgiService hands back the one registered for a type.
package com.atlassian.plugins.osgi.javaconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OsgiServices {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private OsgiServices() {
    }

    public static <T> void registerService(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static <T> T importOsgiService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalStateException("No host service registered for " + type.getName());
        }
        return type.cast(service);
    }
}
