// Stand-in for the Zentaria host's service registry: services that plug-ins register, by type.
package com.zentaria.util.interfaces;

import java.util.HashMap;
import java.util.Map;

public enum ServiceRegistry {
    INSTANCE;

    private final Map<Class<?>, Object> services = new HashMap<>();

    public synchronized <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    public synchronized void unregister(Class<?> type) {
        services.remove(type);
    }

    public synchronized <T> T get(Class<T> type) {
        return type.cast(services.get(type));
    }
}
