package app.user;

/** The name some callers use for Logger2; all members are Logger2's. */
public class AppLog extends Logger2 {
}
