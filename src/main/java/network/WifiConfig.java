package network;

import android.content.Context;

/** The name some callers use for WifiHelper; all members are WifiHelper's. */
public class WifiConfig extends WifiHelper {
    public WifiConfig(Context context) {
        super(context);
    }
}
