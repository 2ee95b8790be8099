package app.device;

/**
 * Marker for a device whose brightness is sent with its colour-temperature commands.
 */
public interface ColorTempCapable {
}
