/*
 * Listens for notifications on the OTA read characteristic, decodes them with OTAProtocol and
 * passes each decoded response to the ResultFuture given to setResultFuture. Notifications from
 * other characteristics, undecodable values and reads are ignored. setResultFuture has to be
 * called before the first decodable notification, since that path calls setValue on the stored
 * future.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import android.util.Log;

import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAProtocol;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAResponse;
import com.welrerio.hagallbjarkan.utils.ConvertUtil;
import com.welrerio.hagallbjarkan.utils.ResultFuture;

import java.util.UUID;

public class ZGOTAReceiveCallback implements ReceiveCallback {

    /**
     * Each later response goes to whichever future was set most recently.
     */
    private ResultFuture<OTAResponse> future;

    @Override
    public void onCharacteristicChanged(UUID characteristicUUID, byte[] value) {
        if(characteristicUUID.equals(Service.OTA_READ_UUID)) {
            OTAResponse otaResponse = OTAProtocol.decoder(value);
            if(otaResponse != null) {
                Log.i("onCharacteristicChanged", otaResponse.toString() + " " + ConvertUtil.byte2HexStr(value, value.length));
                future.setValue(otaResponse);
            }
        }
    }

    public void setResultFuture(ResultFuture<OTAResponse> future){
        this.future = future;
    }

    @Override
    public void onCharacteristicRead(UUID characteristicUUID, byte[] value) {

    }
}
