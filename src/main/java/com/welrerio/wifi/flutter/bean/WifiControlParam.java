package com.welrerio.wifi.flutter.bean;

/**
 * The route params of the Wi-Fi control page: what it controls, its theme and the background
 * picture (path, "" for none) with its alpha (0-255).
 */
public class WifiControlParam extends FlutterBeanBase {

    private ControlInfo controlInfo;
    private AppTheme appTheme;
    private String backgroundPath;
    private int backgroundAlpha;

    public WifiControlParam(ControlInfo controlInfo, AppTheme appTheme, String backgroundPath, int backgroundAlpha) {
        this.controlInfo = controlInfo;
        this.appTheme = appTheme;
        this.backgroundPath = backgroundPath;
        this.backgroundAlpha = backgroundAlpha;
    }
}
