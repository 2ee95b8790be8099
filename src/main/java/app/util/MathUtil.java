/*
 * Static helpers without state: mapRange forwards to ColorUtils.mapRange, and the two address
 * helpers pull octets out of an int whose lowest byte is the first octet.
 */
package app.util;

/** Linear range mapping and IPv4 helpers for the int addresses WifiInfo reports. */
public class MathUtil {

    /** Maps value from inMin..inMax onto outMin..outMax (no clamping; reversed ranges work). */
    public static float mapRange(float inMin, float inMax, float outMin, float outMax, float value) {
        return ColorUtils.mapRange(inMin, inMax, outMin, outMax, value);
    }

    public static float map(float inMin, float inMax, float outMin, float outMax, float value) {
        return mapRange(inMin, inMax, outMin, outMax, value);
    }

    /** WifiInfo.getIpAddress() holds the first octet in the low byte: 0x0101A8C0 is 192.168.1.1. */
    public static String intToIp(int ip) {
        // Masking with 0xFF after each shift keeps every octet in 0..255 even when the int is
        // negative, as it is whenever the last octet is 128 or more.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
    }

    /** The first three octets with the trailing dot, e.g. "192.168.1." (a /24 network). */
    public static String subnetPrefix(int ip) {
        // Uses the same masking as intToIp without the fourth octet, so the result is always
        // intToIp's text cut after its third dot.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + ".";
    }
}
