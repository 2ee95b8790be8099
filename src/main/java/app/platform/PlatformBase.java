package app.platform;

import app.strategy.DeviceStrategy;
import kotlin.random.PlatformRandomKt;
import kotlin.random.Random;

/**
 * Platform services; CompatProvider picks newer ones by SDK level and falls back to these.
 */
public abstract class PlatformBase {
    public Random createRandom() {
        return PlatformRandomKt.asKotlinRandom(new java.util.Random());
    }

    public abstract DeviceStrategy createStrategy();
}
