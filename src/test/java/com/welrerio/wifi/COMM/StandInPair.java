package com.welrerio.wifi.COMM;

import com.welrerio.wifi.Common.CloudSession;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import stub.device.LedControllerStandIn;
import welrerio.wifi.library.model.Module;

/**
 * For the tests: two stand-in controllers of one type (127.0.14.2 and .3), found and connected by
 * the manager the Wi-Fi branch of ConnectionManager.createConnectionManager builds.
 */
public final class StandInPair {
    public final LedControllerStandIn[] devices = new LedControllerStandIn[2];
    public final ConnectionManager manager = new ConnectionManager();
    /**
     * This initializer runs before the constructor body replaces _current, so it captures the
     * manager that was current before.
     */
    private final ConnectionManager previous = ConnectionManager.getCurrent();

    /** Two types: the first device's and the second's. */
    public StandInPair(int... types) throws Exception {
        // this build's flavour makes the BLE manager; the Wi-Fi screens run on the plain one
        makeCurrent(manager);
        for (int i = 0; i < 2; i++) {
            devices[i] = new LedControllerStandIn("127.0.14." + (2 + i), 48899, 5577);
            // a MAC per type: the app keeps the type it first saw for a MAC
            devices[i].setIdentity(String.format("ACCF23%02X000%d", types[i], i), "AK001-ZJ21411", types[i], 10);
            devices[i].start();
            Module module = new Module();
            module.setMacAddress(devices[i].getMacAddress());
            module.setIp(devices[i].getBindAddress());
            module.setModuleId(devices[i].getModuleId());
            // The discoverer argument is null because no DeviceDiscover is involved.
            manager.onFoundModule(null, module);
        }
        // Waits up to 30 s; a wrong protocol type counts as not connected, just as a missing
        // record does.
        await(() -> connected(0, types[0]) && connected(1, types[1]));
    }

    private static void makeCurrent(ConnectionManager manager) throws Exception {
        // _current is static, so the value is set with a null instance.
        Field current = ConnectionManager.class.getDeclaredField("_current");
        current.setAccessible(true);
        current.set(null, manager);
    }

    private boolean connected(int i, int type) {
        BaseDeviceInfo d = device(i);
        // device(i) is null until the manager has made a record for that MAC.
        return d != null && d.getLocalStatus() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected
                && d.getProtocolType() == type;
    }

    public BaseDeviceInfo device(int i) {
        return manager.findDeviceInfoByMacAddress(devices[i].getMacAddress());
    }

    public ArrayList<String> macs() {
        ArrayList<String> macs = new ArrayList<>();
        macs.add(devices[0].getMacAddress());
        macs.add(devices[1].getMacAddress());
        return macs;
    }

    public void stop() throws Exception {
        // The manager is closed before the previous one is restored; device slots still null are
        // skipped.
        manager.Close();
        makeCurrent(previous);
        for (LedControllerStandIn device : devices) {
            if (device != null) device.stop();
        }
    }

    /** A blocking app call, run off the main thread as the screens run it (replies come through the main looper). */
    public static <T> T offMain(Callable<T> call) throws Exception {
        // The call runs on a new thread while await idles the main looper, so replies posted there
        // can be delivered; task.get rethrows a failure of the call wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        await(task::isDone);
        return task.get();
    }

    /** Runs the main looper while waiting (replies and callbacks are posted to it), 30 s at most. */
    public static void await(BooleanSupplier condition) {
        // 30 s, where CloudSession's default wait is 10 s.
        CloudSession.await(condition, 30000);
    }
}
