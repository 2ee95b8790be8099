package app.geo;

/**
 * One place found by geo.GeoService: its name, first-level admin name, alternate names and
 * position. adminName and alternateName are null when the reply did not carry them.
 */
public class NamedItem {
   private String name;
   private String adminName;
   private String alternateName;
   private double latitude;
   private double longitude;

   public NamedItem(String name, String adminName, String alternateName, double latitude, double longitude) {
      this.name = name;
      this.adminName = adminName;
      this.alternateName = alternateName;
      this.latitude = latitude;
      this.longitude = longitude;
   }

   public String getName() {
      return this.name;
   }

   public String getAdminName() {
      return this.adminName;
   }

   public String getAlternateName() {
      return this.alternateName;
   }

   public double getLatitude() {
      return this.latitude;
   }

   public double getLongitude() {
      return this.longitude;
   }
}
