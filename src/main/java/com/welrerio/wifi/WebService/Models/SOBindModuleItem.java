/*
 * Wraps one module for binding, together with its friendly name, operation type and security id.
 */
package com.welrerio.wifi.WebService.Models;

public class SOBindModuleItem {
    public String moduleFriendlyName;
    public SOModuleItem module;
    public String opType;
    public String securityID;
}
