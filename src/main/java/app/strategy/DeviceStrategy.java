package app.strategy;

/**
 * What PlatformBase.createStrategy gives: ModernStrategy or LegacyStrategy.
 */
public interface DeviceStrategy {
}
