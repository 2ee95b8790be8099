/*
 * Holds two public strings, the account name and the binding id, both null until set.
 */
package com.welrerio.wifi.WebService.Models;

/**
 * An account a device is bound to; bindedUniID identifies the binding for removeBindedUserItem.
 */
public class SOUserAccount {
    public String userName;
    public String bindedUniID;
}
