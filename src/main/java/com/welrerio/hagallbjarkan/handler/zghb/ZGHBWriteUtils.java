/*
 * Sends protocol messages to a ZGHB device over its GATT write characteristic. Each message is
 * built as an UpperTransportLayer, then split by LowerTransportLayerEncoder into fragments no
 * longer than getTransportMaxLength; getWriteVersion picks V1 framing for BLE version 8 and up.
 * write sends the fragments once each and stops at the first failure, while writeAck resends each
 * fragment until it is acknowledged. writeOTA sends one unfragmented packet to the separate OTA
 * characteristic.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import android.util.Log;

import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerDecoder;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerEncoder;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAProtocol;
import com.welrerio.hagallbjarkan.protocol.zgble.UpperTransportLayer;
import com.welrerio.hagallbjarkan.utils.ByteUtil;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ZGHBWriteUtils {

    private static final String TAG = ZGHBWriteUtils.class.getName();

    public static final int BLE_WRITE_V1 = 1;
    public static final int MAX_PACKAGE_LENGTH = 255;
    public static final int MAX_PACKAGE_LENGTH_V1 = 512;

    /**
     * Caps the fragment size at the MTU; for example an MTU of 600 gives 512 under V1 and 255
     * otherwise, and an MTU of 247 gives 247 for both.
     */
    public static int getTransportMaxLength(HBConnection hbConnection, int version){
        if(version == BLE_WRITE_V1){
            return Math.min(hbConnection.getMtu(), MAX_PACKAGE_LENGTH_V1);
        }else{
            return Math.min(hbConnection.getMtu(), MAX_PACKAGE_LENGTH);
        }
    }

    public static boolean write(byte opCode, byte subCode, byte[] payload, HBConnection hbConnection, boolean response, int version){
        // Differs from writeAck only in the first flag, which writeAck sets to true.
        UpperTransportLayer upperTransportLayer = UpperTransportLayer.createUpper(false, false, opCode, subCode, payload);
        Boolean result;
        for(byte[] bytes : version == BLE_WRITE_V1 ? LowerTransportLayerEncoder.generatorV1(upperTransportLayer, getTransportMaxLength(hbConnection, version)) :
                                        LowerTransportLayerEncoder.generator(upperTransportLayer, getTransportMaxLength(hbConnection, version))){
            // join blocks until this write finishes, so fragments go out in order; a null or false
            // result stops the loop and the rest are not sent.
            result = hbConnection.write(Service.SERVICE_UUID, Service.WRITE_UUID, bytes, response).join();
            Log.i(TAG, " write " + result);
            if(result == null || !result)
                return false;
        }
        // Also returned when the encoder yields no fragments.
        return true;
    }

    /**
     * Repeats each fragment until its write reports success and the device acknowledges it
     * within 500 ms. Returns true in every case: an exception on one fragment is logged and the
     * next fragment is sent.
     */
    public static boolean writeAck(byte opCode, byte subCode, byte[] payload, HBConnection hbConnection, int version){
        UpperTransportLayer upperTransportLayer = UpperTransportLayer.createUpper(true, false, opCode, subCode, payload);
        for(byte[] bytes : version == BLE_WRITE_V1 ? LowerTransportLayerEncoder.generatorV1(upperTransportLayer, getTransportMaxLength(hbConnection, version)) :
                                        LowerTransportLayerEncoder.generator(upperTransportLayer, getTransportMaxLength(hbConnection, version))){
            ReceiveCallback receiveCallback = null;
            try {
                // A fresh latch and decoder for each fragment keep an acknowledgement tied to the
                // fragment being sent.
                CountDownLatch ack = new CountDownLatch(1);
                LowerTransportLayerDecoder decoder = new LowerTransportLayerDecoder();
                receiveCallback = new ReceiveCallback() {
                    @Override
                    public void onCharacteristicChanged(UUID characteristicUUID, byte[] value) {
                        // Only a decoded transport of type 2 releases the latch; any other
                        // notification is ignored.
                        if (decoder.getTransport(value).getType() == 2) {
                            ack.countDown();
                        }
                    }

                    @Override
                    public void onCharacteristicRead(UUID characteristicUUID, byte[] value) {

                    }
                };
                hbConnection.addReceiveCallback(receiveCallback);
                Boolean success;
                do {
                    // 每个包至少发送一次，所以循环写
                    success = hbConnection.write(Service.SERVICE_UUID, Service.WRITE_UUID, bytes, false).join();
                    // 等待 ACK 500ms
                    success = ack.await(500, TimeUnit.MILLISECONDS) && success != null && success;
                    if(success != null && success){
                        Log.i(TAG, "write succeed.");
                    }else{
                        // Every resend has the top bit of the first byte set, and it stays set for
                        // later retries of this fragment.
                        bytes[0] |= 0x80;
                        Log.i(TAG, "write failed not ack, retry : " + ByteUtil.bytesToHexString(bytes));
                    }
                } while (success == null || !success);
            }catch (Throwable throwable){
                Log.e(TAG, String.valueOf(throwable.getMessage()));
            }finally {
                // 必须移除响应回调
                hbConnection.removeCallback(receiveCallback);
            }
        }
        return true;
    }

    public static boolean writeOTA(int otaType, byte[] payload, HBConnection hbConnection, int version){
        // The OTA packet uses the OTA service and characteristic, and the same version split as
        // the normal path; a null write result counts as failure.
        byte[] payloadOut = version == BLE_WRITE_V1 ? OTAProtocol.createV1(otaType, payload) :OTAProtocol.create(otaType, payload);
        Boolean result = hbConnection.write(Service.OTA_SERVICE_UUID, Service.OTA_WRITE_UUID, payloadOut, false).join();
        return result != null && result;
    }

    public static int getWriteVersion(int version){
        // For example, BLE version 8 gives BLE_WRITE_V1 and version 7 gives 0.
        return version >= 8 ? BLE_WRITE_V1 : 0;
    }
}
