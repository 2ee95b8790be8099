package app.user;

/** The name some callers use for DurationFormatter's checks; all members are DurationFormatter's. */
public class ApModeChecker extends DurationFormatter {
}
