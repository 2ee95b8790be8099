package utils;

/** The name some callers use for BitmapUtils; all members are BitmapUtils'. */
public class BitmapLoader extends BitmapUtils {
}
