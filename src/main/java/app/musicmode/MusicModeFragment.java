/*
 * Drives a music-reactive lighting screen: two horizontal carousels offer auto and manual presets,
 * sliders set hues, brightness and sensitivity, and toggles switch music on, full brightness and a
 * left/right option. Each user change goes through scheduleDataSend, which after 300 ms builds one
 * CommandPackageColorSettings for local devices and, when any exist, one for remote devices. While
 * the left option and music are both on, a bound RecordService delivers spectrum callbacks that
 * sendSensitivity forwards as single-value packets, throttled by the shared requestBusy flag.
 * Nothing is sent until sessionReady is set, 500 ms after the device's stored state has been read
 * back and applied to the controls on first layout.
 */
package app.musicmode;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import app.layout.CarouselHelper;
import app.layout.ColorHolder;
import app.layout.ThumbnailAdapter;
import common.ApiResult;
import remote.ErrorConsumer;
import rx.RxHelper;
import app.user.AppSettings;
import app.util.ColorUtils;
import util.HexUtils;
import app.util.MathUtil;

import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.ActivityTabForBulb;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.BaseFragment;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.CommandPackageByteValue;
import com.welrerio.wifi.COMM.Protocol.CommandPackageColorSettings;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.R;
import com.welrerio.wifi.Record.RecordService;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.activity.NewSymphony.view.AutoFilingRecyclerView.AutoFilingRecyclerView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * State is split by mode: the A fields and primary carousel serve auto mode, the B/C fields and
 * secondary carousel serve manual mode, and sendMusicPacket picks between them with manualMode.
 * Views are bound in onCreateView, click listeners in onViewCreated, and the carousels are built
 * only after the first layout pass.
 */
public class MusicModeFragment extends BaseFragment {

    /**
     * Adapters over itemsPrimary and itemsSecondary; the hue listeners push the chosen colors into
     * both adapters so the thumbnails preview them.
     */
    private ThumbnailAdapter adapterPrimary, adapterSecondary;
    /**
     * Clears requestBusy; it is posted 100 ms after each packet, and scheduleDataSend removes it
     * so a pending reset cannot reopen the throttle before the scheduled packet goes out.
     */
    private Runnable resetRunnable;
    private boolean sensorModeFlag;
    /**
     * Created in populateSlots, so they stay null until the first layout; code that reaches them
     * earlier must not run while fullBrightness is set.
     */
    private CarouselHelper snapHelperA = null;
    private CarouselHelper snapHelperB = null;
    /**
     * leftModeSelected and musicEnabled together decide both whether audio is recorded here and
     * the first flag of each packet; sessionReady gates every send and requestBusy throttles live
     * audio levels.
     */
    private boolean manualMode, musicEnabled, leftModeSelected, fullBrightness, hueSeekMode, deviceLinked, sessionReady, requestBusy;
    private RecordService.RecordBinder recordBinder;
    private RecordService.SpectrumListener audioListener;
    /**
     * Raw lists of ColorHolder; each holder's iconIndex is kept equal to its list position plus
     * one, which the page and hue handlers rely on when they index with presetIndex - 1.
     */
    private ArrayList itemsPrimary = new ArrayList();
    private ArrayList itemsSecondary = new ArrayList();
    /**
     * presetIndexA and presetIndexB hold either a 1-based iconIndex or the carousel start position
     * set in populateSlots; colorA and colorB are the auto secondary and primary colors, colorC
     * the manual color, and brightnessValue the brightness shared by seekBrightnessA and
     * seekBrightnessB.
     */
    private int presetIndexA, presetIndexB, colorA, colorB, colorC, brightnessValue;
    /**
     * Non-null only between startRecordService and stopMusicMode; stopMusicMode uses it to decide
     * whether there is a binding to undo.
     */
    private MusicServiceConnection serviceConnection;
    AutoFilingRecyclerView recyclerPrimary;
    AutoFilingRecyclerView recyclerSecondary;
    Button btnAutoMode;
    Button btnManualMode;
    ImageView ivOptionLeft;
    TextView tvOptionLeft;
    ImageView ivOptionRight;
    TextView tvOptionRight;
    SeekBar seekHueA;
    SeekBar seekHueB;
    SeekBar seekBrightnessA;
    SeekBar seekBrightnessB;
    SeekBar seekHueC;
    SeekBar seekSensitivityA;
    SeekBar seekSensitivityB;
    ImageView ivMusicToggle;
    RelativeLayout panelManualA;
    RelativeLayout panelManualB;
    RelativeLayout panelManualC;
    ImageView ivFullBrightToggle;
    ImageView ivModeIconA;
    ImageView ivModeIconB;
    ImageView ivRhythmIcon;
    ImageView ivSpectrumIcon;
    LinearLayout panelLeftLinear;
    FrameLayout frameLeft;
    LinearLayout panelRightLinear;
    FrameLayout frameRight;

    /**
     * Sets the defaults the screen starts from; onCreateView resets the mode flags again, so a
     * recreated view also starts in auto mode with music off.
     */
    public MusicModeFragment() {
        MusicModeFragment _this = this;
        this.snapHelperA = null;
        this.snapHelperB = null;
        this.itemsPrimary = new ArrayList();
        this.itemsSecondary = new ArrayList();
        this.manualMode = false;
        this.musicEnabled = false;
        this.leftModeSelected = true;
        this.fullBrightness = false;
        this.hueSeekMode = true;
        this.presetIndexA = 0;
        this.presetIndexB = 0;
        // -65536 is 0xFFFF0000, opaque red, used for all three colors.
        this.colorA = -65536;
        this.colorB = -65536;
        this.colorC = -65536;
        this.brightnessValue = 100;
        this.sensorModeFlag = false;
        this.deviceLinked = false;
        this.sessionReady = false;
        this.requestBusy = false;
        // Built once so that the same instance can later be removed from the main handler by
        // scheduleDataSend.
        this.resetRunnable = () -> _this.clearBusyFlag();
        this.audioListener = new RecordService.SpectrumListener() {
            @Override
            public void onSpectrum(int freq, float db, byte[] spectrum) {
                // Only the decibel value is used; it goes through MathUtil.mapRange with the
                // bounds 0-1 and 0-150, and the result is cast to int before sending.
                float normalized = MathUtil.mapRange(0.0f, 1.0f, 0.0f, 150.0f, db);
                Log.e("music", "music = " + normalized);
                // sendSensitivity drops the value if the session is not ready or a packet went out
                // less than 100 ms ago.
                _this.sendSensitivity((int) normalized);
            }
        };
    }

    // ---- Manual mode toggle ----

    private void setManualMode(boolean manual) {
        // Assigns manualMode and branches on the new value in one step; manual mode shows the
        // three manual panels and the secondary carousel and hides the auto panels, auto mode does
        // the reverse.
        if (this.manualMode = manual) {
            this.panelManualA.setVisibility(View.VISIBLE);
            this.panelManualB.setVisibility(View.VISIBLE);
            this.panelManualC.setVisibility(View.VISIBLE);
            this.panelLeftLinear.setVisibility(View.GONE);
            this.panelRightLinear.setVisibility(View.GONE);
            this.frameLeft.setVisibility(View.GONE);
            this.frameRight.setVisibility(View.GONE);
            this.btnAutoMode.setSelected(false);
            this.btnManualMode.setSelected(true);
            // INVISIBLE rather than GONE keeps the hidden carousel in the layout with its size.
            this.recyclerPrimary.setVisibility(View.INVISIBLE);
            this.recyclerSecondary.setVisibility(View.VISIBLE);
        } else {
            this.btnAutoMode.setSelected(true);
            this.btnManualMode.setSelected(false);
            this.recyclerPrimary.setVisibility(View.VISIBLE);
            this.recyclerSecondary.setVisibility(View.INVISIBLE);
            this.panelManualA.setVisibility(View.GONE);
            this.panelManualB.setVisibility(View.GONE);
            this.panelManualC.setVisibility(View.GONE);
            this.panelLeftLinear.setVisibility(View.VISIBLE);
            this.panelRightLinear.setVisibility(View.VISIBLE);
            this.frameLeft.setVisibility(View.VISIBLE);
            this.frameRight.setVisibility(View.VISIBLE);
        }
        // Switching mode always leaves full brightness off and both carousels running, since
        // toggleFullBrightness paused only the carousel of the mode that was active.
        if (this.fullBrightness) {
            this.setFullBrightness(false);
            this.snapHelperB.resume();
            this.snapHelperA.resume();
        }
        // setFullBrightness also schedules a send, so leaving full brightness posts two sends;
        // both read the fields when they fire and carry the same state.
        this.scheduleDataSend();
    }

    // ---- Restore device state from response ----

    private void applyDeviceState(byte[] raw) {
        // Reply layout read here: byte 1 power, byte 2 mode (38 selects manual), byte 3 preset,
        // bytes 4-6 and 7-9 two RGB colors, byte 10 sensitivity and byte 11 brightness, so the
        // array must hold at least 12 bytes.
        boolean manualMode = (raw[2] == 38);
        boolean power = (raw[1] == 1);
        // & 0xFF turns a signed byte into 0-255, e.g. byte -56 becomes 200.
        int preset = raw[3] & 0xFF;
        int colorA = Color.rgb(raw[4] & 0xFF, raw[5] & 0xFF, raw[6] & 0xFF);
        int colorB = Color.rgb(raw[7] & 0xFF, raw[8] & 0xFF, raw[9] & 0xFF);
        int sensitivity = raw[10] & 0xFF;
        int brightness = raw[11] & 0xFF;

        // Both callers post sessionReady 500 ms later, so this restore runs with sends blocked and
        // the scheduleDataSend calls made by setManualMode and toggleMusicEnabled return early
        // instead of echoing the state back to the device.
        this.setManualMode(manualMode);

        float[] hsv = new float[3];
        if (manualMode) {
            this.presetIndexB = preset;
            Color.colorToHSV(colorB, hsv);
            // Hue sliders are inverted: progress = 359 - hue, so a stored color with hue 120 sets
            // progress 239, and the listeners undo this with 359 - progress.
            this.seekHueC.setProgress(359 - (int) hsv[0]);
            // The offset puts the wanted item where page % size in onSecondaryPageChanged finds
            // it: with 16 items, preset 3 gives 1300002, and 1300002 % 16 = 2, the item whose
            // iconIndex is 3.
            this.snapHelperB.scrollToPosition(preset + 1299999);
        } else {
            this.presetIndexA = preset;
            Color.colorToHSV(colorB, hsv);
            this.seekHueB.setProgress(359 - (int) hsv[0]);
            Color.colorToHSV(colorA, hsv);
            this.seekHueA.setProgress(359 - (int) hsv[0]);
            // Same mapping for the full 30-item auto list: preset 4 gives 300003, and 300003 % 30
            // = 3, the item whose iconIndex is 4.
            this.snapHelperA.scrollToPosition(preset + 299999);
        }
        // Both sensitivity sliders and both brightness sliders get the same value, since
        // sendMusicPacket reads a different slider of each pair depending on mode.
        this.seekSensitivityB.setProgress(sensitivity);
        this.seekSensitivityA.setProgress(sensitivity);
        this.seekBrightnessA.setProgress(brightness);
        this.seekBrightnessB.setProgress(brightness);
        this.brightnessValue = brightness;
        // toggleMusicEnabled flips the flag, so this turns music on because the screen starts with
        // it off; it may also start audio recording when the left option is selected.
        if (power) {
            this.toggleMusicEnabled();
        }
    }

    // ---- Permissions & recording service ----

    private void requestRecordPermission() {
        String[] perms = {"android.permission.RECORD_AUDIO"};
        // Request code 110 is matched in
        // onRequestPermissionsResult.
        if (this.activity.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(perms, 110);
        } else {
            this.startRecordService();
        }
    }

    /**
     * Ends local audio capture: tells the current connection manager music mode is off, drops the
     * binder so no further sensitivity reaches it, and unbinds the service once, nulling
     * serviceConnection so a second call skips the unbind.
     */
    private void stopMusicMode() {
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().changeMusicMode(false);
        }
        if (this.recordBinder != null) {
            this.recordBinder = null;
        }
        if (this.getTabActivity() != null) {
            // Restores the value that startRecordService set to false while recording.
            this.getTabActivity().setStopQueryOnStop(true);
            if (this.serviceConnection != null) {
                this.getTabActivity().unbindService(this.serviceConnection);
                this.serviceConnection = null;
            }
        }
    }

    // ---- Start music session ----

    private void startMusicSession() {
        // The current device is cast to this controller type; when there is none, no state is read
        // back and sends are allowed at once.
        Ctrl_Mini_RGB_Symphony_new_0xa2 device =
                (Ctrl_Mini_RGB_Symphony_new_0xa2) this.getTabActivity().getCurrentDevice();
        if (device == null) {
            this.sessionReady = true;
            return;
        }

        // Only a device already in music mode has its state read back: remote-only devices are
        // queried through the web service, the others through TimerCommands on an Rx scheduler.
        if (device.isMusicMode()) {
            if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                this.getTabActivity().showLoadingDialog();
                byte[] cmd = ProtocolCommands.buildQueryStatusCommand();
                MusicModeFragment _this = this;
                // On success the hex reply is decoded and applied; on error the dialog closes and
                // sends open after 500 ms with the controls left at their defaults.
                WelrerioService.sendRequestCommand2(device.getMacAddress(), cmd, 13).subscribe(
                        (String response) -> _this.handleConfigResponse(response),
                        new ErrorConsumer() {
                            @Override
                            public void onRequestError(RequestErrorException e) {
                                _this.getTabActivity().dismissLoadingDialog();
                                // Inside the anonymous class this is the ErrorConsumer, so
                                // markReady is the private helper below, which sets sessionReady
                                // on the fragment.
                                App.getMainHandler().postDelayed(() -> this.markReady(), 500L);
                            }

                            private void markReady() {
                                _this.sessionReady = true;
                            }
                        });
            } else {
                this.getTabActivity().showLoadingDialog();
                MusicModeFragment _this = this;
                // emitPollResult issues the device command inside Observable.create and emits its
                // result; RxHelper.applySchedulers chooses the threads for the work and the
                // callbacks.
                RxHelper.applySchedulers(Observable.create(emitter -> _this.emitPollResult(emitter)))
                        .subscribe(
                                (Object result) -> _this.onPollResult(result),
                                (Throwable err) -> _this.onPollError(err));
            }
        } else {
            MusicModeFragment _this = this;
            // Nothing to restore, so the session only waits 500 ms before sends are allowed.
            App.getMainHandler().postDelayed(() -> _this.onPresetDelayElapsed(), 500L);
        }
    }

    // ---- Populate slot grids ----

    private void populateSlots() {
        // Thirty auto items in ten groups of three, each group sharing one drawable pair; their
        // iconIndex values 0x01-0x1e equal list position plus one.
        this.itemsPrimary.clear();
        this.itemsPrimary.add(new ColorHolder(0x01, R.drawable.music_auto_1_primary, R.drawable.music_auto_1_secondary, false, false, 1));
        this.itemsPrimary.add(new ColorHolder(0x02, R.drawable.music_auto_1_primary, R.drawable.music_auto_1_secondary, false, true, 1));
        this.itemsPrimary.add(new ColorHolder(0x03, R.drawable.music_auto_1_primary, R.drawable.music_auto_1_secondary, false, true, 2));
        this.itemsPrimary.add(new ColorHolder(0x04, R.drawable.music_auto_2_primary, R.drawable.music_auto_2_secondary, false, false, 1));
        this.itemsPrimary.add(new ColorHolder(0x05, R.drawable.music_auto_2_primary, R.drawable.music_auto_2_secondary, false, true, 3));
        this.itemsPrimary.add(new ColorHolder(0x06, R.drawable.music_auto_2_primary, R.drawable.music_auto_2_secondary, false, true, 4));
        this.itemsPrimary.add(new ColorHolder(0x07, R.drawable.music_auto_3_primary, R.drawable.music_auto_3_secondary, false, false, 1));
        this.itemsPrimary.add(new ColorHolder(0x08, R.drawable.music_auto_3_primary, R.drawable.music_auto_3_secondary, false, true, 1));
        this.itemsPrimary.add(new ColorHolder(0x09, R.drawable.music_auto_3_primary, R.drawable.music_auto_3_secondary, false, true, 2));
        this.itemsPrimary.add(new ColorHolder(0x0a, R.drawable.music_auto_4_primary, R.drawable.music_auto_4_secondary, false, false, 1));
        this.itemsPrimary.add(new ColorHolder(0x0b, R.drawable.music_auto_4_primary, R.drawable.music_auto_4_secondary, false, true, 3));
        this.itemsPrimary.add(new ColorHolder(0x0c, R.drawable.music_auto_4_primary, R.drawable.music_auto_4_secondary, false, true, 4));
        this.itemsPrimary.add(new ColorHolder(0x0d, R.drawable.music_auto_5_primary, R.drawable.music_auto_5_secondary, false, false, 1));
        this.itemsPrimary.add(new ColorHolder(0x0e, R.drawable.music_auto_5_primary, R.drawable.music_auto_5_secondary, false, true, 1));
        this.itemsPrimary.add(new ColorHolder(0x0f, R.drawable.music_auto_5_primary, R.drawable.music_auto_5_secondary, false, true, 2));
        this.itemsPrimary.add(new ColorHolder(0x10, R.drawable.music_auto_6_primary, R.drawable.music_auto_6_secondary, false, false, 1));
        this.itemsPrimary.add(new ColorHolder(0x11, R.drawable.music_auto_6_primary, R.drawable.music_auto_6_secondary, false, true, 3));
        this.itemsPrimary.add(new ColorHolder(0x12, R.drawable.music_auto_6_primary, R.drawable.music_auto_6_secondary, false, true, 4));
        this.itemsPrimary.add(new ColorHolder(0x13, R.drawable.music_auto_7_primary, R.drawable.music_auto_7_secondary, true, false, 1));
        this.itemsPrimary.add(new ColorHolder(0x14, R.drawable.music_auto_7_primary, R.drawable.music_auto_7_secondary, true, true, 1));
        this.itemsPrimary.add(new ColorHolder(0x15, R.drawable.music_auto_7_primary, R.drawable.music_auto_7_secondary, true, true, 2));
        this.itemsPrimary.add(new ColorHolder(0x16, R.drawable.music_auto_8_primary, R.drawable.music_auto_8_secondary, true, false, 1));
        this.itemsPrimary.add(new ColorHolder(0x17, R.drawable.music_auto_8_primary, R.drawable.music_auto_8_secondary, true, true, 3));
        this.itemsPrimary.add(new ColorHolder(0x18, R.drawable.music_auto_8_primary, R.drawable.music_auto_8_secondary, true, true, 4));
        this.itemsPrimary.add(new ColorHolder(0x19, R.drawable.music_auto_9_primary, R.drawable.music_auto_9_secondary, false, false, 1));
        this.itemsPrimary.add(new ColorHolder(0x1a, R.drawable.music_auto_9_primary, R.drawable.music_auto_9_secondary, false, true, 1));
        this.itemsPrimary.add(new ColorHolder(0x1b, R.drawable.music_auto_9_primary, R.drawable.music_auto_9_secondary, false, true, 2));
        this.itemsPrimary.add(new ColorHolder(0x1c, R.drawable.music_auto_10_primary, R.drawable.music_auto_10_secondary, true, false, 1));
        this.itemsPrimary.add(new ColorHolder(0x1d, R.drawable.music_auto_10_primary, R.drawable.music_auto_10_secondary, true, true, 1));
        this.itemsPrimary.add(new ColorHolder(0x1e, R.drawable.music_auto_10_primary, R.drawable.music_auto_10_secondary, true, true, 2));

        // true only if the current device, or every listed device, has protocol type 167
        boolean singleColorOnly = false;
        BaseDeviceInfo current = this.getTabActivity().getCurrentDevice();
        if (current == null) {
            // With no current device, the loop checks every listed device and leaves the flag
            // false at the first one whose type is not 167; an empty list also leaves it false.
            ArrayList allDevices = this.getTabActivity().getDeviceInfos();
            for (int i = 0; i < allDevices.size(); i++) {
                if (((BaseDeviceInfo) allDevices.get(i)).getProtocolType() != 167) {
                    singleColorOnly = false;
                    break;
                }
                singleColorOnly = true;
            }
        } else if (current.getProtocolType() == 167) {
            singleColorOnly = true;
        }

        // For such devices the auto list drops each holder whose checked field is set, plus
        // iconIndex 0x0d and 0x10, tested on the original numbers, and then renumbers iconIndex to
        // position plus one so presetIndexA - 1 still indexes the shortened list.
        if (singleColorOnly) {
            Iterator<ColorHolder> it = this.itemsPrimary.iterator();
            while (it.hasNext()) {
                ColorHolder holder = it.next();
                if (holder.checked || holder.iconIndex == 0x0d || holder.iconIndex == 0x10) {
                    it.remove();
                }
            }
            for (int j = 0; j < this.itemsPrimary.size(); j++) {
                ((ColorHolder) this.itemsPrimary.get(j)).iconIndex = j + 1;
            }
        }

        // Orientation 0 is LinearLayoutManager.HORIZONTAL, not reversed.
        LinearLayoutManager layoutA = new LinearLayoutManager(this.getTabActivity(), 0, false);
        this.recyclerPrimary.setLayoutManager(layoutA);
        this.adapterPrimary = new ThumbnailAdapter(this.itemsPrimary);
        this.recyclerPrimary.setAdapter(this.adapterPrimary);
        this.snapHelperA = new CarouselHelper();
        // 300000 here and 1300000 below are exact multiples of the full list sizes (30 and 16), so
        // that position maps to item 0 through page % size; presetIndexA starts at the position,
        // not at an iconIndex.
        this.snapHelperA.setItemPadding(300000);
        this.presetIndexA = 300000;
        this.snapHelperA.attach(this.recyclerPrimary);

        this.itemsSecondary.clear();
        // The first two manual thumbnails switch to single-color drawables for protocol-167
        // devices; the manual list itself keeps all 16 entries.
        this.itemsSecondary.add(new ColorHolder(0x01, singleColorOnly ? R.drawable.music_manual_1_single : R.drawable.music_manual_1, false));
        this.itemsSecondary.add(new ColorHolder(0x02, singleColorOnly ? R.drawable.music_manual_2_single : R.drawable.music_manual_2, false));
        this.itemsSecondary.add(new ColorHolder(0x03, R.drawable.music_manual_3, false));
        this.itemsSecondary.add(new ColorHolder(0x04, R.drawable.music_manual_4, false));
        this.itemsSecondary.add(new ColorHolder(0x05, R.drawable.music_manual_5, false));
        this.itemsSecondary.add(new ColorHolder(0x06, R.drawable.music_manual_6, false));
        this.itemsSecondary.add(new ColorHolder(0x07, R.drawable.music_manual_7, false));
        this.itemsSecondary.add(new ColorHolder(0x08, R.drawable.music_manual_8, false));
        this.itemsSecondary.add(new ColorHolder(0x09, R.drawable.music_manual_9, false));
        this.itemsSecondary.add(new ColorHolder(0x0a, R.drawable.music_manual_10, false));
        this.itemsSecondary.add(new ColorHolder(0x0b, R.drawable.music_manual_11, true));
        this.itemsSecondary.add(new ColorHolder(0x0c, R.drawable.music_manual_12, false));
        this.itemsSecondary.add(new ColorHolder(0x0d, R.drawable.music_manual_13, false));
        this.itemsSecondary.add(new ColorHolder(0x0e, R.drawable.music_manual_14, true));
        this.itemsSecondary.add(new ColorHolder(0x0f, R.drawable.music_manual_15, true));
        this.itemsSecondary.add(new ColorHolder(0x10, R.drawable.music_manual_16, false));

        LinearLayoutManager layoutB = new LinearLayoutManager(this.getTabActivity(), 0, false);
        this.recyclerSecondary.setLayoutManager(layoutB);
        this.adapterSecondary = new ThumbnailAdapter(this.itemsSecondary);
        this.recyclerSecondary.setAdapter(this.adapterSecondary);
        this.snapHelperB = new CarouselHelper();
        this.snapHelperB.setItemPadding(1300000);
        this.presetIndexB = 1300000;
        this.snapHelperB.attach(this.recyclerSecondary);

        final MusicModeFragment _this = this;
        // Page callbacks turn a carousel page into a preset, set the matching hue slider's enabled
        // state and schedule a send.
        this.recyclerPrimary.setOnPageChangeListener((int page) -> _this.onPrimaryPageChanged(page));
        this.recyclerSecondary.setOnPageChangeListener((int page) -> _this.onSecondaryPageChanged(page));
    }

    // ---- Record service binding ----

    private void startRecordService() {
        // Order: the connection manager is told music mode is on, App.statusCode is set from the
        // hosting activity type (1 for the bulb tab, 2 for the RGB tab, unchanged otherwise), then
        // the service is bound and query stopping is turned off.
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().changeMusicMode(true);
        }
        Intent intent = new Intent(this.activity, RecordService.class);
        // Reuses an existing connection object; stopMusicMode nulls it after unbinding.
        if (this.serviceConnection == null) {
            this.serviceConnection = new MusicServiceConnection();
        }
        if (this.activity instanceof ActivityTabForBulb) {
            App.getInstance().statusCode = 1;
        } else if (this.activity instanceof ActivityTabForRGB) {
            App.getInstance().statusCode = 2;
        }
        // Context.BIND_AUTO_CREATE, so the service is created on bind if it is not
        // already running.
        this.getTabActivity().bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        this.getTabActivity().setStopQueryOnStop(false);
    }

    // ---- SeekBar change listeners ----

    private void bindSeekBarListeners() {
        // Runs from onCreateView while sessionReady is false, so the setManualMode and
        // setLeftModeSelected calls below only set up the views; the snap helpers are still null,
        // which setManualMode passes over only because fullBrightness was just cleared.
        // setLeftModeSelected(false) also means the screen starts with the right option chosen and
        // calls stopMusicMode, which finds nothing bound yet.
        this.btnAutoMode.setSelected(true);
        this.btnManualMode.setSelected(false);

        // Saved by onPause from seekSensitivityA; 100 when nothing has been saved.
        int savedSensitivity = AppSettings.getInstance().getInt("MusicModeSensitivity", 100);
        this.seekSensitivityA.setProgress(savedSensitivity);
        this.seekSensitivityB.setProgress(savedSensitivity);
        this.setManualMode(false);
        this.setLeftModeSelected(false);

        final MusicModeFragment _this = this;

        // Every listener acts only in onStopTrackingTouch, so one drag leads to at most one
        // scheduled send.
        this.seekHueA.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Auto secondary color: inverted hue, full saturation and the brightness slider as
                // value, e.g. progress 59 with brightness 50 gives hue 300 at value 0.5.
                _this.colorA = ColorUtils.hsvToColor(359 - bar.getProgress(), 1.0, (double) _this.seekBrightnessA.getProgress() / 100.0);
                // While presetIndexA still holds the carousel start position 300000 this check
                // fails and only the adapters are updated.
                if (_this.presetIndexA - 1 < _this.itemsPrimary.size()) {
                    ((ColorHolder) _this.itemsPrimary.get(_this.presetIndexA - 1)).setSecondaryColor(_this.colorA);
                }
                _this.adapterPrimary.setSecondaryColor(_this.colorA);
                _this.adapterSecondary.setSecondaryColor(_this.colorA);
                _this.scheduleDataSend();
            }
        });

        this.seekHueB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The auto primary color always uses full value; the brightness slider is not
                // applied to it.
                _this.colorB = ColorUtils.hsvToColor(359 - bar.getProgress(), 1.0, 1.0);
                if (_this.presetIndexA - 1 < _this.itemsPrimary.size()) {
                    ((ColorHolder) _this.itemsPrimary.get(_this.presetIndexA - 1)).setPrimaryColor(_this.colorB);
                }
                _this.adapterPrimary.setPrimaryColor(_this.colorB);
                _this.adapterSecondary.setPrimaryColor(_this.colorB);
                _this.scheduleDataSend();
            }
        });

        this.seekHueC.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                _this.colorC = ColorUtils.hsvToColor(359 - bar.getProgress(), 1.0, 1.0);
                // Same guard as above, for the manual list and presetIndexB.
                if (_this.presetIndexB - 1 < _this.itemsSecondary.size()) {
                    ((ColorHolder) _this.itemsSecondary.get(_this.presetIndexB - 1)).setPrimaryColor(_this.colorC);
                }
                _this.scheduleDataSend();
            }
        });

        this.seekSensitivityA.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // seekSensitivityA acts in auto mode and seekSensitivityB in manual mode, but
                // sendMusicPacket reads the other slider of the pair, so the copy made here before
                // the 300 ms send fires is what carries the value into the packet.
                if (!_this.manualMode) {
                    if (_this.recordBinder != null) {
                        _this.recordBinder.setSensitivity(bar.getProgress());
                    }
                    _this.scheduleDataSend();
                    _this.seekSensitivityB.setProgress(bar.getProgress());
                }
            }
        });

        this.seekBrightnessA.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (!_this.manualMode) {
                    // While seekHueA is shown this bar sets the value component of colorA;
                    // otherwise it sets brightnessValue and mirrors it to seekBrightnessB.
                    if (_this.hueSeekMode) {
                        _this.colorA = ColorUtils.hsvToColor(359 - _this.seekHueA.getProgress(), 1.0, (double) bar.getProgress() / 100.0);
                        _this.scheduleDataSend();
                    } else {
                        _this.brightnessValue = bar.getProgress();
                        _this.seekBrightnessB.setProgress(bar.getProgress());
                        _this.scheduleDataSend();
                    }
                }
            }
        });

        this.seekBrightnessB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // In manual mode sendMusicPacket reads seekBrightnessB directly; the copy to
                // seekBrightnessA keeps the auto slider in step.
                if (_this.manualMode) {
                    _this.brightnessValue = bar.getProgress();
                    _this.seekBrightnessA.setProgress(bar.getProgress());
                    _this.scheduleDataSend();
                }
            }
        });

        this.seekSensitivityB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (_this.manualMode) {
                    if (_this.recordBinder != null) {
                        _this.recordBinder.setSensitivity(bar.getProgress());
                    }
                    _this.scheduleDataSend();
                    _this.seekSensitivityA.setProgress(bar.getProgress());
                }
            }
        });
    }

    // ---- Lambda delay callbacks ----

    private void onStartDelayElapsed() {
        // Opens sends 500 ms after a web-service reply has been applied.
        this.sessionReady = true;
    }

    private void handleConfigResponse(String response) {
        // The ready flag is posted before the reply is decoded and applied, yet the apply still
        // runs with sends blocked because the post fires 500 ms later.
        this.getTabActivity().dismissLoadingDialog();
        MusicModeFragment _this = this;
        App.getMainHandler().postDelayed(() -> _this.onStartDelayElapsed(), 500L);
        byte[] bytes = HexUtils.hexToBytes(response);
        this.applyDeviceState(bytes);
    }

    private void emitPollResult(ObservableEmitter emitter) {
        // 3000 is passed as-is to TimerCommands.sendRawCommand; onPollResult casts the emitted
        // value to ApiResult.
        emitter.onNext(TimerCommands.sendRawCommand(this.getTabActivity().getCurrentDevice(), 3000));
    }

    private void onBulbDelayElapsed() {
        this.sessionReady = true;
    }

    private void onPollResult(Object rawResult) {
        ApiResult result = (ApiResult) rawResult;
        byte[] data = (byte[]) result.getData();
        // The state is applied only for code 0 with a non-null byte payload; in every case sends
        // open 500 ms later.
        if (result.getCode() == 0 && data != null) {
            this.applyDeviceState(data);
        }
        MusicModeFragment _this = this;
        App.getMainHandler().postDelayed(() -> _this.onBulbDelayElapsed(), 500L);
        this.getTabActivity().dismissLoadingDialog();
    }

    private void onRgbDelayElapsed() {
        this.sessionReady = true;
    }

    private void onPollError(Throwable err) {
        // A failed read leaves the defaults in place and still opens sends after 500 ms.
        this.getTabActivity().dismissLoadingDialog();
        MusicModeFragment _this = this;
        App.getMainHandler().postDelayed(() -> _this.onRgbDelayElapsed(), 500L);
    }

    private void onPresetDelayElapsed() {
        this.sessionReady = true;
    }

    private void onSecondaryPageChanged(int page) {
        // page can be far beyond the list size because of the carousel offset; the remainder picks
        // the item, e.g. page 1300005 with 16 items gives index 5, iconIndex 6.
        int realIdx = page % this.itemsSecondary.size();
        ColorHolder holder = (ColorHolder) this.itemsSecondary.get(realIdx);
        this.adapterSecondary.setSelectedItem(holder);
        this.presetIndexB = holder.iconIndex;
        // Hue C is usable only for tintable holders; the current colorC is pushed into the holder
        // so its thumbnail shows it.
        this.setSeekBarEnabled(this.seekHueC, holder.tintable);
        ((ColorHolder) this.itemsSecondary.get(this.presetIndexB - 1)).setPrimaryColor(this.colorC);
        this.scheduleDataSend();
    }

    private void onPrimaryPageChanged(int page) {
        int realIdx = page % this.itemsPrimary.size();
        ColorHolder holder = (ColorHolder) this.itemsPrimary.get(realIdx);
        this.adapterPrimary.setSelectedItem(holder);
        // iconIndex equals realIdx + 1 after populateSlots, so the two get calls below address the
        // same holder that was just selected.
        this.presetIndexA = holder.iconIndex;
        this.setSeekBarEnabled(this.seekHueB, holder.tintable);
        ((ColorHolder) this.itemsPrimary.get(this.presetIndexA - 1)).setSecondaryColor(this.colorA);
        ((ColorHolder) this.itemsPrimary.get(this.presetIndexA - 1)).setPrimaryColor(this.colorB);
        this.scheduleDataSend();
    }

    private void clearBusyFlag() {
        // Ends the throttle window opened by sendSensitivity or scheduleDataSend.
        this.requestBusy = false;
    }

    private void sendMusicPacket() {
        ArrayList localDevices = this.getTabActivity().getLocalDeviceInfos();
        // Remote devices get their own package; when there are none remoteCmd stays null.
        ArrayList remoteDevices = this.getTabActivity().getRemoteDeviceInfos();
        // Manual mode sends colorC as both colors; speed is read from the other mode's sensitivity
        // slider, which the listeners keep equal, and brightness from seekBrightnessB or
        // brightnessValue.
        int preset = this.manualMode ? this.presetIndexB : this.presetIndexA;
        int color1 = this.manualMode ? this.colorC : this.colorA;
        int color2 = this.manualMode ? this.colorC : this.colorB;
        int speed = (this.manualMode ? this.seekSensitivityA : this.seekSensitivityB).getProgress();
        int brightness = this.manualMode ? this.seekBrightnessB.getProgress() : this.brightnessValue;

        CommandPackageColorSettings localCmd = new CommandPackageColorSettings(
                localDevices,
                !this.leftModeSelected && this.musicEnabled,
                this.manualMode,
                this.fullBrightness ? 255 : preset,
                color1, color2, speed, brightness);

        CommandPackageColorSettings remoteCmd = null;
        if (remoteDevices.size() > 0) {
            remoteCmd = new CommandPackageColorSettings(
                    remoteDevices,
                    !this.leftModeSelected && this.musicEnabled,
                    this.manualMode,
                    this.fullBrightness ? 255 : preset,
                    color1, color2, speed, brightness);
        }

        this.getTabActivity().sendCommand(localCmd, remoteCmd, false);

        // Each device that was sent to gets state byte 98.
        for (BaseDeviceInfo info : (ArrayList<BaseDeviceInfo>) localDevices) {
            info.setStateByte((byte) 98);
        }
        for (BaseDeviceInfo info : (ArrayList<BaseDeviceInfo>) remoteDevices) {
            info.setStateByte((byte) 98);
        }

        // Reopens sendSensitivity 100 ms after the packet; scheduleDataSend removes this runnable
        // if another change arrives first.
        App.getMainHandler().postDelayed(this.resetRunnable, 100L);
    }

    // ---- Toggle recording ----

    private void toggleRecording(boolean enable) {
        if (enable) {
            // Starting goes through the permission check; stopping needs none.
            this.requestRecordPermission();
        } else {
            this.stopMusicMode();
        }
    }

    // ---- Send live audio level ----

    private void sendSensitivity(int value) {
        // Levels are dropped until the session is ready and while a settings send is pending or
        // within 100 ms of the last packet, which limits audio packets to about one per 100 ms.
        if (!this.sessionReady) return;
        if (!this.requestBusy) {
            this.requestBusy = true;
            ArrayList localDevices = this.getTabActivity().getLocalDeviceInfos();
            // Live levels go to local devices only; the remote slot is null.
            CommandPackageByteValue cmd = new CommandPackageByteValue(localDevices, value);
            this.getTabActivity().sendCommand(cmd, null, false);
            for (BaseDeviceInfo info : (ArrayList<BaseDeviceInfo>) localDevices) {
                info.setStateByte((byte) 98);
            }
            App.getMainHandler().postDelayed(this.resetRunnable, 100L);
        }
    }

    /**
     * Each call posts its own 300 ms send and removes only the pending reset, keeping requestBusy
     * set so live levels pause while a settings packet is pending.
     */
    private void scheduleDataSend() {
        if (!this.sessionReady) return;
        this.requestBusy = true;
        App.getMainHandler().removeCallbacks(this.resetRunnable);
        MusicModeFragment _this = this;
        App.getMainHandler().postDelayed(() -> _this.sendMusicPacket(), 300L);
    }

    // ---- Toggle full brightness ----

    private void setFullBrightness(boolean enable) {
        // Full brightness enables both hue sliders whatever the preset; turning it off restores
        // each slider to the tintable state of the selected holder.
        this.fullBrightness = enable;
        this.ivFullBrightToggle.setImageResource(enable ? R.drawable.act_music_full_ok : R.drawable.act_music_full_off);
        if (enable) {
            this.setSeekBarEnabled(this.seekHueB, true);
            this.setSeekBarEnabled(this.seekHueC, true);
        } else {
            // While presetIndexA or presetIndexB still holds the carousel start position, the
            // first item is used, since that position maps to item 0.
            this.setSeekBarEnabled(this.seekHueB, ((ColorHolder) this.itemsPrimary.get(this.presetIndexA - 1 < this.itemsPrimary.size() ? this.presetIndexA - 1 : 0)).tintable);
            this.setSeekBarEnabled(this.seekHueC, ((ColorHolder) this.itemsSecondary.get(this.presetIndexB - 1 < this.itemsSecondary.size() ? this.presetIndexB - 1 : 0)).tintable);
        }
        this.scheduleDataSend();
    }

    private void setLeftModeSelected(boolean selected) {
        this.leftModeSelected = selected;
        this.ivOptionLeft.setImageResource(selected ? R.drawable.act_music_radio_ok : R.drawable.act_music_radio_off);
        this.ivOptionRight.setImageResource(selected ? R.drawable.act_music_radio_off : R.drawable.act_music_radio_ok);
        // The selected option is drawn in 0xFF05CFF5 and the other in 0xFF888888.
        this.tvOptionLeft.setTextColor(selected ? 0xFF05CFF5 : 0xFF888888);
        this.tvOptionRight.setTextColor(selected ? 0xFF888888 : 0xFF05CFF5);
        this.scheduleDataSend();
        // Recording runs only while both the left option and music are on.
        this.toggleRecording(selected && this.musicEnabled);
    }

    private void setSeekBarEnabled(SeekBar bar, boolean enabled) {
        bar.setEnabled(enabled);
        bar.setClickable(enabled);
        bar.setFocusable(enabled);
        Drawable drawable = this.getTabActivity().getResources().getDrawable(
                enabled ? R.drawable.brightnessprogress : R.drawable.brightnessprogressno);
        // Bounds are read before the swap and copied onto the new drawable so it fills the same
        // area as the old one.
        Rect bounds = bar.getProgressDrawable().getBounds();
        bar.setProgressDrawable(drawable);
        bar.getProgressDrawable().setBounds(bounds);
    }

    // ---- onClick: toggle full brightness ----

    void toggleFullBrightness() {
        this.setFullBrightness(!this.fullBrightness);
        // Only the carousel of the current mode is paused or resumed; setManualMode later resumes
        // both when it clears full brightness.
        if (this.fullBrightness) {
            if (this.manualMode) {
                this.snapHelperB.pause();
            } else {
                this.snapHelperA.pause();
            }
        } else if (this.manualMode) {
            this.snapHelperB.resume();
        } else {
            this.snapHelperA.resume();
        }
    }

    // ---- onClick: left mode (with remote-device check) ----

    void selectLeftModeOrWarn() {
        ArrayList remoteDevices = this.getTabActivity().getRemoteDeviceInfos();
        // The left option is refused with a toast while any remote device is listed.
        if (remoteDevices.size() > 0) {
            this.getTabActivity().showToastResId(R.string.music_mode_remote_unsupported);
        } else {
            this.setLeftModeSelected(true);
        }
    }

    // ---- onClick: swap brightness panels ----

    void showBrightnessTab() {
        // seekBrightnessA and seekSensitivityA share one slot; this shows brightness, and
        // showBrightnessSlider shows sensitivity.
        this.ivSpectrumIcon.setImageResource(R.drawable.act_music_spectrum_ok);
        this.ivRhythmIcon.setImageResource(R.drawable.act_music_rhythm_off);
        this.seekBrightnessA.setVisibility(View.VISIBLE);
        this.seekSensitivityA.setVisibility(View.GONE);
    }

    // ---- onClick: show second hue slider ----

    void showSensitivityTab() {
        this.ivModeIconB.setImageResource(R.drawable.act_music_spectrum_ok);
        this.ivModeIconA.setImageResource(R.drawable.act_music_rhythm_off);
        this.seekHueB.setVisibility(View.VISIBLE);
        this.seekHueA.setVisibility(View.GONE);
        // With hueSeekMode false, seekBrightnessA edits brightnessValue, so it is reset to that
        // value instead of the colorA value it may have shown.
        this.hueSeekMode = false;
        this.seekBrightnessA.setProgress(this.brightnessValue);
    }

    // ---- onClick: right mode ----

    void selectRightMode() {
        this.setLeftModeSelected(false);
    }

    // ---- Fragment lifecycle ----

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout params of the XML root are not applied.
        View rootView = inflater.inflate(R.layout.fragment_music_mode, null);
        this.recyclerPrimary = (AutoFilingRecyclerView) rootView.findViewById(R.id.recycler_primary);
        this.recyclerSecondary = (AutoFilingRecyclerView) rootView.findViewById(R.id.recycler_secondary);
        this.btnAutoMode = (Button) rootView.findViewById(R.id.btn_auto_mode);
        this.btnManualMode = (Button) rootView.findViewById(R.id.btn_manual_mode);
        this.ivOptionLeft = (ImageView) rootView.findViewById(R.id.iv_option_left);
        this.tvOptionLeft = (TextView) rootView.findViewById(R.id.tv_option_left);
        this.ivOptionRight = (ImageView) rootView.findViewById(R.id.iv_option_right);
        this.tvOptionRight = (TextView) rootView.findViewById(R.id.tv_option_right);
        this.seekHueA = (SeekBar) rootView.findViewById(R.id.seek_hue_a);
        this.seekHueB = (SeekBar) rootView.findViewById(R.id.seek_hue_b);
        this.seekBrightnessA = (SeekBar) rootView.findViewById(R.id.seek_brightness_a);
        this.seekBrightnessB = (SeekBar) rootView.findViewById(R.id.seek_brightness_b);
        this.seekHueC = (SeekBar) rootView.findViewById(R.id.seek_hue_c);
        this.seekSensitivityA = (SeekBar) rootView.findViewById(R.id.seek_sensitivity_a);
        this.seekSensitivityB = (SeekBar) rootView.findViewById(R.id.seek_sensitivity_b);
        this.ivMusicToggle = (ImageView) rootView.findViewById(R.id.iv_music_toggle);
        this.panelManualA = (RelativeLayout) rootView.findViewById(R.id.panel_manual_a);
        this.panelManualB = (RelativeLayout) rootView.findViewById(R.id.panel_manual_b);
        this.panelManualC = (RelativeLayout) rootView.findViewById(R.id.panel_manual_c);
        this.ivFullBrightToggle = (ImageView) rootView.findViewById(R.id.iv_full_bright_toggle);
        this.ivModeIconA = (ImageView) rootView.findViewById(R.id.iv_mode_icon_a);
        this.ivModeIconB = (ImageView) rootView.findViewById(R.id.iv_mode_icon_b);
        this.ivRhythmIcon = (ImageView) rootView.findViewById(R.id.iv_rhythm_icon);
        this.ivSpectrumIcon = (ImageView) rootView.findViewById(R.id.iv_spectrum_icon);
        this.panelLeftLinear = (LinearLayout) rootView.findViewById(R.id.panel_left_linear);
        this.frameLeft = (FrameLayout) rootView.findViewById(R.id.frame_left);
        this.panelRightLinear = (LinearLayout) rootView.findViewById(R.id.panel_right_linear);
        this.frameRight = (FrameLayout) rootView.findViewById(R.id.frame_right);
        // Carousel height follows screen width: 93% of the width scaled by 574/1004, e.g. 1080 px
        // gives 1004 and then 574 px.
        float screenWidth = (float) this.getTabActivity().getResources().getDisplayMetrics().widthPixels;
        int cellHeight = (int) (screenWidth * 0.93f);
        int targetHeight = (int) ((float) (cellHeight * 574) / 1004.0f);
        // Reset here as well as in the constructor so a recreated view starts in auto mode with
        // music off and sends blocked until startMusicSession opens them.
        this.sessionReady = false;
        this.musicEnabled = false;
        this.manualMode = false;
        this.leftModeSelected = true;
        this.fullBrightness = false;
        this.requestBusy = false;
        ViewGroup.LayoutParams paramsA = this.recyclerPrimary.getLayoutParams();
        paramsA.height = targetHeight;
        this.recyclerPrimary.setLayoutParams(paramsA);
        ViewGroup.LayoutParams paramsB = this.recyclerSecondary.getLayoutParams();
        paramsB.height = targetHeight;
        this.recyclerSecondary.setLayoutParams(paramsB);
        // Must follow the view lookups above, since it sets slider progress and listeners on them.
        this.bindSeekBarListeners();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unbinds the record service before the view goes away.
        this.stopMusicMode();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null before onCreateView has run.
        if (this.seekSensitivityA != null) {
            AppSettings.getInstance().putInt("MusicModeSensitivity", this.seekSensitivityA.getProgress());
        }
    }

    // ---- Permission result ----

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 110) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startRecordService();
            } else if (!this.shouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO")) {
                String title = this.getString(R.string.record_permission_title);
                String message = this.getString(R.string.record_permission_message);
                this.activity.showConfirmDialog(title, message, new ActivityBase.BooleanCallback() {
                    @Override
                    public void onResult(boolean confirmed) {
                        if (confirmed) {
                            // A package: URI selects this app on the application-details settings
                            // screen.
                            Uri settingsUri = Uri.parse("package:" + App.getInstance().getAppPackageName());
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", settingsUri);
                            MusicModeFragment.this.startActivity(intent);
                            MusicModeFragment.this.startActivityForResult(intent, 121);
                        }
                    }
                });
            }
        }
    }

    // ---- onClick: auto mode ----

    void showAutoMode() {
        // setManualMode already schedules a send; this adds a second one with the same state.
        this.setManualMode(false);
        this.scheduleDataSend();
    }

    // ---- onClick: manual mode ----

    void showManualMode() {
        this.setManualMode(true);
        this.scheduleDataSend();
    }

    // ---- onClick: start/stop music ----

    void toggleMusicEnabled() {
        // The icon reflects the new state, the send carries it to the devices, and recording
        // follows musicEnabled && leftModeSelected.
        this.musicEnabled = !this.musicEnabled;
        this.ivMusicToggle.setImageResource(this.musicEnabled ? R.drawable.light_onoff_ok : R.drawable.light_onoff_off);
        this.scheduleDataSend();
        this.toggleRecording(this.musicEnabled && this.leftModeSelected);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final MusicModeFragment _this = this;
        // Waits for the first layout so the carousels have a size, then removes itself so slots
        // are built and the session is started once.
        this.recyclerPrimary.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                _this.recyclerPrimary.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                _this.populateSlots();
                _this.startMusicSession();
            }
        });

        view.findViewById(R.id.btn_auto_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _this.showAutoMode();
            }
        });

        view.findViewById(R.id.btn_manual_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _this.showManualMode();
            }
        });

        view.findViewById(R.id.iv_music_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _this.toggleMusicEnabled();
            }
        });

        view.findViewById(R.id.layout_option_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _this.selectRightMode();
            }
        });

        view.findViewById(R.id.layout_option_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _this.selectLeftModeOrWarn();
            }
        });

        view.findViewById(R.id.iv_full_bright_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _this.toggleFullBrightness();
            }
        });

        // Click targets do not match their names: btn_hue_a shows seekHueA, btn_hue_b shows
        // seekHueB, btn_sensitivity shows seekSensitivityA and btn_brightness shows
        // seekBrightnessA.
        view.findViewById(R.id.btn_hue_a).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _this.showSensitivitySlider();
            }
        });

        view.findViewById(R.id.btn_hue_b).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _this.showSensitivityTab();
            }
        });

        view.findViewById(R.id.btn_sensitivity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _this.showBrightnessSlider();
            }
        });

        view.findViewById(R.id.btn_brightness).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _this.showBrightnessTab();
            }
        });
    }

    // ---- onClick: slider switches ----

    void showSensitivitySlider() {
        // Shows seekHueA; hueSeekMode true makes seekBrightnessA edit the value component of
        // colorA.
        this.ivModeIconA.setImageResource(R.drawable.act_music_spectrum_ok);
        this.ivModeIconB.setImageResource(R.drawable.act_music_rhythm_off);
        this.seekHueA.setVisibility(View.VISIBLE);
        this.seekHueB.setVisibility(View.GONE);
        this.hueSeekMode = true;
    }

    void showBrightnessSlider() {
        // Shows seekSensitivityA in the slot it shares with seekBrightnessA.
        this.ivRhythmIcon.setImageResource(R.drawable.act_music_spectrum_ok);
        this.ivSpectrumIcon.setImageResource(R.drawable.act_music_rhythm_off);
        this.seekSensitivityA.setVisibility(View.VISIBLE);
        this.seekBrightnessA.setVisibility(View.GONE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the tab switches music off, which also stops recording.
        if (!isVisibleToUser && this.musicEnabled) {
            this.toggleMusicEnabled();
        }
    }

    // ---- Service connection ----

    class MusicServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the binder, attaches the spectrum listener so levels reach sendSensitivity,
            // and pushes the current sensitivity from seekSensitivityA.
            if (service != null) {
                MusicModeFragment.this.recordBinder = (RecordService.RecordBinder) service;
                if (MusicModeFragment.this.audioListener != null) {
                    MusicModeFragment.this.recordBinder.setSpectrumListener(MusicModeFragment.this.audioListener);
                }
                MusicModeFragment.this.recordBinder.setSensitivity(MusicModeFragment.this.seekSensitivityA.getProgress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
