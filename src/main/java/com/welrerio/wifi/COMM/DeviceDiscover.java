/*
 * Finds modules on the local subnet over UDP. DiscoverTask sends the text "HF-A11ASSISTHREAD" to
 * port 48899. It sends first to the subnet's .255 address, then to every host number or to a
 * caller's list. A receive listener parses replies into Module objects keyed by MAC address. A
 * Timer-driven ProgressTimerTask reports percent progress every 100 ms. Once scanTimeout passes,
 * it wakes the background thread waiting on lock, so the task can end and hand foundModules to
 * onScanFinished. DeviceDiscover must be built on a thread with a Looper, because foundHandler
 * binds to it; abort2 tears down the socket, task and timer.
 */
package com.welrerio.wifi.COMM;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import app.user.AppPreferences;
import app.user.DurationFormatter;
import app.user.Logger2;

import app.util.MathUtil;

import yk.UdpSocket;

import welrerio.wifi.library.model.Module;

import registry.ClientRegistry;

public class DeviceDiscover {

    /**
     * onFoundModule comes through foundHandler for every accepted reply, including repeats from a
     * MAC already stored; onProgressChanged and onScanFinished come through AsyncTask's
     * main-thread callbacks.
     */
    public interface DiscoverListener {
        void onFoundModule(DeviceDiscover discoverer, Module module);

        void onScanFinished(DeviceDiscover discoverer, HashMap modules);

        void onProgressChanged(DeviceDiscover discoverer, int progress);
    }

    /**
     * onPreExecute creates timeoutTimer and timeoutTask, and doInBackground then schedules them,
     * so the two depend on AsyncTask running them in that order.
     */
    static class DiscoverTask extends AsyncTask<Void, Integer, Boolean> {
        final DeviceDiscover discovery;
        final boolean fullScan;
        final ArrayList ipList;

        DiscoverTask(DeviceDiscover discovery, boolean fullScan, ArrayList ipList) {
            this.discovery = discovery;
            this.fullScan = fullScan;
            this.ipList = ipList;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Logger2.debug("DeviceDiscover doInBackground");
            DeviceDiscover sd = this.discovery;
            // Progress ticks start now and repeat every 100 ms, measured from the start time
            // captured in onPreExecute.
            sd.timeoutTimer.schedule(sd.timeoutTask, new Date(), 100);

            int ip = this.discovery.localIp;
            String ipString = MathUtil.intToIp(ip);
            String prefix = MathUtil.subnetPrefix(ip);
            String startIp = prefix + "255";

            // The .255 probe goes out twice, followed by 1 s and then 0.5 s pauses; a send
            // IOException is only logged, while an interrupt from cancel(true) returns null at
            // once.
            try {
                this.discovery.udpSocket.send("HF-A11ASSISTHREAD", startIp, 48899);
                Logger2.debug("DeviceDiscover SendData ip:" + startIp);
                Thread.sleep(1000);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                return null;
            }
            try {
                this.discovery.udpSocket.send("HF-A11ASSISTHREAD", startIp, 48899);
                Logger2.debug("DeviceDiscover SendData ip:" + startIp);
                Thread.sleep(500);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                return null;
            }

            String targetIp;
            if (this.fullScan) {
                Logger2.debug("DeviceDiscover InDepth:" + this.discovery.scanTimeout);
                // Host numbers 1 to 254 are probed, skipping the phone's own address, with 10 ms
                // between sends, so a pass takes about 2.5 s; abort2 setting aborted or a cancel
                // stops the loop early, and a failure on one address is logged before moving on.
                for (int i = 1; i <= 254 && !this.discovery.aborted && !isCancelled(); i++) {
                    targetIp = prefix + String.valueOf(i);
                    if (targetIp.equalsIgnoreCase(ipString)) continue;

                    try {
                        Thread.sleep(10);
                        this.discovery.udpSocket.send("HF-A11ASSISTHREAD", targetIp, 48899);
                    } catch (InterruptedException e) {
                        return null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Logger2.debug("DeviceDiscover Fast:" + this.discovery.scanTimeout);
                // The fast path sends one more .255 probe, then probes only the caller's
                // addresses; here one IOException ends the whole list, and aborted is not checked.
                try {
                    this.discovery.udpSocket.send("HF-A11ASSISTHREAD", startIp, 48899);
                    Logger2.debug("DeviceDiscover SendData ip:" + startIp);
                    Thread.sleep(500);
                    for (Object entry : this.ipList) {
                        // Entries of ipList must be Strings, or the cast throws.
                        targetIp = (String) entry;
                        if (targetIp.equalsIgnoreCase(ipString)) continue;
                        this.discovery.udpSocket.send("HF-A11ASSISTHREAD", targetIp, 48899);
                        Thread.sleep(10);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    return null;
                }

            }
            // Waits up to scanTimeout more for replies; ProgressTimerTask or onCancelled ends the
            // wait early with notify. A null timeoutTimer means the timeout already fired, so the
            // wait is skipped.
            synchronized (this.discovery.lock) {
                try {
                    if (this.discovery.timeoutTimer != null)
                        this.discovery.lock.wait(this.discovery.scanTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A cancelled task makes AsyncTask call onCancelled instead of onPostExecute.
            if (isCancelled()) {
                return null;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // An empty result is recorded through updateScanStats before the listener hears of it.
            if (this.discovery.foundModules.size() == 0)
                this.discovery.updateScanStats();
            Logger2.debug("Discover task is completed!:" + String.valueOf(this.discovery.foundModules.size()));
            DeviceDiscover.DiscoverListener listener = this.discovery.listener;
            if (listener != null) {
                listener.onScanFinished(this.discovery, this.discovery.foundModules);
            }
            // Only this completion path clears discoverTask; after a cancel it stays set.
            this.discovery.discoverTask = null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int value = values[0];
            if (this.discovery.listener != null) {
                this.discovery.listener.onProgressChanged(this.discovery, value);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            synchronized (this.discovery.lock) {
                // Wakes doInBackground from its wait on lock so a cancelled task does not sit out
                // the rest of scanTimeout.
                this.discovery.lock.notify();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger2.debug("DeviceDiscover onPreExecute");
            // Drops modules from an earlier scan before any new reply can arrive.
            this.discovery.foundModules.clear();
            final long startTime = System.currentTimeMillis();
            this.discovery.timeoutTimer = new Timer();
            this.discovery.timeoutTask = new ProgressTimerTask(this, startTime);
        }


        /**
         * Each tick measures elapsed time from onPreExecute and publishes elapsed * 100 /
         * scanTimeout; for example, 2000 ms into an 8000 ms scan gives 25. Past scanTimeout it
         * stops the timer, nulls timeoutTimer and notifies lock, ending the wait in
         * doInBackground.
         */
        static class ProgressTimerTask extends TimerTask {
            final DeviceDiscover.DiscoverTask task;
            final long startTime;
            long elapsedMs;

            ProgressTimerTask(DeviceDiscover.DiscoverTask task, long startTime) {
                this.task = task;
                this.startTime = startTime;
            }

            @Override
            public void run() {
                this.elapsedMs = System.currentTimeMillis() - this.startTime;
                DeviceDiscover discover = this.task.discovery;
                if (this.elapsedMs > discover.scanTimeout) {
                    try {
                        this.task.discovery.timeoutTimer.cancel();
                        this.task.discovery.timeoutTimer = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    synchronized(this.task.discovery.lock) {
                        this.task.discovery.lock.notify();
                    }
                } else {
                    // This branch runs only while elapsed ≤ scanTimeout, so the truncated value
                    // stays between 0 and 100.
                    this.task.publishProgress((int) (this.elapsedMs * 100.0F / discover.scanTimeout));
                }
            }
        }
    }

    /**
     * Milliseconds; startScan overwrites it before each scan, with 8000 for a deep scan.
     */
    int scanTimeout = 3000;

    private Timer timeoutTimer;

    private DiscoverListener listener;
    private UdpSocket udpSocket;
    /**
     * Monitor shared by doInBackground's timed wait and the notify calls from ProgressTimerTask
     * and onCancelled.
     */
    private Object lock = new Object();
    /**
     * MAC address to Module; filled by the receive listener and cleared in onPreExecute.
     */
    private HashMap foundModules = new HashMap();
    private int localIp;
    private AsyncTask discoverTask;
    private TimerTask timeoutTask;
    /**
     * Set by abort2 to stop the full-scan loop; reset by startScan.
     */
    private boolean aborted = false;

    /**
     * localip is the phone's address as an int, converted with MathUtil.intToIp and skipped when
     * probing.
     */
    public DeviceDiscover(int localip) {
        this.localIp = localip;
    }

    // Counts scans that found nothing; the count restarts when the previous one is older than 50 seconds
    private void updateScanStats() {
        AppPreferences prefs = AppPreferences.getInstance();
        long lastTime = prefs.getLastEmptyScanTime();
        int count = prefs.getEmptyScanCount();
        // Example: a previous empty scan 30 s ago with count 2 gives 3; one 60 s ago resets the
        // count to 1. The current time is stored after either case.
        if (System.currentTimeMillis() - lastTime < 50000L) {
            prefs.setEmptyScanCount(count + 1);
        } else {
            prefs.setEmptyScanCount(1);
        }
        prefs.setLastEmptyScanTime(System.currentTimeMillis());
    }

    /**
     * Any running scan is aborted first and aborted is then reset so the new loop runs; the new
     * socket is registered with ClientRegistry and given its listener before the task starts, so
     * early replies are not lost.
     */
    private void startScan(int millSeconds, ArrayList ips, boolean fullScan) throws SocketException {
        this.scanTimeout = millSeconds;
        abort2();
        aborted = false;
        udpSocket = new UdpSocket(0);
        ClientRegistry.getInstance().registerUdpSocket(udpSocket.getSocket());
        udpSocket.open();
        udpSocket.setReceiveListener(new UdpSocket.ReceiveListener() {
            @Override
            public void onReceive(byte[] data) {
                String result = new String(data, 0, data.length);
                Logger2.debug("discover ReceiveData :" + result);
                // Replies equal to the probe text itself are dropped.
                if ("HF-A11ASSISTHREAD".equals(result)) {
                    return;
                } else {
                    Module module = Module.parse(result);
                    if (module != null) {
                        // Modules whose model fails DurationFormatter.isValid are ignored
                        // entirely.
                        if (!DurationFormatter.isValid(module.getModel())) {
                            return;
                        }
                        String key = module.getMacAddress();
                        // The first Module for a MAC is kept; later replies from that MAC are not
                        // stored but are still passed to onFoundModule.
                        if (!foundModules.containsKey(key)) {
                            foundModules.put(key, module);
                        }
                        // The module is posted to foundHandler so the listener runs on the Looper
                        // thread the handler was built on.
                        Message msg = foundHandler.obtainMessage(0);
                        msg.obj = module;
                        foundHandler.sendMessage(msg);
                    }

                }

            }
        });

        discoverTask = new DiscoverTask(this, fullScan, ips);
        discoverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

    }

    private Handler foundHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Module result = (Module) msg.obj;
                    if (listener != null) {
                        listener.onFoundModule(DeviceDiscover.this, result);
                    }
                    break;
            }

        }
    };

    /**
     * Sets aborted, closes the socket while ignoring errors, cancels the task with interrupt and
     * stops the timer; foundModules and the listener are left as they are.
     */
    public void abort2() {
        this.aborted = true;
        Logger2.debug("DeviceDiscover abort() ");
        try {
            if (udpSocket != null)
                udpSocket.close();
        } catch (Exception e) {

        }
        if (discoverTask != null && !discoverTask.isCancelled()) {
            discoverTask.cancel(true);
        }
        if (timeoutTimer != null) {
            try {
                timeoutTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void startDeepScan() throws SocketException {
        Logger2.debug("开始深度扫描");
        // A deep scan waits 8000 ms and probes every host on the subnet, so no address list is
        // needed.
        this.startScan(8000, new ArrayList(), true);
    }


    public void setListener(DiscoverListener listener) {
        this.listener = listener;
    }


}
