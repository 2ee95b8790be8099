/*
 * Merges one scanned entry into a list kept unique by SSID, using a linear scan.
 */
package wifiinfo;

import com.welrerio.wifi.Model.WifiInfo;

import java.util.List;

/**
 * Collects scanned networks into a list with one entry per SSID: a network seen again on another
 * access point or band replaces the kept entry only when its signal is stronger.
 */
public class WifiInfoCollector {
    public void add(WifiInfo info, List<WifiInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            WifiInfo kept = list.get(i);
            if (kept.getSsid().equals(info.getSsid())) {
                // A tie keeps the earlier entry: with -70 kept, -50 replaces it, but another -70
                // does not.
                if (info.getRssi() > kept.getRssi()) {
                    list.set(i, info);
                }
                return;
            }
        }
        list.add(info);
    }
}
