/*
 * Plain holder for the fields of one broadcast frame, with a setter for each and a toString for
 * logging. It does no packing or width checks itself, so callers must keep each value within the
 * number of bits the frame gives it.
 */
package com.welrerio.hagallbjarkan.protocol.nonconnect;

import com.welrerio.hagallbjarkan.utils.ConvertUtil;

/**
 * One broadcast frame: 6-bit opCode, 8-bit sn, 24-bit network id, 32-bit mac (mesh address),
 * 12-bit product id, 4-bit firmware id, 9 parameter bytes and a 2-byte CRC.
 */
public class ADVModel {

    /**
     * Only the low 6 bits are meaningful, so values must stay within 0-63.
     */
    private byte opCode;
    /**
     * The frame gives this 24 bits, so values from 0 to 0xFFFFFF fit.
     */
    private int networkId;
    private int sn;
    /**
     * All 32 bits are used, so a mesh address at or above 0x80000000 reads back as a negative int.
     */
    private int macAddress;
    /**
     * The frame gives this 12 bits (0-4095), and firmwareId 4 bits (0-15).
     */
    private int productId;
    private int firmwareId;
    private byte[] param;
    private byte[] crc;

    public byte getOpCode() {
        return opCode;
    }

    public void setOpCode(byte opCode) {
        this.opCode = opCode;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public int getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(int macAddress) {
        this.macAddress = macAddress;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getFirmwareId() {
        return firmwareId;
    }

    public void setFirmwareId(int firmwareId) {
        this.firmwareId = firmwareId;
    }

    public byte[] getParam() {
        return param;
    }

    public void setParam(byte[] param) {
        this.param = param;
    }

    public byte[] getCrc() {
        return crc;
    }

    public void setCrc(byte[] crc) {
        this.crc = crc;
    }

    @Override
    public String toString() {
        // Arrays print as hex over their full length, and a missing array prints as null.
        return "ADVModel{opCode=" + opCode + ", networkId=" + networkId + ", sn=" + sn
                + ", macAddress=" + macAddress + ", productId=" + productId + ", firmwareId=" + firmwareId
                + ", param=" + (param == null ? "null" : ConvertUtil.byte2HexStr(param, param.length))
                + ", crc=" + (crc == null ? "null" : ConvertUtil.byte2HexStr(crc, crc.length)) + "}";
    }
}
