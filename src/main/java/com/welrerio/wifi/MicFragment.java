/*
 * Drives lights from the microphone. The fragment binds RecordService, and each SpectrumListener
 * callback becomes a volume or color command sent through the tab activity. The same callback
 * scales the PCM samples and passes them to the visualizer surface. The mic colors and the effect
 * mode live in a ColorViewModel, whose observers update the list, the mode label and the bound
 * service. Recording starts once the fragment is visible and RECORD_AUDIO is granted. It stops
 * when the fragment is hidden, its view is destroyed or a device is reachable only remotely, and a
 * delayed main-thread handler starts and stops FlutterMicService.
 */
package com.welrerio.wifi;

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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.os.HandlerCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MusicColorAdapter;
import app.picker.RgbColorPanel;
import app.picker.ValuePickerPopup;
import app.user.AppSettings;
import app.user.Logger2;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;
import com.welrerio.wifi.Record.FlutterMicService;
import com.welrerio.wifi.Record.RecordService;
import com.welrerio.wifi.ViewModel.ColorViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.util.ColorUtils;

import visualizer.AudioFrame;
import visualizer.VisualizerFrame;
import visualizer.VisualizerCallback;
import visualizer.VisualizerListener;

public class MicFragment extends BaseFragment {

    TextView statusView;
    LinearLayout remoteHintLayout;
    TextureView visualizerView;
    RecyclerView colorList;
    SeekBar correctionSeekBar;
    TextView titleView;
    Button modeButton;
    /**
     * Gates device commands in audioListener; scheduleModeApply clears it and markReady sets it
     * again one second later, while the visualizer keeps drawing.
     */
    private boolean isReady = false;
    private float volumeScale = 0.0F;
    /**
     * Mirrors setUserVisibleHint; onViewCreated and onModeChanged touch the mic and device mode
     * only while it is true.
     */
    private boolean isUserVisible = false;
    /**
     * Set in onCreateView so setUserVisibleHint does not request the mic or apply a mode before
     * the views exist.
     */
    private boolean viewCreated = false;
    private ServiceConnection serviceConnection = null;
    ColorViewModel colorViewModel;
    private RecordService.RecordBinder recordBinder = null;
    /**
     * Packed RGB values of the current color list, rebuilt by onColorsChanged; applyMusicColor
     * draws random entries from it, so it must be non-empty, which the long-click guard keeps.
     */
    private int[] colors;
    private MusicColorAdapter colorAdapter;
    /**
     * True between onStop and onStart; startRecording then starts FlutterMicService even below API
     * 34.
     */
    private boolean isStopped = false;
    private VisualizerListener surfaceListener;
    /**
     * Read from the KEY_IS_CCT argument in onViewCreated; when true the color list is hidden and
     * only volume is sent.
     */
    private boolean isCct;
    /**
     * Message 5 starts FlutterMicService and 6 stops it; each scheduler below removes both before
     * posting, so only the latest request runs. A fragment without a context makes getContext()
     * return null, and the catch absorbs that.
     */
    private Handler handler = HandlerCompat.createAsync(Looper.getMainLooper(), message -> {
        try {
            if (message.what == 5) {
                // start the mic service
                getContext().startService(new Intent(getContext(), FlutterMicService.class));
            } else if (message.what == 6) {
                // stop the mic service
                getContext().stopService(new Intent(getContext(), FlutterMicService.class));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    });

    private void applyVolume(float volume) {
        // The two weights differ by one, so the share sits near 50: volume 0.5 gives 64 and 64, so
        // 6400/128 = 50; volume 1.0 gives 128 and 127, so 12700/255 = 49.
        int num = Math.round(128.0F * volume);
        int num2 = Math.round(127.0F * volume);
        int numComb = num + num2;
        // Volume 0 rounds both weights to 0, and the check avoids dividing by zero.
        int congener = (numComb == 0 ? 0 : num2 * 100 / numComb);
        // Modes 0 and 2 send on every frame, mode 1 needs volume of at least 0.2 and mode 3 at
        // least 0.5; the second argument is volume as a percent, so 0.37 sends 37.
        switch (colorViewModel.mode.getValue()) {
            case 0:
            case 2:
                getTabActivity().setTimerPackage(congener, (int) (volume * 100.0F), 20);
                return;
            case 1:
                if (volume >= 0.2) {
                    getTabActivity().setTimerPackage(congener, (int) (volume * 100.0F), 20);
                }
                return;
            case 3:
                if (volume >= 0.5) {
                    getTabActivity().setTimerPackage(congener, (int) (volume * 100.0F), 20);
                }
                break;
            default:
                break;
        }
    }

    private void applyColor(int color) {
        int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
        // A color is forwarded only if none of its three channels equals any of the listed values,
        // so 0x56 in red alone drops it.
        if (red != 0xdd && green != 0xdd && blue != 0xdd
                && red != 0xcc && green != 0xcc && blue != 0xcc
                && red != 0xbb && green != 0xbb && blue != 0xbb
                && red != 0x99 && green != 0x99 && blue != 0x99
                && red != 0x88 && green != 0x88 && blue != 0x88
                && red != 0x56 && green != 0x56 && blue != 0x56) {
            if(getTabActivity() != null) {
                getTabActivity().setScene(Color.rgb(red, green, blue));
            }
        }
    }


    private void applyMusicColor(int color, float volume) {
        int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
        if (red != 0xdd && green != 0xdd && blue != 0xdd
                && red != 0xcc && green != 0xcc && blue != 0xcc
                && red != 0xbb && green != 0xbb && blue != 0xbb
                && red != 0x99 && green != 0x99 && blue != 0x99
                && red != 0x88 && green != 0x88 && blue != 0x88
                && red != 0x56 && green != 0x56 && blue != 0x56) {
            // Mode 0 sends the spectrum color as is, and the other modes ignore it and pick a
            // random entry of colors. Mode 3 sends that entry unscaled, while modes 1 and 2 scale
            // it by volume; modes 1 to 3 send only at volume 0.5 or more.
            switch (colorViewModel.mode.getValue()) {
                case 0:
                    getTabActivity().sendSchedule(color, 20);
                    return;
                case 3: {
                    int MusicColor = this.colors[new Random().nextInt(this.colors.length)];
                    if (volume >= 0.5)
                        getTabActivity().sendSchedule(MusicColor, 20);
                    return;
                }
                case 2: {
                    int MusicColor = ColorUtils.scaleColor(this.colors[new Random().nextInt(this.colors.length)], volume);
                    if (volume >= 0.5)
                        getTabActivity().sendSchedule(MusicColor, 20);
                    return;
                }
                case 1:
                    if (volume >= 0.5) {
                        int MusicColor = ColorUtils.scaleColor(this.colors[new Random().nextInt(this.colors.length)], volume);
                        getTabActivity().sendSchedule(MusicColor, 20);
                    }
            }
        }
    }

    private void requestMicPermission() {
        String[] permissionStrings = new String[]{"android.permission.RECORD_AUDIO"};
        // Request code 110 is matched in
        // onRequestPermissionsResult.
        if (this.activity.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(permissionStrings, 110);
            return;
        }
        startRecording();
    }

    /**
     * Can run repeatedly: the connection and binder are nulled after use, so a second call skips
     * unbindService, which would otherwise throw for an unbound connection.
     */
    private void stopRecording() {
        if (ConnectionManager.getCurrent() != null)
            ConnectionManager.getCurrent().changeMusicMode(false);
        if(getTabActivity() != null) {
            getTabActivity().setStopQueryOnStop(true);
        }
        if (serviceConnection != null) {
            requireActivity().unbindService(serviceConnection);
            serviceConnection = null;
        }
        if (recordBinder != null){
            // Detaching the listener stops spectrum callbacks reaching this fragment once the
            // binder is dropped.
            recordBinder.setSpectrumListener(null);
            recordBinder = null;
        }
        // FlutterMicService stops two seconds later unless a newer start request replaces this
        // one.
        this.scheduleStopService();
    }

    /**
     * Called from onViewCreated after setupViews. onServiceConnected passes the current colors to
     * the binder when it connects later.
     */
    private void observeViewModel() {
        this.colorViewModel.mode.observe(getViewLifecycleOwner(), number -> this.onModeChanged((Integer) number));
        this.colorViewModel.colorList.observe(getViewLifecycleOwner(), list -> this.onColorsChanged((List) list));
    }
    private void startRecording() {
        Logger2.log("FragmentMic initPlay");

        if (ConnectionManager.getCurrent() != null)
            ConnectionManager.getCurrent().changeMusicMode(true);
        Intent recordIntent = new Intent(activity, RecordService.class);
        // Reuses an existing connection so a second call binds with the same object that
        // stopRecording later unbinds.
        if (serviceConnection == null)
            serviceConnection = new RecordConnection();
        // Other activity types leave statusCode unchanged.
        if (activity instanceof ActivityTabForBulb) {
            App.getInstance().statusCode = 1;
        } else if (activity instanceof ActivityTabForRGB) {
            App.getInstance().statusCode = 2;
        }
        // Context.BIND_AUTO_CREATE, so binding creates RecordService if needed.
        getTabActivity().bindService(recordIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        //start flutter mic service
        if(isStopped || Build.VERSION.SDK_INT >= 34){
            startServiceSoon();
        }
    }


    private void setupViews() {
        // Uses the largest capture size, capped at 512 and halved: a range top of 1024 gives 256.
        int captureSize = Visualizer.getCaptureSizeRange()[1];
        this.surfaceListener = new VisualizerListener(this.getTabActivity(), Math.min(captureSize, 512) / 2);
        this.visualizerView.setSurfaceTextureListener(surfaceListener);
        this.visualizerView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            onLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        });
        visualizerView.requestLayout();
        // -1 means no saved correction, so the seek bar keeps its layout progress.
        final int control = AppSettings.getInstance().getInt("MicphoneCorrection", -1);
        if (control != -1) {
            this.correctionSeekBar.setProgress(control);
        }

        this.surfaceListener.setCallback(new VisualizerCallback() {
            @Override
            public void onSurfaceChanged(Context context, int width, int height) {
                setFrame(new VisualizerFrame(context, width, height));
            }
        });

        correctionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Sensitivity is pushed live while dragging, but it is saved to settings only when
                // the touch ends.
                if (recordBinder != null) {
                    recordBinder.setSensitivity(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppSettings.getInstance().putInt("MicphoneCorrection", seekBar.getProgress());
            }
        });
        this.colorAdapter = new MusicColorAdapter();
        this.colorList.setAdapter(this.colorAdapter);
        this.titleView.setText(StringIds.micLabel);
        this.colorAdapter.setListener(new MusicColorAdapter.MusicColorListener() {
            @Override
            public void onAddClick() {
                RgbColorPanel picker = new RgbColorPanel(activity) {
                    @Override
                    public void onColorSelected(int r, int g, int b) {
                        MusicColor musicColor = new MusicColor();
                        musicColor.red = r;
                        musicColor.green = g;
                        musicColor.blue = b;
                        colorViewModel.addColor(musicColor);
                    }
                };
                picker.setControlsVisibility(8);
                picker.showPopup(colorList);
            }

            @Override
            public void onColorLongClick(MusicColor musicColor) {
                // At least one color must remain because applyMusicColor picks from a non-empty
                // array.
                if (colorViewModel.colorList.getValue().size() <= 1) {
                    Toast.makeText(MicFragment.this.requireContext(), StringIds.keepOneColor, Toast.LENGTH_LONG).show();
                    return;
                }
                ValuePickerPopup picker = new ValuePickerPopup(activity) {
                    @Override
                    public void onItemSelected(int n, ListValueItem valueMod) {
                        // Item id 0 is the only entry offered, the delete action.
                        if (n == 0) {
                            colorViewModel.removeColor(musicColor);
                            return;
                        }
                    }
                };
                ArrayList<ListValueItem> list = new ArrayList<>();
                list.add(new ListValueItem(0, getString(StringIds.deleteColor)));
                picker.setItems(list);
                picker.showPopup(colorList);
            }

            @Override
            public void onColorClick(int position) {
                RgbColorPanel picker = new RgbColorPanel(activity){
                    @Override
                    public void onColorSelected(int r, int g, int b) {
                        colorViewModel.updateColor(position, r, g, b);
                    }
                };
                // Preloads the picker with the color at the clicked position, and the selection
                // replaces that same position.
                picker.setColor(colorViewModel.colorList.getValue().get(position).getRGB());
                picker.setControlsVisibility(8);
                picker.showPopup(colorList);
            }
        });
        this.modeButton.setOnClickListener(this::showModeMenu);
        if(isCct){
            colorList.setVisibility(View.GONE);
        }
        // The mode menu is shown only when every device supports the E feature set, matching the
        // branch in audioListener.
        if (!getTabActivity().isAllSupportE()) {
            modeButton.setVisibility(View.GONE);
        }
        // The mic is not used while a device is only reachable remotely
        for (BaseDeviceInfo info : getTabActivity().getDeviceInfos()){
            if(info.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                statusView.setOnClickListener(this::openFaq);
                remoteHintLayout.setOnClickListener(MicFragment::onRemoteHintClick);
                remoteHintLayout.setVisibility(View.VISIBLE);
                stopRecording();
                break;
            }
        }
    }

    private void onModeChanged(Integer num) {
        // Labels follow the same 0 to 3 numbering that showModeMenu offers and applyVolume and
        // applyMusicColor switch on.
        switch (num) {
            case 1:
                this.modeButton.setText(StringIds.modeCrossFade);
                break;
            case 2:
                this.modeButton.setText(StringIds.modeFade);
                break;
            case 3:
                this.modeButton.setText(StringIds.modeDisco);
                break;
            case 0:
                this.modeButton.setText(StringIds.modeMusic);
                break;
            default:
                break;
        }
        // A mode change while hidden only updates the label; setUserVisibleHint reapplies it when
        // the fragment becomes visible.
        if (isUserVisible) {
            //When fragment is visible, refresh the mode
            scheduleModeApply(num);
        }

    }

    private void onColorsChanged(List list) {
        // The array is rebuilt from the list each time, so its length always matches the adapter's
        // list.
        this.colors = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            this.colors[i] = ((MusicColor) list.get(i)).getRGB();
        }
        this.colorAdapter.submitList(list);
        // When the service is not yet bound, RecordConnection passes the colors once it connects.
        if (this.recordBinder != null) {
            this.recordBinder.setColors(this.colors);
        }
    }

    private void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The texture argument is null and the size comes from the view itself, so the other
        // bounds are ignored.
        this.surfaceListener.onSurfaceTextureSizeChanged(null, view.getWidth(), view.getHeight());
    }

    private void applyMode(int mode) {
        if (getTabActivity() == null) {
            return;
        }
        // Passes false as setMode's second argument.
        getTabActivity().setMode(mode, false);
    }

    private void markReady() {
        isReady = true;
    }

    private void openFaq(View view) {
        getTabActivity().openUrl("http://faq.vendor.example:8089/wifi/faqLocalOffline?webType=Android&appFrom=ZGBLE");
    }

    /**
     * Same test as the loop in setupViews; setUserVisibleHint uses it to avoid requesting the mic
     * for remote-only devices.
     */
    private boolean hasRemoteOnlyDevice() {
        for (BaseDeviceInfo info : getTabActivity().getDeviceInfos()) {
            if (info.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                return true;
            }
        }
        return false;
    }

    private static void onRemoteHintClick(View view) {

    }

    private void showModeMenu(View view) {
        ValuePickerPopup picker = new ModeMenu(this, activity);
        // Item ids equal mode numbers, and ModeMenu passes the chosen id straight to setMode.
        ArrayList<ListValueItem> modeList = new ArrayList<>();
        modeList.add(new ListValueItem(0, getString(StringIds.modeMusic)));
        modeList.add(new ListValueItem(1, getString(StringIds.modeCrossFade)));
        modeList.add(new ListValueItem(2, getString(StringIds.modeFade)));
        modeList.add(new ListValueItem(3, getString(StringIds.modeDisco)));
        picker.setItems(modeList);
        picker.showPopup(colorList);
    }



    public static MicFragment newInstance(boolean isCCT) {
        Bundle args = new Bundle();
        // onViewCreated reads this key back; getArguments() there assumes the fragment was built
        // through this factory.
        args.putBoolean("KEY_IS_CCT", isCCT);
        MicFragment fragment = new MicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void scheduleModeApply(int currentMode) {
        // While the mode is reapplied, device commands pause: the mode goes out at 500 ms and
        // output resumes at 1000 ms.
        isReady = false;
        App.getMainHandler().postDelayed(() -> applyMode(currentMode), 500L);
        App.getMainHandler().postDelayed(() -> markReady(), 1000L);
    }

    private void scheduleStartDelayed() {
        handler.removeMessages(5);
        handler.removeMessages(6);
        // Started after two seconds; a quick onStart within that time cancels it and queues a stop
        // instead.
        handler.sendEmptyMessageDelayed(5, 2000);
    }

    private void startServiceSoon() {
        handler.removeMessages(5);
        handler.removeMessages(6);
        // A 10 ms delay posts the start to the main looper instead of running it inline.
        handler.sendEmptyMessageDelayed(5, 10);
    }

    private void scheduleStopService(){
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.sendEmptyMessageDelayed(6, 2000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 121 comes from the app settings screen opened below; the result code says nothing
        // about the grant, so permission is checked again.
        if (requestCode == 121 && activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(LayoutIds.fragmentMic, viewGroup, false);
        statusView = view.findViewById(ViewIds.statusView);
        remoteHintLayout = view.findViewById(ViewIds.remoteHintLayout);
        visualizerView =  view.findViewById(ViewIds.visualizerView);
        colorList = view.findViewById(ViewIds.colorList);
        correctionSeekBar = view.findViewById(ViewIds.correctionSeekBar);
        titleView = view.findViewById(ViewIds.titleView);
        modeButton = view.findViewById(ViewIds.modeButton);
        viewCreated = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinds while the fragment still has its activity; stopRecording calls
        // requireActivity().
        stopRecording();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 110) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else if (!shouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO")) {
                String title = getString(StringIds.permissionTitle);
                String message = getString(StringIds.permissionMessage);
                activity.showConfirmDialog(title, message, new ActivityBase.BooleanCallback() {
                    @Override
                    public void onResult(boolean isOk) {
                        if (isOk) {
                            Uri uri = Uri.parse("package:" + App.getInstance().getAppPackageName());
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
                            startActivityForResult(intent, 121);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getTabActivity().setStopQueryOnStop(false);
        isStopped = false;
        // Below API 34, returning to the foreground stops FlutterMicService after two seconds, and
        // only once a mode has been applied.
        if(isReady && Build.VERSION.SDK_INT < 34) {
            this.scheduleStopService();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStopped = true;
        // Below API 34, leaving the foreground starts FlutterMicService after two seconds so it
        // can keep the mic running.
        if(isReady && Build.VERSION.SDK_INT < 34) {
            this.scheduleStartDelayed();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication());
        // The view model is scoped to this fragment's own store, not to the activity.
        ViewModelProvider viewModelProvider = new ViewModelProvider(getViewModelStore(), factory);
        this.colorViewModel = viewModelProvider.get(ColorViewModel.class);
        this.isCct = getArguments().getBoolean("KEY_IS_CCT", false);
        // Permission may lead to startRecording, which only binds; the seek bar and colors reach
        // the binder once it connects.
        if (isUserVisible) {
            requestMicPermission();
        }
        this.setupViews();
        // Observers are registered before loadColors so the loaded list reaches onColorsChanged.
        this.observeViewModel();
        this.colorViewModel.loadColors();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isUserVisible = isVisibleToUser;
        // Hiding always stops recording; showing before the view exists only resets
        // setStopQueryOnStop, and onViewCreated later requests the mic.
        if (!isVisibleToUser) {
            stopRecording();
        } else {
            if (viewCreated) {
                if (!hasRemoteOnlyDevice()) {
                    requestMicPermission();
                }
                scheduleModeApply(colorViewModel.mode.getValue());
            }
            if(getTabActivity() != null) {
                getTabActivity().setStopQueryOnStop(false);
            }
        }
    }

    /**
     * On connection, attaches the spectrum listener and pushes the current sensitivity and
     * colors. A null binder is ignored.
     */
    class RecordConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service != null) {
                // The cast assumes RecordService returns its RecordBinder from onBind.
                recordBinder = (RecordService.RecordBinder) service;
                if (audioListener != null)
                    recordBinder.setSpectrumListener(audioListener);
                // Sensitivity and colors are sent on every connect, so changes made while unbound
                // are not lost.
                recordBinder.setSensitivity(correctionSeekBar.getProgress());
                if (colors != null)
                    recordBinder.setColors(colors);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    /**
     * Initialized when the fragment is constructed, so it exists before any connection. The index
     * argument carries a color and is passed on as one.
     */
    private RecordService.SpectrumListener audioListener = new RecordService.SpectrumListener() {
        @Override
        public void onSpectrum(int index, float volume, byte[] pcmData) {
            if(isReady) {
                if (getTabActivity() == null) {
                    return;
                }
                // Devices without the E feature set get only a plain scene color, whatever the
                // mode.
                if (getTabActivity().isAllSupportE()) {
                    if (isCct) {
                        applyVolume(volume);
                    } else {
                        applyMusicColor(index, volume);
                    }
                } else {
                    applyColor(index);
                }
            }

            // Gain is progress over 45, with 0.5 added above 1: progress 45 gives 1.0, and
            // progress 90 gives 2.0, then 2.5.
            float num = correctionSeekBar.getProgress() / 45.0F;
            if (num > 1.0F)
                num += 0.5F;

            // Device commands above still run when no PCM data arrives; only the visualizer frame
            // is skipped.
            if(pcmData == null)
                return;
            // Samples are read signed (-128 to 127), scaled, clamped to the byte range and written
            // back into pcmData in place. At gain 1.0, 64 stays 64.
            for (int i = 0; i < pcmData.length; i++) {
                int value = (int) (pcmData[i] * num);
                if (value > 127) {
                    value = 127;
                } else if (value < -128) {
                    value = -127;
                }
                pcmData[i] = (byte) value;
            }
            surfaceListener.pushFrame(new AudioFrame(pcmData, 0, pcmData.length / 2));
        }
    };
}
