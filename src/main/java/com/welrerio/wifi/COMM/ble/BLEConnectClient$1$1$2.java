/*
 * Gson TypeToken subclass that captures Response<Control> so the full generic type is available at
 * runtime.
 */
package com.welrerio.wifi.COMM.ble;

import com.example.blelibrary.protocol.standard.Response;
import com.google.gson.reflect.TypeToken;
import com.welrerio.wifi.activity.DeviceSetup.ble.bean.Control;

class BLEConnectClient$1$1$2 extends TypeToken<Response<Control>> {
    BLEConnectClient$1$1$2() {
    }
}
