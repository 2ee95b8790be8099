/*
 * Stand-in part for Robolectric tests: a shadow of BluetoothLeAdvertiser that, like a real
 * controller, reports each advertising start as successful and puts the data on BleAir, where the
 * broadcast lights hear it. Use with @Config(shadows = StandInAdvertiserShadow.class).
 */
package standin.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

@Implements(BluetoothLeAdvertiser.class)
public class StandInAdvertiserShadow extends ShadowBluetoothLeAdvertiser {

    @Override
    @Implementation
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData advertiseData, AdvertiseCallback callback) {
        super.startAdvertising(settings, advertiseData, callback);
        callback.onStartSuccess(settings);
        BleAir.get().onPhoneAdvert(advertiseData);
    }

    /**
     * Does nothing here, unlike the platform's advertiser, which stops the advertising started
     * with this callback.
     */
    @Implementation
    protected void stopAdvertising(AdvertiseCallback callback) {
    }
}
