/*
 * Holds an effect as three public, non-final fields set by the constructor; nothing checks the id
 * range or that name and uiType are non-null.
 */
package com.welrerio.wifi.Model;

/**
 * One built-in symphony effect: its id (1 to 44), its shown name and which colors its editor asks for.
 */
public class SymphonyEffect {
    public int id;
    public String name;
    public SymphonyEffectUIType uiType;

    public SymphonyEffect(int id, String name, SymphonyEffectUIType uiType) {
        this.id = id;
        this.name = name;
        this.uiType = uiType;
    }

    /** The color rows an effect's editor shows. */
    public enum SymphonyEffectUIType {
        /**
         * Each constant names the colour rows shown, two of them or one; the last shows none.
         */
        UIType_StartColor_EndColor,
        UIType_Only_ForegroundColor,
        UIType_Only_BackgroundColor,
        UIType_ForegroundColor_BackgroundColor,
        UIType_FirstColor_SecondColor,
        IType_NoColor
    }
}
