/*
 * Both fields are plain public strings that stay null until assigned.
 */
package com.welrerio.wifi.WebService.Models;

/**
 * One command for sendCommandBatch: the target device and the bytes as hex text.
 */
public class SODataCommandItem {
    public String macAddress;
    public String hexData;
}
