package util;

/** The name some callers use for HexUtils; all members are HexUtils'. */
public class HexUtil extends HexUtils {
}
