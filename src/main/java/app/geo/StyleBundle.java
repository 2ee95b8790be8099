/*
 * Pairs a Style with a list of items that starts as an empty ArrayList. Its fields are
 * package-private, so code in app.geo can set them directly.
 */
package app.geo;

import java.util.ArrayList;
import java.util.List;

import org.geonames.Style;

public class StyleBundle {
   int count;
   Style style;
   List items;

   public StyleBundle() {
      this.items = new ArrayList();
   }

   public Style getStyle() {
      return this.style;
   }

   public List getItems() {
      return this.items;
   }

   public void setStyle(Style style) {
      this.style = style;
   }
}
