package app.di;

import com.welrerio.wifi.activity.ShareDevice.ShareDevicePresenter;

import vg.b_2;
import vg.c_2;

/**
 * ShareDevicePresenterFactory 是一个工厂类
 */
public final class ShareDevicePresenterFactory implements c_2 {
    private final ShareDeviceModule module;

    private ShareDevicePresenterFactory(ShareDeviceModule shareDeviceModule) {
        this.module = shareDeviceModule;
    }

    public static ShareDevicePresenterFactory create(ShareDeviceModule shareDeviceModule) {
        return new ShareDevicePresenterFactory(shareDeviceModule);
    }

    /**
     * Each get() goes through the module, so callers receive a new ShareDevicePresenter rather
     * than a shared one.
     */
    public static ShareDevicePresenter provideShareDevicePresenter(ShareDeviceModule shareDeviceModule) {
        return (ShareDevicePresenter) b_2.c(shareDeviceModule.createShareDevicePresenter());
    }

    @Override
    public ShareDevicePresenter get() {
        return provideShareDevicePresenter(this.module);
    }
}
