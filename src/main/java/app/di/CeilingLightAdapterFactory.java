package app.di;

import com.welrerio.wifi.activity.CeilingLight.CeilingLightController;

import vg.b_2;
import vg.c_2;

/**
 * 天花板灯适配器工厂类
 */

public final class CeilingLightAdapterFactory implements c_2 {
    private final CeilingLightModule module;

    private CeilingLightAdapterFactory(CeilingLightModule CeilingLightModule2) {
        this.module = CeilingLightModule2;
    }

    public static CeilingLightAdapterFactory create(CeilingLightModule CeilingLightModule2) {
        return new CeilingLightAdapterFactory(CeilingLightModule2);
    }

    /**
     * Each get() goes through the module, so every caller receives a newly built
     * CeilingLightController.
     */
    public static CeilingLightController provideCeilingLightAdapter(CeilingLightModule CeilingLightModule2) {
        return (CeilingLightController) b_2.c(CeilingLightModule2.provideCeilingLightAdapter());
    }

    @Override
    public CeilingLightController get() {
        return provideCeilingLightAdapter(this.module);
    }
}
