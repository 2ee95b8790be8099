/*
 * Picks platform helpers from the device SDK level, which the nested SdkVersion holder reads once
 * by reflection. createRandom and createStrategy both go through isSdkAtLeast, which treats an
 * unknown SDK as new enough, so cases that are off-device or unreadable get the newer choices.
 */
package app.compat;

import app.platform.PlatformBase;
import app.strategy.DeviceStrategy;
import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

public class CompatProvider extends PlatformBase {
   private final boolean isSdkAtLeast(int minSdk) {
      Integer sdk = CompatProvider.SdkVersion.sdkVersion;
      // Null passes every minimum; otherwise the check is inclusive, so SDK 26 meets a minimum of
      // 26.
      return sdk == null || sdk.intValue() >= minSdk;
   }

   @Override
   public Random createRandom() {
      // For example, SDK 33 falls back to super.createRandom(), while SDK 34 or an unknown SDK
      // gets PlatformThreadLocalRandom.
      return this.isSdkAtLeast(34)?new PlatformThreadLocalRandom():super.createRandom();
   }

   @Override
   public DeviceStrategy createStrategy() {
      // SDK 25 gets LegacyStrategy; SDK 26, any higher SDK, or an unknown one gets ModernStrategy.
      return this.isSdkAtLeast(26)?new ModernStrategy():new LegacyStrategy();
   }

   // Reads Build.VERSION.SDK_INT reflectively; null when unavailable or not positive
   private static final class SdkVersion {
      public static final CompatProvider.SdkVersion instance = new CompatProvider.SdkVersion();
      public static final Integer sdkVersion;

      static {
         Integer result;
         Integer sdk;
         try {
            // Reflection avoids a compile-time dependency on android.os.Build; any failure,
            // including a missing class, is caught below and yields null.
            Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get((Object)null);
            if(value instanceof Integer) {
               sdk = (Integer)value;
            } else {
               sdk = null;
            }
         } catch (Throwable e) {
            sdk = null;
         }

         // Zero or negative readings are discarded as well, so isSdkAtLeast sees them as unknown.
         if(sdk != null && sdk.intValue() > 0) {
            result = sdk;
         } else {
            result = null;
         }

         sdkVersion = result;
      }
   }
}
