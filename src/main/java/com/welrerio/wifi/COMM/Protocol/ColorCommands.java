/*
 * Builds colour command payloads, each ending in a checksum from ProtocolCommands.computeChecksum.
 * The HSV entry points convert an Android ARGB colour to a hue of 0–360 and a saturation and value
 * scaled to 0–100, then hand them to buildColorCommand, which packs them into a 13-byte layout.
 * buildRgbCommand produces a 5-byte layout.
 */
package com.welrerio.wifi.COMM.Protocol;

import android.graphics.Color;

import util.HexUtils;

public abstract class ColorCommands {

    public static byte[] buildHsvCommand(int targetColor, int effectId) {
        float[] hsvColor = {0.0f, 0.0f, 0.0f};
        Color.colorToHSV(targetColor, hsvColor);
        // The hue goes into the brightness parameter; e.g. 0xFFFF0000 yields hue 0, saturation
        // 100, value 100, sent with command code 161.
        byte[] hsvData = buildColorCommand(161, Math.round(hsvColor[0]), Math.round(hsvColor[1] * 100.0f), Math.round(hsvColor[2] * 100.0f), 0, 0, effectId, 0);
        return hsvData;
    }

    public static byte[] buildHsvCommandWithMode(int commandCode, int targetColor, int effectId) {
        float[] hsvColor = {0.0f, 0.0f, 0.0f};
        Color.colorToHSV(targetColor, hsvColor);
        byte[] hsvData = buildColorCommand(commandCode, Math.round(hsvColor[0]), Math.round(hsvColor[1] * 100.0f), Math.round(hsvColor[2] * 100.0f), 0, 0, effectId, 0);
        return hsvData;
    }

    public static byte[] buildColorCommand(int commandCode, int brightness, int saturation, int value, int byte5, int byte6, int effectId, int minBrightness) {
        byte[] data = new byte[13];
        data[0] = 59;
        data[1] = (byte) commandCode;

        // A hue of at most 360 needs 9 bits and a saturation of at most 100 needs 7, so both fit
        // in 16 bits; e.g. 240 and 100 give 30720 | 100 = 30820, split by HexUtils.toBytes into
        // data[2] and data[3].
        byte[] hb = HexUtils.toBytes(brightness << 7 | saturation);
        data[2] = hb[0];
        data[3] = hb[1];

        data[4] = (byte) value;
        data[5] = (byte) byte5;
        data[6] = (byte) byte6;

        // effectId is sent as three big-endian bytes, so any bits above the low 24 are dropped.
        data[7] = (byte) ((16711680 & effectId) >> 16);
        data[8] = (byte) ((65280 & effectId) >> 8);
        data[9] = (byte) (effectId & 255);

        byte[] mb = HexUtils.toBytes(minBrightness);
        data[10] = mb[0];
        data[11] = mb[1];

        // Placed in the last slot, after all 12 data bytes are filled.
        data[12] = ProtocolCommands.computeChecksum(data, 12);

        return data;
    }

    public static byte[] buildRgbCommand(int red, int green, int blue) {
        byte[] data = new byte[5];
        data[0] = 56;
        data[1] = (byte) red;
        data[2] = (byte) green;
        data[3] = (byte) blue;

        data[4] = ProtocolCommands.computeChecksum(data, 4);

        return data;
    }

}
