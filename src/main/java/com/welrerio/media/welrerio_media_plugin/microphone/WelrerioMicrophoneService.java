/*
 * Foreground Android service that records 16-bit PCM audio into an AudioRecord and hands it out in
 * fixed-size chunks to in-process clients bound through LocalBinder. Each start command reads the
 * sampling rate, source and channel from the intent, rebuilds the recorder, then posts the
 * foreground notification. Clients call getBufferSize and readAudio on the bound instance, and
 * both use the bufferSize and audioRecord fields that startRecording sets. onDestroy releases the
 * recorder and removes the notification.
 */
package com.welrerio.media.welrerio_media_plugin.microphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class WelrerioMicrophoneService extends Service {

    private final IBinder binder = new LocalBinder();
    private AudioRecord audioRecord;
    /**
     * Bytes per readAudio chunk. It stays 0 until the first start command, so readAudio before
     * that returns an empty array.
     */
    int bufferSize = 0;
    private int samplingRate = 16000;
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private int audioChannel =  AudioFormat.CHANNEL_IN_MONO ;

    private Notification buildNotification() {

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.welrerio.Record.channel")
                .setContentTitle("Recording in Progress")
                .setContentText("Your microphone is recording audio.")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setColor(Color.WHITE);

        return notificationBuilder.build();
    }


    /**
     * Registers the notification channel that buildNotification uses, only if it does not exist
     * yet, then moves the service to the foreground. From API 29 the microphone service type is
     * passed. Any exception from startForeground is printed and swallowed, so a recording that
     * already started keeps running without foreground status.
     */
    private void showForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 只有Android 8.0及以上需要创建通道
            String channelId = "com.welrerio.Record.channel";  // 定义通道ID
            String channelName = "Recording Service"; // 定义通道名称
            int importance = NotificationManager.IMPORTANCE_HIGH;  // 设置为高优先级

            // 创建通知通道
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(""); // 设置通道描述

            // 注册通道到通知管理器
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if(notificationManager != null && notificationManager.getNotificationChannel(channelId) == null)
            {
                notificationManager.createNotificationChannel(channel);
            }
        }
        try {

            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(
                        134,
                        buildNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                );
            } else {
                startForeground(134, buildNotification());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void startRecording() {
        // getMinBufferSize returns a negative error code for unsupported parameters, and the floor
        // below replaces that too. At 16000 Hz the floor is 1600 bytes, which is 800 mono 16-bit
        // samples or 50 ms.
        bufferSize = AudioRecord.getMinBufferSize(samplingRate, audioChannel, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize < samplingRate/10){
            bufferSize = samplingRate/10;
        }

        // Releases the recorder from an earlier start command before building a new one, so a
        // restart with new parameters leaves only one open recorder.
        stopRecording();
        audioRecord = new AudioRecord(
                audioSource,
                samplingRate,
                audioChannel,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
        );
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.startRecording();
        } else {
            // The failed recorder stays assigned. stopRecording checks its state before calling
            // stop and still releases it.
            Log.e("Acme Microphone", "AudioRecord initialization failed");
        }
    }

    private void stopRecording() {
        if (audioRecord != null) {
            // stop() throws on a recorder whose initialization failed
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Reads one full buffer of getBufferSize() bytes. The count returned by read is not checked,
     * so after a read error, or while a new start command replaces the recorder, the caller gets a
     * zero-filled array of the same length.
     */
    public byte[] readAudio() {
        byte[] buffer = new byte[bufferSize];
        // Reads through a local copy so the null check and the read use the same recorder even if
        // audioRecord is reassigned meanwhile.
        AudioRecord record = audioRecord;
        if (record != null) {
            record.read(buffer, 0, bufferSize);
        }
        return buffer;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returned from onBind so clients in the same process get the service instance and call
     * readAudio and getBufferSize directly.
     */
    public class LocalBinder extends Binder {
        public WelrerioMicrophoneService getService() {
            return WelrerioMicrophoneService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("Acme Microphone", "onCreate: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the recorder before dropping foreground status. stopForeground(true) also
        // removes the notification.
        stopRecording();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Acme Microphone", "onStartCommand: " + (intent != null ? intent.getExtras() : null));

        // Each start command that carries an intent overrides the recording parameters. The
        // defaults match the field initialisers.
        if (intent != null) {
            samplingRate = intent.getIntExtra("samplingRate", 16000);
            audioSource = intent.getIntExtra("audioSource", MediaRecorder.AudioSource.MIC);
            audioChannel = intent.getIntExtra("audioChannel", AudioFormat.CHANNEL_IN_MONO);
        }

        // START_STICKY lets the system recreate the service and call this with a null intent. In
        // that case the current field values are used, which in a fresh instance are the
        // initialisers.
        startRecording();
        showForegroundNotification();
        return START_STICKY;
    }
}
