/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.welrerio.welrerio_audio_player;

public abstract class AudioPlayerBase {
}
