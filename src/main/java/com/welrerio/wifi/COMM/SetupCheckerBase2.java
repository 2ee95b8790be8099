/*
 * Checks whether the phone's Wi-Fi is connected to an expected SSID, compared case-insensitively.
 * startChecking sets the checking flag and tests once right away, calling finish on a match and
 * otherwise calling startTimer(10000). After that, each check() call repeats the test and finishes
 * on a match.
 */
package com.welrerio.wifi.COMM;

import com.welrerio.wifi.Common.App;

import app.user.Logger2;

import network.WifiHelper;

public abstract class SetupCheckerBase2 extends SetupCheckerBase {
    String expectedSsid;

    Boolean checking = false;
    Boolean checked = false;

    protected SetupCheckerBase2(String ssidIn) {
        expectedSsid = ssidIn;
    }

    /**
     * Does nothing until startChecking has set checking, and sets checked before finish() on a
     * match.
     */
    @Override
    protected synchronized void check() {
        if (checking) {
            if (checkConnectedRouter()) {
                checked = true;
                finish();
            }
        }
    }

    /**
     * A missing Wi-Fi connection or a null or empty SSID counts as no match, and both outcomes are
     * logged.
     */
    protected boolean checkConnectedRouter() {
        WifiHelper m = new WifiHelper(App.getInstance());
        if (m.isWifiConnected()) {
            String ssid = m.getSsid();
            if (ssid != null && !ssid.isEmpty()) {
                if (ssid.equalsIgnoreCase(expectedSsid)) {
                    Logger2.log("SetupCheckerBase checkConnectTouter :true");
                    return true;
                }
            }
        }
        Logger2.log("SetupCheckerBase checkConnectTouter :false");
        return false;
    }

    public void startChecking() {
        checking = true;
        Logger2.log("======================SetupCheckerBase startChecking");
        if (checkConnectedRouter()) {
            checked = true;
            finish();
            return;
        }
        startTimer(10000);
    }
}
