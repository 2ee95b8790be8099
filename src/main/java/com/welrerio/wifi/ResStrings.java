/*
 * Re-exports string resource ids from R.string for status texts, dialog buttons, signal queries
 * and a help link. The name cancel also appears in Strings with the same R.string.cancel value, so
 * both holders give an identical id.
 */
package com.welrerio.wifi;

/**
 * String resource ids, each named after its string.
 */
public abstract class ResStrings {
    public static final int cancel = R.string.cancel;
    public static final int local_offline_message = R.string.local_offline_message;
    public static final int offline = R.string.offline;
    public static final int ok = R.string.ok;
    public static final int online = R.string.online;
    public static final int share_remote_offline = R.string.share_remote_offline;
    public static final int signal_querying = R.string.signal_querying;
    public static final int signal_unknown = R.string.signal_unknown;
    public static final int view_faq = R.string.view_faq;
}
