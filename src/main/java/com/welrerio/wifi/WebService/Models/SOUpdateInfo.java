/*
 * Until the reply fills them, the fields default to false, 0 and null.
 */
package com.welrerio.wifi.WebService.Models;

/**
 * Reply of checkNewVer. An update is offered when hasNewVersion is set and status is 1.
 */
public class SOUpdateInfo {
    public boolean hasNewVersion;
    public int status;
    public int firmwareVerNum_New;
    public String content;
    public int timeoutSeconds;
}
