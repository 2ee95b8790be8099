package app.device;

/**
 * Marker for a device with brightness only (a dimmer).
 */
public interface DimCapable {
}
