/*
 * Immutable snapshot of one location reading: coordinates, satellite count, a time value and an
 * integer accuracy. All are fixed at construction and exposed through final getters. The
 * constructor takes them in the order latitude, longitude, satelliteCount, time, accuracy.
 */
package app.location;

public final class LocationFix {
   private final double latitude;
   private final double longitude;
   private final int satelliteCount;
   private final long time;
   private final int accuracy;

   public LocationFix(double latitude, double longitude, int satelliteCount, long time, int accuracy) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.satelliteCount = satelliteCount;
      this.time = time;
      this.accuracy = accuracy;
   }

   public final int getSatelliteCount() {
      return this.satelliteCount;
   }

   public final double getLongitude() {
      return this.longitude;
   }

   public final long getTime() {
      return this.time;
   }

   public final int getAccuracy() {
      return this.accuracy;
   }

   public final double getLatitude() {
      return this.latitude;
   }
}
