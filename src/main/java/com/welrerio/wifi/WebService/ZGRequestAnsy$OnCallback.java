/*
 * Callback interface that receives a BitmapUtils object as a network response.
 */
package com.welrerio.wifi.WebService;

import utils.BitmapUtils;

public interface ZGRequestAnsy$OnCallback {
    void onNetworkResponse(BitmapUtils response);
}
