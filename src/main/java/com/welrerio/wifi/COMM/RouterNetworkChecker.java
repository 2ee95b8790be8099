/*
 * Makes sure the phone is joined to the router given by routerInfo.getS(), and asks
 * WifiConnectUtils to connect with the given password when it is not. checked records the outcome,
 * and every path ends in finish().
 */
package com.welrerio.wifi.COMM;

import com.example.blelibrary.protocol.BLERouterWifiInfo;
import com.welrerio.wifi.Common.App;

import app.user.Logger2;

import welrerio.wifi.library.net.WifiConnectUtils;

public class RouterNetworkChecker extends SetupCheckerBase2 {
    BLERouterWifiInfo routerInfo = null;
    String password = "";

    public RouterNetworkChecker(BLERouterWifiInfo routerInfo, String pwd) {
        super(routerInfo.getS());
        this.routerInfo = routerInfo;
        this.password = pwd;
    }

    public void startChecking2() {
        Logger2.debug("======================SetupNetworkToRouterChecker startChecking");
        // Already on the router, so the step succeeds with no connection attempt and no timer.
        if (checkConnectedRouter()) {
            this.checked = true;
            finish();
            return;
        }
        WifiConnectUtils connectUtils = new WifiConnectUtils(App.getInstance());
        connectUtils.setConnectionListener(new WifiConnectUtils.ConnectionListener() {
            @Override
            public void onConnectSuccess(String SSID) {
                Logger2.debug("SetupNetworkToRouterChecker onWifiConnectSuccessful: ssID=" + SSID);
                checked = true;
                finish();
            }

            @Override
            public void onConnectFailure(String SSID) {
                Logger2.debug("SetupNetworkToRouterChecker onWifiConnectFailed: ssID=" + SSID);
                checked = false;
                finish();
            }
        });
        // Both listener outcomes call finish(), and only onConnectSuccess leaves checked true.
        connectUtils.connectWithCredentials(routerInfo.getS(), password, routerInfo.getA());
        // The 25 s timer is armed only after the connect request has been issued.
        startTimer(25 * 1000);
    }
}
