/*
 * A mutable bean for one track: every field is private with a plain getter and setter and no
 * checks, so unset strings stay null, numbers 0, selected false and sourceFrom null.
 */
package com.welrerio.wifi.Model.PreventConfusionModels;

/**
 * One track of a music list: from the phone's media store (url is a content URI) or imported
 * from the cloud library. name is the file name without extension, which lists match on; check
 * is non-zero for the checked track.
 */
public class Music {

    /**
     * Only these two origins exist; a track with no recorded origin has sourceFrom null rather
     * than a third value.
     */
    public enum SourceFrom {
        PHONE, CLOUD_LIB
    }

    private String title;
    private String singer;
    private String album;
    /**
     * size is stored as given; no unit or bound is applied here.
     */
    private long size;
    private long time;
    /**
     * MusicPlayer.setMusic opens a url that starts with the content scheme through the Context
     * overload of setDataSource and passes any other string to it as a plain path.
     */
    private String url;
    private String name;
    /**
     * selected and check are independent fields: setting one never changes the other.
     */
    private boolean selected;
    /**
     * Held as an int, so only zero versus non-zero tells whether the track is checked; nothing
     * here limits it to 0 and 1.
     */
    private int check;
    private SourceFrom sourceFrom;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /** Duration in milliseconds. */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getCheck() {
        return check;
    }

    public void setCheck(int check) {
        this.check = check;
    }

    /** Null for tracks saved before the source was recorded; those count as from the phone. */
    public SourceFrom getSourceFrom() {
        return sourceFrom;
    }

    public void setSourceFrom(SourceFrom sourceFrom) {
        this.sourceFrom = sourceFrom;
    }
}
