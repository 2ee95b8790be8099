/*
 * Holds one join-state code, set at construction and then read-only.
 */
package com.example.blelibrary.protocol;

/**
 * The module's router-join state: 2 and 3 are in progress; 1, 4, 5, 8 and 9 are final.
 */
public class WifiState {
    private int state;

    public WifiState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
