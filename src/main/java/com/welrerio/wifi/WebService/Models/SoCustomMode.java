/*
 * Holds a mode's type, display name and command bytes as hex text.
 */
package com.welrerio.wifi.WebService.Models;

/**
 * A custom mode stored as JSON in a scene action's value5.
 */
public class SoCustomMode {
    public int type;
    public String name;
    public String cmdHex;
}
