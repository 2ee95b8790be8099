/*
 * Builds its only view, a button, in code. Each tap asks the host tab activity for its local and
 * remote device lists and sends one RGB command to each, with the same colour.
 */
package fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welrerio.wifi.BaseFragment;
import com.welrerio.wifi.COMM.Protocol.RgbCommandBuilder;
import com.welrerio.wifi.R;

/**
 * Night tab: one button that turns the lights to a dim warm colour, sent to the tab's devices
 * through the host activity like the other colour tabs.
 */
public class NightFragment extends BaseFragment {
    static final int NIGHT_COLOR = Color.rgb(64, 24, 0);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button button = new Button(getContext());
        button.setText(R.string.tab_title_night);
        // The device lists are read at tap time, so devices added after the view was created are
        // included.
        button.setOnClickListener(v -> getTabActivity().sendCommand(new RgbCommandBuilder(getTabActivity().getLocalDeviceInfos(), NIGHT_COLOR),
                new RgbCommandBuilder(getTabActivity().getRemoteDeviceInfos(), NIGHT_COLOR), false));
        return button;
    }
}
