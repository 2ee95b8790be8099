/*
 * Base for fragments that caches its host as an ActivityBase when created. It also keeps a created
 * flag and the last visibility hint in fields that subclasses can read.
 */
package com.welrerio.wifi;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    protected ActivityBase activity = null;
    protected boolean created = false;
    protected boolean userVisible = false;
    BaseFragment self = this;

    /**
     * Returns null while the fragment is detached, and throws ClassCastException if the host is
     * not an ActivityTabBase.
     */
    public ActivityTabBase getTabActivity() {
        return (ActivityTabBase) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is attached by onCreate, so this is non-null here. A host that is not an
        // ActivityBase throws ClassCastException.
        this.activity = (ActivityBase) getActivity();
        this.created = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        this.userVisible = visible;
        super.setUserVisibleHint(visible);
    }
}
