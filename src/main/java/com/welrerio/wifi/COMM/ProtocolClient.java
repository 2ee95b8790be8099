/*
 * Wraps every command and status query in a frame built by CommandPacketUtil before it goes out
 * through ControllerClient's socket send. A sequence byte shared by all instances numbers each
 * frame. The frame variant comes from the module type's usesProtocolV2 flag: 2 for V2, otherwise
 * 1. PacketBuffer gathers incoming bytes and reads the frame's length field, command byte and last
 * byte. Listener notifications are posted to the main thread and dropped on disconnect.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welrerio.hagallbjarkan.utils.ByteUtil;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;

import app.core.CommandPacketUtil;

public abstract class ProtocolClient extends ControllerClient {


    protected boolean connected = false;
    /**
     * Static, so sequence numbers are shared across all clients; as a byte it wraps from 127 to
     * -128.
     */
    private static byte sequence = 0;

    public static class PacketBuffer {
        private byte[] buffer;

        public PacketBuffer(byte[] buffer) {
            this.buffer = buffer;
        }

        public void append(byte[] newbuffer) {
            //新建一个大数组，长度为两个数组之和
            byte[] merged = new byte[buffer.length + newbuffer.length];
            //把两个数组的值复制到新数组中
            System.arraycopy(buffer, 0, merged, 0, buffer.length);
            System.arraycopy(newbuffer, 0, merged, buffer.length, newbuffer.length);
            //把合并的数组赋值给原数组
            buffer = merged;
        }

        public byte[] getBytes() {
            return buffer;
        }


        /*获得完整报文的长度*/
        public int getPacketLength() {
            // Frame length is 11 plus the big-endian 16-bit value in bytes 8 and 9: bytes 0x00 and
            // 0x05 give 16.
            int packetLength = 11 + ((this.buffer[8] & 255) << 8 | this.buffer[9] & 255);
            return packetLength;
        }

        /*判断是否含有头标志*/
        public boolean hasHeader() {
            // More than 10 bytes means the length field at index 9 can be read.
            if (this.buffer.length > 10) {
                return true;
            }
            return false;
        }

        /*判断数据的合法性*/
        public boolean isValid() {
            if (CommandPacketUtil.startsWithEmpty(this.buffer) || CommandPacketUtil.hasHeader(this.buffer)) {
                return true;
            }
            return false;
        }

        /*判断报文是否已经完整*/
        public boolean isFull() {
            // getLastByte indexes packetLength - 1, so it needs this to be true first.
            if (buffer.length >= getPacketLength()) {
                return true;
            }
            return false;
        }

        /*获得报文的最后一个校验字节*/
        public byte getLastByte() {
            return buffer[getPacketLength() - 1];
        }

        /*获得报文的命令类型*/
        public int getCommand() {
            // The command type sits at index 7, just before the length field.
            return buffer[8 - 1];
        }

    }

    private Handler handler = new Handler(Looper.getMainLooper());

    public ProtocolClient(String ip, BaseDeviceInfo deviceInfo) {

        super(ip, deviceInfo);
    }


    private void notifyStateChanged(DeviceState deviceState) {
        ControllerListener listener = getListener();
        if (listener == null)
            return;
        listener.onStateUpdated(this, deviceState);
    }

    private void notifyDataReceived(byte[] data, int length) {
        ControllerListener listener = getListener();
        if (listener == null)
            return;
        listener.onDataReceived(this, data, length);
    }

    protected void postStateChanged(DeviceState deviceState) {
        handler.post(() -> notifyStateChanged(deviceState));
    }


    protected void postDataReceived(byte[] data, int length) {
        handler.post(() -> notifyDataReceived(data, length));
    }



    private static byte nextSequence() {
        synchronized (ProtocolClient.class) {
            return sequence++;
        }
    }


    @Override
    public void disconnect() {
        // Pending posted notifications are removed first, so none reach the listener after
        // disconnect.
        handler.removeCallbacksAndMessages(null);
        this.connected = false;
        super.disconnect();
    }

    @Override
    protected byte[] buildQueryPacket() {
        if (getDeviceInfo().getModuleType() != null && getDeviceInfo().getModuleType().usesProtocolV2()) {
            return CommandPacketUtil.wrapCommand(ProtocolCommands.buildStartCommand(getDeviceInfo().getModuleType().usesProtocolV2()), 1, nextSequence(), 2);
        }else{
            return CommandPacketUtil.wrapCommand(ProtocolCommands.buildStartCommand(false), 1, nextSequence(), 1);

        }

    }


    @Override
    protected int getReplyLength() {
        // 0 makes ControllerClient parse every received chunk at once, since any buffer size is at
        // least 0.
        return 0;
    }

    @Override
    public int sendData(byte[] data) {

        // The sequence is taken before wrapping and returned as the result; after it wraps past
        // 127 the returned int is negative.
        byte b = nextSequence();
        byte[] dataAddWifiPackage;
        if (getDeviceInfo().getModuleType() != null && getDeviceInfo().getModuleType().usesProtocolV2()) {
             dataAddWifiPackage = CommandPacketUtil.wrapCommand(data, 1, b, 2);

        } else {
            dataAddWifiPackage = CommandPacketUtil.wrapCommand(data, 1, b, 1);

        }
        Log.i("xyz", "sendData: "+ByteUtil.bytesToHexString(dataAddWifiPackage));

        // super.sendData writes only while connected2 is true, but the sequence is used up either
        // way.
        super.sendData(dataAddWifiPackage);


        return b;
    }


}
