package app.util;

/** The name some callers use for MathUtil; all members are MathUtil's. */
public class RangeMath extends MathUtil {
}
