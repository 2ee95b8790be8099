package com.welrerio.welrerio_audio_player;

public final class R {

    private R() {
    }

}
