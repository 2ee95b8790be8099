/*
 * setMusic loads and prepares a track synchronously, start begins playback plus a Visualizer, and
 * a 500 ms tick on the main looper reports progress while the state is 1. Each waveform capture is
 * reduced by levelOf to a 0..1 level and passed to onLevel, which picks a colour and sends it to
 * the activity as a scene or a schedule. All state changes except release go through setState,
 * which notifies the listener and cancels the tick when leaving state 1; stopOutput tears down the
 * tick and visualizer before every load, pause and release. The MediaPlayer is created lazily and
 * reused across tracks until release.
 */
package com.welrerio.wifi.Record;

import android.content.ContentResolver;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.welrerio.wifi.ActivityTabBase;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;
import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;
import com.welrerio.wifi.ViewModel.MusicViewModel;

import app.util.ColorUtils;

import java.util.List;
import java.util.Random;

/**
 * Plays one local track for the music screen and drives the lights from its sound: a Visualizer
 * on the player's audio session gives a level per capture, which scales the colour the screen
 * picked (viewModel.colorValue) and goes to the tab activity's devices.
 * States: 1 playing, 2 paused, 3 error, 4 stopped, 5 track finished.
 */
public class MusicPlayer {

    public interface PlayerListener {
        void onProgress(int progress, int max);

        void onStateChanged(int state);
    }

    private final ActivityTabBase activity;
    private final MusicViewModel viewModel;
    /** Devices that take a music mode get the mode's colour rules, as on the mic screen. */
    private final boolean musicMode;
    /**
     * Runs the progress tick on the main thread; setState and stopOutput remove its callbacks,
     * otherwise the tick would keep posting after playback ends.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    private MediaPlayer mediaPlayer;
    private Visualizer visualizer;
    private PlayerListener listener;
    /**
     * Guards every MediaPlayer call that needs a loaded source; cleared on reset, error and
     * release.
     */
    private boolean prepared = false;
    private boolean outputEnabled = true;
    /**
     * Starts at 4 (stopped), the same state release returns to.
     */
    private int state = 4;
    /**
     * Stays 0 until setMusicMode is called.
     */
    private int mode = 0;
    /**
     * Empty until setColors is called; onLevel then falls back to white when no colour is picked,
     * and the non-zero modes send nothing.
     */
    private int[] colors = new int[0];

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && prepared && listener != null) {
                listener.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            }
            // Reschedules itself only while playing; a pause or any other state ends the chain.
            if (state == 1) {
                handler.postDelayed(this, 500);
            }
        }
    };

    public MusicPlayer(ActivityTabBase activity, MusicViewModel viewModel, boolean musicMode) {
        this.activity = activity;
        this.viewModel = viewModel;
        this.musicMode = musicMode;
    }

    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    /**
     * Stops what is playing and loads the track (null just stops). Playback starts with start().
     */
    public void setMusic(Music music) {
        // The visualizer and tick are torn down before the player is reset for the new track.
        stopOutput();
        // Listeners are attached once, when the player is first built; later tracks reuse them.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(mp -> setState(5));
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                prepared = false;
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and state stays 3 rather than 5.
                setState(3);
                return true;
            });
        }
        // reset returns the player to idle so setDataSource can be called again for the new track.
        mediaPlayer.reset();
        prepared = false;
        if (music == null) {
            setState(4);
            return;
        }
        try {
            String url = music.getUrl();
            if (url != null && url.startsWith(ContentResolver.SCHEME_CONTENT + ":")) {
                mediaPlayer.setDataSource(activity, Uri.parse(url));
            } else {
                mediaPlayer.setDataSource(url);
            }
            // prepare blocks the calling thread until the source is ready, so a large or slow
            // source stalls the caller.
            mediaPlayer.prepare();
            prepared = true;
            // Loaded but not playing counts as stopped (4); the listener then gets progress 0 over
            // the track's duration.
            setState(4);
            if (listener != null) {
                listener.onProgress(0, mediaPlayer.getDuration());
            }
        } catch (Exception e) {
            // Any failure in setting the source or preparing leaves prepared false, so later start
            // calls are ignored.
            setState(3);
        }
    }

    public void start() {
        // Without a prepared track start does nothing and the state is unchanged.
        if (mediaPlayer == null || !prepared) {
            return;
        }
        mediaPlayer.start();
        startVisualizer();
        setState(1);
        // Removing first keeps a single tick chain when start is called while already playing.
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    public void pause() {
        // Only a playing player pauses; in any other state the call is ignored.
        if (mediaPlayer != null && state == 1) {
            mediaPlayer.pause();
            // Pausing frees the visualizer; start builds a new one when playback resumes.
            stopOutput();
            setState(2);
        }
    }

    public void seekTo(int position) {
        if (mediaPlayer != null && prepared) {
            // Seeking changes neither the state nor the progress report; the next tick shows the
            // new position, and while paused none comes.
            mediaPlayer.seekTo(position);
        }
    }

    public void release() {
        stopOutput();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        // The state is set directly, so the listener is not told about the stop that release
        // causes.
        state = 4;
    }

    /** While false, nothing is sent to the devices (the screen mutes output while a mode is applied). */
    public void setOutputEnabled(boolean enabled) {
        this.outputEnabled = enabled;
    }

    public void setMusicMode(Integer mode) {
        // The Integer is unboxed, so a null mode throws NullPointerException.
        this.mode = mode;
    }

    public void setColors(List<MusicColor> list) {
        // A fresh array is built and swapped in at the end, so onLevel sees either the old list or
        // the whole new one; three MusicColors give three RGB ints in list order.
        int[] cols = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            cols[i] = list.get(i).getRGB();
        }
        this.colors = cols;
    }

    private void setState(int newState) {
        // Any state but playing ends the progress tick.
        if (newState != 1) {
            handler.removeCallbacks(progressTick);
        }
        state = newState;
        if (listener != null) {
            listener.onStateChanged(newState);
        }
    }

    private void stopOutput() {
        handler.removeCallbacks(progressTick);
        if (visualizer != null) {
            // Disabled, then released; clearing the field lets startVisualizer build a new one on
            // the next start.
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
    }

    private void startVisualizer() {
        // At most one visualizer exists; a start while one is attached keeps it.
        if (visualizer != null) {
            return;
        }
        try {
            visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
            // Index 0 of the range is the smallest capture size, so each waveform holds the fewest
            // samples.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
            // Registered for waveform data only (the FFT flag is false) at half the maximum
            // capture rate; each waveform capture feeds onLevel.
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                    onLevel(levelOf(waveform));
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            // No visualizer on this device (or no record permission): the track plays without
            // driving the lights.
            visualizer = null;
        }
    }

    /** RMS of the unsigned 8-bit waveform around its 128 midpoint, as 0..1. */
    private static float levelOf(byte[] waveform) {
        if (waveform == null || waveform.length == 0) {
            return 0f;
        }
        double sum = 0;
        for (byte b : waveform) {
            // b & 0xFF turns the signed byte into 0..255, and subtracting 128 centres silence at
            // 0: 0x80 gives 0, 0xFF gives 127, 0x00 gives -128.
            int s = (b & 0xFF) - 128;
            sum += s * s;
        }
        // E.g. a waveform alternating 0x00 and 0xFF gives -128 and 127, mean square 16256.5, RMS
        // about 127.5, level about 0.996; min caps the result at 1.
        return (float) Math.min(1.0, Math.sqrt(sum / waveform.length) / 128.0);
    }

    /**
     * Same rules as the mic screen: with a music mode, mode 0 sends the picked colour scaled by
     * the level on every capture, modes 1 and 2 a random list colour scaled by the level and mode
     * 3 an unscaled one, each only from level 0.5; without, the scaled colour is sent as a scene.
     */
    private void onLevel(float level) {
        // Muted output, any state but playing, or no activity drops the capture.
        if (!outputEnabled || state != 1 || activity == null) {
            return;
        }
        Integer picked = viewModel.colorValue.getValue();
        // The colour picked in the view model wins, then the first list colour, then white.
        int color = picked != null ? picked : (colors.length > 0 ? colors[0] : Color.WHITE);
        if (!musicMode) {
            int c = ColorUtils.scaleColor(color, level);
            // Color.rgb forces alpha to 255, so setScene always gets an opaque colour whatever
            // scaleColor returns.
            activity.setScene(Color.rgb(Color.red(c), Color.green(c), Color.blue(c)));
            return;
        }
        // Mode 0 sends on every capture at any level; the other modes send nothing below 0.5 or
        // with an empty list.
        if (mode == 0) {
            activity.sendSchedule(ColorUtils.scaleColor(color, level), 20);
        } else if (level >= 0.5f && colors.length > 0) {
            int randomColor = colors[random.nextInt(colors.length)];
            // Only mode 3 sends the list colour as is; modes 1, 2 and any other non-zero mode
            // scale it, and 20 is passed with every send.
            activity.sendSchedule(mode == 3 ? randomColor : ColorUtils.scaleColor(randomColor, level), 20);
        }
    }
}
