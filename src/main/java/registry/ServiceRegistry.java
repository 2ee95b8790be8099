/*
 * A singleton list of service objects protected by the instance lock. It holds at most one entry
 * per exact class, and lookups scan the list in registration order.
 */
package registry;

import java.util.ArrayList;
import java.util.List;

/** Process-wide services looked up by type: get(X.class) gives the registered instance of X. */
public class ServiceRegistry {
    private static final ServiceRegistry INSTANCE = new ServiceRegistry();
    private final List<Object> services = new ArrayList<>();

    public static ServiceRegistry getInstance() {
        return INSTANCE;
    }

    /** Replaces a registered service of the same class. */
    public synchronized void register(Object service) {
        for (int i = 0; i < services.size(); i++) {
            // Matching uses the exact runtime class, so a subclass instance is added next to its
            // parent's instance rather than replacing it. Passing null throws a
            // NullPointerException from getClass.
            if (services.get(i).getClass() == service.getClass()) {
                services.set(i, service);
                return;
            }
        }
        services.add(service);
    }

    /** The registered instance of type (a class it is or implements), or null. */
    public synchronized <T> T get(Class<T> type) {
        for (Object service : services) {
            // Returns the first entry that is an instance of type. If two registered classes share
            // an interface, get returns the one registered earlier.
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }

    public <T> T getService(Class<T> type) {
        return get(type);
    }

    public synchronized void clear() {
        services.clear();
    }
}
