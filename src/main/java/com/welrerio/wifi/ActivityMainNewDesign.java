/*
 * Abstract base for main screens that navigate with a bottom TabLayout. After ActivityMain's
 * onCreate, it searches the whole window for a TabLayout tagged new_design_bottom_tab, registers
 * itself as that layout's tab listener, and, unless allowsDrawerNavigation returns true, removes
 * the toolbar's navigation icon and locks the drawer closed. The three tab callbacks are empty, so
 * subclasses override the ones they react to.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.tabs.TabLayout;

public abstract class ActivityMainNewDesign extends ActivityMain implements TabLayout.OnTabSelectedListener {
    protected TabLayout tabLayout;

    /**
     * Traverses the view hierarchy to find the bottom navigation TabLayout.
     */
    private TabLayout findBottomTabLayout(View view) {
        // Depth-first in child order; the first tagged TabLayout found is returned. equals is
        // called on the literal, so a view with a null tag simply does not match.
        if (view instanceof TabLayout && "new_design_bottom_tab".equals(view.getTag())) {
            return (TabLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TabLayout result = findBottomTabLayout(group.getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    private void setupBottomTabs() {
        tabLayout.addOnTabSelectedListener(this);

        // Both the toolbar's navigation handler and its icon are cleared, and the drawer is locked
        // as well, so it cannot be opened by a swipe either.
        if (!allowsDrawerNavigation()) {
            // Disable drawer/hamburger icon — only bottom tabs navigate
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setNavigationOnClickListener(null);
            toolbar.setNavigationIcon(null);
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Override in subclass to allow drawer navigation.
     * Default: false (drawer is locked closed, only bottom tabs navigate).
     */
    protected boolean allowsDrawerNavigation() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so it sees whatever content that call set. With no tagged
        // TabLayout the field stays null and the toolbar and drawer keep their defaults.
        tabLayout = findBottomTabLayout(getWindow().getDecorView());
        if (tabLayout != null) {
            setupBottomTabs();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}

    @Override
    public void onTabSelected(TabLayout.Tab tab) {}

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}
}
