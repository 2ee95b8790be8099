package utils;

import java.util.Locale;

/** The phone's locale as the cloud and the diagnosis screens use it. */
public class LocaleUtils {

    /** The country code, e.g. "US" or "CN". */
    public static String current() {
        return Locale.getDefault().getCountry();
    }

    /** "CN" for Chinese, "EN" for every other language. */
    public static String getLanguage() {
        return "zh".equals(Locale.getDefault().getLanguage()) ? "CN" : "EN";
    }
}
