// Stand-in for the Matter SDK (chip), which no registry serves: the platform's mDNS browser. The SDK asks it to
// browse for a service type; the result goes back through the callback with the request's two handles.
package chip.platform;

/**
 * Lacks the SDK's stopDiscover method.
 */
public interface ServiceBrowser {

    void browse(String serviceType, long callbackHandle, long contextHandle, ChipMdnsCallback chipMdnsCallback);
}
