/*
 * Receives device replies: packets with a header have their payload forwarded as data, and other
 * packets may be parsed into a device state. The constructor registers the object as its own data
 * listener, so onReceived sees every incoming read. parseState is a separate path that returns a
 * state only until the first successful parse sets connected.
 */
package devices;

import app.core.CommandPacketUtil;

import com.welrerio.wifi.COMM.ControllerClient;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;

import java.util.Arrays;

public class CompressedDevice extends com.welrerio.wifi.COMM.ProtocolClient implements ControllerClient.DataListener {

    public CompressedDevice(String ip, BaseDeviceInfo baseDeviceInfo) {
        super(ip, baseDeviceInfo);
        addDataListener(this);
    }

    @Override
    public synchronized void onReceived(byte[] data, int len) {
        ControllerListener destination = getListener();
        if (data!=null && destination != null && len > 0) {
            // Copies only the first len bytes, because the read buffer can be longer than the
            // valid data.
            byte[] readBytes = Arrays.copyOf(data, len);
            if(CommandPacketUtil.hasHeader(readBytes)){
                final byte[] payload = CommandPacketUtil.extractPayload(readBytes);
                if(payload!=null){
                    // The byte at index 7 of the whole packet is passed along with the extracted
                    // payload.
                    postDataReceived(payload, readBytes[7]);
                }
            } else if(readBytes[0] == -127){ // raw state reply
                DeviceState state = ProtocolCommands.ResponseParser.parseState(readBytes, false);
                if(state!=null) {
                    postStateChanged(state);
                }
            }
        }
    }

    @Override
    protected DeviceState parseState(byte[] data) {
        // After one successful parse, later calls return null without parsing anything.
        if(connected){
            return null;
        }
        if(CommandPacketUtil.hasHeader(data)){
            final byte[] payload = CommandPacketUtil.extractPayload(data);
            if(payload!=null) {
                // When a payload can be extracted it replaces the full packet; otherwise the raw
                // bytes are parsed as they are.
                data = payload;
            }
        }
        DeviceState state = ProtocolCommands.ResponseParser.parseState(data, false);
        if (state != null) {
            connected = true;
        }
        return state;
    }
}
