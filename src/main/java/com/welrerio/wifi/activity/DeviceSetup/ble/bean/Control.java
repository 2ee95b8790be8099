/*
 * Holds one control frame as an opcode plus the whole frame as an uppercase hex string, and
 * BleOldServiceImpl wraps it in opcode-3 requests.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble.bean;

import util.HexUtils;

public class Control {

    private int opCode;

    private String hex;

    public Control() {
    }

    public String getHex() {
        return hex;
    }

    public int getOpCode() {
        return opCode;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    @Override
    public String toString() {
        return "Control{" + "opCode=" + opCode + ", hex='" + hex + '\'' + '}';
    }

    public Control(int opCode, String hex) {
        this.opCode = opCode;
        this.hex = hex;
    }

    public Control(byte[] param){
        // The first byte becomes the opcode with sign extension, so 0x81 gives -127. An empty
        // array throws ArrayIndexOutOfBoundsException.
        this.opCode = param[0];
        this.hex = HexUtils.toHexString(param).toUpperCase();
    }
}
