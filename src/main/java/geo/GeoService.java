/*
 * Thin static wrapper over the GeoNames client. Username and style are global settings of
 * WebService, so they affect every later call from anywhere. toItems maps results to NamedItem and
 * tolerates fields the chosen style does not carry. Client failures pass to the caller as
 * exceptions.
 */
package geo;

import org.geonames.InsufficientStyleException;
import org.geonames.Style;
import org.geonames.Toponym;
import org.geonames.ToponymSearchCriteria;
import org.geonames.ToponymSearchResult;
import org.geonames.WebService;

import java.util.ArrayList;
import java.util.List;

import app.geo.NamedItem;
import app.geo.StyleBundle;

/**
 * The GeoNames web service, through its client org.geonames.WebService. Places come back as
 * NamedItem. The server is the client's own; WebService.setGeoNamesServer points it elsewhere.
 */
public class GeoService {

    public static void setUsername(String username) {
        WebService.setUserName(username);
    }

    /**
     * The style asked of every later request; admin and alternate names need LONG or FULL.
     */
    public static void setStyle(Style style) {
        WebService.setDefaultStyle(style);
    }

    public static StyleBundle search(ToponymSearchCriteria criteria) throws Exception {
        ToponymSearchResult result = WebService.search(criteria);
        StyleBundle bundle = new StyleBundle();
        // The reply's style is kept with the items, so callers can tell whether admin and
        // alternate names could be present.
        bundle.setStyle(result.getStyle());
        bundle.getItems().addAll(toItems(result.getToponyms()));
        return bundle;
    }

    /**
     * Places within radius km of the position, at most maxRows.
     */
    public static List findNearby(double latitude, double longitude, double radius, int maxRows) throws Exception {
        // Returns a raw List whose elements are NamedItem.
        return toItems(WebService.findNearbyPlaceName(latitude, longitude, radius, maxRows));
    }

    private static List<NamedItem> toItems(List<Toponym> toponyms) {
        List<NamedItem> items = new ArrayList<>();
        for (Toponym toponym : toponyms) {
            String adminName = null;
            String alternateName = null;
            // Both fields share one try, so if the admin name is refused, the alternate name is
            // not read either.
            try {
                adminName = toponym.getAdminName1();
                alternateName = toponym.getAlternateNames();
            } catch (InsufficientStyleException e) {
                // Asked for in a style too short to carry them: both stay null.
            }
            items.add(new NamedItem(toponym.getName(), adminName, alternateName, toponym.getLatitude(), toponym.getLongitude()));
        }
        return items;
    }
}
