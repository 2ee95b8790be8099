/*
 * Plays one audio source with MediaPlayer at Flutter's request and reports position, completion
 * and waveform level back through the generated messenger API. setDataSource creates the player,
 * so it must run before play, pause, seekTo, getCurrentPosition or the listener registrations,
 * which all dereference it. Position updates come from a handler loop that re-posts message 4
 * every 500 ms. play and pause also switch the connection's music mode. When the lifecycle owner
 * stops while audio is playing, MusicService is started; onStart and onDestroy stop it again.
 */
package com.welrerio.wifi.flutter.plugin.control_pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.JsonObject;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Model.MusicDataManager;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;
import com.welrerio.wifi.Record.MusicService;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.Result;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.ZGCompletionData;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.ZGLedWifiMusicApi;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.ZGMediaDataSource;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.ZGMusicPosition;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.ZGPlatformMusicsResponse;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.ZGSetDataResult;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.ZGVisualizerValue;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.ZGWifiFlutterMusicApi;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.ArrayList;

public class FlutterAudioPlayer implements FlutterPlugin, ZGLedWifiMusicApi, DefaultLifecycleObserver {

    private static final String TAG = "FlutterAudioPlayer";

    private MediaPlayer mMediaPlayer;

    private ZGWifiFlutterMusicApi mFlutterMusicApi;

    /**
     * Only registerPositionListener sets this, and it stays true afterwards. play, seekTo and
     * completion use it to decide whether to drive the position loop.
     */
    private boolean isRegisterPosition = false;

    private Visualizer mVisualizer;

    /**
     * Stays true after registration even when pause or setDataSource releases the visualizer, so
     * the next play builds a fresh one.
     */
    private boolean isRegisterVisualizer = false;

    /**
     * Stored only after a successful prepare, so completion reports the URL of the source that
     * actually played.
     */
    private ZGMediaDataSource mDataSource;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 4 && mMediaPlayer != null) {
                mFlutterMusicApi.onMusicPositionUpdate(createPositionResponse(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration()), reply -> {
                });
                sendEmptyMessageDelayed(4, 500);
            }
        }
    };

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        mFlutterMusicApi = new ZGWifiFlutterMusicApi(binding.getBinaryMessenger());
        ZGLedWifiMusicApi.setup(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Playback in the background ends together with the owner, so the service is stopped.
        App.getInstance().stopService(new Intent(App.getInstance(), MusicService.class));
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        release();
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Returning to the foreground hands playback back to this player, so any service that was
        // started in onStop is stopped.
        App.getInstance().stopService(new Intent(App.getInstance(), MusicService.class));
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Only a player that is still playing is handed to the service, with INTENT_FLAG_KEY set
        // to INTENT_START_FLUTTER.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            Intent intent = new Intent(App.getInstance(), MusicService.class);
            intent.putExtra("INTENT_FLAG_KEY", "INTENT_START_FLUTTER");
            App.getInstance().startService(intent);
        }
    }


    @Override
    public ZGMusicPosition getCurrentPosition() {
        return createPositionResponse(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
    }

    @Override
    public void pause() {
        // The visualizer is released on pause and rebuilt by play, because isRegisterVisualizer
        // stays true.
        if (isRegisterVisualizer) {
            releaseVisualizer();
        }
        // Music mode is turned off even when the player was already paused.
        ConnectionManager.getCurrent().changeMusicMode(false);
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            if (isRegisterPosition) {
                mHandler.removeMessages(4);
            }
        }
    }

    @Override
    public void play() {
        ConnectionManager.getCurrent().changeMusicMode(true);
        if (isRegisterVisualizer) {
            // A new Visualizer is created on the player's current audio session and then enabled.
            registerVisualizerListener();
            mVisualizer.setEnabled(true);
        }
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
        if (isRegisterPosition) {
            // Restarts the position loop at once instead of waiting 500 ms.
            sendPositionImmediate();
        }
    }

    @Override
    public void registerOnCompletionListener() {
        // On completion the loop is stopped and position 0 is sent with the full duration, so
        // Flutter's progress resets before the completion event carries the finished URL.
        mMediaPlayer.setOnCompletionListener(mp -> {
            ZGCompletionData data = new ZGCompletionData();
            data.setUrl(mDataSource.getUrl());
            if (isRegisterPosition) {
                mHandler.removeMessages(4);
                mFlutterMusicApi.onMusicPositionUpdate(createPositionResponse(0L, mMediaPlayer.getDuration()), reply -> {

                });
            }
            mFlutterMusicApi.onCompletion(data, reply -> {
            });
        });
    }

    @Override
    public void registerPositionListener() {
        isRegisterPosition = true;
        // If nothing is playing yet, the loop starts at the next play or seek.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mHandler.sendEmptyMessage(4);
        }
    }

    @Override
    public synchronized void registerVisualizerListener() {
        // Any earlier visualizer is released first, so only one is ever attached.
        releaseVisualizer();
        mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
        // Index 1 of the range is the largest capture size the device allows.
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {

            // Starts at -1, so the first capture is reported only if its value is 9 or more.
            int lastValue = -1;

            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                // The level is the RMS of the whole capture. Waveform bytes are unsigned 8-bit
                // with 128 as silence, so a full-scale amplitude of 128 gives 255, which is 100
                // percent.
                double sum = 0;
                for (byte b : bytes) {
                    int amplitude = (b & 0xff) - 128;
                    sum += amplitude * amplitude;
                }
                // For example, if every byte reads 192, each amplitude is 64 and the RMS is 64.
                // That gives a value of 64 / 128 * 255 = 127 and a percent of 127 / 255 * 100 =
                // 49.
                int value = (int) (Math.sqrt(sum / bytes.length) / 128.0 * 255);
                int percent = (int) (value / 255.0f * 100);
                // lastValue changes only when a level is reported. Slow drift therefore builds up
                // until it differs by 10 or more, about 4 percent, from the last reported level.
                int step = Math.abs(value - lastValue);
                if (step < 10) {
                    // ignore small changes
                    return;
                }
                Log.i(TAG, "onWaveFormDataCapture: " + percent);
                lastValue = value;
                ZGVisualizerValue visualizerValue = createVisualizerValue(percent);
                mFlutterMusicApi.onVisualizerChange(visualizerValue, v -> {
                });
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        isRegisterVisualizer = true;
    }


    @Override
    public void release() {
        // Pending position messages are cleared first, so the loop cannot run against a released
        // player.
        mHandler.removeCallbacksAndMessages(null);
        releaseVisualizer();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        ConnectionManager.getCurrent().changeMusicMode(false);
    }

    @Override
    public void seekTo(ZGMusicPosition arg) {
        // The position is parsed from its string form. A value outside the int range throws
        // NumberFormatException.
        mMediaPlayer.seekTo(Integer.parseInt(arg.getPosition().toString()));
        if (isRegisterPosition)
            sendPositionImmediate();
    }

    @Override
    public void setDataSource(ZGMediaDataSource arg, Result<ZGSetDataResult> result) {
        // The first call creates the player. Later calls reset and reuse it, and drop the
        // visualizer so the next play rebuilds it.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        } else {
            if (isRegisterVisualizer) {
                releaseVisualizer();
            }
            mMediaPlayer.reset();
        }
        try {
            Uri uri = Uri.parse(arg.getUrl());
            // content URIs are opened as file descriptors through the ContentResolver. Any other
            // URL or path goes straight to setDataSource.
            if (uri.getScheme() != null && uri.getScheme().equals("content")) {
                ParcelFileDescriptor pfd = App.getInstance().getContentResolver().openFileDescriptor(Uri.parse(arg.getUrl()), "r");
                mMediaPlayer.setDataSource(pfd.getFileDescriptor());
            } else {
                mMediaPlayer.setDataSource(arg.getUrl());
            }
            // prepare is synchronous and blocks the calling thread until the source is ready.
            mMediaPlayer.prepare();
            mDataSource = arg;
            result.success(createSetDataResult(true));
        } catch (Exception e) {
            e.printStackTrace();
            result.success(createSetDataResult(false));
        }
    }

    @Override
    public void getMusics(Result<ZGPlatformMusicsResponse> result) {
        Context applicationContext = App.getInstance();
        ArrayList<Music> local = (ArrayList<Music>) MusicDataManager.loadLocalMusic(applicationContext);
        ArrayList<String> list = new ArrayList<>();
        for (Music m : local) {
            // Tracks whose duration is 0 are skipped. Each remaining track is sent as its own JSON
            // string.
            if (m.getTime() == 0L) {
                continue;
            }
            JsonObject json = new JsonObject();
            json.addProperty("singer", m.getSinger());
            json.addProperty("url", m.getUrl());
            json.addProperty("name", m.getName());
            json.addProperty("duration", m.getTime());
            list.add(json.toString());
        }
        ZGPlatformMusicsResponse response = new ZGPlatformMusicsResponse();
        response.setMusicsJson(list);
        result.success(response);
    }

    private synchronized void releaseVisualizer() {
        if (mVisualizer != null) {
            // The listener is detached before release so no capture callback reaches a released
            // visualizer.
            mVisualizer.setDataCaptureListener(null, Visualizer.getMaxCaptureRate() / 2, false, false);
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    private void sendPositionImmediate() {
        // Any pending message is removed first, so only one position loop is ever queued.
        mHandler.removeMessages(4);
        mHandler.sendEmptyMessage(4);
    }

    private static ZGSetDataResult createSetDataResult(boolean success) {
        ZGSetDataResult result = new ZGSetDataResult();
        result.setIsSuccess(success);
        return result;
    }

    private static ZGVisualizerValue createVisualizerValue(int value) {
        ZGVisualizerValue result = new ZGVisualizerValue();
        result.setValue((long) value);
        return result;
    }

    private static ZGMusicPosition createPositionResponse(long position, long duration) {
        ZGMusicPosition response = new ZGMusicPosition();
        response.setPosition(position);
        response.setDuration(duration);
        return response;
    }
}
