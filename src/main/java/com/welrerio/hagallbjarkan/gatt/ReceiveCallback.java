/*
 * Receives characteristic values, split into notified changes and read results.
 */
package com.welrerio.hagallbjarkan.gatt;

import java.util.UUID;

public interface ReceiveCallback {

    void onCharacteristicChanged(UUID characteristicUUID, byte[] value);

    void onCharacteristicRead(UUID characteristicUUID, byte[] value);
}
