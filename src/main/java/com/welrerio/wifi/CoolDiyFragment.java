/*
 * Drives a single white-light brightness control. A wheel, min and max buttons and five preset
 * slots all set one shared fraction, currentBrightness, between 0 and 1, and each change is sent
 * to the tab activity scaled to 0 to 255. onViewCreated binds the views and listeners first, then
 * reads the brightness of a connected device and redraws the presets. Presets are stored in
 * AppSettings under FRAGMENT_Cool_DIY_LIGHT_ plus the slot number. A long press stores
 * currentBrightness in a slot, a tap restores it, and -2 marks an empty slot.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.HSVBrightnessWheel;
import com.welrerio.wifi.view.RoundedImageView;

import utils.BitmapUtils;
import app.util.ColorUtils;

import app.user.AppSettings;

public class CoolDiyFragment extends BaseFragment {

    /**
     * Shared brightness fraction from 0 to 1; the wheel maps it to an angle of 0 to 180 and
     * sendBrightness maps it to 0 to 255.
     */
    private float currentBrightness = 0.0f;
    private BorderTextView colorPreview;
    private TextView percentText;
    private HSVBrightnessWheel colorWheel;

    // 最小值/最大值按钮
    private ImageButton minButton;
    private ImageButton maxButton;

    /**
     * Tapping a slot view applies its preset; long pressing it saves the current brightness into
     * it.
     */
    private View preset1View;
    private View preset2View;
    private View preset3View;
    private View preset4View;
    private View preset5View;

    private RoundedImageView preset1Image; // 第1个 ImageView
    private RoundedImageView preset2Image; // 第2个 ImageView
    private RoundedImageView preset3Image; // 第3个 ImageView
    private RoundedImageView preset4Image; // 第4个 ImageView
    private RoundedImageView preset5Image; // 第5个 ImageView

    private TextView preset1Text; // 第1个 TextView
    private TextView preset2Text; // 第2个 TextView
    private TextView preset3Text; // 第3个 TextView
    private TextView preset4Text; // 第4个 TextView
    private TextView preset5Text; // 第5个 TextView

    /**
     * 5个预设的长按事件
     */
    View.OnLongClickListener presetLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.preset1) {
                savePresetSlot(1, preset1Image, preset1Text);
            } else if (v.getId() == R.id.preset2) {
                savePresetSlot(2, preset2Image, preset2Text);
            } else if (v.getId() == R.id.preset3) {
                savePresetSlot(3, preset3Image, preset3Text);
            } else if (v.getId() == R.id.preset4) {
                savePresetSlot(4, preset4Image, preset4Text);
            } else if (v.getId() == R.id.preset5) {
                savePresetSlot(5, preset5Image, preset5Text);
            }
            // Returning true consumes the long press, so the click listener does not also apply
            // the slot that was just saved.
            return true;
        }
    };


    /**
     * 5个预设的点击事件
     */
    View.OnClickListener presetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves all five slots and picks the slot by view id; any other id does
            // nothing.
            if (v.getId() == R.id.preset1) {
                applyPreset(1);
            } else if (v.getId() == R.id.preset2) {
                applyPreset(2);
            } else if (v.getId() == R.id.preset3) {
                applyPreset(3);
            } else if (v.getId() == R.id.preset4) {
                applyPreset(4);
            } else if (v.getId() == R.id.preset5) {
                applyPreset(5);
            }
        }
    };

    /**
     * 长按时把当前亮度保存到该预设
     */
    private void savePresetSlot(int index, ImageView imageView, TextView textView) {
        // The key is the fixed prefix plus the 1-based slot, so slot 3 uses
        // FRAGMENT_Cool_DIY_LIGHT_3; saving again overwrites it, and the refresh redraws the
        // thumbnail at once.
        AppSettings.getInstance().putFloat("FRAGMENT_Cool_DIY_LIGHT_" + index, this.currentBrightness);
        this.refreshPresetView(index, imageView, textView);
    }

    /**
     * 发送亮度值到目标设备
     */
    private void sendBrightness(float brightness, boolean isSyncDevice) {
        // Truncates after scaling: 0.5 becomes 127 (from 127.5) and 1.0 becomes 255.
        this.getTabActivity().setBrightnessLevel((int) (brightness * 255f), isSyncDevice);
    }

    /**
     * 从目标设备同步亮度数据并更新UI
     */
    private void updateFromDevice() {
        BaseDeviceInfo deviceInfo = BaseDeviceInfo.pickConnected(getTabActivity().getDeviceInfos());
        // Without a connected device, or without its state, nothing is updated, not even the
        // preset thumbnails, and currentBrightness stays 0.
        if (deviceInfo == null)
            return;

        if (deviceInfo.getDeviceState() == null)
            return;

        // Only a device in cool mode moves the wheel; for other modes the wheel is left alone but
        // the presets are still redrawn.
        if (deviceInfo.getStatusModeType() == BaseDeviceInfo.StatusModeType.StatusModeType_Cool) {
            // 将亮度（0-255）换算到角度（0-180）
            float brightness = (float) deviceInfo.getBrightness() / 255.0f;
            // Example: device brightness 128 gives 128 / 255 ≈ 0.502 and angle (int)(0.502 × 180)
            // = 90.
            currentBrightness = brightness;

            colorWheel.setAngle((int) (brightness * 180f));
            this.updateColorPreview(brightness);
        }

        // 刷新预设
        this.refreshPresetView(1, this.preset1Image, this.preset1Text);
        this.refreshPresetView(2, this.preset2Image, this.preset2Text);
        this.refreshPresetView(3, this.preset3Image, this.preset3Text);
        this.refreshPresetView(4, this.preset4Image, this.preset4Text);
        this.refreshPresetView(5, this.preset5Image, this.preset5Text);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with no parent, so the layout's root is not attached to or sized by a container
        // here.
        View view = layoutInflater.inflate(R.layout.fragment_cool_diy, null);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // bindViews must run first because updateFromDevice uses the wheel, preview and preset
        // views that it assigns.
        this.bindViews(view);
        this.updateFromDevice();
    }

    private void bindViews(View view) {
        colorWheel = view.findViewById(R.id.colorWheel);
        colorPreview = view.findViewById(R.id.colorPreview);
        percentText = view.findViewById(R.id.percentText);
        minButton = view.findViewById(R.id.btn_min);
        maxButton = view.findViewById(R.id.btn_max);

        preset1View = view.findViewById(R.id.preset1);
        preset2View = view.findViewById(R.id.preset2);
        preset3View = view.findViewById(R.id.preset3);
        preset4View = view.findViewById(R.id.preset4);
        preset5View = view.findViewById(R.id.preset5);

        preset1Image = view.findViewById(R.id.preset1_image);
        preset2Image = view.findViewById(R.id.preset2_image);
        preset3Image = view.findViewById(R.id.preset3_image);
        preset4Image = view.findViewById(R.id.preset4_image);
        preset5Image = view.findViewById(R.id.preset5_image);

        preset1Text = view.findViewById(R.id.preset1_text);
        preset2Text = view.findViewById(R.id.preset2_text);
        preset3Text = view.findViewById(R.id.preset3_text);
        preset4Text = view.findViewById(R.id.preset4_text);
        preset5Text = view.findViewById(R.id.preset5_text);

        // 单击事件
        preset1View.setOnClickListener(presetClickListener);
        preset2View.setOnClickListener(presetClickListener);
        preset3View.setOnClickListener(presetClickListener);
        preset4View.setOnClickListener(presetClickListener);
        preset5View.setOnClickListener(presetClickListener);

        // 长按事件
        preset1View.setOnLongClickListener(presetLongClickListener);
        preset2View.setOnLongClickListener(presetLongClickListener);
        preset3View.setOnLongClickListener(presetLongClickListener);
        preset4View.setOnLongClickListener(presetLongClickListener);
        preset5View.setOnLongClickListener(presetLongClickListener);

        // 监听颜色变化
        colorWheel.setListener(new HSVBrightnessWheel.OnColorChangeListener() {
            @Override
            public void onColorChanged(int angle, boolean fromUser) {
                // 角度超过180时折返
                int _angle = angle;
                // Angles above 180 fold back so both halves of the wheel mirror each other: 270
                // becomes 90 (brightness 0.5) and 360 becomes 0.
                if (angle > 180) {
                    _angle = 180 - (angle - 180);
                }

                // 将角度换算到亮度
                float brightness = (float) _angle / 180.0f;
                // Stored before sending so that a later long press saves this value; fromUser is
                // passed through as the sync flag.
                currentBrightness = brightness;

                // 广播值变化
                sendBrightness(brightness, fromUser);

                updateColorPreview(brightness);
            }
        });

        minButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Min and max always send with the sync flag set, unlike wheel moves, which pass
                // fromUser.
                currentBrightness = 0f;
                colorWheel.setAngle(0);
                updateColorPreview(currentBrightness);

                // 广播值变化
                sendBrightness(currentBrightness, true);
            }
        });

        maxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentBrightness = 1f;
                colorWheel.setAngle(180);
                updateColorPreview(currentBrightness);

                // 广播值变化
                sendBrightness(currentBrightness, true);
            }
        });
    }

    /**
     * 应用该预设的值到目标设备
     */
    private void applyPreset(int index) {
        // -2 marks an unsaved slot and never equals a stored fraction between 0 and 1; an empty
        // slot only shows a toast and changes nothing.
        float brightness = AppSettings.getInstance().getFloat("FRAGMENT_Cool_DIY_LIGHT_" + index, -2f);
        if (brightness == -2f) {
            Toast.makeText(getActivity(), R.string.no_preset_saved, Toast.LENGTH_SHORT).show();
        } else {
            currentBrightness = brightness;
            // Same mapping as updateFromDevice: a saved 0.75 gives angle 135.
            colorWheel.setAngle((int) (currentBrightness * 180f));
            updateColorPreview(currentBrightness);

            // 广播值变化
            sendBrightness(currentBrightness, true);
        }
    }

    /**
     * 刷新该预设显示效果
     */
    private void refreshPresetView(int index, ImageView imageView, TextView textView) {
        float brightness = AppSettings.getInstance().getFloat("FRAGMENT_Cool_DIY_LIGHT_" + index, -2f);
        // Computed even for an empty slot, where it goes unused.
        int color = ColorUtils.adjustBrightness(0xffffffff, brightness);
        // For an empty slot the image becomes a 200 by 200 bitmap of colour 0, which is fully
        // transparent, and the text is left as it was.
        if (brightness == -2f) {
            // 默认图像（空图）
            imageView.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, 0));
        } else {
            // 自定义图像
            imageView.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, color));

            // 图像下方的亮度百分比
            textView.setText(Math.round(brightness * 100f) + "%");
        }
    }

    /**
     * 更新色卡中的色块颜色
     */
    private void updateColorPreview(float brightness) {
        // The base is opaque white, so the swatch depends only on the brightness passed in.
        int color = ColorUtils.adjustBrightness(0xffffffff, brightness);
        colorPreview.setBackgroundColor(color);
        // The percentage is truncated here, while refreshPresetView rounds: 0.666 shows 66% in the
        // preview but 67% on a preset label.
        percentText.setText(String.valueOf((int) (brightness * 100f)) + "%");
    }
}
