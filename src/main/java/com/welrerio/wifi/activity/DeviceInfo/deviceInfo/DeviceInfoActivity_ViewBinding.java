/*
 * Binds DeviceInfoActivity's labels, icons, divider views and rows from the layout and attaches
 * debounced click handlers that forward each tap to a matching activity method such as remote or
 * update. The base binding runs first for the shared parts of the screen, then this class does its
 * own lookups. Several rows are both stored on the activity and used as click targets, so a single
 * lookup serves both roles. unbind releases this class's references first and then hands off to
 * the base unbind, and it throws on a repeated call.
 */
package com.welrerio.wifi.activity.DeviceInfo.deviceInfo;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerio.blev2.R;
import com.welrerio.wifi.activity.BaseActivity_ViewBinding;

public class DeviceInfoActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * This private reference is separate from whatever the base binding keeps, so the
   * repeated-unbind check below depends on this field alone.
   */
  private DeviceInfoActivity target;

  /**
   * This and the following view fields exist so unbind can detach the listener set on each
   * clickable view, whether or not the activity also stores that view.
   */
  private View remoteView;

  private View accessView;

  private View remoteFaqView;

  private View localFaqView;

  private View localView;

  private View remoteControlView;

  private View shareView;

  private View strengthView;

  private View renameView;

  private View updateView;

  public DeviceInfoActivity_ViewBinding(final DeviceInfoActivity target, View source) {
    // The base constructor runs first, so shared fields are bound before the lookups specific to
    // this screen.
    super(target, source);

    this.target = target;

    // The tv_name field is filled from the tv_username id, so renaming either one means changing
    // this line too.
    target.tv_name = Utils.findRequiredViewAsType(source, R.id.tv_username, "field 'tv_name'", TextView.class);
    target.tv_ver = Utils.findRequiredViewAsType(source, R.id.tv_ver, "field 'tv_ver'", TextView.class);
    target.tv_mac = Utils.findRequiredViewAsType(source, R.id.tv_mac, "field 'tv_mac'", TextView.class);
    target.tv_ip = Utils.findRequiredViewAsType(source, R.id.tv_ip, "field 'tv_ip'", TextView.class);
    target.ll_ip = Utils.findRequiredViewAsType(source, R.id.ll_ip, "field 'll_ip'", LinearLayout.class);
    View view;
    // A view that is both a field and a click target is looked up once with a message naming both
    // uses, then castView checks its type, and a wrong type throws naming the field.
    view = Utils.findRequiredView(source, R.id.ll_remote, "field 'll_remote' and method 'remote'");
    target.ll_remote = Utils.castView(view, R.id.ll_remote, "field 'll_remote'", LinearLayout.class);
    remoteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.remote();
      }
    });
    target.tv_new = Utils.findRequiredViewAsType(source, R.id.tv_new, "field 'tv_new'", TextView.class);
    target.iv_update = Utils.findRequiredViewAsType(source, R.id.iv_update, "field 'iv_update'", ImageView.class);
    // The access row is a RelativeLayout, unlike the other clickable rows, so the layout must keep
    // that class for the cast to pass.
    view = Utils.findRequiredView(source, R.id.rl_access, "field 'rl_access' and method 'goToAccess'");
    target.rl_access = Utils.castView(view, R.id.rl_access, "field 'rl_access'", RelativeLayout.class);
    accessView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToAccess();
      }
    });
    target.tv_remote = Utils.findRequiredViewAsType(source, R.id.tv_remote, "field 'tv_remote'", TextView.class);
    target.tv_local = Utils.findRequiredViewAsType(source, R.id.tv_local, "field 'tv_local'", TextView.class);
    // The iv_remote icon is clickable on its own and calls remoteFaq, separately from the
    // ll_remote row's handler.
    view = Utils.findRequiredView(source, R.id.iv_remote, "field 'iv_remote' and method 'remoteFaq'");
    target.iv_remote = Utils.castView(view, R.id.iv_remote, "field 'iv_remote'", ImageView.class);
    remoteFaqView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.remoteFaq();
      }
    });
    // The iv_local icon calls localFaq, mirroring the remote icon above.
    view = Utils.findRequiredView(source, R.id.iv_local, "field 'iv_local' and method 'localFaq'");
    target.iv_local = Utils.castView(view, R.id.iv_local, "field 'iv_local'", ImageView.class);
    localFaqView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.localFaq();
      }
    });
    target.arrow_local = Utils.findRequiredViewAsType(source, R.id.arrow_local, "field 'arrow_local'", ImageView.class);
    target.arrow_remote = Utils.findRequiredViewAsType(source, R.id.arrow_remote, "field 'arrow_remote'", ImageView.class);
    target.tvBle = Utils.findRequiredViewAsType(source, R.id.tv_ble, "field 'tvBle'", TextView.class);
    target.ivBle = Utils.findRequiredViewAsType(source, R.id.iv_ble, "field 'ivBle'", ImageView.class);
    target.arrowBle = Utils.findRequiredViewAsType(source, R.id.arrow_ble, "field 'arrowBle'", ImageView.class);
    target.llBle = Utils.findRequiredViewAsType(source, R.id.ll_ble, "field 'llBle'", LinearLayout.class);
    // The local row is stored as llLocal and its taps call local, matching how the remote row is
    // handled.
    view = Utils.findRequiredView(source, R.id.ll_local, "field 'llLocal' and method 'local'");
    target.llLocal = Utils.castView(view, R.id.ll_local, "field 'llLocal'", LinearLayout.class);
    localView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.local();
      }
    });
    // These three divider views are bound as plain View, so any view class in the layout is
    // accepted for them.
    target.llRemoteLine = Utils.findRequiredView(source, R.id.ll_remote_line, "field 'llRemoteLine'");
    target.llLocalLine = Utils.findRequiredView(source, R.id.ll_local_line, "field 'llLocalLine'");
    target.llIpLine = Utils.findRequiredView(source, R.id.ll_ip_line, "field 'llIpLine'");
    // Tapping the remote control row calls goToRemoteControlSettings; the row is also kept as
    // llRemoteControl.
    view = Utils.findRequiredView(source, R.id.ll_remote_control, "field 'llRemoteControl' and method 'goToRemoteControlSettings'");
    target.llRemoteControl = Utils.castView(view, R.id.ll_remote_control, "field 'llRemoteControl'", LinearLayout.class);
    remoteControlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToRemoteControlSettings();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_share, "field 'llShare' and method 'goToShareDeviceactivity'");
    target.llShare = Utils.castView(view, R.id.ll_share, "field 'llShare'", LinearLayout.class);
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToShareDeviceactivity();
      }
    });
    target.tvStrength = Utils.findRequiredViewAsType(source, R.id.tv_strength, "field 'tvStrength'", TextView.class);
    // Tapping the strength row calls loadStrength, while the strength text, divider and icon are
    // bound only as fields with no handler.
    view = Utils.findRequiredView(source, R.id.ll_strength, "field 'llStrength' and method 'loadStrength'");
    target.llStrength = Utils.castView(view, R.id.ll_strength, "field 'llStrength'", LinearLayout.class);
    strengthView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loadStrength();
      }
    });
    target.strengthLine = Utils.findRequiredView(source, R.id.strength_line, "field 'strengthLine'");
    target.ivStrength = Utils.findRequiredViewAsType(source, R.id.iv_strength, "field 'ivStrength'", ImageView.class);
    // The rename and update rows get no activity field, so these bindings hold the only references
    // used later to clear their listeners.
    view = Utils.findRequiredView(source, R.id.ll_rename, "method 'rename'");
    renameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rename();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_update, "method 'update'");
    updateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.update();
      }
    });
  }

  @Override
  public void unbind() {
    DeviceInfoActivity target = this.target;
    // Clearing target right after the check makes a second call fail here, before any field is
    // touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields are cleared in the order they were bound, and nothing in unbind reads them, so
    // the order carries no meaning.
    target.tv_name = null;
    target.tv_ver = null;
    target.tv_mac = null;
    target.tv_ip = null;
    target.ll_ip = null;
    target.ll_remote = null;
    target.tv_new = null;
    target.iv_update = null;
    target.rl_access = null;
    target.tv_remote = null;
    target.tv_local = null;
    target.iv_remote = null;
    target.iv_local = null;
    target.arrow_local = null;
    target.arrow_remote = null;
    target.tvBle = null;
    target.ivBle = null;
    target.arrowBle = null;
    target.llBle = null;
    target.llLocal = null;
    target.llRemoteLine = null;
    target.llLocalLine = null;
    target.llIpLine = null;
    target.llRemoteControl = null;
    target.llShare = null;
    target.tvStrength = null;
    target.llStrength = null;
    target.strengthLine = null;
    target.ivStrength = null;

    // Each clickable view's listener is removed before its reference is dropped, and skipping one
    // would leave an anonymous listener holding the activity.
    remoteView.setOnClickListener(null);
    remoteView = null;
    accessView.setOnClickListener(null);
    accessView = null;
    remoteFaqView.setOnClickListener(null);
    remoteFaqView = null;
    localFaqView.setOnClickListener(null);
    localFaqView = null;
    localView.setOnClickListener(null);
    localView = null;
    remoteControlView.setOnClickListener(null);
    remoteControlView = null;
    shareView.setOnClickListener(null);
    shareView = null;
    strengthView.setOnClickListener(null);
    strengthView = null;
    renameView.setOnClickListener(null);
    renameView = null;
    updateView.setOnClickListener(null);
    updateView = null;

    // The base unbind runs last, after this class has released all of its own references,
    // reversing the constructor, which called the base first.
    super.unbind();
  }
}
