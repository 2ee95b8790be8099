/*
 * Mutable holder for a place name plus latitude and longitude, filled in through its three setters
 * with values stored unchanged.
 */
package app.geo;

public class PlaceDraft {
   private String name;
   private double latitude;
   private double longitude;

   public void setLongitude(double longitude) {
      this.longitude = longitude;
   }

   public void setLatitude(double latitude) {
      this.latitude = latitude;
   }

   public void setName(String name) {
      this.name = name;
   }
}
