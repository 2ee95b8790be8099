/*
 * Builds one device command from a Flutter CommInfo message: the device, the immediate flag, the
 * hex payload decoded to bytes, the expected response count and an optional fixed channel.
 * DefaultFlutterCommandSender reads these to choose a queue and a transport.
 */
package com.welrerio.wifi.flutter.bean;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import util.HexUtils;

/**
 * 表示一个通用的控制指令，可指定为走 HTTP/MQTT/BLE/TCP。
 */
public class FlutterCommandWrap {
    private static final String PARAM_CMD_HEX = "hex";
    private static final String PARAM_CMD_RESPONSE_COUNT = "responseCount";

    /**
     * 如果要在特定通道发送消息，则配置该值。
     * null 表示由系统根据网络状态决定。
     */
    private CommunicationChannels channel;

    private byte[] data;
    private BaseDeviceInfo deviceInfo;
    //是否立即发送
    private boolean isImmediately;
    private int responseCount;

    public FlutterCommandWrap(BaseDeviceInfo deviceInfo, ControlMessages.CommInfo commInfo) {
        this.deviceInfo = deviceInfo;
        this.isImmediately = commInfo.getIsImmediately();

        Object rc = commInfo.getCmd().get(PARAM_CMD_RESPONSE_COUNT);
        // The count can arrive as a decimal string, so it is parsed as a double and truncated:
        // "3.0" gives 3, "2.7" gives 2, and a missing key gives 0, which means no response is
        // expected.
        this.responseCount = (rc == null) ? 0 : (int)Double.parseDouble(rc.toString());

        Object hex = commInfo.getCmd().get(PARAM_CMD_HEX);
        // Without a hex entry the data stays null, and the sender logs and skips the wrap.
        if (hex != null) {
            this.data = HexUtils.hexToBytes((String)hex);
        }

        // The channel must match an enum name exactly, case included; a value that matches none,
        // or is null, leaves channel null, so the route is chosen from the connection status.
        for (CommunicationChannels c : CommunicationChannels.values()) {
            if (c.name().equals(commInfo.getCommunicationChannel())) {
                this.channel = c;
                break;
            }
        }
    }

    public CommunicationChannels getChannel() {
        return this.channel;
    }

    public byte[] getData() {
        return this.data;
    }

    public BaseDeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    /**
     * Obtains the expected number of response packages.
     */
    public int getResponseCount() {
        return this.responseCount;
    }

    public boolean isImmediately() {
        return this.isImmediately;
    }
}
