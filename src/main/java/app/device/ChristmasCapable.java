package app.device;

/**
 * Marker for a device whose control page is the Flutter one rather than a native page.
 */
public interface ChristmasCapable {
}
