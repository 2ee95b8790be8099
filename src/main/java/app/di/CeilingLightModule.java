/*
 * Stores the activity and device list handed in at construction and builds a
 * CeilingLightController from them whenever CeilingLightAdapterFactory asks.
 */
package app.di;

import com.welrerio.wifi.activity.CeilingLight.CeilingLightActivity;
import com.welrerio.wifi.activity.CeilingLight.CeilingLightController;

import java.util.ArrayList;

/**
 * CeilingLightModule 作用是提供天花板灯相关的依赖关系
 */

public class CeilingLightModule {
    private final CeilingLightActivity activity;
    private final ArrayList devices;

    public CeilingLightModule(ArrayList devices, CeilingLightActivity ceilingLightActivity) {
        this.devices = devices;
        this.activity = ceilingLightActivity;
    }

    public CeilingLightController provideCeilingLightAdapter() {
        // Each call creates a new controller that shares the same stored activity and list
        // references.
        return new CeilingLightController(this.activity, this.devices);
    }
}
