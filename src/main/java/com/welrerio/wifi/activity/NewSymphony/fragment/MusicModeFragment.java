/*
 * Drives a music-reactive lighting screen for a symphony LED controller, with two layouts: mode 1
 * picks one of 30 patterns from `banner1` plus a point and a base colour, and mode 2 picks one of
 * 16 patterns from `banner2` plus one colour. Every control change goes through
 * `scheduleSettingsSend`, which posts `sendRunnable` 300 ms later; `sendMusicSettings` then builds
 * one settings command for the local devices and one for the remote devices. When the app
 * microphone is chosen and music is playing, the fragment binds `RecordService`, and
 * `audioListener` feeds live levels to `sendAudioLevel`. `readyToSend` blocks all sending until
 * the device's current state has been read back, or until a 500 ms delay has passed. `sendPending`
 * keeps audio levels and settings sends from overlapping.
 */
package com.welrerio.wifi.activity.NewSymphony.fragment;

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
import android.util.Log;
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
import util.HexUtils;
import app.util.MathUtil;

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
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.Record.RecordService;
import remote.ErrorConsumer;
import rx.RxHelper;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.activity.NewSymphony.view.AutoFilingRecyclerView.AutoFilingRecyclerView;
import app.layout.CarouselHelper;
import app.layout.ThumbnailAdapter;
import app.layout.ColorHolder;
import com.welrerio.wifi.WebService.WelrerioService;

import common.ApiResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class MusicModeFragment extends BaseFragment {
    @BindView(R.id.banner)
    AutoFilingRecyclerView banner1;
    @BindView(R.id.banner2)
    AutoFilingRecyclerView banner2;
    @BindView(R.id.btn_mode_1)
    Button btn_mode1;
    @BindView(R.id.btn_mode_2)
    Button btn_mode2;
    @BindView(R.id.fl_1)
    FrameLayout fl_1;
    @BindView(R.id.fl_2)
    FrameLayout fl_2;
    @BindView(R.id.iv_app_mic)
    ImageView iv_app_mic;
    @BindView(R.id.iv_bright)
    ImageView iv_bright;
    @BindView(R.id.iv_col)
    ImageView iv_col;
    @BindView(R.id.iv_device_mic)
    ImageView iv_device_mic;
    @BindView(R.id.iv_play)
    ImageView iv_play;
    @BindView(R.id.iv_point)
    ImageView iv_point;
    @BindView(R.id.iv_sensitive)
    ImageView iv_sensitive;
    @BindView(R.id.iv_top)
    ImageView iv_top;
    @BindView(R.id.ll_1)
    LinearLayout ll_1;
    @BindView(R.id.ll_2)
    LinearLayout ll_2;
    @BindView(R.id.rl_color)
    RelativeLayout rl_color;
    @BindView(R.id.rl_light)
    RelativeLayout rl_light;
    @BindView(R.id.rl_sensitive)
    RelativeLayout rl_sensitive;
    @BindView(R.id.sb_col)
    SeekBar sb_col;
    @BindView(R.id.sb_color)
    SeekBar sb_color;
    @BindView(R.id.sb_light)
    SeekBar sb_light;
    @BindView(R.id.sb_light_2)
    SeekBar sb_light_2;
    @BindView(R.id.sb_point)
    SeekBar sb_point;
    @BindView(R.id.sb_sensitive)
    SeekBar sb_sensitive;
    @BindView(R.id.sb_sensitive_2)
    SeekBar sb_sensitive_2;
    @BindView(R.id.tv_app_mic)
    TextView tv_app_mic;
    @BindView(R.id.tv_device_mic)
    TextView tv_device_mic;
    private ThumbnailAdapter bannerAdapter1;
    private ThumbnailAdapter bannerAdapter2;
    private Unbinder unbinder;
    private CarouselHelper autoScroller1 = null;
    private CarouselHelper autoScroller2 = null;
    /**
     * Starts at the carousel's starting offset, 300000, and holds the selected item's 1-based
     * `iconIndex` after a page change or a status read. `sendMusicSettings` sends it as the
     * pattern number in mode 1.
     */
    private int banner1Position = 0;
    private int banner2Position = 0;
    private ArrayList<ColorHolder> bannerItems1 = new ArrayList<>();
    private ArrayList<ColorHolder> bannerItems2 = new ArrayList<>();
    /**
     * -65536 is the ARGB int 0xFFFF0000, so the base colour, mode-2 colour and point colour all
     * start as opaque red until a slider is released.
     */
    private int colHue = -65536;
    private int colorHue = -65536;
    private boolean appMicEnabled = true;
    private boolean loopEnabled = false;
    private boolean mode2Enabled = false;
    private boolean musicPlaying = false;
    private boolean pointSelected = true;
    private int pointHue = -65536;
    private int lightLevel = 100;
    /**
     * While false, both `scheduleSettingsSend` and `sendAudioLevel` do nothing. Every path through
     * `connectSymphonyDevice` ends by setting it to true.
     */
    private boolean readyToSend = false;
    /**
     * While true, `sendAudioLevel` drops levels. `scheduleSettingsSend` and `sendAudioLevel` set
     * it, and `resetRunnable` clears it 100 ms after a send.
     */
    private boolean sendPending = false;
    private RecordService.RecordBinder recordBinder;
    private RecordServiceConnection recordConnection;

    /**
     * Keeps the bound service's binder, attaches `audioListener` to it, and pushes the current
     * sensitivity. The disconnect callback is empty; the binder reference is cleared by
     * `stopMusicMode` instead.
     */
    class RecordServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service != null) {
                MusicModeFragment.this.recordBinder = (RecordService.RecordBinder) service;
                if (MusicModeFragment.this.audioListener != null) {
                    MusicModeFragment.this.recordBinder.setSpectrumListener(MusicModeFragment.this.audioListener);
                }
                // Sends the mode-1 sensitivity slider's value at connect time, so the service
                // starts with the shown setting rather than waiting for the next slider release.
                MusicModeFragment.this.recordBinder.setSensitivity(MusicModeFragment.this.sb_sensitive.getProgress());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_music_new, null);
        // Banner height keeps the 1004x574 artwork ratio at 93% of the screen width
        int h = (int) ((int) (getTabActivity().getResources().getDisplayMetrics().widthPixels * 0.93f) * 574 / 1004.0f);
        // Views must be bound before the banner heights are set below and before `bindControls`
        // attaches listeners.
        this.unbinder = ButterKnife.bind(this, rootView);
        // These fields outlive a destroyed view, so each new view resets them. A recreated screen
        // therefore starts in mode 1, not playing, not looping, with sending blocked.
        // `bindControls` then switches the source to the device microphone.
        this.readyToSend = false;
        this.musicPlaying = false;
        this.mode2Enabled = false;
        this.appMicEnabled = true;
        // `loopEnabled` must be false before `bindControls` runs. Otherwise `setMode2Layout` would
        // call `resume` on carousel helpers that `setupBanners` has not created yet.
        this.loopEnabled = false;
        this.sendPending = false;
        // Both banners get the same height, and the hidden one is only made INVISIBLE. Switching
        // modes therefore does not shift the controls below.
        ViewGroup.LayoutParams params1 = this.banner1.getLayoutParams();
        params1.height = h;
        this.banner1.setLayoutParams(params1);
        ViewGroup.LayoutParams params2 = this.banner2.getLayoutParams();
        params2.height = h;
        this.banner2.setLayoutParams(params2);
        // `bindControls` calls `setMode2Layout` and `setAppMicMode`, whose sends are no-ops here
        // because `readyToSend` was just cleared.
        bindControls();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Banner setup and the device read happen once, on the first layout pass after the view
        // exists; the listener removes itself immediately. `setupBanners` must run first, because
        // `applyDeviceStatus` scrolls the carousel helpers and indexes the item lists that it
        // creates.
        this.banner1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MusicModeFragment.this.banner1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                MusicModeFragment.this.setupBanners();
                MusicModeFragment.this.connectSymphonyDevice();
            }
        });
    }

    /**
     * Reads the device's current music settings into the controls before sending is allowed. A
     * remote-only device is queried through the web service, whose response arrives as a hex
     * string. Any other device is queried with a raw command over the local connection. A device
     * not in music mode unlocks sending after 500 ms, and no device at all unlocks it at once.
     */
    private void connectSymphonyDevice() {
        Ctrl_Mini_RGB_Symphony_new_0xa2 device = (Ctrl_Mini_RGB_Symphony_new_0xa2) getTabActivity().getCurrentDevice();
        if (device != null) {
            if (device.isMusicMode()) {
                Observable observable;
                Consumer onNext;
                Consumer onError;
                if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                    getTabActivity().showLoadingDialog();
                    observable = WelrerioService.sendRequestCommand2(device.getMacAddress(), ProtocolCommands.buildQueryStatusCommand(), 13);
                    onNext = (Consumer<String>) result -> applyRemoteResponse(result);
                    // On a failed remote query, the loading dialog closes and sending unlocks
                    // after 500 ms; the controls keep their defaults.
                    onError = new ErrorConsumer() {
                        private void markReady() {
                            MusicModeFragment.this.readyToSend = true;
                        }

                        @Override
                        public void onRequestError(RequestErrorException e2) {
                            MusicModeFragment.this.getTabActivity().dismissLoadingDialog();
                            App.getMainHandler().postDelayed(() -> markReady(), 500);
                        }
                    };
                } else {
                    getTabActivity().showLoadingDialog();
                    // The local query runs inside an `Observable` that emits `fetchDeviceStatus`'s
                    // result as its single item, wrapped by `RxHelper`.
                    observable = RxHelper.wrap(Observable.create(emitter -> fetchDeviceStatus(emitter)));
                    onNext = result -> onStatusReceived(result);
                    onError = (Consumer<Throwable>) throwable -> onStatusError(throwable);
                }
                // Both branches subscribe in the same way; only the source and the handlers
                // differ.
                observable.subscribe(onNext, onError);
            } else {
                // Devices not in music mode keep the default controls and only wait 500 ms
                // before sending.
                App.getMainHandler().postDelayed(new Runnable() {
                    public void run() {
                        MusicModeFragment.this.enableSending();
                    }
                }, 500);
            }
        } else {
            enableSending();
        }
    }

    private void enableSending() {
        this.readyToSend = true;
    }

    /**
     * Fills both carousels and attaches their auto-scroll helpers. `onHueBannerChanged` and
     * `onColorBannerChanged` index these lists with `iconIndex - 1`, so each item's first number
     * must equal its 1-based place in its list.
     */
    private void setupBanners() {
        this.bannerItems1.clear();
        this.bannerItems1.add(new ColorHolder(1, R.drawable.banner_1_1, R.drawable.banner_1_2, false, false, 1));
        this.bannerItems1.add(new ColorHolder(2, R.drawable.banner_1_1, R.drawable.banner_1_2, false, true, 1));
        this.bannerItems1.add(new ColorHolder(3, R.drawable.banner_1_1, R.drawable.banner_1_2, false, true, 2));
        this.bannerItems1.add(new ColorHolder(4, R.drawable.banner_2_1, R.drawable.banner_2_2, false, false, 1));
        this.bannerItems1.add(new ColorHolder(5, R.drawable.banner_2_1, R.drawable.banner_2_2, false, true, 3));
        this.bannerItems1.add(new ColorHolder(6, R.drawable.banner_2_1, R.drawable.banner_2_2, false, true, 4));
        this.bannerItems1.add(new ColorHolder(7, R.drawable.banner_3_1, R.drawable.banner_3_2, false, false, 1));
        this.bannerItems1.add(new ColorHolder(8, R.drawable.banner_3_1, R.drawable.banner_3_2, false, true, 1));
        this.bannerItems1.add(new ColorHolder(9, R.drawable.banner_3_1, R.drawable.banner_3_2, false, true, 2));
        this.bannerItems1.add(new ColorHolder(10, R.drawable.banner_4_1, R.drawable.banner_4_2, false, false, 1));
        this.bannerItems1.add(new ColorHolder(11, R.drawable.banner_4_1, R.drawable.banner_4_2, false, true, 3));
        this.bannerItems1.add(new ColorHolder(12, R.drawable.banner_4_1, R.drawable.banner_4_2, false, true, 4));
        this.bannerItems1.add(new ColorHolder(13, R.drawable.banner_5_1, R.drawable.banner_5_2, false, false, 1));
        this.bannerItems1.add(new ColorHolder(14, R.drawable.banner_5_1, R.drawable.banner_5_2, false, true, 1));
        this.bannerItems1.add(new ColorHolder(15, R.drawable.banner_5_1, R.drawable.banner_5_2, false, true, 2));
        this.bannerItems1.add(new ColorHolder(16, R.drawable.banner_6_1, R.drawable.banner_6_2, false, false, 1));
        this.bannerItems1.add(new ColorHolder(17, R.drawable.banner_6_1, R.drawable.banner_6_2, false, true, 3));
        this.bannerItems1.add(new ColorHolder(18, R.drawable.banner_6_1, R.drawable.banner_6_2, false, true, 4));
        this.bannerItems1.add(new ColorHolder(19, R.drawable.banner_7_1, R.drawable.banner_7_2, true, false, 1));
        this.bannerItems1.add(new ColorHolder(20, R.drawable.banner_7_1, R.drawable.banner_7_2, true, true, 1));
        this.bannerItems1.add(new ColorHolder(21, R.drawable.banner_7_1, R.drawable.banner_7_2, true, true, 2));
        this.bannerItems1.add(new ColorHolder(22, R.drawable.banner_8_1, R.drawable.banner_8_2, true, false, 1));
        this.bannerItems1.add(new ColorHolder(23, R.drawable.banner_8_1, R.drawable.banner_8_2, true, true, 3));
        this.bannerItems1.add(new ColorHolder(24, R.drawable.banner_8_1, R.drawable.banner_8_2, true, true, 4));
        this.bannerItems1.add(new ColorHolder(25, R.drawable.banner_9_1, R.drawable.banner_9_2, false, false, 1));
        this.bannerItems1.add(new ColorHolder(26, R.drawable.banner_9_1, R.drawable.banner_9_2, false, true, 1));
        this.bannerItems1.add(new ColorHolder(27, R.drawable.banner_9_1, R.drawable.banner_9_2, false, true, 2));
        this.bannerItems1.add(new ColorHolder(28, R.drawable.banner_10_1, R.drawable.banner_10_2, true, false, 1));
        this.bannerItems1.add(new ColorHolder(29, R.drawable.banner_10_1, R.drawable.banner_10_2, true, true, 1));
        this.bannerItems1.add(new ColorHolder(30, R.drawable.banner_10_1, R.drawable.banner_10_2, true, true, 2));
        // Orientation 0 is `LinearLayoutManager.HORIZONTAL`, so the pattern thumbnails scroll
        // sideways.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getTabActivity(), 0, false);
        this.banner1.setLayoutManager(linearLayoutManager);
        this.bannerAdapter1 = new ThumbnailAdapter(this.bannerItems1);
        this.banner1.setAdapter(this.bannerAdapter1);
        this.autoScroller1 = new CarouselHelper();
        // The carousel starts far into its page range, and page numbers are reduced modulo the
        // list size. 300000 % 30 = 0, so the first visible page is the first item.
        this.autoScroller1.setItemPadding(300000);
        this.banner1Position = 300000;
        this.autoScroller1.attach(this.banner1);
        this.bannerItems2.clear();
        this.bannerItems2.add(new ColorHolder(1, R.drawable.banner1, false));
        this.bannerItems2.add(new ColorHolder(2, R.drawable.banner2, false));
        this.bannerItems2.add(new ColorHolder(3, R.drawable.banner3, false));
        this.bannerItems2.add(new ColorHolder(4, R.drawable.banner4, false));
        this.bannerItems2.add(new ColorHolder(5, R.drawable.banner5, false));
        this.bannerItems2.add(new ColorHolder(6, R.drawable.banner6, false));
        this.bannerItems2.add(new ColorHolder(7, R.drawable.banner7, false));
        this.bannerItems2.add(new ColorHolder(8, R.drawable.banner8, false));
        this.bannerItems2.add(new ColorHolder(9, R.drawable.banner9, false));
        this.bannerItems2.add(new ColorHolder(10, R.drawable.banner10, false));
        this.bannerItems2.add(new ColorHolder(11, R.drawable.banner11, true));
        this.bannerItems2.add(new ColorHolder(12, R.drawable.banner12, false));
        this.bannerItems2.add(new ColorHolder(13, R.drawable.banner13, false));
        this.bannerItems2.add(new ColorHolder(14, R.drawable.banner14, true));
        this.bannerItems2.add(new ColorHolder(15, R.drawable.banner15, true));
        this.bannerItems2.add(new ColorHolder(16, R.drawable.banner16, false));
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(getTabActivity(), 0, false);
        this.banner2.setLayoutManager(linearLayoutManager2);
        this.bannerAdapter2 = new ThumbnailAdapter(this.bannerItems2);
        this.banner2.setAdapter(this.bannerAdapter2);
        this.autoScroller2 = new CarouselHelper();
        // 1300000 % 16 = 0, so this carousel also opens on its first item.
        this.autoScroller2.setItemPadding(1300000);
        this.banner2Position = 1300000;
        this.autoScroller2.attach(this.banner2);
        // Page listeners are attached last, after both adapters and helpers exist, because each
        // callback uses them.
        this.banner1.setOnPageChangeListener(index -> onHueBannerChanged(index));
        this.banner2.setOnPageChangeListener(index -> onColorBannerChanged(index));
    }

    /**
     * Turns a raw carousel page into its item, marks it selected, and records its 1-based index.
     * For example, page 300031 gives 300031 % 30 = 1, which is the second item with index 2. The
     * current point and base colours are copied onto the newly selected item. The base-colour
     * slider stays usable only if the item is tintable.
     */
    private void onHueBannerChanged(int position) {
        ColorHolder item = this.bannerItems1.get(position % this.bannerItems1.size());
        this.bannerAdapter1.setSelectedItem(item);
        this.banner1Position = item.iconIndex;
        setSeekBarEnabled(this.sb_col, item.tintable);
        this.bannerItems1.get(this.banner1Position - 1).setSecondaryColor(this.pointHue);
        this.bannerItems1.get(this.banner1Position - 1).setPrimaryColor(this.colHue);
        scheduleSettingsSend();
    }

    /**
     * Works like `onHueBannerChanged` for the 16 mode-2 patterns. For example, page 1300017 gives
     * 1300017 % 16 = 1, the second item. Only the single mode-2 colour is copied onto the item.
     */
    private void onColorBannerChanged(int position) {
        ColorHolder item = this.bannerItems2.get(position % this.bannerItems2.size());
        this.bannerAdapter2.setSelectedItem(item);
        this.banner2Position = item.iconIndex;
        setSeekBarEnabled(this.sb_color, item.tintable);
        this.bannerItems2.get(this.banner2Position - 1).setPrimaryColor(this.colorHue);
        scheduleSettingsSend();
    }

    /**
     * Starts recording at once when the microphone permission is already granted, or below API 23.
     * The request code 110 links the permission request to `onRequestPermissionsResult`.
     */
    @TargetApi(23)
    private void requestRecordPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] perms = {"android.permission.RECORD_AUDIO"};
            // Without the grant, permission is requested and recording
            // does not start here.
            if (this.activity.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(perms, 110);
                return;
            }
        }
        startRecording();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Recording starts after a grant only if the app microphone is still chosen and music is
        // still playing, since either may have changed while the dialog was open.
        if (requestCode == 110 && this.appMicEnabled && this.musicPlaying && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    /**
     * Puts the current connection into music mode, then binds `RecordService` with
     * `BIND_AUTO_CREATE`. The result arrives in `RecordServiceConnection`. `App.statusCode` is set
     * to 1 for a bulb host activity and 2 for an RGB host. The activity's stop-on-stop query flag
     * is turned off here and turned back on in `stopMusicMode`.
     */
    private void startRecording() {
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().changeMusicMode(true);
        }
        Intent intent = new Intent(this.activity, RecordService.class);
        // The connection object is created once and reused, so `stopMusicMode` can unbind the same
        // instance.
        if (this.recordConnection == null) {
            this.recordConnection = new RecordServiceConnection();
        }
        if (this.activity instanceof ActivityTabForBulb) {
            App.getInstance().statusCode = 1;
        } else if (this.activity instanceof ActivityTabForRGB) {
            App.getInstance().statusCode = 2;
        }
        getTabActivity().bindService(intent, this.recordConnection, Context.BIND_AUTO_CREATE);
        getTabActivity().setStopQueryOnStop(false);
    }

    /**
     * Reverses `startRecording`. Dropping the binder stops sensitivity changes from reaching the
     * service. The connection is unbound only if it exists and is then nulled, so repeated calls
     * (from `bindControls`, `setRecordingEnabled` and `onDestroyView`) do not unbind twice.
     */
    private void stopMusicMode() {
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().changeMusicMode(false);
        }
        if (this.recordBinder != null) {
            this.recordBinder = null;
        }
        // `getTabActivity()` is checked because this also runs from `onDestroyView`.
        if (getTabActivity() != null) {
            getTabActivity().setStopQueryOnStop(true);
            if (this.recordConnection != null) {
                getTabActivity().unbindService(this.recordConnection);
                this.recordConnection = null;
            }
        }
    }

    /**
     * Sets the initial mode-1 layout and device-microphone source, then attaches the slider
     * listeners. Each listener acts only in `onStopTrackingTouch`, so a drag produces one change
     * when released. Hue sliders are reversed: progress p gives hue 359 − p, so p = 119 gives hue
     * 240.
     */
    private void bindControls() {
        this.btn_mode1.setSelected(true);
        this.btn_mode2.setSelected(false);
        setMode2Layout(false);
        setAppMicMode(false);
        this.sb_point.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The point colour takes its brightness from `sb_light`: a progress of 50 gives
                // HSV value 0.5.
                MusicModeFragment.this.pointHue = ColorUtils.hsvToColor(359 - seekBar.getProgress(), 1.0d, MusicModeFragment.this.sb_light.getProgress() / 100.0d);
                // The bounds check skips the item update while `banner1Position` still holds the
                // 300000 starting offset.
                if (MusicModeFragment.this.banner1Position - 1 < MusicModeFragment.this.bannerItems1.size()) {
                    ((ColorHolder) MusicModeFragment.this.bannerItems1.get(MusicModeFragment.this.banner1Position - 1)).setSecondaryColor(MusicModeFragment.this.pointHue);
                }
                // The new point colour is pushed into both adapters, not only the mode-1 one.
                MusicModeFragment.this.bannerAdapter1.setSecondaryColor(MusicModeFragment.this.pointHue);
                MusicModeFragment.this.bannerAdapter2.setSecondaryColor(MusicModeFragment.this.pointHue);
                MusicModeFragment.this.scheduleSettingsSend();
            }
        });
        this.sb_col.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MusicModeFragment.this.colHue = ColorUtils.hsvToColor(359 - seekBar.getProgress(), 1.0d, 1.0d);
                if (MusicModeFragment.this.banner1Position - 1 < MusicModeFragment.this.bannerItems1.size()) {
                    ((ColorHolder) MusicModeFragment.this.bannerItems1.get(MusicModeFragment.this.banner1Position - 1)).setPrimaryColor(MusicModeFragment.this.colHue);
                }
                MusicModeFragment.this.bannerAdapter1.setPrimaryColor(MusicModeFragment.this.colHue);
                MusicModeFragment.this.bannerAdapter2.setPrimaryColor(MusicModeFragment.this.colHue);
                MusicModeFragment.this.scheduleSettingsSend();
            }
        });
        // The mode-2 colour is stored only on the selected mode-2 item; no adapter is told.
        this.sb_color.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MusicModeFragment.this.colorHue = ColorUtils.hsvToColor(359 - seekBar.getProgress(), 1.0d, 1.0d);
                if (MusicModeFragment.this.banner2Position - 1 < MusicModeFragment.this.bannerItems2.size()) {
                    ((ColorHolder) MusicModeFragment.this.bannerItems2.get(MusicModeFragment.this.banner2Position - 1)).setPrimaryColor(MusicModeFragment.this.colorHue);
                }
                MusicModeFragment.this.scheduleSettingsSend();
            }
        });
        // The two sensitivity sliders mirror each other: mode 1 owns `sb_sensitive` and mode 2
        // owns `sb_sensitive_2`, and each listener ignores releases outside its mode.
        // `sendMusicSettings` reads the opposite slider from the one dragged. It still sees the
        // new value because the mirror `setProgress` runs long before the 300 ms delayed send.
        this.sb_sensitive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!MusicModeFragment.this.mode2Enabled) {
                    if (MusicModeFragment.this.recordBinder != null) {
                        MusicModeFragment.this.recordBinder.setSensitivity(seekBar.getProgress());
                    }
                    MusicModeFragment.this.scheduleSettingsSend();
                    MusicModeFragment.this.sb_sensitive_2.setProgress(seekBar.getProgress());
                }
            }
        });
        // In mode 1, `sb_light` does one of two jobs. While the point colour is selected, it only
        // changes the point colour's brightness. Otherwise it sets `lightLevel`, the brightness
        // that `sendMusicSettings` uses in mode 1, and mirrors it into `sb_light_2`.
        this.sb_light.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!MusicModeFragment.this.mode2Enabled) {
                    if (MusicModeFragment.this.pointSelected) {
                        MusicModeFragment.this.pointHue = ColorUtils.hsvToColor(359 - MusicModeFragment.this.sb_point.getProgress(), 1.0d, seekBar.getProgress() / 100.0d);
                    } else {
                        MusicModeFragment.this.lightLevel = seekBar.getProgress();
                        MusicModeFragment.this.sb_light_2.setProgress(seekBar.getProgress());
                    }
                    MusicModeFragment.this.scheduleSettingsSend();
                }
            }
        });
        // In mode 2, `sendMusicSettings` reads this slider directly; it is copied into `sb_light`
        // but not into `lightLevel`.
        this.sb_light_2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (MusicModeFragment.this.mode2Enabled) {
                    MusicModeFragment.this.sb_light.setProgress(seekBar.getProgress());
                    MusicModeFragment.this.scheduleSettingsSend();
                }
            }
        });
        this.sb_sensitive_2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (MusicModeFragment.this.mode2Enabled) {
                    if (MusicModeFragment.this.recordBinder != null) {
                        MusicModeFragment.this.recordBinder.setSensitivity(seekBar.getProgress());
                    }
                    MusicModeFragment.this.scheduleSettingsSend();
                    MusicModeFragment.this.sb_sensitive.setProgress(seekBar.getProgress());
                }
            }
        });
    }

    /**
     * Decodes the remote hex reply into the same byte layout as the local status and applies it
     * right away. `readyToSend` is still false at that point, so the `scheduleSettingsSend` calls
     * made while restoring controls do not echo the state back. Sending unlocks 500 ms later.
     */
    private void applyRemoteResponse(String response) {
        getTabActivity().dismissLoadingDialog();
        App.getMainHandler().postDelayed(new Runnable() {
            public void run() {
                MusicModeFragment.this.enableSendingAfterRemote();
            }
        }, 500);
        applyDeviceStatus(HexUtils.hexToBytes(response));
    }

    private void enableSendingAfterRemote() {
        this.readyToSend = true;
    }

    private void fetchDeviceStatus(ObservableEmitter emitter) {
        // The value 3000 is passed through to `TimerCommands.sendRawCommand` unchanged, and its
        // result becomes the observable's item.
        emitter.onNext(TimerCommands.sendRawCommand(getTabActivity().getCurrentDevice(), 3000));
    }

    /**
     * The status is applied only when the result code is 0 and it carries data. Sending unlocks
     * after 500 ms either way, so a failed read still leaves the screen usable with default
     * controls.
     */
    private void onStatusReceived(Object result) {
        ApiResult pair = (ApiResult) result;
        byte[] status = (byte[]) pair.getData();
        if (pair.getCode() == 0 && status != null) {
            applyDeviceStatus(status);
        }
        App.getMainHandler().postDelayed(new Runnable() {
            public void run() {
                MusicModeFragment.this.enableSendingAfterStatus();
            }
        }, 500);
        getTabActivity().dismissLoadingDialog();
    }

    private void enableSendingAfterStatus() {
        this.readyToSend = true;
    }

    /**
     * A failed local read keeps the default controls, closes the dialog and unlocks sending after
     * 500 ms.
     */
    private void onStatusError(Throwable throwable) {
        getTabActivity().dismissLoadingDialog();
        App.getMainHandler().postDelayed(new Runnable() {
            public void run() {
                MusicModeFragment.this.enableSendingAfterError();
            }
        }, 500);
    }

    private void enableSendingAfterError() {
        this.readyToSend = true;
    }

    /**
     * Builds the settings command from the active mode's state. The first flag is true only when
     * the device microphone is chosen and music is playing. The pattern number is 255 while
     * looping, otherwise the selected banner index. Mode 2 sends `colorHue` in both colour slots,
     * while mode 1 sends `pointHue` and `colHue`. Example: mode 1, not looping, item 5, device
     * microphone, playing gives flag true and pattern 5.
     */
    private void sendMusicSettings() {
        ArrayList<BaseDeviceInfo> localDevices = getTabActivity().getLocalDeviceInfos();
        CommandPackageColorSettings command3 = null;
        CommandPackageColorSettings command = new CommandPackageColorSettings(localDevices, (!this.appMicEnabled) && this.musicPlaying, this.mode2Enabled, this.loopEnabled ? 255 : this.mode2Enabled ? this.banner2Position : this.banner1Position, this.mode2Enabled ? this.colorHue : this.pointHue, this.mode2Enabled ? this.colorHue : this.colHue, this.mode2Enabled ? this.sb_sensitive.getProgress() : this.sb_sensitive_2.getProgress(), this.mode2Enabled ? this.sb_light_2.getProgress() : this.lightLevel);
        ArrayList<BaseDeviceInfo> remoteDevices = getTabActivity().getRemoteDeviceInfos();
        // A remote command is built only when remote devices exist; otherwise `null` is passed as
        // the second command.
        if (remoteDevices.size() > 0) {
            command3 = new CommandPackageColorSettings(remoteDevices, (!this.appMicEnabled) && this.musicPlaying, this.mode2Enabled, this.loopEnabled ? 255 : this.mode2Enabled ? this.banner2Position : this.banner1Position, this.mode2Enabled ? this.colorHue : this.pointHue, this.mode2Enabled ? this.colorHue : this.colHue, this.mode2Enabled ? this.sb_sensitive.getProgress() : this.sb_sensitive_2.getProgress(), this.mode2Enabled ? this.sb_light_2.getProgress() : this.lightLevel);
        }
        getTabActivity().sendCommand(command, command3, false);
        // Each addressed device is marked with mode byte 98 after the send.
        for (BaseDeviceInfo d : localDevices) {
            d.setCurrentMode((byte) 98);
        }
        for (BaseDeviceInfo d2 : remoteDevices) {
            d2.setCurrentMode((byte) 98);
        }
        // Clearing `sendPending` 100 ms after the settings go out lets audio levels flow again.
        App.getMainHandler().postDelayed(this.resetRunnable, 100);
    }

    private void clearSendPending() {
        this.sendPending = false;
    }

    /**
     * A single shared instance, so `scheduleSettingsSend` can cancel a queued clear with
     * `removeCallbacks`.
     */
    private Runnable resetRunnable = new Runnable() {
        public void run() {
            MusicModeFragment.this.clearSendPending();
        }
    };
    /**
     * A single instance, so that onDestroyView can cancel queued settings sends.
     */
    private Runnable sendRunnable = new Runnable() {
        public void run() {
            MusicModeFragment.this.sendMusicSettings();
        }
    };
    /**
     * Receives levels from `RecordService`, scales each one through `MathUtil.map` with the ranges
     * 0–1 and 0–150, and passes the truncated integer to `sendAudioLevel`.
     */
    private RecordService.SpectrumListener audioListener = new RecordService.SpectrumListener() {
        @Override
        public void onSpectrum(int source, float level, byte[] audioBytes) {
            float mic = MathUtil.map(0.0f, 1.0f, 0.0f, 150.0f, level);
            Log.e("music", "music = " + mic);
            MusicModeFragment.this.sendAudioLevel((int) mic);
        }
    };

    /**
     * Both `setAppMicMode` and `play` pass `appMicEnabled && musicPlaying`, so recording runs only
     * in that combined state.
     */
    private void setRecordingEnabled(boolean enabled) {
        if (enabled) {
            requestRecordPermission();
        } else {
            stopMusicMode();
        }
    }

    /**
     * Throttles live audio. The first level after a clear is sent to local devices only and sets
     * `sendPending`; later levels are dropped until `resetRunnable` clears it 100 ms later. That
     * allows at most one level per 100 ms, and none while a settings send is queued.
     */
    private void sendAudioLevel(int level) {
        if (this.readyToSend && !this.sendPending) {
            this.sendPending = true;
            ArrayList<BaseDeviceInfo> localDevices = getTabActivity().getLocalDeviceInfos();
            getTabActivity().sendCommand(new CommandPackageByteValue(localDevices, level), null, false);
            for (BaseDeviceInfo d : localDevices) {
                d.setCurrentMode((byte) 98);
            }
            App.getMainHandler().postDelayed(this.resetRunnable, 100);
        }
    }

    /**
     * Before `readyToSend` is set, a change is not queued, so it reaches the device only through a
     * later send. Setting `sendPending` pauses audio levels, and removing `resetRunnable` stops an
     * earlier clear from reopening them before these settings go out. Each call posts its own
     * send; earlier queued sends are not removed.
     */
    private void scheduleSettingsSend() {
        if (this.readyToSend) {
            this.sendPending = true;
            App.getMainHandler().removeCallbacks(this.resetRunnable);
            App.getMainHandler().postDelayed(this.sendRunnable, 300);
        }
    }

    /**
     * While looping, both colour sliders are enabled whatever the selected items allow, and
     * `sendMusicSettings` sends pattern 255.
     */
    private void setLoopMode(boolean enabled) {
        this.loopEnabled = enabled;
        ImageView imageView = this.iv_top;
        int i = enabled ? R.drawable.loop2 : R.drawable.loop1;
        imageView.setImageResource(i);
        if (enabled) {
            setSeekBarEnabled(this.sb_col, true);
            setSeekBarEnabled(this.sb_color, true);
        } else {
            // Leaving loop mode restores each slider's enabled state from its selected item. This
            // maps a position still at its starting offset to its item by the modulo.
            setSeekBarEnabled(this.sb_col, this.bannerItems1.get(this.banner1Position - 1 < this.bannerItems1.size() ? this.banner1Position - 1 : this.banner1Position % this.bannerItems1.size()).tintable);
            setSeekBarEnabled(this.sb_color, this.bannerItems2.get(this.banner2Position - 1 < this.bannerItems2.size() ? this.banner2Position - 1 : this.banner2Position % this.bannerItems2.size()).tintable);
        }
        scheduleSettingsSend();
    }

    /**
     * Swaps the highlighted icon and text colour between the two microphone choices, queues a
     * settings send, then starts or stops recording to match the new source.
     */
    private void setAppMicMode(boolean enabled) {
        this.appMicEnabled = enabled;
        this.iv_app_mic.setImageResource(enabled ? R.drawable.microphone_blue : R.drawable.microphone_grey);
        this.iv_device_mic.setImageResource(enabled ? R.drawable.microphone_grey : R.drawable.microphone_blue);
        this.tv_app_mic.setTextColor(enabled ? -16396299 : -7829368);
        this.tv_device_mic.setTextColor(enabled ? -7829368 : -16396299);
        scheduleSettingsSend();
        setRecordingEnabled(this.appMicEnabled && this.musicPlaying);
    }

    /**
     * Enables or greys out a slider and swaps its track drawable. The old track's bounds are
     * copied onto the new drawable so it keeps the same size and position.
     */
    private void setSeekBarEnabled(SeekBar bar, boolean enabled) {
        bar.setEnabled(enabled);
        bar.setClickable(enabled);
        bar.setFocusable(enabled);
        Drawable drawable = getTabActivity().getResources().getDrawable(enabled ? R.drawable.shape_seek_bar : R.drawable.shape_seek_bar_gray);
        Rect bounds = bar.getProgressDrawable().getBounds();
        bar.setProgressDrawable(drawable);
        bar.getProgressDrawable().setBounds(bounds);
    }

    /**
     * Shows the controls of one mode and hides the other's. If looping was on, loop mode is
     * switched off and both carousels resume, so a mode change always leaves loop mode off.
     */
    private void setMode2Layout(boolean mode2) {
        this.mode2Enabled = mode2;
        if (mode2) {
            // The hidden banner stays INVISIBLE so it
            // keeps its space in the layout.
            this.rl_color.setVisibility(View.VISIBLE);
            this.rl_light.setVisibility(View.VISIBLE);
            this.rl_sensitive.setVisibility(View.VISIBLE);
            this.ll_1.setVisibility(View.GONE);
            this.ll_2.setVisibility(View.GONE);
            this.fl_1.setVisibility(View.GONE);
            this.fl_2.setVisibility(View.GONE);
            this.btn_mode1.setSelected(false);
            this.btn_mode2.setSelected(true);
            this.banner1.setVisibility(View.INVISIBLE);
            this.banner2.setVisibility(View.VISIBLE);
        } else {
            this.btn_mode1.setSelected(true);
            this.btn_mode2.setSelected(false);
            this.banner1.setVisibility(View.VISIBLE);
            this.banner2.setVisibility(View.INVISIBLE);
            this.rl_color.setVisibility(View.GONE);
            this.rl_light.setVisibility(View.GONE);
            this.rl_sensitive.setVisibility(View.GONE);
            this.ll_1.setVisibility(View.VISIBLE);
            this.ll_2.setVisibility(View.VISIBLE);
            this.fl_1.setVisibility(View.VISIBLE);
            this.fl_2.setVisibility(View.VISIBLE);
        }
        if (this.loopEnabled) {
            setLoopMode(false);
            this.autoScroller2.resume();
            this.autoScroller1.resume();
        }
        scheduleSettingsSend();
    }

    /**
     * Expects at least 12 bytes. Byte 1 equal to 1 means playing, and byte 2 equal to 38 selects
     * mode 2. Byte 3 is the pattern index, bytes 4–6 and 7–9 are two RGB colours, byte 10 is
     * sensitivity and byte 11 is brightness. `& 255` turns a signed byte such as −1 into 255.
     * Colours become slider positions through their hue: rgb(0,255,0) has hue 120, which gives
     * progress 239.
     */
    private void applyDeviceStatus(byte[] status) {
        boolean playing = status[1] == 1;
        boolean mode2 = status[2] == 38;
        int bannerIndex = status[3] & 255;
        int colorRgb = Color.rgb(status[4] & 255, status[5] & 255, status[6] & 255);
        int colorHue = Color.rgb(status[7] & 255, status[8] & 255, status[9] & 255);
        int sensitivity = status[10] & 255;
        int brightness = status[11] & 255;
        setMode2Layout(mode2);
        float[] hsv = new float[3];
        if (mode2) {
            this.banner2Position = bannerIndex;
            Color.colorToHSV(colorHue, hsv);
            this.sb_color.setProgress(359 - ((int) hsv[0]));
            // The carousel scrolls to the page whose modulo gives this index. Index 5 gives
            // 1300004, and 1300004 % 16 = 4, which is list position 4, the item with index 5.
            this.autoScroller2.scrollToPosition(bannerIndex + 1300000 - 1);
        } else {
            this.banner1Position = bannerIndex;
            Color.colorToHSV(colorHue, hsv);
            this.sb_col.setProgress(359 - ((int) hsv[0]));
            Color.colorToHSV(colorRgb, hsv);
            this.sb_point.setProgress(359 - ((int) hsv[0]));
            // Index 5 gives 300004, and 300004 % 30 = 4, which is again the item with index 5.
            this.autoScroller1.scrollToPosition(bannerIndex + 300000 - 1);
        }
        this.sb_sensitive.setProgress(sensitivity);
        this.sb_sensitive_2.setProgress(sensitivity);
        this.sb_light.setProgress(brightness);
        this.sb_light_2.setProgress(brightness);
        this.lightLevel = brightness;
        // `play()` toggles `musicPlaying`, so this turns playback on only because `onCreateView`
        // left it false.
        if (playing) {
            play();
        }
    }

    @Override
    public void onDestroyView() {
        // The queued send must be cancelled before `unbind` clears the view fields, because
        // `sendMusicSettings` reads slider progress.
        App.getMainHandler().removeCallbacks(this.sendRunnable);
        this.unbinder.unbind();
        stopMusicMode();
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding the page while music plays calls the `play` toggle, which turns playback off,
        // stops recording and queues a settings send.
        if (!isVisibleToUser && this.musicPlaying) {
            play();
        }
    }

    @OnClick(R.id.ll_app_mic)
    void appMic() {
        // The app microphone is refused while any remote device is present; `sendAudioLevel` only
        // addresses local devices.
        if (getTabActivity().getRemoteDeviceInfos().size() > 0) {
            getTabActivity().showToastResId(R.string.str_mic_remote);
            return;
        }
        setAppMicMode(true);
    }

    /**
     * Only chooses which of the brightness and sensitivity sliders is shown; the values are
     * untouched.
     */
    @OnClick(R.id.btn_bright)
    void bright() {
        this.iv_bright.setImageResource(R.drawable.cloose2);
        this.iv_sensitive.setImageResource(R.drawable.cloose1);
        this.sb_light.setVisibility(View.VISIBLE);
        this.sb_sensitive.setVisibility(View.GONE);
    }

    @OnClick(R.id.btn_col)
    void col() {
        this.iv_col.setImageResource(R.drawable.cloose2);
        this.iv_point.setImageResource(R.drawable.cloose1);
        this.sb_col.setVisibility(View.VISIBLE);
        this.sb_point.setVisibility(View.GONE);
        // Clearing `pointSelected` makes later `sb_light` releases set `lightLevel`. The slider is
        // reset to `lightLevel` because it may still show the point colour's brightness.
        this.pointSelected = false;
        this.sb_light.setProgress(this.lightLevel);
    }

    @OnClick(R.id.ll_device_mic)
    void deviceMic() {
        setAppMicMode(false);
    }

    @OnClick(R.id.btn_mode_1)
    void mode1() {
        setMode2Layout(false);
        // `setMode2Layout` has already queued a send, so this posts a second one.
        scheduleSettingsSend();
    }

    @OnClick(R.id.btn_mode_2)
    void mode2() {
        setMode2Layout(true);
        scheduleSettingsSend();
    }

    @OnClick(R.id.iv_play)
    void play() {
        // Toggles playback; the same method serves both the play button and `applyDeviceStatus`.
        this.musicPlaying = !this.musicPlaying;
        this.iv_play.setImageResource(this.musicPlaying ? R.drawable.play : R.drawable.stop);
        scheduleSettingsSend();
        setRecordingEnabled(this.appMicEnabled && this.musicPlaying);
    }

    @OnClick(R.id.btn_point)
    void point() {
        this.iv_point.setImageResource(R.drawable.cloose2);
        this.iv_col.setImageResource(R.drawable.cloose1);
        this.sb_point.setVisibility(View.VISIBLE);
        this.sb_col.setVisibility(View.GONE);
        // After this, `sb_light` releases adjust the point colour's brightness instead of
        // `lightLevel`; the slider position is not reset.
        this.pointSelected = true;
    }

    @OnClick(R.id.btn_sensitive)
    void sensitive() {
        this.iv_sensitive.setImageResource(R.drawable.cloose2);
        this.iv_bright.setImageResource(R.drawable.cloose1);
        this.sb_sensitive.setVisibility(View.VISIBLE);
        this.sb_light.setVisibility(View.GONE);
    }

    @OnClick(R.id.iv_top)
    void topClick() {
        // Only the visible carousel is paused while looping, and resumed when looping ends.
        setLoopMode(!this.loopEnabled);
        if (this.loopEnabled) {
            CarouselHelper autoScroller = this.mode2Enabled ? this.autoScroller2 : this.autoScroller1;
            autoScroller.pause();
        } else {
            CarouselHelper autoScroller2 = this.mode2Enabled ? this.autoScroller2 : this.autoScroller1;
            autoScroller2.resume();
        }
    }
}
