/*
 * Holds resource id constants: nine public non-final ints with literal values, and final aliases
 * for menu resources taken from R.menu, each named after its resource. The class is abstract with
 * only static members, so it is used without creating an instance.
 */
package com.welrerio.wifi;

public abstract class CandleResourceIds {
    /**
     * These fields are not final, so any code can reassign them at runtime, unlike the R.menu
     * aliases below.
     */
    public static int resIdA = 2131558400;
    public static int resIdB = 2131558401;
    public static int resIdC = 2131558403;
    public static int resIdD = 2131558405;
    public static int resIdE = 2131558407;
    public static int resIdF = 2131558408;
    public static int resIdG = 2131558410;
    public static int resIdH = 2131558411;
    public static int resIdI = 2131558412;

    // Named members, each the resource of the same name.
    public static final int mainMenu = R.menu.main_menu;
    public static final int menu_timer_mode = R.menu.menu_timer_mode;
    public static final int customSymphonyEditMenu = R.menu.custom_symphony_edit_menu;
    public static final int switchMenu = R.menu.switch_menu;
    public static final int digitalLightsMenu = R.menu.digital_lights_menu;
    public static final int rgbMenu = R.menu.rgb_menu;
    public static final int bulbTabMenu = R.menu.bulb_tab_menu;
    public static final int webMenu = R.menu.web_menu;
    public static final int menu_ceiling_light = R.menu.menu_ceiling_light;
    public static final int menu_setup_connect_router = R.menu.menu_setup_connect_router;
}
