/*
 * Adds nothing to WifiHelper; only the constructor is passed through.
 */
package network;

import android.content.Context;

/** The name some callers use for WifiHelper; all members are WifiHelper's. */
public class WifiStatus extends WifiHelper {
    public WifiStatus(Context context) {
        super(context);
    }
}
