/*
 * Drives a sound-reactive light mode for the current device. Two endless carousels pick an effect
 * pattern, and seek bars set colours, brightness and sensitivity; every change is queued through
 * scheduleSend, which runs sendMusicConfig 300 ms later to push a CommandPackageColorSettings to
 * local and remote devices. The play button binds RecordService, whose spectrum callbacks reach
 * sendSoundLevel and go to local devices as CommandPackageByteValue packets. Both send paths share
 * the isReady and sendScheduled flags. Call order matters: onCreateView binds views and listeners,
 * and after the first layout setupBanners runs before initDeviceState, which reads the device
 * state back into the controls before sending is enabled.
 */
package com.welrerio.wifi.activity.NewSymphony.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.util.ColorUtils;
import app.util.MathUtil;
import common.ApiResult;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.welrerio.blev2.R;
import com.welrerio.wifi.ActivityTabForBulb;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.BaseFragment;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.COMM.Protocol.CommandPackageByteValue;
import com.welrerio.wifi.COMM.Protocol.CommandPackageColorSettings;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.Record.RecordService;
import rx.RxHelper;
import com.welrerio.wifi.activity.NewSymphony.view.AutoFilingRecyclerView.AutoFilingRecyclerView;
import app.layout.CarouselHelper;
import app.layout.ThumbnailAdapter;
import app.layout.ColorHolder;

import io.reactivex.Observable;

import java.util.ArrayList;

/**
 * The fields below belong to the fragment instance and outlive a destroyed view, which is why
 * onCreateView resets the mode flags each time a view is built.
 */
public class MusicModeFragmentWithoutMic extends BaseFragment {

    private boolean stopRequested = false;
    private boolean active = false;
    /**
     * Set to true by enableSending, normally 500 ms after initDeviceState finishes; while false,
     * scheduleSend and sendSoundLevel return at once, so restoring controls from device state
     * sends nothing back.
     */
    private boolean isReady = false;            // 硬件响应状态，优化初始化时的命令发送
    /**
     * Shared by both send paths: scheduleSend and sendSoundLevel set it, and sendRunnable clears
     * it 100 ms after a send; while it is set, sound-level packets are dropped rather than queued.
     */
    private boolean sendScheduled = false;        // 发送控制命令等待状态，优化音乐模式命令发送
    private boolean isPlaying = false;            // 是否已启动音频
    private boolean isLooping = false;            // 是否处于LOOP状态
    private boolean isSecondMode = false;            // 是否处于MODE2模式
    private boolean isPointSelected = true;        // 是否处于点颜色模式
    /**
     * Brightness sent in the first mode. The sb_light listener writes it only when the jump/fade
     * colour is selected; with the point colour selected, brightness goes into pointHue instead.
     */
    private int lightLevel = 100;            // 当前亮度等级

    /**
     * setupBanners first sets this to the carousel start position (300000), not a list slot;
     * onBanner1Changed later replaces it with the 1-based iconIndex. The "index - 1 < size" guards
     * skip list access until then.
     */
    private int banner1Index = 0;            // 点/跳/渐变颜色 对应的Banner1索引
    private int banner2Index = 0;            // 颜色 对应的Banner2索引
    /**
     * These three hold full ARGB colours built by ColorUtils.hsvToColor, not bare hue angles, and
     * go into the colour command unchanged.
     */
    private int pointHue = 0xFFFF0000;            // 点颜色
    private int colHue = 0xFFFF0000;            // 跳/渐变 颜色
    private int colorHue = 0xFFFF0000;            // 颜色

    @BindView(R.id.btn_mode_1)
    Button btn_mode1;            // 点颜色模式按钮
    @BindView(R.id.btn_mode_2)
    Button btn_mode2;            // 颜色模式按钮

    @BindView(R.id.iv_play)
    ImageView iv_play;            // 播放状态图标
    @BindView(R.id.iv_top)
    ImageView iv_top;            // 顶部按钮图标(Looping)
    @BindView(R.id.iv_point)
    ImageView iv_point;            // 点图标
    @BindView(R.id.iv_col)
    ImageView iv_col;            // 跳/渐变图标
    @BindView(R.id.iv_bright)
    ImageView iv_bright;            // 亮度设置图标
    @BindView(R.id.iv_sensitive)
    ImageView iv_sensitive;        // 灵敏度图标

    @BindView(R.id.ll_1)
    LinearLayout ll_1;        // 点事显示
    @BindView(R.id.ll_2)
    LinearLayout ll_2;        // 跳变/渐变显示

    @BindView(R.id.ll_app_mic)
    LinearLayout llAppMic;            // APP内录音界面根容器

    @BindView(R.id.ll_device_mic)
    LinearLayout llDeviceMic;          // 遥控内部录音界面根容器
    @BindView(R.id.fl_1)
    FrameLayout fl_1;          // Banner1根容器
    @BindView(R.id.fl_2)
    FrameLayout fl_2;          // Banner2根容器

    @BindView(R.id.rl_color)
    RelativeLayout rl_color;            // 渐变颜色
    @BindView(R.id.rl_light)
    RelativeLayout rl_light;             // 亮度
    @BindView(R.id.rl_sensitive)
    RelativeLayout rl_sensitive;            // 灵敏度

    @BindView(R.id.sb_point)
    SeekBar sb_point;                // 改变点颜色的SeekBar
    @BindView(R.id.sb_sensitive)
    SeekBar sb_sensitive;        // 灵敏度
    @BindView(R.id.sb_light)
    SeekBar sb_light;            // Banner1亮度
    @BindView(R.id.sb_col)
    SeekBar sb_col;            // 变颜色/渐变颜色
    @BindView(R.id.sb_color)
    SeekBar sb_color;            // 颜色

    @BindView(R.id.sb_light_2)
    SeekBar sb_light_2;            // Banner2亮度
    @BindView(R.id.sb_sensitive_2)
    SeekBar sb_sensitive_2;        // Banner2灵敏度

    @BindView(R.id.ll_unable)
    LinearLayout llUnable;
    @BindView(R.id.tv_unable)
    TextView tvUnable;

    @BindView(R.id.banner)
    AutoFilingRecyclerView banner1;
    @BindView(R.id.banner2)
    AutoFilingRecyclerView banner2;
    /**
     * Each carousel works over a very large position range; a position is mapped back to a list
     * slot with position % list size.
     */
    private CarouselHelper banner1Scroller = null;            // Banner1自动滚动器
    private CarouselHelper banner2Scroller = null;            // Banner2自动滚动器
    private ArrayList<ColorHolder> banner1Items = new ArrayList<>();
    private ArrayList<ColorHolder> banner2Items = new ArrayList<>();
    private ThumbnailAdapter banner1Adapter;
    private ThumbnailAdapter banner2Adapter;

    private Unbinder unbinder;
    /**
     * Created on demand in startRecording and set back to null in stopMusicMode, so the fragment
     * holds at most one binding.
     */
    private MusicServiceConnection serviceConnection;
    /**
     * Non-null between service connection and stopMusicMode; the sensitivity listeners check it
     * because a bar can move before the service connects.
     */
    private RecordService.RecordBinder recordBinder;

    /**
     * From API 23 on, RECORD_AUDIO is requested at runtime with request code 110, and recording
     * starts only from onRequestPermissionsResult. Older releases grant it at install time, so
     * recording starts at once.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkRecordPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //校验是否已具有录音权限
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                //不具有获取权限，需要进行权限申请
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 110);
            } else {
                // 有麦克风权限的情况
                startRecording();
            }
        } else {
            startRecording();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // isPlaying is checked again because the user may have stopped playback while the
        // permission dialog was open. If the permission is refused, nothing is started.
        if (requestCode == 110 && isPlaying && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    /**
     * On connect, the binder is cast to RecordBinder, the spectrum listener is attached, and the
     * service gets the sensitivity from sb_sensitive as it stands. A disconnect changes no state
     * here.
     */
    class MusicServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service != null) {
                recordBinder = (RecordService.RecordBinder) service;
                if (audioListener != null) {
                    recordBinder.setSpectrumListener(audioListener);
                }
                recordBinder.setSensitivity(sb_sensitive.getProgress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    /**
     * Undoes startRecording: leaves music mode on the current connection, drops the binder,
     * restores query-on-stop and unbinds. serviceConnection is nulled after unbinding, so a second
     * call (play off, then onDestroyView) does not unbind twice.
     */
    private void stopMusicMode() {
        // 退出音乐模式
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().changeMusicMode(false);
        }

        // 停止录音
        if (recordBinder != null) {
            recordBinder = null;
        }

        // 释放服务连接
        if (getTabActivity() != null) {
            getTabActivity().setStopQueryOnStop(true);
            if (serviceConnection != null) {
                getTabActivity().unbindService(serviceConnection);
                serviceConnection = null;
            }
        }
    }

    /**
     * Each spectrum callback rescales db with MathUtil.map using the ranges 0–1 and 0–150,
     * truncates it to int and hands it to sendSoundLevel, which decides whether it is sent.
     */
    private RecordService.SpectrumListener audioListener = new RecordService.SpectrumListener() {
        @Override
        public void onSpectrum(int sampleRate, float db, byte[] raw) {
            db = MathUtil.map(0.0f, 1.0f, 0, 150, db);
            sendSoundLevel((int) db);
        }
    };

    /**
     * Reads the device state once per view, after the carousels exist. Every branch ends by
     * enabling sending except the remote-only one, where the overlay is shown and scheduleSend and
     * sendSoundLevel stay disabled for this view.
     */
    private void initDeviceState() {
        // The current device is cast to Ctrl_Mini_RGB_Symphony_new_0xa2 so its music-mode flag and
        // connection status can be read; with no device there is nothing to restore, so sending is
        // enabled at once.
        Ctrl_Mini_RGB_Symphony_new_0xa2 p = (Ctrl_Mini_RGB_Symphony_new_0xa2) getTabActivity().getCurrentDevice();
        if (p == null) {
            enableSending();
            return;
        }

        if (p.isMusicMode()) {
            // 遥控内部录音状态下不行查询设备状态
            if (p.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                tvUnable.setOnClickListener(v -> {
                    String url_ch = "http://faq.example:8089/wifi/faqLocalOffline?webType=Android&appFrom=YOUR_APP_ID";
                    getTabActivity().openUrl(url_ch);
                });

                // An empty click listener makes the overlay consume taps, so the controls under it
                // cannot be used while it is shown.
                llUnable.setOnClickListener(v -> {
                    // NOP，为了提示用户故意做的
                });

                llUnable.setVisibility(View.VISIBLE);
            } else {
                // The loading dialog is dismissed on both the success and error paths below.
                getTabActivity().showLoadingDialog();
                RxHelper.wrap(Observable.create(emitter -> {
                    // The raw status reply comes back as an ApiResult, and the subscriber casts it
                    // back to read the code and the byte payload.
                    emitter.onNext(TimerCommands.sendRawCommand(getTabActivity().getCurrentDevice(), 3000));
                })).subscribe(arg0 -> {
                    ApiResult t = (ApiResult) arg0;

                    byte[] status = (byte[]) t.getData();
                    if (t.getCode() == 0 && status != null) {
                        // Only a zero result code with a payload restores the controls; otherwise
                        // they keep their defaults, and sending is enabled either way.
                        applyStatusBytes(status);
                    }

                    // The 500 ms delay keeps isReady false while applyStatusBytes and the carousel
                    // scroll it starts settle. The setSecondMode call and the banner page-change
                    // listeners both reach scheduleSend, and those calls must not echo the
                    // restored state back to the device.
                    App.getMainHandler().postDelayed(() -> enableSending(), 500);

                    getTabActivity().dismissLoadingDialog();
                }, arg0 -> {
                    getTabActivity().dismissLoadingDialog();

                    App.getMainHandler().postDelayed(() -> enableSending(), 500);
                });
            }
        } else {
            App.getMainHandler().postDelayed(() -> enableSending(), 500);
        }
    }

    /**
     * 设备初始化数据
     *
     * @param buffer
     */
    private void applyStatusBytes(byte[] buffer) {
        // Status layout as read here: byte 2 equal to 0x26 selects the second mode; byte 3 is the
        // 1-based pattern index; bytes 4–6 and 7–9 are two RGB colours; byte 10 is sensitivity;
        // byte 11 is brightness. Every byte is masked with 0xff to read it as 0–255, and the
        // buffer must hold at least 12 bytes.
        boolean multiColorMode = buffer[2] == 0x26;
        int pointColorIndex = 0xff & buffer[3];
        int pointColor = 0xff000000 | Color.rgb(0xff & buffer[4], 0xff & buffer[5], 0xff & buffer[6]);
        int multiColor = 0xff000000 | Color.rgb(0xff & buffer[7], 0xff & buffer[8], 0xff & buffer[9]);
        int sensitive = 0xff & buffer[10];
        int brightness = 0xff & buffer[11];

        setSecondMode(multiColorMode);

        float[] hsv = new float[3];

        CarouselHelper scroller;
        int offset;
        if (multiColorMode) {
            banner2Index = pointColorIndex;
            Color.colorToHSV(multiColor, hsv);
            // A hue bar stores 359 minus the hue angle, the inverse of the "359 - progress" used
            // in the listeners. For example, pure green (hue 120) gives progress 239, and pure red
            // (hue 0) gives 359.
            sb_color.setProgress(359 - (int) hsv[0]);
            scroller = banner2Scroller;
            offset = 1300000;
        } else {
            banner1Index = pointColorIndex;
            Color.colorToHSV(multiColor, hsv);
            sb_col.setProgress(359 - (int) hsv[0]);
            Color.colorToHSV(pointColor, hsv);
            sb_point.setProgress(359 - (int) hsv[0]);
            scroller = banner1Scroller;
            offset = 300000;
        }
        // The carousel must already exist, which holds because onGlobalLayout calls setupBanners
        // first. Example: index 3 in the first mode scrolls to 300002, and 300002 % 30 = 2 is the
        // slot whose iconIndex is 3. In the second mode index 3 gives 1300002, and 1300002 % 16 =
        // 2.
        scroller.scrollToPosition(pointColorIndex + offset - 1);

        sb_sensitive_2.setProgress(sensitive);
        sb_sensitive.setProgress(sensitive);
        sb_light.setProgress(brightness);
        sb_light_2.setProgress(brightness);
        lightLevel = brightness;
    }

    /**
     * Builds one colour command per device list from the current mode. Looping replaces the
     * pattern index with 0xFF. The second mode sends colorHue as both colours with sb_sensitive
     * and sb_light_2; the first sends pointHue and colHue with sb_sensitive_2 and lightLevel.
     */
    private void sendMusicConfig() {
        ArrayList<BaseDeviceInfo> devices = getTabActivity().getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> devices_Eazy = getTabActivity().getRemoteDeviceInfos();
        CommandPackageColorSettings command = new CommandPackageColorSettings(
                devices,
                false,
                isSecondMode,
                isLooping ? 0xFF : (isSecondMode ? banner2Index : banner1Index),
                isSecondMode ? colorHue : pointHue,
                isSecondMode ? colorHue : colHue,
                isSecondMode ? sb_sensitive.getProgress() : sb_sensitive_2.getProgress(),
                isSecondMode ? sb_light_2.getProgress() : lightLevel
        );
        CommandPackageColorSettings commandEazy = null;
        // The remote command is built only when remote devices exist; otherwise null is passed to
        // sendCommand.
        if (devices_Eazy.size() > 0) {
            commandEazy = new CommandPackageColorSettings(
                    devices_Eazy,
                    false,
                    isSecondMode,
                    isLooping ? 0xFF : (isSecondMode ? banner2Index : banner1Index),
                    isSecondMode ? colorHue : pointHue,
                    isSecondMode ? colorHue : colHue,
                    isSecondMode ? sb_sensitive.getProgress() : sb_sensitive_2.getProgress(),
                    isSecondMode ? sb_light_2.getProgress() : lightLevel
            );
        }

        getTabActivity().sendCommand(command, commandEazy, false);

        for (BaseDeviceInfo device : devices) {
            // Marks each device locally as being in mode 0x62, the same value sendSoundLevel sets.
            device.setMode((byte) 0x62);
        }
        for (BaseDeviceInfo device : devices_Eazy) {
            device.setMode((byte) 0x62);
        }

        // sendScheduled stays set from scheduleSend until 100 ms after this send, so sound-level
        // packets pause around every config change.
        App.getMainHandler().postDelayed(sendRunnable, 100);
    }

    private void setMusicPlaying(boolean playing) {
        if (playing) {
            checkRecordPermission();
        } else {
            stopMusicMode();
        }
    }

    /**
     * Fills both carousels and attaches their scrollers; it needs a laid-out banner1 and runs from
     * onViewCreated's layout callback. The first constructor argument runs 1..30 and 1..16 in list
     * order, which onBanner1Changed and onBanner2Changed rely on when they subtract 1 from
     * iconIndex.
     */
    private void setupBanners() {

        banner1Items.clear();
        banner1Items.add(new ColorHolder(1, R.drawable.banner_1_1, R.drawable.banner_1_2, false, false, 1));
        banner1Items.add(new ColorHolder(2, R.drawable.banner_1_1, R.drawable.banner_1_2, false, true, 1));
        banner1Items.add(new ColorHolder(3, R.drawable.banner_1_1, R.drawable.banner_1_2, false, true, 2));
        banner1Items.add(new ColorHolder(4, R.drawable.banner_2_1, R.drawable.banner_2_2, false, false, 1));
        banner1Items.add(new ColorHolder(5, R.drawable.banner_2_1, R.drawable.banner_2_2, false, true, 3));
        banner1Items.add(new ColorHolder(6, R.drawable.banner_2_1, R.drawable.banner_2_2, false, true, 4));
        banner1Items.add(new ColorHolder(7, R.drawable.banner_3_1, R.drawable.banner_3_2, false, false, 1));
        banner1Items.add(new ColorHolder(8, R.drawable.banner_3_1, R.drawable.banner_3_2, false, true, 1));
        banner1Items.add(new ColorHolder(9, R.drawable.banner_3_1, R.drawable.banner_3_2, false, true, 2));
        banner1Items.add(new ColorHolder(10, R.drawable.banner_4_1, R.drawable.banner_4_2, false, false, 1));
        banner1Items.add(new ColorHolder(11, R.drawable.banner_4_1, R.drawable.banner_4_2, false, true, 3));
        banner1Items.add(new ColorHolder(12, R.drawable.banner_4_1, R.drawable.banner_4_2, false, true, 4));
        banner1Items.add(new ColorHolder(13, R.drawable.banner_5_1, R.drawable.banner_5_2, false, false, 1));
        banner1Items.add(new ColorHolder(14, R.drawable.banner_5_1, R.drawable.banner_5_2, false, true, 1));
        banner1Items.add(new ColorHolder(15, R.drawable.banner_5_1, R.drawable.banner_5_2, false, true, 2));
        banner1Items.add(new ColorHolder(16, R.drawable.banner_6_1, R.drawable.banner_6_2, false, false, 1));
        banner1Items.add(new ColorHolder(17, R.drawable.banner_6_1, R.drawable.banner_6_2, false, true, 3));
        banner1Items.add(new ColorHolder(18, R.drawable.banner_6_1, R.drawable.banner_6_2, false, true, 4));
        banner1Items.add(new ColorHolder(19, R.drawable.banner_7_1, R.drawable.banner_7_2, true, false, 1));
        banner1Items.add(new ColorHolder(20, R.drawable.banner_7_1, R.drawable.banner_7_2, true, true, 1));
        banner1Items.add(new ColorHolder(21, R.drawable.banner_7_1, R.drawable.banner_7_2, true, true, 2));
        banner1Items.add(new ColorHolder(22, R.drawable.banner_8_1, R.drawable.banner_8_2, true, false, 1));
        banner1Items.add(new ColorHolder(23, R.drawable.banner_8_1, R.drawable.banner_8_2, true, true, 3));
        banner1Items.add(new ColorHolder(24, R.drawable.banner_8_1, R.drawable.banner_8_2, true, true, 4));
        banner1Items.add(new ColorHolder(25, R.drawable.banner_9_1, R.drawable.banner_9_2, false, false, 1));
        banner1Items.add(new ColorHolder(26, R.drawable.banner_9_1, R.drawable.banner_9_2, false, true, 1));
        banner1Items.add(new ColorHolder(27, R.drawable.banner_9_1, R.drawable.banner_9_2, false, true, 2));
        banner1Items.add(new ColorHolder(28, R.drawable.banner_10_1, R.drawable.banner_10_2, true, false, 1));
        banner1Items.add(new ColorHolder(29, R.drawable.banner_10_1, R.drawable.banner_10_2, true, true, 1));
        banner1Items.add(new ColorHolder(30, R.drawable.banner_10_1, R.drawable.banner_10_2, true, true, 2));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getTabActivity(), LinearLayoutManager.HORIZONTAL, false);
        banner1.setLayoutManager(layoutManager);
        banner1Adapter = new ThumbnailAdapter(banner1Items);
        banner1.setAdapter(banner1Adapter);

        banner1Scroller = new CarouselHelper();
        // Padding is 10000 × 30 = 300000, an exact multiple of the list size, so the start
        // position maps to slot 0, the first item.
        banner1Scroller.setItemPadding(10000 * banner1Items.size());
        banner1Index = 10000 * banner1Items.size();
        banner1Scroller.attach(banner1);

        banner2Items.clear();
        banner2Items.add(new ColorHolder(1, R.drawable.banner1, false));
        banner2Items.add(new ColorHolder(2, R.drawable.banner2, false));
        banner2Items.add(new ColorHolder(3, R.drawable.banner3, false));
        banner2Items.add(new ColorHolder(4, R.drawable.banner4, false));
        banner2Items.add(new ColorHolder(5, R.drawable.banner5, false));
        banner2Items.add(new ColorHolder(6, R.drawable.banner6, false));
        banner2Items.add(new ColorHolder(7, R.drawable.banner7, false));
        banner2Items.add(new ColorHolder(8, R.drawable.banner8, false));
        banner2Items.add(new ColorHolder(9, R.drawable.banner9, false));
        banner2Items.add(new ColorHolder(10, R.drawable.banner10, false));
        banner2Items.add(new ColorHolder(11, R.drawable.banner11, true));
        banner2Items.add(new ColorHolder(12, R.drawable.banner12, false));
        banner2Items.add(new ColorHolder(13, R.drawable.banner13, false));
        banner2Items.add(new ColorHolder(14, R.drawable.banner14, true));
        banner2Items.add(new ColorHolder(15, R.drawable.banner15, true));
        banner2Items.add(new ColorHolder(16, R.drawable.banner16, false));

        LinearLayoutManager layoutManager2 = new LinearLayoutManager(getTabActivity(), LinearLayoutManager.HORIZONTAL, false);
        banner2.setLayoutManager(layoutManager2);
        banner2Adapter = new ThumbnailAdapter(banner2Items);
        banner2.setAdapter(banner2Adapter);

        banner2Scroller = new CarouselHelper();
        // 1300000 = 16 × 81250, so the second carousel also starts on slot 0.
        banner2Scroller.setItemPadding(1300000);
        banner2Index = 1300000;
        banner2Scroller.attach(banner2);

        banner1.setOnPageChangeListener(index -> onBanner1Changed(index));
        banner2.setOnPageChangeListener(index -> onBanner2Changed(index));
    }

    /**
     * Puts the connection into music mode, records which tab activity type started it in
     * App.statusCode (1 or 2, unchanged for other types), and binds RecordService with
     * BIND_AUTO_CREATE so binding also creates the service. setStopQueryOnStop(false) is reversed
     * by stopMusicMode.
     */
    private void startRecording() {
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().changeMusicMode(true);
        }

        Intent intent = new Intent(activity, RecordService.class);
        if (serviceConnection == null) {
            serviceConnection = new MusicServiceConnection();
        }

        if (activity instanceof ActivityTabForBulb) {
            App.getInstance().statusCode = 1;
        } else if (activity instanceof ActivityTabForRGB) {
            App.getInstance().statusCode = 2;
        }

        getTabActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        getTabActivity().setStopQueryOnStop(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_new, null);
        int screenWidth = getTabActivity().getResources().getDisplayMetrics().widthPixels;
        // 按照比例缩小
        int screenHeight = (int) ((int) (screenWidth * 0.93f) * 574 / 1004f);
        unbinder = ButterKnife.bind(this, view);

        // These flags are reset because the fragment can build a new view while keeping its
        // fields. isReady must be false before setupSeekBarListeners calls setSecondMode, so that
        // call's scheduleSend does nothing.
        isReady = false;
        isPlaying = false;
        isSecondMode = false;
        isLooping = false;
        sendScheduled = false;

        ViewGroup.LayoutParams layoutParams1 = banner1.getLayoutParams();
        layoutParams1.height = screenHeight;
        banner1.setLayoutParams(layoutParams1);
        ViewGroup.LayoutParams layoutParams2 = banner2.getLayoutParams();
        layoutParams2.height = screenHeight;
        banner2.setLayoutParams(layoutParams2);

        setupSeekBarListeners();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 布局完成后初始化Banner并查询设备状态
        banner1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                banner1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                setupBanners();
                initDeviceState();
            }
        });
    }

    /**
     * Each bar acts only in onStopTrackingTouch, so a command is queued when the finger lifts, not
     * on every drag step. Bars moved from code with setProgress do not queue sends by themselves.
     */
    private void setupSeekBarListeners() {
        btn_mode1.setSelected(true);            // 直接以点模式开始
        btn_mode2.setSelected(false);            // 直接以点模式开始
        llAppMic.setVisibility(View.GONE);
        llDeviceMic.setVisibility(View.GONE);
        setSecondMode(false);

        // 改变点演示颜色
        sb_point.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar is reversed to a hue: progress 0 gives hue 359 and progress 359 gives
                // hue 0. Brightness from sb_light becomes the HSV value, so progress 50 gives 0.5.
                int seekPro = 359 - seekBar.getProgress();
                double f = sb_light.getProgress() / 100.0;
                int hsv = ColorUtils.hsvToColor(seekPro, 1.0, f);
                pointHue = hsv;
                // Skipped while banner1Index still holds the start position (300000 - 1 is not
                // below 30).
                if (banner1Index - 1 < banner1Items.size()) {
                    banner1Items.get(banner1Index - 1).setSecondaryColor(hsv);
                }
                // Both adapters get the new colour so their thumbnails preview it.
                banner1Adapter.setSecondaryColor(pointHue);
                banner2Adapter.setSecondaryColor(pointHue);

                scheduleSend();
            }
        });

        // 改变变颜色/变颜色 演示颜色
        sb_col.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same reversal as the point bar, but at full value: the jump/fade colour carries
                // no brightness of its own.
                int seekPro = 359 - seekBar.getProgress();
                int hsv = ColorUtils.hsvToColor(seekPro, 1.0, 1.0);
                colHue = hsv;
                if (banner1Index - 1 < banner1Items.size()) {
                    banner1Items.get(banner1Index - 1).setPrimaryColor(hsv);
                }
                banner1Adapter.setPrimaryColor(colHue);
                banner2Adapter.setPrimaryColor(colHue);

                scheduleSend();
            }
        });

        // 改变颜色演示颜色
        sb_color.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int seekPro = 359 - seekBar.getProgress();
                int hsv = ColorUtils.hsvToColor(seekPro, 1.0, 1.0);
                colorHue = hsv;

                // Skipped until a page change has set banner2Index to a 1-based iconIndex.
                if (banner2Index - 1 < banner2Items.size()) {
                    banner2Items.get(banner2Index - 1).setPrimaryColor(hsv);
                }

                scheduleSend();
            }
        });

        // 改变灵敏度
        sb_sensitive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Acts only in the first mode. The value goes straight to the recording service
                // when bound and is mirrored into sb_sensitive_2, so both bars agree after a mode
                // switch.
                if (!isSecondMode) {
                    if (recordBinder != null) {
                        recordBinder.setSensitivity(seekBar.getProgress());
                    }

                    scheduleSend();
                    sb_sensitive_2.setProgress(seekBar.getProgress());
                }
            }
        });

        // 改变亮度
        sb_light.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!isSecondMode) {
                    // With the point colour selected, brightness is baked into pointHue as its HSV
                    // value and lightLevel is left untouched. Otherwise lightLevel changes and is
                    // mirrored to the second-mode bar.
                    if (isPointSelected) {
                        int p = 359 - sb_point.getProgress();
                        double f = seekBar.getProgress() / 100.0;
                        pointHue = ColorUtils.hsvToColor(p, 1.0, f);
                    } else {
                        lightLevel = seekBar.getProgress();
                        sb_light_2.setProgress(seekBar.getProgress());
                    }

                    scheduleSend();
                }
            }
        });

        // 改变亮度2
        sb_light_2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Acts only in the second mode and mirrors the value into sb_light;
                // sendMusicConfig reads sb_light_2 directly in this mode.
                if (isSecondMode) {
                    sb_light.setProgress(seekBar.getProgress());
                    scheduleSend();
                }
            }
        });

        // 改变灵敏度2
        sb_sensitive_2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Second-mode counterpart of sb_sensitive: updates the service sensitivity and
                // mirrors the value into the first-mode bar.
                if (isSecondMode) {
                    if (recordBinder != null) {
                        recordBinder.setSensitivity(seekBar.getProgress());
                    }
                    scheduleSend();
                    sb_sensitive.setProgress(seekBar.getProgress());
                }
            }
        });
    }

    /**
     * Posted 100 ms after each send to reopen the sound-level path.
     */
    private Runnable sendRunnable = () -> clearSendScheduled();

    /**
     * Posted by scheduleSend and removed in onDestroyView, so a pending config is not built from
     * an unbound view.
     */
    private Runnable configRunnable = () -> sendMusicConfig();

    private void enableSending() {
        isReady = true;
    }

    /**
     * Does nothing until isReady. Removing a pending sendRunnable keeps sendScheduled set until
     * this config has gone out. Earlier configRunnable posts are not cancelled, so each call leads
     * to its own sendMusicConfig 300 ms later.
     */
    private void scheduleSend() {
        if (!isReady)
            return;

        sendScheduled = true;
        App.getMainHandler().removeCallbacks(sendRunnable);
        App.getMainHandler().postDelayed(configRunnable, 300);
    }

    /**
     * Example: position 300004 gives 300004 % 30 = 4, the item whose iconIndex is 5, so
     * banner1Index becomes 5. The selected item takes the current point and jump colours, and
     * sb_col is enabled only when the item is tintable.
     */
    private void onBanner1Changed(int index) {
        // The endless position is reduced to a list slot. item.iconIndex is 1-based, so it maps back
        // with -1; this relies on setupBanners adding items in index order.
        ColorHolder item = banner1Items.get(index % banner1Items.size());
        banner1Adapter.setSelectedItem(item);
        banner1Index = item.iconIndex;
        setSeekBarEnabled(sb_col, item.tintable);
        banner1Items.get(banner1Index - 1).setSecondaryColor(pointHue);
        banner1Items.get(banner1Index - 1).setPrimaryColor(colHue);
        scheduleSend();
    }

    private void onBanner2Changed(int index) {
        // Same mapping on 16 items: position 1300005 gives slot 5, iconIndex 6.
        ColorHolder item = banner2Items.get(index % banner2Items.size());
        banner2Adapter.setSelectedItem(item);
        banner2Index = item.iconIndex;
        setSeekBarEnabled(sb_color, item.tintable);
        banner2Items.get(banner2Index - 1).setPrimaryColor(colorHue);
        scheduleSend();
    }

    private void clearSendScheduled() {
        sendScheduled = false;
    }

    /**
     * Throttles sound levels to local devices: the first level after sendScheduled clears is sent,
     * and any level arriving before sendRunnable fires 100 ms later is dropped. With callbacks
     * every 20 ms, roughly every fifth level would be sent. Remote devices get no sound-level
     * packet, since null is passed.
     */
    private void sendSoundLevel(int level) {
        if (!isReady)
            return;

        // 发送命令给设备并且等待100ms
        if (!sendScheduled) {
            sendScheduled = true;

            ArrayList<BaseDeviceInfo> devices = getTabActivity().getLocalDeviceInfos();
            CommandPackageByteValue command = new CommandPackageByteValue(devices, level);
            getTabActivity().sendCommand(command, null, false);

            for (BaseDeviceInfo device : devices) {
                device.setMode((byte) 0x62);
            }

            App.getMainHandler().postDelayed(sendRunnable, 100);
        }
    }

    @Override
    public void onDestroyView() {
        // The pending config is removed before unbinding because sendMusicConfig reads seek bars
        // from the bound views.
        App.getMainHandler().removeCallbacks(configRunnable);
        unbinder.unbind();
        stopMusicMode();
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Hiding the page while playing calls play(), which toggles playback off and ends
        // recording through stopMusicMode.
        if (!isVisibleToUser) {
            // 页面不可见时
            if (isPlaying) {
                // 取消音频处理
                play();
            }
        }
    }

    // 启动/停止声音效果处理
    @OnClick(R.id.iv_play)
    void play() {
        // Toggles playback. The icon uses the play drawable while playing and the stop drawable
        // otherwise; then a config is queued and recording starts or stops.
        isPlaying = !isPlaying;

        iv_play.setImageResource(isPlaying ? R.drawable.play : R.drawable.stop);
        scheduleSend();

        setMusicPlaying(isPlaying);
    }

    @OnClick(R.id.btn_point)
    void point() {

        // Shows the point-colour bar and hides the jump/fade bar. isPointSelected decides how the
        // sb_light listener applies brightness.
        iv_point.setImageResource(R.drawable.cloose2);
        iv_col.setImageResource(R.drawable.cloose1);
        sb_point.setVisibility(View.VISIBLE);
        sb_col.setVisibility(View.GONE);
        isPointSelected = true;
    }

    @OnClick(R.id.btn_col)
    void col() {
        iv_col.setImageResource(R.drawable.cloose2);
        iv_point.setImageResource(R.drawable.cloose1);
        sb_col.setVisibility(View.VISIBLE);
        sb_point.setVisibility(View.GONE);
        isPointSelected = false;

        // 恢复之前的设置
        sb_light.setProgress(lightLevel);
    }

    // 设置 灵敏度/亮度 滑块
    @OnClick(R.id.btn_sensitive)
    void sensitive() {
        // Switches the first-mode panel between its sensitivity and brightness bars; it only
        // changes visibility and queues nothing.
        iv_sensitive.setImageResource(R.drawable.cloose2);
        iv_bright.setImageResource(R.drawable.cloose1);
        sb_sensitive.setVisibility(View.VISIBLE);
        sb_light.setVisibility(View.GONE);
    }

    @OnClick(R.id.btn_bright)
    void bright() {
        iv_bright.setImageResource(R.drawable.cloose2);
        iv_sensitive.setImageResource(R.drawable.cloose1);
        sb_light.setVisibility(View.VISIBLE);
        sb_sensitive.setVisibility(View.GONE);

    }

    @OnClick(R.id.btn_mode_1)
    void mode1() {
        // setSecondMode already calls scheduleSend, so this second call posts one more config 300
        // ms later.
        setSecondMode(false);
        scheduleSend();
    }

    @OnClick(R.id.btn_mode_2)
    void mode2() {
        setSecondMode(true);
        scheduleSend();
    }

    // 设置两种模式的布局
    private void setSecondMode(boolean bln) {
        // Swaps which controls and carousel are visible for the chosen mode. Leaving looping
        // resumes both scrollers. At view creation this runs before setupBanners creates the
        // scrollers; the looping branch is not reached then because onCreateView resets isLooping
        // to false.
        isSecondMode = bln;
        if (isSecondMode) {
            rl_color.setVisibility(View.VISIBLE);
            rl_light.setVisibility(View.VISIBLE);
            rl_sensitive.setVisibility(View.VISIBLE);
            ll_1.setVisibility(View.GONE);
            ll_2.setVisibility(View.GONE);
            fl_1.setVisibility(View.GONE);
            fl_2.setVisibility(View.GONE);

            btn_mode1.setSelected(false);
            btn_mode2.setSelected(true);

            banner1.setVisibility(View.INVISIBLE); // 使用INVISIBLE防止FrameLayout改变高度
            banner2.setVisibility(View.VISIBLE);
        } else {
            btn_mode1.setSelected(true);
            btn_mode2.setSelected(false);

            banner1.setVisibility(View.VISIBLE);
            banner2.setVisibility(View.INVISIBLE); // 使用INVISIBLE防止FrameLayout改变高度
            rl_color.setVisibility(View.GONE);
            rl_light.setVisibility(View.GONE);
            rl_sensitive.setVisibility(View.GONE);
            ll_1.setVisibility(View.VISIBLE);
            ll_2.setVisibility(View.VISIBLE);
            fl_1.setVisibility(View.VISIBLE);
            fl_2.setVisibility(View.VISIBLE);
        }

        // LOOP自动取消
        if (isLooping) {
            setLooping(false);
            banner2Scroller.resume();
            banner1Scroller.resume();
        }

        scheduleSend();
    }

    @OnClick(R.id.iv_top)
    void topClick() {
        // While looping, the carousel of the current mode is paused and sendMusicConfig sends 0xFF
        // in place of the pattern index; turning looping off resumes it.
        setLooping(!isLooping);
        if (isLooping) {
            if (isSecondMode) {
                banner2Scroller.pause();
            } else {
                banner1Scroller.pause();
            }
        } else {
            if (isSecondMode) {
                banner2Scroller.resume();
            } else {
                banner1Scroller.resume();
            }
        }
    }

    // 设置LOOPING状态
    private void setLooping(boolean loop) {
        isLooping = loop;
        iv_top.setImageResource(isLooping ? R.drawable.loop2 : R.drawable.loop1);
        // Looping enables both colour bars. Otherwise each bar follows the selected item's
        // tintable flag, and a banner index still at its start position falls back to index %
        // size. Example: 300000 is not a valid slot, so 300000 % 30 = 0 picks the first item,
        // while an index of 5 uses slot 4.
        setSeekBarEnabled(sb_col, isLooping ? true : banner1Items.get(banner1Index - 1 < banner1Items.size() ? banner1Index - 1 : banner1Index % banner1Items.size()).tintable);
        setSeekBarEnabled(sb_color, isLooping ? true : banner2Items.get(banner2Index - 1 < banner2Items.size() ? banner2Index - 1 : banner2Index % banner2Items.size()).tintable);
        scheduleSend();
    }

    // 设置SeekBar可点击与背景图样
    private void setSeekBarEnabled(SeekBar sb, boolean enabled) {
        // Besides the enabled state, the track drawable switches between the normal and grey
        // shapes.
        sb.setEnabled(enabled);
        sb.setClickable(enabled);
        sb.setFocusable(enabled);
        Drawable progressDrawable = getTabActivity().getResources().getDrawable(enabled ? R.drawable.shape_seek_bar : R.drawable.shape_seek_bar_gray);
        // The old drawable's bounds are copied onto the new one so the track keeps its current
        // size and position.
        Rect r = sb.getProgressDrawable().getBounds();
        sb.setProgressDrawable(progressDrawable);
        sb.getProgressDrawable().setBounds(r);
    }
}
