/*
 * Feeds each notification from one device's message characteristic into a decoder that belongs to
 * this callback. Partial messages wait inside the decoder, and each completed message goes to
 * BaseHandler.postSubscriber with its command id and payload. Read results are ignored.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerDecoder;
import com.welrerio.hagallbjarkan.protocol.zgble.UpperTransportLayer;

import java.util.UUID;

/**
 * Puts READ_UUID notifications back together into messages and hands each one to the handler's
 * subscribers of its command id.
 */
public class ZGHBReceiveCallback implements ReceiveCallback {

    private final ZGHBDevice device;
    private final BaseHandler handler;
    /**
     * One decoder per callback keeps this device's half-built messages apart from other devices'
     * messages.
     */
    private final LowerTransportLayerDecoder decoder = new LowerTransportLayerDecoder();

    public ZGHBReceiveCallback(ZGHBDevice device, BaseHandler handler) {
        this.device = device;
        this.handler = handler;
    }

    @Override
    public void onCharacteristicChanged(UUID characteristicUUID, byte[] value) {
        // Notifications from other characteristics, such as the firmware-update notify
        // characteristic, are dropped here.
        if (!Service.READ_UUID.equals(characteristicUUID) || value == null) {
            return;
        }
        UpperTransportLayer upper = decoder.decode(value);
        if (upper != null) {
            // Masking keeps command ids 128-255 positive instead of letting them turn negative.
            handler.postSubscriber(upper.getCmdId() & 0xff, upper.getPayload(), device);
        }
    }

    @Override
    public void onCharacteristicRead(UUID characteristicUUID, byte[] value) {
    }
}
