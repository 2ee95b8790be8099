package matter.flutter.bridge

import android.content.Context

internal object PluginInitializer {
    // The platform's BLE manager, made anew for each engine the plugin attaches to.
    lateinit var bleManager: BlePlatformManager
        private set

    fun initialize(context: Context) {
        bleManager = BlePlatformManager(context)
    }
}
