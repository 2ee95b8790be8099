/*
 * Extends the base scan record with values taken from an ADVModel: a mesh address, product,
 * firmware and network ids, a sequence value, an opcode and a parameter byte array. The
 * constructor fills them from a first scan, and setAdvModel overwrites them, together with the
 * scan result and its timestamp, when the same device is seen again. Parceling appends these
 * fields after the base ones.
 */
package com.welrerio.hagallbjarkan.device;

import android.bluetooth.le.ScanResult;
import android.os.Parcel;

import com.welrerio.hagallbjarkan.protocol.nonconnect.ADVModel;

public class NonConnectHBDevice extends BaseDevice {

    private int meshAddress;
    private int productId;
    private int firmwareId;
    private int networkId;
    private int sn;
    private int opCode;
    private byte[] params;

    /**
     * The base constructor runs first, so the address and lastTime come from result, while
     * meshAddress comes from the model's getMacAddress value.
     */
    public NonConnectHBDevice(ScanResult result, ADVModel advModel){
        super(result);
        this.meshAddress=advModel.getMacAddress();
        this.productId=advModel.getProductId();
        this.firmwareId=advModel.getFirmwareId();
        this.networkId=advModel.getNetworkId();
        this.sn=advModel.getSn();
        this.opCode=advModel.getOpCode();
        this.params=advModel.getParam();
    }

    /**
     * Object.clone copies field by field, so the clone and this object share the same params array
     * and ScanResult.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int getFirmwareId() {
        return firmwareId;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public int getNetworkId() {
        return networkId;
    }

    public int getOpCode() {
        return opCode;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show up in this device.
     */
    public byte[] getParams() {
        return params;
    }

    public int getProductId() {
        return productId;
    }

    public int getSn() {
        return sn;
    }

    /**
     * Call on each new advertisement from a known device: setScanResult resets lastTime and the
     * address, then every model field is replaced and none is kept from the old scan.
     */
    public void setAdvModel(ScanResult result,ADVModel model){
        setScanResult(result);
        this.meshAddress=model.getMacAddress();
        this.productId=model.getProductId();
        this.firmwareId=model.getFirmwareId();
        this.networkId=model.getNetworkId();
        this.sn=model.getSn();
        this.opCode=model.getOpCode();
        this.params=model.getParam();
    }

    public void setFirmwareId(int firmwareId) {
        this.firmwareId = firmwareId;
    }

    public void setMeshAddress(int meshAddress) {
        this.meshAddress = meshAddress;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    public void setParams(byte[] params) {
        this.params = params;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.meshAddress);
        dest.writeInt(this.productId);
        dest.writeInt(this.firmwareId);
        dest.writeInt(this.networkId);
        dest.writeInt(this.sn);
        dest.writeInt(this.opCode);
        dest.writeByteArray(this.params);
    }

    protected NonConnectHBDevice(Parcel in) {
        super(in);
        this.meshAddress = in.readInt();
        this.productId = in.readInt();
        this.firmwareId = in.readInt();
        this.networkId = in.readInt();
        this.sn = in.readInt();
        this.opCode = in.readInt();
        this.params = in.createByteArray();
    }

    public static final Creator<NonConnectHBDevice> CREATOR = new Creator<NonConnectHBDevice>() {
        @Override
        public NonConnectHBDevice createFromParcel(Parcel source) {
            return new NonConnectHBDevice(source);
        }

        @Override
        public NonConnectHBDevice[] newArray(int size) {
            return new NonConnectHBDevice[size];
        }
    };
}
