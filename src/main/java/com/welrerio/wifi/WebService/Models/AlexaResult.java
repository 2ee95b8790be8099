/*
 * Holds three public string fields with no defaults, so any that are not set stay null.
 */
package com.welrerio.wifi.WebService.Models;

/**
 * What the account-link page hands back through the JS bridge.
 */
public class AlexaResult {
    public String code;
    public String state;
    public String error;
}
