package util;

/** The name some callers use for TimeFormatter; all members are TimeFormatter's. */
public class TimeFormatUtils extends TimeFormatter {
}
