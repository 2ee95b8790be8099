// Stand-in for the Matter SDK (chip), which no registry serves: the platform object the app starts the SDK with.
// It only holds the BLE manager, mDNS resolver and browser; the SDK's native side, not here, takes them from it
// and calls them.
package chip.platform;

public final class AndroidChipPlatform {

    private final AndroidBleManager bleManager;
    private final ServiceResolver serviceResolver;
    private final ServiceBrowser serviceBrowser;

    /**
     * The SDK's constructor also takes storage, configuration, mDNS-callback and diagnostics
     * objects.
     */
    public AndroidChipPlatform(AndroidBleManager bleManager, ServiceResolver serviceResolver, ServiceBrowser serviceBrowser) {
        this.bleManager = bleManager;
        this.serviceResolver = serviceResolver;
        this.serviceBrowser = serviceBrowser;
    }

    public AndroidBleManager getBLEManager() {
        return bleManager;
    }

    public ServiceResolver getServiceResolver() {
        return serviceResolver;
    }

    public ServiceBrowser getServiceBrowser() {
        return serviceBrowser;
    }
}
