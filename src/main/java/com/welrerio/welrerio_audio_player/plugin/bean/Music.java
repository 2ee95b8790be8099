/*
 * Holds the details of one song. The constructor sets every field and nothing changes them
 * afterwards, so an instance reads the same wherever it is passed.
 */
package com.welrerio.welrerio_audio_player.plugin.bean;

/**
 * A local song: its title, artist, content URL and length in milliseconds.
 */
public class Music {
    private String name;
    private String singer;
    private String url;
    private long time;

    public Music(String name, String singer, String url, long time) {
        this.name = name;
        this.singer = singer;
        this.url = url;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public String getSinger() {
        return singer;
    }

    public String getUrl() {
        return url;
    }

    public long getTime() {
        return time;
    }
}
