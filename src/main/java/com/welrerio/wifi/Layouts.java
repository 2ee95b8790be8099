/*
 * Republishes seven R.layout ids as constants in an abstract holder class.
 */
package com.welrerio.wifi;

/**
 * Layout resource ids, each named after its resource.
 */
public abstract class Layouts {
    public static final int activity_ota = R.layout.activity_ota;
    public static final int activity_setup_connect_router = R.layout.activity_setup_connect_router;
    public static final int fragment_symphony_scenes = R.layout.fragment_symphony_scenes;
    /**
     * From here on the constant names are camelCase while the resources keep underscores, e.g.
     * itemColorfulColor points at item_colorful_color.
     */
    public static final int itemColorfulColor = R.layout.item_colorful_color;
    public static final int itemColorfulColorAdd = R.layout.item_colorful_color_add;
    public static final int itemColorfulGradient = R.layout.item_colorful_gradient;
    public static final int itemColorfulGradientButton = R.layout.item_colorful_gradient_button;
}
