/*
 * All four fields are strings and stay null until the reply fills them. firmwareVerStr_New carries
 * the new version as text, not as a number.
 */
package com.welrerio.wifi.WebService.Models;

/**
 * Reply of genCheckCode: the firmware to fetch and the code the module checks it with. uniID
 * names this upgrade in upgradeSuccess and reportError.
 */
public class SOOTACheckCode {
    public String uniID;
    public String checkCode;
    public String firmwareVerStr_New;
    public String moduleID_New;
}
