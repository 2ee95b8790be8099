/*
 * Republishes five string ids from R.string as constants: two diagnosis texts, the two dialog
 * button labels and a tip about sending logs.
 */
package com.welrerio.wifi;

/**
 * String resource ids, each named after its string.
 */
public abstract class Extras {
    public static final int diagnose_exit_tip = R.string.diagnose_exit_tip;
    public static final int diagnose_finished = R.string.diagnose_finished;
    public static final int dialog_cancel = R.string.dialog_cancel;
    public static final int dialog_confirm = R.string.dialog_confirm;
    public static final int send_log_tip = R.string.send_log_tip;
}
