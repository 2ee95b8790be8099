package app.util;

/** The name some callers use for ColorUtils; all members are ColorUtils'. */
public class ColorMath extends ColorUtils {
}
