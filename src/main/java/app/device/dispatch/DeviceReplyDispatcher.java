/*
 * Keeps one process-wide set of reply listeners and offers each device reply to them in turn.
 * getInstance creates the single instance lazily under a class lock. addListener and
 * removeListener change the set, and dispatchReply walks a snapshot of it, dropping each listener
 * that returns true.
 */
package app.device.dispatch;

import com.welrerio.wifi.COMM.ControllerClient;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DeviceReplyDispatcher {
    private static DeviceReplyDispatcher instance = null;
    private Set<ReplyListener> listeners = new HashSet();

    public static DeviceReplyDispatcher getInstance() {
        if (instance != null) return DeviceReplyDispatcher.instance;
        synchronized (DeviceReplyDispatcher.class) {
            if (instance == null) {
                instance = new DeviceReplyDispatcher();
            }
        }
        return DeviceReplyDispatcher.instance;
    }

    public synchronized void addListener(ReplyListener replyListener) {
        this.listeners.add(replyListener);
    }

    /**
     * Iterates a copy of the set, so removeListener calls during the loop don't disturb the
     * iteration. Each listener gets its own copy of data, so changes one listener makes are not
     * seen by the next. The whole pass runs while holding this object's lock, and listener order
     * follows HashSet iteration.
     */
    public synchronized void dispatchReply(ControllerClient controllerClient, byte[] data, int value) {
        HashSet hashSet = new HashSet(this.listeners);
        Iterator iterator = hashSet.iterator();
        while (iterator.hasNext()) {
            ReplyListener replyListener;
            // a listener that reports the reply as handled is removed
            if (!(replyListener = (ReplyListener)iterator.next()).handleReply(controllerClient.getDeviceInfo(), Arrays.copyOf(data, data.length), value)) continue;
            this.removeListener(replyListener);
        }
    }

    public synchronized void removeListener(ReplyListener replyListener) {
        this.listeners.remove(replyListener);
    }

    public static abstract class ReplyListener {
        public abstract boolean handleReply(BaseDeviceInfo deviceInfo, byte[] data, int value);
    }

}
