/*
 * Holds dimension resource ids as static ints: six are fixed literal values, and the two final
 * ones are read from the generated R.dimen class.
 */
package com.welrerio.wifi;

public abstract class DimenRes {

    public static int titleTextSize = 2131165335;

    public static int labelTextSize = 2131165336;

    public static int buttonLabelTextSize = 2131165339;

    public static int buttonHeight = 2131165601;

    public static int contentMargin = 2131165602;

    public static int dialogContentWidth = 2131165607;

    public static final int imageMaxSize = R.dimen.imageMaxSize;
    public static final int wheel_text_size = R.dimen.wheel_text_size;
}
