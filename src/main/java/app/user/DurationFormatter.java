/*
 * Stateless static helpers. format builds duration text from hours, minutes and seconds, and
 * isDeviceApSsid matches an SSID against the prefix table. isDeviceAp, isApMode, isNetworkError
 * and hasSavedConfig all come down to that one prefix check. scaleToRange rounds a level onto a
 * range and then passes it through clamp, so the two must stay consistent.
 */
package app.user;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import network.WifiHelper;

/**
 * Durations as text, and the small checks the setup screens share: whether a Wi-Fi is a
 * light's own access point (SSID "LEDnet…", "FluxNet…" or "Armacost…"), and value clamping.
 */
public class DurationFormatter {
    /**
     * Matching is case-sensitive and by prefix only, so "LEDnet_1234" matches and "lednet" does
     * not; the order of the entries does not matter, since any hit returns true.
     */
    private static final String[] DEVICE_AP_PREFIXES = {"LEDnet", "FluxNet", "Armacost"};

    /** Seconds as hours, minutes and seconds, leaving out zero parts: 90 gives "1min 30s". */
    public static String format(Context context, int seconds) {
        // Integer division splits the count: 3725 gives h 1, m (3725 % 3600) / 60 = 2 and s 5, so
        // the text is "1h 2min 5s".
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) {
            sb.append(h).append("h");
        }
        if (m > 0) {
            // A space is added only when an earlier part was written, so 120 gives "2min" with no
            // leading space.
            sb.append(sb.length() > 0 ? " " : "").append(m).append("min");
        }
        // Seconds are written when non-zero, or when nothing else was, so 0 gives "0s" and 3600
        // gives just "1h".
        if (s > 0 || sb.length() == 0) {
            sb.append(sb.length() > 0 ? " " : "").append(s).append("s");
        }
        return sb.toString();
    }

    /**
     * Returns exactly what format returns for the same arguments.
     */
    public static String formatDuration(Context context, int seconds) {
        return format(context, seconds);
    }

    public static boolean isDeviceApSsid(String ssid) {
        // A null SSID is never a device access point.
        if (ssid == null) {
            return false;
        }
        for (String prefix : DEVICE_AP_PREFIXES) {
            if (ssid.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** True when the phone is connected to a light's own access point. */
    public static boolean isDeviceAp(WifiHelper wifi) {
        // The && short-circuits, so getSsid is only asked for when a connection is reported.
        return wifi.isWifiConnected() && isDeviceApSsid(wifi.getSsid());
    }

    /**
     * Gives the same answer as isDeviceAp.
     */
    public static boolean isApMode(WifiHelper wifi) {
        return isDeviceAp(wifi);
    }

    /** Used by device setup: the phone is on a light's access point (SSID given). */
    public static boolean isNetworkError(String ssid) {
        return isDeviceApSsid(ssid);
    }

    /** The phone is connected to a light's access point. */
    public static boolean hasSavedConfig(WifiHelper wifi) {
        return isDeviceAp(wifi);
    }

    public static boolean isBleSupported() {
        // BluetoothAdapter.getDefaultAdapter returns null on hardware without Bluetooth, so this
        // says nothing about whether Bluetooth is switched on.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /** A module model name from discovery is usable when not empty. */
    public static boolean isValid(String model) {
        // trim makes a whitespace-only name count as empty, the same as null.
        return model != null && !model.trim().isEmpty();
    }

    public static int clamp(int value, int min, int max) {
        // Values below min give min and values above max give max; if min exceeds max, the result
        // is always min.
        return Math.max(min, Math.min(max, value));
    }

    /** level 0..1 onto min..max, rounded: 0 gives min, 1 gives max. */
    public static int scaleToRange(float level, int min, int max) {
        // Example: level 0.5 on 10..20 gives 15; level 1.3 gives 23, which the clamp cuts to 20,
        // and negative levels end at min.
        return clamp(Math.round(min + level * (max - min)), min, max);
    }
}
