/*
 * Keeps the saved list of static colorful presets, which one is selected, and flags for a list
 * screen. The constructor loads the list from AppSettings, creating and storing defaults on first
 * use, and checks whether the given devices share one mode. colorfulItems is a MediatorLiveData
 * fed by colorfulList and selectedId, so a change to either rebuilds the item list with its
 * selected flag. Each add, remove or update changes the list held in colorfulList in place, sets
 * it again to trigger the rebuild, then writes the whole list back to AppSettings as JSON.
 */
package com.welrerio.wifi.ViewModel;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.colorful.ColorfulGradientItem;
import com.welrerio.wifi.Model.colorful.StaticColorful;

import app.device.ExtendedDevice;

import json.JsonUtil;

import app.user.AppSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StaticColorfulListViewModel extends ViewModel {
    /**
     * Device list handed over by the factory; only the constructor reads it.
     */
    private List devices;
    /**
     * Id of the selected preset. It starts null, so no item is marked selected until
     * selectColorful runs.
     */
    private final MutableLiveData selectedId = new MutableLiveData();
    public final MutableLiveData<StaticColorful> colorfulToEdit = new MutableLiveData<>();
    public final MutableLiveData<Integer> loadState = new MutableLiveData<>();
    public final MutableLiveData<StaticColorful> activeColorful = new MutableLiveData<>();
    private final MutableLiveData colorfulList = new MutableLiveData();
    public final MediatorLiveData<List<ColorfulGradientItem>> colorfulItems = new MediatorLiveData<>();
    public final MutableLiveData<Boolean> dialogVisible = new MediatorLiveData<>();
    public final MutableLiveData<Boolean> hasMismatchedChannels = new MediatorLiveData<>();

    public StaticColorfulListViewModel(List devices) {
        this.devices = devices;
        // Both sources are registered before loading, so the list set by loadColorfulList reaches
        // colorfulItems once colorfulItems has an observer.
        this.colorfulItems.addSource(this.colorfulList, list -> onColorfulListChanged((List) list));
        this.colorfulItems.addSource(this.selectedId, id -> onSelectedIdChanged((String) id));
        // loadState goes from 0 to 1 around the synchronous load, so an observer that attaches
        // later already reads 1.
        this.loadState.setValue(0);
        loadColorfulList();
        this.loadState.setValue(1);
        if (devices.isEmpty()) {
            return;
        }
        // commonMode -1 means no ExtendedDevice has been seen yet, and entries of other types are
        // skipped. On the first mode that differs from an earlier one, hasMismatchedChannels
        // becomes true and the scan ends. If all modes match, it is never set.
        int commonMode = -1;
        for (BaseDeviceInfo info : (List<BaseDeviceInfo>) devices) {
            if (info instanceof ExtendedDevice) {
                ExtendedDevice device = (ExtendedDevice) info;
                int deviceMode = device.getMode();
                if (commonMode != -1) {
                    if (commonMode != deviceMode) {
                        this.hasMismatchedChannels.setValue(true);
                        return;
                    }
                } else {
                    commonMode = deviceMode;
                }
            }
        }
    }

    private void loadColorfulList() {
        // A missing or empty saved string means first use. The default list is created and written
        // back at once, so later loads parse it instead.
        String savedJson = AppSettings.getInstance().getString("SAVE_DEFAULT_COLORFUL_LIST", null);
        List staticColorfulList;
        if (savedJson == null || savedJson.isEmpty()) {
            staticColorfulList = StaticColorful.createDefaultList();
            AppSettings.getInstance().putString("SAVE_DEFAULT_COLORFUL_LIST", JsonUtil.getInstance().toJson(staticColorfulList));
        } else {
            staticColorfulList = JsonUtil.getInstance().parseList(savedJson, StaticColorful.class);
        }
        this.colorfulList.setValue(staticColorfulList);
    }

    private void onColorfulListChanged(List colorfulList) {
        rebuildItems();
    }

    private void onSelectedIdChanged(String id) {
        rebuildItems();
    }

    /**
     * Builds fresh items on every call in list order. Only entries whose id equals selectedId are
     * marked selected, so with a null selection none are.
     */
    private void rebuildItems() {
        List<ColorfulGradientItem> items = new ArrayList<>();
        List<StaticColorful> colorfuls = (List) this.colorfulList.getValue();
        Iterator<StaticColorful> it = colorfuls.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            StaticColorful sf = it.next();
            if (sf.getId().equals(this.selectedId.getValue())) {
                items.add(new ColorfulGradientItem(sf, true));
            } else {
                items.add(new ColorfulGradientItem(sf, false));
            }
        }
        this.colorfulItems.setValue(items);
    }

    private void saveColorfulList() {
        AppSettings.getInstance().putString("SAVE_DEFAULT_COLORFUL_LIST", JsonUtil.getInstance().toJson((List) this.colorfulList.getValue()));
    }

    public void addColorful(StaticColorful colorful, boolean selected) {
        List<StaticColorful> colorfulList = (List) this.colorfulList.getValue();
        colorfulList.add(colorful);
        // The same list instance is set again. The add alone notifies no one, and this set is what
        // makes colorfulItems rebuild.
        this.colorfulList.setValue(colorfulList);
        saveColorfulList();
        if (selected) {
            selectColorful(colorful.getId());
        }
    }

    public void showDialog() {
        this.dialogVisible.setValue(true);
    }

    public void hideDialog() {
        this.dialogVisible.setValue(false);
    }

    /**
     * selectedId is set even when no preset has that id; activeColorful then keeps its previous
     * value.
     */
    public void selectColorful(String id) {
        this.selectedId.setValue(id);
        List<StaticColorful> colorfuls = (List) this.colorfulList.getValue();
        for (StaticColorful sf : colorfuls) {
            if (sf.getId().equals(id)) {
                this.activeColorful.setValue(sf);
                break;
            }
        }
    }

    /**
     * Only the first entry with this id is removed. When none match, nothing is saved or notified.
     */
    public void removeColorful(String id) {
        List<StaticColorful> colorfuls = (List) this.colorfulList.getValue();
        Iterator<StaticColorful> iterator = colorfuls.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            StaticColorful sf = iterator.next();
            if (sf.getId().equals(id)) {
                iterator.remove();
                this.colorfulList.setValue(colorfuls);
                saveColorfulList();
                break;
            }
        }
    }

    /**
     * Publishes the first preset with this id for editing; an unknown id leaves colorfulToEdit
     * unchanged.
     */
    public void editColorful(String id) {
        List<StaticColorful> colorfuls = (List) this.colorfulList.getValue();
        Iterator<StaticColorful> it = colorfuls.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            StaticColorful sf = it.next();
            if (sf.getId().equals(id)) {
                this.colorfulToEdit.setValue(sf);
                break;
            }
        }
    }

    /**
     * Replaces the entry with the same id and keeps its place in the list. An unknown id changes
     * and saves nothing, but selection still runs when selected is true.
     */
    public void updateColorful(StaticColorful colorful, boolean selected) {
        List<StaticColorful> colorfuls = (List) this.colorfulList.getValue();
        int index = -1;
        int i = 0;
        while (true) {
            if (i < colorfuls.size()) {
                if (colorfuls.get(i).getId().equals(colorful.getId())) {
                    index = i;
                    break;
                } else {
                    i++;
                }
            } else {
                break;
            }
        }
        if (index >= 0) {
            colorfuls.set(index, colorful);
            this.colorfulList.setValue(colorfuls);
            saveColorfulList();
        }
        if (selected) {
            selectColorful(colorful.getId());
        }
    }

    /**
     * Passes the device list to the view model and ignores the requested class.
     */
    public static class StaticColorfulListViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private List devices;

        public StaticColorfulListViewModelFactory(List devices) {
            this.devices = devices;
        }

        @Override
        public ViewModel create(Class cls) {
            return new StaticColorfulListViewModel(this.devices);
        }
    }
}
