/*
 * Binds the router-connection screen's views from an inflated layout onto the fields of
 * ActivitySettingConnectRouterForBle and forwards clicks on the local-connect button to its
 * onViewClicked. The constructor does all lookups at once, so each field is set before the
 * activity uses it. unbind() reverses this by clearing the activity's fields and detaching the
 * click listener, and may run only once per instance.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerio.blev2.R;

/**
 * The activity holds this instance as an Unbinder and calls unbind() when its views go away.
 */
public class ActivitySettingConnectRouterForBle_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and nulled by unbind(); a null here marks the bindings as cleared.
     */
    private ActivitySettingConnectRouterForBle target;

    /**
     * Kept apart from target.btnLocalConnect so unbind() can still reach the button after the
     * activity's field is nulled.
     */
    private View btnLocalConnectView;

    /**
     * Each required lookup fails with an exception naming the field if the layout lacks that id,
     * so a layout change surfaces here rather than as a later null.
     */
    public ActivitySettingConnectRouterForBle_ViewBinding(final ActivitySettingConnectRouterForBle target, View source) {
        this.target = target;

        View view;
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.listView = Utils.findRequiredViewAsType(source, R.id.a_setup_connect_listView, "field 'listView'", ExpandableListView.class);
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.a_setup_connect_router_SwipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
        // One view serves both as the field and as the click source, so it is looked up once and
        // then cast.
        view = Utils.findRequiredView(source, R.id.btn_local_connect, "field 'btnLocalConnect' and method 'onViewClicked'");
        target.btnLocalConnect = Utils.castView(view, R.id.btn_local_connect, "field 'btnLocalConnect'", TextView.class);
        btnLocalConnectView = view;
        // The debouncing listener drops clicks that follow too closely, so a quick double tap
        // starts onViewClicked only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked();
            }
        });
        target.tvLocalConnect = Utils.findRequiredViewAsType(source, R.id.tv_local_connect, "field 'tvLocalConnect'", TextView.class);
    }

    @Override
    public void unbind() {
        ActivitySettingConnectRouterForBle target = this.target;
        // A second call throws instead of silently passing, which exposes code that unbinds twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.listView = null;
        target.swipeRefreshLayout = null;
        target.btnLocalConnect = null;
        target.tvLocalConnect = null;

        btnLocalConnectView.setOnClickListener(null);
        btnLocalConnectView = null;
    }
}
