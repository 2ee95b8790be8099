package support;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.ble.BleControlManager;

/**
 * Closes the app's device connections (Wi-Fi, cloud relay, MQTT and BLE) when the application
 * terminates.
 */
public final class ShutdownHelper {
    private static final ShutdownHelper instance = new ShutdownHelper();

    private ShutdownHelper() {
    }

    public static ShutdownHelper getInstance() {
        return instance;
    }

    public void release() {
        ConnectionManager manager = ConnectionManager.getCurrent();
        if (manager != null) {
            manager.destroyMqtt();
            manager.Close();
            manager.release();
        }
        BleControlManager.releaseAll();
    }
}
