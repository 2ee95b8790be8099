/*
 * Keeps the app in the foreground for microphone use, with a notification whose tap brings
 * ZGFlutterActivity forward; on API 29 and up the service is typed as microphone use. onCreate and
 * every onStartCommand rebuild the notification and call startForeground with id 134, so a
 * repeated start replaces the same notification. The notification channel id is the one
 * RecordService also uses. onDestroy removes the notification.
 */
package com.welrerio.wifi.Record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.DrawableRes;
import com.welrerio.wifi.StringIds;
import com.welrerio.wifi.flutter.ZGFlutterActivity;

public class FlutterMicService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service can only be driven through start commands.
        throw new UnsupportedOperationException("UnSupport Binding");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    private void showForegroundNotification() {
        Log.i("mic", "startForegroundMic: 收到通知开启前台服务");

        // 4 is NotificationManager.IMPORTANCE_HIGH.
        int importance = 4;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                    "com.welrerio.wifi.Record.channel", App.getStringRes(StringIds.recordChannelName), importance);
            channel.setDescription("");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // The channel is created only when absent, so a channel already registered by this
            // service or by RecordService is left as it is.
            if (notificationManager != null && notificationManager
                    .getNotificationChannel("com.welrerio.wifi.Record.channel") == null) {
                notificationManager.createNotificationChannel(channel);
            }
        }


        Intent flutterIntent = new Intent(getApplicationContext(), ZGFlutterActivity.class);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a copy.
        flutterIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(getApplicationContext(), "com.welrerio.wifi.Record.channel");
        } else {
            builder = new Notification.Builder(this.getApplicationContext());
        }

        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and up.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, flutterIntent, PendingIntent.FLAG_IMMUTABLE))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), DrawableRes.notificationIcon))
                .setContentTitle(App.getStringRes(StringIds.notificationTitle))
                .setSmallIcon(DrawableRes.notificationIcon)
                .setContentText(App.getStringRes(StringIds.notificationText))
                .setWhen(System.currentTimeMillis());

        Notification build = builder.build();
        // This is set on the built Notification, replacing the defaults that build() produced.
        build.defaults = Notification.DEFAULT_SOUND;

        // A failed startForeground is only printed, and the service stays started but not in the
        // foreground.
        try {
            // 在Android10将服务设为FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(134, build, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(134, build);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        Log.i("mic", "onDestroy: 停止服务");
        super.onDestroy();
    }
}
