/*
 * Base for popups that inflate a layout and tint it by the "AppTheme" setting from AppSettings. A
 * subclass constructor calls inflateContent first, then reads widgets through getContentView and
 * implements showPopup to put the view on screen. setTextColorsByTheme applies the same theme rule
 * to text views: a stored 2 or 3 picks that theme's resource, and any other value, including the
 * default 1, picks the default resource.
 */
package app.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;

import app.user.AppSettings;

public abstract class BasePopup {

    private Context context;
    private LayoutInflater inflater;
    private View contentView;
    /**
     * Package-visible so subclasses in app.picker can store a window here; dismissPopup acts only
     * when it is non-null.
     */
    PopupWindow popupWindow;

    public BasePopup(Context context){
        this.context = context;
    }

    public abstract void showPopup(View parent);

    public static void setTextColorsByTheme(Context context, TextView... items){
        int theme = AppSettings.getInstance().getInt("AppTheme", 1);
        if (2 == theme) {
            for (TextView item : items) {
                item.setTextColor(context.getResources().getColor(ResourceIds.text_theme_2));
            }
        } else if (3 == theme) {
            for (TextView item2 : items) {
                item2.setTextColor(context.getResources().getColor(ResourceIds.text_theme_3));
            }
        } else {
            for (TextView item3 : items) {
                item3.setTextColor(context.getResources().getColor(ResourceIds.text_theme_default));
            }
        }
    }

    public void dismissPopup() {
        PopupWindow popupWindow = this.popupWindow;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public Context getContext() {
        return context;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Must run before getContentView is used, since contentView stays null until here; the layout
     * is inflated with no parent, and only a child with id popup_root gets the themed background.
     */
    public void inflateContent(int layoutResId) {
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.contentView = inflater.inflate(layoutResId, null);

        View root = contentView.findViewById(ResIds.popup_root);

        if (root != null) {
            int i = AppSettings.getInstance().getInt("AppTheme", 1);
            if (2 == i) {
                root.setBackgroundResource(ResourceIds.popup_background_theme_2);
            } else if (3 == i) {
                root.setBackgroundResource(ResourceIds.popup_background_theme_3);
            } else {
                root.setBackgroundResource(ResourceIds.popup_background_theme_default);
            }
        }
    }

}
