/*
 * Connects a music player screen to a shared MusicViewModel and a MusicPlayer, so that music
 * playback drives the light colors and modes on the tab activity. onCreateView obtains the view
 * model, then setupViews creates the player, then observeViewModel subscribes to LiveData whose
 * changes refresh the UI and feed the player. A Handler loop on message 4 repeatedly picks a
 * random color from colorList, posts it to colorValue and re-arms itself with a style-dependent
 * delay. Permission requests 1 and 110 return through onRequestPermissionsResult into the
 * add-music and start-playback paths. onStop hands playback to MusicService while a track plays,
 * and onStart and onDestroyView stop that service again.
 */
package com.welrerio.wifi;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import util.TimeFormatter;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.welrerio.blev2.R;
import com.welrerio.wifi.Common.App;
import app.user.Logger2;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.MusicStyle;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;
import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;
import com.welrerio.wifi.Record.MusicPlayer;
import com.welrerio.wifi.Record.MusicService;
import app.adapter.MusicColorAdapter;
import app.picker.MusicSelectDialog;
import app.picker.RgbColorPanel;
import app.picker.ValuePickerPopup;
import com.welrerio.wifi.ViewModel.MusicViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * Holds the bound views, one MusicPlayer per created view and a self-rescheduling color Handler,
 * all driven by the fragment's own MusicViewModel.
 */
public class FragmentMusic2 extends BaseFragment {

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    @BindView(R.id.music_name)
    TextView musicNameTextView;

    @BindView(R.id.tv_music_instruction)
    TextView musicInstructionTextView;

    @BindView(R.id.btn_music_state)
    ImageView playStateButton;

    @BindView(R.id.btn_music_play_model)
    ImageView playModelImageView;

    @BindView(R.id.seekBar)
    SeekBar mSeekBar;

    @BindView(R.id.maxTime)
    TextView maxTimeTextView;

    @BindView(R.id.currentTime)
    TextView currentTimeTextView;

    @BindView(R.id.button)
    Button musicStyleButton;

    @BindView(R.id.button_music_mode)
    Button musicModeButton;

    @BindView(R.id.music_control_parent)
    View controlRootView;

    @BindView(R.id.btn_add_music)
    Button addMusicButton;

    @BindView(R.id.tv_unable)
    TextView tvUnable;

    @BindView(R.id.ll_unable)
    LinearLayout llUnable;

    /**
     * Mirrors the last setUserVisibleHint value; seekPlayback pushes a mode to the tab activity
     * only while this is true.
     */
    private boolean visible = false;
    MusicViewModel viewModel;
    private MusicColorAdapter colorAdapter;
    private MusicPlayer musicPlayer;
    /**
     * Stays false until onCreateView has created viewModel, so setUserVisibleHint never reads a
     * null view model on an early call.
     */
    private boolean viewCreated = false;

    /**
     * Shared by the color pick and the delay choice in the tick handler.
     */
    private Random random = new Random();
    private Unbinder unbinder;

    public FragmentMusic2() {
        // Bound to the looper of the constructing thread; requireNonNull throws if the fragment is
        // built on a thread without one, so construction has to happen on a looper thread such as
        // the main thread.
        handler = new Handler(Objects.requireNonNull(Looper.myLooper())) {
            @Override
            public void handleMessage(Message msg) {
                // message 4: apply a random music color, then schedule the next tick
                if (msg.what == 4) {
                    // The style is read first because it sets the delay before the next tick, even
                    // when there are no colors.
                    MusicStyle musicStyle = viewModel.style.getValue();
                    List<MusicColor> colors = viewModel.colorList.getValue();
                    if (colors != null && !colors.isEmpty()) {
                        Log.i("FragmentMusic2", "handleMessage: " + colors.size());
                        // nextInt(size) gives an index from 0 to size-1; the empty check above
                        // matters because nextInt(0) throws.
                        MusicColor randomTxtColor = colors.get(random.nextInt(colors.size()));
                        int rgb = randomTxtColor.getRGB();
                        // postValue hands the value to observers asynchronously on the main thread
                        // rather than in this call.
                        viewModel.colorValue.postValue(rgb);
                    }
                    // Delays are picked in whole seconds: ROCK gives 0 or 1, DEFAULT 0 to 4, and
                    // any other style, including a null one, 0 to 9. When isAllSupportE is true
                    // the delay is a fixed 2 seconds. For example, ROCK with a draw of 1 schedules
                    // the next tick at 1000 ms, and a draw of 0 fires it almost at once.
                    boolean isMusicMode = getTabActivity().isAllSupportE();
                    int delayTime;
                    if (!isMusicMode) {
                        if (musicStyle == MusicStyle.ROCK) {
                            delayTime = random.nextInt(2);
                        } else if (musicStyle == MusicStyle.DEFAULT) {
                            delayTime = random.nextInt(5);
                        } else {
                            delayTime = random.nextInt(10);
                        }
                    } else {
                        delayTime = 2;
                    }
                    // scheduleStyleTick clears the queue first, so one tick replaces any pending
                    // ones instead of stacking beside them.
                    scheduleStyleTick(delayTime * 1000);
                }
            }
        };
    }

    /**
     * Kept in a field so the same instance goes to currentMusic.observeForever in
     * observeViewModel and currentMusic.removeObserver in onDestroyView.
     */
    private Observer<Music> musicObserver = (Observer<Music>) music -> onMusicChanged(music);

    /**
     * Cleared in onDestroyView, in setUserVisibleHint(false), in setupViews when isAllSupportE
     * holds, and before every reschedule.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.log("FragmentMusic2", "  onCreateView");
        View view = inflater.inflate(R.layout.fragment_music2, container, false);
        // Fills the @BindView fields and attaches the @OnClick listeners; the returned Unbinder is
        // kept so that onDestroyView can undo both.
        unbinder = ButterKnife.bind(this, view);
        ViewModelProvider.AndroidViewModelFactory f = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication());
        // Uses this fragment's own ViewModelStore, so the view model lives as long as the fragment
        // and survives a view being recreated.
        viewModel = new ViewModelProvider(getViewModelStore(), f).get(MusicViewModel.class);
        // setUserVisibleHint reads viewModel only after this flag is set.
        viewCreated = true;
        // Order matters: setupViews creates musicPlayer before observeViewModel runs, because
        // observers such as onColorsChanged and showMusic call the player at once if their
        // LiveData already holds a value.
        setupViews();
        observeViewModel();
        viewModel.loadPlaybackState();
        return view;
    }

    @OnClick({R.id.btn_add_music, R.id.btn_music_next,
            R.id.btn_music_previous, R.id.btn_music_state, R.id.btn_music_list,
            R.id.btn_music_play_model})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add_music:
                addMusicFromStorage();
                break;
            case R.id.btn_music_list:
                showMusicListSheet();
                break;
            case R.id.btn_music_next:
                // Setting isFallback makes showMusic start playback when the resulting
                // currentMusic change arrives, then clear the flag.
                viewModel.isFallback = true;
                viewModel.playNext();
                break;
            case R.id.btn_music_previous:
                viewModel.isFallback = true;
                viewModel.playPrevious();
                break;
            case R.id.btn_music_state:
                // The button's selected state follows the player through onStateChanged: selected
                // means playing, so an unselected button starts playback after the permission
                // check.
                if (!view.isSelected()) {
                    checkRecordPermissionAndStart();
                } else {
                    musicPlayer.pause();
                }
                break;
            case R.id.btn_music_play_model:
                viewModel.cyclePlayMode();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // observeForever is not tied to a lifecycle, so without this call the view model would
        // keep calling showMusic on views that are already unbound.
        viewModel.currentMusic.removeObserver(musicObserver);
        Logger2.log("FragmentMusic2", "  onDestroyView");
        // Drops pending color ticks so none run after the view and player are gone.
        handler.removeCallbacksAndMessages(null);
        if (musicPlayer != null) {
            // Nulling the player lets the null checks in seekPlayback, resumePlayback and
            // onMusicModeChanged skip delayed calls that are still posted.
            musicPlayer.release();
            musicPlayer = null;
        }
        // Runs after the handler is cleared and the player is released, since both of those paths
        // touch bound views.
        unbinder.unbind();
        // Stops any background playback that onStop may have started.
        App.getInstance().stopService(new Intent(App.getInstance(), MusicService.class));
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        visible = isVisibleToUser;
        if (!isVisibleToUser) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            // State 1 is playing, as handled in onStateChanged; only a playing player is paused
            // when the fragment is hidden.
            if (musicPlayer != null && musicPlayer.getState() == 1) {
                musicPlayer.pause();
            }
        } else if (viewCreated) {
            // The early return also skips starting the color tick loop until a mode exists.
            if (viewModel.mode.getValue() == null) {
                // An unset mode returns here, which also skips super.setUserVisibleHint below.
                return;
            }
            // Reapplies the current light mode to the tab activity each time the fragment becomes
            // visible.
            getTabActivity().setMode(viewModel.mode.getValue(), false);
            if (handler != null && !getTabActivity().isAllSupportE()) {
                // The random color loop runs only when isAllSupportE is false; otherwise
                // setupViews has already cleared it.
                handler.sendEmptyMessageDelayed(4, 1000);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Codes 0 to 3 set the button label; any other code leaves it unchanged. With a player
     * present, output is turned off, the mode is applied after 200 ms and output is turned back on
     * after 300 ms. These steps are posted on the App main handler rather than the fragment
     * handler, so onDestroyView does not cancel them, and their own null checks cover a released
     * player.
     */
    private void onMusicModeChanged(Integer mode) {
        switch (mode) {
            case 0:
                musicModeButton.setText(R.string.txt_breathe);
                break;
            case 1:
                musicModeButton.setText(R.string.txt_gradual);
                break;
            case 2:
                musicModeButton.setText(R.string.txt_transition);
                break;
            case 3:
                musicModeButton.setText(R.string.txt_Strobe);
                break;
        }
        if (musicPlayer == null) {
            return;
        }
        musicPlayer.setOutputEnabled(false);
        App.getMainHandler().postDelayed(() -> seekPlayback(mode), 200);
        App.getMainHandler().postDelayed(() -> resumePlayback(), 300);
    }

    /**
     * Codes 2 and 3 select the random and single-repeat icons; any other code shows list repeat.
     */
    private void updatePlayModeIcon(Integer playMode) {
        int resId;
        switch (playMode) {
            case 2:
                resId = R.drawable.music_list_random;
                break;
            case 3:
                resId = R.drawable.music_sing_cycle;
                break;
            default:
                resId = R.drawable.music_list_cycle;
                break;
        }
        playModelImageView.setImageResource(resId);
    }

    /**
     * Opens a fixed help page through the tab activity. The View parameter exists only so the
     * method fits a click-listener reference.
     */
    private void openFaqPage(View view) {
        String faqUrl = "http://faq.example:8089/wifi/faqLocalOffline?webType=Android&appFrom=YOUR_APP_ID";
        getTabActivity().openUrl(faqUrl);
    }

    /**
     * Item ids 0, 1 and 2 are classical, normal and rock. The popup is anchored on the color list,
     * and the selection is handled by MusicStyleDialogListener.
     */
    private void showStyleDialog(View view) {
        ValuePickerPopup popup = new MusicStyleDialogListener(this, activity);
        ArrayList<ListValueItem> items = new ArrayList<>();
        items.add(new ListValueItem(0, getString(R.string.music_classical)));
        items.add(new ListValueItem(1, getString(R.string.music_normal)));
        items.add(new ListValueItem(2, getString(R.string.music_rock)));
        popup.setItems(items);
        popup.showPopup(mRecyclerView);
    }

    /**
     * Item ids 0 to 3 follow the same order as the labels in onMusicModeChanged.
     */
    private void showModeDialog(View view) {
        ValuePickerPopup popup = new IndexSelectDialogListener(this, activity);
        ArrayList<ListValueItem> items = new ArrayList<>();
        items.add(new ListValueItem(0, getString(R.string.txt_breathe)));
        items.add(new ListValueItem(1, getString(R.string.txt_gradual)));
        items.add(new ListValueItem(2, getString(R.string.txt_transition)));
        items.add(new ListValueItem(3, getString(R.string.txt_Strobe)));
        popup.setItems(items);
        popup.showPopup(mRecyclerView);
    }

    private void onMusicChanged(Music music) {
        showMusic(music);
    }

    /**
     * Despite its name, this applies a light mode: the player always gets the mode, and the tab
     * activity gets it only while the fragment is visible.
     */
    private void seekPlayback(Integer integer) {
        if (musicPlayer == null) {
            return;
        }
        if (visible) {
            getTabActivity().setMode(integer, false);
        }
        musicPlayer.setMusicMode(integer);
    }

    private void resumePlayback() {
        if (musicPlayer == null) {
            return;
        }
        musicPlayer.setOutputEnabled(true);
    }

    /**
     * Called back from the confirm dialog; only a true answer opens this app's system details
     * page, where the user can grant permissions by hand.
     */
    private void openAppSettings(boolean openSettings) {
        if (openSettings) {
            Uri packageURI = Uri.parse("package:" + App.getInstance().getAppPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            startActivity(intent);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        getTabActivity().setStopQueryOnStop(false);
        // In the foreground the fragment plays directly again, so the background service is
        // stopped.
        App.getInstance().stopService(new Intent(App.getInstance(), MusicService.class));
    }

    @Override
    public void onStop() {
        super.onStop();
        int state;
        // Code 1 means playing. Only then is playback handed to MusicService, with statusCode set
        // to 1 for ActivityTabForBulb, 2 for ActivityTabForRGB, and left unchanged for any other
        // activity.
        state = musicPlayer.getState();
        // keep the music running in the background service while playing
        if (state == 1) {
            if (activity instanceof ActivityTabForBulb) {
                App.getInstance().statusCode = 1;
            } else if (activity instanceof ActivityTabForRGB) {
                App.getInstance().statusCode = 2;
            }

            Intent intent = new Intent(App.getInstance(), MusicService.class);
            intent.putExtra("INTENT_FLAG_KEY", "INTENT_START_APP_CONTROL");
            App.getInstance().startService(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean hasPermission = false;
        switch (requestCode) {
            // Code 1 comes from addMusicFromStorage (storage only), and a grant retries adding
            // music.
            case 1:
                hasPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (hasPermission) {
                    addMusicFromStorage();
                }
                break;
            // Code 110 comes from checkRecordPermissionAndStart (record and storage), and a grant
            // retries starting playback.
            case 110:
                hasPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (hasPermission) {
                    checkRecordPermissionAndStart();
                }
                break;


        }
        // This runs for both request codes and always checks the RECORD_AUDIO rationale. The
        // rationale flag is false when the user chose not to be asked again, so the dialog then
        // points to the settings page instead of asking once more.
        if (!hasPermission && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {

            String title = getString(R.string.permission_apply);
            String msg = getString(R.string.apply_permission_message);
            activity.showConfirmDialog(title, msg, this::openAppSettings);
        }
    }

    /**
     * The raw list from MusicSelectDialog is passed on unchanged to the view model.
     */
    private void onMusicFilesSelected(ArrayList files) {
        viewModel.addMusic(files);
    }

    /**
     * From API 23 both permissions must already be granted before the player starts; otherwise
     * request 110 is made and onRequestPermissionsResult calls back here after a grant. Below API
     * 23 permissions are granted at install time, so the player starts directly.
     */
    private void checkRecordPermissionAndStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String[] permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            int permission1 = activity.checkSelfPermission(permissions[0]);
            int permission2 = activity.checkSelfPermission(permissions[1]);
            if (permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED) {
                musicPlayer.start();
            } else {
                requestPermissions(permissions, 110);
            }

        } else {
            musicPlayer.start();
        }

    }

    /**
     * Has to run after viewModel is set, because the player and the listeners below capture it.
     */
    private void setupViews() {
        colorAdapter = new MusicColorAdapter();
        mRecyclerView.setAdapter(colorAdapter);
        // Each color tap opens a picker popup: add appends a new color, a tap rewrites the color
        // at that position, and a long press offers a delete entry.
        colorAdapter.setListener(new MusicColorAdapter.MusicColorListener() {
            @Override
            public void onAddClick() {
                RgbColorPanel pickerDialog = new RgbColorPanel(activity) {
                    @Override
                    public void onColorSelected(int r, int g, int b) {
                        MusicColor color = new MusicColor();
                        color.red = r;
                        color.green = g;
                        color.blue = b;
                        viewModel.addColor(color);
                    }
                };
                pickerDialog.setControlsVisibility(8);
                pickerDialog.showPopup(mRecyclerView);
            }

            @Override
            public void onColorClick(int pos) {
                RgbColorPanel pickerDialog = new RgbColorPanel(activity) {
                    @Override
                    public void onColorSelected(int r, int g, int b) {
                        viewModel.updateColor(pos, r, g, b);
                    }
                };
                pickerDialog.setControlsVisibility(8);
                pickerDialog.showPopup(mRecyclerView);
            }

            @Override
            public void onColorLongClick(MusicColor color) {
                ValuePickerPopup popup = new ValuePickerPopup(activity) {
                    @Override
                    public void onItemSelected(int position, ListValueItem item) {
                        // Position 0 is the only item in the list, the delete entry.
                        if (position == 0) {
                            viewModel.removeColor(color);
                        }
                    }
                };
                ArrayList<ListValueItem> items = new ArrayList<>();
                items.add(new ListValueItem(0, getString(R.string.txt_delete)));
                popup.setItems(items);
                popup.showPopup(mRecyclerView);
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The player seeks only when the drag ends, not on every progress change, so
                // dragging does not trigger repeated seeks.
                musicPlayer.seekTo(seekBar.getProgress());
            }
        });
        // The isAllSupportE flag is fixed when the player is built; it is not read again during
        // this view's life.
        musicPlayer = new MusicPlayer(getTabActivity(), viewModel, getTabActivity().isAllSupportE());
        musicPlayer.setPlayerListener(new MusicPlayer.PlayerListener() {
            @Override
            public void onProgress(int progress, int max) {
                mSeekBar.setProgress(progress);
                mSeekBar.setMax(max);
                maxTimeTextView.setText(TimeFormatter.formatTime(max));
                currentTimeTextView.setText(TimeFormatter.formatTime(progress));
            }

            @Override
            public void onStateChanged(int state) {
                // 1: playing; 2 and 4: not playing; 3: error; 5: track finished
                switch (state) {
                    case 2:
                    case 4:
                        playStateButton.setSelected(false);
                        break;
                    case 1:
                        playStateButton.setSelected(true);
                        break;
                    case 3:
                        activity.showToastResId(R.string.str_play_music_error);
                        break;
                    case 5:
                        // A finished track advances to the next one and, through isFallback,
                        // starts it playing.
                        viewModel.isFallback = true;
                        viewModel.playNext();
                        break;
                }
            }
        });
        musicStyleButton.setOnClickListener(this::showStyleDialog);
        musicModeButton.setOnClickListener(this::showModeDialog);
        // INVISIBLE hides the style button but keeps its space in the layout. Clearing the handler
        // stops the random color loop, which this mode does not use.
        if (getTabActivity().isAllSupportE()) {
            musicStyleButton.setVisibility(View.INVISIBLE);
            musicModeButton.setVisibility(View.VISIBLE);

            handler.removeCallbacksAndMessages(null);
        }
        // The first device found in the OnLineRemoteOnly state shows the blocking overlay, and the
        // loop stops there.
        for (BaseDeviceInfo device : getTabActivity().getDeviceInfos()) {
            if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                tvUnable.setOnClickListener(this::openFaqPage);
                // swallow clicks so the controls underneath cannot be used
                llUnable.setOnClickListener(view -> {
                });
                llUnable.setVisibility(View.VISIBLE);
                break;
            }
        }

    }

    /**
     * These observers follow the view lifecycle and stop on their own when the view is destroyed.
     */
    private void observeViewModel() {
        // Bound to the view lifecycle. currentMusic instead uses the field observer, which
        // onDestroyView detaches explicitly.
        viewModel.colorList.observe(getViewLifecycleOwner(), this::onColorsChanged);
        viewModel.musicList.observe(getViewLifecycleOwner(), this::updateEmptyState);
        viewModel.currentMusic.observeForever(musicObserver);
        viewModel.style.observe(getViewLifecycleOwner(), this::updateStyleText);
        viewModel.mode.observe(getViewLifecycleOwner(), this::onMusicModeChanged);
        viewModel.playMode.observe(getViewLifecycleOwner(), this::updatePlayModeIcon);
        viewModel.currentMusicTitle.observe(getViewLifecycleOwner(), musicInstructionTextView::setText);
    }

    /**
     * The same list goes to both the adapter and the player, so the shown colors and the output
     * colors stay in step.
     */
    private void onColorsChanged(List<MusicColor> colors) {
        colorAdapter.submitList(colors);
        musicPlayer.setColors(colors);
    }

    /**
     * An empty list shows only the add button, and a non-empty list shows only the playback
     * controls.
     */
    private void updateEmptyState(ArrayList<Music> music) {
        addMusicButton.setVisibility(music.isEmpty() ? View.VISIBLE : View.GONE);
        controlRootView.setVisibility(music.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Clears every pending message before sending, so at most this one tick is waiting afterwards.
     */
    private void scheduleStyleTick(int delay) {
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(4, delay);
    }

    private void updateStyleText(MusicStyle musicStyle) {
        // Each style change queues a tick after 1 s without clearing the queue, and that tick then
        // keeps rescheduling itself through scheduleStyleTick.
        handler.sendEmptyMessageDelayed(4, 1000);
        if (musicStyle == MusicStyle.CLASSICAL) {
            musicStyleButton.setText(R.string.music_classical);
        } else if (musicStyle == MusicStyle.DEFAULT) {
            musicStyleButton.setText(R.string.music_normal);
        } else if (musicStyle == MusicStyle.ROCK) {
            musicStyleButton.setText(R.string.music_rock);
        }
    }

    /**
     * A null track shows the placeholder text and is still passed to the player. Playback starts
     * only when isFallback was set by next, previous or end of track; other changes only update
     * the display.
     */
    private void showMusic(Music music) {
        if (music == null) {
            musicNameTextView.setText(R.string.str_no_add_music);
        } else {
            musicNameTextView.setText(music.getName());
        }
        musicPlayer.setMusic(music);
        if (viewModel.isFallback) {
            Log.i("FragmentMusic2", "playMusic");
            checkRecordPermissionAndStart();
            viewModel.isFallback = false;
        }
    }

    private void showMusicListSheet() {
        DialogFragment musicListBottomSheetFragment = MusicListBottomSheetFragment.newInstance();
        // Shown through the child fragment manager and tagged with its simple class name.
        musicListBottomSheetFragment.show(getChildFragmentManager(), musicListBottomSheetFragment.getClass().getSimpleName());
    }

    /**
     * From API 23 a missing storage permission triggers request 1, which comes back here after a
     * grant. Below API 23 the method takes no action.
     */
    private void addMusicFromStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            if (activity.checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 1);
            } else {
                MusicSelectDialog fileSelectDialog = new MusicSelectDialog(activity, this::onMusicFilesSelected, false);
                fileSelectDialog.show();
            }
        }
    }

}
