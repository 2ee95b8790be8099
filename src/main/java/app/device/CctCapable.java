package app.device;

/**
 * Marker for a device whose white light has a colour temperature (warm and cool).
 */
public interface CctCapable {
}
