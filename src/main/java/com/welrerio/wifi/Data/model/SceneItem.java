/*
 * Scene owned by a user, with its unique id, name, creation time, local numeric id, image md5 and
 * format, and a thumbnail that is loaded lazily. It crosses component boundaries as a Parcelable.
 * toSOSceneItem converts it for the web service and gathers its actions from SceneDetailItemDao by
 * sceneUniId. The thumbnail is only a cache and is not parceled, so a copy read from a Parcel
 * loads it again on its first getThumbnail call.
 */
package com.welrerio.wifi.Data.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welrerio.wifi.WebService.Models.SOSceneItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import utils.BitmapUtils;

import app.user.AppSettings;

import app.dao.SceneDetailItemDao;

import app.model2.SceneAction;

public class SceneItem implements Parcelable {
    private String sceneUniId;
    private String sceneName;
    private Date createDate;
    /**
     * Stays -1 until setSceneId assigns a value, including for objects built by the no-argument
     * constructor.
     */
    private int sceneId = -1;
    private String userUniId;
    private String fileMd5;
    private String fileFormat;
    private Bitmap thumbnail;

    /**
     * A new scene gets a random UUID and the current time; md5, format and thumbnail stay null.
     */
    public SceneItem(String sceneName, String userUniId) {
        this.userUniId = userUniId;
        this.sceneUniId = UUID.randomUUID().toString();
        this.createDate = new Date();
        this.sceneName = sceneName;
    }

    /**
     * Leaves createDate null, and writeToParcel calls createDate.getTime(), so a date must be set
     * before this object is parceled.
     */
    public SceneItem() {
    }

    /**
     * Must read in exactly the order writeToParcel writes: two strings, a long, an int, then three
     * strings. Any change on one side must be mirrored on the other.
     */
    protected SceneItem(Parcel in) {
        this.sceneUniId = in.readString();
        this.sceneName = in.readString();
        this.createDate = new Date(in.readLong());
        this.sceneId = in.readInt();
        this.userUniId = in.readString();
        this.fileMd5 = in.readString();
        this.fileFormat = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sceneUniId);
        dest.writeString(sceneName);
        dest.writeLong(createDate.getTime());
        dest.writeInt(sceneId);
        dest.writeString(userUniId);
        dest.writeString(fileMd5);
        dest.writeString(fileFormat);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SceneItem> CREATOR = new Creator<SceneItem>() {
        @Override
        public SceneItem createFromParcel(Parcel in) {
            return new SceneItem(in);
        }

        @Override
        public SceneItem[] newArray(int size) {
            return new SceneItem[size];
        }
    };

    public Date getCreateDate() {
        return this.createDate;
    }

    public int getSceneId() {
        return this.sceneId;
    }

    public String getFileFormat() {
        return this.fileFormat;
    }

    public String getFileMd5() {
        return this.fileMd5;
    }

    /**
     * Returns the cached bitmap if one exists. Otherwise it loads the image stored under fileMd5
     * from the app's external pictures folder and caches a resized copy. When loading fails it
     * returns null and leaves the cache empty, so the next call tries again.
     */
    public Bitmap getThumbnail(Context context) {
        if (this.thumbnail != null) return this.thumbnail;
        File filepath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Bitmap original = AppSettings.getInstance().loadBitmap(this.fileMd5, filepath);
        if (original != null) {
            thumbnail = BitmapUtils.resize(original, 200f, 200f);
        }
        return this.thumbnail;
    }

    public String getSceneName() {
        return this.sceneName;
    }

    public String getSceneUniId() {
        return this.sceneUniId;
    }

    /**
     * A null or empty name gives "S" or "SC". Otherwise it takes a prefix of 1 or 2 characters:
     * "Party" gives "P" with true and "Pa" with false. A one-character name such as "X" with false
     * fails the length check and falls back to "X".
     */
    public String getAbbreviation(boolean distinctFirstChar) {
        if (TextUtils.isEmpty(this.sceneName)) {
            return distinctFirstChar ? "S" : "SC";
        }
        int enoughLength = distinctFirstChar ? 1 : 2;
        if (this.sceneName.length() >= enoughLength) {
            return this.sceneName.substring(0, enoughLength);
        }
        return this.sceneName.substring(0, 1);
    }

    public String getUserUniId() {
        return this.userUniId;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public void setFileFormat(String format) {
        this.fileFormat = format;
    }

    public void setFileMd5(String imgMd5) {
        this.fileMd5 = imgMd5;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public void setSceneUniId(String sceneUniId) {
        this.sceneUniId = sceneUniId;
    }

    public void setUserUniId(String userUniId) {
        this.userUniId = userUniId;
    }

    @Override
    public String toString() {
        return "SceneItem [SceneUniId=" + this.sceneUniId + ", SceneName=" + this.sceneName + "]";
    }

    /**
     * Copies the scene's own fields, sets an empty image URL, and shares the same Date object
     * rather than a copy. It then converts each action returned for this sceneUniId with
     * toSceneDetailItem, in the order the DAO returns them.
     */
    public SOSceneItem toSOSceneItem(SceneDetailItemDao dao) {
        SOSceneItem item = new SOSceneItem();
        item.sceneUniId = this.sceneUniId;
        item.sceneName = this.sceneName;
        item.fileMd5 = this.fileMd5;
        item.fileFormat = this.fileFormat;
        item.sceneImgUrl = "";
        item.userUniId = this.userUniId;
        item.createDate = this.createDate;
        item.sceneItems = new ArrayList<>();
        ArrayList<SceneAction> actions = dao.queryByMasterUniId(this.sceneUniId);
        for (SceneAction action : actions) {
            item.sceneItems.add(action.toSceneDetailItem());
        }
        return item;
    }
}
