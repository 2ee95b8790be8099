package com.welrerio.wifi;

public abstract class ResourceIds5 {
    /**
     * The field is not final, so any code may reassign it, and readers get the current value.
     */
    public static int drawableResId = 2130837504;
}
