/*
 * Compiles the pattern anew on each call and tests the whole value against it.
 */
package zk;

import java.util.regex.Pattern;

/**
 * Matches a value a module reports (its SSID or socket setting) against a regular expression,
 * ignoring case. A null value or pattern never matches.
 */
public class SsidMatcher {
    public static boolean matches(String value, String pattern) {
        if (value == null || pattern == null) {
            return false;
        }
        // matches() needs the whole value to fit, so pattern "ab" fails on "abc". A malformed
        // pattern throws PatternSyntaxException.
        return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(value).matches();
    }
}
