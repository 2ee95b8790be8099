/*
 * Holds a single public, mutable static integer resource identifier.
 */
package com.welrerio.wifi;

public abstract class ResourceConstants {
    public static int resourceId = 2130969714;
}
