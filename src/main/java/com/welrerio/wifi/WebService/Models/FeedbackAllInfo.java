/*
 * Collects the app, account, network, log and device details of one feedback report. feedbackList
 * starts empty for callers to add FeedbackDeviceInfo entries to, and the other fields stay null,
 * zero or false until set.
 */
package com.welrerio.wifi.WebService.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * The feedback report handed to the feedback page as JSON.
 */
public class FeedbackAllInfo {
    public List<FeedbackDeviceInfo> feedbackList = new ArrayList<>();
    public String userName;
    public String token;
    public String appVer;
    public String ssid;
    public int buildVersion;
    public String log;
    public boolean localModeUsed;
    public String buglyDeviceId;
    public String timeZone;
}
