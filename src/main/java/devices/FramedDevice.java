/*
 * Rebuilds frames that may arrive split across several reads. It collects them in pendingFrame
 * until the buffer reports a valid, full frame whose checksum matches, then forwards the payload
 * as data or as a parsed state. A rejection or an exception drops the partial frame, so the next
 * read starts fresh. parseState checks one buffer the same way but skips the checksum, and it
 * returns a state only until the first one sets connected.
 */
package devices;

import app.core.CommandPacketUtil;

import com.welrerio.wifi.COMM.ControllerClient;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;

import java.util.Arrays;

public class FramedDevice extends com.welrerio.wifi.COMM.ProtocolClient implements ControllerClient.DataListener {

    /**
     * Holds the partial frame between onReceived calls; null means the next read starts a new
     * frame.
     */
    private PacketBuffer pendingFrame;

    public FramedDevice(String ip, BaseDeviceInfo baseDeviceInfo) {
        super(ip, baseDeviceInfo);
        addDataListener(this);
    }

    @Override
    public synchronized void onReceived(byte[] data, int len) {
        if (data == null || data.length == 0) {
            return;
        }

        try {
            byte[] readBytes = Arrays.copyOf(data, len);

            // Case: Start new frame
            if (pendingFrame == null) {
                pendingFrame = new PacketBuffer(readBytes);
            }
            // Case: Continue existing frame
            else {
                pendingFrame.append(readBytes);
            }

            // There are too few bytes to judge the header yet, so the buffer is kept and the
            // method waits, since the frame may continue in the next read.
            if(!pendingFrame.hasHeader()){
                return;
            }

            // Case: Invalid header
            if (!pendingFrame.isValid()) {
                // A bad header throws away everything collected so far instead of waiting for
                // more.
                pendingFrame = null;
                return;
            }

            // Case: Incomplete frame
            if (!pendingFrame.isFull()) {
                return; // Wait for more packets
            }

            // Case: Checksum mismatch
            if (ProtocolCommands.computeChecksum(pendingFrame.getBytes(), pendingFrame.getBytes().length - 1) != pendingFrame.getLastByte()) {
                pendingFrame = null;
                return;
            }

            ControllerListener destination = getListener();

            // Case: Frame complete
            byte[] logicalFrame = pendingFrame.getBytes();
            // With no listener, a complete frame is still cleared below and is simply lost.
            if (destination != null) {
                // Process logical frame
                if(CommandPacketUtil.hasHeader(logicalFrame)){
                    // A frame with a header is forwarded as its payload together with the command
                    // taken from the buffer.
                    this.postDataReceived(CommandPacketUtil.extractPayload(logicalFrame), pendingFrame.getCommand());
                } else if(CommandPacketUtil.startsWithEmpty(logicalFrame)) {
                    // Framed state reply
                    DeviceState state = ProtocolCommands.ResponseParser.parseState(CommandPacketUtil.extractPayload(pendingFrame.getBytes()), false);
                    if (state != null) {
                        postStateChanged(state);
                    }
                }
            }
            // Reset

            pendingFrame = null;
        } catch (Exception e){
            e.printStackTrace();
            // Clearing on any exception keeps a broken partial frame from being extended by later
            // reads.
            pendingFrame = null;
        }

    }

    @Override
    protected DeviceState parseState(byte[] data) {
        if (connected) {
            return null;
        }

        // Each call builds a fresh buffer from this data alone, so a reply split across calls is
        // not rebuilt here.
        PacketBuffer packetBuffer = new PacketBuffer(data);

        if(!packetBuffer.hasHeader()){
            return null;
        }
        // Case: Invalid header
        if (!packetBuffer.isValid()) {
            return null;
        }

        // Case: Incomplete frame
        if (!packetBuffer.isFull()) {
            return null;
        }

        byte[] logicalFrame = CommandPacketUtil.extractPayload(packetBuffer.getBytes());

        DeviceState state = ProtocolCommands.ResponseParser.parseState(logicalFrame, false);

        if (state != null) {
            connected = true;
        }
        return state;
    }
}
