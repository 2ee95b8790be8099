/*
 * Broadcasts BLE advertisements from one lazily started background thread that keeps only the
 * newest pending payload. advertiseData replaces any older queued payload, wakes the thread and,
 * on first use, creates it with the advertiser fetched at that moment. The thread takes a payload,
 * starts advertising, blocks until the start callback answers, holds the advertisement for up to
 * about 3150 ms unless a newer payload arrives, then stops it and repeats. The builders turn each
 * byte chunk into a 128-bit service UUID. The queue and the wait/notify handshake share the class
 * monitor.
 */
package com.welrerio.hagallbjarkan.utils;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvertiseUtils {

    private static final String TAG = AdvertiseUtils.class.getName();

    /**
     * The chunk's hex text forms the UUID's first group before this suffix, so a 4-byte chunk
     * fills it as 8 hex digits; createAdvertiseData03 adds four zeros so a 2-byte chunk does the
     * same.
     */
    private static final String UUID = "-0000-1000-8000-00805f9b34fb";

    /**
     * Connectable, low-latency, high-power settings shared by every advertisement.
     */
    private static final AdvertiseSettings startAdvertising = new AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .build();
    private static final Queue<AdvertiseData> queues = new LinkedBlockingQueue<>();
    private static Thread thread;

    /**
     * 加入队列（只保留最新的一条）
     */
    private static void add(AdvertiseData data) {
        synchronized (AdvertiseUtils.class) {
            // Caps the queue at one payload: adding A and then B before the thread polls leaves
            // only B.
            if (queues.size() == 1) {
                queues.poll();
            }
            queues.add(data);
            // Wakes the thread whether it waits in poll or in zeroLock; in zeroLock this cuts the
            // current hold short.
            AdvertiseUtils.class.notify();
        }
    }

    /**
     * 广播数据
     */
    public static void advertiseData(Context context, AdvertiseData data) {
        add(data);
        // Checked again under the lock so only the first caller builds and starts the thread;
        // later callers only enqueue.
        if (thread == null) {
            synchronized (AdvertiseData.class) {
                if (thread == null) {
                    BluetoothLeAdvertiser advertiser = BleComponentUtils.getAdvertiser(context);
                    if (advertiser == null) {
                        // Thrown only while no thread exists yet; the payload just added stays
                        // queued.
                        throw new NullPointerException("advertiser is null.");
                    }
                    thread = new Thread(() -> {
                        do {
                            AdvertiseData advertiseData = poll();
                            ResultFuture<Boolean> resultFuture = new ResultFuture<>();
                            Log.i(TAG, "advertising data " + advertiseData.toString());
                            AdvertiseCallback callback = new AdvertiseCallback() {
                                @Override
                                public void onStartFailure(int errorCode) {
                                    resultFuture.setValue(false);
                                }

                                @Override
                                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                                    resultFuture.setValue(true);
                                }
                            };
                            try {
                                Log.e(TAG, "start advertising.");
                                advertiser.startAdvertising(startAdvertising, advertiseData, callback);
                                // Blocks with no time limit until a callback answers; on failure
                                // the hold is skipped and the pass goes straight to stopping.
                                if (resultFuture.getValue()) {
                                    Log.e(TAG, "start lock.");
                                    // Each wait returns at once if a payload is queued and ends
                                    // early when add notifies, so a newer payload takes over
                                    // quickly; otherwise the advertisement stays on for about 150
                                    // + 3000 ms.
                                    zeroLock(150);
                                    zeroLock(3000);
                                }
                            } catch (Throwable throwable) {
                                Log.e(TAG, String.valueOf(throwable.getMessage()));
                            } finally {
                                Log.e(TAG, "stop advertising.");
                                // Runs after success, failure or error, so each pass stops its own
                                // advertisement before the next starts.
                                advertiser.stopAdvertising(callback);
                            }

                        } while (true);
                    });
                    thread.start();
                }
            }
        }
    }

    /**
     * 创建 AdvertiseData
     */
    public static AdvertiseData createAdvertiseData(byte[][] rawData) {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        for (byte[] rawDatum : rawData) {
            String hexString = ConvertUtil.byte2HexStr(rawDatum, rawDatum.length) + UUID;
            builder.addServiceUuid(ParcelUuid.fromString(hexString));
        }
        return builder.build();
    }

    /**
     * 创建 AdvertiseData（前面补 "0000"）
     */
    public static AdvertiseData createAdvertiseData03(byte[][] rawData) {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        for (byte[] rawDatum : rawData) {
            // The four zeros plus 2 bytes, that is 4 hex digits, make the same 8-digit first group
            // as a 4-byte chunk does without padding.
            String hexString = "0000" + ConvertUtil.byte2HexStr(rawDatum, rawDatum.length) + UUID;
            builder.addServiceUuid(ParcelUuid.fromString(hexString));
        }
        return builder.build();
    }

    /**
     * 从队列取出，队列为空时等待
     */
    public static AdvertiseData poll() {
        synchronized (AdvertiseUtils.class) {
            AdvertiseData poll = queues.poll();
            if (poll == null) {
                try {
                    // The queue can still be empty after a wake-up, so this may return null; after
                    // an interrupt, null is returned as well.
                    AdvertiseUtils.class.wait();
                    return queues.poll();
                } catch (InterruptedException exception) {
                    Log.e(TAG, String.valueOf(exception.getMessage()));
                }
            }
            return poll;
        }
    }

    /**
     * 队列为空时等待指定毫秒数
     */
    public static void zeroLock(int mills) {
        synchronized (AdvertiseUtils.class) {
            // Waits only while nothing is queued, so a pending payload makes the call return at
            // once.
            if (queues.size() == 0) {
                try {
                    AdvertiseUtils.class.wait(mills);
                } catch (InterruptedException exception) {
                    Log.e(TAG, String.valueOf(exception.getMessage()));
                }
            }
        }
    }

}
