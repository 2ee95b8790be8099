/*
 * Holds one network type code, fixed at construction.
 */
package com.example.blelibrary.protocol;

public class SwitchNetworkType {
    private final int type;

    public SwitchNetworkType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
