/*
 * Process-wide singleton map from interface class to its implementation, backed by a
 * ConcurrentHashMap so threads can register and look up at once.
 */
package com.prilarex.utils.serviceregistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A very simple service registry. Supports registering a single implementation for each interface.
 */
public class ServiceRegistry {
    private static final ServiceRegistry instance = new ServiceRegistry();
    private final Map<Class<?>, Object> serviceMap = new ConcurrentHashMap<Class<?>, Object>();

    public static ServiceRegistry get() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> c) {
        // Null when nothing is registered; registerService pairs each key with a value of its
        // type, which the unchecked cast relies on.
        return (T) serviceMap.get(c);
    }

    public <T> void registerService(Class<T> c, T service) {
        // Replaces any earlier registration; a null service throws NullPointerException.
        serviceMap.put(c, service);
    }
}
