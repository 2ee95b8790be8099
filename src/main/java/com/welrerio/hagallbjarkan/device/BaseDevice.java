/*
 * Holds one scanned Bluetooth LE device: its latest ScanResult, the address taken from it, the
 * time of that scan and a connection status. Subclasses add parsed advertisement fields and extend
 * the Parcelable layout by writing their own fields after the ones written here, so each Parcel
 * constructor must read in the same order its writeToParcel writes.
 */
package com.welrerio.hagallbjarkan.device;

import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class BaseDevice implements Cloneable,Parcelable {

    private String macAddress;
    private ScanResult result;
    private long lastTime; //last scan time
    protected Status status=Status.DISCONNECT;

    public Status isStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public ScanResult getResult() {
        return result;
    }

    public long getLastTime() {
        return lastTime;
    }

    /**
     * Each call refreshes the address from the scan's device and stamps lastTime with the current
     * wall-clock milliseconds; result must not be null, because its device is read at once.
     */
    public void setScanResult(ScanResult result) {
        this.result = result;
        this.macAddress = result.getDevice().getAddress();
        this.lastTime = System.currentTimeMillis();
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public BaseDevice(ScanResult result) {
        setScanResult(result);
    }

    @Override
    public Object clone() throws CloneNotSupportedException{
        return super.clone();
    }

    @Override
    public String toString() {
        return "BaseDevice{" +
                "status=" + status +
                ", macAddress='" + macAddress + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.lastTime);
        dest.writeParcelable(this.result, flags);
        dest.writeString(this.macAddress);
    }

    protected BaseDevice(Parcel in) {
        this.lastTime = in.readLong();
        this.result = in.readParcelable(ScanResult.class.getClassLoader());
        this.macAddress = in.readString();
    }

    public static final Creator<BaseDevice> CREATOR = new Creator<BaseDevice>() {
        @Override
        public BaseDevice createFromParcel(Parcel source) {
            return new BaseDevice(source);
        }

        @Override
        public BaseDevice[] newArray(int size) {
            return new BaseDevice[size];
        }
    };
}
