/*
 * Holds the music screen's state: the track list, current track, play mode, mode, style and a
 * colour list, saved in AppSettings under keys ending with the current user id, plus an "n of
 * total" title for the current track. loadPlaybackState reads the saved values on an io thread,
 * then restores the last played track on the main thread. The track methods copy musicList without
 * a null check, so it must have loaded first. addMusic and removeMusic end in
 * replaceMusicBySource, which saves the list and chooses the current track again. Colour edits run
 * on io threads as in ColorViewModel.
 */
package com.welrerio.wifi.ViewModel;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Model.MusicStyle;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;
import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import app.user.AppSettings;

public class MusicViewModel extends ViewModel {
    public MutableLiveData<ArrayList<Music>> musicList;
    public MutableLiveData<List<MusicColor>> colorList;
    public MutableLiveData<MusicStyle> style;
    /**
     * Posted as -1 on each load; nothing else in this class sets it.
     */
    public MutableLiveData<Integer> selectedIndex;
    public MutableLiveData<Music> currentMusic;
    public MutableLiveData<Integer> mode;
    /**
     * In pickNextMusic, 2 shuffles and 3 repeats the current track; any other value plays the list
     * in order. cyclePlayMode steps 1, 2, 3, 1.
     */
    public MutableLiveData<Integer> playMode;
    public LiveData<String> currentMusicTitle;
    /**
     * The colour the music screen last picked from colorList; MusicPlayer sends it with the level.
     */
    public MutableLiveData<Integer> colorValue = new MutableLiveData<>();
    /**
     * Seven defaults, used when no colour list is saved or when dropping all-zero entries leaves
     * it empty.
     */
    public MusicColor[] presetColors = new MusicColor[]{
            new MusicColor(255, 0, 0),
            new MusicColor(255, 165, 0),
            new MusicColor(0, 255, 0),
            new MusicColor(0, 127, 255),
            new MusicColor(0, 0, 255),
            new MusicColor(139, 0, 255),
            new MusicColor(255, 255, 0)
    };
    /**
     * Set by replaceMusicBySource. It is true when the previous track's URL was not found and the
     * first track was chosen instead. The track sheets set it before choosing a track, and the
     * music screen starts playback of the new track when it is set.
     */
    public boolean isFallback = false;
    private Gson gson = new Gson();
    // Latest color list produced on the io threads; postValue may not have reached colorList yet.
    private List<MusicColor> latestColors;

    /**
     * All LiveData start without a value; readPlaybackState loads colours and tracks only while
     * theirs are still null.
     */
    public MusicViewModel() {
        musicList = new MutableLiveData();
        colorList = new MutableLiveData();
        style = new MutableLiveData();
        selectedIndex = new MutableLiveData();
        currentMusic = new MutableLiveData();
        mode = new MutableLiveData();
        playMode = new MutableLiveData();
        // Transformations.map calls describePosition on each currentMusic change only while
        // currentMusicTitle has an active observer. That call is also what saves the last played
        // track.
        currentMusicTitle = Transformations.map(this.currentMusic, item -> this.describePosition((Music) item));
    }

    // Runs the action on the io scheduler and delivers results on the main thread.
    private static Observable runAsync(EmitterAction action) {
        return Observable
                .create(emitter -> action.emit(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void addColor(MusicColor color) {
        runAsync(emitter -> appendColor(color, emitter)).subscribe();
    }

    /**
     * Same steps as ColorViewModel.appendColor, but under the SAVE_MUSICCOLOR_LIST key, so the two
     * colour lists are stored apart.
     */
    private synchronized void appendColor(MusicColor color, ObservableEmitter emitter) {
        List<MusicColor> list = latestColors != null ? latestColors : (List<MusicColor>) colorList.getValue();
        List<MusicColor> colors = list != null && !list.isEmpty()
                ? new ArrayList<>(list)
                : new ArrayList<>();
        colors.add(color);
        String json = gson.toJson(colors);
        AppSettings.getInstance().putString("SAVE_MUSICCOLOR_LIST" + ConnectionManager.getCurrent().getUserUniId(), json);
        latestColors = colors;
        colorList.postValue(colors);
    }

    /**
     * musicList must already hold a list. Example: with list A, B and tracks B, C, only C is new,
     * and the saved list becomes A, B, C. Passing null to replaceMusicBySource replaces the whole
     * list with that result.
     */
    public void addMusic(ArrayList<Music> tracks) {
        ArrayList<Music> source = new ArrayList<>((Collection<? extends Music>) musicList.getValue());

        // blockingGet runs here on the caller's thread, since no scheduler is set.
        List<String> urls = (List<String>) Observable.fromIterable(source)
                .map(Music::getUrl)
                .toList()
                .blockingGet();

        // Skip tracks that are already in the list
        Iterator<Music> iterator = tracks.iterator();
        while (iterator.hasNext()) {
            // Duplicates are matched by URL only. The caller's tracks is changed in place, and
            // duplicates within tracks itself are kept.
            if (urls.contains(iterator.next().getUrl())) {
                iterator.remove();
            }
        }

        source.addAll(tracks);
        replaceMusicBySource(source, null);
    }

    /**
     * Writes an empty JSON array and clears currentMusic, so describePosition yields an empty
     * title.
     */
    public void clearMusic() {
        AppSettings.getInstance().putString("MusicUser=" + ConnectionManager.getCurrent().getUserUniId(), gson.toJson(new ArrayList<>()));
        musicList.setValue(new ArrayList<>());
        currentMusic.setValue(null);
    }

    /**
     * playMode must hold a value or the unboxing throws. 3 wraps to 1 and any other value goes up
     * by one, so 0 becomes 1 and 2 becomes 3.
     */
    public void cyclePlayMode() {
        int index = (Integer) playMode.getValue();
        int next = index != 3 ? index + 1 : 1;
        playMode.setValue(next);
        AppSettings.getInstance().putInt("SAVE_MUSIC_PLAY_MODEL" + ConnectionManager.getCurrent().getUserUniId(), next);
    }

    // Play mode 2 picks a random other track, mode 3 stays on the current one; other modes return null.
    private Music pickNextMusic() {
        List<Music> list = (List<Music>) musicList.getValue();
        int currentMode = (Integer) playMode.getValue();
        int currentPosition = list.indexOf(currentMusic.getValue());
        Random random = new Random();

        if (currentMode == 2) {
            int nextIdx;
            if (list.size() > 2) {
                nextIdx = random.nextInt(list.size());
                // With three or more tracks, a random hit on the current index is moved off it.
                // Example with five tracks: a hit on 3 moves to 4, a hit on the last (4) moves to
                // 3, a hit on 2 moves to 1 and a hit on 0 moves to 1.
                if (nextIdx == currentPosition) {
                    if (nextIdx > (list.size() / 2) && nextIdx != list.size() - 1 || nextIdx == 0) {
                        nextIdx += 1;
                    } else {
                        nextIdx -= 1;
                    }
                }
            } else {
                // Two tracks give the other one; a single track gives index 0.
                nextIdx = list.size() > 1
                        ? (currentPosition == 0 ? 1 : 0)
                        : 0;
            }
            return list.get(nextIdx);
        } else if (currentMode == 3) {
            // A current track not in the list gives -1, which clamps to the first track.
            return list.get(Math.max(currentPosition, 0));
        } else {
            return null;
        }
    }

    /**
     * Only the first track whose URL equals music's is removed; Objects.equals also matches two
     * null URLs. If no remaining track shares the current track's URL, replaceMusicBySource
     * selects the first track and sets isFallback.
     */
    public void removeMusic(Music music) {
        ArrayList<Music> source = new ArrayList<>((Collection<? extends Music>) musicList.getValue());
        Iterator<Music> iterator = source.iterator();
        while (iterator.hasNext()) {
            if (Objects.equals(iterator.next().getUrl(), music.getUrl())) {
                iterator.remove();
                break;
            }
        }
        replaceMusicBySource(new ArrayList<>(source), null);
    }

    public void updateColor(int index, int r, int g, int b) {
        runAsync(emitter -> replaceColor(index, r, g, b, emitter)).subscribe();
    }

    /**
     * Needs a loaded colour list and an index in range, as in ColorViewModel.replaceColor; the key
     * here is SAVE_MUSICCOLOR_LIST.
     */
    private synchronized void replaceColor(int index, int r, int g, int b, ObservableEmitter emitter) {
        List<MusicColor> list = latestColors != null ? latestColors : (List<MusicColor>) colorList.getValue();
        List<MusicColor> colors = new ArrayList<>(list);
        colors.set(index, new MusicColor(r, g, b));
        String json = gson.toJson(colors);
        AppSettings.getInstance().putString("SAVE_MUSICCOLOR_LIST" + ConnectionManager.getCurrent().getUserUniId(), json);
        latestColors = colors;
        colorList.postValue(colors);
    }

    /**
     * doOnComplete sits after observeOn, so restoreLastMusic runs on the main thread once
     * readPlaybackState calls onComplete. An exception in readPlaybackState skips it.
     */
    public void loadPlaybackState() {
        runAsync(emitter -> readPlaybackState(emitter))
                .doOnComplete(() -> restoreLastMusic())
                .subscribe();
    }

    /**
     * Colours and tracks load only while their LiveData are still null, so once set, a repeat call
     * keeps them. Style, mode, play mode and selectedIndex are read again each time.
     */
    private synchronized void readPlaybackState(ObservableEmitter emitter) {
        if (colorList.getValue() == null) {
            String savedColors = AppSettings.getInstance().getString("SAVE_MUSICCOLOR_LIST" + ConnectionManager.getCurrent().getUserUniId(), null);
            List<MusicColor> colors = new ArrayList<>();
            if (!TextUtils.isEmpty(savedColors)) {
                colors.addAll(gson.fromJson(savedColors, new MusicColorListToken(this).getType()));
                // Drop entries that are completely off
                Iterator<MusicColor> iterator = colors.iterator();
                while (iterator.hasNext()) {
                    MusicColor next = iterator.next();
                    if (next.red == 0 && next.green == 0 && next.blue == 0 && next.warm == 0) {
                        iterator.remove();
                    }
                }

                if (colors.size() == 0) {
                    colors.addAll(Arrays.asList(presetColors));
                }
            } else {
                colors.addAll(Arrays.asList(presetColors));
            }
            latestColors = colors;
            colorList.postValue(colors);
        }

        if (musicList.getValue() == null) {
            ArrayList<Music> tracks = new ArrayList<>();
            String json = AppSettings.getInstance().getString("MusicUser=" + ConnectionManager.getCurrent().getUserUniId(), null);
            if (!TextUtils.isEmpty(json)) {
                // Tracks with a null or empty URL are dropped. Later matching here goes by URL,
                // and restoreLastMusic calls getUrl().equals on each kept track.
                ArrayList<Music> fromJson = gson.fromJson(json, new MusicListToken(this).getType());
                Iterator<Music> iterator = fromJson.iterator();
                while (iterator.hasNext()) {
                    if (TextUtils.isEmpty(iterator.next().getUrl())) {
                        iterator.remove();
                    }
                }
                if (fromJson.size() > 0) {
                    tracks.addAll(fromJson);
                }
            }
            musicList.postValue(tracks);
        }

        // Defaults to MusicStyle.DEFAULT; a saved name that is not a MusicStyle constant makes
        // valueOf throw.
        String val = AppSettings.getInstance().getString("SAVE_MUSIC_STYLE" + ConnectionManager.getCurrent().getUserUniId(), MusicStyle.DEFAULT.name());
        style.postValue(MusicStyle.valueOf(val));

        int savedMode = AppSettings.getInstance().getInt("SAVE_MUSIC_MODE" + ConnectionManager.getCurrent().getUserUniId(), 0);
        mode.postValue(savedMode);

        // Play mode defaults to 1, while mode defaults to 0.
        int savedPlayMode = AppSettings.getInstance().getInt("SAVE_MUSIC_PLAY_MODEL" + ConnectionManager.getCurrent().getUserUniId(), 1);
        playMode.postValue(savedPlayMode);

        selectedIndex.postValue(-1);
        emitter.onComplete();
    }

    /**
     * Makes the saved last played track, matched by URL, the current track again. With nothing
     * saved, currentMusic is left alone. A saved track not in the list, a parse failure or a
     * missing list ends in the catch, which chooses the first track when there is one.
     */
    private void restoreLastMusic() {
        List<Music> lst = (List<Music>) musicList.getValue();
        String json = AppSettings.getInstance().getString("SAVE_LAST_PLAY_MUSIC" + ConnectionManager.getCurrent().getUserUniId(), null);

        if (!TextUtils.isEmpty(json)) {
            try {
                Music saved = gson.fromJson(json, new MusicToken(this).getType());
                for (Music item : lst) {
                    if (item.getUrl().equals(saved.getUrl())) {
                        currentMusic.setValue(item);
                        return;
                    }
                }
                // Thrown only to reach the same fallback as a parse failure.
                throw new RuntimeException("music not in list");
            } catch (Exception e) {
                // Fall back to the first track
                if (lst != null && !lst.isEmpty()) {
                    currentMusic.setValue(lst.get(0));
                }
            }
        }
    }

    // Saves the track as last played and returns its position as "n of total".
    private String describePosition(Music music) {
        List<Music> lst = (List<Music>) musicList.getValue();
        if (music == null || lst == null || lst.isEmpty()) {
            return "";
        }
        String json = gson.toJson(music);
        AppSettings.getInstance().putString("SAVE_LAST_PLAY_MUSIC" + ConnectionManager.getCurrent().getUserUniId(), json);
        // Example: the third of five tracks gives "3 of 5"; a track not in the list gives "0 of
        // 5", since indexOf returns -1.
        return String.format("%d of %d", lst.indexOf(music) + 1, lst.size());
    }

    /**
     * With sourceFrom null, the whole list becomes tracks; otherwise only tracks of that source
     * are replaced. Example: with A (PHONE), B (no source) and C from another source, replacing
     * PHONE with D leaves C, D. The list is then saved and the current track chosen again by URL.
     */
    public void replaceMusicBySource(ArrayList<Music> tracks, Music.SourceFrom sourceFrom) {
        ArrayList<Music> source = new ArrayList<>((Collection<? extends Music>) musicList.getValue());
        if (sourceFrom != null) {
            // Tracks without a source count as phone tracks
            Iterator<Music> iterator = source.iterator();
            while (iterator.hasNext()) {
                Music next = iterator.next();
                // && binds tighter than ||, so a PHONE call removes source-less tracks as well as
                // PHONE ones.
                if (sourceFrom == Music.SourceFrom.PHONE && next.getSourceFrom() == null || sourceFrom.equals(next.getSourceFrom())) {
                    iterator.remove();
                }
            }
        } else {
            source.clear();
        }
        source.addAll(tracks);
        AppSettings.getInstance().putString("MusicUser=" + ConnectionManager.getCurrent().getUserUniId(), gson.toJson(source));
        musicList.setValue(source);

        if (!source.isEmpty()) {
            Music previous = (Music) currentMusic.getValue();
            Music matchedNew = null;
            // With no break, the last track with a matching URL wins. With no current track the
            // URL is null, so only a track with a null URL can match.
            for (Music candidate : source) {
                String url = previous == null ? null : previous.getUrl();
                if (Objects.equals(candidate.getUrl(), url)) {
                    matchedNew = candidate;
                }
            }
            // No match: fall back to the first track. isFallback is set before setValue so that
            // observers of currentMusic can read the flag for this change.
            if (matchedNew == null) {
                isFallback = true;
                currentMusic.setValue(source.get(0));
            } else {
                isFallback = false;
                currentMusic.setValue(matchedNew);
            }
        } else {
            currentMusic.setValue(null);
        }
    }

    public void removeColor(MusicColor color) {
        runAsync(emitter -> deleteColor(color, emitter)).subscribe();
    }

    /**
     * List.remove drops only the first entry equal to musicColor by equals; with no match the
     * unchanged list is still saved and posted.
     */
    private synchronized void deleteColor(MusicColor musicColor, ObservableEmitter emitter) {
        List<MusicColor> list = latestColors != null ? latestColors : (List<MusicColor>) colorList.getValue();
        List<MusicColor> colors = list != null && !list.isEmpty()
                ? new ArrayList<>(list)
                : new ArrayList<>();
        colors.remove(musicColor);
        String json = gson.toJson(colors);
        AppSettings.getInstance().putString("SAVE_MUSICCOLOR_LIST" + ConnectionManager.getCurrent().getUserUniId(), json);
        latestColors = colors;
        colorList.postValue(colors);
    }

    /**
     * Shuffle and repeat come from pickNextMusic; otherwise it steps forward and wraps to the
     * first track.
     */
    public void playNext() {
        List<Music> list = (List<Music>) musicList.getValue();
        if (list == null || list.isEmpty()) {
            return;
        }
        int index = list.indexOf(currentMusic.getValue());
        Music next = pickNextMusic();
        if (next == null) {
            // Example with four tracks: index 3 wraps to 0, index 1 goes to 2, and a current track
            // not in the list (-1) goes to index 0.
            next = (index == list.size() - 1 || list.size() == 1)
                    ? list.get(0)
                    : list.get(index + 1);
        }
        currentMusic.setValue(next);
    }

    /**
     * Uses the same pickNextMusic, so in shuffle mode previous is another random track; otherwise
     * it steps back and wraps to the last track.
     */
    public void playPrevious() {
        List<Music> list = (List<Music>) musicList.getValue();
        if (list == null || list.isEmpty()) {
            return;
        }
        int index = list.indexOf(currentMusic.getValue());
        Music prev = pickNextMusic();
        if (prev == null) {
            // Example with four tracks: index 0 or -1 wraps to 3, and index 2 goes to 1.
            prev = (index <= 0 || list.size() == 1)
                    ? list.get(list.size() - 1)
                    : list.get(index - 1);
        }
        currentMusic.setValue(prev);
    }

    /**
     * Stores under SAVE_MUSIC_MODE, apart from ColorViewModel's mode key; setValue means it must
     * run on the main thread.
     */
    public void setMode(int value) {
        AppSettings.getInstance().putInt("SAVE_MUSIC_MODE" + ConnectionManager.getCurrent().getUserUniId(), value);
        mode.setValue(value);
    }

    public void setStyle(String styleName) {
        AppSettings.getInstance().putString("SAVE_MUSIC_STYLE" + ConnectionManager.getCurrent().getUserUniId(), styleName);
        // styleName must name a MusicStyle constant, or valueOf throws.
        style.setValue(MusicStyle.valueOf(styleName));
    }

    private interface EmitterAction {
        void emit(ObservableEmitter emitter);
    }
}
