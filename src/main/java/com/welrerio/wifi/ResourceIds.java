/*
 * Holds integer resource ids as static fields of one abstract class, so other code reads them by
 * field name. Two kinds of field sit side by side. Non-final ints are set from literals whose
 * digits repeat in the field's name. Final ints are copied from R.drawable, R.string, R.layout and
 * R.color fields. The literal-valued fields are public and not final, so any code can reassign
 * them and a read returns the last value stored; the final ones are fixed once the class is
 * initialised. There are no methods and no links between fields, so no call order has to be kept.
 */
package com.welrerio.wifi;

/**
 * Abstract with no abstract methods, so it cannot be instantiated directly and serves only as a
 * namespace for static int fields.
 */
public abstract class ResourceIds {
	/**
	 * Each field in this run is named resId followed by its own decimal value. The name matches
	 * the value only while nothing reassigns the field. Groups are split by blank lines and read
	 * as columns. Down to the group ending at 38, each column goes up by exactly one from group to
	 * group, e.g. 2131230842, 2131230843, 2131230844 in the first column.
	 */
	public static int resId2131230842 = 2131230842;
	public static int resId2131231103 = 2131231103;
	public static int resId2131231257 = 2131231257;
	public static int resId2131231452 = 2131231452;

	public static int resId2131230843 = 2131230843;
	public static int resId2131231104 = 2131231104;
	public static int resId2131231258 = 2131231258;
	public static int resId2131231453 = 2131231453;

	public static int resId2131230844 = 2131230844;
	public static int resId2131231105 = 2131231105;
	public static int resId2131231259 = 2131231259;
	public static int resId2131231454 = 2131231454;

	public static int resId2131230845 = 2131230845;
	public static int resId2131231106 = 2131231106;
	public static int resId2131231260 = 2131231260;
	public static int resId2131231455 = 2131231455;

	public static int resId2131230846 = 2131230846;
	public static int resId2131231107 = 2131231107;
	public static int resId2131231261 = 2131231261;
	public static int resId2131231456 = 2131231456;

	public static int resId2131230847 = 2131230847;
	public static int resId2131231108 = 2131231108;
	public static int resId2131231262 = 2131231262;
	public static int resId2131231457 = 2131231457;

	public static int resId2131230848 = 2131230848;
	public static int resId2131231109 = 2131231109;
	public static int resId2131231263 = 2131231263;
	public static int resId2131231458 = 2131231458;

	/**
	 * From here the groups hold three fields instead of four, and the columns no longer step by
	 * one: the second column goes from 2131231109 to 2131231111, and the third from 2131231264 to
	 * 2131231268 in the next group.
	 */
	public static int resId2131230849 = 2131230849;
	public static int resId2131231111 = 2131231111;
	public static int resId2131231264 = 2131231264;

	public static int resId2131230850 = 2131230850;
	public static int resId2131231112 = 2131231112;
	public static int resId2131231268 = 2131231268;

	public static int resId2131230851 = 2131230851;
	public static int resId2131231115 = 2131231115;
	public static int resId2131231277 = 2131231277;

	public static int resId2131230852 = 2131230852;
	public static int resId2131231116 = 2131231116;
	public static int resId2131231278 = 2131231278;

	public static int resId2131230853 = 2131230853;
	public static int resId2131231121 = 2131231121;
	public static int resId2131231279 = 2131231279;

	public static int resId2131230854 = 2131230854;
	public static int resId2131231122 = 2131231122;
	public static int resId2131231292 = 2131231292;

	public static int resId2131230855 = 2131230855;
	public static int resId2131231123 = 2131231123;
	public static int resId2131231293 = 2131231293;

	public static int resId2131230856 = 2131230856;
	public static int resId2131231124 = 2131231124;
	public static int resId2131231294 = 2131231294;

	/**
	 * The first column skips from 2131230856 to 2131230858 here and then jumps further
	 * (2131230859, 2131230864, 2131230874, 2131230930), so neighbouring groups are not evenly
	 * spaced.
	 */
	public static int resId2131230858 = 2131230858;
	public static int resId2131231126 = 2131231126;
	public static int resId2131231296 = 2131231296;

	public static int resId2131230859 = 2131230859;
	public static int resId2131231128 = 2131231128;
	public static int resId2131231297 = 2131231297;

	public static int resId2131230864 = 2131230864;
	public static int resId2131231129 = 2131231129;
	public static int resId2131231298 = 2131231298;

	public static int resId2131230865 = 2131230865;
	public static int resId2131231130 = 2131231130;
	public static int resId2131231301 = 2131231301;

	public static int resId2131230874 = 2131230874;
	public static int resId2131231131 = 2131231131;
	public static int resId2131231302 = 2131231302;

	public static int resId2131230930 = 2131230930;
	public static int resId2131231134 = 2131231134;
	public static int resId2131231303 = 2131231303;

	public static int resId2131230941 = 2131230941;
	public static int resId2131231135 = 2131231135;
	public static int resId2131231304 = 2131231304;

	public static int resId2131230954 = 2131230954;
	public static int resId2131231139 = 2131231139;
	public static int resId2131231305 = 2131231305;

	public static int resId2131230955 = 2131230955;
	public static int resId2131231140 = 2131231140;
	public static int resId2131231306 = 2131231306;

	public static int resId2131230960 = 2131230960;
	public static int resId2131231151 = 2131231151;
	public static int resId2131231307 = 2131231307;

	public static int resId2131230961 = 2131230961;
	public static int resId2131231152 = 2131231152;
	public static int resId2131231309 = 2131231309;

	/**
	 * Groups go back to four fields, and this first column starts at 2131230810, below every
	 * first-column value above (2131230842 to 2131230961). The run as a whole is therefore not in
	 * numeric order; look a value up by its name, not by its position.
	 */
	public static int resId2131230810 = 2131230810;
	public static int resId2131230962 = 2131230962;
	public static int resId2131231161 = 2131231161;
	public static int resId2131231311 = 2131231311;

	public static int resId2131230812 = 2131230812;
	public static int resId2131230963 = 2131230963;
	public static int resId2131231164 = 2131231164;
	public static int resId2131231312 = 2131231312;

	public static int resId2131230813 = 2131230813;
	public static int resId2131230964 = 2131230964;
	public static int resId2131231169 = 2131231169;
	public static int resId2131231313 = 2131231313;

	public static int resId2131230819 = 2131230819;
	public static int resId2131230966 = 2131230966;
	public static int resId2131231170 = 2131231170;
	public static int resId2131231314 = 2131231314;

	public static int resId2131230820 = 2131230820;
	public static int resId2131230967 = 2131230967;
	public static int resId2131231173 = 2131231173;
	public static int resId2131231315 = 2131231315;

	public static int resId2131230821 = 2131230821;
	public static int resId2131230969 = 2131230969;
	public static int resId2131231189 = 2131231189;
	public static int resId2131231344 = 2131231344;

	public static int resId2131230822 = 2131230822;
	public static int resId2131230989 = 2131230989;
	public static int resId2131231190 = 2131231190;
	public static int resId2131231346 = 2131231346;

	public static int resId2131230823 = 2131230823;
	public static int resId2131230991 = 2131230991;
	public static int resId2131231206 = 2131231206;
	public static int resId2131231347 = 2131231347;

	public static int resId2131230824 = 2131230824;
	public static int resId2131230994 = 2131230994;
	public static int resId2131231207 = 2131231207;
	public static int resId2131231353 = 2131231353;

	public static int resId2131230825 = 2131230825;
	public static int resId2131230995 = 2131230995;
	public static int resId2131231208 = 2131231208;
	public static int resId2131231354 = 2131231354;

	public static int resId2131230826 = 2131230826;
	public static int resId2131231003 = 2131231003;
	public static int resId2131231209 = 2131231209;
	public static int resId2131231355 = 2131231355;

	public static int resId2131230827 = 2131230827;
	public static int resId2131231016 = 2131231016;
	public static int resId2131231210 = 2131231210;
	public static int resId2131231356 = 2131231356;

	public static int resId2131230828 = 2131230828;
	public static int resId2131231030 = 2131231030;
	public static int resId2131231211 = 2131231211;
	public static int resId2131231357 = 2131231357;

	public static int resId2131230829 = 2131230829;
	public static int resId2131231031 = 2131231031;
	public static int resId2131231214 = 2131231214;
	public static int resId2131231364 = 2131231364;

	public static int resId2131230830 = 2131230830;
	public static int resId2131231032 = 2131231032;
	public static int resId2131231229 = 2131231229;
	public static int resId2131231367 = 2131231367;

	public static int resId2131230831 = 2131230831;
	public static int resId2131231033 = 2131231033;
	public static int resId2131231230 = 2131231230;
	public static int resId2131231368 = 2131231368;

	public static int resId2131230832 = 2131230832;
	public static int resId2131231036 = 2131231036;
	public static int resId2131231231 = 2131231231;
	public static int resId2131231369 = 2131231369;

	public static int resId2131230833 = 2131230833;
	public static int resId2131231039 = 2131231039;
	public static int resId2131231232 = 2131231232;
	public static int resId2131231370 = 2131231370;

	public static int resId2131230834 = 2131230834;
	public static int resId2131231044 = 2131231044;
	public static int resId2131231233 = 2131231233;
	public static int resId2131231371 = 2131231371;

	public static int resId2131230835 = 2131230835;
	public static int resId2131231045 = 2131231045;
	public static int resId2131231234 = 2131231234;
	public static int resId2131231388 = 2131231388;

	public static int resId2131230836 = 2131230836;
	public static int resId2131231053 = 2131231053;
	public static int resId2131231243 = 2131231243;
	public static int resId2131231412 = 2131231412;

	public static int resId2131230837 = 2131230837;
	public static int resId2131231054 = 2131231054;
	public static int resId2131231248 = 2131231248;
	public static int resId2131231413 = 2131231413;

	public static int resId2131230838 = 2131230838;
	public static int resId2131231097 = 2131231097;
	public static int resId2131231252 = 2131231252;
	public static int resId2131231414 = 2131231414;

	public static int resId2131230839 = 2131230839;
	public static int resId2131231098 = 2131231098;
	public static int resId2131231253 = 2131231253;
	public static int resId2131231415 = 2131231415;

	public static int resId2131230840 = 2131230840;
	public static int resId2131231099 = 2131231099;
	public static int resId2131231255 = 2131231255;
	public static int resId2131231443 = 2131231443;

	/**
	 * Last group of the literal run. Its first field, 2131230841, is one less than resId2131230842
	 * at the top, so this lower first column carries straight on into the upper one.
	 */
	public static int resId2131230841 = 2131230841;
	public static int resId2131231100 = 2131231100;
	public static int resId2131231256 = 2131231256;
	public static int resId2131231445 = 2131231445;

	/**
	 * From here the fields are final and take their values from the R class instead of holding
	 * literals. Each field in this block has the same name as the R field it reads, including
	 * underscores and letter case.
	 */
	public static final int alexa_bound = R.drawable.alexa_bound;
	public static final int alexa_unbound = R.drawable.alexa_unbound;
	/**
	 * The one entry in this block that reads R.string rather than R.drawable, so it belongs in
	 * string lookups such as getString, not in drawable loaders.
	 */
	public static final int backgroundConnectingTip = R.string.backgroundConnectingTip;
	public static final int brightnessTabIcon = R.drawable.brightnessTabIcon;
	public static final int bulb = R.drawable.bulb;
	public static final int cameraColorTabLabel = R.drawable.cameraColorTabLabel;
	public static final int cameraPermissionTabLabel = R.drawable.cameraPermissionTabLabel;
	public static final int candleModeTabLabel = R.drawable.candleModeTabLabel;
	public static final int candleTabIcon = R.drawable.candleTabIcon;
	public static final int cctTabIcon = R.drawable.cctTabIcon;
	public static final int cctTabLabel = R.drawable.cctTabLabel;
	/**
	 * ceiling_light and ceilingCctImage are two separate drawables, and the listing places the
	 * underscore name first, so this block is not in strict character order.
	 */
	public static final int ceiling_light = R.drawable.ceiling_light;
	public static final int ceilingCctImage = R.drawable.ceilingCctImage;
	public static final int christmas_light = R.drawable.christmas_light;
	public static final int circleRouteImage = R.drawable.circleRouteImage;
	public static final int clockTimerTabIcon = R.drawable.clockTimerTabIcon;
	/**
	 * color_mode_rgb and color_mode_wheel read their own R fields, separate from iconSliderMode
	 * and iconWheelMode further down, so changing one pair leaves the other as it was.
	 */
	public static final int color_mode_rgb = R.drawable.color_mode_rgb;
	public static final int color_mode_wheel = R.drawable.color_mode_wheel;
	public static final int common_div_bg = R.drawable.common_div_bg;
	public static final int controller = R.drawable.controller;
	public static final int coolDiyTabLabel = R.drawable.coolDiyTabLabel;
	public static final int default_background = R.drawable.default_background;
	/**
	 * device_icon and deviceIcon read two different R.drawable fields; they are not aliases, so
	 * using one name in place of the other changes which image is loaded.
	 */
	public static final int device_icon = R.drawable.device_icon;
	public static final int deviceIcon = R.drawable.deviceIcon;
	public static final int deviceImage = R.drawable.deviceImage;
	public static final int dialBackground = R.drawable.dialBackground;
	public static final int digitalLightsTabIcon = R.drawable.digitalLightsTabIcon;
	public static final int diyTabIcon = R.drawable.diyTabIcon;
	public static final int expandIconOff = R.drawable.expandIconOff;
	public static final int expandIconOn = R.drawable.expandIconOn;
	public static final int group_arrow = R.drawable.group_arrow;
	/**
	 * group_icon_first, group_icon_second and groupIcon are three independent drawables, each read
	 * from its own R field.
	 */
	public static final int group_icon_first = R.drawable.group_icon_first;
	public static final int group_icon_second = R.drawable.group_icon_second;
	public static final int groupIcon = R.drawable.groupIcon;
	public static final int hsvBrightnessTabLabel = R.drawable.hsvBrightnessTabLabel;
	public static final int hsvBrightnessTabLabelAlternate = R.drawable.hsvBrightnessTabLabelAlternate;
	public static final int hsvBrightnessTabLabelExtended = R.drawable.hsvBrightnessTabLabelExtended;
	/**
	 * Three sets of power images appear in this block: ic_power_off/on here, powerIconOff/On and
	 * powerOffIcon/OnIcon further down. Each set reads its own R fields, so the three are
	 * independent of one another.
	 */
	public static final int ic_power_off = R.drawable.ic_power_off;
	public static final int ic_power_on = R.drawable.ic_power_on;
	/**
	 * Signal images come in four independent four-level sets: ic_signal_level_1..4,
	 * ic_wifi_signal_1..4, signalLevel1..4, and the word-named wifiSignalWeak, Fair, Good and
	 * Strong at the end of this block. No code shown here links a level in one set to a level in
	 * another.
	 */
	public static final int ic_signal_level_1 = R.drawable.ic_signal_level_1;
	public static final int ic_signal_level_2 = R.drawable.ic_signal_level_2;
	public static final int ic_signal_level_3 = R.drawable.ic_signal_level_3;
	public static final int ic_signal_level_4 = R.drawable.ic_signal_level_4;
	public static final int ic_toggle_off = R.drawable.ic_toggle_off;
	public static final int ic_toggle_on = R.drawable.ic_toggle_on;
	public static final int ic_wifi_signal_1 = R.drawable.ic_wifi_signal_1;
	public static final int ic_wifi_signal_2 = R.drawable.ic_wifi_signal_2;
	public static final int ic_wifi_signal_3 = R.drawable.ic_wifi_signal_3;
	public static final int ic_wifi_signal_4 = R.drawable.ic_wifi_signal_4;
	/**
	 * A left and a right step arrow, each read from its own R field.
	 */
	public static final int ico_multi_step_left = R.drawable.ico_multi_step_left;
	public static final int ico_multi_step_right = R.drawable.ico_multi_step_right;
	public static final int iconSliderMode = R.drawable.iconSliderMode;
	public static final int iconWheelMode = R.drawable.iconWheelMode;
	public static final int likedIcon = R.drawable.likedIcon;
	public static final int magneticIcon = R.drawable.magneticIcon;
	public static final int micTabIcon = R.drawable.micTabIcon;
	public static final int micTabLabel = R.drawable.micTabLabel;
	public static final int modeDefaultIcon = R.drawable.modeDefaultIcon;
	public static final int modeTabLabel = R.drawable.modeTabLabel;
	public static final int modeThreeIcon = R.drawable.modeThreeIcon;
	public static final int modeTwoIcon = R.drawable.modeTwoIcon;
	public static final int picture_div_selected = R.drawable.picture_div_selected;
	public static final int plantLightIcon = R.drawable.plantLightIcon;
	/**
	 * Three popup backgrounds with the suffixes 2, 3 and default, the same suffixes used by
	 * background_theme_* and text_theme_* at the end of the class.
	 */
	public static final int popup_background_theme_2 = R.drawable.popup_background_theme_2;
	public static final int popup_background_theme_3 = R.drawable.popup_background_theme_3;
	public static final int popup_background_theme_default = R.drawable.popup_background_theme_default;
	public static final int powerIconOff = R.drawable.powerIconOff;
	public static final int powerIconOn = R.drawable.powerIconOn;
	public static final int powerOffIcon = R.drawable.powerOffIcon;
	public static final int powerOnIcon = R.drawable.powerOnIcon;
	public static final int q0 = R.drawable.q0;
	public static final int res_controller = R.drawable.res_controller;
	public static final int res_digital_light = R.drawable.res_digital_light;
	public static final int res_floor_lamp = R.drawable.res_floor_lamp;
	public static final int res_plant_light = R.drawable.res_plant_light;
	public static final int res_tab_candle_mode = R.drawable.res_tab_candle_mode;
	public static final int res_tab_rgb_diy = R.drawable.res_tab_rgb_diy;
	/**
	 * Six reset images, one for each channel count from one to six. They are sorted by the
	 * spelled-out number, so list order is not count order.
	 */
	public static final int resetFiveChannels = R.drawable.resetFiveChannels;
	public static final int resetFourChannels = R.drawable.resetFourChannels;
	public static final int resetOneChannel = R.drawable.resetOneChannel;
	public static final int resetSixChannels = R.drawable.resetSixChannels;
	public static final int resetThreeChannels = R.drawable.resetThreeChannels;
	public static final int resetTwoChannels = R.drawable.resetTwoChannels;
	/**
	 * Sixteen effect images, rgbEffectOne through rgbEffectSixteen, each present once. They are
	 * sorted by the number word (Eight, Eleven, Fifteen, Five, ...), so code that needs them by
	 * number has to arrange them in numeric order itself.
	 */
	public static final int rgbEffectEight = R.drawable.rgbEffectEight;
	public static final int rgbEffectEleven = R.drawable.rgbEffectEleven;
	public static final int rgbEffectFifteen = R.drawable.rgbEffectFifteen;
	public static final int rgbEffectFive = R.drawable.rgbEffectFive;
	public static final int rgbEffectFour = R.drawable.rgbEffectFour;
	public static final int rgbEffectFourteen = R.drawable.rgbEffectFourteen;
	public static final int rgbEffectNine = R.drawable.rgbEffectNine;
	public static final int rgbEffectOne = R.drawable.rgbEffectOne;
	public static final int rgbEffectSeven = R.drawable.rgbEffectSeven;
	public static final int rgbEffectSix = R.drawable.rgbEffectSix;
	public static final int rgbEffectSixteen = R.drawable.rgbEffectSixteen;
	public static final int rgbEffectTen = R.drawable.rgbEffectTen;
	public static final int rgbEffectThirteen = R.drawable.rgbEffectThirteen;
	public static final int rgbEffectThree = R.drawable.rgbEffectThree;
	public static final int rgbEffectTwelve = R.drawable.rgbEffectTwelve;
	public static final int rgbEffectTwo = R.drawable.rgbEffectTwo;
	public static final int rgbTabLabel = R.drawable.rgbTabLabel;
	/**
	 * scene_add and scene_default1 to scene_default4 are five separate drawables; the four
	 * defaults are numbered from 1, not 0.
	 */
	public static final int scene_add = R.drawable.scene_add;
	public static final int scene_default1 = R.drawable.scene_default1;
	public static final int scene_default2 = R.drawable.scene_default2;
	public static final int scene_default3 = R.drawable.scene_default3;
	public static final int scene_default4 = R.drawable.scene_default4;
	/**
	 * The disabled and enabled seek bar looks are two separate drawables rather than one field.
	 */
	public static final int seekBarDisabled = R.drawable.seekBarDisabled;
	public static final int seekBarEnabled = R.drawable.seekBarEnabled;
	public static final int signalLevel1 = R.drawable.signalLevel1;
	public static final int signalLevel2 = R.drawable.signalLevel2;
	public static final int signalLevel3 = R.drawable.signalLevel3;
	public static final int signalLevel4 = R.drawable.signalLevel4;
	public static final int socketIcon = R.drawable.socketIcon;
	public static final int soundReactiveTabLabel = R.drawable.soundReactiveTabLabel;
	public static final int sprayLightIcon = R.drawable.sprayLightIcon;
	/**
	 * Five status images (Failed, None, OverTime, Provisioned, Provisioning), each read from its
	 * own R.drawable field.
	 */
	public static final int statusFailed = R.drawable.statusFailed;
	public static final int statusNone = R.drawable.statusNone;
	public static final int statusOverTime = R.drawable.statusOverTime;
	public static final int statusProvisioned = R.drawable.statusProvisioned;
	public static final int statusProvisioning = R.drawable.statusProvisioning;
	public static final int switchControlTabIcon = R.drawable.switchControlTabIcon;
	public static final int switchIcon = R.drawable.switchIcon;
	public static final int switchTimerTabIcon = R.drawable.switchTimerTabIcon;
	/**
	 * tab_candle_icon, tab_color_icon and tab_hsv_brightness_icon read different R fields from
	 * candleTabIcon and the other camel-case tab icons above, so the two naming styles are not
	 * aliases.
	 */
	public static final int tab_candle_icon = R.drawable.tab_candle_icon;
	public static final int tab_color_icon = R.drawable.tab_color_icon;
	public static final int tab_hsv_brightness_icon = R.drawable.tab_hsv_brightness_icon;
	public static final int tabCctImage = R.drawable.tabCctImage;
	public static final int tableLampIcon = R.drawable.tableLampIcon;
	public static final int tabModeImage = R.drawable.tabModeImage;
	public static final int tabRgbImage = R.drawable.tabRgbImage;
	public static final int tabSelected = R.drawable.tabSelected;
	public static final int tabUnselected = R.drawable.tabUnselected;
	public static final int timerListTabIcon = R.drawable.timerListTabIcon;
	public static final int unknownDevice = R.drawable.unknownDevice;
	public static final int unlikedIcon = R.drawable.unlikedIcon;
	/**
	 * Ten white effects, One through Ten, each with an Icon field and an Overlay field, twenty
	 * fields in all. As with the RGB effects, they are ordered alphabetically by number word.
	 */
	public static final int whiteEffectEightIcon = R.drawable.whiteEffectEightIcon;
	public static final int whiteEffectEightOverlay = R.drawable.whiteEffectEightOverlay;
	public static final int whiteEffectFiveIcon = R.drawable.whiteEffectFiveIcon;
	public static final int whiteEffectFiveOverlay = R.drawable.whiteEffectFiveOverlay;
	public static final int whiteEffectFourIcon = R.drawable.whiteEffectFourIcon;
	public static final int whiteEffectFourOverlay = R.drawable.whiteEffectFourOverlay;
	public static final int whiteEffectNineIcon = R.drawable.whiteEffectNineIcon;
	public static final int whiteEffectNineOverlay = R.drawable.whiteEffectNineOverlay;
	public static final int whiteEffectOneIcon = R.drawable.whiteEffectOneIcon;
	public static final int whiteEffectOneOverlay = R.drawable.whiteEffectOneOverlay;
	public static final int whiteEffectSevenIcon = R.drawable.whiteEffectSevenIcon;
	public static final int whiteEffectSevenOverlay = R.drawable.whiteEffectSevenOverlay;
	public static final int whiteEffectSixIcon = R.drawable.whiteEffectSixIcon;
	public static final int whiteEffectSixOverlay = R.drawable.whiteEffectSixOverlay;
	public static final int whiteEffectTenIcon = R.drawable.whiteEffectTenIcon;
	public static final int whiteEffectTenOverlay = R.drawable.whiteEffectTenOverlay;
	public static final int whiteEffectThreeIcon = R.drawable.whiteEffectThreeIcon;
	public static final int whiteEffectThreeOverlay = R.drawable.whiteEffectThreeOverlay;
	public static final int whiteEffectTwoIcon = R.drawable.whiteEffectTwoIcon;
	public static final int whiteEffectTwoOverlay = R.drawable.whiteEffectTwoOverlay;
	public static final int wifiSignalFair = R.drawable.wifiSignalFair;
	public static final int wifiSignalGood = R.drawable.wifiSignalGood;
	public static final int wifiSignalStrong = R.drawable.wifiSignalStrong;
	public static final int wifiSignalWeak = R.drawable.wifiSignalWeak;

	/**
	 * Each field in this run is named layout_ plus the eight hex digits of its value and is not
	 * final. Every value begins with 0x7f0c and differs only in its low four digits. The values
	 * are not in numeric order (0x7f0c003b is followed by 0x7f0c008a, 0x7f0c00cd and 0x7f0c015e),
	 * so look values up by name.
	 */
	public static int layout_7f0c003b = 0x7f0c003b;
	public static int layout_7f0c008a = 0x7f0c008a;
	public static int layout_7f0c00cd = 0x7f0c00cd;
	public static int layout_7f0c015e = 0x7f0c015e;
	public static int layout_7f0c003c = 0x7f0c003c;
	public static int layout_7f0c008b = 0x7f0c008b;
	public static int layout_7f0c00ce = 0x7f0c00ce;
	public static int layout_7f0c015f = 0x7f0c015f;
	public static int layout_7f0c003d = 0x7f0c003d;
	public static int layout_7f0c008c = 0x7f0c008c;
	public static int layout_7f0c00d0 = 0x7f0c00d0;
	public static int layout_7f0c0161 = 0x7f0c0161;
	public static int layout_7f0c003e = 0x7f0c003e;
	public static int layout_7f0c008d = 0x7f0c008d;
	public static int layout_7f0c00d1 = 0x7f0c00d1;
	public static int layout_7f0c003f = 0x7f0c003f;
	public static int layout_7f0c008e = 0x7f0c008e;
	public static int layout_7f0c00d2 = 0x7f0c00d2;
	public static int layout_7f0c0040 = 0x7f0c0040;
	public static int layout_7f0c008f = 0x7f0c008f;
	public static int layout_7f0c00d3 = 0x7f0c00d3;
	public static int layout_7f0c0042 = 0x7f0c0042;
	public static int layout_7f0c0090 = 0x7f0c0090;
	public static int layout_7f0c00d4 = 0x7f0c00d4;
	public static int layout_7f0c0043 = 0x7f0c0043;
	public static int layout_7f0c0091 = 0x7f0c0091;
	public static int layout_7f0c00d5 = 0x7f0c00d5;
	public static int layout_7f0c0044 = 0x7f0c0044;
	public static int layout_7f0c0094 = 0x7f0c0094;
	public static int layout_7f0c00d6 = 0x7f0c00d6;
	public static int layout_7f0c0045 = 0x7f0c0045;
	public static int layout_7f0c0095 = 0x7f0c0095;
	public static int layout_7f0c00d7 = 0x7f0c00d7;
	public static int layout_7f0c0046 = 0x7f0c0046;
	public static int layout_7f0c0096 = 0x7f0c0096;
	public static int layout_7f0c00d8 = 0x7f0c00d8;
	public static int layout_7f0c0047 = 0x7f0c0047;
	public static int layout_7f0c0097 = 0x7f0c0097;
	public static int layout_7f0c00d9 = 0x7f0c00d9;
	public static int layout_7f0c0048 = 0x7f0c0048;
	public static int layout_7f0c0099 = 0x7f0c0099;
	public static int layout_7f0c00da = 0x7f0c00da;
	public static int layout_7f0c0049 = 0x7f0c0049;
	public static int layout_7f0c009a = 0x7f0c009a;
	public static int layout_7f0c00db = 0x7f0c00db;
	public static int layout_7f0c004a = 0x7f0c004a;
	public static int layout_7f0c009c = 0x7f0c009c;
	public static int layout_7f0c00dc = 0x7f0c00dc;
	public static int layout_7f0c004b = 0x7f0c004b;
	/**
	 * The only field in this run whose name is not its hex value. It holds 0x7f0c009f, which falls
	 * between layout_7f0c009c and layout_7f0c00a0. No layout_7f0c009f field exists, so this name
	 * is the only way to reach that value in this run.
	 */
	public static int fragment_rgb_unitize_diy = 0x7f0c009f;
	public static int layout_7f0c00dd = 0x7f0c00dd;
	public static int layout_7f0c004c = 0x7f0c004c;
	public static int layout_7f0c00a0 = 0x7f0c00a0;
	public static int layout_7f0c00de = 0x7f0c00de;
	public static int layout_7f0c004e = 0x7f0c004e;
	public static int layout_7f0c00a1 = 0x7f0c00a1;
	public static int layout_7f0c00ee = 0x7f0c00ee;
	public static int layout_7f0c004f = 0x7f0c004f;
	public static int layout_7f0c00a3 = 0x7f0c00a3;
	public static int layout_7f0c011c = 0x7f0c011c;
	public static int layout_7f0c0050 = 0x7f0c0050;
	public static int layout_7f0c00a4 = 0x7f0c00a4;
	public static int layout_7f0c011d = 0x7f0c011d;
	public static int layout_7f0c0051 = 0x7f0c0051;
	public static int layout_7f0c00a5 = 0x7f0c00a5;
	public static int layout_7f0c011f = 0x7f0c011f;
	public static int layout_7f0c0052 = 0x7f0c0052;
	public static int layout_7f0c00a7 = 0x7f0c00a7;
	public static int layout_7f0c0120 = 0x7f0c0120;
	public static int layout_7f0c0053 = 0x7f0c0053;
	public static int layout_7f0c00a9 = 0x7f0c00a9;
	public static int layout_7f0c0121 = 0x7f0c0121;
	public static int layout_7f0c0054 = 0x7f0c0054;
	public static int layout_7f0c00aa = 0x7f0c00aa;
	public static int layout_7f0c0122 = 0x7f0c0122;
	public static int layout_7f0c0055 = 0x7f0c0055;
	public static int layout_7f0c00ab = 0x7f0c00ab;
	public static int layout_7f0c0123 = 0x7f0c0123;
	public static int layout_7f0c0056 = 0x7f0c0056;
	public static int layout_7f0c00ac = 0x7f0c00ac;
	public static int layout_7f0c0124 = 0x7f0c0124;
	/**
	 * The low digits restart at 0x001c here, below every value listed so far in this run; position
	 * in the list says nothing about size.
	 */
	public static int layout_7f0c001c = 0x7f0c001c;
	public static int layout_7f0c0057 = 0x7f0c0057;
	public static int layout_7f0c00ae = 0x7f0c00ae;
	public static int layout_7f0c0125 = 0x7f0c0125;
	public static int layout_7f0c001d = 0x7f0c001d;
	public static int layout_7f0c0058 = 0x7f0c0058;
	public static int layout_7f0c00af = 0x7f0c00af;
	public static int layout_7f0c0126 = 0x7f0c0126;
	public static int layout_7f0c001e = 0x7f0c001e;
	public static int layout_7f0c0059 = 0x7f0c0059;
	public static int layout_7f0c00b0 = 0x7f0c00b0;
	public static int layout_7f0c0127 = 0x7f0c0127;
	public static int layout_7f0c0020 = 0x7f0c0020;
	public static int layout_7f0c005a = 0x7f0c005a;
	public static int layout_7f0c00b1 = 0x7f0c00b1;
	public static int layout_7f0c0128 = 0x7f0c0128;
	public static int layout_7f0c0021 = 0x7f0c0021;
	public static int layout_7f0c005b = 0x7f0c005b;
	public static int layout_7f0c00b2 = 0x7f0c00b2;
	public static int layout_7f0c0129 = 0x7f0c0129;
	public static int layout_7f0c0022 = 0x7f0c0022;
	public static int layout_7f0c005c = 0x7f0c005c;
	public static int layout_7f0c00b3 = 0x7f0c00b3;
	public static int layout_7f0c012a = 0x7f0c012a;
	public static int layout_7f0c0024 = 0x7f0c0024;
	public static int layout_7f0c005d = 0x7f0c005d;
	public static int layout_7f0c00b7 = 0x7f0c00b7;
	public static int layout_7f0c012b = 0x7f0c012b;
	public static int layout_7f0c0026 = 0x7f0c0026;
	public static int layout_7f0c005e = 0x7f0c005e;
	public static int layout_7f0c00b8 = 0x7f0c00b8;
	public static int layout_7f0c012d = 0x7f0c012d;
	public static int layout_7f0c0027 = 0x7f0c0027;
	public static int layout_7f0c0061 = 0x7f0c0061;
	public static int layout_7f0c00b9 = 0x7f0c00b9;
	public static int layout_7f0c012e = 0x7f0c012e;
	public static int layout_7f0c0028 = 0x7f0c0028;
	public static int layout_7f0c0062 = 0x7f0c0062;
	public static int layout_7f0c00ba = 0x7f0c00ba;
	public static int layout_7f0c012f = 0x7f0c012f;
	public static int layout_7f0c0029 = 0x7f0c0029;
	public static int layout_7f0c0064 = 0x7f0c0064;
	public static int layout_7f0c00bb = 0x7f0c00bb;
	public static int layout_7f0c0131 = 0x7f0c0131;
	public static int layout_7f0c002a = 0x7f0c002a;
	public static int layout_7f0c0068 = 0x7f0c0068;
	public static int layout_7f0c00bc = 0x7f0c00bc;
	public static int layout_7f0c0132 = 0x7f0c0132;
	public static int layout_7f0c002b = 0x7f0c002b;
	public static int layout_7f0c0079 = 0x7f0c0079;
	public static int layout_7f0c00bd = 0x7f0c00bd;
	public static int layout_7f0c0133 = 0x7f0c0133;
	public static int layout_7f0c002c = 0x7f0c002c;
	public static int layout_7f0c007a = 0x7f0c007a;
	public static int layout_7f0c00be = 0x7f0c00be;
	public static int layout_7f0c0134 = 0x7f0c0134;
	public static int layout_7f0c002d = 0x7f0c002d;
	public static int layout_7f0c007b = 0x7f0c007b;
	public static int layout_7f0c00bf = 0x7f0c00bf;
	public static int layout_7f0c0135 = 0x7f0c0135;
	public static int layout_7f0c002e = 0x7f0c002e;
	public static int layout_7f0c007d = 0x7f0c007d;
	public static int layout_7f0c00c0 = 0x7f0c00c0;
	public static int layout_7f0c0136 = 0x7f0c0136;
	public static int layout_7f0c002f = 0x7f0c002f;
	public static int layout_7f0c007e = 0x7f0c007e;
	public static int layout_7f0c00c1 = 0x7f0c00c1;
	public static int layout_7f0c0137 = 0x7f0c0137;
	public static int layout_7f0c0030 = 0x7f0c0030;
	public static int layout_7f0c007f = 0x7f0c007f;
	public static int layout_7f0c00c3 = 0x7f0c00c3;
	public static int layout_7f0c0138 = 0x7f0c0138;
	public static int layout_7f0c0031 = 0x7f0c0031;
	public static int layout_7f0c0080 = 0x7f0c0080;
	public static int layout_7f0c00c4 = 0x7f0c00c4;
	public static int layout_7f0c013c = 0x7f0c013c;
	public static int layout_7f0c0032 = 0x7f0c0032;
	public static int layout_7f0c0081 = 0x7f0c0081;
	public static int layout_7f0c00c5 = 0x7f0c00c5;
	public static int layout_7f0c013e = 0x7f0c013e;
	public static int layout_7f0c0033 = 0x7f0c0033;
	public static int layout_7f0c0082 = 0x7f0c0082;
	public static int layout_7f0c00c6 = 0x7f0c00c6;
	public static int layout_7f0c0158 = 0x7f0c0158;
	public static int layout_7f0c0034 = 0x7f0c0034;
	public static int layout_7f0c0085 = 0x7f0c0085;
	public static int layout_7f0c00c7 = 0x7f0c00c7;
	public static int layout_7f0c0159 = 0x7f0c0159;
	public static int layout_7f0c0035 = 0x7f0c0035;
	public static int layout_7f0c0086 = 0x7f0c0086;
	public static int layout_7f0c00c8 = 0x7f0c00c8;
	public static int layout_7f0c015a = 0x7f0c015a;
	public static int layout_7f0c0038 = 0x7f0c0038;
	public static int layout_7f0c0087 = 0x7f0c0087;
	public static int layout_7f0c00c9 = 0x7f0c00c9;
	public static int layout_7f0c015b = 0x7f0c015b;
	public static int layout_7f0c0039 = 0x7f0c0039;
	public static int layout_7f0c0088 = 0x7f0c0088;
	public static int layout_7f0c00ca = 0x7f0c00ca;
	public static int layout_7f0c015c = 0x7f0c015c;
	public static int layout_7f0c003a = 0x7f0c003a;
	public static int layout_7f0c0089 = 0x7f0c0089;
	public static int layout_7f0c00cb = 0x7f0c00cb;
	/**
	 * Last literal layout field; after it the fields are final again and read R.layout.
	 */
	public static int layout_7f0c015d = 0x7f0c015d;

		// Named members, each the resource of the same name.
		public static final int item_thumbnail = R.layout.item_thumbnail;
		/**
		 * Although indented one level deeper, these fields open no nested class and belong
		 * directly to ResourceIds, so callers write ResourceIds.item_preview.
		 */
		public static final int item_preview = R.layout.item_preview;
		/**
		 * O1, n1, m1 and B1 take their values from layouts with longer, unrelated names, so a
		 * search for uses of item_timer_detail, item_scene_list, item_color16 or item_music_color
		 * must also search for these field names.
		 */
		public static final int O1 = R.layout.item_timer_detail;
		public static final int n1 = R.layout.item_scene_list;
		public static final int m1 = R.layout.item_color16;
		public static final int B1 = R.layout.item_music_color;
		/**
		 * Some fields in this block rename their layout: popupCct reads popup_cct, popupRgbColor
		 * reads popup_rgb_color, and seekBarPopup reads seek_bar_popup. Search by the right-hand
		 * side when tracing a layout.
		 */
		public static final int popupCct = R.layout.popup_cct;
		public static final int popup_value_picker = R.layout.popup_value_picker;
		public static final int item_value_picker = R.layout.item_value_picker;
		public static final int popup_switch = R.layout.popup_switch;
		public static final int popup_symphony_step = R.layout.popup_symphony_step;
		public static final int dialog_step_picker = R.layout.dialog_step_picker;
		public static final int item_step_template = R.layout.item_step_template;
		public static final int popupRgbColor = R.layout.popup_rgb_color;
		public static final int seekBarPopup = R.layout.seek_bar_popup;
		public static final int popup_color_wheel = R.layout.popup_color_wheel;
		public static final int popup_multi_color = R.layout.popup_multi_color;
		public static final int popup_candle_settings = R.layout.popup_candle_settings;
		public static final int symphonyEffectPopup = R.layout.symphony_effect_popup;
		public static final int datePickerPopup = R.layout.date_picker_popup;
		/**
		 * dialogLoading and popupListSelect are camel-case names for dialog_loading and
		 * popup_list_select; the rest of this stretch keeps the layout's own snake-case name.
		 */
		public static final int dialogLoading = R.layout.dialog_loading;
		public static final int popup_mode = R.layout.popup_mode;
		public static final int popupListSelect = R.layout.popup_list_select;
		public static final int dialog_music_select = R.layout.dialog_music_select;
		public static final int item_music_select = R.layout.item_music_select;
		public static final int dialog_list_value = R.layout.dialog_list_value;
		public static final int item_list_value = R.layout.item_list_value;
		public static final int popup_wifi_password = R.layout.popup_wifi_password;
		public static final int popup_brightness = R.layout.popup_brightness;
		public static final int popup_seek_bars = R.layout.popup_seek_bars;
		public static final int popup_electrify = R.layout.popup_electrify;
		public static final int fragment_mode_list = R.layout.fragment_mode_list;
		public static final int fragment_symphony_control = R.layout.fragment_symphony_control;
		public static final int fragmentMainList = R.layout.fragment_main_list;
		public static final int activitySettingRemote = R.layout.activity_setting_remote;
		/**
		 * Q0, p and h0 continue the short names. As with O1, only the right-hand side shows which
		 * layout each one loads.
		 */
		public static final int Q0 = R.layout.fragment_rgb_diy2;
		public static final int p = R.layout.activity_custom_mode;
		public static final int h0 = R.layout.activity_cmd_timer_list;
		public static final int fragmentCct = R.layout.fragment_cct;
		public static final int settingRouterLayout = R.layout.setting_router_layout;
		public static final int fragmentRgb = R.layout.fragment_rgb;
		public static final int activityColorCalibration = R.layout.activity_color_calibration;
		public static final int activity_oauth = R.layout.activity_oauth;
		public static final int activity_bind_to_third = R.layout.activity_bind_to_third;
		public static final int activity_oauth_alexa = R.layout.activity_oauth_alexa;
		public static final int activity_show_web = R.layout.activity_show_web;
		public static final int activity_bind_to_alexa = R.layout.activity_bind_to_alexa;
		public static final int activity_feedback = R.layout.activity_feedback;
		public static final int activity_electrification_reaction = R.layout.activity_electrification_reaction;
		public static final int activity_new_symphony = R.layout.activity_new_symphony;
		/**
		 * activitySetupRouterOk and activitySetupRouterOkDigitalLights read two different R.layout
		 * fields, so each screen variant has its own field.
		 */
		public static final int activitySetupRouterOk = R.layout.activity_setup_router_ok;
		public static final int activitySetupRouterOkDigitalLights = R.layout.activity_setup_router_ok_digital_lights;
		public static final int activityDeviceReset = R.layout.activity_device_reset;
		public static final int activity_setup_router_check_for_ble = R.layout.activity_setup_router_check_for_ble;
		public static final int fragment_theme_background = R.layout.fragment_theme_background;
		public static final int item_theme_child = R.layout.item_theme_child;
		public static final int item_theme_child_single = R.layout.item_theme_child_single;
		public static final int item_theme_group = R.layout.item_theme_group;
		/**
		 * F, E and l1 read the register, region and region-row layouts; E and l1 sit together,
		 * while F is separated from them by the password and login fields.
		 */
		public static final int F = R.layout.activity_register;
		public static final int activity_change_password = R.layout.activity_change_password;
		public static final int activity_login = R.layout.activity_login;
		public static final int E = R.layout.activity_region;
		public static final int l1 = R.layout.item_region;
		public static final int activity_account_manage = R.layout.activity_account_manage;
		public static final int activity_accessibility = R.layout.activity_accessibility;
		public static final int itemUnprovisioningDevice = R.layout.item_unprovisioning_device;
		public static final int list_item_select = R.layout.list_item_select;
		public static final int list_item_section = R.layout.list_item_section;
		public static final int activity_widget_manager = R.layout.activity_widget_manager;
		/**
		 * widget_layout and widgetLayout, further down, both read R.layout.widget_layout, so they
		 * always hold the same id and either name loads the same layout.
		 */
		public static final int widget_layout = R.layout.widget_layout;
		public static final int widgetItemLayout = R.layout.widget_item_layout;
		public static final int widgetSceneItemLayout = R.layout.widget_scene_item_layout;
		public static final int widgetLayout = R.layout.widget_layout;
		public static final int activity_test_timer = R.layout.activity_test_timer;

	/**
	 * Non-final literal ids named by role rather than by value. The two differ by exactly one
	 * (2131755010 and 2131755011), and like the other literals they can be reassigned while the
	 * program runs.
	 */
	public static int primaryResId = 2131755010;
	public static int secondaryResId = 2131755011;

	/**
	 * Another non-final literal; its value is below every other literal in the class.
	 */
	public static int drawableResId = 2130837504;

	/**
	 * Colour and drawable resource ids of the themed screens, each named after its resource.
	 */
	public static final int background_theme_2 = R.drawable.background_theme_2;
	/**
	 * Themed backgrounds use the suffixes 2, 3 and default, like text_theme_* and
	 * popup_background_theme_*. The header, drawer and text entries below use dark, light and
	 * default prefixes instead.
	 */
	public static final int background_theme_3 = R.drawable.background_theme_3;
	public static final int background_theme_default = R.drawable.background_theme_default;
	public static final int c = R.color.c;
	/**
	 * darkDrawer, lightDrawer and the three Header fields are drawables, while darkText, lightText
	 * and defaultText are colours. Although their names pair up, they are loaded through different
	 * resource calls.
	 */
	public static final int darkDrawer = R.drawable.darkDrawer;
	public static final int darkHeader = R.drawable.darkHeader;
	public static final int darkText = R.color.darkText;
	public static final int defaultHeader = R.drawable.defaultHeader;
	public static final int defaultText = R.color.defaultText;
	public static final int k = R.color.k;
	public static final int l = R.color.l;
	public static final int lightDrawer = R.drawable.lightDrawer;
	public static final int lightHeader = R.drawable.lightHeader;
	public static final int lightText = R.color.lightText;
	public static final int text_theme_2 = R.color.text_theme_2;
	public static final int text_theme_3 = R.color.text_theme_3;
	public static final int text_theme_default = R.color.text_theme_default;
	/**
	 * Four separate colour entries for the wheel: wheel_accent, wheel_text, wheelHighlightColor
	 * and wheelTextColor each read their own R.color field, so wheel_text and wheelTextColor are
	 * not aliases.
	 */
	public static final int wheel_accent = R.color.wheel_accent;
	public static final int wheel_text = R.color.wheel_text;
	public static final int wheelHighlightColor = R.color.wheelHighlightColor;
	public static final int wheelTextColor = R.color.wheelTextColor;
}
