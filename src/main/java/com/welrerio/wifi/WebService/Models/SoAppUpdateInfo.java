/*
 * status is an int that defaults to 0, and data stays null until the reply fills it.
 */
package com.welrerio.wifi.WebService.Models;

/**
 * Reply of versionComparison. status: 0 up to date, 1 update available, 2 update with a tip,
 * 9 forced update; data is the newest build.
 */
public class SoAppUpdateInfo {
    public int status;
    public String content;
    public SoAppUpdateDetail data;
}
