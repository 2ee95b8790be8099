/*
 * Lets the user view and edit a symphony LED controller's matrix width and height, segment width
 * and height, IC type and color order, then send them back to the device. On create it binds the
 * views and click handlers, looks up the device from the "mac" intent extra, and starts
 * loadDeviceSettings, which queries the device and fills the fields from the reply, or from
 * defaults on error. Pickers and popups write straight into the shared int fields and refresh
 * labels, and validateSize decides whether the segment panel is shown. Confirm packs every field
 * into one segment command, then closes the screen.
 */
package com.welrerio.wifi.activity.NewSymphony;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.picker.ValuePickerPopup;

import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.ActivityOtherBase;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.UserControl.ucPopupSymphonySettingNew$ListItemValue;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;
import java.util.Iterator;

import app.dao.SymphonyUtils;

import app.device.Device;

import util.HexUtils;

public class NewSymphonyActivity extends ActivityOtherBase {

    /**
     * Shows the name of the entry in colorOrderItems whose value matches colorOrder; it is left
     * unchanged if no entry matches.
     */
    TextView colorOrderValue;
    /**
     * Holds the six color order entries with codes 0 to 5, rebuilt on every call to
     * loadDeviceSettings.
     */
    private ArrayList colorOrderItems;
    private Context activityContext;
    private BaseDeviceInfo device;
    LinearLayout settingsLayout;
    TextView heightValue;
    /**
     * Holds the IC type code; submitSettings sets the device flag bit only when it equals 11.
     */
    private int icType;
    TextView icTypeValue;
    /**
     * Holds the IC type list built for the device's LED version, and is the source for both the
     * popup and the label lookup.
     */
    private ArrayList icTypeItems;

    /**
     * Holds the color order code, which is a value from colorOrderItems, for example 2 for GRB.
     */
    private int colorOrder;
    View popupAnchor;
    /**
     * The matrix fields hold the full pixel grid, and the segment fields hold the sub-area edited
     * in the segment panel.
     */
    private int matrixHeight;
    private int matrixWidth;
    private int segmentHeight;
    private int segmentWidth;
    TextView segmentHeightValue, segmentWidthValue, segmentTotalValue;
    TextView totalValue, widthValue;
    Toolbar toolbar;

    /**
     * These static accessors and forwarders give the anonymous callbacks below a way to read and
     * write the activity's private fields and call its private methods.
     */
    static int getSegmentHeight(NewSymphonyActivity activity) {
        return activity.segmentHeight;
    }

    static int getSegmentWidth(NewSymphonyActivity activity) {
        return activity.segmentWidth;
    }

    static int getMatrixHeight(NewSymphonyActivity activity) {
        return activity.matrixHeight;
    }

    static int getMatrixWidth(NewSymphonyActivity activity) {
        return activity.matrixWidth;
    }

    static void setIcType(NewSymphonyActivity activity, int icType) {
        activity.icType = icType;
    }

    static void setSegmentHeight(NewSymphonyActivity activity, int segmentHeight) {
        activity.segmentHeight = segmentHeight;
    }

    static void setSegmentWidth(NewSymphonyActivity activity, int segmentWidth) {
        activity.segmentWidth = segmentWidth;
    }

    static void setMatrixHeight(NewSymphonyActivity activity, int matrixHeight) {
        activity.matrixHeight = matrixHeight;
    }

    static void setMatrixWidth(NewSymphonyActivity activity, int matrixWidth) {
        activity.matrixWidth = matrixWidth;
    }

    static void setColorOrder(NewSymphonyActivity activity, int colorOrder) {
        activity.colorOrder = colorOrder;
    }

    static void validateSize(NewSymphonyActivity activity) {
        activity.validateSize();
    }

    static void loadDeviceSettings(NewSymphonyActivity activity) {
        activity.loadDeviceSettings();
    }

    static void refreshAllLabels(NewSymphonyActivity activity) {
        activity.refreshAllLabels();
    }

    static void submitSettings(NewSymphonyActivity activity) {
        activity.submitSettings();
    }

    static void resetDefaults(NewSymphonyActivity activity) {
        activity.resetDefaults();
    }

    // Sizes beyond 150 x 64 or 960 pixels ask the user whether to show the segment settings
    private void validateSize() {
        // The three checks are separate, so a 100 by 10 matrix (1000 pixels) still triggers the
        // dialog even though each side is within its limit.
        if (this.matrixWidth > 150 || this.matrixHeight > 64 || this.matrixWidth * this.matrixHeight > 960) {
            NewSymphonyActivity activity = this;
            // The segment values are kept here, and applyLimitDialogResult decides visibility
            // after the user answers.
            showConfirmDialog("", getString(ResourceIds4.msg_size_over_limit), confirmed -> activity.applyLimitDialogResult(confirmed));
            return;
        }
        // Within the limits the segment panel is hidden and one segment spans the
        // whole matrix.
        this.settingsLayout.setVisibility(View.GONE);
        this.segmentWidth = this.matrixWidth;
        this.segmentHeight = this.matrixHeight;
    }

    private void loadDeviceSettings() {
        // The color order list is rebuilt before the request is sent, so refreshAllLabels can
        // resolve names whether the read succeeds or fails.
        this.colorOrderItems = new ArrayList();
        this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(0, "RGB"));
        this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(1, "RBG"));
        this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(2, "GRB"));
        this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(3, "GBR"));
        this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(4, "BRG"));
        this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(5, "BGR"));
        this.icTypeItems = SymphonyUtils.buildIcTypesExtended(this.device.getLedVersion());
        showLoadingDialog();
        // The flag is true exactly when the connection status is anything other than local Wi-Fi,
        // because the BLE test can only hold when the first test already does.
        byte[] presetCommand = ProtocolCommands.buildPresetCommand(this.device.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi || this.device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE);
        // The result reaches onSuccess or onError, and both paths end by refreshing labels and
        // running validateSize.
        sendCommandToDevice(this.activityContext, this.device, presetCommand, 9, new ActivityOtherBase.ResultCallback() {
            // Choosing retry runs the whole load again, including the loading dialog and request,
            // while cancel closes the screen.
            private void onConfirm(boolean confirmed) {
                if (confirmed) {
                    NewSymphonyActivity.loadDeviceSettings(NewSymphonyActivity.this);
                } else {
                    NewSymphonyActivity.this.finish();
                }
            }

            @Override
            public void onError(String errText, int errCode) {
                NewSymphonyActivity.this.dismissLoadingDialog();
                // On a failed read the screen falls back to IC type 0, color order 2 (GRB) and a
                // 30 by 10 matrix, so the user still sees valid values behind the retry dialog.
                NewSymphonyActivity.setIcType(NewSymphonyActivity.this, 0);
                NewSymphonyActivity.setColorOrder(NewSymphonyActivity.this, 2);
                NewSymphonyActivity.resetDefaults(NewSymphonyActivity.this);
                NewSymphonyActivity.refreshAllLabels(NewSymphonyActivity.this);
                // With 30 by 10 (300 pixels) this always takes the in-limits branch, which hides
                // the segment panel and copies the matrix size into the segment size.
                NewSymphonyActivity.validateSize(NewSymphonyActivity.this);
                NewSymphonyActivity newSymphonyActivity = NewSymphonyActivity.this;
                newSymphonyActivity.showCustomConfirmDialog("", newSymphonyActivity.getString(ResourceIds4.msg_read_failed), NewSymphonyActivity.this.getString(ResourceIds4.retry), NewSymphonyActivity.this.getString(ResourceIds4.cancel), result -> {
                    onConfirm(result);
                });
            }

            // Bytes 2-5 hold matrix width and height, 6-9 IC type, color order and segment size
            public void applyResponse(byte[] bytes) {
                NewSymphonyActivity.this.dismissLoadingDialog();
                // Each pair is passed to bytesToInt with the higher-indexed byte first, so the
                // byte order matters when the reply layout changes.
                byte widthByte1 = bytes[2];
                byte widthByte2 = bytes[3];
                byte heightByte1 = bytes[4];
                byte heightByte2 = bytes[5];
                NewSymphonyActivity.setMatrixWidth(NewSymphonyActivity.this, HexUtils.bytesToInt(new byte[]{widthByte2, widthByte1}));
                NewSymphonyActivity.setMatrixHeight(NewSymphonyActivity.this, HexUtils.bytesToInt(new byte[]{heightByte2, heightByte1}));
                // Masking with 255 turns the signed Java byte into an unsigned 0 to 255 value, so
                // for example 0xC8 becomes 200 and not -56.
                NewSymphonyActivity.setIcType(NewSymphonyActivity.this, bytes[6] & 255);
                NewSymphonyActivity.setColorOrder(NewSymphonyActivity.this, bytes[7] & 255);
                NewSymphonyActivity.setSegmentWidth(NewSymphonyActivity.this, bytes[8] & 255);
                NewSymphonyActivity.setSegmentHeight(NewSymphonyActivity.this, bytes[9] & 255);
                // A zero width or height means the device has no usable size, and resetDefaults
                // then replaces all four size fields, including the segment values just read.
                if (NewSymphonyActivity.getMatrixWidth(NewSymphonyActivity.this) == 0 || NewSymphonyActivity.getMatrixHeight(NewSymphonyActivity.this) == 0) {
                    NewSymphonyActivity.resetDefaults(NewSymphonyActivity.this);
                }
                NewSymphonyActivity.refreshAllLabels(NewSymphonyActivity.this);
                NewSymphonyActivity.validateSize(NewSymphonyActivity.this);
            }

            @Override
            public void onSuccess(Object result) {
                applyResponse((byte[]) result);
            }
        });
    }

    /**
     * The answer to the size-limit dialog sets whether the segment panel is shown.
     */
    private void applyLimitDialogResult(boolean visibility) {
        if (visibility) {
            this.settingsLayout.setVisibility(View.VISIBLE);
        } else {
            this.settingsLayout.setVisibility(View.GONE);
        }
        // A zero segment side would give an empty segment, so it is replaced with 150 by 64, the
        // same per-side limits that validateSize checks.
        if (this.segmentWidth == 0 || this.segmentHeight == 0) {
            this.segmentWidth = 150;
            this.segmentHeight = 64;
            refreshAllLabels();
        }
    }

    /**
     * The value needs no clamp here because showSegmentHeightPicker caps it at 960 / segmentWidth,
     * for example 32 when the width is 30.
     */
    private void onSegmentHeightPicked(int height) {
        this.segmentHeight = height;
        this.segmentHeightValue.setText("" + this.segmentHeight);
        this.segmentTotalValue.setText("" + (this.segmentWidth * this.segmentHeight));
    }

    private void onHeightClick(View v) {
        showMatrixHeightPicker();
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * The picker already caps the height at 2048 / matrixWidth, so the total stays at or below
     * 2048 before validateSize runs.
     */
    private void onMatrixHeightPicked(int height) {
        this.matrixHeight = height;
        this.heightValue.setText("" + this.matrixHeight);
        this.totalValue.setText("" + (this.matrixWidth * this.matrixHeight));
        validateSize();
    }

    private void onMatrixWidthPicked(int width) {
        this.matrixWidth = width;
        this.widthValue.setText("" + this.matrixWidth);
        // Width is chosen first, so height is trimmed to fit the 2048-pixel cap: with a width of
        // 300 and a height of 10, the height becomes 2048 / 300 = 6 and the total is 1800.
        if (this.matrixWidth * this.matrixHeight > 2048) {
            this.matrixHeight = 2048 / this.matrixWidth;
            this.heightValue.setText("" + this.matrixHeight);
        }
        this.totalValue.setText("" + (this.matrixWidth * this.matrixHeight));
        // A width over 150 always leads to the size-limit dialog from here.
        validateSize();
    }

    /**
     * Rewrites every label from the fields, so callers can change several fields and refresh once.
     */
    private void refreshAllLabels() {
        this.widthValue.setText("" + this.matrixWidth);
        this.heightValue.setText("" + this.matrixHeight);
        this.totalValue.setText("" + (this.matrixWidth * this.matrixHeight));
        this.segmentWidthValue.setText("" + this.segmentWidth);
        this.segmentHeightValue.setText("" + this.segmentHeight);
        this.segmentTotalValue.setText("" + (this.segmentWidth * this.segmentHeight));
        ucPopupSymphonySettingNew$ListItemValue colorOrderItem = ucPopupSymphonySettingNew$ListItemValue.findByValue(this.colorOrder, this.colorOrderItems);
        if (colorOrderItem != null) {
            this.colorOrderValue.setText(colorOrderItem.getName());
        }
        SymphonyICTypeItem icTypeItem = SymphonyICTypeItem.findByType(this.icType, this.icTypeItems);
        if (icTypeItem != null) {
            this.icTypeValue.setText(icTypeItem.getName());
        }
    }

    private void submitSettings() {
        ArrayList<BaseDeviceInfo> targets = new ArrayList<>();
        targets.add(this.device);
        // For a symphony lamp that has device state, the total pixel count is stored as its mode
        // before the command is sent.
        if (this.device.isSymphonyLamp() && this.device.hasDeviceState()) {
            ((Device) this.device).setMode(this.matrixWidth * this.matrixHeight);
        }
        // One command carries all six values, sent to the single-device target list.
        sendCommandToDevices(com.welrerio.wifi.COMM.Protocol.ProtocolCommands.buildSegmentCommand(this.matrixWidth, this.matrixHeight, this.icType, this.colorOrder, this.segmentWidth, this.segmentHeight), targets);
        Iterator<BaseDeviceInfo> it = targets.iterator();
        while (it.hasNext()) {
            BaseDeviceInfo next = it.next();
            // The flag bit is set on each target only for IC type 11 and cleared otherwise; the
            // cast assumes each target is that controller class.
            if (this.icType == 11) {
                ((Ctrl_Mini_RGB_Symphony_new_0xa2) next).setFlagBit(true);
            } else {
                ((Ctrl_Mini_RGB_Symphony_new_0xa2) next).setFlagBit(false);
            }
        }
        // The screen closes right after sending and does not wait for any reply from the device.
        finish();
    }

    /**
     * Sets a 30 by 10 matrix and a matrix-sized segment, 300 pixels, which is within every limit
     * in validateSize.
     */
    private void resetDefaults() {
        this.segmentWidth = 30;
        this.segmentHeight = 10;
        this.matrixHeight = 10;
        this.matrixWidth = 30;
    }

    void showSegmentHeightPicker() {
        NewSymphonyActivity activity = this;
        // The upper bound of 960 / segmentWidth keeps the segment at or below 960 pixels.
        showNumberInputDialog("", "", this.segmentHeight, 1, 960 / this.segmentWidth, value -> activity.onSegmentHeightPicked(value));
    }

    void showSegmentWidthPicker() {
        // The width is limited to 1..150, and the height is trimmed afterwards if the product
        // exceeds 960: a width of 100 with a height of 32 gives 3200, so the height becomes 960 /
        // 100 = 9 and the total 900.
        showNumberInputDialog("", "", this.segmentWidth, 1, 150, new ActivityBase.IntCallback() {
            @Override
            public void onValue(int value) {
                NewSymphonyActivity.setSegmentWidth(NewSymphonyActivity.this, value);
                NewSymphonyActivity.this.segmentWidthValue.setText("" + NewSymphonyActivity.getSegmentWidth(NewSymphonyActivity.this));
                if (NewSymphonyActivity.getSegmentWidth(NewSymphonyActivity.this) * NewSymphonyActivity.getSegmentHeight(NewSymphonyActivity.this) > 960) {
                    NewSymphonyActivity.setSegmentHeight(NewSymphonyActivity.this, 960 / NewSymphonyActivity.getSegmentWidth(NewSymphonyActivity.this));
                    NewSymphonyActivity.this.segmentHeightValue.setText("" + NewSymphonyActivity.getSegmentHeight(NewSymphonyActivity.this));
                }
                NewSymphonyActivity.this.segmentTotalValue.setText("" + (NewSymphonyActivity.getSegmentWidth(NewSymphonyActivity.this) * NewSymphonyActivity.getSegmentHeight(NewSymphonyActivity.this)));
            }
        });
    }

    void showMatrixHeightPicker() {
        NewSymphonyActivity activity = this;
        // The upper bound depends on the current width, for example 2048 / 30 = 68 when the width
        // is 30.
        showNumberInputDialog("", "", this.matrixHeight, 1, 2048 / this.matrixWidth, value -> activity.onMatrixHeightPicked(value));
    }

    void showMatrixWidthPicker() {
        NewSymphonyActivity activity = this;
        // The width may go up to 300, twice the 150 limit in validateSize, and onMatrixWidthPicked
        // trims the height afterwards.
        showNumberInputDialog("", "", this.matrixWidth, 1, 300, value -> activity.onMatrixWidthPicked(value));
    }

    void showColorOrderPopup() {
        // The color order entries are copied into ListValueItem objects, keeping each code and
        // name, because the popup expects that type.
        ArrayList<ListValueItem> items = new ArrayList<>();
        Iterator it = this.colorOrderItems.iterator();
        while (it.hasNext()) {
            ucPopupSymphonySettingNew$ListItemValue item = (ucPopupSymphonySettingNew$ListItemValue) it.next();
            items.add(new ListValueItem(item.getValue(), item.getName()));
        }
        ValuePickerPopup popupListPopup = new ValuePickerPopup(this.context) {
            @Override
            public void onItemSelected(int position, ListValueItem item) {
                // The picked code is stored and all labels are redrawn, so the color order label
                // shows the new name.
                NewSymphonyActivity.setColorOrder(NewSymphonyActivity.this, item.value);
                NewSymphonyActivity.refreshAllLabels(NewSymphonyActivity.this);
            }
        };
        popupListPopup.setItems(items);
        popupListPopup.showPopup(this.popupAnchor);
    }

    void showIcTypePopup() {
        ArrayList<ListValueItem> items = new ArrayList<>();
        Iterator it = this.icTypeItems.iterator();
        while (it.hasNext()) {
            SymphonyICTypeItem item = (SymphonyICTypeItem) it.next();
            // The IC type code becomes the item value, so the selection can be matched back with
            // findByType in refreshAllLabels.
            items.add(new ListValueItem(item.type, item.getName()));
        }
        ValuePickerPopup popupListPopup = new ValuePickerPopup(this.context) {
            @Override
            public void onItemSelected(int position, ListValueItem item) {
                NewSymphonyActivity.setIcType(NewSymphonyActivity.this, item.value);
                NewSymphonyActivity.refreshAllLabels(NewSymphonyActivity.this);
            }
        };
        popupListPopup.setItems(items);
        popupListPopup.showPopup(this.popupAnchor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.activity_new_symphony);
        // Views and click handlers are bound before the device lookup, because loadDeviceSettings
        // and its callbacks write to these labels.
        this.toolbar = (Toolbar) findViewById(ResIds.toolbar);
        this.widthValue = (TextView) findViewById(ResIds.tv_matrix_width);
        this.heightValue = (TextView) findViewById(ResIds.tv_matrix_height);
        this.totalValue = (TextView) findViewById(ResIds.tv_matrix_total);
        this.segmentWidthValue = (TextView) findViewById(ResIds.tv_segment_width);
        this.segmentHeightValue = (TextView) findViewById(ResIds.tv_segment_height);
        this.segmentTotalValue = (TextView) findViewById(ResIds.tv_segment_total);
        this.colorOrderValue = (TextView) findViewById(ResIds.tv_color_order);
        this.icTypeValue = (TextView) findViewById(ResIds.tv_ic_type);
        this.settingsLayout = (LinearLayout) findViewById(ResIds.layout_segment);
        this.popupAnchor = findViewById(ResIds.popup_anchor);

        NewSymphonyActivity activity = this;
        findViewById(ResIds.btn_matrix_height).setOnClickListener(v -> activity.onHeightClick(v));
        findViewById(ResIds.btn_segment_width).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewSymphonyActivity.this.showSegmentWidthPicker();
            }
        });
        findViewById(ResIds.btn_segment_height).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewSymphonyActivity.this.showSegmentHeightPicker();
            }
        });
        findViewById(ResIds.btn_color_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewSymphonyActivity.this.showColorOrderPopup();
            }
        });
        findViewById(ResIds.btn_ic_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewSymphonyActivity.this.showIcTypePopup();
            }
        });
        findViewById(ResIds.btn_matrix_width).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewSymphonyActivity.this.showMatrixWidthPicker();
            }
        });
        findViewById(ResIds.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewSymphonyActivity.this.finish();
            }
        });
        findViewById(ResIds.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewSymphonyActivity.submitSettings(NewSymphonyActivity.this);
            }
        });
        // The device is found by the "mac" string extra, and without a match the activity closes
        // before any request or toolbar setup.
        this.device = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(getIntent().getStringExtra("mac"));
        if (this.device == null) {
            finish();
            return;
        }
        // activityContext is the context passed to sendCommandToDevice in loadDeviceSettings.
        this.activityContext = this;
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewSymphonyActivity.this.onBackClick(view);
            }
        });
        // Loading starts only after the device is known, since it reads the device's LED version
        // and connection status.
        loadDeviceSettings();
    }
}
