/*
 * Inflates a static layout that fills the shared fragment container while the camera tab is hidden
 * or before the permission check replaces it.
 */
package app.device.placement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrerio.wifi.R;
import com.welrerio.wifi.BaseFragment;

public class CameraPlaceholderFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.camera_placeholder_fragment, container, false);
    }
}
