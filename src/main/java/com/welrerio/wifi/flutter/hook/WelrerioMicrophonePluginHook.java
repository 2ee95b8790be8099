/*
 * Takes over the LedWifiMicApi channel of the microphone plugin, forwarding Dart calls to the
 * plugin by reflection while keeping FlutterMicService running during capture. start and
 * startForOriginFft mark the microphone as started, and stop clears that mark. The lifecycle
 * callbacks track whether the app is in the background. Below SDK 34 the service runs only while
 * capture happens in the background, with starts and stops delayed 2 seconds. On SDK 34 and above
 * it is started 10 ms after capture begins and stopped only by stop.
 */
package com.welrerio.wifi.flutter.hook;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.welrerio.wifi.Record.FlutterMicService;
import com.welrerio.welrerio_microphone.WelrerioMicrophonePlugin;
import com.welrerio.welrerio_microphone.plugin.Messages;

import io.flutter.embedding.engine.FlutterEngine;

import java.lang.reflect.Method;

public class WelrerioMicrophonePluginHook implements DefaultLifecycleObserver {
    private static final String TAG = "WelrerioMicrophonePluginHook";
    /**
     * Used only to start and stop FlutterMicService.
     */
    private Context context;
    private Handler handler;

    /**
     * True from start or startForOriginFft until stop.
     */
    private boolean isMicStart = false;
    /**
     * Set by onStop and cleared by onStart.
     */
    private boolean inBackground = false;

    public WelrerioMicrophonePluginHook(Context context) {
        this.context = context;
        
        // Message 5 starts FlutterMicService and message 6 stops it; exceptions from either call
        // are printed and swallowed.
        handler = HandlerCompat.createAsync(Looper.getMainLooper(), msg-> {
            try {
                Log.i(TAG, "message: " + msg.what);
                if(msg.what == 5) {
                    Log.i(TAG, "开启服务: ");
                    context.startService(new Intent(context, FlutterMicService.class));
                } else if(msg.what == 6) {
                    Log.i(TAG, "停止服务: ");
                    context.stopService(new Intent(context, FlutterMicService.class));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });
    }

    /**
     * Cancels pending 5 and 6 messages so only the newest request runs, here a start after 2000
     * ms.
     */
    private void startMicForegroundServer() {
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.sendEmptyMessageDelayed(5, 2000);
    }
    
    /**
     * Same cancellation, but the start runs after 10 ms; onMicStart uses this path.
     */
    private void startMicForegroundServerImmediately() {
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.sendEmptyMessageDelayed(5, 10);
    }

    /**
     * Queues a stop after 2000 ms, cancelling any pending start. Example: stop at 0 s followed by
     * start at 1 s cancels this stop, so the service is never stopped.
     */
    private void stopMicForegroundServer() {
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.sendEmptyMessageDelayed(6, 2000);
    }
    
    /**
     * On SDK 34 and above, returning to the foreground leaves the service running.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        inBackground = false;

        if(isMicStart) {
            // 关闭前台服务
            if (Build.VERSION.SDK_INT < 34) {
                stopMicForegroundServer();
            }
        }

    }

    /**
     * On SDK 34 and above, nothing is queued here, because onMicStart has already queued the
     * start.
     */
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        int sdkVersion = Build.VERSION.SDK_INT;
        Log.i(TAG, "onStop: =========---------" + sdkVersion + "==34");
        inBackground = true;
        if(isMicStart) {
            // 开启前台服务
            if (sdkVersion < 34) {
                Log.i(TAG, "onStop:进入后台，开启前台服务");
                startMicForegroundServer();
            }
        }
    }
    /**
     * hook插件
     * */
    public void hook(FlutterEngine engine) {
        try {
            // The plugin must already be registered on this engine; if it is absent, no handler is
            // installed.
            Object plugin = engine.getPlugins().get(WelrerioMicrophonePlugin.class);
            if (plugin != null) {
                // Replaces the handlers for the LedWifiMicApi channels on the engine's messenger
                // with this forwarding implementation.
                Messages.LedWifiMicApi.setup(engine.getDartExecutor(), new Messages.LedWifiMicApi() {
                    @Override
                    public void start() {
                        Log.i(TAG, "start");
                        onMicStart();
                        try {
                            // Looks up only methods declared on the plugin's own runtime class; a
                            // failed lookup or invoke is printed, and the call is dropped.
                            Method method = plugin.getClass().getDeclaredMethod("start");

                            method.invoke(plugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void startForOriginFft() {
                        Log.i(TAG, "startForOriginFft: ");
                        onMicStart();
                        try {
                            Method method = plugin.getClass().getDeclaredMethod("startForOriginFft");
                            method.invoke(plugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void setFtt(@NonNull Messages.MicFFT fft) {
                        Log.i(TAG, "setFft");
                        try {
                            // The method is looked up as "setFtt" taking a MicFFT, so the plugin
                            // must declare exactly that name and parameter type.
                            Method method = plugin.getClass().getDeclaredMethod("setFtt", Messages.MicFFT.class);
                            method.invoke(plugin, fft);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void stop() {
                        Log.i(TAG, "stop: ");
                        // Clears the flag and queues a stop on every SDK level, regardless of
                        // background state.
                        isMicStart = false;
                        stopMicForegroundServer();
                        try {
                            Method method = plugin.getClass().getDeclaredMethod("stop");
                            method.invoke(plugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void setSensitivityRate(@NonNull Messages.SensitivityRate rate) {
                        Log.i(TAG, "setSensitivityRate: ");
                        try {
                            Method method = plugin.getClass().getDeclaredMethod("setSensitivityRate", Messages.SensitivityRate.class);
                            method.invoke(plugin, rate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Example: on SDK 33 in the foreground only the flag is set, and onStop later
                    // starts the service; on SDK 34 the service start runs 10 ms after this call,
                    // even in the foreground.
                    private void onMicStart() {
                        isMicStart = true;
                        if(inBackground || Build.VERSION.SDK_INT >= 34) {
                            // 开启前台服务
                            startMicForegroundServerImmediately();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "hook failed : " + e);
        }
        
    }
}
