/*
 * Lets the user place an icon for each device on a room layout, choose each device's height and a
 * wave level, then hands the placements to the camera preview. Each DragView maps to a
 * DeviceLocation. Its position is stored as a fraction of the container's free space and saved in
 * AppSettings under the device MAC. Tapping an icon highlights it and signals the matching device
 * so it can be found. Dragging saves the position and opens the height choice, which a timer hides
 * again. Confirm copies the locations into the activity-scoped CameraViewModel and shows
 * CameraPreviewFragment.
 */
package app.device.placement;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.Protocol.PowerItems;
import com.welrerio.wifi.BaseFragment;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.R;
import com.welrerio.wifi.activity.NewCamera.Model.DeviceLocation;
import com.welrerio.wifi.activity.NewCamera.Model.WaveTypeEnum;
import com.welrerio.wifi.activity.NewCamera.View.DragView;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.StringIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import app.user.AppSettings;

import app.camera.CameraViewModel;

public class DeviceLocationFragment extends BaseFragment {
    /**
     * Maps each created DragView to its DeviceLocation. The handlers return early for views not in
     * the map.
     */
    private HashMap viewLocations = new HashMap();
    /**
     * Icon size is 60 passed through App.scaleByDensity, used for both width and height when icons
     * are added to the container.
     */
    static final int dragViewWidth = (int) App.scaleByDensity(60.0f);
    static final int dragViewHeight = (int) App.scaleByDensity(60.0f);
    LinearLayout locationContainer;
    Button confirmButton;
    RadioGroup locationGroup;
    RadioButton groundButton, alignTvButton, ceilingButton;
    TextView hintText;
    RadioGroup waveGroup;
    RadioButton lowWaveButton, midWaveButton, highWaveButton, higherWaveButton;
    /**
     * Holds the pending auto-hide. scheduleHintHide cancels any earlier timer and task first, so
     * at most one is pending.
     */
    private Timer hideTimer;
    private TimerTask hideTask;
    /**
     * Location of the last dragged icon, set in onViewDragged. The height buttons update and save
     * it.
     */
    private DeviceLocation selectedLocation;
    private CameraViewModel viewModel;

    /**
     * The selected image marks the icon that was tapped last.
     */
    private void setViewHighlighted(DragView view, boolean highlight){
        if (highlight){
            view.setImageResource(ResourceIds.picture_div_selected);
        }else {
            view.setImageResource(ResourceIds.common_div_bg);
        }
    }
    /**
     * Restarts a 2500 ms countdown, after which the height choice and hint hide and confirm shows
     * again. Each call cancels the earlier timer first, so repeated clicks keep the panel open.
     * The task runs on the Timer's own thread, which is why the view changes are posted to the UI
     * thread.
     */
    private void scheduleHintHide(){
        if (hideTimer != null){
            hideTimer.cancel();
            hideTimer = null;
        }
        if (hideTask != null){
            hideTask.cancel();
            hideTask = null;
        }
        hideTask = new TimerTask() {
            @Override
            public void run() {
                DeviceLocationFragment target = DeviceLocationFragment.this;
                if(target.locationGroup != null){
                    target.locationGroup.post(()->{
                        target.locationGroup.setVisibility(View.INVISIBLE);
                        target.hintText.setVisibility(View.INVISIBLE);
                    });
                    target.confirmButton.post(()->{target.confirmButton.setVisibility(View.VISIBLE);});
                }
            }
        };
        hideTimer = new Timer();
        hideTimer.schedule(hideTask, 2500);
    }
    /**
     * Loads the saved location by MAC. When none exists, it starts a new one named by the MAC with
     * the aligned-with-TV height. applyLocation fills in its position later.
     */
    private void addDeviceLocation(BaseDeviceInfo device){
        DeviceLocation location = AppSettings.getInstance().getObject(DeviceLocation.class, device.getMacAddress());
        if (location == null){
            location = new DeviceLocation();
            location.setName(device.getMacAddress());
            location.setHighType(DeviceLocation.HighTypeEnum.High_AlignTV);
        }
        DragView view = createDragView(device);
        viewLocations.put(view, location);
    }
    /**
     * Adds a new unhighlighted icon to the container and wires it. Its first-draw callback runs
     * applyLocation, which reads the container and icon sizes. A tap goes to onViewClicked, and
     * the callback with coordinates goes to onViewDragged. One Vibrator is fetched for each icon
     * and reused by its tap handler.
     */
    private DragView createDragView(BaseDeviceInfo device){
        DragView view = new DragView(requireContext());
        setViewHighlighted(view, false);
        view.setOnFirstDraw((v)->{
            applyLocation(v);
        });
        locationContainer.addView(view, dragViewWidth, dragViewHeight);
        view.setParent(locationContainer);
        Vibrator vibrator = (Vibrator) DeviceLocationFragment.this.requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        view.setOnViewClickListener((v)->{
            onViewClicked(vibrator, v);
        });
        view.setOnClickedListener((v, x, y)->{
            onViewDragged(device, v, x, y);
        });
        return view;
    }
    /**
     * Creates one icon per device from the tab activity, then wires the wave, height and confirm
     * buttons. Each wave button sets the view model's wave type and saves its int under
     * "WAVE_SIGNAL".
     */
    private void setupControls(){
        ArrayList<BaseDeviceInfo> listDeviceInfo = getTabActivity().getDeviceInfos();
        for (BaseDeviceInfo info : listDeviceInfo){
            addDeviceLocation(info);
        }
        lowWaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.waveType.setValue(WaveTypeEnum.Wave_Low);
                AppSettings.getInstance().putInt("WAVE_SIGNAL", viewModel.waveType.getValue().getValue());
            }
        });
        midWaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.waveType.setValue(WaveTypeEnum.Wave_Mid);
                AppSettings.getInstance().putInt("WAVE_SIGNAL", viewModel.waveType.getValue().getValue());
            }
        });
        highWaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.waveType.setValue(WaveTypeEnum.Wave_high);
                AppSettings.getInstance().putInt("WAVE_SIGNAL", viewModel.waveType.getValue().getValue());
            }
        });
        higherWaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.waveType.setValue(WaveTypeEnum.Wave_higher);
                AppSettings.getInstance().putInt("WAVE_SIGNAL", viewModel.waveType.getValue().getValue());
            }
        });
        // Restores the checked wave button from the saved value, defaulting to Wave_Mid's value
        // when nothing is stored.
        WaveTypeEnum wave = WaveTypeEnum.fromValue(AppSettings.getInstance().getInt("WAVE_SIGNAL", WaveTypeEnum.Wave_Mid.getValue()));
        switch (wave){
            case Wave_higher: higherWaveButton.setChecked(true); break;
            case Wave_high: highWaveButton.setChecked(true); break;
            case Wave_Mid: midWaveButton.setChecked(true); break;
            case Wave_Low : lowWaveButton.setChecked(true); break;
        }
        // Height buttons write to the dragged location, save it under its MAC-based name and
        // restart the auto-hide countdown.
        groundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedLocation.setHighType(DeviceLocation.HighTypeEnum.High_Ground);
                AppSettings.getInstance().putObject(selectedLocation, selectedLocation.getName());
                scheduleHintHide();
            }
        });
        alignTvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedLocation.setHighType(DeviceLocation.HighTypeEnum.High_AlignTV);
                AppSettings.getInstance().putObject(selectedLocation, selectedLocation.getName());
                scheduleHintHide();
            }
        });
        ceilingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedLocation.setHighType(DeviceLocation.HighTypeEnum.High_Ceiling);
                AppSettings.getInstance().putObject(selectedLocation, selectedLocation.getName());
                scheduleHintHide();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLocations();
            }
        });
    }
    /**
     * A stored position is a fraction of the free travel, which is the container size minus the
     * icon size. With a 1000 px container and a 160 px icon, totalDistX is 840, and positionX 0.5
     * gives x = 420. A negative positionX counts as unset.
     */
    private void applyLocation(DragView view){
        DeviceLocation location = (DeviceLocation) viewLocations.get(view);
        if (location == null) return;
        int totalDistX = locationContainer.getWidth() - view.getWidth();
        int totalDistY = locationContainer.getHeight() - view.getHeight();
        int x, y;
        if (location.getPositionX() >= 0){
            x = Math.round(totalDistX * location.getPositionX());
            y = Math.round(totalDistY * location.getPositionY());
        }else{
            x = (int) (totalDistX * Math.random() + 0);
            y = (int) (totalDistY * Math.random() + 0);
            // No stored position yet: place the view randomly and save that position
            location.setPositionX(x*1.0f / totalDistX * 1.0f);
            location.setPositionY(y*1.0f / totalDistY * 1.0f);
            AppSettings.getInstance().putObject(location, location.getName());
        }
        // offsetLeftAndRight and offsetTopAndBottom move by a delta, so the target is turned into
        // a shift from the current left and top.
        int dx = x - view.getLeft();
        int dy = y - view.getTop();
        view.offsetLeftAndRight(dx);
        view.offsetTopAndBottom(dy);
    }
    /**
     * Signals the physical device named by the location's MAC and vibrates for 50 ms. It then
     * leaves only the tapped icon highlighted.
     */
    private void onViewClicked(Vibrator vibrator, DragView view){
        DeviceLocation location = (DeviceLocation) viewLocations.get(view);
        if (location == null) return;
        sendLocationToDevice(location.getName());
        vibrator.vibrate(50);
        Set<DragView> viewSet = viewLocations.keySet();
        for (DragView v: viewSet){
            if (v != view){
                setViewHighlighted(v, false);
            }else{
                setViewHighlighted(v, true);
            }
        }
    }
    /**
     * Converts the icon's current left and top back to fractions and saves them; for example, left
     * 210 over totalDistX 840 gives 0.25. The location becomes the selection, and the height panel
     * and hint appear with the device name in place of "{deviceName}". Confirm stays hidden until
     * the timer fires. The radio button for the stored height is checked, and any other height
     * shows as aligned with TV.
     */
    private void onViewDragged(BaseDeviceInfo device, DragView view, int x, int y){
        DeviceLocation location = (DeviceLocation) viewLocations.get(view);
        if (location == null) return;
        int totalDistX = locationContainer.getWidth() - view.getWidth();
        int totalDistY = locationContainer.getHeight() - view.getHeight();
        location.setPositionX(view.getLeft() * 1.0f / totalDistX *1.0f);
        location.setPositionY(view.getTop() * 1.0f / totalDistY * 1.0f);
        AppSettings.getInstance().putObject(location, location.getName());
        selectedLocation = location;
        locationGroup.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.VISIBLE);
        String hintTemplate = getString(StringIds.device_location_hint);
        hintText.setText(hintTemplate.replace("{deviceName}", device.getName()));
        confirmButton.setVisibility(View.INVISIBLE);
        scheduleHintHide();
        switch (location.getHighType()){
            case High_Ground: groundButton.setChecked(true); break;
            case High_Ceiling: ceilingButton.setChecked(true); break;
            default: alignTvButton.setChecked(true); break;
        }
    }
    /**
     * Sends the bytes of the first command item of the given PowerItems.
     */
    private static void sendCommand(BaseDeviceInfo device, PowerItems cmd){
        ConnectionManager.getCurrent().sendDataByDevice(device, cmd._deviceCommandItems.get(0).data);
    }
    /**
     * The location name is the device MAC, so it is used to find the device, and unknown MACs are
     * ignored. Mesh mode sends one curve command instead of the power cycle.
     */
    private void sendLocationToDevice(String macAddress){
        BaseDeviceInfo device = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(macAddress);
        if (device == null) return;
        if (getTabActivity().isMeshMode()){
            ConnectionManager.getCurrent().sendDataByDevice(device, ProtocolCommands.buildCurveCommand(0.0f, 0.0f,0.5f, 1));
        }else{
            // Turn the device off, then back on after 250 ms
            CommandPackage pf = new PowerItems(device, false);
            PowerItems pt = new PowerItems(device, true);
            ConnectionManager.getCurrent().sendDataByDevice(device, pf._deviceCommandItems.get(0).data);
            App.getMainHandler().postDelayed(()->{
                sendCommand(device, pt);
            }, 250);
        }
    }
    /**
     * Only inflates the layout and binds the views. The listeners are wired later through
     * setupControls in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.frag_device_location, container, false);
        locationContainer = root.findViewById(ViewIds.location_container);
        waveGroup = root.findViewById(ViewIds.wave_group);
        locationGroup = root.findViewById(ViewIds.location_group);
        groundButton = root.findViewById(ViewIds.ground_button);
        alignTvButton = root.findViewById(ViewIds.align_tv_button);
        ceilingButton = root.findViewById(ViewIds.ceiling_button);
        midWaveButton = root.findViewById(ViewIds.mid_wave_button);
        confirmButton = root.findViewById(ViewIds.confirm_button);
        lowWaveButton = root.findViewById(ViewIds.low_wave_button);
        highWaveButton = root.findViewById(ViewIds.high_wave_button);
        higherWaveButton = root.findViewById(ViewIds.higher_wave_button);
        hintText = root.findViewById(ViewIds.hint_text);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The view model is scoped to the activity, so other fragments of the same activity get the
     * same instance. If locations were already saved, it goes straight to the preview. The commit
     * is applied later, so setupControls still wires this view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        viewModel.setMeshMode(getTabActivity().isMeshMode());
        if (viewModel.locationsSaved) {
            FragmentManager fm = requireActivity().getSupportFragmentManager();
            fm.beginTransaction().replace(R.id.SDfragment, new CameraPreviewFragment()).commit();
        }
        setupControls();
    }

    /**
     * Copies the map's locations into a new list in HashMap iteration order and gives it to the
     * view model. It marks them saved so that a later return here skips straight to the preview,
     * then puts CameraPreviewFragment in the R.id.SDfragment container.
     */
    public void saveLocations() {
        viewModel.deviceLocations.setValue(new LinkedList<>(viewLocations.values()));
        viewModel.locationsSaved = true;
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.SDfragment, new CameraPreviewFragment()).commit();
    }
}
