/*
 * Holds one preset's three levels as public mutable ints. The constructor stores them without
 * checking them against the 0..255 range.
 */
package com.welrerio.wifi.WebService.Models;

/**
 * One ceiling-light preset: warm, cool and assist levels, each 0..255.
 */
public class CeilingLightDetail {
    public int warm;
    public int cool;
    public int assist;

    public CeilingLightDetail(int warm, int cool, int assist) {
        this.warm = warm;
        this.cool = cool;
        this.assist = assist;
    }
}
