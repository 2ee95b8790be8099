/*
 * Fills FragmentNewCamera's bound view fields from the inflated layout, and routes clicks on the
 * confirm button to onViewClicked. unbind undoes this by clearing the fields and the listener.
 */
package com.welrerio.wifi.activity.NewCamera;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerio.blev2.R;

public class FragmentNewCamera_ViewBinding implements Unbinder {
  private FragmentNewCamera target;

  /**
   * Kept so that unbind can remove the click listener after the fragment's setupOk field has been
   * cleared.
   */
  private View setupOkView;

  public FragmentNewCamera_ViewBinding(final FragmentNewCamera target, View source) {
    this.target = target;

    // Throws if the id is missing from the layout or the view has a different type, so the layout
    // must contain every bound view.
    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", LinearLayout.class);
    target.waveGroup = Utils.findRequiredViewAsType(source, R.id.wave_group, "field 'waveGroup'", RadioGroup.class);
    target.locationGroup = Utils.findRequiredViewAsType(source, R.id.location_group, "field 'locationGroup'", RadioGroup.class);
    target.location1 = Utils.findRequiredViewAsType(source, R.id.location1, "field 'location1'", RadioButton.class);
    target.location2 = Utils.findRequiredViewAsType(source, R.id.location2, "field 'location2'", RadioButton.class);
    target.location3 = Utils.findRequiredViewAsType(source, R.id.location3, "field 'location3'", RadioButton.class);
    target.wave2 = Utils.findRequiredViewAsType(source, R.id.wave2, "field 'wave2'", RadioButton.class);
    View view;
    // Looked up once and used both for the field and as the click target.
    view = Utils.findRequiredView(source, R.id.setup_ok, "field 'setupOk' and method 'onViewClicked'");
    target.setupOk = Utils.castView(view, R.id.setup_ok, "field 'setupOk'", Button.class);
    setupOkView = view;
    // ButterKnife's debouncing listener filters out rapid repeat clicks, so a double tap does not
    // run onViewClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.wave1 = Utils.findRequiredViewAsType(source, R.id.wave1, "field 'wave1'", RadioButton.class);
    target.wave3 = Utils.findRequiredViewAsType(source, R.id.wave3, "field 'wave3'", RadioButton.class);
    target.wave4 = Utils.findRequiredViewAsType(source, R.id.wave4, "field 'wave4'", RadioButton.class);
    target.tvDeviceName = Utils.findRequiredViewAsType(source, R.id.tv_deviceName, "field 'tvDeviceName'", TextView.class);
  }

  @Override
  public void unbind() {
    FragmentNewCamera target = this.target;
    // A second call throws, so onDestroyView must unbind exactly once for each bind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // From here on the fragment's fields are null, which its timer callbacks check for before
    // touching views.
    target.root = null;
    target.waveGroup = null;
    target.locationGroup = null;
    target.location1 = null;
    target.location2 = null;
    target.location3 = null;
    target.wave2 = null;
    target.setupOk = null;
    target.wave1 = null;
    target.wave3 = null;
    target.wave4 = null;
    target.tvDeviceName = null;

    // Removes the listener, which still holds a reference to the fragment.
    setupOkView.setOnClickListener(null);
    setupOkView = null;
  }
}
