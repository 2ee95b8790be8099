/*
 * Holds one tab entry's icon drawable, display name and route string as plain mutable fields, set
 * through the three-argument constructor or the setters; nothing checks them, so any of them may
 * be null.
 */
package com.welrerio.wifi.flutter.bean;

import android.graphics.drawable.Drawable;

public class AdTabItem {

    Drawable iconImage;
    String name;
    String route;

    public AdTabItem() {}

    public Drawable getIconImage() {
        return iconImage;
    }

    public String getName() {
        return name;
    }

    public String getRoute() {
        return route;
    }

    public void setIconImage(Drawable drawable) {
        iconImage = drawable;
    }

    public void setName(String newName) {
        name = newName;
    }

    public void setRoute(String newRoute) {
        route = newRoute;
    }

    public AdTabItem(String newName, String newRoute, Drawable drawable) {
        name = newName;
        route = newRoute;
        iconImage = drawable;
    }
}
