/*
 * Holds the data describing one named geographic feature: names and alternates, country and four
 * administrative levels, feature class and code, style, population, rank, bounds and scale.
 * Getters return the stored fields as they are, and setters exist for the feature class, feature
 * code, population and name. Until set, reference fields stay null, the int fields stay 0 and
 * scale stays 1.0.
 */
package app.geo;

import java.util.Set;

import org.geonames.FeatureClass;
import org.geonames.Style;

public class Place {
   private String name;
   private String asciiName;
   private Set alternateNames;
   private String countryCode;
   private String countryName;
   private String admin1Name;
   private String admin2Name;
   private String admin3Name;
   private String admin4Name;
   private String featureCode;
   private Style style;
   private FeatureClass featureClass;
   private String[] aliases;
   private String timezone;
   private String postalCode;
   private String cityName;
   private String displayName;
   private int population;
   private int rank;
   /**
    * Bounding box of the feature; getBounds returns this same Extent, whose setters change it in
    * place.
    */
   private Extent bounds;
   private double scale = 1.0D;

   public String getTimezone() {
      return this.timezone;
   }

   public String getPostalCode() {
      return this.postalCode;
   }

   public String getCityName() {
      return this.cityName;
   }

   public String getDisplayName() {
      return this.displayName;
   }

   public Extent getBounds() {
      return this.bounds;
   }

   public String getCountryName() {
      return this.countryName;
   }

   public String getCountryCode() {
      return this.countryCode;
   }

   public String getAsciiName() {
      return this.asciiName;
   }

   /**
    * Returns the stored Set itself, so changes made by the caller show up in this Place.
    */
   public Set getAlternateNames() {
      return this.alternateNames;
   }

   public FeatureClass getFeatureClass() {
      return this.featureClass;
   }

   /**
    * Returns the stored array itself; writing to its elements alters this Place's aliases.
    */
   public String[] getAliases() {
      return this.aliases;
   }

   public double getScale() {
      return this.scale;
   }

   public String getFeatureCode() {
      return this.featureCode;
   }

   public int getPopulation() {
      return this.population;
   }

   public String getAdmin1Name() {
      return this.admin1Name;
   }

   public String getAdmin2Name() {
      return this.admin2Name;
   }

   public String getAdmin3Name() {
      return this.admin3Name;
   }

   public String getName() {
      return this.name;
   }

   public int getRank() {
      return this.rank;
   }

   public Style getStyle() {
      return this.style;
   }

   public String getAdmin4Name() {
      return this.admin4Name;
   }

   public void setFeatureClass(FeatureClass featureClass) {
      this.featureClass = featureClass;
   }

   public void setFeatureCode(String featureCode) {
      this.featureCode = featureCode;
   }

   public void setPopulation(int population) {
      this.population = population;
   }

   public void setName(String name) {
      this.name = name;
   }
}
