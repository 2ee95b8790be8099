/*
 * Lets the user pick one of a fixed list of lighting modes and set its foreground and background
 * colour, brightness, speed and direction, then pushes the result to the local and remote device
 * lists as ColorFrameItems. Seek bars, preset buttons, list rows and direction arrows all lead to
 * sendModeToDevices, which reads the shared fields selectedMode, foreColor and backColor and the
 * speed bar, and sends nothing while notifyEnabled is false. Once the view exists and the page is
 * visible, loadDeviceState asks the current device for its state, and applyDeviceState writes the
 * reply bytes into the selection, colours and bars.
 */
package com.welrerio.wifi.activity.NewSymphony.fragment;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import app.util.ColorUtils;
import util.HexUtils;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.welrerio.blev2.R;
import com.welrerio.wifi.BaseFragment;
import com.welrerio.wifi.COMM.Protocol.ColorFrameItems;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.Device.BaseType.RGBNewSymphonyDeviceInfo;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.activity.NewSymphony.view.StripView;
import com.welrerio.wifi.activity.NewSymphony.view.mode.DefaultMode;
import com.welrerio.wifi.activity.NewSymphony.view.mode.ModeItem;
import com.welrerio.wifi.activity.NewSymphony.view.mode.ColorFadeMode;
import com.welrerio.wifi.activity.NewSymphony.view.mode.ColorJumpMode;
import com.welrerio.wifi.activity.NewSymphony.view.mode.ColorStrobeMode;
import com.welrerio.wifi.activity.NewSymphony.view.mode.RainbowMode;
import com.welrerio.wifi.activity.NewSymphony.view.mode.BreatheMode;
import com.welrerio.wifi.activity.NewSymphony.view.mode.WaveMode;
import com.welrerio.wifi.activity.NewSymphony.view.mode.TwinkleMode;
import com.welrerio.wifi.activity.NewSymphony.view.mode.ScanMode;
import com.welrerio.wifi.activity.NewSymphony.view.mode.SingleColorMode;

import common.ApiResult;
import remote.ErrorConsumer;
import rx.RxHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;

/**
 * Relies on the activity from getTabActivity for the current device, the local and remote device
 * lists, command sending and the loading dialog.
 */
public class SettledModeFragment extends BaseFragment {
    @BindView(R.id.lv)
    ListView lv;
    @BindView(R.id.btn_fore)
    Button btn_fore;
    @BindView(R.id.btn_back)
    Button btn_back;
    @BindView(R.id.sb_color)
    SeekBar sb_color;
    @BindView(R.id.sb_light)
    SeekBar sb_light;
    @BindView(R.id.sb_speed)
    SeekBar sb_speed;
    @BindView(R.id.sb_color_back)
    SeekBar sb_color_back;
    @BindView(R.id.sb_light_back)
    SeekBar sb_light_back;
    @BindView(R.id.sb_bulb)
    SeekBar sb_bulb;
    @BindView(R.id.ll_fore)
    LinearLayout ll_fore;
    @BindView(R.id.ll_back)
    LinearLayout ll_back;
    @BindView(R.id.ll_bulb)
    LinearLayout ll_bulb;

    /**
     * Set in onCreateView and used in onDestroyView; the bound view fields are null after that.
     */
    private Unbinder unbinder;
    /**
     * True while the foreground panel is shown; it decides whether setColor edits the foreground
     * or the background colour.
     */
    private boolean foreground = true;

    private StripAdapter adapter;
    /**
     * Filled by initModes; applyDeviceState maps a reported mode id n to entry n-1, so reordering
     * this list changes which mode a device reply selects.
     */
    private ArrayList<ModeItem> modes = new ArrayList<>();

    /**
     * Null until a row is clicked or a device state is applied; the colour handlers and
     * sendModeToDevices do nothing while it is null.
     */
    private ModeItem selectedMode;
    /**
     * Colours that are sent to devices, with brightness already applied; a newly chosen mode is
     * given these values.
     */
    private int foreColor = Color.RED;
    private int backColor = 0;

    /**
     * Cleared while fields and controls are changed in code, so that sendModeToDevices stays
     * silent; callers that clear it set it again and send once at the end.
     */
    private boolean notifyEnabled = true;

    /**
     * Device state is loaded only when both flags are true; onViewCreated and setUserVisibleHint
     * each check the other flag because either can come first.
     */
    private boolean viewCreated = false;
    private boolean visibleToUser = false;

    /**
     * Holds the status-request subscriptions so that onDestroyView can drop them.
     */
    private final CompositeDisposable statusDisposables = new CompositeDisposable();

    private void initModes() {
        // Cleared first, so a second onViewCreated on the same instance does not add a second set
        // of modes.
        modes.clear();

        // The current device must be a symphony device, or this cast throws.
        modes.add(new SingleColorMode((RGBNewSymphonyDeviceInfo) getTabActivity().getCurrentDevice()));
        modes.add(new ColorJumpMode());
        modes.add(new ColorFadeMode());
        modes.add(new ColorStrobeMode());
        modes.add(new RainbowMode());
        modes.add(new BreatheMode());
        modes.add(new WaveMode());
        modes.add(new TwinkleMode());
        modes.add(new ScanMode());
        modes.add(new DefaultMode());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's own layout parameters are not applied.
        View ret = inflater.inflate(R.layout.frgment_settled_mode, null);
        unbinder = ButterKnife.bind(this, ret);
        return ret;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposes pending status requests before the views are unbound, so a late reply does not
        // reach null seek bars or a null list.
        statusDisposables.clear();
        unbinder.unbind();
    }

    private void bindSeekBarListeners() {

        // The bulb row is always hidden, although applyDeviceState still writes to sb_bulb.
        ll_bulb.setVisibility(View.GONE);


        // Only onStopTrackingTouch does any work, so a drag produces one send when the finger is
        // lifted rather than one per progress step.
        sb_color.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (selectedMode == null) {
                    return;
                }

                // The hue bar runs backwards: hue = 359 - progress, saturation is fixed at 1 and
                // the value is the light bar divided by 100, so progress 120 with light 80 gives
                // hue 239 at value 0.8.
                foreColor = ColorUtils.fromHsv(359 - seekBar.getProgress(), 1.0, sb_light.getProgress() / 100f);
                if (selectedMode != null) {
                    selectedMode.setForeColor(foreColor);
                }
                sendModeToDevices();
            }
        });
        sb_light.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (selectedMode == null) {
                    return;
                }

                float[] hsv = new float[3];
                Color.colorToHSV(selectedMode.getForeColor(), hsv);
                // Keeps the hue and saturation of the mode's current foreground colour and
                // replaces only the value; light progress 40 gives value 0.4.
                foreColor = ColorUtils.fromHsv(hsv[0], hsv[1], seekBar.getProgress() / 100f);
                if (selectedMode != null) {
                    selectedMode.setForeColor(foreColor);
                }
                sendModeToDevices();
            }
        });
        sb_color_back.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (selectedMode == null) {
                    return;
                }

                // Uses the same reversed hue mapping as the foreground bar, with brightness taken
                // from sb_light_back.
                backColor = ColorUtils.fromHsv(359 - seekBar.getProgress(), 1.0, sb_light_back.getProgress() / 100f);
                if (selectedMode != null) {
                    selectedMode.setBackColor(backColor);
                }


                sendModeToDevices();
            }
        });
        sb_light_back.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (selectedMode == null) {
                    return;
                }

                float[] hsv = new float[3];
                Color.colorToHSV(selectedMode.getBackColor(), hsv);
                // Changes only the value of the mode's background colour and keeps its hue and
                // saturation.
                backColor = ColorUtils.fromHsv(hsv[0], hsv[1], seekBar.getProgress() / 100f);
                if (selectedMode != null) {
                    selectedMode.setBackColor(backColor);
                }
                sendModeToDevices();
            }
        });
        sb_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // There is no null check here because sendModeToDevices returns on its own when no
                // mode is selected.
                sendModeToDevices();
            }
        });
    }

    @Override
    public void onDestroy() {

        // Each mode is released once the fragment is destroyed, which happens after its view is
        // already gone.
        for (ModeItem mode : modes) {
            mode.release();
        }

        super.onDestroy();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listeners, modes and adapter are set up before viewCreated is set, because a state load
        // uses the modes list and the adapter.
        bindSeekBarListeners();
        initModes();

        adapter = new StripAdapter();
        lv.setAdapter(adapter);

        // The foreground panel starts selected, which matches foreground = true.
        btn_fore.setSelected(true);

        lv.setOnItemClickListener((parent, view1, position, id) -> onModeItemClick(parent, view1, position, id));

        viewCreated = true;

        if (visibleToUser) {
            loadDeviceState();
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        visibleToUser = isVisibleToUser;

        // State is reloaded every time the page becomes visible after the view exists, not only
        // the first time.
        if (isVisibleToUser && viewCreated) {
            loadDeviceState();
        }
    }

    private void onModeItemClick(AdapterView<?> parent, View view, int position, long id) {


        // Sends are held off until the new mode has its colours and controls set, and a single
        // send follows at the end.
        notifyEnabled = false;
        ModeItem mode = modes.get(position);

        // The old preview is stopped only when a different row is picked; clicking the same row
        // restarts the preview of the same mode.
        if (selectedMode != null && !selectedMode.equals(mode)) {
            selectedMode.stopPreview();
        }

        selectedMode = mode;
        // The new mode takes the fragment's current colours, so switching modes keeps the chosen
        // colours.
        selectedMode.setBackColor(backColor);
        selectedMode.setForeColor(foreColor);

        selectedMode.startPreview();

        // A mode that reports no background colour disables the back button and forces the
        // foreground panel, so setColor then always edits the foreground.
        if (selectedMode.hasBackColor()) {
            btn_back.setEnabled(true);
        } else {
            btn_back.setEnabled(false);
            fore();
        }
        setSpeedEnabled(selectedMode.hasSpeed());

        notifyEnabled = true;
        sendModeToDevices();
    }

    @OnClick(R.id.red)
    void red() {
        // The second argument is the hue bar position; because hue = 359 - progress, red's 0 gives
        // hue 359 and yellow's 300 gives hue 59.
        setColor(Color.RED, 0);
    }

    @OnClick(R.id.yellow)
    void yellow() {
        setColor(Color.YELLOW, 300);
    }

    @OnClick(R.id.green)
    void green() {
        setColor(Color.GREEN, 240);
    }

    @OnClick(R.id.cyan)
    void cyan() {
        setColor(Color.CYAN, 180);
    }

    @OnClick(R.id.blue)
    void blue() {
        setColor(Color.BLUE, 120);
    }

    @OnClick(R.id.purple)
    void purple() {
        setColor(Color.MAGENTA, 60);
    }

    @OnClick(R.id.white)
    void white() {
        // The value -1 tells setColor to leave the hue bar where it is.
        setColor(Color.WHITE, -1);
    }

    @OnClick(R.id.btn_fore)
    void fore() {
        // Shows the foreground hue and light controls and hides the background ones; no command is
        // sent.
        btn_fore.setSelected(true);
        btn_back.setSelected(false);
        ll_fore.setVisibility(View.VISIBLE);
        ll_back.setVisibility(View.GONE);
        sb_color.setVisibility(View.VISIBLE);
        sb_color_back.setVisibility(View.GONE);
        foreground = true;
    }

    @OnClick(R.id.btn_back)
    void back() {
        btn_fore.setSelected(false);
        btn_back.setSelected(true);
        ll_fore.setVisibility(View.GONE);
        ll_back.setVisibility(View.VISIBLE);
        sb_color.setVisibility(View.GONE);
        sb_color_back.setVisibility(View.VISIBLE);
        foreground = false;
    }

    /**
     * Applies a preset to whichever side is shown: the mode gets the full preset colour, while the
     * colour that is sent is scaled by ColorUtils.withBrightness to that side's light progress /
     * 100.
     */
    private void setColor(int color, int hue) {
        notifyEnabled = false;

        if (selectedMode == null) {
            return;
        }

        if (foreground) {
            selectedMode.setForeColor(color);
            // setProgress does not fire onStopTrackingTouch, so moving the bar here sends nothing
            // by itself.
            if (hue != -1) {
                sb_color.setProgress(hue);
            }

            foreColor = ColorUtils.withBrightness(color, sb_light.getProgress() / 100f);
        } else {
            selectedMode.setBackColor(color);
            if (hue != -1) {
                sb_color_back.setProgress(hue);
            }

            backColor = ColorUtils.withBrightness(color, sb_light_back.getProgress() / 100f);
        }

        notifyEnabled = true;
        sendModeToDevices();
    }

    /**
     * Builds one command for the local list and, when the remote list is not empty, a second one
     * for the remote list, both with the same mode id, colours, speed and direction, and hands
     * both to the activity in one call.
     */
    private void sendModeToDevices() {
        if (!notifyEnabled) {
            return;
        }
        if (selectedMode == null) {
            return;
        }

        ArrayList<BaseDeviceInfo> foreDevices = getTabActivity().getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> backDevices = getTabActivity().getRemoteDeviceInfos();

        ColorFrameItems foreCmd = new ColorFrameItems(foreDevices, selectedMode.getModeId(), foreColor, backColor, sb_speed.getProgress(), selectedMode.isForward());
        // With no remote devices the second command is null.
        ColorFrameItems backCmd = backDevices.size() > 0 ? new ColorFrameItems(backDevices, selectedMode.getModeId(), foreColor, backColor, sb_speed.getProgress(), selectedMode.isForward()) : null;

        getTabActivity().sendCommand(foreCmd, backCmd, true);

        // After the send, every device in both lists is cast to Ctrl_Mini_RGB_Symphony_new_0xa2
        // and switched to static mode; a device of another type throws ClassCastException.
        for (BaseDeviceInfo device : foreDevices) {
            ((Ctrl_Mini_RGB_Symphony_new_0xa2) device).setStaticMode();
        }
        for (BaseDeviceInfo device : backDevices) {
            ((Ctrl_Mini_RGB_Symphony_new_0xa2) device).setStaticMode();
        }
    }

    private void setSpeedEnabled(boolean enabled) {
        bar_speedSetState(enabled);
    }

    /**
     * Turns enabled, click and focus state on or off together, and swaps the track drawable to
     * match.
     */
    private void bar_speedSetState(boolean enabled) {
        sb_speed.setEnabled(enabled);
        sb_speed.setClickable(enabled);
        sb_speed.setFocusable(enabled);
        // 可用时正常样式，不可用时灰色样式
        Drawable d = enabled ? getTabActivity().getResources().getDrawable(R.drawable.shape_seek_bar_normal) :
                getTabActivity().getResources().getDrawable(R.drawable.shape_seek_bar_gray);
        // The old drawable's bounds are copied to the new one, so the swapped track keeps its size
        // and position.
        Rect r = sb_speed.getProgressDrawable().getBounds();
        sb_speed.setProgressDrawable(d);
        sb_speed.getProgressDrawable().setBounds(r);
    }

    private void onDeviceStatusReceived(String rxStr) {
        getTabActivity().dismissLoadingDialog();


        // The web-service reply is a hex string; once turned into bytes it goes through the same
        // applyDeviceState as the direct reply.
        byte[] recv = HexUtils.hexToBytes(rxStr);

         applyDeviceState(recv);
    }

    /**
     * Reads the reply at fixed offsets: byte 2 is the mode id, bytes 3-5 the foreground RGB, 6-8
     * the background RGB, 9 the speed, 10 the direction and 11 the bulb. Each byte is masked with
     * 0xff to read it as 0-255, and a valid mode id needs at least 12 bytes or indexing throws.
     */
    private void applyDeviceState(byte[] recv) {
        /*
         * 解析模式、速度、亮度、色彩值
         * */

        int modeId = recv[2] & 0xff;
        // The id is 1-based. An id of 0, or one above modes.size(), leaves the current state.
        if (modeId < 1 || modeId > modes.size()) {
            return;
        }
        ModeItem mode = modes.get(modeId - 1);

        // getView, run again after notifyDataSetChanged below, starts the preview for this
        // selection and stops it for the other rows it draws.
        selectedMode = mode;

        foreColor = Color.rgb(recv[3] & 0xff, recv[4] & 0xff, recv[5] & 0xff);
        float[] hsv = new float[3];
        Color.colorToHSV(foreColor, hsv);

        sb_light.setProgress((int) (hsv[2] * 100));
        // This is the inverse of the hue mapping: pure red (255,0,0) has hue 0 and value 1, which
        // gives hue bar 359 and light bar 100.
        int colorProgress = 359 - (int) hsv[0];
        sb_color.setProgress(colorProgress);

        backColor = Color.rgb(recv[6] & 0xff, recv[7] & 0xff, recv[8] & 0xff);
        Color.colorToHSV(backColor, hsv);
        sb_light_back.setProgress((int) (hsv[2] * 100));
        colorProgress = 359 - (int) hsv[0];
        sb_color_back.setProgress(colorProgress);

        // The speed and bulb bytes go straight into their bars as values from 0 to 255.
        sb_speed.setProgress(recv[9] & 0xff);
        sb_bulb.setProgress(recv[11] & 0xff);


        selectedMode.setBackColor(backColor);
        selectedMode.setForeColor(foreColor);

        // A direction byte of 0 means forward; any other value means backward.
        selectedMode.setForward(recv[10] == 0); //渐变方向, 0,1


        if (selectedMode.hasBackColor()) {
            btn_back.setEnabled(true);
        } else {
            btn_back.setEnabled(false);
            fore();
        }
        setSpeedEnabled(selectedMode.hasSpeed());


        // Redraws the rows so that the new selection previews, then scrolls the list to that row.
        adapter.notifyDataSetChanged();

        lv.setSelection(modeId - 1);
    }


    /**
     * Runs inside Observable.create, so the raw status request is made on subscription and its
     * reply becomes the emitted item.
     */
    private void emitDeviceStatus(ObservableEmitter emitter) {
        emitter.onNext(TimerCommands.sendRawCommand(getTabActivity().getCurrentDevice(), 3000));
    }

    /**
     * Applies the reply only when its code is 0 and its data is present, with sends held off while
     * the state is written.
     */
    private void onStatusResponse(Object response) {
        notifyEnabled = false;

        ApiResult s = (ApiResult) response; //收到信息

        byte[] rx = (byte[]) s.getData();

        if (s.getCode() == 0 && rx != null) {
            applyDeviceState(rx);
        }

        getTabActivity().dismissLoadingDialog();

        notifyEnabled = true;
    }

    /**
     * The error itself is dropped; only the dialog is closed and sends are enabled again.
     */
    private void onStatusError(Throwable throwable) {
        getTabActivity().dismissLoadingDialog();
        notifyEnabled = true;
    }

    /**
     * Does nothing when there is no current device or it is offline; otherwise it shows the
     * loading dialog and chooses the request path by connection status.
     */
    private void loadDeviceState() {
        final Ctrl_Mini_RGB_Symphony_new_0xa2 device = (Ctrl_Mini_RGB_Symphony_new_0xa2) getTabActivity().getCurrentDevice();
        if (device == null) {
            return;
        }

        if (device.isOnline()) {
            Observable observable;
            Consumer onNext;
            Consumer onError;

            // A device that is reachable only remotely is queried through the web service, which
            // replies with a hex string.
            if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                getTabActivity().showLoadingDialog();
                byte[] cmd = ProtocolCommands.buildToggleAltCommand(true);
                observable = WelrerioService.sendRequestCommand2(device.getDeviceId(), cmd, 14);

                onNext = (Consumer<String>) s -> onDeviceStatusReceived(s);
                onError = new ErrorConsumer() {
                    @Override
                    public void onRequestError(RequestErrorException ex) {
                        getTabActivity().dismissLoadingDialog();
                    }
                };
            } else {
                getTabActivity().showLoadingDialog();

                // Otherwise the device is queried directly, and the reply is an ApiResult whose
                // data holds the raw bytes.
                observable = RxHelper.wrap(Observable.create(
                        emitter -> emitDeviceStatus(emitter)

                ));
                onNext = response -> onStatusResponse(response);
                onError = (Consumer<Throwable>) throwable -> onStatusError(throwable);
            }

            // Kept in statusDisposables so that onDestroyView can cancel the request.
            statusDisposables.add(observable.subscribe(onNext, onError));
        }
    }

    /**
     * Rows map one to one onto modes, and the item id is the position.
     */
    private class StripAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return modes.size();
        }

        @Override
        public ModeItem getItem(int position) {
            return modes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView, and the mode's
            // StripView is pointed at it, so a mode always draws into its latest row.
            View contentView = View.inflate(getContext(), R.layout.list_item_settled, null);
            StripView sv = (StripView) contentView.findViewById(R.id.sv);
            ImageView iv = (ImageView) contentView.findViewById(R.id.iv_direction);

            ModeItem item = getItem(position);
            item.setStripView(sv);

            // Only the selected mode animates; every other row that is drawn has its preview
            // stopped.
            if (item.equals(selectedMode)) {//被选中
                item.startPreview();
            } else {//没被选中
                item.stopPreview();
            }

            // For a mode without direction the arrow is made invisible, but its space stays.
            if (item.hasDirection()) {
                iv.setImageResource(item.isForward() ? R.drawable.right : R.drawable.left);
                iv.setOnClickListener(v -> {
                    onDirectionClick(position, item, iv, v);
                });
            } else {
                iv.setVisibility(View.INVISIBLE);
            }
            return contentView;
        }

        /**
         * Tapping an arrow also selects that row's mode, flips its direction and updates the
         * arrow, then sends once, just as a row click does.
         */
        private void onDirectionClick(int position, ModeItem item, ImageView iv, View v) {
            notifyEnabled = false;
            ModeItem mode = modes.get(position);

            if (selectedMode != null && !selectedMode.equals(mode)) {
                selectedMode.stopPreview();
            }

            selectedMode = mode;
            selectedMode.setBackColor(backColor);
            selectedMode.setForeColor(foreColor);

            // The direction is flipped before the send, so the command carries the new direction.
            item.setForward(!item.isForward());
            iv.setImageResource(item.isForward() ? R.drawable.right : R.drawable.left);

            selectedMode.startPreview();

            if (selectedMode.hasBackColor()) {
                btn_back.setEnabled(true);
            } else {
                btn_back.setEnabled(false);
                fore();
            }
            setSpeedEnabled(selectedMode.hasSpeed());

            notifyEnabled = true;
            sendModeToDevices();
        }
    }


}
