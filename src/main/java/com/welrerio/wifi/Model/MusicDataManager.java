/*
 * Reads the device's audio library through MediaStore into Music objects and loads the current
 * user's saved music list from app settings. loadLocalMusic runs the query and names each song by
 * its display file name without extension via stripExtension; findMusicByName reruns that query
 * and scans the result, and replaceMusic swaps an entry in a caller's list by the same name key.
 * The saved list is JSON stored under a key built from the current connection's user id.
 */
package com.welrerio.wifi.Model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;

import java.lang.reflect.Type;
import java.util.ArrayList;

import app.user.AppSettings;

public abstract class MusicDataManager {
    /**
     * 本地音乐列表
     */
    public static ArrayList<Music> musicList=new ArrayList<>();
    /**
     * 功能 通过歌曲名在查询音乐名录表中查询是否存在该歌
     * @param name 歌曲名字
     * @return 该歌曲对象没有则返回null
     */
    public static Music findMusicByName(String name,Context context){
        // Queries MediaStore afresh on every call; the first song whose stripped file name equals
        // name is returned, and a null name never matches, giving null.
        ArrayList<Music> musicInDatabase=loadLocalMusic(context);
        Music musicToAdd=null;
        //此处要遍历匹配
        for (Music music:musicInDatabase){
            if(null==music.getName())continue;
            if(music.getName().equals(name)){
                musicToAdd=music;
                break;
            }
        }
        return musicToAdd;
    }
    /**
     *
     * 功能 统一文件名解析，去掉后缀名（.mp3 .wav）
     */
    public static String stripExtension(String fileName){
        // Cuts at the last dot: "a.b.mp3" gives "a.b", ".mp3" gives an empty string, and a name
        // without a dot, a null or an empty name is returned unchanged.
        String retFileName=fileName;
        if(fileName != null && fileName.length() >0)
        {
            int i=fileName.lastIndexOf('.');
            if(i >-1 && i < (fileName.length()))
            {
                retFileName= fileName.substring(0, i);
            }
        }
        return retFileName;
    }

    /**
     *
     * 功能 读取SD卡本地音乐列表，返回含有Music对象的ArrayList
     * @return ArrayList<Music>
     */
    public static ArrayList<Music> loadLocalMusic(Context context){
        ArrayList<Music> musicList=new ArrayList<>();

        ContentResolver resolver=context.getContentResolver();
        if(resolver==null){
            return musicList;
        }
        // Rows come sorted by title; a null resolver or cursor yields an empty list rather than an
        // error.
        Cursor cursor=resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,null,null,null,MediaStore.Audio.AudioColumns.TITLE);
        if(cursor==null){
            return musicList;
        }
        int totalCount= cursor.getCount();
        for(int index=0;index<totalCount;index++){

            cursor.moveToPosition(index);
            Music song=new Music();
            String name= cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String artist =cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            // The literal "<unknown>" artist is replaced with a readable display string.
            if ("<unknown>".equals(artist))artist="Unknown Artist";
            String album =cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            long size =cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));

            long duration =cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

            long id =cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
            // The playable URL is the external audio content URI with the row _ID appended.
            String url= ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString();
            // The stripped display name becomes the Music name, the key that findMusicByName and
            // replaceMusic match on.
            String fileName = stripExtension(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)));
            song.setTitle(name);
            song.setSinger(artist);
            song.setAlbum(album);
            song.setSize(size);
            song.setTime(duration);
            song.setUrl(url);
            song.setName(fileName);

            musicList.add(song);
        }
        cursor.close();
        return musicList;
    }

    /**
     * 从配置中载入当前用户的音乐列表（Music）
     */
    public static ArrayList<Music> loadUserMusic() {
        Gson gson=new Gson();
        ArrayList<Music> musicList=new ArrayList<>();
        // The key joins "MusicUser=" with the current user's unique id, so each user keeps a
        // separate list; a missing or empty value leaves the result empty.
        String storage = AppSettings.getInstance().getString("MusicUser=" + ConnectionManager.getCurrent().getUserUniId(), null);
        if (!TextUtils.isEmpty(storage)) {
            // The TypeToken keeps the generic element type so Gson builds Music objects rather
            // than maps.
            Type musicListType = new TypeToken<ArrayList<Music>>(){}.getType();
            musicList.addAll((ArrayList<Music>) gson.fromJson(storage, musicListType));
        }
        return musicList;
    }

    /**
     *
     * 功能 替换掉之前的音乐，替换依据为通过name是否匹配
     * @return boolean
     */
    public static boolean replaceMusic(ArrayList<Music> musicList, Music musicNew) {
        // Replaces in place the first entry whose name equals musicNew's name and returns true; if
        // musicNew has no name or no entry matches, the list is left as is, nothing is appended,
        // and false is returned.
        boolean ret = false;
        int index = -1;
        for (int i = 0; i < musicList.size(); i++) {
            if (null == musicNew.getName()) continue;
            if (musicNew.getName().equals(musicList.get(i).getName())) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            musicList.set(index, musicNew);
            ret = true;
        }
        return ret;
    }
}
