/*
 * Client for the oldest protocol versions, with no framing. Every non-empty read is forwarded as
 * raw data and, when it parses, also as a state, and both callbacks are posted to the Android main
 * thread. disconnect clears pending posts and the responded flag, so parseState can return a first
 * state again after reconnecting.
 */
package devices;

import android.os.Handler;
import android.os.Looper;

import com.welrerio.wifi.COMM.ControllerClient;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;

import java.util.Arrays;

public class LegacyDevice extends ControllerClient implements ControllerClient.DataListener {
    /**
     * Set by the first successful parseState; later calls return null until disconnect resets it.
     */
    private boolean responded = false;
    private Handler mainHandler;

    public LegacyDevice(String ip, BaseDeviceInfo baseDeviceInfo) {
        super(ip, baseDeviceInfo);
        this.mainHandler = new Handler(Looper.getMainLooper());
        addDataListener(this);
    }

    @Override
    public void onReceived(byte[] data, int stateLen) {
        ControllerListener destionation = getListener();
        if (destionation != null && data != null && stateLen > 0) {
            // Raw data is posted before the state, so the listener receives them in that order on
            // the main thread.
            this.mainHandler.post(() -> dispatchRawData(destionation, data, stateLen));
            DeviceState state = ProtocolCommands.ResponseParser.parseState(Arrays.copyOf(data, stateLen), false);
            if (state != null) {
                this.mainHandler.post(() -> dispatchState(destionation, state));
            }
        }
    }

    private void dispatchRawData(ControllerListener destination, byte[] data, int len) {
        destination.onDataReceived(this, data, len);
    }

    private void dispatchState(ControllerListener destination, DeviceState state) {
        destination.onStateUpdated(this, state);
    }

    @Override
    public void disconnect() {
        // Passing null removes every queued callback and message on this handler, so no pending
        // dispatch runs after disconnect.
        mainHandler.removeCallbacksAndMessages(null);
        responded = false;
        super.disconnect();
    }

    @Override
    protected byte[] buildQueryPacket() {
        return ProtocolCommands.buildPingCommand();
    }

    @Override
    protected int getReplyLength() {
        return 0;
    }

    @Override
    protected DeviceState parseState(byte[] data) {
        if (responded) {
            return null;
        }
        DeviceState state = ProtocolCommands.ResponseParser.parseState(data, false);
        if (state != null) {
            responded = true;
        }
        return state;
    }
}
