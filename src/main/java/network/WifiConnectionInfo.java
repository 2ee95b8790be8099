package network;

import android.content.Context;

/** The name some callers use for WifiHelper; all members are WifiHelper's. */
public class WifiConnectionInfo extends WifiHelper {
    public WifiConnectionInfo(Context context) {
        super(context);
    }
}
