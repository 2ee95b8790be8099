/*
 * Re-exports R.string ids for confirmation, scene, OTA, upload and timeout messages. Each field is
 * set once from the generated R class when this class loads, so it always equals the id of the
 * same name. Renaming a string resource means changing the matching line here, or the class no
 * longer compiles.
 */
package com.welrerio.wifi;

/**
 * String resource ids, each named after its string.
 */
public abstract class Strings {
    public static final int cancel = R.string.cancel;
    public static final int confirm = R.string.confirm;
    public static final int confirm_apply_scene = R.string.confirm_apply_scene;
    public static final int confirm_save_scene = R.string.confirm_save_scene;
    public static final int connection_timeout_retry = R.string.connection_timeout_retry;
    public static final int home_sure = R.string.home_sure;
    public static final int loading = R.string.loading;
    public static final int no_scene_selected = R.string.no_scene_selected;
    public static final int ota_fail = R.string.ota_fail;
    public static final int ota_fail_mac = R.string.ota_fail_mac;
    public static final int ota_success = R.string.ota_success;
    /**
     * The three remote_*_unsupported ids cover apply, edit and save separately, so each action can
     * report its own message.
     */
    public static final int remote_apply_unsupported = R.string.remote_apply_unsupported;
    public static final int remote_edit_unsupported = R.string.remote_edit_unsupported;
    public static final int remote_save_unsupported = R.string.remote_save_unsupported;
    public static final int send_scene_failed = R.string.send_scene_failed;
    public static final int send_scene_success = R.string.send_scene_success;
    public static final int stop_upload = R.string.stop_upload;
    public static final int txt_powering = R.string.txt_powering;
    public static final int upload_failed_retry = R.string.upload_failed_retry;
}
