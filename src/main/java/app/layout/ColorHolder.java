/*
 * Keeps the selection and color state of one icon entry and tints its two optional ImageViews; the
 * icons are assigned from outside after construction, and the two color setters have no effect
 * until they are.
 */
package app.layout;

import android.widget.ImageView;

public class ColorHolder {
    public boolean checked = false;
    public int colorIndex;
    public int iconIndex;
    public int selectedPosition;
    /**
     * Icon tinted by setPrimaryColor
     */
    public ImageView primaryIcon;
    /**
     * Icon tinted by setSecondaryColor
     */
    public ImageView secondaryIcon;
    /**
     * Should the primary icon be tinted?
     */
    public boolean tintable;
    public int state = 1;

    /**
     * Leaves checked false, state at 1 and selectedPosition at 0.
     */
    public ColorHolder(int iconIndex, int colorIndex, boolean tintable) {
        this.colorIndex = colorIndex;
        this.iconIndex = iconIndex;
        this.selectedPosition = 0;
        this.tintable = tintable;
    }

    public ColorHolder(int iconIndex, int colorIndex, int selectedPosition, boolean tintable, boolean checked, int state) {
        this.colorIndex = colorIndex;
        this.iconIndex = iconIndex;
        this.selectedPosition = selectedPosition;
        this.tintable = tintable;
        this.checked = checked;
        this.state = state;
    }

    /**
     * Applies the filter only when tintable is set and an icon is present; otherwise the call does
     * nothing.
     */
    public void setPrimaryColor(int color) {
        if (this.tintable && this.primaryIcon != null) {
            this.primaryIcon.setColorFilter(color);
        }
    }

    /**
     * Unlike setPrimaryColor, ignores tintable.
     */
    public void setSecondaryColor(int color) {
        if (this.secondaryIcon != null) {
            this.secondaryIcon.setColorFilter(color);
        }
    }
}
