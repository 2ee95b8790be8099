// Stand-in for the Matter SDK (chip), which no registry serves: the platform's mDNS resolver. The SDK asks it to
// resolve a service instance; the result goes back through the callback with the request's two handles.
package chip.platform;

/**
 * Lacks the SDK's publish and removeServices methods.
 */
public interface ServiceResolver {

    void resolve(String instanceName, String serviceType, long callbackHandle, long contextHandle,
                 ChipMdnsCallback chipMdnsCallback);
}
