/*
 * Builds the timer tab as a single Button with no layout, labelled with the tab title. Tapping it
 * calls openTimerList on the hosting tab activity.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Timer tab: opens the device's timer list, as the tab activity's timer menu does.
 */
public class TimerFragment extends BaseFragment {

    public static TimerFragment newInstance() {
        return new TimerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button button = new Button(getContext());
        button.setText(R.string.tab_title_timer);
        // getTabActivity is called when the button is tapped, not when the view is created, so the
        // fragment must still be attached at tap time.
        button.setOnClickListener(v -> getTabActivity().openTimerList());
        return button;
    }
}
