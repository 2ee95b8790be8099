package tools;

import java.util.Locale;

/**
 * The phone's region, which picks the cloud server when no login has stored one.
 */
public final class Region {
    private Region() {
    }

    /**
     * The country code of the default locale, e.g. "CN" or "US".
     */
    public static String getCode() {
        return Locale.getDefault().getCountry();
    }
}
