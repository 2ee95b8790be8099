/*
 * Holds the user id from the registration reply, which is null until set.
 */
package com.welrerio.wifi.WebService.Models;

public class RegisterResponse {
    public String userId;
}
