/*
 * Drives a bound microphone service from two threads: the caller's start and stop, and one reader
 * thread. start passes the config to the service as int extras and binds to it. onServiceConnected
 * stores the service and starts the reader, which polls until the service reports a buffer size,
 * then loops on readAudio and passes each buffer on. running is the shared stop flag; the reader
 * reads it without the lock, so stop can end the loop from another thread.
 */
package mic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.welrerio.media.welrerio_media_plugin.microphone.WelrerioMicrophoneService;

import java.util.Map;

/**
 * Records through WelrerioMicrophoneService (a foreground service, so recording goes on in the
 * background): start() starts and binds it with the config's samplingRate, audioChannel and
 * audioSource, then a reader thread hands every buffer to the listener until stop().
 */
public class AudioRecorder {
    /**
     * Only these keys are copied, and only when their value is a Number. For example, samplingRate
     * 16000.0 is sent as the int 16000, while a String value is left out.
     */
    private static final String[] CONFIG_KEYS = {"samplingRate", "audioChannel", "audioSource"};

    private final Context context;
    private final AudioStreamListener listener;
    private final Map config;
    /**
     * Volatile, because the binder callbacks write it on the main thread while the reader and
     * getBufferSize read it from other threads.
     */
    private volatile WelrerioMicrophoneService service;
    private volatile boolean running;
    private Thread reader;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((WelrerioMicrophoneService.LocalBinder) binder).getService();
            startReader();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public AudioRecorder(Context context, AudioStreamListener listener, Map config) {
        // Stored once so that bindService and unbindService go through the same context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
        this.config = config;
    }

    public synchronized void start() {
        // A second start while running does nothing, so the service is not bound twice.
        if (running) {
            return;
        }
        running = true;
        Intent intent = new Intent(context, WelrerioMicrophoneService.class);
        for (String key : CONFIG_KEYS) {
            Object value = config == null ? null : config.get(key);
            if (value instanceof Number) {
                intent.putExtra(key, ((Number) value).intValue());
            }
        }
        ContextCompat.startForegroundService(context, intent);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (reader != null) {
            // The service frees its AudioRecord when stopped: let the last read finish first.
            reader.interrupt();
            try {
                reader.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reader = null;
        }
        // Both steps are needed: a started service keeps running after unbind, and a bound service
        // keeps running after stopService.
        context.unbindService(connection);
        context.stopService(new Intent(context, WelrerioMicrophoneService.class));
        service = null;
    }

    public void release() {
        stop();
    }

    /** Bytes in one buffer the service reads; 0 until it is recording. */
    public int getBufferSize() {
        WelrerioMicrophoneService current = service;
        return current == null ? 0 : current.getBufferSize();
    }

    private synchronized void startReader() {
        // Guards against a connect that arrives after stop, and against a reconnect starting a
        // second reader.
        if (!running || reader != null) {
            return;
        }
        reader = new Thread(() -> {
            while (running && !Thread.currentThread().isInterrupted()) {
                WelrerioMicrophoneService current = service;
                if (current == null || current.getBufferSize() <= 0) {
                    // The service records from onStartCommand, which may come after the bind.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                byte[] data = current.readAudio();
                // A buffer whose read finished while stop was running is dropped instead of being
                // delivered after stop.
                if (running) {
                    listener.sendAudioStream(data);
                }
            }
        }, "AudioRecorder");
        reader.start();
    }
}
