/*
 * Detects that the phone has left a given Wi-Fi network. Each one-second check sets changed and
 * finishes when Wi-Fi is off, the SSID is null, or it differs from expectedSsid ignoring case. If
 * the expected network stays connected for 20 s, the timer finishes with changed still false.
 */
package com.welrerio.wifi.COMM;

import com.welrerio.wifi.Common.App;

import app.user.Logger2;

import network.WifiHelper;

public class SetupNetworkChangeChecker extends SetupCheckerBase {

    Boolean changed = false;
    String expectedSsid;

    public SetupNetworkChangeChecker(String expectedSsid) {
        this.expectedSsid = expectedSsid;
    }


    @Override
    protected synchronized void check() {
        WifiHelper ni = new WifiHelper(App.getInstance());
        String ssid = ni.getSsid();

        if (!ni.isWifiConnected() || ssid == null || !ssid.equalsIgnoreCase(this.expectedSsid)) {
            this.changed = true;
            this.finish();
        }
    }

    public void startNetworkChecking() {
        Logger2.debug("======================SetupNetworkChangeChecker startChecking");
        this.changed = false;
        startTimer(20 * 1000);
    }
}
