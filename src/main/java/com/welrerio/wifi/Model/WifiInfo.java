/*
 * Holds one Wi-Fi network as seen in a scan: SSID, signal level, auth mode, cipher and the raw
 * ScanResult. fromScanResults turns Android scan results into these objects by reading the
 * capabilities string, getSecurityType maps auth mode and cipher to an int code, and
 * toRouterInfoList packs each entry into a BLERouterWifiInfo using that code, the BSSID, the SSID
 * and the RSSI. The class is Parcelable, and BleWifiInfo extends it.
 */
package com.welrerio.wifi.Model;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.example.blelibrary.protocol.BLERouterWifiInfo;

import java.util.ArrayList;
import java.util.List;

public class WifiInfo implements Parcelable {
    private String cipher;
    private String authMode;
    private int rssi = 0;
    private String ssid;
    private ScanResult scanResult;

    /**
     * Both authMode and cipher must be non-null. Checks run in order: any auth mode starting with
     * WPA, such as WPA2PSK or WPAPSK, gives 3; otherwise a WEP cipher gives 1, which is how WEP
     * entries with auth mode OPEN are reached; RSNPSK gives 6; anything else gives 0.
     */
    public int getSecurityType()
    {
        int security = 0;
        if (authMode.startsWith("WPA"))
            security = 3;
        else if (cipher.equalsIgnoreCase("WEP"))
            security = 1;
        else if (authMode.equalsIgnoreCase("RSNPSK"))
            security = 6;
        return security;
    }

    /**
     * Every entry needs a scanResult for its BSSID; entries built by fromScanResults always have
     * one.
     */
    public static ArrayList toRouterInfoList(List<WifiInfo> infoList)
    {
        ArrayList routerInfoList = new ArrayList();
        for (WifiInfo info : infoList)
        {
            BLERouterWifiInfo routerWifiInfo = new BLERouterWifiInfo();
            routerWifiInfo.setA(info.getSecurityType());
            routerWifiInfo.setB(info.scanResult.BSSID);
            routerWifiInfo.setS(info.getSsid());
            routerWifiInfo.setR(info.rssi);
            routerInfoList.add(routerWifiInfo);
        }
        return routerInfoList;
    }

    public static ArrayList<WifiInfo> fromScanResults(List<ScanResult> results)
    {
        ArrayList<WifiInfo> list = new ArrayList<>();
        for (ScanResult result : results) {
            // Networks with an empty SSID are skipped.
            if (TextUtils.isEmpty(result.SSID))
                continue;
            result.SSID.replace("\"","");
            WifiInfo info = new WifiInfo();
            info.setRssi(result.level);
            info.setSsid(result.SSID);
            info.setScanResult(result);
            String authInfo=result.capabilities;
            // WPA2-PSK is tested before WPA-PSK, so a mixed string such as
            // [WPA-PSK-TKIP][WPA2-PSK-CCMP] maps to WPA2PSK; TKIP anywhere in the string wins over
            // AES, so that example also gets cipher TKIP.
            if (authInfo.indexOf("WPA2-PSK") >= 0) {
                info.setAuthMode("WPA2PSK");
                if (authInfo.indexOf("TKIP") > -1)
                    info.setCipher("TKIP");
                else
                    info.setCipher("AES");
            } else if (authInfo.indexOf("WPA-PSK") >= 0) {
                info.setAuthMode("WPAPSK");
                if (authInfo.indexOf("TKIP") > -1)
                    info.setCipher("TKIP");
                else
                    info.setCipher("AES");
            } else if (authInfo.indexOf("WEP") >= 0) {
                info.setAuthMode("OPEN");
                info.setCipher("WEP");
            } else if (authInfo.indexOf("RSN-PSK") >= 0) {
                info.setAuthMode("RSNPSK");
                info.setCipher("NONE");
            } else {
                // Networks with none of the recognized markers, including open ones, get auth OPEN
                // and cipher NONE.
                info.setAuthMode("OPEN");
                info.setCipher("NONE");
            }
            list.add(info);
        }
        return list;
    }

    public WifiInfo() {
    }

    public String getAuthMode() {
        return authMode;
    }

    public String getCipher() {
        return cipher;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public int getRssi() {
        return rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public void setAuthMode(String authMode) {
        this.authMode = authMode;
    }

    public void setCipher(String cipher) {
        this.cipher = cipher;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes must match the Parcel constructor read for read.
        dest.writeString(this.cipher);
        dest.writeString(this.authMode);
        dest.writeInt(this.rssi);
        dest.writeString(this.ssid);
        dest.writeParcelable(this.scanResult, flags);
    }

    protected WifiInfo(Parcel in) {
        this.cipher = in.readString();
        this.authMode = in.readString();
        this.rssi = in.readInt();
        this.ssid = in.readString();
        this.scanResult = in.readParcelable(ScanResult.class.getClassLoader());
    }

    public static final Parcelable.Creator<WifiInfo> CREATOR = new Parcelable.Creator<WifiInfo>() {
        @Override
        public WifiInfo createFromParcel(Parcel source) {
            return new WifiInfo(source);
        }

        @Override
        public WifiInfo[] newArray(int size) {
            return new WifiInfo[size];
        }
    };
}
