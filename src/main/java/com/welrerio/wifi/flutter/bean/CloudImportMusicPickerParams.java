package com.welrerio.wifi.flutter.bean;

import java.util.List;
import java.util.Map;

/**
 * Params of the cloud music import page: the musics already chosen, in the shape the page
 * returns them ("musics", a list of maps).
 */
public class CloudImportMusicPickerParams extends PickerParams {

    private List<Map<String, Object>> musics;

    public CloudImportMusicPickerParams(List<Map<String, Object>> musics) {
        this.musics = musics;
    }
}
