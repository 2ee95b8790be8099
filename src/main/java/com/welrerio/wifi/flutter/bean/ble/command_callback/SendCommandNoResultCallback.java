/*
 * Turns a boolean send outcome into a one-shot reply to Flutter. The result field holds the
 * pending reply and is cleared after answering, so later events find it null and return early.
 */
package com.welrerio.wifi.flutter.bean.ble.command_callback;

import com.welrerio.wifi.flutter.plugin.send_command.FlutterBleControl;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Answers a Flutter send request from a single success flag. Only the first value counts, an
 * error answers with a failed result, and completion answers nothing.
 */
public class SendCommandNoResultCallback implements Observer<Boolean> {

    private final FlutterBleControl flutterBleControl;
    private ControlMessages.Result<ControlMessages.PushCommandResult> result;

    public SendCommandNoResultCallback(ControlMessages.Result<ControlMessages.PushCommandResult> result, FlutterBleControl flutterBleControl) {
        this.result = result;
        this.flutterBleControl = flutterBleControl;
    }

    @Override
    public void onSubscribe(@NonNull Disposable d) {

    }

    @Override
    public void onNext(@NonNull Boolean success) {
        if(result == null){
            return;
        }
        if(success) {
            result.success(flutterBleControl.createSuccessResult());
        }else{
            result.success(flutterBleControl.createFailedResult(-1,"Ble send failed!"));
        }
        result = null;
    }

    @Override
    public void onError(@NonNull Throwable e) {
        if(result == null){
            return;
        }
        // Failures still go through success(), with the failure carried in the result payload as
        // code -1. onComplete leaves result alone, so a stream that completes without a value
        // never answers.
        result.success(flutterBleControl.createFailedResult(-1,"Ble send failed!"));
        result = null;

    }

    @Override
    public void onComplete() {

    }
}
