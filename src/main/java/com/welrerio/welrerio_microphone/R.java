package com.welrerio.welrerio_microphone;

public final class R {

    private R() {
    }


}
