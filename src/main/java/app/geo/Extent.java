/*
 * Mutable bounding box of four doubles. The constructor takes them in west, north, east, south
 * order, so positional calls must follow that order. Values are stored as given, with no ordering
 * or range checks between opposite edges.
 */
package app.geo;

public class Extent {
   private double west;
   private double north;
   private double east;
   private double south;

   public Extent(double west, double north, double east, double south) {
      this.setWest(west);
      this.setNorth(north);
      this.setEast(east);
      this.setSouth(south);
   }

   public double getNorth() {
      return this.north;
   }

   public double getSouth() {
      return this.south;
   }

   public double getEast() {
      return this.east;
   }

   public double getWest() {
      return this.west;
   }

   public void setNorth(double n) {
      this.north = n;
   }

   public void setSouth(double s) {
      this.south = s;
   }

   public void setEast(double e) {
      this.east = e;
   }

   public void setWest(double w) {
      this.west = w;
   }
}
