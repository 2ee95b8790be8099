/*
 * Before a device is added, shows how to reset it. The tip text, hint and picture are chosen by
 * the device's channel count. The add button is enabled only while the agreement checkbox is
 * ticked, and it opens AddDeviceActivity. A FAQ link opens a web page for the device's protocol
 * type. Back asks whether to leave setup. If the "BaseDeviceInfo" extra is missing, the screen
 * goes straight to AddDeviceActivity.
 */
package com.welrerio.wifi.activity.DeviceSetup;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.core.ActivityLauncher;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

public class DeviceResetActivity extends ActivityBase {
  private void goToAddDevice() {
    // Finishing here keeps the reset screen off the back stack, so back from the add screen does
    // not return to it.
    startActivity(new Intent(this, AddDeviceActivity.class));
    finish();
  }

  /**
   * 同意的复选框状态改变时
   */
  private static void updateButtonEnabled(Button button, CompoundButton compoundButton, boolean isChecked) {
   // The enabled state of the button follows the checkbox, so unticking it disables adding again.
   if(isChecked){
     button.setEnabled(true);
   }else{
     button.setEnabled(false);
   }
  }

    /**
     * 点击添加设备按钮
     */
   private void onAddDeviceClicked(View view) {
    goToAddDevice();
  }

  private void openResetFaq(BaseDeviceInfo baseDeviceInfo, View view) {
    // Protocol type 0 opens nothing. Any other type is appended as the deviceType query parameter,
    // e.g. type 5 ends the URL with deviceType=5.
    if (baseDeviceInfo.getProtocolType() != 0) {
      openUrl("http://faq.example:8089/wifi/faqReset?webType=Android&appFrom=ZGBLE&deviceType=" + baseDeviceInfo.getProtocolType());
    }
  }
    private void onExitConfirmed(boolean confirmed) {
        // A no answer leaves the user on the reset screen. A yes opens the Wi-Fi change screen and
        // finishes this one.
        if (confirmed){
            Intent stent;
            stent=ActivityLauncher.createLaunchIntent(DeviceResetActivity.this, "zenggeblev2");
            stent.setAction("ACTION_WIFI_CHANGE");
            startActivity(stent);
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(ResourceIds.activityDeviceReset);
    BaseDeviceInfo baseDeviceInfo = (BaseDeviceInfo) getIntent().getSerializableExtra("BaseDeviceInfo");
    // With no device there is nothing to describe, so the layout is not wired and the user goes
    // straight to the add screen.
    if (baseDeviceInfo == null) {
      goToAddDevice();
      return;
    }
    Toolbar toolbar = (Toolbar) findViewById(ResIds.toolbar);
    toolbar.setTitle(ResourceIds4.deviceResetTitle);
    setSupportActionBar(toolbar);

    TextView textView = (TextView) findViewById(ResIds.resetTitleText);
    TextView textView2 = (TextView) findViewById(ResIds.resetHintText);
    ImageView imageView = (ImageView) findViewById(ResIds.resetImage);
    TextView faqText = (TextView) findViewById(ResIds.resetFaqText);
    // Each count from 1 to 6 has its own tip and picture. Hints are shared by 1 and 2, and by 3
    // and 4, while 5 and 6 have their own. Any other count, e.g. 0 or 7, falls back to the
    // two-channel set.
    if (baseDeviceInfo.getMaxChannels() == 3) {
      textView.setText(ResourceIds4.resetTipThreeChannels);
      textView2.setText(ResourceIds4.resetHintThreeFourChannels);
      imageView.setImageResource(ResourceIds.resetThreeChannels);
    } else if (baseDeviceInfo.getMaxChannels() == 4) {
      textView.setText(ResourceIds4.resetTipFourChannels);
      textView2.setText(ResourceIds4.resetHintThreeFourChannels);
      imageView.setImageResource(ResourceIds.resetFourChannels);
    } else if (baseDeviceInfo.getMaxChannels() == 2) {
      textView.setText(ResourceIds4.resetTipTwoChannels);
      textView2.setText(ResourceIds4.resetHintOneTwoChannels);
      imageView.setImageResource(ResourceIds.resetTwoChannels);
    } else if (baseDeviceInfo.getMaxChannels() == 1) {
      textView.setText(ResourceIds4.resetTipOneChannel);
      textView2.setText(ResourceIds4.resetHintOneTwoChannels);
      imageView.setImageResource(ResourceIds.resetOneChannel);
    } else if (baseDeviceInfo.getMaxChannels() == 5) {
      textView.setText(ResourceIds4.resetTipFiveChannels);
      textView2.setText(ResourceIds4.resetHintFiveChannels);
      imageView.setImageResource(ResourceIds.resetFiveChannels);
    } else if (baseDeviceInfo.getMaxChannels() == 6) {
      textView.setText(ResourceIds4.resetTipSixChannels);
      textView2.setText(ResourceIds4.resetHintSixChannels);
      imageView.setImageResource(ResourceIds.resetSixChannels);
    } else {
      textView.setText(ResourceIds4.resetTipTwoChannels);
      textView2.setText(ResourceIds4.resetHintOneTwoChannels);
      imageView.setImageResource(ResourceIds.resetTwoChannels);
    }
        Button addButton;
        CheckBox checkBox = (CheckBox) findViewById(ResIds.agreeCheckBox);
        addButton = (Button) findViewById(ResIds.addDeviceButton);

        // Ticking or unticking the agreement box is the only thing that changes whether the add
        // button can be pressed.
        checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            updateButtonEnabled(addButton, compoundButton, isChecked);
        });

        addButton.setOnClickListener((View view) -> {
            onAddDeviceClicked(view);
        });


    // The listener keeps the baseBaseDeviceInfo read in onCreate, so the FAQ link always uses this
    // screen's device.
    faqText.setOnClickListener((View view) -> {
      openResetFaq(baseDeviceInfo, view);
    });}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back key-down asks whether to leave setup, and a yes opens the Wi-Fi change screen. The
        // event is consumed here and not passed to the default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            showConfirmDialog("", getString(ResourceIds4.exitSetupConfirm), (boolean confirmed) -> {
                onExitConfirmed(confirmed);
            });
            return true;
        }
        // Keys other than back key-down get the default handling.
        return super.onKeyDown(keyCode,keyEvent);
    }
}
