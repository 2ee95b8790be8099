// Stand-in for the Matter SDK (chip), which no registry serves: the platform's BLE manager. The SDK opens its
// GATT connections from its native side, which is not here, so this manager knows no connection id and answers
// each call as for an unknown connection: nothing closed, written or subscribed, no MTU known (0).
package chip.platform;

import android.content.Context;

public class AndroidBleManager {

    public AndroidBleManager(Context context) {
    }

    public boolean onCloseConnection(int connId) {
        return false;
    }

    public int onGetMTU(int connId) {
        return 0;
    }

    public boolean onSendWriteRequest(int connId, byte[] svcId, byte[] charId, byte[] characteristicData) {
        return false;
    }

    public boolean onSubscribeCharacteristic(int connId, byte[] svcId, byte[] charId) {
        return false;
    }

    public boolean onUnsubscribeCharacteristic(int connId, byte[] svcId, byte[] charId) {
        return false;
    }
}
