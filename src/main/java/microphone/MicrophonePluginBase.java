/*
 * Flutter channel plumbing for the microphone: the constructor registers an event stream whose
 * sink is held while Dart listens, onMethodCall maps four method names onto a MicrophoneControl
 * sender, and the send helpers push audio bytes and volume values back to Dart on the main thread.
 * Start is gated on the RECORD_AUDIO permission.
 */
package microphone;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.permission.PermissionManager;

import callback.PermissionCallback;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

abstract class MicrophonePluginBase {

    protected Context context;
    private BinaryMessenger messenger;
    private EventChannel eventChannel;
    private EventChannel.EventSink eventSink;

    MicrophonePluginBase(Context context, BinaryMessenger messenger) {
        this.context = context;
        this.messenger = messenger;
        // With a null messenger no stream is registered, so eventSink stays null, stream data is
        // dropped, and sendRecordVolume does nothing.
        if (messenger != null) {
            eventChannel = new EventChannel(messenger, "welrerio_mic_recorder_stream");
            eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
                @Override
                public void onListen(Object o, EventChannel.EventSink sink) {
                    // Replaced on each listen and cleared on cancel; only the latest listener
                    // receives buffers.
                    eventSink = sink;
                }

                @Override
                public void onCancel(Object o) {
                    eventSink = null;
                }
            });
        }
    }

    public void onMethodCall(Object sender, MethodCall call, MethodChannel.Result result) {
        Log.i("AcmeMicrophone", "onMethodCall: " + call.method);
        if (sender instanceof MicrophoneControl) {
            MicrophoneControl control = (MicrophoneControl) sender;

            if (call.method.equals("WelrerioMediaPlugin.microphone.configure")) {
                // Non-Map arguments skip configure but still answer succeed.
                if (call.arguments instanceof Map) {
                    control.configure((Map)call.arguments);
                }
                result.success("succeed");
            } else if (call.method.equals("WelrerioMediaPlugin.microphone.start")) {
                List<String> permissions = Arrays.asList(Manifest.permission.RECORD_AUDIO);
                // The reply waits for the permission result: status 0 starts recording and answers
                // succeed, and any other status answers an error and leaves the recorder
                // untouched.
                PermissionManager.getInstance().requestPermissions(permissions, new PermissionCallback() {
                    @Override
                    public void onResult(int statusCode) {
                        if (statusCode == 0) {
                            control.start();
                            result.success("succeed");
                        } else {
                            result.error("Permission denied", "Please grant permission for microphone recording.", null);
                        }
                    }
                });
            } else if (call.method.equals("WelrerioMediaPlugin.microphone.stop")) {
                control.stop();
                result.success("succeed");
            } else if (call.method.equals("WelrerioMediaPlugin.microphone.release")) {
                control.release();
                result.success("succeed");
            }
        }
    }

    protected void sendStreamData(byte[] data) {
        // Buffers may arrive on the recorder thread, so each one is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read at run time so a cancel between posting and running drops the buffer
                // instead of sending to a closed stream.
                EventChannel.EventSink sink = eventSink;
                if (sink != null) {
                    sink.success(data);
                }
            }
        });
    }

    protected void sendRecordVolume(double volume) {
        if (messenger != null) {
            // Posting here too keeps channel sends on the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Built fresh on the main thread for each value; the channel name must match
                    // the handler registered on the Dart side.
                    BasicMessageChannel channel = new BasicMessageChannel(messenger, "dev.flutter.pigeon.WelrerioMicrophone.onRecordVolumeChange", new StandardMessageCodec());
                    channel.send(volume);
                }
            });
        }
    }

}
