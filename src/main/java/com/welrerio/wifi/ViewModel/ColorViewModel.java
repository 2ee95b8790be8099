/*
 * Keeps a per-user colour list and an integer mode as LiveData, both stored in AppSettings under
 * keys ending with the user id. Each list change runs on an io thread through runAsync. It copies
 * the newest list, changes the copy, writes it as JSON and posts it. The synchronized helpers run
 * one at a time. latestColors carries that newest list, so a change that runs before a posted
 * value reaches colorList still builds on it. loadColors fills the list from storage or from the
 * presets.
 */
package com.welrerio.wifi.ViewModel;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.user.AppSettings;

public class ColorViewModel extends ViewModel {
    public MutableLiveData<List<MusicColor>> colorList;
    public MutableLiveData<Integer> mode;
    private Gson gson = new Gson();
    private String userId;
    // Latest list produced on the io threads; postValue may not have reached colorList yet.
    private List<MusicColor> latestColors;
    /**
     * Seven defaults, used when nothing is saved or when dropping all-zero entries leaves the
     * saved list empty.
     */
    private MusicColor[] presetColors = new MusicColor[]{
            new MusicColor(255, 0, 0),
            new MusicColor(255, 165, 0),
            new MusicColor(0, 255, 0),
            new MusicColor(0, 127, 255),
            new MusicColor(0, 0, 255),
            new MusicColor(139, 0, 255),
            new MusicColor(255, 255, 0),
    };

    /**
     * userId is read once here and only fetchColors uses it; the write paths look the id up again
     * on each call.
     */
    public ColorViewModel() {
        userId = ConnectionManager.getCurrent().getUserUniId();
        colorList = new MutableLiveData<>();
        mode = new MutableLiveData<>();
    }

    // Runs the action on the io scheduler and delivers results on the main thread.
    private static Observable runAsync(EmitterAction action) {
        // Nothing runs until subscribe. An exception thrown inside the action reaches the emitter
        // as an error. The public methods call subscribe with no error handler, so that error goes
        // to RxJavaPlugins.onError.
        return Observable
                .create(emitter -> action.emit(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns at once; the append happens later on an io thread.
     */
    public void addColor(MusicColor color) {
        runAsync(emitter -> appendColor(color, emitter)).subscribe();
    }

    private synchronized void appendColor(MusicColor color, ObservableEmitter emitter) {
        // Prefers latestColors because colorList keeps its old value until the posted one is
        // applied on the main thread.
        List<MusicColor> list = latestColors != null ? latestColors : (List<MusicColor>) colorList.getValue();
        // A null or empty list starts a fresh one, so the first add gives a one-entry list; with
        // the seven presets loaded, adding one gives eight.
        List<MusicColor> colors = list != null && !list.isEmpty()
                ? new ArrayList<>(list)
                : new ArrayList<>();
        colors.add(color);
        String json = gson.toJson(colors);
        AppSettings.getInstance().putString("SAVE_MUSICCOLOR_LIST_MIC" + ConnectionManager.getCurrent().getUserUniId(), json);
        // Set before postValue so the next synchronized change copies this list.
        latestColors = colors;
        colorList.postValue(colors);
    }

    public void updateColor(int index, int r, int g, int b) {
        runAsync(emitter -> replaceColor(index, r, g, b, emitter)).subscribe();
    }

    private synchronized void replaceColor(int index, int r, int g, int b, ObservableEmitter emitter) {
        List<MusicColor> list = latestColors != null ? latestColors : (List<MusicColor>) colorList.getValue();
        // Needs a loaded list, and index must lie in 0..size-1 or set throws.
        List<MusicColor> colors = new ArrayList<>(list);
        colors.set(index, new MusicColor(r, g, b));
        String json = gson.toJson(colors);
        AppSettings.getInstance().putString("SAVE_MUSICCOLOR_LIST_MIC" + ConnectionManager.getCurrent().getUserUniId(), json);
        latestColors = colors;
        colorList.postValue(colors);
    }

    public void loadColors() {
        runAsync(emitter -> fetchColors(emitter)).subscribe();
    }

    /**
     * Example: saved JSON with three entries, one of them all zero, loads as two colours; if all
     * three were zero, the seven presets are used instead.
     */
    private synchronized void fetchColors(ObservableEmitter emitter) {
        String savedColors = AppSettings.getInstance().getString("SAVE_MUSICCOLOR_LIST_MIC" + userId, null);
        List<MusicColor> colors = new ArrayList<>();
        if (!TextUtils.isEmpty(savedColors)) {
            colors.addAll(gson.fromJson(savedColors, new ColorListToken(this).getType()));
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
        // Mode defaults to 0 when none has been saved; this is the key setMode writes.
        mode.postValue(AppSettings.getInstance().getInt("SAVE_MUSIC_MODE_MIC" + ConnectionManager.getCurrent().getUserUniId(), 0));
    }

    public void removeColor(MusicColor color) {
        runAsync(emitter -> deleteColor(color, emitter)).subscribe();
    }

    private synchronized void deleteColor(MusicColor musicColor, ObservableEmitter emitter) {
        List<MusicColor> list = latestColors != null ? latestColors : (List<MusicColor>) colorList.getValue();
        List<MusicColor> colors = list != null && !list.isEmpty()
                ? new ArrayList<>(list)
                : new ArrayList<>();
        // List.remove drops only the first entry equal to musicColor by equals; with no match the
        // unchanged list is still saved and posted.
        colors.remove(musicColor);
        String json = gson.toJson(colors);
        AppSettings.getInstance().putString("SAVE_MUSICCOLOR_LIST_MIC" + ConnectionManager.getCurrent().getUserUniId(), json);
        latestColors = colors;
        colorList.postValue(colors);
    }

    /**
     * Runs on the calling thread and uses setValue, so it must be called on the main thread.
     */
    public void setMode(int value) {
        AppSettings.getInstance().putInt("SAVE_MUSIC_MODE_MIC" + ConnectionManager.getCurrent().getUserUniId(), value);
        mode.setValue(value);
    }

    private interface EmitterAction {
        void emit(ObservableEmitter emitter);
    }

}
