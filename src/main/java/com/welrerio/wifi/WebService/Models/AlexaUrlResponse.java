/*
 * Holds a linking reply as public fields. bind defaults to false and the strings to null until
 * they are set.
 */
package com.welrerio.wifi.WebService.Models;

public class AlexaUrlResponse {
    public boolean bind;
    public String appLinkUrl;
    public String webLinkUrl;
    public String skillName;
    public String state;
}
