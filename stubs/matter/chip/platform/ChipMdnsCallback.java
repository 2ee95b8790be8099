// Stand-in for the Matter SDK (chip), which no registry serves: what takes the results of an mDNS browse or
// resolve back to the SDK, with the cookie pair of the request.
package chip.platform;

import java.util.Map;

public interface ChipMdnsCallback {

    void handleServiceBrowse(String[] registeredServiceTypes, String serviceName, long cookieHigh, long cookieLow);

    void handleServiceResolve(String instanceName, String serviceType, String hostName, String address, int port,
                              Map<String, byte[]> textRecordMap, long cookieHigh, long cookieLow);
}
