/*
 * Holds the activity that presenter subclasses use for progress display, lifecycle binding and
 * finishing.
 */
package command;

import com.welrerio.wifi.activity.BaseActivity;

import java.lang.ref.WeakReference;

public abstract class BasePresenter {
    public BaseActivity activity;

    public BasePresenter(BaseActivity baseActivity) {
        this.activity = (BaseActivity) new WeakReference(baseActivity).get();
    }
}
