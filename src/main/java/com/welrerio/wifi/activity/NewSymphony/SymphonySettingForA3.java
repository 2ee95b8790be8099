/*
 * Activity screen that reads a symphony LED controller's matrix settings (RGBW flag, grid width
 * and height, IC type, color order, segment width and height), lets the user edit them and writes
 * them back. onCreate finds the device from the "mac" intent extra and calls loadSettings. Its
 * callback parses the reply into the int fields, then calls refreshDisplay, which renders them and
 * rebuilds both option lists, and checkSizeLimits, which decides whether the segment section is
 * shown. Pickers change the fields, capping the grid area at 2048 and the segment area at 960.
 * Confirm calls sendSettings, which sends one segment command, sets the device flag bit, returns
 * result 10086 and finishes.
 */
package com.welrerio.wifi.activity.NewSymphony;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.dao.SymphonyUtils;
import app.device.Device;
import app.picker.ValuePickerPopup;
import util.HexUtils;

import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.ActivityOtherBase;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.UserControl.ucPopupSymphonySettingNew$ListItemValue;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.StringIds;

import java.util.ArrayList;
import java.util.Iterator;

public class SymphonySettingForA3 extends ActivityOtherBase {
    private Context activityContext;
    private BaseDeviceInfo deviceInfo;
    private int icType;
    private int gridWidth;
    private int gridHeight;
    private int segmentWidth;
    private int segmentHeight;
    private boolean useRgbw;
    private int colorOrder;
    /**
     * Records whether refreshDisplay last built the twelve-entry RGBW color order list;
     * sendSettings copies it into the device flag bit.
     */
    private boolean rgbwList = false;
    /**
     * Both lists are rebuilt on every refreshDisplay, so pickers always offer choices that match
     * the current RGBW flag and IC type.
     */
    private ArrayList colorOrderItems;
    private ArrayList icTypeItems;

    /**
     * Writes every field into its TextView, computing both areas on the fly, then rebuilds the
     * option lists and shows the names of the selected color order and IC type.
     */
    private void refreshDisplay() {
        this.gridWidthText.setText("" + this.gridWidth);
        this.gridHeightText.setText("" + this.gridHeight);
        this.gridAreaText.setText("" + (this.gridWidth * this.gridHeight));
        this.segmentWidthText.setText("" + this.segmentWidth);
        this.segmentHeightText.setText("" + this.segmentHeight);
        this.segmentAreaText.setText("" + (this.segmentWidth * this.segmentHeight));
        this.icTypeItems = SymphonyUtils.buildIcTypesByVersion(this.useRgbw, this.deviceInfo.getDeviceType());
        this.colorOrderItems = new ArrayList();
        // The RGBW list is chosen when the device reports RGBW and the IC type is 5 or 7, or when
        // it does not and the IC type is 3, 7 or 9; any other combination gets the six RGB orders.
        if ((this.useRgbw && (this.icType == 5 || this.icType == 7)) || (!this.useRgbw && (this.icType == 3 || this.icType == 7 || this.icType == 9))) {
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(0, "RGBW"));
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(1, "RBGW"));
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(2, "GRBW"));
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(3, "GBRW"));
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(4, "BRGW"));
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(5, "BGRW"));
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(6, "WRGB"));
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(7, "WRBG"));
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(8, "WGRB"));
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(9, "WGBR"));
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(10, "WBRG"));
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(11, "WBGR"));
            this.rgbwList = true;
        } else {
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(0, "RGB"));
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(1, "RBG"));
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(2, "GRB"));
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(3, "GBR"));
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(4, "BRG"));
            this.colorOrderItems.add(new ucPopupSymphonySettingNew$ListItemValue(5, "BGR"));
            this.rgbwList = false;
        }
        ucPopupSymphonySettingNew$ListItemValue value = ucPopupSymphonySettingNew$ListItemValue.findByValue(this.colorOrder, this.colorOrderItems);
        // Example: an order of 8 (WGRB) with the six-entry RGB list is not found, so it becomes 2
        // and shows GRB. If the shifted value is still missing, for example 14 becoming 8, the
        // label keeps its old text.
        if (value == null) {
            // Not in the current list: shift the stored order down by six and keep the shifted value
            value = ucPopupSymphonySettingNew$ListItemValue.findByValue(this.colorOrder -= 6, this.colorOrderItems);
        }
        if (value != null) {
            this.colorOrderText.setText(value.getName());
        }
        // If the IC type is not in the rebuilt list, the old label stays on screen.
        SymphonyICTypeItem item = SymphonyICTypeItem.findByType(this.icType, this.icTypeItems);
        if (item != null) {
            this.icTypeText.setText(item.getName());
        }
    }

    /**
     * Sends the current fields in one segment command and then closes with result code 10086, so
     * the field values at confirm time are what the device receives.
     */
    private void sendSettings() {
        ArrayList list = new ArrayList();
        list.add(this.deviceInfo);
        // Only symphony lamps that have a device state get their mode set, and the grid width is
        // the value passed to it.
        if (this.deviceInfo.isSymphonyLamp() && this.deviceInfo.hasDeviceState()) {
            ((Device) this.deviceInfo).setMode(this.gridWidth);
        }
        sendCommandToDevices(ProtocolCommands.buildSegmentCommand(this.gridWidth, this.gridHeight, this.icType, this.colorOrder, this.segmentWidth, this.segmentHeight), list);
        // The list holds only deviceInfo, so this loop runs once, then hits the else branch, which
        // sets the result and finishes.
        Iterator it = list.iterator();
        while (true) {
            if (it.hasNext()) {
                Ctrl_Mini_RGB_Symphony_new_0xa2 symphonyDevice = (Ctrl_Mini_RGB_Symphony_new_0xa2) ((BaseDeviceInfo) it.next());
                if (this.rgbwList) {
                    symphonyDevice.setFlagBit(true);
                } else {
                    symphonyDevice.setFlagBit(false);
                }
            } else {
                setResult(10086);
                finish();
                return;
            }
        }
    }

    /**
     * A grid wider than 150, taller than 64 or larger than 960 in area asks the user about
     * separate segment settings. Otherwise the segment section is hidden and the segment size
     * mirrors the grid. Example: 30x10, area 300, gives segment 30x10; 40x30, area 1200, shows the
     * prompt.
     */
    private void checkSizeLimits() {
        if (this.gridWidth > 150 || this.gridHeight > 64 || this.gridWidth * this.gridHeight > 960) {
            showConfirmDialog("", getString(StringIds.segmentSettingPrompt), confirmed -> onLimitDecision(confirmed));
            return;
        }
        this.segmentLayout.setVisibility(View.GONE);
        this.segmentWidth = this.gridWidth;
        this.segmentHeight = this.gridHeight;
        this.segmentWidthText.setText("" + this.segmentWidth);
        this.segmentHeightText.setText("" + this.segmentHeight);
        this.segmentAreaText.setText("" + (this.segmentWidth * this.segmentHeight));
    }

    /**
     * Sets the visibility of the segment section from the user's answer. In either case, a zero
     * segment dimension is replaced with 150x64, the largest width and height that skip the
     * prompt, and the screen is redrawn.
     */
    private void onLimitDecision(boolean confirmed) {
        if (confirmed) {
            this.segmentLayout.setVisibility(View.VISIBLE);
        } else {
            this.segmentLayout.setVisibility(View.GONE);
        }
        if (this.segmentWidth == 0 || this.segmentHeight == 0) {
            this.segmentWidth = 150;
            this.segmentHeight = 64;
            refreshDisplay();
        }
    }

    /**
     * Shows a loading dialog and requests the current settings. The boolean passed to
     * buildPresetCommand is true for any connection status other than OnLineLocal_Wifi, because a
     * BLE status already differs from Wifi.
     */
    private void loadSettings() {
        showLoadingDialog();
        sendCommandToDevice(this.activityContext, this.deviceInfo, ProtocolCommands.buildPresetCommand(this.deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi || this.deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE), 9, new ActivityOtherBase.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleResponse((byte[]) result);
            }

            // Used by the failure dialog: retrying starts the whole request again, and cancelling
            // closes the page.
            private void onRetryChoice(boolean retry) {
                if (retry) {
                    SymphonySettingForA3.this.loadSettings();
                } else {
                    SymphonySettingForA3.this.finish();
                }
            }

            // Expects at least ten bytes. Byte 0 is the RGBW flag, bytes 2 to 5 are the grid size,
            // and bytes 6 to 9 are read unsigned as IC type, color order, segment width and
            // segment height. Byte 1 is not read.
            public void handleResponse(byte[] bytes) {
                SymphonySettingForA3.this.dismissLoadingDialog();
                SymphonySettingForA3.this.useRgbw = bytes[0] == 1;
                // Grid width and height arrive as two-byte values, low byte first
                SymphonySettingForA3.this.gridWidth = HexUtils.bytesToInt(new byte[]{bytes[3], bytes[2]});
                SymphonySettingForA3.this.gridHeight = HexUtils.bytesToInt(new byte[]{bytes[5], bytes[4]});
                SymphonySettingForA3.this.icType = bytes[6] & 0xFF;
                SymphonySettingForA3.this.colorOrder = bytes[7] & 0xFF;
                SymphonySettingForA3.this.segmentWidth = bytes[8] & 0xFF;
                SymphonySettingForA3.this.segmentHeight = bytes[9] & 0xFF;
                // A zero grid dimension replaces both the grid and the segment with 30x10,
                // discarding the segment bytes that were just parsed.
                if (SymphonySettingForA3.this.gridWidth == 0 || SymphonySettingForA3.this.gridHeight == 0) {
                    SymphonySettingForA3.this.resetDefaults();
                }
                // refreshDisplay runs before checkSizeLimits so the option lists exist before any
                // prompt appears. checkSizeLimits may then overwrite the segment size with the
                // grid size.
                SymphonySettingForA3.this.refreshDisplay();
                SymphonySettingForA3.this.checkSizeLimits();
            }

            @Override
            public void onError(String error, int errorCode) {
                SymphonySettingForA3.this.dismissLoadingDialog();
                SymphonySettingForA3.this.icType = 0;
                SymphonySettingForA3.this.colorOrder = 2;
                SymphonySettingForA3.this.resetDefaults();
                SymphonySettingForA3.this.refreshDisplay();
                SymphonySettingForA3.this.checkSizeLimits();
                SymphonySettingForA3.this.showCustomConfirmDialog("", SymphonySettingForA3.this.getString(StringIds.readSettingsFailed), SymphonySettingForA3.this.getString(StringIds.retryText), SymphonySettingForA3.this.getString(StringIds.cancelText), retry -> onRetryChoice(retry));
            }
        });
    }

    /**
     * Sets both the grid and the segment to 30x10. The area of 300 stays under every cap, so
     * checkSizeLimits hides the segment section afterwards.
     */
    private void resetDefaults() {
        this.gridWidth = 30;
        this.gridHeight = 10;
        this.segmentWidth = 30;
        this.segmentHeight = 10;
    }

    Toolbar toolbar;
    TextView gridWidthText;
    TextView gridHeightText;
    TextView gridAreaText;
    TextView segmentWidthText;
    TextView segmentHeightText;
    TextView segmentAreaText;
    TextView colorOrderText;
    TextView icTypeText;
    LinearLayout segmentLayout;
    View anchorView;

    /**
     * Looks up every displayed view and wires each button to its picker, cancel or confirm
     * handler. It must run before anything that writes to the TextViews.
     */
    private void bindViews() {
        this.toolbar = findViewById(ResIds.toolbar);
        this.gridWidthText = findViewById(ResIds.gridWidthText);
        this.gridHeightText = findViewById(ResIds.gridHeightText);
        this.gridAreaText = findViewById(ResIds.gridAreaText);
        this.segmentWidthText = findViewById(ResIds.segmentWidthText);
        this.segmentHeightText = findViewById(ResIds.segmentHeightText);
        this.segmentAreaText = findViewById(ResIds.segmentAreaText);
        this.colorOrderText = findViewById(ResIds.colorOrderText);
        this.icTypeText = findViewById(ResIds.icTypeText);
        this.segmentLayout = findViewById(ResIds.segmentLayout);
        this.anchorView = findViewById(ResIds.anchorView);
        View lf = findViewById(ResIds.gridWidthButton);
        lf.setOnClickListener(this::onClickGridWidth);
        findViewById(ResIds.gridHeightButton).setOnClickListener(this::onClickGridHeight);
        findViewById(ResIds.segmentWidthButton).setOnClickListener(this::onClickSegmentWidth);
        findViewById(ResIds.segmentHeightButton).setOnClickListener(this::onClickSegmentHeight);
        findViewById(ResIds.colorOrderButton).setOnClickListener(this::onClickColorOrder);
        findViewById(ResIds.icTypeButton).setOnClickListener(this::onClickIcType);
        findViewById(ResIds.cancelButton).setOnClickListener(this::onClickCancel);
        findViewById(ResIds.confirmButton).setOnClickListener(this::onClickConfirm);
    }

    private void onClickGridWidth(View v) {
        pickGridWidth();
    }

    private void onClickGridHeight(View v) {
        pickGridHeight();
    }

    private void onClickSegmentWidth(View v) {
        pickSegmentWidth();
    }

    private void onClickSegmentHeight(View v) {
        pickSegmentHeight();
    }

    private void onClickColorOrder(View v) {
        pickColorOrder();
    }

    private void onClickIcType(View v) {
        pickIcType();
    }

    private void onClickCancel(View v) {
        closePage();
    }

    private void onClickConfirm(View v) {
        sendAndFinish();
    }

    /**
     * Keeps the grid area at or below 2048 by lowering the height. Example: width 300 with height
     * 10 gives 3000, so the height becomes 2048/300 = 6 and the area 1800.
     */
    private void setGridWidthValue(int i) {
        this.gridWidth = i;
        this.gridWidthText.setText("" + this.gridWidth);
        if (this.gridHeight * this.gridWidth > 2048) {
            this.gridHeight = 2048 / this.gridWidth;
            this.gridHeightText.setText("" + this.gridHeight);
        }
        this.gridAreaText.setText("" + (this.gridWidth * this.gridHeight));
        // Re-checks the limits after every change, which may show the prompt or copy the grid into
        // the segment.
        checkSizeLimits();
    }

    /**
     * Needs no area cap here, because pickGridHeight already limits the input to 2048 divided by
     * the width.
     */
    private void setGridHeightValue(int i) {
        this.gridHeight = i;
        this.gridHeightText.setText("" + this.gridHeight);
        this.gridAreaText.setText("" + (this.gridWidth * this.gridHeight));
        checkSizeLimits();
    }

    /**
     * Is protected from exceeding an area of 960 by the upper bound in pickSegmentHeight.
     */
    private void setSegmentHeightValue(int i) {
        this.segmentHeight = i;
        this.segmentHeightText.setText("" + this.segmentHeight);
        this.segmentAreaText.setText("" + (this.segmentWidth * this.segmentHeight));
    }

    private void onNavigationClick(View v) {
        finish();
    }

    /**
     * Finishes at once if no known device matches the "mac" extra, so every later method can
     * assume deviceInfo is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activitySymphonySettingForA3);
        bindViews();
        String macAddress = getIntent().getStringExtra("mac");
        this.deviceInfo = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(macAddress);
        if (this.deviceInfo == null) {
            finish();
            return;
        }
        this.activityContext = this;
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.toolbar.setNavigationOnClickListener(this::onNavigationClick);
        // Loading starts only after the views are bound and the toolbar is set up, because the
        // callback writes to those views.
        loadSettings();
    }

    /**
     * Allows widths from 1 to 300; setGridWidthValue then lowers the height if the area would pass
     * 2048.
     */
    void pickGridWidth() {
        showNumberInputDialog("", "", this.gridWidth, 1, 300, this::setGridWidthValue);
    }

    void pickGridHeight() {
        // The upper bound keeps the area at or below 2048. Example: width 100 allows heights up to
        // 20.
        showNumberInputDialog("", "", this.gridHeight, 1, 2048 / this.gridWidth, this::setGridHeightValue);
    }

    void pickSegmentWidth() {
        // Caps the segment area at 960 by lowering the height. Example: width 150 with height 10
        // gives 1500, so the height becomes 960/150 = 6.
        showNumberInputDialog("", "", this.segmentWidth, 1, 150, new ActivityBase.IntCallback() {
            @Override
            public void onValue(int i) {
                SymphonySettingForA3.this.segmentWidth = i;
                SymphonySettingForA3.this.segmentWidthText.setText("" + SymphonySettingForA3.this.segmentWidth);
                if (SymphonySettingForA3.this.segmentWidth * SymphonySettingForA3.this.segmentHeight > 960) {
                    SymphonySettingForA3.this.segmentHeight = 960 / SymphonySettingForA3.this.segmentWidth;
                    SymphonySettingForA3.this.segmentHeightText.setText("" + SymphonySettingForA3.this.segmentHeight);
                }
                SymphonySettingForA3.this.segmentAreaText.setText("" + (SymphonySettingForA3.this.segmentWidth * SymphonySettingForA3.this.segmentHeight));
            }
        });
    }

    void pickSegmentHeight() {
        // The bound follows the same rule, so width 150 allows heights up to 6.
        showNumberInputDialog("", "", this.segmentHeight, 1, 960 / this.segmentWidth, this::setSegmentHeightValue);
    }

    /**
     * Copies the current color order entries into picker items anchored at anchorView. Choosing
     * one stores its value and redraws the screen, where the value is checked against the list
     * again.
     */
    void pickColorOrder() {
        ArrayList list = new ArrayList();
        Iterator it = this.colorOrderItems.iterator();
        while (it.hasNext()) {
            ucPopupSymphonySettingNew$ListItemValue item = (ucPopupSymphonySettingNew$ListItemValue) it.next();
            list.add(new ListValueItem(item.getValue(), item.getName()));
        }
        ValuePickerPopup popup = new ValuePickerPopup(this.context) {
            @Override
            public void onItemSelected(int i, ListValueItem selected) {
                SymphonySettingForA3.this.colorOrder = selected.value;
                SymphonySettingForA3.this.refreshDisplay();
            }
        };
        popup.setItems(list);
        popup.showPopup(this.anchorView);
    }

    /**
     * Changing the IC type can switch refreshDisplay between the RGB and RGBW lists. A stored RGBW
     * order of 6 or more is then shifted down by six, so WRGB (6) becomes RGB (0).
     */
    void pickIcType() {
        ArrayList list = new ArrayList();
        Iterator it = this.icTypeItems.iterator();
        while (it.hasNext()) {
            SymphonyICTypeItem item = (SymphonyICTypeItem) it.next();
            list.add(new ListValueItem(item.type, item.getName()));
        }
        ValuePickerPopup popup = new ValuePickerPopup(this.context) {
            @Override
            public void onItemSelected(int i, ListValueItem selected) {
                SymphonySettingForA3.this.icType = selected.value;
                SymphonySettingForA3.this.refreshDisplay();
            }
        };
        popup.setItems(list);
        popup.showPopup(this.anchorView);
    }

    void closePage() {
        finish();
    }

    /**
     * Confirm sends straight away without re-checking the limits; the caps are applied as each
     * value is picked.
     */
    void sendAndFinish() {
        sendSettings();
    }
}
