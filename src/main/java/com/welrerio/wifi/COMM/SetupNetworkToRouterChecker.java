/*
 * Gets the phone onto a chosen router network and reports the outcome through checked and finish,
 * both inherited from SetupCheckerBase2, which is given the SSID. startRouterChecking ends at once
 * with checked true when checkConnectedRouter reports success. Otherwise it asks WifiConnectUtils
 * to join using the scan result and password; the success callback sets checked true and the
 * failure callback sets it false, and each then finishes.
 */
package com.welrerio.wifi.COMM;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Model.WifiInfo;

import app.user.Logger2;

import welrerio.wifi.library.net.WifiConnectUtils;

public class SetupNetworkToRouterChecker extends SetupCheckerBase2 {

    WifiInfo wifiInfo;
    String password;

    public SetupNetworkToRouterChecker(WifiInfo wifiInfo, String password) {
        super(wifiInfo.getSsid());
        this.wifiInfo = wifiInfo;
        this.password = password;
    }


    public void startRouterChecking() {
        Logger2.debug("======================SetupNetworkToRouterChecker startChecking");
        if(this.checkConnectedRouter()){
            this.checked=true;
            this.finish();
            return;
        }
        WifiConnectUtils utils = new WifiConnectUtils(App.getInstance());
        utils.setConnectionListener(new WifiConnectUtils.ConnectionListener() {

            @Override
            public void onConnectSuccess(String message) {
                Logger2.debug("SetupNetworkToRouterChecker onWifiConnectSuccessful: ssID="
                        + message);
                checked=true;
                finish();
            }


            @Override
            public void onConnectFailure(String message) {
                Logger2.debug("SetupNetworkToRouterChecker onWifiConnectFailed: ssID="
                        + message);
                checked=false;
                finish();
            }

        });
        utils.connect(wifiInfo.getScanResult(), password);
        // The 25 s timer starts only after the connect request has been issued.
        startTimer(25 * 1000);
    }
}
