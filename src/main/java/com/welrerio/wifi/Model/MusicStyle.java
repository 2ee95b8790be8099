/*
 * Renaming a constant makes valueOf fail on names already stored.
 */
package com.welrerio.wifi.Model;

/**
 * Music style chosen on the music screens; stored and passed by its constant name.
 */
public enum MusicStyle {
    CLASSICAL,
    DEFAULT,
    ROCK
}
