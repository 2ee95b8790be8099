/*
 * Builds the BLE manager and the SDK platform once per process; calls to initialize after the
 * first do nothing. Reading bleManager or platform before initialize throws
 * UninitializedPropertyAccessException.
 */
package matter.flutter.bridge

import android.content.Context
import chip.platform.AndroidChipPlatform

internal object PluginInitializer {
    // The platform's BLE manager, made once on the first engine attach, so a delegate Dart set stays when
    // another screen's engine attaches.
    lateinit var bleManager: BlePlatformManager
        private set

    // The SDK's platform object, as the SDK is started on Android: the BLE manager and the mDNS resolver and browser.
    lateinit var platform: AndroidChipPlatform
        private set

    fun initialize(context: Context) {
        if (::bleManager.isInitialized) return
        bleManager = BlePlatformManager(context)
        // Wires in NsdBridge's resolver and browser, so the SDK's mDNS requests go to Dart.
        platform = AndroidChipPlatform(bleManager, NsdBridge.resolver, NsdBridge.browser)
    }
}
