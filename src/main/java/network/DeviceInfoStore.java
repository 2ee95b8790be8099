/*
 * A process-wide cache of cloud services keyed by interface class. getService builds a missing
 * service through ServiceFactory and keeps it until refresh. Both methods lock the instance, so
 * two threads asking for the same interface get the same object.
 */
package network;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the cloud services built by ServiceFactory, one per interface. refresh() drops them, so
 * the next call builds them against the current ServerUrls.apiBaseUrl.
 */
public class DeviceInfoStore {
    private static final DeviceInfoStore instance = new DeviceInfoStore();

    private final Map<Class<?>, Object> services = new HashMap<>();

    public static DeviceInfoStore getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getService(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        if (service == null) {
            service = ServiceFactory.getInstance().createService(serviceClass);
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    public synchronized void refresh() {
        services.clear();
    }
}
