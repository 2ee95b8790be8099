/*
 * Activity lifecycle callbacks that, on ActivityTabBase screens, warn the user while BleDataSource
 * reports a background connection. A delegate is created per activity on its first start and hooks
 * the toolbar menu and the tab layout. The tab listener is removed when the activity stops or is
 * destroyed, and the map entry is dropped on destroy.
 */
package com.welrerio.wifi.flutter.plugin.ble_app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.welrerio.wifi.ActivityTabBase;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.flutter.bean.ble.BleDataSource;
import com.welrerio.wifi.ResourceIds;

import java.util.HashMap;
import java.util.Map;

public class AutoConnectingChecker implements Application.ActivityLifecycleCallbacks {

    /**
     * One delegate per activity; entries are removed in onActivityDestroyed so finished activities
     * are not kept.
     */
    Map<Activity, HookActivityTabBaseDelegate> activityTabBaseDelegates = new HashMap<>();

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if (activity instanceof ActivityTabBase) {
            HookActivityTabBaseDelegate delegate = activityTabBaseDelegates.get(activity);
            if (delegate == null) {
                delegate = new HookActivityTabBaseDelegate();
                activityTabBaseDelegates.put(activity, delegate);
            }
            // Runs on every start. The delegate reuses its tab listener, so a stop–start cycle
            // removes and re-adds the same instance.
            delegate.startHook(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Activities that are not ActivityTabBase have no entry and are skipped.
        HookActivityTabBaseDelegate delegate = activityTabBaseDelegates.get(activity);
        if (delegate != null) {
            delegate.stopHook(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        HookActivityTabBaseDelegate delegate = activityTabBaseDelegates.get(activity);
        if (delegate != null) {
            delegate.stopHook(activity);
        }
        activityTabBaseDelegates.remove(activity);
    }


    static class HookActivityTabBaseDelegate {

        TabLayout.OnTabSelectedListener tabSelectedListener;

        public void startHook(Activity activity) {
            Toolbar toolbar = activity.findViewById(ResIds.toolbar);
            if (toolbar != null) {
                // Replaces the toolbar's menu listener. Home always goes to onOptionsItemSelected,
                // and other items are blocked with a toast while background connecting. Returning
                // true marks every click as handled.
                toolbar.setOnMenuItemClickListener(menuItem -> {
                    boolean isBackgroundConnecting = BleDataSource.getInstance().isBackgroundConnecting();
                    if (menuItem.getItemId() == android.R.id.home) {
                        activity.onOptionsItemSelected(menuItem);
                    } else if (isBackgroundConnecting) {
                        Toast.makeText(activity, ResourceIds.backgroundConnectingTip, Toast.LENGTH_SHORT).show();
                    } else {
                        activity.onOptionsItemSelected(menuItem);
                    }
                    return true;
                });
            }
            // Created once per delegate and captures the activity from the first startHook; since
            // delegates are per activity, that is the same activity.
            if (tabSelectedListener == null) {
                tabSelectedListener = new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // The tab still switches; the listener only shows the tip.
                        if (BleDataSource.getInstance().isBackgroundConnecting()) {
                            Toast.makeText(activity, ResourceIds.backgroundConnectingTip, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                };
            }
            ((TabLayout) activity.findViewById(ResIds.tabLayout)).addOnTabSelectedListener(tabSelectedListener);
        }

        /**
         * Only the tab listener is removed; the toolbar menu listener set in startHook stays in
         * place.
         */
        public void stopHook(Activity activity) {
            TabLayout tl = activity.findViewById(ResIds.tabLayout);
            if (tl != null && tabSelectedListener != null) {
                tl.removeOnTabSelectedListener(tabSelectedListener);
            }
        }

    }

}
