/*
 * Mutable record of one device as the app sees it: MAC, name, IP and port, firmware version,
 * module type, a numeric state, and online and bound flags. Fields are package-private, so classes
 * in the same package can read and write them without the accessors. Serializable lets it travel
 * in bundles or streams, which needs a non-null moduleType to be serializable as well.
 */
package com.welrerio.wifi.Data.model;

import com.welrerio.wifi.Device.ModuleType.BaseModuleType;

import java.io.Serializable;

import app.module.ModuleTypeFactory;

public class DeviceInfo implements Serializable {
    String mac;
    String name;
    int port;
    String ip;
    BaseModuleType moduleType;
    int version;
    /**
     * Starts at 0 until setState assigns a value.
     */
    int state = 0;
    boolean online;
    // set when the device comes in the account's cloud device list
    boolean bound;

    public DeviceInfo() {
    }

    public int getState() {
        return this.state;
    }

    public String getMac() {
        return this.mac;
    }

    public int getPort() {
        return this.port;
    }

    public String getIp() {
        return this.ip;
    }

    public int getVersion() {
        return this.version;
    }

    public BaseModuleType getModuleType() {
        return this.moduleType;
    }

    public String getName() {
        return this.name;
    }

    public boolean isOnline() {
        return this.online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Takes a module name and stores only the object that ModuleTypeFactory returns for it, so the
     * raw name is not kept.
     */
    public void setModuleType(String moduleName) {
        this.moduleType = ModuleTypeFactory.fromName(moduleName);
    }

    public void setName(String name) {
        this.name = name;
    }
}
