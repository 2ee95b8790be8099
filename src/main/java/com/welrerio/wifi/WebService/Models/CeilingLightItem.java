/*
 * Holds four named ceiling-light presets, each with a built-in default, and loads the saved set
 * from AppSettings by parsing it with JsonUtil.
 */
package com.welrerio.wifi.WebService.Models;

import app.user.AppSettings;
import json.JsonUtil;

/**
 * The four ceiling-light presets, saved as JSON under CEILING_LIGHT_CONFIG.
 */
public class CeilingLightItem {
    /**
     * Defaults: focus is full cool (0,255,0), read adds warm at 128, movie is dim warm at 51, and
     * night light uses assist alone at 26.
     */
    public CeilingLightDetail focus = new CeilingLightDetail(0, 255, 0);
    public CeilingLightDetail read = new CeilingLightDetail(128, 255, 0);
    public CeilingLightDetail movie = new CeilingLightDetail(51, 0, 0);
    public CeilingLightDetail nightLight = new CeilingLightDetail(0, 0, 26);

    /**
     * The saved presets, or the defaults when none were saved.
     */
    public static CeilingLightItem getConfig() {
        String json = AppSettings.getInstance().getString("CEILING_LIGHT_CONFIG", "");
        // A missing or empty entry returns a new object with the field defaults above. Any other
        // text is handed to the JSON parser.
        if (json == null || json.isEmpty()) {
            return new CeilingLightItem();
        }
        return (CeilingLightItem) JsonUtil.getInstance().fromJson(json, CeilingLightItem.class);
    }
}
