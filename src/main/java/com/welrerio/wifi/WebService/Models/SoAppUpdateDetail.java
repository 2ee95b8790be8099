/*
 * Describes one app build by build number, version text, source app and system type.
 */
package com.welrerio.wifi.WebService.Models;

public class SoAppUpdateDetail {
    public int buildVersion;
    public String version;
    public String fromApp;
    public String systemType;
}
