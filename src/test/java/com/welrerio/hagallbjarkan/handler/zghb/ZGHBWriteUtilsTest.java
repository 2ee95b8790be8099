/*
 * Drives ZGHBWriteUtils.writeAck through an HBConnection built by a dynamic proxy. The proxy
 * records every written frame and answers the second write with an ACK frame on the registered
 * receive callback. The test then checks that exactly one resend went out and that it carried the
 * resend flag.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.gatt.impl.WriteFuture;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZGHBWriteUtilsTest {

    /** Each write is accepted at once; the device acknowledges only the second copy of the fragment. */
    @Test
    public void fragmentIsSentAgainUntilTheDeviceAcknowledgesIt() {
        List<byte[]> sent = new ArrayList<>();
        List<ReceiveCallback> callbacks = new ArrayList<>();
        byte[] ack = new LowerTransportLayer(LowerTransportLayer.TYPE_ACK, false, 0, 0, 1, null).toBytes();
        HBConnection link = (HBConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HBConnection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getMtu":
                            return 247;
                        case "addReceiveCallback":
                            callbacks.add((ReceiveCallback) args[0]);
                            return null;
                        case "write":
                            // The frame is copied so later changes to the caller's buffer cannot
                            // alter what was recorded.
                            sent.add(((byte[]) args[2]).clone());
                            if (sent.size() == 2) {
                                // The ACK reaches the first callback inside the second write call,
                                // before that write's future is returned.
                                callbacks.get(0).onCharacteristicChanged(Service.WRITE_UUID, ack);
                            }
                            WriteFuture<Boolean> written = new WriteFuture<>();
                            // A future completed before it is returned reports each write as
                            // accepted without delay.
                            written.set(true);
                            return written;
                        default:
                            return null;
                    }
                });
        assertTrue(ZGHBWriteUtils.writeAck((byte) 3, (byte) 10, new byte[]{1, 2, 3}, link, 0));
        assertEquals(2, sent.size());
        // Masking the first byte with FLAG_RESEND isolates that bit; the second frame must have it
        // set.
        assertEquals(LowerTransportLayer.FLAG_RESEND, sent.get(1)[0] & LowerTransportLayer.FLAG_RESEND);
    }
}
