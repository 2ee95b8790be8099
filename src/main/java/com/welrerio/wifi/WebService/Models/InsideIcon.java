/*
 * Holds a single public md5 string, which is null until set.
 */
package com.welrerio.wifi.WebService.Models;

/**
 * A built-in scene icon; its md5 is the key for downloadSceneIcon.
 */
public class InsideIcon {
    public String iconMd5;
}
