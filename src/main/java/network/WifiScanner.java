package network;

import android.content.Context;

/** The name some callers use for WifiHelper; all members are WifiHelper's. */
public class WifiScanner extends WifiHelper {
    public WifiScanner(Context context) {
        super(context);
    }
}
