/*
 * Opens each Flutter picker route with fixed starting parameters and shows what the picker sends
 * back. Each button in onCreate calls FlutterUtil.startFlutterPickerActivity, which turns the
 * route into a request code. onActivityResult then matches that code against the same FlutterUtil
 * constants and toasts the returned "content" extra. The branches here therefore stay correct only
 * while FlutterUtil keeps its route-to-code mapping unchanged.
 */
package com.welrerio.wifi.flutter.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.user.Logger2;

import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.flutter.bean.PickerParams;
import com.welrerio.wifi.flutter.bean.PlantLightPickerParams;
import com.welrerio.wifi.flutter.bean.PresetPickerParams;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

public class TestTimerActivity extends AppCompatActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pickers that end with any other result code are ignored; only RESULT_OK reads the
        // "content" string extra that the picker puts on its result Intent.
        if (resultCode == Activity.RESULT_OK) {
            String content = data.getStringExtra("content");
            Logger2.e("TAG", "result content:" + content);

            // Codes are the ones startFlutterPickerActivity derives from the route:
            // ROUTE_SINGLE_PICK yields 1001 and lands here. Each branch returns, so at most one
            // toast is shown.
            if (requestCode == FlutterUtil.REQUEST_CODE_SINGLE) {
                Toast.makeText(this, "single content:" + data.getStringExtra("content"), Toast.LENGTH_LONG).show();
                return;
            }
            if (requestCode == FlutterUtil.REQUEST_CODE_MULTI) {
                Toast.makeText(this, "multi content:" + data.getStringExtra("content"), Toast.LENGTH_LONG).show();
                return;
            }
            if (requestCode == FlutterUtil.REQUEST_CODE_PRESET) {
                Toast.makeText(this, "preset content:" + data.getStringExtra("content"), Toast.LENGTH_LONG).show();
                return;
            }
            if (requestCode == FlutterUtil.REQUEST_CODE_CUSTOM) {
                Toast.makeText(this, "custom content:" + data.getStringExtra("content"), Toast.LENGTH_LONG).show();
                return;
            }
            // This is the last branch, so it needs no return; a code outside 1001 to 1005 gets
            // only the log line above.
            if (requestCode == FlutterUtil.REQUEST_CODE_PLANT_LIGHT) {
                Toast.makeText(this, "plant_light content:" + data.getStringExtra("content"), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.activity_test_timer);

        findViewById(ViewIds.taskspickpicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty PickerParams is not null, so it is still serialised and appended to the
                // route as ?params=...; only a null params opens the bare route.
                FlutterUtil.startFlutterPickerActivity(TestTimerActivity.this, FlutterUtil.ROUTE_SINGLE_PICK, new PickerParams());

            }
        });

        findViewById(ViewIds.taskmultipicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlutterUtil.startFlutterPickerActivity(TestTimerActivity.this, FlutterUtil.ROUTE_MULTI_PICK, new PickerParams());

            }
        });

        findViewById(ViewIds.taskcustompicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlutterUtil.startFlutterPickerActivity(TestTimerActivity.this, FlutterUtil.ROUTE_CUSTOM_PICK, new PickerParams());

            }
        });

        findViewById(ViewIds.taskpresetpicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PresetPickerParams presetPickerParams = new PresetPickerParams();
                // function must be assigned before funValue can be set on it; the preset picker
                // then opens with function value 5 and speed 80.
                presetPickerParams.function = new PresetPickerParams.Function();
                presetPickerParams.function.funValue = 5;
                presetPickerParams.speed = 80;
                FlutterUtil.startFlutterPickerActivity(TestTimerActivity.this, FlutterUtil.ROUTE_PRESET_PICK, presetPickerParams);
            }
        });

        findViewById(ViewIds.taskzwzmesignal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlantLightPickerParams plantLightPickerParams = new PlantLightPickerParams();
                // Item 0 is seeded with the arguments 0, true, 200, 200 before the plant-light
                // route opens; its result comes back under code 1005.
                plantLightPickerParams.setItem0(new PlantLightPickerParams.PlantLightItemBean(0, true, 200, 200));
                FlutterUtil.startFlutterPickerActivity(TestTimerActivity.this, FlutterUtil.ROUTE_PLANT_LIGHT_PICK, plantLightPickerParams);
            }
        });

        findViewById(ViewIds.tvback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
