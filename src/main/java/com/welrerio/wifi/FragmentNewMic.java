/*
 * Streams microphone audio from a bound RecordService and turns each spectrum callback into light
 * commands and a drawn waveform. Becoming visible with views (or creating views while visible)
 * checks the record permission, and startRecording then binds the service; MusicServiceConnection
 * stores the binder, attaches audioListener and pushes the sensitivity and palette. Each
 * onSpectrum call sends a brightness, a palette-based color or a single color to the tab activity
 * only while sampling is true, then scales the samples and hands them to visualizerListener.
 * ColorViewModel holds the mode and palette, and its observers update the button, the adapter and
 * the binder. stopRecording undoes the binding and the music-mode switch.
 */
package com.welrerio.wifi;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.welrerio.blev2.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import app.user.Logger2;
import app.user.AppPreferences;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;
import com.welrerio.wifi.Record.RecordService;
import app.picker.ValuePickerPopup;
import app.picker.RgbColorPanel;
import app.adapter.MusicColorAdapter;
import com.welrerio.wifi.ViewModel.ColorViewModel;
import visualizer.AudioFrame;
import visualizer.VisualizerFrame;
import visualizer.VisualizerCallback;
import visualizer.VisualizerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.util.ColorUtils;

/**
 * Instances come from newInstance, because onViewCreated reads the cct flag from the arguments
 * bundle that newInstance sets.
 */
public class FragmentNewMic extends BaseFragment {

    @BindView(R.id.tv_unable)
    TextView tvUnable;
    @BindView(R.id.ll_unable)
    LinearLayout llUnable;
    @BindView(R.id.gl_view)
    TextureView glView;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.f_mic_seekBarCorrection)
    SeekBar seekBarCorrection;
    @BindView(R.id.f_mic_tvNote)
    TextView tvNote;
    @BindView(R.id.button_music_mode)
    Button buttonMusicMode;

    private Unbinder unbinder;
    private ColorViewModel viewModel;

    /**
     * When true, spectrum callbacks send only a brightness level and the palette list is hidden.
     */
    private boolean cctMode;

    private VisualizerListener visualizerListener;
    private MusicColorAdapter colorAdapter;

    /**
     * Gates the light commands in onSpectrum, but drawing runs either way; it starts false and
     * becomes true only through scheduleMode's delayed enableSampling, so nothing is sent until a
     * mode has been scheduled.
     */
    private boolean sampling = false;
    private float volumeLevel = 0.0f;
    /**
     * Packed RGB copies of the view model's palette in list order, rebuilt by onColorsChanged;
     * null until the first list arrives, and sendColorWithBrightness picks random entries from it.
     */
    private int[] musicColors;
    /**
     * Last value passed to setUserVisibleHint; onViewCreated and onModeChanged use it to act only
     * for the visible page.
     */
    private boolean userVisible = false;
    /**
     * Lets setUserVisibleHint tell whether the views and view model exist yet; a hint arriving
     * earlier is handled in onViewCreated instead.
     */
    private boolean viewCreated = false;

    /**
     * Non-null from startRecording until stopRecording, which unbinds only when it is set.
     */
    private ServiceConnection serviceConnection = null;
    /**
     * Set asynchronously in onServiceConnected; callers check it for null because the seek bar and
     * palette may change before the service connects.
     */
    private RecordService.RecordBinder recordBinder = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_mic, container, false);
        this.unbinder = ButterKnife.bind(this, view);
        this.viewCreated = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the audio listener before unbind nulls seekBarCorrection, which onSpectrum
        // reads.
        stopRecording();
        this.unbinder.unbind();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.userVisible = isVisibleToUser;

        // Hidden pages stop recording. A visible page with views asks for permission, which starts
        // recording unless a device is remote-only, and reapplies the current mode.
        if (!isVisibleToUser) {
            stopRecording();
        } else if (this.viewCreated) {
            if (!hasRemoteOnlyDevice()) {
                checkRecordPermission();
            }
            scheduleMode(viewModel.mode.getValue());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the activity's sender running while it is stopped, as long as this page is started;
        // stopRecording sets it back to true.
        getTabActivity().setStopQueryOnStop(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 110 is the request code checkRecordPermission uses.
        if (requestCode == 110) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                String title = getString(R.string.permission_apply);
                String message = getString(R.string.apply_permission_message);
                activity.showConfirmDialog(title, message, new ActivityBase.BooleanCallback() {
                    @Override
                    public void onResult(boolean agree) {
                        if (agree) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + App.getInstance().getAppPackageName()));
                            startActivity(intent);
                            // Request code 121 brings the result to onActivityResult, which
                            // rechecks the permission on return.
                            startActivityForResult(intent, 121);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication());
        // The view model is scoped to this fragment's own store, so the mode and palette belong to
        // this fragment instance rather than to the activity.
        viewModel = new ViewModelProvider(getViewModelStore(), factory).get(ColorViewModel.class);

        cctMode = getArguments().getBoolean("KEY_IS_CCT", false);

        // Covers the case where the page was already visible before its views existed, when
        // setUserVisibleHint skipped the permission check.
        if (userVisible) {
            checkRecordPermission();
        }

        // setupViews must run first because it creates colorAdapter, which onColorsChanged uses;
        // loadColors comes last so its result reaches the observer.
        setupViews();
        observeViewModel();
        viewModel.loadColors();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkRecordPermission() {
        // Below API 23 there is no runtime permission, so recording starts directly; a missing
        // permission returns early and startRecording runs later from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO
            };
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 110);
                return;
            }
        }

        startRecording();
    }

    private void stopRecording() {
        // Reverses startRecording: switches music mode off on the current connection and lets the
        // activity stop its sender again when stopped.
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().changeMusicMode(false);
        }
        if (getTabActivity() != null) {
            getTabActivity().setStopQueryOnStop(true);
        }

        // Nulling the connection makes a second call skip the unbind.
        if (this.serviceConnection != null) {
            requireActivity().unbindService(this.serviceConnection);
            this.serviceConnection = null;
        }

        // Removing the listener stops further onSpectrum calls through this binder.
        if (this.recordBinder != null) {
            this.recordBinder.setSpectrumListener(null);
            this.recordBinder = null;
        }
    }

    private void startRecording() {
        Logger2.info("FragmentMic initPlay");
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().changeMusicMode(true);
        }

        Intent intent = new Intent(activity, RecordService.class);
        // An existing connection object is reused, so repeated starts share one connection.
        if (this.serviceConnection == null) {
            this.serviceConnection = new MusicServiceConnection();
        }

        // Sets statusCode to 1 for the bulb activity and 2 for the RGB activity; any other
        // activity leaves it unchanged.
        if (this.activity instanceof ActivityTabForBulb) {
            App.getInstance().statusCode = 1;
        } else if (this.activity instanceof ActivityTabForRGB) {
            App.getInstance().statusCode = 2;
        }
        // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later in
        // MusicServiceConnection.
        getTabActivity().bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void setupViews() {
        // Half of the smaller of the platform's largest capture size and 512; for a largest size
        // of 1024 this gives 512 / 2 = 256.
        int samplesToFetch = Math.min(Visualizer.getCaptureSizeRange()[1], 512) / 2;
        this.visualizerListener = new VisualizerListener(getTabActivity(), samplesToFetch);

        // The listener receives the texture's lifecycle, and the layout listener forwards later
        // size changes to it.
        glView.setSurfaceTextureListener(this.visualizerListener);
        glView.addOnLayoutChangeListener(this::onLayoutChange);
        glView.requestLayout();

        int value = AppPreferences.getInstance().getInt("MicphoneCorrection", -1);
        if (value != -1) {
            // Runs before the change listener is attached, so restoring does not call
            // setSensitivity.
            this.seekBarCorrection.setProgress(value);
        }
        // Each surface change builds a new VisualizerFrame sized to the surface.
        this.visualizerListener.setCallback(new VisualizerCallback() {
            @Override
            public void onSurfaceChanged(Context context, int width, int height) {
                setFrame(new VisualizerFrame(context, width, height));
            }
        });

        this.seekBarCorrection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes reach the service only while connected; onServiceConnected sends the
                // current progress when the bind completes.
                if (FragmentNewMic.this.recordBinder != null) {
                    recordBinder.setSensitivity(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is saved only when the drag ends, not on every step.
                AppPreferences.getInstance().putInt("MicphoneCorrection", seekBar.getProgress());
            }
        });

        this.colorAdapter = new MusicColorAdapter();
        this.recyclerView.setAdapter(this.colorAdapter);
        tvNote.setText(R.string.mic_note);
        this.colorAdapter.setListener(new MusicColorAdapter.MusicColorListener() {
            @Override
            public void onAddClick() {
                // The picked color is appended through the view model, and the colorList observer
                // then refreshes the adapter and the binder.
                RgbColorPanel dialog = new RgbColorPanel(activity) {
                    @Override
                    public void onColorSelected(int red, int green, int blue) {
                        MusicColor color = new MusicColor();
                        color.red = red;
                        color.green = green;
                        color.blue = blue;
                        viewModel.addColor(color);
                    }
                };
                dialog.setControlsVisibility(8);
                dialog.showPopup(recyclerView);
            }

            @Override
            public void onColorClick(final int index) {
                RgbColorPanel dialog = new RgbColorPanel(activity) {
                    @Override
                    public void onColorSelected(int red, int green, int blue) {
                        viewModel.updateColor(index, red, green, blue);
                    }
                };
                dialog.setControlsVisibility(8);
                dialog.showPopup(recyclerView);
            }

            @Override
            public void onColorLongClick(final MusicColor item) {
                // At least one palette color must remain, which the random picks in
                // sendColorWithBrightness rely on; the popup's only item is delete, at position 0.
                if (viewModel.colorList.getValue().size() > 1) {
                    ValuePickerPopup popup = new ValuePickerPopup(activity) {
                        @Override
                        public void onItemSelected(int position, ListValueItem listValueItem) {
                            if (position == 0) {
                                viewModel.removeColor(item);
                            }
                        }
                    };
                    ArrayList<ListValueItem> items = new ArrayList<>();
                    items.add(new ListValueItem(0, getString(R.string.txt_delete)));
                    popup.setItems(items);
                    popup.showPopup(recyclerView);
                } else {
                    Toast.makeText(requireContext(), R.string.str_cannot_delete, Toast.LENGTH_LONG).show();
                }
            }
        });

        buttonMusicMode.setOnClickListener(this::showModePicker);

        if (this.cctMode) {
            this.recyclerView.setVisibility(View.GONE);
        }

        // The mode picker is hidden unless isAllSupportE reports true.
        if (!getTabActivity().isAllSupportE()) {
            buttonMusicMode.setVisibility(View.GONE);
        }

        // The first remote-only device shows a blocking overlay whose text opens the help page,
        // stops recording and ends the loop.
        for (BaseDeviceInfo deviceInfo : getTabActivity().getDeviceInfos()) {
            if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                this.tvUnable.setOnClickListener(this::openFaqPage);
                this.llUnable.setOnClickListener(v -> {
                    // Consume clicks on the overlay
                });
                this.llUnable.setVisibility(View.VISIBLE);
                stopRecording();
                break;
            }
        }
    }

    /**
     * Called from onViewCreated after setupViews; onServiceConnected passes the current colors to
     * the binder when it connects later.
     */
    private void observeViewModel() {
        // Observers follow the view lifecycle, so they stop when the view is destroyed and are
        // added again on the next onViewCreated.
        viewModel.mode.observe(getViewLifecycleOwner(), this::onModeChanged);
        viewModel.colorList.observe(getViewLifecycleOwner(), this::onColorsChanged);
    }

    /**
     * Modes 0 to 3 set the button label; any other value leaves the label as it was.
     */
    private void onModeChanged(Integer mode) {
        switch (mode) {
            case 0:
                buttonMusicMode.setText(R.string.txt_breathe);
                break;
            case 1:
                buttonMusicMode.setText(R.string.txt_gradual);
                break;
            case 2:
                buttonMusicMode.setText(R.string.txt_transition);
                break;
            case 3:
                buttonMusicMode.setText(R.string.txt_Strobe);
                break;
        }

        // Only the visible page reapplies the mode, so a hidden page does not send commands to
        // devices.
        if (this.userVisible) {
            scheduleMode(mode);
        }
    }

    private void onColorsChanged(List<MusicColor> colors) {
        // Indexes match the list, so the array lines up with the adapter's positions.
        this.musicColors = new int[colors.size()];
        for (int i = 0; i < colors.size(); i++) {
            this.musicColors[i] = colors.get(i).getRGB();
        }

        this.colorAdapter.submitList(colors);

        // Before the service connects, onServiceConnected sends this array instead.
        if (recordBinder != null) {
            recordBinder.setColors(musicColors);
        }
    }

    private void onLayoutChange(final View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Forwards the view's current size, passing null for the texture.
        this.visualizerListener.onSurfaceTextureSizeChanged(null, view.getWidth(), view.getHeight());
    }

    private void showModePicker(View view) {
        ValuePickerPopup popup = new ValuePickerPopup(activity) {
            @Override
            public void onItemSelected(int position, ListValueItem listValueItem) {
                // The popup position is used directly as the mode, so the item order here must
                // match the labels in onModeChanged.
                viewModel.setMode(position);
            }
        };
        ArrayList<ListValueItem> items = new ArrayList<>();
        items.add(new ListValueItem(0, getString(R.string.txt_breathe)));
        items.add(new ListValueItem(1, getString(R.string.txt_gradual)));
        items.add(new ListValueItem(2, getString(R.string.txt_transition)));
        items.add(new ListValueItem(3, getString(R.string.txt_Strobe)));
        popup.setItems(items);
        popup.showPopup(recyclerView);
    }

    /**
     * Opens a fixed help page in the tab activity; it is wired up only when a device is
     * remote-only.
     */
    private void openFaqPage(View view) {
        getTabActivity().openUrl("http://faq.example:8089/wifi/faqLocalOffline?webType=Android&appFrom=DemoBLE");
    }

    /**
     * Uses the same remote-only check as setupViews; a visible page skips the permission check and
     * recording when it is true.
     */
    private boolean hasRemoteOnlyDevice() {
        for (BaseDeviceInfo deviceInfo : getTabActivity().getDeviceInfos()) {
            if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                return true;
            }
        }
        return false;
    }

    private void applyMode(int mode) {
        // The delayed posts from scheduleMode can run after the fragment has detached, when there
        // is no activity to send to.
        if (getTabActivity() == null) {
            return;
        }
        getTabActivity().setMode(mode, false);
    }

    private void enableSampling() {
        this.sampling = true;
    }

    /**
     * Arguments kept in the bundle are restored with the fragment, so the cct flag persists if the
     * fragment is recreated.
     */
    public static FragmentNewMic newInstance(boolean isCctMode) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("KEY_IS_CCT", isCctMode);

        FragmentNewMic f = new FragmentNewMic();
        f.setArguments(bundle);
        return f;
    }

    // Pauses sampling while the mode is applied, then resumes it
    private void scheduleMode(int mode) {
        // Sampling stops now, the mode is applied at 500 ms and sampling resumes at 1000 ms, so
        // spectrum commands never overlap the mode change; earlier posts are not removed, so each
        // call runs its own apply and resume.
        this.sampling = false;
        App.getHandler().postDelayed(() -> applyMode(mode), 500);
        App.getHandler().postDelayed(() -> enableSampling(), 1000);
    }

    private void sendBrightness(float brightness) {
        // Splits brightness into warm and cold parts: for 0.5, warm = round(64.0) = 64 and cold =
        // round(63.5) = 64, so the sum is 128 and wratio = 64 * 100 / 128 = 50; at brightness 0
        // the sum is 0, the divisor becomes 1 and wratio is 0.
        int warm = Math.round(128 * brightness);
        int cold = Math.round(127 * brightness);
        int sum = warm + cold;
        int wratio = cold * 100 / (sum == 0 ? 1 : sum);

        // Truncates, so 0.999 gives 99.
        int brightPercent = (int) (brightness * 100);

        // Modes 0 and 2 always send; mode 1 sends only from 0.2 brightness and mode 3 only from
        // 0.5; any other mode sends nothing.
        switch (viewModel.mode.getValue()) {
            case 0:
                getTabActivity().setTimerPackage(wratio, brightPercent, 20);
                return;
            case 1:
                if (brightness >= 0.2) {
                    getTabActivity().setTimerPackage(wratio, brightPercent, 20);
                    return;
                }
                return;
            case 2:
                getTabActivity().setTimerPackage(wratio, brightPercent, 20);
                return;
            case 3:
                if (brightness >= 0.5) {
                    getTabActivity().setTimerPackage(wratio, brightPercent, 20);
                    return;
                }
                return;
            default:
                return;
        }
    }

    // Colors with any channel at one of these values are not sent
    private void sendSingleColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        if (r == 221
                || g == 221
                || b == 221
                || r == 204
                || g == 204
                || b == 204
                || r == 187
                || g == 187
                || b == 187
                || r == 153
                || g == 153
                || b == 153
                || r == 136
                || g == 136
                || b == 136
                || r == 86
                || g == 86
                || b == 86) {
            return;
        }

        // getTabActivity() is null once the fragment is detached.
        if (getTabActivity() == null) {
            return;
        }

        // Rebuilding from the channels drops the incoming alpha, since Color.rgb makes the color
        // opaque.
        getTabActivity().setScene(Color.rgb(r, g, b));
    }

    /**
     * Mode 0 sends the incoming color; modes 1 and 2 send a random palette color mixed with
     * brightness, and mode 3 a plain random palette color, each only at brightness 0.5 or more;
     * this needs musicColors to be non-null and non-empty, because Random.nextInt throws for a
     * bound of 0.
     */
    private void sendColorWithBrightness(int color, float brightness) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // The filter checks only the incoming color, so a palette color picked afterwards is sent
        // whatever its channel values.
        if (r == 221
                || g == 221
                || b == 221
                || r == 204
                || g == 204
                || b == 204
                || r == 187
                || g == 187
                || b == 187
                || r == 153
                || g == 153
                || b == 153
                || r == 136
                || g == 136
                || b == 136
                || r == 86
                || g == 86
                || b == 86) {
            return;
        }

        // For example, at brightness 0.3 modes 1 to 3 return without sending, while mode 0 sends
        // the incoming color.
        switch (viewModel.mode.getValue()) {
            case 0:
                break;
            case 1:
                if (brightness >= 0.5) {
                    color = ColorUtils.mix(musicColors[new Random().nextInt(musicColors.length)], brightness);
                    break;
                }
                return;
            case 2:
                color = ColorUtils.mix(musicColors[new Random().nextInt(musicColors.length)], brightness);
                if (brightness >= 0.5) {
                    break;
                }
                return;
            case 3:
                color = musicColors[new Random().nextInt(musicColors.length)];
                if (brightness >= 0.5) {
                    break;
                }
                return;
            default:
                return;
        }

        getTabActivity().sendSchedule(color, 20);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the settings page closes, recording starts only if the permission is now granted.
        if (requestCode == 121 && Build.VERSION.SDK_INT >= 23) {
            int hasRecordPermission = this.activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (hasRecordPermission == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            }
        }
    }

    /**
     * Runs for each spectrum the bound service delivers; it reads seekBarCorrection, so
     * stopRecording must detach it before the view bindings are cleared.
     */
    private RecordService.SpectrumListener audioListener = new RecordService.SpectrumListener() {
        @Override
        public void onSpectrum(int color, float brightness, byte[] audioData) {
            if (FragmentNewMic.this.sampling) {
                if (FragmentNewMic.this.getTabActivity() == null) {
                    return;
                }

                // Devices that pass isAllSupportE get brightness in cct mode or a mode-dependent
                // color; otherwise only the filtered raw color is sent.
                if (FragmentNewMic.this.getTabActivity().isAllSupportE()) {
                    if (cctMode) {
                        sendBrightness(brightness);
                    } else {
                        sendColorWithBrightness(color, brightness);
                    }
                } else {
                    sendSingleColor(color);
                }
            }

            // Scale the waveform by the correction setting before drawing it
            float ratio = seekBarCorrection.getProgress() / 45f;
            // The correction is 45-based: progress 45 gives 1.0 and leaves samples unchanged, 30
            // gives about 0.67, and 90 gives 2.0, which the extra 0.5 turns into 2.5.
            if (ratio > 1) {
                ratio += 0.5f;
            }
            for (int i = 0; i < audioData.length; i++) {
                // Each byte is read as signed -128..127, scaled, then clamped to the byte range.
                int value = (int) (audioData[i] * ratio);
                // For example, a sample of 100 at ratio 2.5 gives 250, which is clamped to 127.
                if (value > 127) {
                    value = 127;
                } else if (value < -128) {
                    value = -127;
                }
                // The service's array is modified in place before being handed to the frame.
                audioData[i] = (byte) value;
            }

            visualizerListener.pushFrame(new AudioFrame(audioData, 0, audioData.length / 2));
        }
    };

    /**
     * Stores the binder, attaches the listener, then pushes the correction and the current colors.
     */
    class MusicServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service != null) {
                // The cast expects RecordService to return its RecordBinder from onBind.
                FragmentNewMic.this.recordBinder = (RecordService.RecordBinder) service;
                if (FragmentNewMic.this.audioListener != null) {
                    FragmentNewMic.this.recordBinder.setSpectrumListener(FragmentNewMic.this.audioListener);
                }
                // Sends the seek bar's current progress, so changes made before the connection
                // still reach the service.
                FragmentNewMic.this.recordBinder.setSensitivity(FragmentNewMic.this.seekBarCorrection.getProgress());
                if (FragmentNewMic.this.musicColors != null) {
                    FragmentNewMic.this.recordBinder.setColors(FragmentNewMic.this.musicColors);
                }
            }
        }

        /**
         * Only stopRecording clears recordBinder; a disconnect leaves it unchanged.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
