/*
 * Lets the user place one draggable bulb view per device on a layout, set each device's mounting
 * height and a shared wave level, and confirm the setup. Each device's position is stored as
 * fractions of the free space and saved with its height in a DeviceLocation in AppPreferences,
 * keyed by MAC address. dragViewLocations links each DragView to that object. Bulbs are positioned
 * on first draw, and dragging one saves its fractions and opens the height panel, which a Timer
 * hides 2.5 s later. Tapping a bulb sends a command to the device, and confirming hands every
 * DeviceLocation to the activity-scoped view model and swaps in FragmentCameraRun.
 */
package com.welrerio.wifi.activity.NewCamera;

import android.app.Service;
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

import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.welrerio.blev2.R;
import com.welrerio.wifi.BaseFragment;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.PowerItems;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Common.App;
import app.user.AppPreferences;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.activity.NewCamera.Model.DeviceLocation;
import com.welrerio.wifi.activity.NewCamera.Model.WaveTypeEnum;
import com.welrerio.wifi.activity.NewCamera.View.DragView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.camera.CameraViewModel;

public class FragmentNewCamera  extends BaseFragment {

    /**
     * Set in onCreateView and released in onDestroyView; it clears every bound view field below.
     */
    private Unbinder unbinder;
    @BindView(R.id.root)
    LinearLayout root;
    @BindView(R.id.wave_group)
    RadioGroup waveGroup;
    @BindView(R.id.location_group)
    RadioGroup locationGroup;
    @BindView(R.id.tv_deviceName)
    TextView tvDeviceName;
    @BindView(R.id.location1)
    RadioButton location1;
    @BindView(R.id.location2)
    RadioButton location2;
    @BindView(R.id.location3)
    RadioButton location3;
    @BindView(R.id.wave2)
    RadioButton wave2;
    @BindView(R.id.setup_ok)
    Button setupOk;
    @BindView(R.id.wave1)
    RadioButton wave1;
    @BindView(R.id.wave3)
    RadioButton wave3;
    @BindView(R.id.wave4)
    RadioButton wave4;

    /**
     * Obtained from the activity, so FragmentCameraRun reads the same deviceLocations, waveType
     * and locationsSaved.
     */
    private CameraViewModel viewModel;
    /**
     * 记录每个view等高低
     * 灯泡的自定义控件
     */
    private HashMap<DragView, DeviceLocation> dragViewLocations = new HashMap<>();

    /**
     * 当前选择的位置视图
     */
    private DeviceLocation selectedLocation;
    /**
     * 定时器
     */
    private Timer locationTimer;
    /**
     * Replaced on every scheduleLocationPanelHide call, so only the latest hide request can fire.
     */
    private TimerTask locationTimerTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_camera, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any pending hide so it cannot run against a destroyed view.
        if (this.locationTimer != null) {
            locationTimer.cancel();
            this.locationTimer = null;
        }
        if (this.locationTimerTask != null) {
            this.locationTimerTask.cancel();
            this.locationTimerTask = null;
        }
        // After this the bound view fields are null; the timer task and its posted actions check
        // them before touching views.
        unbinder.unbind();
    }

    @OnClick(R.id.setup_ok)
    public void onViewClicked() {
        // A new list, but it holds the same DeviceLocation objects that the drag and height
        // handlers keep changing.
        viewModel.deviceLocations.setValue(new LinkedList<>(dragViewLocations.values()));
        // Makes onViewCreated jump straight to the run page when this fragment is shown again.
        viewModel.locationsSaved = true;
        requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl_show, new FragmentCameraRun()).commit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        // sendCameraCommand also asks the host activity for mesh mode, and it picks the command
        // format from that.
        viewModel.setMeshMode(getTabActivity().isMeshMode());

        // The replace is committed asynchronously, so this view still exists and the
        // initialisation below still runs.
        if (viewModel.locationsSaved) {
            //已经点了确定，跳第二页
            requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl_show, new FragmentCameraRun()).commit();
        }
        //初始化视图
        initWaveAndLocation();
    }

    /**
     * 状态控制和位置声明 在页面数据初始化完成之前 , 先在页面上放好对应的 灯泡的组件
     */
    private void initWaveAndLocation() {
        // Each device gets its own drag view, which is added to root.
        final List<BaseDeviceInfo> deviceInfos = getTabActivity().getDeviceInfos();
        //初始化灯泡的位置
        for (BaseDeviceInfo info : deviceInfos) {
            addDeviceView(info);
        }
        // The listener is attached before the saved wave is restored, so setChecked below fires
        // onWaveChanged. That pushes the value into the view model and writes it back to
        // preferences.
        waveGroup.setOnCheckedChangeListener((o, i) -> onWaveChanged(o, i));
        // Falls back to the mid wave value when nothing has been saved yet.
        WaveTypeEnum waveTypeEnum = WaveTypeEnum.fromValue(
                AppPreferences.getInstance().getValue("WAVE_SIGNAL", WaveTypeEnum.Wave_Mid.getValue()));
        //根据之前的保存信息 进行选择视图的控制
        switch (waveTypeEnum) {
            case Wave_Low:
                wave1.setChecked(true);

                break;
            case Wave_Mid:
                wave2.setChecked(true);
                break;
            case Wave_high:
                wave3.setChecked(true);
                break;
            case Wave_higher:
                wave4.setChecked(true);
                break;
        }
        // Attached after the wave setup; height choices only take effect once selectedLocation has
        // been set by a drag.
        locationGroup.setOnCheckedChangeListener((o, i) -> onLocationChanged(o, i));

    }

    /**
     * 位置声明监听事件
     */
    private void onLocationChanged(RadioGroup radioGroup, int checkedId) {
        // No bulb has been dragged yet, so there is nothing to attach the height to.
        if (this.selectedLocation == null) {
            return;
        }
        switch (checkedId) {
            case R.id.location1:
                this.selectedLocation.setHighType(DeviceLocation.HighTypeEnum.High_Ground);
                break;
            case R.id.location2:
                this.selectedLocation.setHighType(DeviceLocation.HighTypeEnum.High_AlignTV);
                break;
            case R.id.location3:
                this.selectedLocation.setHighType(DeviceLocation.HighTypeEnum.High_Ceiling);
                break;
            // Covers ids such as -1, which RadioGroup reports when the check is cleared.
            default:
                //未知选项不保存，只重新计时
                scheduleLocationPanelHide();
                return;
        }
        // 切换时保存位置信息
        AppPreferences.getInstance().setObject(selectedLocation, selectedLocation.getName());
        // 2.5 秒之后隐藏位置视图
        scheduleLocationPanelHide();
    }

    /**
     * 取消之前的定时任务，2.5 秒后隐藏位置选择并显示确定按钮
     */
    private void scheduleLocationPanelHide() {
        //取消之前的
        if (this.locationTimer != null) {
            locationTimer.cancel();
            this.locationTimer = null;
        }
        //取消之前的
        if (this.locationTimerTask != null) {
            this.locationTimerTask.cancel();
            this.locationTimerTask = null;
        }
        //记录本次的
        this.locationTimerTask = new TimerTask() {
            @Override
            public void run() {
                //必须在UI线程操作……
                final RadioGroup group = locationGroup;
                final Button ok = setupOk;
                if (group != null && ok != null) {
                    group.post(() -> hideLocationPanel());
                    ok.post(() -> showSetupOk());
                }
            }

            // Checks again because the view may be unbound between the post and its run.
            private void showSetupOk() {
                if (setupOk == null) {
                    return;
                }
                setupOk.setVisibility(View.VISIBLE);
            }

            private void hideLocationPanel() {
                if (locationGroup == null || tvDeviceName == null) {
                    return;
                }
                locationGroup.setVisibility(View.INVISIBLE);
                tvDeviceName.setVisibility(View.INVISIBLE);
            }
        };
        // A new Timer is needed because a cancelled Timer cannot schedule further tasks.
        this.locationTimer = new Timer();
        // 2.5 * 1000 = 2500 ms.
        this.locationTimer.schedule(this.locationTimerTask, (long) (2.5 * 1000));
    }


    /**
     * Pixel sizes computed once, when the class loads, from the App instance.
     */
    static final int dragViewWidth = App.getInstance().dpToPx(60.0F);
    static final int dragViewHeight = App.getInstance().dpToPx(60.0F);

    /**
     * 添加新的灯泡
     */
    private void addDeviceView(BaseDeviceInfo deviceInfo) {
        //应对有新设备加入/变化的情况 添加新的DeviceLocation
        DeviceLocation location = AppPreferences.getInstance().getObject(DeviceLocation.class, deviceInfo.getMacAddress());
        // A device seen for the first time gets the AlignTV height; its position is filled in by
        // positionDragView on first draw.
        if (location == null) {
            location = new DeviceLocation();
            location.setName(deviceInfo.getMacAddress());
            location.setHighType(DeviceLocation.HighTypeEnum.High_AlignTV);
        }
        //初始化拖拽视图
        DragView dragView = createDragView(deviceInfo);
        // The entry must exist before the first draw, because positionDragView looks it up.
        dragViewLocations.put(dragView, location);
        //记录dragView的位置 ，实际的位置是在第一次Layout 完成之后


    }


    /**
     * 设置初始位置
     */
    private void positionDragView(DragView dragView) {
        //获取相应视图对应的位置信息
        DeviceLocation deviceLocation = dragViewLocations.get(dragView);
        if (deviceLocation == null) {
            return;
        }
        //显示区域，即顶布局区域
        int parentWidth;
        //灯泡 子View
        int childWidth;
        //子View在顶布局中可移动的宽度
        float widthRatio;
        //偏移距离
        int leftOffset;

        int parentHeight;
        int childHeight;
        float heightRatio;
        int topOffset;

        parentWidth = root.getWidth();
        //子View宽度
        childWidth = dragView.getWidth();
        // Despite its name this is a distance in px: the range the left edge can move, for example
        // 1080 - 180 = 900.
        widthRatio = (parentWidth - childWidth) * 1.0f;

        parentHeight = root.getHeight();
        childHeight = dragView.getHeight();
        heightRatio = (parentHeight - childHeight) * 1.0f;

        if (deviceLocation.getPositionX() >= 0) {
            //即 leftRatio * widthRatio = leftOffset
            leftOffset = Math.round(deviceLocation.getPositionX() * widthRatio);
            topOffset = Math.round(deviceLocation.getPositionY() * heightRatio);
        } else {
            //第一次放置的随机设置
            leftOffset = (int) (Math.random() * (0 + (widthRatio - 0)) + 0);
            topOffset = (int) (Math.random() * (0 + (heightRatio - 0)) + 0);
            //缓存上去 .
            deviceLocation.setPositionX(leftOffset * 1.0f / widthRatio * 1.0f);
            deviceLocation.setPositionY(topOffset * 1.0f / heightRatio * 1.0f);
            AppPreferences.getInstance().setObject(deviceLocation, deviceLocation.getName());
        }
        //移动到目标位置
        int toLeft = leftOffset - dragView.getLeft();
        int toTop = topOffset - dragView.getTop();
        dragView.offsetLeftAndRight(
                toLeft
        );
        dragView.offsetTopAndBottom(
                toTop
        );
    }

    /**
     * 创建新的灯泡
     */
    private DragView createDragView(BaseDeviceInfo deviceInfo) {
        DragView dragView = new DragView(requireContext());
        //初始是设置非选中状态
        setDragViewChecked(dragView, false);
        // Positioning waits for the first draw because the width and height are still zero before
        // layout.
        dragView.setOnFirstDraw(v -> positionDragView(v));
        //将灯泡安装在了 顶布局上面
        root.addView(dragView, dragViewWidth, dragViewHeight);
        dragView.setParent(root);
        // Fetched once per bulb and captured by its click lambda.
        Vibrator vibrator = (Vibrator) requireActivity().getSystemService(Service.VIBRATOR_SERVICE);
        dragView.setOnViewClickListener(v -> onDragViewClicked(vibrator, v));
        // This callback feeds onDragViewMoved; the l and t arguments are unused there, because the
        // view's own getLeft and getTop are read instead.
        dragView.setOnClickedListener((v, l, t) -> onDragViewMoved(deviceInfo, v, l, t));
        return dragView;
    }

    /**
     * 点击的时候，打开位置信息声明的布局，并在切换控制信息。
     */
    private void onDragViewMoved(BaseDeviceInfo deviceInfo, DragView dragView, int left, int top) {
        DeviceLocation deviceLocation = dragViewLocations.get(dragView);
        if (deviceLocation == null) {
            return;
        }
        int parentWidth;
        int childWidth;
        float widthRatio;

        int parentHeight;
        int childHeight;
        float heightRatio;

        parentWidth = root.getWidth();
        childWidth = dragView.getWidth();
        widthRatio = (parentWidth - childWidth) * 1.0f;

        parentHeight = root.getHeight();
        childHeight = dragView.getHeight();
        heightRatio = (parentHeight - childHeight) * 1.0f;

        // The inverse of positionDragView: a left edge of 450 in a 900 px range is stored as 0.5.
        deviceLocation.setPositionX(dragView.getLeft() * 1.0f / widthRatio * 1.0f);
        deviceLocation.setPositionY(dragView.getTop() * 1.0f / heightRatio * 1.0f);
        //缓存上去 .
        AppPreferences.getInstance().setObject(deviceLocation, deviceLocation.getName());

        //1.展示相关的位置选择
        this.selectedLocation = deviceLocation;
        locationGroup.setVisibility(View.VISIBLE);
        tvDeviceName.setVisibility(View.VISIBLE);
        // The string resource has a {deviceName} placeholder, which is replaced with the device's
        // name.
        String deviceName = getString(R.string.str_vertical_high).replace("{deviceName}", deviceInfo.getName());
        tvDeviceName.setText(deviceName);
        // Hidden while the height panel is open; the scheduled task shows it again.
        setupOk.setVisibility(View.INVISIBLE);
        scheduleLocationPanelHide();
        //2.根据当前的位置信息，控制默认选中
        switch (deviceLocation.getHighType()) {
            case High_Ceiling:
                location3.setChecked(true);
                break;
            case High_AlignTV:
                location2.setChecked(true);
                break;
            case High_Ground:
                location1.setChecked(true);
                break;
            default:
                location2.setChecked(true);
                break;
        }

    }

    /**
     * 切换发光模式的逻辑监听
     */
    private void onWaveChanged(RadioGroup radioGroup, int checkedId) {
        // An id outside the four buttons leaves waveType unchanged, and that unchanged value is
        // written back below.
        switch (checkedId) {
            case R.id.wave1:
                viewModel.waveType.setValue(WaveTypeEnum.Wave_Low);
                break;
            case R.id.wave2:
                viewModel.waveType.setValue(WaveTypeEnum.Wave_Mid);
                break;
            case R.id.wave3:
                viewModel.waveType.setValue(WaveTypeEnum.Wave_high);
                break;
            case R.id.wave4:
                viewModel.waveType.setValue(WaveTypeEnum.Wave_higher);
                break;
        }
        // Stores the enum's value so that initWaveAndLocation can restore the choice with
        // fromValue.
        AppPreferences.getInstance().setValue("WAVE_SIGNAL", viewModel.waveType.getValue().getValue());
    }

    /**
     * 点击的时候震动一下.其他的view还原为未点击
     */
    private void onDragViewClicked(Vibrator vibrator, DragView dragView) {
        DeviceLocation deviceLocation = dragViewLocations.get(dragView);
        if (deviceLocation == null) {
            return;
        }
        //控制设备
        sendCameraCommand(deviceLocation.getName());
        vibrator.vibrate(50);

        // Only the tapped bulb shows the checked icon; every other bulb is reset.
        for (DragView v : dragViewLocations.keySet()) {
            setDragViewChecked(v, v == dragView);
        }
    }

    /**
     * 控制设备的指令组装
     */
    private void sendCameraCommand(String deviceMac) {
        // Returns with no command sent if the MAC is not found on the current connection.
        BaseDeviceInfo deviceInfo = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(deviceMac);
        if (deviceInfo == null) {
            return;
        }
        if (getTabActivity().isMeshMode()) {
            // In mesh mode a single curve command is sent.
            ConnectionManager.getCurrent().sendDataByDevice(deviceInfo, ProtocolCommands.buildCurveCommand(0,0,0.5f,1));
        } else {
            // Otherwise two queues are built, differing only in the boolean flag, and the first
            // item of each is sent.
            PowerItems currentQueue = new PowerItems(deviceInfo, false);
            PowerItems nextQueue = new PowerItems(deviceInfo, true);
            ConnectionManager.getCurrent().sendDataByDevice(deviceInfo, currentQueue._deviceCommandItems.get(0).data);
            // The second send is posted to the main handler 250 ms later; deviceInfo and nextQueue
            // are captured for that delayed send.
            App.getMainHandler().postDelayed(() -> {
                //发当前 延迟 250 毫秒 发下一个
                ConnectionManager.getCurrent().sendDataByDevice(deviceInfo, nextQueue._deviceCommandItems.get(0).data);
            }, 250);
        }
    }

    /**
     * 设置selected
     */
    private void setDragViewChecked(DragView dragView, boolean checked) {
        // The drawable alone marks a bulb as selected; no other selection state is kept.
        dragView.setImageResource(checked ? R.drawable.icon_cinema_bulb_checked : R.drawable.icon_cinema_bulb);
    }
}
