/*
 * Shows a scene bitmap in a circular route view and streams it to an LED controller one pixel row
 * at a time. It also manages ten preset slots that are stored on the device. When the fragment
 * becomes visible, syncDeviceState obtains the scene speed and then calls sendTimeCommand, which
 * queries slot status; applyStatusPresets turns the reply into presetSlots entries and loads their
 * thumbnails in the background. A HandlerThread runs PixelScrollRunnable, which reads a row of
 * sourceBitmap at scrollOffset and hands it to sendColorGradient as a frame, then reposts itself
 * until the handler is cleared. The lazily created deviceClient is shared by the frame, preset and
 * colour commands, and releaseScrollResources drops it together with the thread, so
 * loadSceneBitmap needs a fresh startBitmapThread afterwards.
 */
package app.musicmode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.BaseFragment;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.ControllerClient;
import com.welrerio.wifi.COMM.LedCommandClient;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.Drawables;
import com.welrerio.wifi.Layouts;
import com.welrerio.wifi.Strings;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.activity.NewSymphony.ScenesEditActivity;
import com.welrerio.wifi.activity.NewSymphony.view.CircleRouteView;
import com.welrerio.wifi.activity.NewSymphony.view.ColorBar;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import common.ApiResult;
import remote.ErrorConsumer;
import rx.RxHelper;
import app.user.AppSettings;
import upload.SceneFileUploader;
import app.util.ColorUtils;
import util.HexUtils;

public class SymphonyBitmapFragment extends BaseFragment {
    /**
     * Same value as the literal request code that openSceneEditor passes and onActivityResult
     * checks.
     */
    private final int REQUEST_EDIT = 11111;

    /**
     * First entry of the tab activity's device list, set in onViewCreated; its connection status
     * decides between the remote web service path and a direct socket path throughout the class.
     */
    private BaseDeviceInfo deviceInfo;

    ColorBar colorBar;
    CircleRouteView circleRouteView;

    SeekBar brightnessSeekBar;
    SeekBar speedSeekBar;

    TextView titleText;

    ImageView presetImage0;
    ImageView presetImage1;
    ImageView presetImage2;
    ImageView presetImage3;
    ImageView presetImage4;
    ImageView presetImage5;
    ImageView presetImage6;
    ImageView presetImage7;
    ImageView presetImage8;
    ImageView presetImage9;

    /**
     * Keyed 0 to 9 and built in onCreateView; applyStatusPresets fills each entry from the
     * device's status reply.
     */
    private SparseArray<PresetSlot> presetSlots;

    /**
     * Set at the end of onViewCreated; setUserVisibleHint syncs device state only after this,
     * because the visibility hint can arrive before the view exists.
     */
    private boolean viewReady;

    /**
     * Created by startBitmapThread and nulled by releaseScrollResources; the scroll ticks and
     * their frame sends run on this thread, off the main thread.
     */
    private HandlerThread bitmapThread;
    private Handler bitmapHandler;
    /**
     * Id of the scene last returned by the editor; saving a slot requires it and resumeSceneStream
     * reloads it.
     */
    private String sceneMd5;

    /**
     * Guards sendColorGradient against overlapping sends; a tick that finds it set drops its frame
     * instead of waiting.
     */
    private AtomicBoolean sendingFlag = new AtomicBoolean(false);
    /**
     * Used two ways: onViewCreated derives scrollStep from it, and sendColorGradient uses it as
     * the number of RGB points per frame; syncDeviceState replaces the default with the device's
     * value.
     */
    private float sceneSpeed = 300.0f;
    private Bitmap sourceBitmap = null;
    /**
     * Row of sourceBitmap for the next frame; it advances by scrollStep and wraps to 0 once it
     * reaches the bitmap height.
     */
    private int scrollOffset = 0;
    /**
     * Row buffer reused across ticks and reallocated only when the bitmap width changes.
     */
    private int[] scrollPixels = null;
    /**
     * Mirrors the visibility hint; a tick that sees false returns without reposting, which ends
     * the scroll loop.
     */
    private boolean userVisible2 = false;
    private File picturesDir;
    /**
     * Set true by every scroll tick and cleared by releaseScrollResources; the seek bars send
     * colour commands only while it is false.
     */
    private boolean scrollRunning = false;
    /**
     * Rows advanced per tick, computed in onViewCreated.
     */
    private int scrollStep;

    private LedCommandClient deviceClient;

    /**
     * Placeholder drawable per slot index, shown while a slot's thumbnail loads or when it fails
     * to load.
     */
    private int[] presetResIds = {Drawables.scene_slot_1, Drawables.scene_slot_2, Drawables.scene_slot_3, Drawables.scene_slot_4,
            Drawables.scene_slot_5, Drawables.scene_slot_6, Drawables.scene_slot_7, Drawables.scene_slot_8, Drawables.scene_slot_9, Drawables.scene_slot_10};

    /**
     * A single instance, so that removeCallbacks can cancel whatever tick is pending before a new
     * one is posted.
     */
    private PixelScrollRunnable scrollRunnable = new PixelScrollRunnable();

    /**
     * Does nothing; the title is only made visible and clickable when the tab holds two or more
     * devices.
     */
    private static final void onTitleClick(View v) {
    }

    /**
     * Each of the ten image handlers maps its view to a fixed slot index for selectPreset.
     */
    private void onPreset0Click(View v) {
        selectPreset(0);
    }

    private void onPreset1Click(View v) {
        selectPreset(1);
    }

    private void onPreset2Click(View v) {
        selectPreset(2);
    }

    private void onPreset3Click(View v) {
        selectPreset(3);
    }

    private void onPreset4Click(View v) {
        selectPreset(4);
    }

    private void onPreset5Click(View v) {
        selectPreset(5);
    }

    private void onPreset6Click(View v) {
        selectPreset(6);
    }

    private void onPreset7Click(View v) {
        selectPreset(7);
    }

    private void onPreset8Click(View v) {
        selectPreset(8);
    }

    private void onPreset9Click(View v) {
        selectPreset(9);
    }

    private boolean onPresetLongClick(View v) {
        longSelectPreset(9);
        return true;
    }

    private void onEditClick(View v) {
        openSceneEditor();
    }

    /**
     * Editing is refused for devices reachable only remotely. Otherwise the route view's bitmap
     * width goes to the editor as the "width" extra, and the result returns to onActivityResult
     * under request 11111.
     */
    void openSceneEditor() {
        if (this.deviceInfo.getConnectionStatus().equals(BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)) {
            getTabActivity().showToastResId(Strings.remote_edit_unsupported);
            return;
        }
        Intent intent = new Intent(getActivity(), ScenesEditActivity.class);
        intent.putExtra("width", this.circleRouteView.getBitmapW());
        startActivityForResult(intent, 11111);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Activity.RESULT_OK only re-reads the device's slots. 22222 loads the
        // returned scene without a re-read. 33333 loads it and then re-reads.
        if (requestCode == 11111 && resultCode == Activity.RESULT_OK) {
            sendTimeCommand();
            return;
        }
        if (requestCode == 11111 && resultCode == 22222) {
            String stringExtra = intent.getStringExtra("md5");
            // The thread must exist before loadSceneBitmap, which posts the first tick to
            // bitmapHandler.
            startBitmapThread();
            loadSceneBitmap(stringExtra);
            // Stored after loading so that a later save or resumeSceneStream can use this scene
            // id.
            this.sceneMd5 = stringExtra;
            return;
        }
        if (requestCode == 11111 && resultCode == 33333) {
            String stringExtra = intent.getStringExtra("md5");
            startBitmapThread();
            loadSceneBitmap(stringExtra);
            this.sceneMd5 = stringExtra;
            sendTimeCommand();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with no parent, so layout params from the root element are not applied against
        // a container.
        View fragmentLayout = layoutInflater.inflate(Layouts.fragment_symphony_scenes, null);

        this.colorBar = (ColorBar) fragmentLayout.findViewById(ViewIds.color_bar);
        this.circleRouteView = (CircleRouteView) fragmentLayout.findViewById(ViewIds.circle_route_view);
        this.brightnessSeekBar = (SeekBar) fragmentLayout.findViewById(ViewIds.sb_brightness);
        this.speedSeekBar = (SeekBar) fragmentLayout.findViewById(ViewIds.sb_speed);
        this.titleText = (TextView) fragmentLayout.findViewById(ViewIds.tv_title);
        this.presetImage0 = (ImageView) fragmentLayout.findViewById(ViewIds.iv_scene_1);
        this.presetImage1 = (ImageView) fragmentLayout.findViewById(ViewIds.iv_scene_2);
        this.presetImage2 = (ImageView) fragmentLayout.findViewById(ViewIds.iv_scene_3);
        this.presetImage3 = (ImageView) fragmentLayout.findViewById(ViewIds.iv_scene_4);
        this.presetImage4 = (ImageView) fragmentLayout.findViewById(ViewIds.iv_scene_5);
        this.presetImage5 = (ImageView) fragmentLayout.findViewById(ViewIds.iv_scene_6);
        this.presetImage6 = (ImageView) fragmentLayout.findViewById(ViewIds.iv_scene_7);
        this.presetImage7 = (ImageView) fragmentLayout.findViewById(ViewIds.iv_scene_8);
        this.presetImage8 = (ImageView) fragmentLayout.findViewById(ViewIds.iv_scene_9);
        this.presetImage9 = (ImageView) fragmentLayout.findViewById(ViewIds.iv_scene_10);

        // Every slot starts unselected with an empty tag; only a status reply from the device
        // marks slots as filled.
        this.presetSlots = new SparseArray<>();
        ImageView[] imageViews = {this.presetImage0, this.presetImage1, this.presetImage2, this.presetImage3, this.presetImage4, this.presetImage5, this.presetImage6, this.presetImage7, this.presetImage8, this.presetImage9};
        for (int i = 0; i < 10; i++) {
            PresetSlot presetSlot = new PresetSlot();
            presetSlot.index = i;
            presetSlot.selected = false;
            presetSlot.imageView = imageViews[i];
            presetSlot.tag = "";
            this.presetSlots.put(i, presetSlot);
        }

        return fragmentLayout;
    }

    /**
     * One preset slot: selected means the device reports a scene id here, tag is that 10-byte id
     * as a String, and thumbnail is the full-size bitmap owned by the slot and recycled when
     * replaced.
     */
    class PresetSlot {
        public int index;
        public boolean selected;
        public String tag;
        public Bitmap thumbnail;
        public ImageView imageView;

        PresetSlot() {
            this.selected = false;
        }
    }

    @Override
    public void onDestroyView() {
        // The scroll loop stops before the views are released. releaseScrollResources already
        // clears deviceClient, so the following check normally finds it null.
        releaseScrollResources();
        this.circleRouteView.stop();
        this.colorBar.stop();
        this.circleRouteView.release();
        if (this.deviceClient != null) {
            this.deviceClient.clearConnection();
        }
        this.deviceClient = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Uses the first device only; the title appears once there are at least two.
        this.deviceInfo = (BaseDeviceInfo) getTabActivity().getDeviceInfos().get(0);
        if (getTabActivity().getDeviceInfos().size() >= 2) {
            this.titleText.setVisibility(View.VISIBLE);
            this.titleText.setOnClickListener(v -> onTitleClick(v));
        }
        // Computed once here from the current sceneSpeed. At the default 300 this gives (0/50)+2 =
        // 2 rows per tick; at 200 it gives (100/50)+2 = 4; at 150 the second branch gives
        // (150/30)+2 = 7.
        if (this.sceneSpeed > 180.0f) {
            this.scrollStep = (int) (((300.0f - this.sceneSpeed) / 50.0f) + 2.0f);
        } else {
            this.scrollStep = (int) (((300.0f - this.sceneSpeed) / 30.0f) + 2.0f);
        }
        // Created here so the handler exists before the first visibility hint tries to post a
        // tick.
        startBitmapThread();
        // Pixel updates from the route view drive the colour bar. Each new bitmap is copied into
        // an immutable ARGB_8888 sourceBitmap, which is the only place the scroll loop gets its
        // rows from.
        this.circleRouteView.setOnBitmapChangeListener(new CircleRouteView.BitmapChangeListener() {
            @Override
            public void onPixelsUpdated(int[] pixels) {
                SymphonyBitmapFragment.this.colorBar.setPixels(pixels);
            }

            @Override
            public void onBitmapUpdated(Bitmap bitmap) {
                SymphonyBitmapFragment.this.sourceBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
        });
        // Directory where stored scene bitmaps are looked up by id.
        this.picturesDir = getTabActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        this.brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Brightness and speed changes are sent only when streaming is not running; -1 sends
            // 0xFF as the slot byte.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!SymphonyBitmapFragment.this.scrollRunning) {
                    SymphonyBitmapFragment.this.sendPresetColors(-1);
                }
            }
        });
        this.speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!SymphonyBitmapFragment.this.scrollRunning) {
                    SymphonyBitmapFragment.this.sendPresetColors(-1);
                }
            }
        });
        this.presetImage0.setOnClickListener(v -> onPreset0Click(v));
        this.presetImage1.setOnClickListener(v -> onPreset1Click(v));
        this.presetImage2.setOnClickListener(v -> onPreset2Click(v));
        this.presetImage3.setOnClickListener(v -> onPreset3Click(v));
        this.presetImage4.setOnClickListener(v -> onPreset4Click(v));
        this.presetImage5.setOnClickListener(v -> onPreset5Click(v));
        this.presetImage6.setOnClickListener(v -> onPreset6Click(v));
        this.presetImage7.setOnClickListener(v -> onPreset7Click(v));
        this.presetImage8.setOnClickListener(v -> onPreset8Click(v));
        this.presetImage9.setOnClickListener(v -> onPreset9Click(v));
        this.presetImage9.setOnLongClickListener(v -> onPresetLongClick(v));
        view.findViewById(ViewIds.btn_edit_scene).setOnClickListener(v -> onEditClick(v));
        this.viewReady = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.userVisible2 = isVisibleToUser;
        if (isVisibleToUser) {
            if (this.sourceBitmap != null) {
                if (this.circleRouteView != null) {
                    this.circleRouteView.start();
                }
                if (this.bitmapHandler != null) {
                    this.bitmapHandler.removeCallbacks(this.scrollRunnable);
                    this.bitmapHandler.post(this.scrollRunnable);
                }
            }
            if (this.viewReady) {
                syncDeviceState((Ctrl_Mini_RGB_Symphony_new_0xa2) this.deviceInfo);
                return;
            }
            return;
        }
        if (this.circleRouteView != null) {
            this.circleRouteView.stop();
        }
        if (this.bitmapHandler != null) {
            this.bitmapHandler.removeCallbacks(this.scrollRunnable);
        }
    }

    /**
     * Remote-only devices take the scene speed from the stored device info. Other devices query it
     * in the background behind a loading dialog, and a failure offers a retry with the same
     * device. Both paths finish in sendTimeCommand.
     */
    private void syncDeviceState(Ctrl_Mini_RGB_Symphony_new_0xa2 ctrlMiniRgbSymphony) {
        if (deviceInfo.getConnectionStatus().equals(BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)) {
            sceneSpeed = ctrlMiniRgbSymphony.getSceneSpeed();
            sendTimeCommand();
        } else {
            getTabActivity().showLoadingDialog();
            RxHelper.applySchedulers(Observable.create(emitter -> fetchDeviceState(emitter)))
                    .subscribe(o -> onDeviceStateFetched(o), new ErrorConsumer() {
                        private void retryIfConfirmed(Ctrl_Mini_RGB_Symphony_new_0xa2 symphonyDevice, boolean confirmed) {
                            if (confirmed) {
                                syncDeviceState(symphonyDevice);
                            }
                        }

                        @Override
                        public void onRequestError(RequestErrorException e1) {
                            getTabActivity().dismissLoadingDialog();
                            getTabActivity().showConfirmDialog("", getString(Strings.connection_timeout_retry), confirmed -> retryIfConfirmed(ctrlMiniRgbSymphony, confirmed));
                        }
                    });
        }
    }

    private void fetchDeviceState(ObservableEmitter emitter) {
        emitter.onNext(TimerCommands.queryDeviceState(deviceInfo.getIpAddress(), 2500));
    }

    private void onDeviceStateFetched(Object o) {
        ApiResult ret = (ApiResult) o;
        DeviceState deviceState = (DeviceState) ret.getData();
        // The two speed bytes are passed high byte first.
        this.sceneSpeed = HexUtils.bytesToInt(new byte[]{deviceState.sceneSpeedHigh, deviceState.sceneSpeedLow});
        sendTimeCommand();
    }

    /**
     * Asks the device for slot status with buildSceneQuery: through the web service by MAC address
     * for remote-only devices, otherwise through fetchTimeLocally. Both replies reach
     * applyStatusPresets, and every error path dismisses the loading dialog shown here and offers
     * a retry that calls this method again.
     */
    private void sendTimeCommand() {
        getTabActivity().showLoadingDialog();
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            byte[] data = ProtocolCommands.buildSceneQuery(true);
            WelrerioService.sendRequestCommand2(deviceInfo.getMacAddress(), data, 116)
                    .subscribe(s -> onRemoteStatusReceived(s), new ErrorConsumer() {
                        private void retryIfConfirmed(boolean confirmed) {
                            if (confirmed) {
                                sendTimeCommand();
                            }
                        }

                        @Override
                        public void onRequestError(RequestErrorException e1) {
                            Log.e("return", "remote time out");
                            // The fragment may be detached when the remote error arrives, so the
                            // activity can be null here.
                            ActivityBase tabActivity = getTabActivity();
                            if (tabActivity != null) {
                                tabActivity.dismissLoadingDialog();
                                tabActivity.showConfirmDialog("", getString(Strings.connection_timeout_retry), confirmed -> retryIfConfirmed(confirmed));
                            }
                        }
                    });
            return;
        }
        RxHelper.applySchedulers(Observable.create(emitter -> fetchTimeLocally(emitter)))
                .subscribe(o -> onRemoteBytesReceived(o), new ErrorConsumer() {
                    private void retryIfConfirmed(boolean confirmed) {
                        if (confirmed) {
                            sendTimeCommand();
                        }
                    }

                    @Override
                    public void onRequestError(RequestErrorException e1) {
                        Log.e("return", "remote time out");
                        getTabActivity().dismissLoadingDialog();
                        getTabActivity().showConfirmDialog("", getString(Strings.connection_timeout_retry), confirmed -> retryIfConfirmed(confirmed));
                    }
                });
    }

    /**
     * Uses its own short-lived client on port 5577 instead of deviceClient, released in finally
     * whether the send succeeds or throws. A failed connection becomes an error, which triggers
     * the retry dialog.
     */
    private void fetchTimeLocally(ObservableEmitter emitter) {
        LedCommandClient commandClient = new LedCommandClient(this.deviceInfo.getIpAddress());
        if (!commandClient.isConnectedTo(5577, 3000)) {
            emitter.onError(new Exception());
            return;
        }
        try {
            emitter.onNext(commandClient.sendChunk(ProtocolCommands.buildSceneQuery(false), 3000, 116));
        } catch (Exception e) {
            emitter.onError(e);
        } finally {
            commandClient.release();
        }
    }

    private void onRemoteBytesReceived(Object o) {
        getTabActivity().dismissLoadingDialog();
        byte[] msg = (byte[]) o;
        applyStatusPresets(msg);
    }

    /**
     * The web service returns the status as a hex string, which is converted to the same byte
     * layout the local path yields.
     */
    private void onRemoteStatusReceived(String s) {
        getTabActivity().dismissLoadingDialog();
        byte[] msg = HexUtils.hexToBytes(s);
        applyStatusPresets(msg);
    }

    private void applyStatusPresets(byte[] status) {
        // Byte 2 holds the active slot; each slot's 10-byte scene id starts at offset 15
        if (status == null || status.length < 15 + (10 * 10)) {
            return;
        }
        byte selectedIndex = status[2];
        // Java bytes are signed, so a status byte of 0xFF reads as -1 and selects no slot.
        if (selectedIndex >= 0 && selectedIndex <= 9) {
            showPresetThumbnail(selectedIndex);
        }
        for (int i = 0; i < 10; i++) {
            byte[] sceneId = new byte[10];
            System.arraycopy(status, 15 + (i * 10), sceneId, 0, 10);
            PresetSlot presetSlot = this.presetSlots.get(i);
            // An id made entirely of 0xFF bytes marks an empty slot.
            presetSlot.selected = hasNonFFByte(sceneId);
            presetSlot.tag = new String(sceneId);
            if (presetSlot.selected) {
                // The placeholder shows at once while the real thumbnail loads on a background
                // scheduler.
                presetSlot.imageView.setImageResource(this.presetResIds[presetSlot.index]);
                // Each filled slot loads separately; the status array is passed along so the
                // completion handler can check whether this slot is the active one.
                RxHelper.applySchedulers(Observable.<Bitmap>create(emitter -> loadPresetBitmap(presetSlot, emitter)))
                        .subscribe(o -> onPresetBitmapLoaded(presetSlot, status, o), e1 -> onPresetBitmapError(presetSlot, e1));
            } else {
                presetSlot.imageView.setImageResource(Drawables.scene_slot_empty);
            }
        }
    }

    /**
     * The four fixed ids map to bundled drawables; any other id is loaded from the stored scene
     * files in picturesDir.
     */
    private void loadPresetBitmap(PresetSlot presetSlot, ObservableEmitter<Bitmap> emitter) {
        final Bitmap sceneBitmap;
        switch (presetSlot.tag) {
            case "012abcdef1":
                emitter.onNext(BitmapFactory.decodeResource(getResources(), Drawables.builtin_scene_1));
                return;
            case "012abcdef2":
                emitter.onNext(BitmapFactory.decodeResource(getResources(), Drawables.builtin_scene_2));
                return;
            case "012abcdef3":
                emitter.onNext(BitmapFactory.decodeResource(getResources(), Drawables.builtin_scene_3));
                return;
            case "012abcdef4":
                emitter.onNext(BitmapFactory.decodeResource(getResources(), Drawables.builtin_scene_4));
                return;
            default:
                sceneBitmap = AppSettings.getInstance().loadSceneBitmap(presetSlot.tag, this.picturesDir);
                emitter.onNext(sceneBitmap);
        }
    }

    /**
     * The view shows a 500×500 copy, while the unscaled bitmap is kept as the slot thumbnail and
     * any previous one is recycled. If this slot is the active one, the route view is redrawn,
     * since the earlier showPresetThumbnail call ran before the thumbnail existed.
     */
    private void onPresetBitmapLoaded(PresetSlot presetSlot, byte[] status, Object o) {
        Bitmap bitmap = (Bitmap) o;
        if (bitmap != null) {
            presetSlot.imageView.setImageBitmap(scaleBitmapTo500(bitmap));
            if (presetSlot.thumbnail != null) {
                presetSlot.thumbnail.recycle();
            }
            presetSlot.thumbnail = bitmap;
        } else {
            presetSlot.imageView.setImageResource(this.presetResIds[presetSlot.index]);
        }
        // Masking with 0xFF makes the byte unsigned: 0xFF becomes 255 and matches no slot index.
        int i = status[2] & 0xFF;
        if (i == presetSlot.index) {
            showPresetThumbnail(i);
        }
    }

    private void onPresetBitmapError(PresetSlot presetSlot, Throwable error) {
        presetSlot.imageView.setImageResource(this.presetResIds[presetSlot.index]);
    }

    /**
     * Returns true on the first byte that is not 0xFF (-1 as a signed byte); an empty array
     * returns false.
     */
    private boolean hasNonFFByte(byte[] bytes) {
        for (byte b : bytes) {
            if (b != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A filled slot is applied with the current speed and brightness and its thumbnail is shown;
     * an empty slot starts the save-scene flow instead.
     */
    private void selectPreset(int i) {
        if (this.presetSlots.get(i).selected) {
            sendPresetColors(i);
            showPresetThumbnail(i);
        } else {
            showPresetWarning(i);
        }
    }

    /**
     * Only filled slots can be applied; long presses on empty ones are ignored.
     */
    private void longSelectPreset(int i) {
        if (this.presetSlots.get(i).selected) {
            sendPresetOnRemote(i);
        }
    }

    /**
     * Cancels the pending tick, quits the thread and clears scrollRunning so the seek bars send
     * again. It also drops deviceClient, so the next send builds a new one from ConnectionManager.
     */
    private void releaseScrollResources() {
        if (this.bitmapHandler != null) {
            this.bitmapHandler.removeCallbacks(this.scrollRunnable);
            this.bitmapHandler = null;
        }
        if (this.bitmapThread != null) {
            this.bitmapThread.quit();
            this.bitmapThread = null;
        }
        this.scrollRunning = false;
        if (this.deviceClient != null) {
            this.deviceClient.clearConnection();
        }
        this.deviceClient = null;
    }

    /**
     * Saving the current scene into an empty slot needs a non-remote connection and a scene
     * returned by the editor, then a confirmation.
     */
    private void showPresetWarning(int i) {
        if (this.deviceInfo.getConnectionStatus().equals(BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)) {
            getTabActivity().showToastResId(Strings.remote_save_unsupported);
            return;
        }
        if (TextUtils.isEmpty(this.sceneMd5)) {
            getTabActivity().showToastResId(Strings.no_scene_selected);
            return;
        }
        new AlertDialog.Builder(getContext()).setMessage(Strings.confirm_save_scene).setCancelable(false)
                .setPositiveButton(getString(Strings.confirm), (dialog, which) -> onSaveConfirmed(i, dialog, which))
                .setNegativeButton(getString(Strings.cancel), (dialog, which) -> ignoreDialogCancel(dialog, which)).show();
    }

    private void onSaveConfirmed(int i, DialogInterface dialogInterface, int which) {
        // Streaming stops first, so no frames are sent while the file uploads.
        releaseScrollResources();
        uploadSceneFile(i, this.sceneMd5);
    }

    private static void ignoreDialogCancel(DialogInterface dialogInterface, int which) {
    }

    /**
     * Uploads sourceBitmap with the slot number and the id's bytes. The horizontal progress dialog
     * (style 1) runs from 0 to 100, and its negative button (-2) cancels the upload. Success
     * re-queries slot status and applies the slot; failure offers a retry with the same slot and
     * id.
     */
    private void uploadSceneFile(final int preset, String sceneMd5) {
        final SceneFileUploader asyncFileUploadThread = new SceneFileUploader(this.sourceBitmap, preset, sceneMd5.getBytes(), this.deviceInfo);
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(1);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setButton(-2, getString(Strings.stop_upload), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                progressDialog.dismiss();
                asyncFileUploadThread.cancel();
            }
        });
        progressDialog.show();
        asyncFileUploadThread.setListener(new SceneFileUploader.Listener() {
            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                SymphonyBitmapFragment.this.sendTimeCommand();
                SymphonyBitmapFragment.this.sendPresetColors(preset);
            }

            @Override
            public void onFailure(int errorCode) {
                progressDialog.dismiss();
                asyncFileUploadThread.cancel();
                SymphonyBitmapFragment.this.getTabActivity().showNotice("", getString(Strings.upload_failed_retry), confirmed -> retryApply(preset, confirmed));
            }

            @Override
            public void onProgress(int progress) {
                progressDialog.setProgress(progress);
            }

            private void retryApply(int i, boolean confirmed) {
                if (confirmed) {
                    SymphonyBitmapFragment.this.uploadSceneFile(i, sceneMd5);
                }
            }
        });
        asyncFileUploadThread.start();
    }

    /**
     * Applies a stored slot over the direct connection after a confirmation; remote-only devices
     * get a toast instead.
     */
    private void sendPresetOnRemote(int i) {
        if (this.deviceInfo.getConnectionStatus().equals(BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)) {
            getTabActivity().showToastResId(Strings.remote_apply_unsupported);
        } else {
            getTabActivity().showConfirmDialog("", getString(Strings.confirm_apply_scene), confirmed -> confirmPresetSend(i, confirmed));
        }
    }

    private void confirmPresetSend(int preset, boolean confirmed) {
        if (confirmed) {
            // Streaming stops before the preset command is sent. It then restarts on a new thread
            // if a scene is loaded, once the send has finished.
            releaseScrollResources();
            getTabActivity().showLoadingDialog();
            RxHelper.applySchedulers(Observable.<Boolean>create(emitter -> sendPresetBytes(preset, emitter)))
                    .subscribe(o -> {
                        onSendSucceeded(o);
                        resumeSceneStream();
                    }, e1 -> {
                        onSendFailed(e1);
                        resumeSceneStream();
                    });
        }
    }

    /**
     * With no scene id yet loaded, streaming stays stopped.
     */
    private void resumeSceneStream() {
        if (this.sceneMd5 != null) {
            startBitmapThread();
            loadSceneBitmap(this.sceneMd5);
        }
    }

    /**
     * Builds a 15-byte command: header 86, the slot in byte 1 (element 0 of intToBytes), zero
     * padding, and a checksum over the first 14 bytes in byte 14. It emits an error when no
     * controller client is available, which leads to the failure toast.
     */
    private void sendPresetBytes(int preset, ObservableEmitter<Boolean> emitter) throws Exception {
        byte[] command = new byte[15];
        byte[] presetBytes = HexUtils.intToBytes(preset);
        command[0] = 86;
        command[1] = presetBytes[0];
        for (int i = 2; i < 14; i++) {
            command[i] = 0;
        }
        command[14] = ProtocolCommands.checksum(command, 14);
        // The client is created lazily from the current ConnectionManager entry and kept in
        // deviceClient for later sends.
        if (this.deviceClient == null) {
            ControllerClient controllerClient = ConnectionManager.getCurrent().getClient(this.deviceInfo);
            if (controllerClient != null) {
                this.deviceClient = new LedCommandClient(controllerClient.getIp(), controllerClient);
            }
        }
        if (this.deviceClient != null) {
            this.deviceClient.requestWithTimeout(command, 3000);
            emitter.onNext(true);
        } else {
            emitter.onError(new Exception());
        }
    }

    private void onSendSucceeded(Object o) {
        getTabActivity().dismissLoadingDialog();
        getTabActivity().showToastResId(Strings.send_scene_success);
        // Re-queries status so the slot views show the device's new active slot.
        sendTimeCommand();
    }

    private void onSendFailed(Throwable error) {
        getTabActivity().dismissLoadingDialog();
        getTabActivity().showToastResId(Strings.send_scene_failed);
    }

    /**
     * Builds a 5-byte command: header 87, the slot or 0xFF for -1, speed, brightness, and a
     * checksum over the first four bytes. Remote-only devices get it as a one-item hex batch
     * through the web service; others get it over the socket on a background scheduler.
     */
    private void sendPresetColors(int i) {
        byte[] command = new byte[5];
        byte[] presetBytes = HexUtils.intToBytes(i);
        byte[] brightnessBytes = HexUtils.intToBytes(this.brightnessSeekBar.getProgress());
        byte[] speedBytes = HexUtils.intToBytes(this.speedSeekBar.getProgress());
        command[0] = 87;
        if (i == -1) {
            command[1] = -1;
        } else {
            command[1] = presetBytes[0];
        }
        command[2] = speedBytes[0];
        command[3] = brightnessBytes[0];
        command[4] = ProtocolCommands.checksum(command, 4);
        if (this.deviceInfo.getConnectionStatus().equals(BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)) {
            // This updates a loading dialog, which onRemoteCommandSent or the error handler then
            // dismisses.
            getTabActivity().updateLoadingDialog(getString(Strings.loading));
            ArrayList<SODataCommandItem> commandItems = new ArrayList<>();
            SODataCommandItem commandItem = new SODataCommandItem();
            commandItem.macAddress = this.deviceInfo.getMacAddress();
            commandItem.hexData = HexUtils.bytesToHex(command);
            commandItems.add(commandItem);
            WelrerioService.sendCommandBatch2(commandItems)
                    .subscribe(b -> onRemoteCommandSent(b), new ErrorConsumer() {
                        @Override
                        public void onRequestError(RequestErrorException e1) {
                            getTabActivity().dismissLoadingDialog();
                        }
                    });
            return;
        }
        RxHelper.applySchedulers(Observable.<Boolean>create(emitter -> sendRawBytes(command, emitter)))
                .subscribe(o -> onLocalSendDone(o), new ErrorConsumer() {
                    @Override
                    public void onRequestError(RequestErrorException e1) {
                    }
                });
    }

    private void onRemoteCommandSent(Boolean b) {
        getTabActivity().dismissLoadingDialog();
    }

    private void sendRawBytes(byte[] command, ObservableEmitter<Boolean> emitter) {
        if (this.deviceClient == null) {
            ControllerClient controllerClient = ConnectionManager.getCurrent().getClient(this.deviceInfo);
            if (controllerClient != null) {
                this.deviceClient = new LedCommandClient(controllerClient.getIp(), controllerClient);
            }
        }
        if (this.deviceClient != null) {
            this.deviceClient.sendCommand(command);
            emitter.onNext(true);
        }
    }

    /**
     * A completed local send stops streaming.
     */
    private void onLocalSendDone(Object o) {
        releaseScrollResources();
    }

    /**
     * Creates a named HandlerThread and a Handler on its looper; loadSceneBitmap and
     * setUserVisibleHint post scrollRunnable to this handler.
     */
    private void startBitmapThread() {
        this.bitmapThread = new HandlerThread("Bitmap Thread");
        this.bitmapThread.start();
        this.bitmapHandler = new Handler(this.bitmapThread.getLooper());
    }

    /**
     * One streaming tick, run on bitmapThread: it copies row scrollOffset of sourceBitmap,
     * advances by scrollStep, sends the row, then reposts itself. For example, with height 100 and
     * step 2 it sends rows 0, 2, …, 98, after which the offset reaches 100 and wraps to 0.
     */
    private class PixelScrollRunnable implements Runnable {
        private PixelScrollRunnable() {
        }

        @Override // java.lang.Runnable
        public void run() {
            if (!SymphonyBitmapFragment.this.userVisible2 || SymphonyBitmapFragment.this.sourceBitmap == null) {
                return;
            }
            if (SymphonyBitmapFragment.this.scrollPixels == null || SymphonyBitmapFragment.this.scrollPixels.length != SymphonyBitmapFragment.this.sourceBitmap.getWidth()) {
                SymphonyBitmapFragment.this.scrollPixels = new int[SymphonyBitmapFragment.this.sourceBitmap.getWidth()];
            }
            try {
                // Reads a single row the width of the bitmap; if getPixels throws, the offset
                // stays put and the previous buffer contents are sent again.
                SymphonyBitmapFragment.this.sourceBitmap.getPixels(SymphonyBitmapFragment.this.scrollPixels, 0, SymphonyBitmapFragment.this.sourceBitmap.getWidth(), 0, SymphonyBitmapFragment.this.scrollOffset, SymphonyBitmapFragment.this.sourceBitmap.getWidth(), 1);
                SymphonyBitmapFragment.this.scrollOffset += SymphonyBitmapFragment.this.scrollStep;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (SymphonyBitmapFragment.this.scrollOffset >= SymphonyBitmapFragment.this.sourceBitmap.getHeight()) {
                SymphonyBitmapFragment.this.scrollOffset = 0;
            }
            // Marks streaming as active, which makes the seek bars stop sending their own colour
            // commands.
            SymphonyBitmapFragment.this.scrollRunning = true;
            SymphonyBitmapFragment.this.sendColorGradient(SymphonyBitmapFragment.this.scrollPixels);
            // The handler is null once releaseScrollResources has run, which stops the loop.
            if (SymphonyBitmapFragment.this.bitmapHandler != null) {
                SymphonyBitmapFragment.this.bitmapHandler.post(SymphonyBitmapFragment.this.scrollRunnable);
            }
        }
    }

    private void sendColorGradient(int[] pixels) {
        if (pixels == null) {
            return;
        }
        if (this.sendingFlag.get()) {
            return;
        }
        this.sendingFlag.set(true);
        // Frame: header 83 and frame length, one RGB triple per point, the point count and a checksum
        int colorBytes = (int) (this.sceneSpeed * 3.0f);
        // With sceneSpeed 300: colorBytes is 900 and frameLength is 906, made of 3 header bytes,
        // 900 colour bytes, 2 count bytes and 1 checksum byte.
        int frameLength = colorBytes + 6;
        byte[] totalLengthBytes = HexUtils.intToBytes(frameLength);
        byte[] speedBytes = HexUtils.intToBytes((int) this.sceneSpeed);
        byte[] frame = new byte[frameLength];
        frame[0] = 83;
        // The length bytes go in as element 1 then element 0 of intToBytes, the same order used
        // for the point count at the end of the frame.
        frame[1] = totalLengthBytes[1];
        frame[2] = totalLengthBytes[0];
        int pos = 3;
        // Points are sampled evenly across the row. With a 600-pixel row and 300 points the ratio
        // is 2, so point j uses pixel 2j; a row narrower than the point count repeats pixels.
        float colorsPerSpeed = ((float) pixels.length) / this.sceneSpeed;
        for (int j = 0; j < this.sceneSpeed; j++) {
            int pixelIndex = (int) (j * colorsPerSpeed);
            // Clamps the sampled index so that float rounding cannot step past the last pixel.
            if (pixelIndex > pixels.length - 1) {
                pixelIndex = pixels.length - 1;
            }
            int color = pixels[pixelIndex];
            // Each channel is taken from a saturation-boosted copy of the pixel, not from the raw
            // bitmap colour.
            frame[pos] = (byte) Color.red(boostColorSaturation(color));
            frame[pos + 1] = (byte) Color.green(boostColorSaturation(color));
            frame[pos + 2] = (byte) Color.blue(boostColorSaturation(color));
            pos += 3;
        }
        if (this.brightnessSeekBar == null) {
            return;
        }
        frame[pos] = speedBytes[1];
        frame[pos + 1] = speedBytes[0];
        // The checksum covers every byte before the last one: the header, the colours and the
        // count.
        frame[pos + 2] = ProtocolCommands.checksum(frame, colorBytes + 5);
        try {
            if (this.deviceClient == null) {
                ControllerClient controllerClient = ConnectionManager.getCurrent().getClient(this.deviceInfo);
                if (controllerClient != null) {
                    this.deviceClient = new LedCommandClient(controllerClient.getIp(), controllerClient);
                }
            }
            if (this.deviceClient != null) {
                this.deviceClient.requestWithTimeout(frame, 3000);
            }
            // The flag is cleared on both success and exception, so one timed-out send does not
            // block later frames.
            this.sendingFlag.set(false);
        } catch (Exception e) {
            Log.e("return", "time out");
            this.sendingFlag.set(false);
        }
    }

    /**
     * Adjusts colours for the LEDs in HSV: saturation above 0.2 is remapped by mapRange from the
     * 0.2–1.0 range into 0.5–1.0, saturation of 0.95 or more becomes full, and values below 0.2
     * become black.
     */
    private int boostColorSaturation(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (hsv[1] > 0.2d) {
            hsv[1] = ColorUtils.mapRange(0.2f, 1.0f, 0.5f, 1.0f, hsv[1]);
        }
        if (((double) hsv[1]) >= 0.95d) {
            hsv[1] = 1.0f;
        }
        if (hsv[2] < 0.2) {
            hsv[2] = 0.0f;
        }
        return Color.HSVToColor(hsv);
    }

    private void loadSceneBitmap(String md5) {
        Bitmap bitmap;
        // md5 must be non-null, because a switch on a null String throws NullPointerException.
        // bitmapHandler must already exist, so callers run startBitmapThread first.
        switch (md5) {
            case "012abcdef1":
                bitmap = BitmapFactory.decodeResource(getResources(), Drawables.builtin_scene_1);
                break;
            case "012abcdef2":
                bitmap = BitmapFactory.decodeResource(getResources(), Drawables.builtin_scene_2);
                break;
            case "012abcdef3":
                bitmap = BitmapFactory.decodeResource(getResources(), Drawables.builtin_scene_3);
                break;
            case "012abcdef4":
                bitmap = BitmapFactory.decodeResource(getResources(), Drawables.builtin_scene_4);
                break;
            default:
                bitmap = AppSettings.getInstance().loadSceneBitmap(md5, this.picturesDir);
                break;
        }
        // If decoding fails or no stored file is found, the current display and streaming stay
        // unchanged.
        if (bitmap != null) {
            this.colorBar.setVisibility(View.VISIBLE);
            this.circleRouteView.stop();
            this.circleRouteView.setBitmap(bitmap);
            this.circleRouteView.start();
            // The first tick waits 200 ms, and removeCallbacks ensures only one tick is ever
            // queued.
            this.bitmapHandler.removeCallbacks(this.scrollRunnable);
            this.bitmapHandler.postDelayed(this.scrollRunnable, 200L);
        }
    }

    /**
     * Without a thumbnail, the route view shows the 1-based slot number and the colour bar is
     * hidden.
     */
    private void showPresetThumbnail(int i) {
        // The route view stops before its content changes and restarts afterwards on both
        // branches.
        this.circleRouteView.stop();
        Bitmap bitmap = this.presetSlots.get(i).thumbnail;
        if (bitmap != null) {
            this.colorBar.setVisibility(View.VISIBLE);
            this.circleRouteView.setBitmap(bitmap);
            this.circleRouteView.start();
            return;
        }
        this.circleRouteView.setShowNumber(i + 1);
        this.circleRouteView.start();
        this.colorBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Scales to exactly 500×500 whatever the aspect ratio; for example, a 1000×250 bitmap is
     * scaled by 0.5 horizontally and 2 vertically, with filtering on.
     */
    private Bitmap scaleBitmapTo500(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float f = 500;
        Matrix matrix = new Matrix();
        matrix.postScale(f / ((float) width), f / ((float) height));
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
}
