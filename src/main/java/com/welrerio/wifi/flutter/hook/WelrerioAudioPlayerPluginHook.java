/*
 * Takes over the Dart-to-Android LedWifiMusicApi channel of the audio player plugin and keeps a
 * MusicService running while music plays in the background. hook registers an API implementation
 * on the engine's Dart executor, and that implementation forwards each call by reflection to the
 * plugin's method of the same name. play sets isMusicStart, while pause and release clear it. The
 * lifecycle callbacks set inBackground, and together the two flags decide whether a service start
 * or stop is queued. The queueing goes through a main-looper handler with a 2-second delay, and
 * each new request cancels the pending ones.
 */
package com.welrerio.wifi.flutter.hook;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.welrerio.wifi.Record.MusicService;
import com.welrerio.welrerio_audio_player.WelrerioAudioPlayerPlugin;
import com.welrerio.welrerio_audio_player.plugin.Messages;

import io.flutter.embedding.engine.FlutterEngine;

import java.lang.reflect.Method;

/**
 * welrerio_audio_player插件的hook
 * */
@Keep
public class WelrerioAudioPlayerPluginHook implements DefaultLifecycleObserver {
    private static final String TAG = "WelrerioAudioPlayerPluginHook";
    /**
     * Used only to start and stop MusicService.
     */
    private Context context;
    /**
     * Runs on the main looper; message 5 starts MusicService and message 6 stops it.
     */
    private Handler handler;
    /**
     * True from play until pause or release; lifecycle changes touch the service only while it is
     * true.
     */
    private boolean isMusicStart = false;
    /**
     * Set by onStop and cleared by onStart; it starts false, so a play before any onStop does not
     * start the service.
     */
    private boolean inBackground = false;
    /**
     * Back in the foreground with music playing, the service stop is queued; without playback, any
     * pending messages stay as they are.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        inBackground = false;

        if(isMusicStart) {
            // 关闭前台服务
            stopMusicForegroundServer();
        }

    }

    /**
     * Going to the background with music playing queues the service start; it is not queued if
     * playback starts later, since musicPlayStart handles that case.
     */
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        inBackground = true;
        if(isMusicStart) {
            // 开启前台服务
            startMusicForegroundServer();
        }
    }

    public WelrerioAudioPlayerPluginHook(Context context) {
        this.context = context;
        // Any exception from startService or stopService is printed and swallowed. Returning false
        // lets the Handler's own handleMessage run as well.
        handler = HandlerCompat.createAsync(Looper.getMainLooper(), msg->{
            try {
                if(msg.what == 5) {
                    Log.i(TAG, "startMusicService");
                    context.startService(new Intent(context, MusicService.class));
                } else if(msg.what == 6) {
                    Log.i(TAG, "stopMusicService");
                    context.stopService(new Intent(context, MusicService.class));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });
    }

    /**
     * Cancels every pending start or stop before queuing a start, so only the latest request
     * survives. Example: onStop at 0 s queues a start for 2 s, and onStart at 1 s replaces it with
     * a stop at 3 s, so the service is never started.
     */
    private void startMusicForegroundServer() {
        this.handler.removeMessages(5);
        this.handler.removeMessages(6);
        this.handler.sendEmptyMessageDelayed(5, 2000);
    }
    
    /**
     * Mirror of startMusicForegroundServer, queuing message 6 after 2000 ms.
     */
    private void stopMusicForegroundServer() {
        this.handler.removeMessages(5);
        this.handler.removeMessages(6);
        this.handler.sendEmptyMessageDelayed(6, 2000);
    }
    
    /**
     * hook插件
     */
    public void hook(FlutterEngine engine) {
        try {
            // The plugin must already be registered on this engine; if it is not found, nothing is
            // set up.
            Object plugin = engine.getPlugins().get(WelrerioAudioPlayerPlugin.class);
            if (plugin != null) {
                // Registers this implementation as the handler for the LedWifiMusicApi channels on
                // the engine's messenger, replacing the handlers already set for those channels.
                Messages.LedWifiMusicApi.setup(engine.getDartExecutor(), new Messages.LedWifiMusicApi() {
                    @Override
                    public void seekTo(@NonNull Messages.MusicPosition arg) {
                        Log.i(TAG, "seekTo");
                        try {
                            // getDeclaredMethod finds only methods declared directly on the
                            // plugin's runtime class. If the lookup or the invoke fails, the
                            // exception is printed and the call is dropped.
                            Method method = plugin.getClass().getDeclaredMethod("seekTo", Messages.MusicPosition.class);
                            method.invoke(plugin, arg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void getMusics(@NonNull Messages.Result<Messages.PlatformMusicsResponse> result) {
                        Log.i(TAG, "getMusics");
                        try {
                            // The Result is handed to the plugin, which completes it; the catch
                            // does not complete it.
                            Method method = plugin.getClass().getDeclaredMethod("getMusics", Messages.Result.class);
                            method.invoke(plugin, result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void getAndroidCPFilePath(@NonNull Messages.AndroidCPFilePath arg, @NonNull Messages.Result<Messages.AndroidCPFilePath> result) {
                        Log.i(TAG, "getAndroidCPFilePath");
                        try {
                            Method method = plugin.getClass().getDeclaredMethod("getAndroidCPFilePath", Messages.AndroidCPFilePath.class, Messages.Result.class);
                            method.invoke(plugin, arg, result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void convertIOSM4AToMP3(@NonNull Messages.AndroidCPFilePath arg, @NonNull Messages.Result<Messages.AndroidCPFilePath> result) {
                    }

                    // The play flag is set before forwarding, so it stays set even if the
                    // reflective call fails.
                    @Override
                    public void play() {
                        Log.i(TAG, "play");
                        musicPlayStart();
                        try {
                            Method method = plugin.getClass().getDeclaredMethod("play");
                            method.invoke(plugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void pause() {
                        Log.i(TAG, "pause");
                        // Clears the flag and queues a service stop whether or not the app is in
                        // the background.
                        isMusicStart = false;
                        stopMusicForegroundServer();
                        try {
                            Method method = plugin.getClass().getDeclaredMethod("pause");
                            method.invoke(plugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void release() {
                        Log.i(TAG, "release");
                        // Same bookkeeping as pause before forwarding.
                        isMusicStart = false;
                        stopMusicForegroundServer();
                        try {
                            Method method = plugin.getClass().getDeclaredMethod("release");
                            method.invoke(plugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void registerPositionListener() {
                        Log.i(TAG, "registerPositionListener");
                        try {
                            Method method = plugin.getClass().getDeclaredMethod("registerPositionListener");
                            method.invoke(plugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void registerStateChangedListener() {
                        Log.i(TAG, "registerStateChangedListener");
                        try {
                            Method method = plugin.getClass().getDeclaredMethod("registerStateChangedListener");
                            method.invoke(plugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public Messages.MusicPosition getCurrentPosition() {
                        try {
                            Method method = plugin.getClass().getDeclaredMethod("getCurrentPosition");
                            return (Messages.MusicPosition) method.invoke(plugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    public void setDataSource(@NonNull Messages.MediaDataSource source, @NonNull Messages.Result<Messages.SetDataResult> result) {
                        Log.i(TAG, "setDataSource");
                        try {
                            Method method = plugin.getClass().getDeclaredMethod("setDataSource", Messages.MediaDataSource.class, Messages.Result.class);
                            method.invoke(plugin, source, result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    // Starting playback while already in the background queues the service start
                    // at once. In the foreground only the flag is set, and onStop queues the start
                    // later.
                    private void musicPlayStart() {
                        isMusicStart = true;
                        Log.i(TAG, "musicPlayStart: inBackground -> " + inBackground);
                        if(inBackground) {
                            // 开启前台服务
                            startMusicForegroundServer();
                        }
                    }


                    @Override
                    public void setPositionInterval(int interval) {
                        Log.i(TAG, "setPositionInterval");
                        try {
                            // The lookup uses the primitive int.class, so it matches only a method
                            // whose parameter is int, not Integer.
                            Method method = plugin.getClass().getDeclaredMethod("setPositionInterval", int.class);
                            method.invoke(plugin, interval);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void registerVisualizerListener() {
                        Log.i(TAG, "registerVisualizerListener");
                        try {
                            Method method = plugin.getClass().getDeclaredMethod("registerVisualizerListener");
                            method.invoke(plugin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void setFft(@NonNull Messages.MusicFFT fft) {
                        Log.i(TAG, "setFft");
                        try {
                            Method method = plugin.getClass().getDeclaredMethod("setFft", Messages.MusicFFT.class);
                            method.invoke(plugin, fft);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while looking up the plugin or registering the API is printed and
            // logged, and hook returns normally.
            e.printStackTrace();
            Log.i(TAG, "hook failed : " + e);
        }

    }
}
