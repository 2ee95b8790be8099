/*
 * Serializable holder with public fields for an error's code, title and message, plus the device
 * identifiers, module, raw device list and connection type it concerns; only remark starts
 * non-null, as an empty string.
 */
package com.welrerio.wifi.bug;

import java.io.Serializable;
import java.util.List;

import welrerio.wifi.library.model.Module;

public class ConnectRemoteErrorBean implements Serializable {

    public String errorCode;

    public String errorTitle;

    public String errorMessage;

    public String deviceMac;

    public String remark = "";
    public String deviceName;

    public Module module;
    public List devices;
    public String deviceId;
    public String connectType;
}
