/*
 * Gives the bottom sheet id from the Material library a local constant name.
 */
package sheet;

/**
 * View ids of the bottom sheet, each named after its resource.
 */
public abstract class SheetIds {
    public static final int bottomSheet = com.google.android.material.R.id.design_bottom_sheet;
}
