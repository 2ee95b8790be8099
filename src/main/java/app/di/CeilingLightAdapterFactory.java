/*
 * Dagger-style factory that supplies CeilingLightController objects from a CeilingLightModule.
 * create wraps the module, and each get call forwards to the static provide method, so every get
 * builds a fresh controller through the module.
 */
package app.di;

import com.welrerio.wifi.activity.CeilingLight.CeilingLightController;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * 天花板灯适配器工厂类
 */

public final class CeilingLightAdapterFactory implements Factory {
    private final CeilingLightModule module;

    private CeilingLightAdapterFactory(CeilingLightModule CeilingLightModule2) {
        this.module = CeilingLightModule2;
    }

    public static CeilingLightAdapterFactory create(CeilingLightModule CeilingLightModule2) {
        return new CeilingLightAdapterFactory(CeilingLightModule2);
    }

    public static CeilingLightController provideCeilingLightAdapter(CeilingLightModule CeilingLightModule2) {
        // Dagger's checkNotNullFromProvides throws if the module returns null, so callers never
        // receive a null controller.
        return (CeilingLightController) Preconditions.checkNotNullFromProvides(CeilingLightModule2.provideCeilingLightAdapter());
    }

    @Override
    public CeilingLightController get() {
        return provideCeilingLightAdapter(this.module);
    }
}
