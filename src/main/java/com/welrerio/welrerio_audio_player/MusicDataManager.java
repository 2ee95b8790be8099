/*
 * Queries the external audio collection through the content resolver and turns each row into a
 * Music holding title, artist, content-URI string and duration. The list comes back in the order
 * the query's title sort produces.
 */
package com.welrerio.welrerio_audio_player;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.welrerio.welrerio_audio_player.plugin.bean.Music;

import java.util.ArrayList;

/**
 * Reads the songs of the device's media store, sorted by title.
 */
public class MusicDataManager {

    /**
     * Each song's URL is its content URI. Empty when the store can't be read.
     */
    public static ArrayList<Music> getMusicData(Context context) {
        ArrayList<Music> musics = new ArrayList<>();
        // A null projection fetches every column, and the last argument is the sort order, so rows
        // arrive sorted by title.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.Audio.AudioColumns.TITLE);
        if (cursor == null) {
            return musics;
        }
        // The finally closes the cursor even when getColumnIndexOrThrow throws for a missing
        // column; that exception then propagates to the caller.
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID));
                musics.add(new Music(
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString(),
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))));
            }
        } finally {
            cursor.close();
        }
        return musics;
    }
}
