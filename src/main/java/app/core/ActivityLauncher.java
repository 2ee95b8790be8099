/*
 * Builds and starts the screen for a product ID: createLaunchIntent picks an activity class and
 * wraps it in an Intent, and launchActivity logs the ID and starts that Intent from the given
 * context.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welrerio.wifi.ActivityMain;
import com.welrerio.wifi.flutter.WelrerioBleFlutterActivity;

import java.util.Objects;

public abstract class ActivityLauncher {

        /**
         * The "lallumer" ID is resolved by class name through Class.forName, and the next branch
         * picks WelrerioBleFlutterActivity. ActivityMain stays the class when the reflective
         * lookup throws, because the exception is printed and not rethrown.
         */
        public static Intent createLaunchIntent(Context context, String productId) {
            Class<?> activityClass = ActivityMain.class;
            try {
                if (Objects.equals(productId, "lallumer")) {
                    activityClass = Class.forName("com.welrerio.wifi.LallumerActivityMain");
                }else if (Objects.equals("blev2", "blev2") || Objects.equals(productId, "zenggeblev2") || Objects.equals(productId, "tsrarey")){
                    // Reading a static field loads and initializes the activity class
                    int initState = WelrerioBleFlutterActivity.initState;
                    activityClass = WelrerioBleFlutterActivity.class;
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
            return new Intent(context, activityClass);
        }

        /**
         * Shortcut that launches with the fixed "zenggeblev2" product ID.
         */
        public static void launchBleActivity(Context context) {
            launchActivity(context,"zenggeblev2");
        }

        /**
         * Every launch goes through createLaunchIntent, so the mapping from product to activity is
         * kept in one place.
         */
        public static void launchActivity(Context context, String productId) {
            Log.i("ActivityLauncher", "startActivity: "+productId);
            Intent intent = createLaunchIntent(context, productId);
            context.startActivity(intent);
        }

}
