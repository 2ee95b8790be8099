package com.welrerio.wifi.flutter.bean;

/**
 * The theme a Flutter page is drawn in; travels as JSON in the route params.
 */
public class AppTheme extends FlutterBeanBase {

    private int themeType;

    public AppTheme(int themeType) {
        this.themeType = themeType;
    }
}
