/*
 * Drives a music-reactive lighting screen with a white effect carousel, an RGB effect carousel,
 * seek bars for tint, hue, saturation and brightness, a power toggle and a music switch. After the
 * first layout it fills both carousels. For a device already in music mode it then queries the
 * device status and loads the reply into the mode, the bars and the carousel position. User
 * changes go through scheduleSend, which after 300 ms builds a colour-settings command from the
 * current fields and bars and sends it to local and remote devices. While music is on, a bound
 * recording service reports sound levels that become speed commands. The updating flag, cleared
 * 100 ms after each send, drops speed commands while a send is pending, and deviceReady blocks
 * every send until the status check sets it.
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

import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.ActivityTabForBulb;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.BaseFragment;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.CommandPackageByteValue;
import com.welrerio.wifi.COMM.Protocol.CommandPackageColorSettings;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.Record.RecordService;
import com.welrerio.wifi.activity.NewSymphony.view.AutoFilingRecyclerView.AutoFilingRecyclerView;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.StringIds;
import com.welrerio.wifi.ViewIds;

import app.layout.CarouselHelper;
import app.layout.ColorHolder;
import app.layout.ThumbnailAdapter;

import rx.RxHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Iterator;

import common.ApiResult;

import app.util.ColorUtils;
import app.util.MathUtil;

public class MusicFragment extends BaseFragment {
    AutoFilingRecyclerView rgbPager;
    LinearLayout lowerControls;
    FrameLayout lowerFrame;
    Button rgbTab;
    AutoFilingRecyclerView whitePager;
    Button whiteTab;
    SeekBar whiteTintBar;
    SeekBar whiteHueBar;
    SeekBar whiteBrightnessBar;
    SeekBar rgbBrightnessBar;
    SeekBar rgbHueBar;
    SeekBar whiteSaturationBar;
    SeekBar rgbSaturationBar;
    ImageView expandIcon;
    RelativeLayout rgbLayerOne;
    RelativeLayout rgbLayerTwo;
    RelativeLayout rgbLayerThree;
    ImageView powerIcon;
    ImageView tempTabIcon;
    ImageView hueTabIcon;
    ImageView saturationTabIcon;
    ImageView brightnessTabIcon;
    LinearLayout musicOnRow;
    LinearLayout musicOffRow;
    TextView helpText;
    LinearLayout helpLink;
    FrameLayout rgbFrame;
    LinearLayout whiteLayer;
    private ThumbnailAdapter whiteAdapter;
    private ThumbnailAdapter rgbAdapter;
    /**
     * Set in onServiceConnected and cleared in stopRecording; while it is non-null, saturation bar
     * changes are forwarded to it as the recording sensitivity.
     */
    private RecordService.RecordBinder recordBinder;
    private CarouselHelper whiteController = null;
    private CarouselHelper rgbController = null;
    /**
     * Created once and reused by later startRecording calls; stopRecording unbinds it and sets it
     * to null, so a second stop does not unbind again.
     */
    private RecordConnection recordConnection;
    /**
     * Holds the thirty white effects in carousel order; each holder's iconIndex equals its
     * position plus one, which every whiteIndex - 1 lookup relies on.
     */
    private ArrayList whiteItems = new ArrayList<>();
    /**
     * Holds the sixteen RGB effects under the same iconIndex rule as whiteItems.
     */
    private ArrayList rgbItems = new ArrayList<>();
    /**
     * Called by the recording service with each analysed sample; only the level is used, and it is
     * turned into a speed command.
     */
    private RecordService.SpectrumListener levelListener = new RecordService.SpectrumListener() {
        @Override
        public void onSpectrum(int color, float level, byte[] spectrum) {
            // Scales the level from 0..1 to an int speed of 0..150, e.g. 0.5 gives 75.
            int speed = (int) MathUtil.mapRange(0.0f, 1.0f, 0.0f, 150.0f, level);
            MusicFragment.this.sendSpeed(speed);
        }
    };
    /**
     * Posted 100 ms after each send to clear updating, which lets sendSpeed send again.
     */
    private Runnable resetRunnable = () -> clearBusy();
    private boolean rgbMode = false;
    private boolean expanded = false;
    private boolean powerOn = false;
    /**
     * True while the tint bar is shown; decides whether the white brightness bar changes
     * whiteColor or the shared brightness field.
     */
    private boolean tintMode = true;
    /**
     * Starts at the carousel padding of 300000 and becomes the selected holder's iconIndex (1 to
     * 30) after the first page change; applyStatusPacket may also set it from the device's index
     * byte.
     */
    private int whiteIndex = 0;
    private int rgbIndex = 0;
    /**
     * -65536 is opaque red as an ARGB int; in white mode whiteColor is sent as the first colour
     * and whiteSecondColor as the second.
     */
    private int whiteColor = -65536;
    private int whiteSecondColor = -65536;
    private int rgbColor = -65536;
    /**
     * Brightness in 0..100 that sendColorState sends in white mode; it is kept equal to the RGB
     * brightness bar whenever that bar changes it, or the white bar does outside tint mode.
     */
    private int brightness = 100;
    private boolean pendingFlag = false;
    private boolean activeFlag = false;
    /**
     * Stays false until the device status check finishes; until then scheduleSend and sendSpeed
     * return without sending.
     */
    private boolean deviceReady = false;
    /**
     * Busy flag shared by both send paths: set by sendSpeed and scheduleSend, and cleared by
     * resetRunnable.
     */
    private boolean updating = false;

    private void onExpandClick(View view) {
        toggleExpand();
    }

    private void onPowerClick(View view) {
        togglePower();
    }

    private void onWhiteTabClick(View view) {
        showWhiteTint();
    }

    private void onRgbHueClick(View view) {
        showRgbHue();
    }

    private void onWhiteSaturationClick(View view) {
        showWhiteSaturation();
    }

    private void onWhiteBrightnessClick(View view) {
        showWhiteBrightness();
    }

    private void onMusicOnClick(View view) {
        setMusicMode(true);
    }

    /**
     * Builds one colour-settings package for local devices and, only when remote devices exist, a
     * second one for them from the same values. The mode value is 255 while power is on, otherwise
     * the current carousel index. RGB mode sends rgbColor as both colours with the RGB brightness
     * bar, and white mode sends whiteColor, whiteSecondColor and the brightness field.
     */
    private void sendColorState() {
        ArrayList localDeviceInfos = getTabActivity().getLocalDeviceInfos();
        ArrayList remoteDeviceInfos = getTabActivity().getRemoteDeviceInfos();
        CommandPackageColorSettings commandPackage = new CommandPackageColorSettings(localDeviceInfos, false, this.rgbMode, this.powerOn ? 255 : this.rgbMode ? this.rgbIndex : this.whiteIndex, this.rgbMode ? this.rgbColor : this.whiteColor, this.rgbMode ? this.rgbColor : this.whiteSecondColor, 
        (this.rgbMode ? rgbSaturationBar : whiteSaturationBar).getProgress(), this.rgbMode ? rgbBrightnessBar.getProgress() : brightness);
        CommandPackageColorSettings commandPackage2 = remoteDeviceInfos.size() > 0 ? new CommandPackageColorSettings(remoteDeviceInfos, false, this.rgbMode, this.powerOn ? 255 : this.rgbMode ? this.rgbIndex : this.whiteIndex, this.rgbMode ? this.rgbColor : this.whiteColor, this.rgbMode ? this.rgbColor : this.whiteSecondColor, 
            (this.rgbMode ? rgbSaturationBar : whiteSaturationBar).getProgress(), this.rgbMode ? rgbBrightnessBar.getProgress() : brightness) : null;
        getTabActivity().sendCommand(commandPackage, commandPackage2, false);
        // Every addressed device, local and remote, gets state byte 98 after the send.
        Iterator it = localDeviceInfos.iterator();
        while (it.hasNext()) {
            ((BaseDeviceInfo) it.next()).setStateByte((byte) 98);
        }
        Iterator it2 = remoteDeviceInfos.iterator();
        while (it2.hasNext()) {
            ((BaseDeviceInfo) it2.next()).setStateByte((byte) 98);
        }
        // Clears updating 100 ms later, so level-driven speed commands resume only after that
        // pause.
        App.getMainHandler().postDelayed(this.resetRunnable, 100L);
    }

    /**
     * True asks for the microphone permission and starts recording once it is granted; false
     * leaves music mode and unbinds the recording service.
     */
    private void setMusicMode(boolean flag) {
        if (flag) {
            requestRecordPermission();
        } else {
            stopRecording();
        }
    }

    /**
     * Drops the value while the device is not ready or a send is in progress, so at most one speed
     * command goes out per 100 ms window. For example, a level of 0.5 that arrives twice within 50
     * ms sends 75 once.
     */
    private void sendSpeed(int v) {
        if (!this.deviceReady) {
            return;
        }
        if (this.updating) {
            return;
        }
        this.updating = true;
        ArrayList localDeviceInfos = getTabActivity().getLocalDeviceInfos();
        // Only local devices get speed commands; no remote package is built here.
        getTabActivity().sendCommand(new CommandPackageByteValue(localDeviceInfos, v), null, false);
        Iterator it = localDeviceInfos.iterator();
        while (it.hasNext()) {
            ((BaseDeviceInfo) it.next()).setStateByte((byte) 98);
        }
        App.getMainHandler().postDelayed(this.resetRunnable, 100L);
    }

    /**
     * Sets updating at once, so speed commands stop while the colour change is pending. Each call
     * posts its own sendColorState 300 ms later, and the values are read when that send runs, not
     * when it is posted.
     */
    private void scheduleSend() {
        if (!this.deviceReady) {
            return;
        }
        this.updating = true;
        // Removes a queued reset so it cannot clear updating before the posted colour send has
        // run.
        App.getMainHandler().removeCallbacks(this.resetRunnable);
        App.getMainHandler().postDelayed(() -> sendColorState(), 300L);
    }

    void showWhiteSaturation() {
        saturationTabIcon.setImageResource(ResourceIds.tabSelected);
        brightnessTabIcon.setImageResource(ResourceIds.tabUnselected);
        whiteSaturationBar.setVisibility(View.VISIBLE);
        whiteBrightnessBar.setVisibility(View.GONE);
    }

    private void setPower(boolean flag) {
        this.powerOn = flag;
        powerIcon.setImageResource(flag ? ResourceIds.powerIconOn : ResourceIds.powerIconOff);
        // With power on both hue bars are enabled; with power off each bar follows the tintable
        // flag of its selected effect.
        if (flag) {
            setBarEnabled(whiteHueBar, true);
            setBarEnabled(rgbHueBar, true);
        } else {
            // whiteIndex and rgbIndex are 1-based icon indexes, except before the first page
            // change, when they still hold the padded carousel start positions; those are mapped
            // back into the list with a modulo.
            setBarEnabled(whiteHueBar, ((ColorHolder) whiteItems.get(whiteIndex <= whiteItems.size() ? whiteIndex - 1 : whiteIndex % whiteItems.size())).tintable);
            setBarEnabled(rgbHueBar, ((ColorHolder) rgbItems.get(rgbIndex <= rgbItems.size() ? rgbIndex - 1 : rgbIndex % rgbItems.size())).tintable);
        }
        scheduleSend();
    }

    /**
     * Turns off touch and focus together with enabled, so a disabled bar ignores the user, and
     * swaps the progress drawable to the matching style.
     */
    private void setBarEnabled(SeekBar seekBar, boolean flag) {
        seekBar.setEnabled(flag);
        seekBar.setClickable(flag);
        seekBar.setFocusable(flag);
        Drawable drawable = getTabActivity().getResources().getDrawable(flag ? ResourceIds.seekBarEnabled : ResourceIds.seekBarDisabled);
        // The new drawable has no bounds of its own; copying the old bounds makes it draw over the
        // same area as the one it replaces.
        Rect bounds = seekBar.getProgressDrawable().getBounds();
        seekBar.setProgressDrawable(drawable);
        seekBar.getProgressDrawable().setBounds(bounds);
    }

    /**
     * Shows the three RGB layers and the RGB carousel, or the white layer, the lower controls and
     * the white carousel. The hidden carousel is INVISIBLE rather than GONE, so it keeps its space
     * in the layout.
     */
    private void setRgbMode(boolean flag) {
        rgbMode = flag;
        if (flag) {
            rgbLayerOne.setVisibility(View.VISIBLE);
            rgbLayerTwo.setVisibility(View.VISIBLE);
            rgbLayerThree.setVisibility(View.VISIBLE);
            whiteLayer.setVisibility(View.GONE);
            lowerControls.setVisibility(View.GONE);
            rgbFrame.setVisibility(View.GONE);
            lowerFrame.setVisibility(View.GONE);
            whiteTab.setSelected(false);
            rgbTab.setSelected(true);
            whitePager.setVisibility(View.INVISIBLE);
            rgbPager.setVisibility(View.VISIBLE);
        } else {
            whiteTab.setSelected(true);
            rgbTab.setSelected(false);
            whitePager.setVisibility(View.VISIBLE);
            rgbPager.setVisibility(View.INVISIBLE);
            rgbLayerOne.setVisibility(View.GONE);
            rgbLayerTwo.setVisibility(View.GONE);
            rgbLayerThree.setVisibility(View.GONE);
            whiteLayer.setVisibility(View.VISIBLE);
            lowerControls.setVisibility(View.VISIBLE);
            rgbFrame.setVisibility(View.VISIBLE);
            lowerFrame.setVisibility(View.VISIBLE);
        }
        // Changing mode switches power off: setPower(false) sends and re-checks the hue bars, and
        // both carousels are resumed because either may have been paused. The controllers are
        // touched only on this branch, so powerOn must be false before setupPagers creates them.
        if (powerOn) {
            setPower(false);
            rgbController.resume();
            whiteController.resume();
        }
        scheduleSend();
    }

    /**
     * Needs a reply of at least 12 bytes. Byte 2 equal to 38 selects RGB mode, byte 3 is the
     * effect index, bytes 4-6 and 7-9 give two RGB colours, byte 10 is saturation and byte 11
     * brightness; each byte is masked with 255 so it reads as unsigned.
     */
    private void applyStatusPacket(byte[] packet) {
        boolean isRgb = packet[2] == 38;
        int i = packet[3] & 255;
        int firstColor = Color.rgb(packet[4] & 255, packet[5] & 255, packet[6] & 255);
        int secondColor = Color.rgb(packet[7] & 255, packet[8] & 255, packet[9] & 255);
        int saturation = packet[10] & 255;
        int brightnessLevel = packet[11] & 255;
        // setRgbMode calls scheduleSend, but deviceReady is still false during the status query,
        // so loading the state does not send it back to the device.
        setRgbMode(isRgb);
        float[] hsv = new float[3];
        if (isRgb) {
            rgbIndex = i;
            Color.colorToHSV(secondColor, hsv);
            // Hue bars run in reverse: a hue of 120 degrees gives progress 359 - 120 = 239, which
            // matches the 359 - progress used when the bars are dragged.
            rgbHueBar.setProgress(359 - ((int) hsv[0]));
            // Index 1 scrolls to 1300000, the padded start, where 1300000 % 16 = 0 is the holder
            // with iconIndex 1; index n lands on holder n.
            rgbController.scrollToPosition(i + 1299999);
        } else {
            whiteIndex = i;
            Color.colorToHSV(secondColor, hsv);
            whiteHueBar.setProgress(359 - ((int) hsv[0]));
            Color.colorToHSV(firstColor, hsv);
            whiteTintBar.setProgress(359 - ((int) hsv[0]));
            // Uses the same mapping with the white padding: index 1 gives 300000, and 300000 % 30
            // = 0 is the first white holder.
            whiteController.scrollToPosition(i + 299999);
        }
        // Both saturation bars and both brightness bars are set here.
        rgbSaturationBar.setProgress(saturation);
        whiteSaturationBar.setProgress(saturation);
        whiteBrightnessBar.setProgress(brightnessLevel);
        rgbBrightnessBar.setProgress(brightnessLevel);
        brightness = brightnessLevel;
    }

    /**
     * While power is on, the carousel of the current mode is paused; it is resumed when power goes
     * off, and the other carousel is left as it is.
     */
    void togglePower() {
        setPower(!powerOn);
        if (powerOn) {
            if (rgbMode) {
                rgbController.pause();
            } else {
                whiteController.pause();
            }
        } else if (rgbMode) {
            rgbController.resume();
        } else {
            whiteController.resume();
        }
    }

    /**
     * Request code 110 must match the check in
     * onRequestPermissionsResult.
     */
    private void requestRecordPermission() {
        String[] permissions = {"android.permission.RECORD_AUDIO"};
        // When the permission is already granted, recording starts at once without a dialog;
        // otherwise startRecording runs from onRequestPermissionsResult.
        if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(permissions, 110);
        } else {
            startRecording();
        }
    }

    /**
     * Every step checks for null, so it can run from the music switch and again from
     * onDestroyView. The binder is dropped before unbinding, so no later saturation change reaches
     * the service.
     */
    private void stopRecording() {
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().changeMusicMode(false);
        }
        if (recordBinder != null) {
            recordBinder = null;
        }
        if (getTabActivity() != null) {
            // Restores the true value that startRecording sets to false.
            getTabActivity().setStopQueryOnStop(true);
            if (recordConnection != null) {
                getTabActivity().unbindService(recordConnection);
                recordConnection = null;
            }
        }
    }

    /**
     * The cast requires the current device to be of this type. On null there is no state to
     * query, so the devices are ready at once.
     */
    private void checkDeviceAndConnect() {
        Ctrl_Mini_RGB_Symphony_new_0xa2 currentDevice = (Ctrl_Mini_RGB_Symphony_new_0xa2) getTabActivity().getCurrentDevice();
        if (currentDevice == null) {
            this.deviceReady = true;
            return;
        }
        // A device that is not in music mode needs no status read; it becomes ready after 500 ms.
        if (!currentDevice.isMusicMode()) {
            App.getMainHandler().postDelayed(() -> markDeviceReadyRetry(), 500L);
            return;
        }
        // For a remote-only device the help views are wired and shown, and the method returns
        // without setting deviceReady, so this screen sends no colour or speed command.
        if (currentDevice.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            helpText.setOnClickListener(view -> onHelpClick(view));
            helpLink.setOnClickListener(view -> onLinkClick(view));
            helpLink.setVisibility(View.VISIBLE);
            return;
        }
        // The loading dialog is dismissed in both onStatusReceived and onStatusError.
        getTabActivity().showLoadingDialog();
        RxHelper.wrap(Observable.create(emitter -> emitStatusQuery(emitter)))
                .subscribe(result -> onStatusReceived(result), th -> onStatusError(th));
    }

    /**
     * Runs once, after the first layout. The first constructor argument counts 1..n in list order.
     * Page changes store the holder's iconIndex and later read the item at iconIndex - 1, so that
     * field must stay equal to position plus one.
     */
    private void setupPagers() {
        whiteItems.clear();
        whiteItems.add(new ColorHolder(1, ResourceIds.whiteEffectOneIcon, ResourceIds.whiteEffectOneOverlay, false, false, 1));
        whiteItems.add(new ColorHolder(2, ResourceIds.whiteEffectOneIcon, ResourceIds.whiteEffectOneOverlay, false, true, 1));
        whiteItems.add(new ColorHolder(3, ResourceIds.whiteEffectOneIcon, ResourceIds.whiteEffectOneOverlay, false, true, 2));
        whiteItems.add(new ColorHolder(4, ResourceIds.whiteEffectTwoIcon, ResourceIds.whiteEffectTwoOverlay, false, false, 1));
        whiteItems.add(new ColorHolder(5, ResourceIds.whiteEffectTwoIcon, ResourceIds.whiteEffectTwoOverlay, false, true, 3));
        whiteItems.add(new ColorHolder(6, ResourceIds.whiteEffectTwoIcon, ResourceIds.whiteEffectTwoOverlay, false, true, 4));
        whiteItems.add(new ColorHolder(7, ResourceIds.whiteEffectThreeIcon, ResourceIds.whiteEffectThreeOverlay, false, false, 1));
        whiteItems.add(new ColorHolder(8, ResourceIds.whiteEffectThreeIcon, ResourceIds.whiteEffectThreeOverlay, false, true, 1));
        whiteItems.add(new ColorHolder(9, ResourceIds.whiteEffectThreeIcon, ResourceIds.whiteEffectThreeOverlay, false, true, 2));
        whiteItems.add(new ColorHolder(10, ResourceIds.whiteEffectFourIcon, ResourceIds.whiteEffectFourOverlay, false, false, 1));
        whiteItems.add(new ColorHolder(11, ResourceIds.whiteEffectFourIcon, ResourceIds.whiteEffectFourOverlay, false, true, 3));
        whiteItems.add(new ColorHolder(12, ResourceIds.whiteEffectFourIcon, ResourceIds.whiteEffectFourOverlay, false, true, 4));
        whiteItems.add(new ColorHolder(13, ResourceIds.whiteEffectFiveIcon, ResourceIds.whiteEffectFiveOverlay, false, false, 1));
        whiteItems.add(new ColorHolder(14, ResourceIds.whiteEffectFiveIcon, ResourceIds.whiteEffectFiveOverlay, false, true, 1));
        whiteItems.add(new ColorHolder(15, ResourceIds.whiteEffectFiveIcon, ResourceIds.whiteEffectFiveOverlay, false, true, 2));
        whiteItems.add(new ColorHolder(16, ResourceIds.whiteEffectSixIcon, ResourceIds.whiteEffectSixOverlay, false, false, 1));
        whiteItems.add(new ColorHolder(17, ResourceIds.whiteEffectSixIcon, ResourceIds.whiteEffectSixOverlay, false, true, 3));
        whiteItems.add(new ColorHolder(18, ResourceIds.whiteEffectSixIcon, ResourceIds.whiteEffectSixOverlay, false, true, 4));
        whiteItems.add(new ColorHolder(19, ResourceIds.whiteEffectSevenIcon, ResourceIds.whiteEffectSevenOverlay, true, false, 1));
        whiteItems.add(new ColorHolder(20, ResourceIds.whiteEffectSevenIcon, ResourceIds.whiteEffectSevenOverlay, true, true, 1));
        whiteItems.add(new ColorHolder(21, ResourceIds.whiteEffectSevenIcon, ResourceIds.whiteEffectSevenOverlay, true, true, 2));
        whiteItems.add(new ColorHolder(22, ResourceIds.whiteEffectEightIcon, ResourceIds.whiteEffectEightOverlay, true, false, 1));
        whiteItems.add(new ColorHolder(23, ResourceIds.whiteEffectEightIcon, ResourceIds.whiteEffectEightOverlay, true, true, 3));
        whiteItems.add(new ColorHolder(24, ResourceIds.whiteEffectEightIcon, ResourceIds.whiteEffectEightOverlay, true, true, 4));
        whiteItems.add(new ColorHolder(25, ResourceIds.whiteEffectNineIcon, ResourceIds.whiteEffectNineOverlay, false, false, 1));
        whiteItems.add(new ColorHolder(26, ResourceIds.whiteEffectNineIcon, ResourceIds.whiteEffectNineOverlay, false, true, 1));
        whiteItems.add(new ColorHolder(27, ResourceIds.whiteEffectNineIcon, ResourceIds.whiteEffectNineOverlay, false, true, 2));
        whiteItems.add(new ColorHolder(28, ResourceIds.whiteEffectTenIcon, ResourceIds.whiteEffectTenOverlay, true, false, 1));
        whiteItems.add(new ColorHolder(29, ResourceIds.whiteEffectTenIcon, ResourceIds.whiteEffectTenOverlay, true, true, 1));
        whiteItems.add(new ColorHolder(30, ResourceIds.whiteEffectTenIcon, ResourceIds.whiteEffectTenOverlay, true, true, 2));
        // Orientation 0 is horizontal, and the layout is not reversed.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getTabActivity(), 0, false);
        whitePager.setLayoutManager(linearLayoutManager);
        whiteAdapter = new ThumbnailAdapter(whiteItems);
        whitePager.setAdapter(whiteAdapter);
        whiteController = new CarouselHelper();
        // The padding is a multiple of the item count (300000 = 30 × 10000), so the padded start
        // position maps to the first item by modulo.
        whiteController.setItemPadding(300000);
        whiteIndex = 300000;
        whiteController.attach(whitePager);
        rgbItems.clear();
        rgbItems.add(new ColorHolder(1, ResourceIds.rgbEffectOne, false));
        rgbItems.add(new ColorHolder(2, ResourceIds.rgbEffectTwo, false));
        rgbItems.add(new ColorHolder(3, ResourceIds.rgbEffectThree, false));
        rgbItems.add(new ColorHolder(4, ResourceIds.rgbEffectFour, false));
        rgbItems.add(new ColorHolder(5, ResourceIds.rgbEffectFive, false));
        rgbItems.add(new ColorHolder(6, ResourceIds.rgbEffectSix, false));
        rgbItems.add(new ColorHolder(7, ResourceIds.rgbEffectSeven, false));
        rgbItems.add(new ColorHolder(8, ResourceIds.rgbEffectEight, false));
        rgbItems.add(new ColorHolder(9, ResourceIds.rgbEffectNine, false));
        rgbItems.add(new ColorHolder(10, ResourceIds.rgbEffectTen, false));
        rgbItems.add(new ColorHolder(11, ResourceIds.rgbEffectEleven, true));
        rgbItems.add(new ColorHolder(12, ResourceIds.rgbEffectTwelve, false));
        rgbItems.add(new ColorHolder(13, ResourceIds.rgbEffectThirteen, false));
        rgbItems.add(new ColorHolder(14, ResourceIds.rgbEffectFourteen, true));
        rgbItems.add(new ColorHolder(15, ResourceIds.rgbEffectFifteen, true));
        rgbItems.add(new ColorHolder(16, ResourceIds.rgbEffectSixteen, false));
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(getTabActivity(), 0, false);
        rgbPager.setLayoutManager(linearLayoutManager2);
        rgbAdapter = new ThumbnailAdapter(rgbItems);
        rgbPager.setAdapter(rgbAdapter);
        rgbController = new CarouselHelper();
        // 1300000 = 16 × 81250, so the RGB padded start also maps to the first item.
        rgbController.setItemPadding(1300000);
        rgbIndex = 1300000;
        rgbController.attach(rgbPager);
        // Page listeners are set last, after both carousels and both index fields exist.
        whitePager.setOnPageChangeListener(i -> onWhitePageChanged(i));
        rgbPager.setOnPageChangeListener(i -> onRgbPageChanged(i));
    }

    /**
     * Puts the current connection into music mode and binds the recording service; once it is
     * connected, RecordConnection hands it the level listener and the current sensitivity.
     */
    private void startRecording() {
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().changeMusicMode(true);
        }
        Intent intent = new Intent(activity, (Class<?>) RecordService.class);
        if (recordConnection == null) {
            recordConnection = new RecordConnection();
        }
        ActivityBase activityBase = activity;
        // statusCode on the App instance is set from the hosting tab activity type: 1 for the bulb
        // tab and 2 for the RGB tab.
        if (activityBase instanceof ActivityTabForBulb) {
            App.getInstance().statusCode = 1;
        } else if (activityBase instanceof ActivityTabForRGB) {
            App.getInstance().statusCode = 2;
        }
        // BIND_AUTO_CREATE, so the service is created if it is not running.
        getTabActivity().bindService(intent, recordConnection, Context.BIND_AUTO_CREATE);
        getTabActivity().setStopQueryOnStop(false);
    }

    /**
     * Called from onCreateView while deviceReady is false, so the setRgbMode(false) here only sets
     * visibility. Every listener acts in onStopTrackingTouch, so a drag sends one command when it
     * is released rather than one per step.
     */
    private void setupSeekBars() {
        whiteTab.setSelected(true);
        rgbTab.setSelected(false);
        musicOnRow.setVisibility(View.GONE);
        musicOffRow.setVisibility(View.GONE);
        setRgbMode(false);
        whiteTintBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // For example, tint progress 239 gives hue 120 at full saturation, and a
                // brightness bar at 50 gives value 0.5.
                whiteColor = ColorUtils.hsvToColor(359 - seekBar.getProgress(), 1.0d, whiteBrightnessBar.getProgress() / 100.0d);
                // Skips the holder update while whiteIndex still holds the padded start, which
                // lies far past the list.
                if (whiteIndex - 1 < whiteItems.size()) {
                    ((ColorHolder) whiteItems.get(whiteIndex - 1)).setSecondaryColor(whiteColor);
                }
                whiteAdapter.setSecondaryColor(whiteColor);
                rgbAdapter.setSecondaryColor(whiteColor);
                scheduleSend();
            }
        });
        whiteHueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Unlike the tint colour, this hue is built at full value and ignores the
                // brightness bar.
                whiteSecondColor = ColorUtils.hsvToColor(359 - seekBar.getProgress(), 1.0d, 1.0d);
                if (whiteIndex - 1 < whiteItems.size()) {
                    ((ColorHolder) whiteItems.get(whiteIndex - 1)).setPrimaryColor(whiteSecondColor);
                }
                whiteAdapter.setPrimaryColor(whiteSecondColor);
                rgbAdapter.setPrimaryColor(whiteSecondColor);
                scheduleSend();
            }
        });
        rgbHueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // In RGB mode rgbColor is sent as both colours; only the RGB holder list gets it,
                // and the adapters do not.
                rgbColor = ColorUtils.hsvToColor(359 - seekBar.getProgress(), 1.0d, 1.0d);
                if (rgbIndex - 1 < rgbItems.size()) {
                    ((ColorHolder) rgbItems.get(rgbIndex - 1)).setPrimaryColor(rgbColor);
                }
                scheduleSend();
            }
        });
        whiteSaturationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // In white mode the value is used twice, as the recording sensitivity and as the
                // saturation sent to the device; it is mirrored into the RGB bar so both modes
                // share it.
                if (!rgbMode) {
                    if (recordBinder != null) {
                        recordBinder.setSensitivity(seekBar.getProgress());
                    }
                    scheduleSend();
                    rgbSaturationBar.setProgress(seekBar.getProgress());
                }
            }
        });
        whiteBrightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!rgbMode) {
                    // In tint mode the bar sets the value of whiteColor and brightness stays as it
                    // is; otherwise the bar is the shared brightness and is mirrored into the RGB
                    // bar.
                    if (tintMode) {
                        whiteColor = ColorUtils.hsvToColor(359 - whiteTintBar.getProgress(), 1.0d, seekBar.getProgress() / 100.0d);
                    } else {
                        brightness = seekBar.getProgress();
                        rgbBrightnessBar.setProgress(seekBar.getProgress());
                    }
                    scheduleSend();
                }
            }
        });
        rgbBrightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Acts only in RGB mode. The brightness field is kept equal to the bar, which
                // is mirrored into the white one.
                if (rgbMode) {
                    brightness = seekBar.getProgress();
                    whiteBrightnessBar.setProgress(seekBar.getProgress());
                    scheduleSend();
                }
            }
        });
        rgbSaturationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Mirrors the white saturation listener for RGB mode, copying the value back into
                // the white bar.
                if (rgbMode) {
                    if (recordBinder != null) {
                        recordBinder.setSensitivity(seekBar.getProgress());
                    }
                    scheduleSend();
                    whiteSaturationBar.setProgress(seekBar.getProgress());
                }
            }
        });
    }

    private void onHelpClick(View view) {
        getTabActivity().openUrl("http://faq.example:8089/wifi/faqLocalOffline?webType=Android&appFrom=APP_ID");
    }

    private static void onLinkClick(View view) {
    }

    /**
     * Emits the ApiResult returned by the raw command call as the single item of the Observable
     * built in checkDeviceAndConnect.
     */
    private void emitStatusQuery(ObservableEmitter observableEmitter) {
        observableEmitter.onNext(TimerCommands.sendRawCommand(getTabActivity().getCurrentDevice(), 3000));
    }

    /**
     * Posted 500 ms after a status reply, so sends requested while the reply is being applied are
     * dropped.
     */
    private void markDeviceReady() {
        this.deviceReady = true;
    }

    /**
     * A reply is applied only when its code is 0 and data is present; a failed or empty reply
     * still ends the check and keeps the defaults.
     */
    private void onStatusReceived(Object result) {
        ApiResult apiResult = (ApiResult) result;
        byte[] data = (byte[]) apiResult.getData();
        if (apiResult.getCode() == 0 && data != null) {
            applyStatusPacket(data);
        }
        App.getMainHandler().postDelayed(() -> markDeviceReady(), 500L);
        getTabActivity().dismissLoadingDialog();
    }

    private void markDeviceReadyAfterError() {
        this.deviceReady = true;
    }

    /**
     * On an error the dialog closes and the screen becomes ready after the same 500 ms, using its
     * current settings.
     */
    private void onStatusError(Throwable th) {
        getTabActivity().dismissLoadingDialog();
        App.getMainHandler().postDelayed(() -> markDeviceReadyAfterError(), 500L);
    }

    /**
     * Used when the device was not in music mode, after the same 500 ms delay.
     */
    private void markDeviceReadyRetry() {
        this.deviceReady = true;
    }

    /**
     * The listener passes a padded position, and modulo the list size finds the holder. For
     * example, position 300005 gives 300005 % 30 = 5, the holder with iconIndex 6, which becomes
     * whiteIndex. The current white colours are copied into that holder before the send.
     */
    private void onWhitePageChanged(int i) {
        ColorHolder colorHolder = (ColorHolder) whiteItems.get(i % whiteItems.size());
        whiteAdapter.setSelectedItem(colorHolder);
        whiteIndex = colorHolder.iconIndex;
        setBarEnabled(whiteHueBar, colorHolder.tintable);
        ((ColorHolder) whiteItems.get(whiteIndex - 1)).setSecondaryColor(whiteColor);
        ((ColorHolder) whiteItems.get(whiteIndex - 1)).setPrimaryColor(whiteSecondColor);
        scheduleSend();
    }

    /**
     * Same mapping for RGB: position 1300003 gives 1300003 % 16 = 3, the holder with iconIndex 4.
     */
    private void onRgbPageChanged(int i) {
        ColorHolder colorHolder = (ColorHolder) rgbItems.get(i % rgbItems.size());
        rgbAdapter.setSelectedItem(colorHolder);
        rgbIndex = colorHolder.iconIndex;
        setBarEnabled(rgbHueBar, colorHolder.tintable);
        ((ColorHolder) rgbItems.get(rgbIndex - 1)).setPrimaryColor(rgbColor);
        scheduleSend();
    }

    private void clearBusy() {
        updating = false;
    }

    /**
     * Links the bound recording service to this fragment's binder field and level listener.
     */
    class RecordConnection implements ServiceConnection {
        RecordConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is kept for later sensitivity changes; the level listener and the white
            // saturation bar's current value are handed over right away.
            if (iBinder != null) {
                recordBinder = (RecordService.RecordBinder) iBinder;
                if (levelListener != null) {
                    recordBinder.setSpectrumListener(levelListener);
                }
                recordBinder.setSensitivity(whiteSaturationBar.getProgress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }

    private void onWhiteTabSelect(View view) {
        selectWhiteTab();
    }

    private void onMusicOffClick(View view) {
        setMusicMode(false);
    }

    /**
     * Forwards the help link's click to helpText, which opens the help page once
     * checkDeviceAndConnect has set its listener.
     */
    private void onHelpTextClick(View view) {
        helpText.performClick();
    }

    private void onRgbTabSelect(View view) {
        selectRgbTab();
    }

    void selectWhiteTab() {
        setRgbMode(false);
        scheduleSend();
    }

    void selectRgbTab() {
        setRgbMode(true);
        scheduleSend();
    }

    /**
     * expanded doubles as the music on/off state: turning it on asks for the microphone permission
     * and starts recording, and turning it off stops recording.
     */
    void toggleExpand() {
        this.expanded = !this.expanded;
        expandIcon.setImageResource(this.expanded ? ResourceIds.expandIconOn : ResourceIds.expandIconOff);
        scheduleSend();
        setMusicMode(this.expanded);
    }

    /**
     * Shows the tint bar in place of the white hue bar and puts the white brightness bar into tint
     * mode.
     */
    void showWhiteTint() {
        tempTabIcon.setImageResource(ResourceIds.tabSelected);
        hueTabIcon.setImageResource(ResourceIds.tabUnselected);
        whiteTintBar.setVisibility(View.VISIBLE);
        whiteHueBar.setVisibility(View.GONE);
        tintMode = true;
    }

    void showWhiteBrightness() {
        brightnessTabIcon.setImageResource(ResourceIds.tabSelected);
        saturationTabIcon.setImageResource(ResourceIds.tabUnselected);
        whiteBrightnessBar.setVisibility(View.VISIBLE);
        whiteSaturationBar.setVisibility(View.GONE);
    }

    /**
     * Shows the white hue bar in place of the tint bar. Leaving tint mode loads the shared
     * brightness into the white brightness bar, because that bar now edits that value.
     */
    void showRgbHue() {
        hueTabIcon.setImageResource(ResourceIds.tabSelected);
        tempTabIcon.setImageResource(ResourceIds.tabUnselected);
        whiteHueBar.setVisibility(View.VISIBLE);
        whiteTintBar.setVisibility(View.GONE);
        tintMode = false;
        whiteBrightnessBar.setProgress(brightness);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(LayoutIds.fragmentMusic, (ViewGroup) null);
        whitePager = (AutoFilingRecyclerView) inflate.findViewById(ViewIds.whitePager);
        rgbPager = (AutoFilingRecyclerView) inflate.findViewById(ViewIds.rgbPager);
        whiteTab = (Button) inflate.findViewById(ViewIds.whiteTab);
        rgbTab = (Button) inflate.findViewById(ViewIds.rgbTab);
        whiteTintBar = (SeekBar) inflate.findViewById(ViewIds.whiteTintBar);
        whiteHueBar = (SeekBar) inflate.findViewById(ViewIds.whiteHueBar);
        whiteBrightnessBar = (SeekBar) inflate.findViewById(ViewIds.whiteBrightnessBar);
        rgbBrightnessBar = (SeekBar) inflate.findViewById(ViewIds.rgbBrightnessBar);
        rgbHueBar = (SeekBar) inflate.findViewById(ViewIds.rgbHueBar);
        whiteSaturationBar = (SeekBar) inflate.findViewById(ViewIds.whiteSaturationBar);
        rgbSaturationBar = (SeekBar) inflate.findViewById(ViewIds.rgbSaturationBar);
        expandIcon = (ImageView) inflate.findViewById(ViewIds.expandIcon);
        rgbLayerOne = (RelativeLayout) inflate.findViewById(ViewIds.rgbLayerOne);
        rgbLayerTwo = (RelativeLayout) inflate.findViewById(ViewIds.rgbLayerTwo);
        rgbLayerThree = (RelativeLayout) inflate.findViewById(ViewIds.rgbLayerThree);
        powerIcon = (ImageView) inflate.findViewById(ViewIds.powerIcon);
        tempTabIcon = (ImageView) inflate.findViewById(ViewIds.tempTabIcon);
        hueTabIcon = (ImageView) inflate.findViewById(ViewIds.hueTabIcon);
        saturationTabIcon = (ImageView) inflate.findViewById(ViewIds.saturationTabIcon);
        brightnessTabIcon = (ImageView) inflate.findViewById(ViewIds.brightnessTabIcon);
        whiteLayer = (LinearLayout) inflate.findViewById(ViewIds.whiteLayer);
        rgbFrame = (FrameLayout) inflate.findViewById(ViewIds.rgbFrame);
        lowerControls = (LinearLayout) inflate.findViewById(ViewIds.lowerControls);
        lowerFrame = (FrameLayout) inflate.findViewById(ViewIds.lowerFrame);
        musicOnRow = (LinearLayout) inflate.findViewById(ViewIds.musicOnRow);
        musicOffRow = (LinearLayout) inflate.findViewById(ViewIds.musicOffRow);
        helpText = (TextView) inflate.findViewById(ViewIds.helpText);
        helpLink = (LinearLayout) inflate.findViewById(ViewIds.helpLink);
        inflate.findViewById(ViewIds.whiteTab).setOnClickListener(view -> onWhiteTabSelect(view));
        inflate.findViewById(ViewIds.rgbTab).setOnClickListener(view -> onRgbTabSelect(view));
        inflate.findViewById(ViewIds.expandIcon).setOnClickListener(view -> onExpandClick(view));
        inflate.findViewById(ViewIds.powerIcon).setOnClickListener(view -> onPowerClick(view));
        inflate.findViewById(ViewIds.tempTab).setOnClickListener(view -> onWhiteTabClick(view));
        inflate.findViewById(ViewIds.hueTab).setOnClickListener(view -> onRgbHueClick(view));
        inflate.findViewById(ViewIds.saturationTab).setOnClickListener(view -> onWhiteSaturationClick(view));
        inflate.findViewById(ViewIds.brightnessTab).setOnClickListener(view -> onWhiteBrightnessClick(view));
        inflate.findViewById(ViewIds.musicOnRow).setOnClickListener(view -> onMusicOnClick(view));
        inflate.findViewById(ViewIds.musicOffRow).setOnClickListener(view -> onMusicOffClick(view));
        inflate.findViewById(ViewIds.helpLink).setOnClickListener(view -> onHelpTextClick(view));
        // Pager height keeps a 1004:574 width-to-height ratio of 93% of the screen width
        int pagerWidth = (int) (getTabActivity().getResources().getDisplayMetrics().widthPixels * 0.93f);
        // For example, a 1080 px wide screen gives pagerWidth = 1004 and a height of 574.
        int pagerHeight = (int) (pagerWidth * 574 / 1004.0f);
        // The flags are reset before setupSeekBars: powerOn false keeps setRgbMode away from the
        // carousels, which do not exist yet, and deviceReady false makes its scheduleSend return
        // early.
        this.deviceReady = false;
        this.expanded = false;
        this.rgbMode = false;
        this.powerOn = false;
        this.updating = false;
        // Both carousels get the same computed height.
        ViewGroup.LayoutParams layoutParams = whitePager.getLayoutParams();
        layoutParams.height = pagerHeight;
        whitePager.setLayoutParams(layoutParams);
        ViewGroup.LayoutParams layoutParams2 = rgbPager.getLayoutParams();
        layoutParams2.height = pagerHeight;
        rgbPager.setLayoutParams(layoutParams2);
        setupSeekBars();
        return inflate;
    }

    @Override
    public void onDestroyView() {
        // Leaves music mode and unbinds the recording service before the views are torn down.
        stopRecording();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 110 is the code used by requestRecordPermission.
        if (requestCode == 110) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else if (!shouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO")) {
                String string = getString(StringIds.permissionDialogTitle);
                String string2 = getString(StringIds.permissionDialogMessage);
                activity.showConfirmDialog(string, string2, new ActivityBase.BooleanCallback() {
                    @Override
                    public void onResult(boolean confirmed) {
                        if (confirmed) {
                            // The package: URI opens this app's details page in the system
                            // settings.
                            Uri uri = Uri.parse("package:" + App.getInstance().getAppPackageName());
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
                            startActivity(intent);
                            startActivityForResult(intent, 121);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The listener removes itself first, so carousel setup and the device check run only once,
        // after the pager has a size.
        whitePager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                whitePager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                setupPagers();
                checkDeviceAndConnect();
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding the screen while music is on turns music off, which stops recording.
        if (!isVisibleToUser && expanded) {
            toggleExpand();
        }
    }
}
