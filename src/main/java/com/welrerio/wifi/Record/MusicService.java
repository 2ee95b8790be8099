/*
 * Runs in the foreground with a notification whose tap target depends on the INTENT_FLAG_KEY extra
 * of the first start command that carries it. The flag is stored in intentFlag, and
 * createTargetIntent maps it to an activity Intent that becomes the notification's content intent.
 * showNotification then calls startForeground with id 123. Later start commands neither change the
 * flag nor rebuild the notification, and binding is refused.
 */
package com.welrerio.wifi.Record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.welrerio.wifi.ActivityTabBase;
import com.welrerio.wifi.ActivityTabForBulb;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.DrawableRes;
import com.welrerio.wifi.StringIds;
import com.welrerio.wifi.flutter.ZGFlutterActivity;

public class MusicService extends Service {

    /**
     * The flag stays null, and no notification is shown, while start intents lack the extra; a
     * later intent that has the extra can still set it.
     */
    private String intentFlag;//传入的开启服务时的标识值

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("un support bind");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intentFlag==null && intent!=null){
            intentFlag=intent.getStringExtra("INTENT_FLAG_KEY");;
            if(intentFlag!=null){
                showNotification();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void showNotification(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // IMPORTANCE_LOW keeps the notification silent, and the existence check leaves an
            // already registered channel untouched.
            if (notificationManager.getNotificationChannel("com.welrerio.wifi.music.channel") == null) {
                notificationManager.createNotificationChannel(
                        new NotificationChannel("com.welrerio.wifi.music.channel",
                                getString(StringIds.musicChannelName), NotificationManager.IMPORTANCE_LOW));
            }
        }

        Intent intent = createTargetIntent();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.welrerio.wifi.music.channel")
                .setContentText(getString(StringIds.notificationText))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), DrawableRes.notificationIcon))
                .setSmallIcon(DrawableRes.notificationIcon)
                .setContentTitle(getString(StringIds.musicTextHead)+getString(StringIds.musicTextTail));

        // An unknown flag yields no intent, so the notification is still posted but does nothing
        // when tapped.
        if(intent != null){
            // FLAG_CANCEL_CURRENT discards a matching earlier PendingIntent instead of reusing it.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        Notification notification = builder.build();
        startForeground(123, notification);
    }

    private Intent createTargetIntent() {
        // This check is required because switching on a null String throws NullPointerException.
        if(intentFlag==null)return null;

        Intent intent  = null;
        switch (intentFlag){
            case "INTENT_START_APP_CONTROL":
                intent = new Intent(getApplicationContext(), ActivityTabBase.class);
                // statusCode 1 selects ActivityTabForBulb and 2 selects ActivityTabForRGB; any
                // other value keeps ActivityTabBase, the same choice RecordService's notification
                // makes.
                if (App.getInstance().statusCode == 1) {
                    intent = new Intent(getApplicationContext(), ActivityTabForBulb.class);
                } else if (App.getInstance().statusCode == 2) {
                    intent = new Intent(getApplicationContext(), ActivityTabForRGB.class);
                }
                break;

            case "INTENT_START_FLUTTER":
                intent = new Intent(getApplicationContext(), ZGFlutterActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;

            default:
                return null;
        }

        return intent;
    }

    @Override
    public void onDestroy() {
        // Removes the notification along with the foreground status.
        stopForeground(true);
        super.onDestroy();
    }
}
