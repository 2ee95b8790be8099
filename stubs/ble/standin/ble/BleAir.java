/*
 * Stand-in for the radio between the phone and the BLE lights, for Robolectric tests (not shipped
 * in the app). It plays the lights' adverts into the scan callbacks that Robolectric's
 * ShadowBluetoothLeScanner holds, and hands what the phone advertises (through
 * StandInAdvertiserShadow) to the broadcast lights. Lights: StandInLight (connectable, GATT) and
 * StandInBroadcastLight (broadcast only).
 */
package standin.ble;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BleAir {

    /**
     * Something on air: gives its current advert record, and hears the phone's adverts.
     */
    public interface Peer {
        ScanResult currentAdvert();

        void onPhoneAdvert(AdvertiseData data);
    }

    private static final BleAir INSTANCE = new BleAir();
    private final List<Peer> peers = new CopyOnWriteArrayList<>();
    private final List<AdvertiseData> phoneAdverts = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> advertising;

    public static BleAir get() {
        return INSTANCE;
    }

    public void add(Peer peer) {
        peers.add(peer);
    }

    public void remove(Peer peer) {
        peers.remove(peer);
    }

    /**
     * Drops every peer and stops the periodic adverts (between tests).
     */
    public synchronized void reset() {
        stopAdvertising();
        peers.clear();
        phoneAdverts.clear();
    }

    /**
     * Every peer advertises once into every scan that is running now.
     */
    public void advertiseOnce(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothLeScanner scanner = manager.getAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
        List<ScanCallback> callbacks = new ArrayList<>(shadow.getScanCallbacks());
        for (Peer peer : peers) {
            ScanResult result = peer.currentAdvert();
            if (result == null) {
                continue;
            }
            for (ScanCallback callback : callbacks) {
                // Every running scan gets every advert: the scan's filters and settings are not
                // applied, and the callback type is always all matches. The platform's scanner, by
                // contrast, reports only results that pass the scan's filters.
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    public synchronized void startAdvertising(Context context, long periodMs) {
        stopAdvertising();
        advertising = executor.scheduleWithFixedDelay(() -> advertiseOnce(context), 0, periodMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopAdvertising() {
        if (advertising != null) {
            advertising.cancel(false);
            advertising = null;
        }
    }

    /**
     * What the phone put on air, oldest first.
     */
    public List<AdvertiseData> getPhoneAdverts() {
        return phoneAdverts;
    }

    void onPhoneAdvert(AdvertiseData data) {
        phoneAdverts.add(data);
        for (Peer peer : peers) {
            peer.onPhoneAdvert(data);
        }
    }

    /**
     * A ScanResult as the phone's scanner reports it.
     */
    static ScanResult scanResult(android.bluetooth.BluetoothDevice device, byte[] record, int rssi) {
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
    }
}
