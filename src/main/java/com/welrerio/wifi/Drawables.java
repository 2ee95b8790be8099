/*
 * Republishes fifteen R.drawable ids as constants: four built-in scene images, ten numbered scene
 * slot images and one image for an empty slot, all under their resource names in an abstract
 * holder class.
 */
package com.welrerio.wifi;

/**
 * Drawable resource ids, each named after its drawable.
 */
public abstract class Drawables {
    public static final int builtin_scene_1 = R.drawable.builtin_scene_1;
    public static final int builtin_scene_2 = R.drawable.builtin_scene_2;
    public static final int builtin_scene_3 = R.drawable.builtin_scene_3;
    public static final int builtin_scene_4 = R.drawable.builtin_scene_4;
    public static final int scene_slot_1 = R.drawable.scene_slot_1;
    /**
     * The constants are listed in string order, so slot 10 sits between 1 and 2; the values do not
     * depend on this order.
     */
    public static final int scene_slot_10 = R.drawable.scene_slot_10;
    public static final int scene_slot_2 = R.drawable.scene_slot_2;
    public static final int scene_slot_3 = R.drawable.scene_slot_3;
    public static final int scene_slot_4 = R.drawable.scene_slot_4;
    public static final int scene_slot_5 = R.drawable.scene_slot_5;
    public static final int scene_slot_6 = R.drawable.scene_slot_6;
    public static final int scene_slot_7 = R.drawable.scene_slot_7;
    public static final int scene_slot_8 = R.drawable.scene_slot_8;
    public static final int scene_slot_9 = R.drawable.scene_slot_9;
    public static final int scene_slot_empty = R.drawable.scene_slot_empty;
}
