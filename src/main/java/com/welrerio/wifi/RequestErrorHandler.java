/*
 * Shared error consumer for MainListFragment's remote requests: closes the fragment's loading
 * dialog and shows the request error through its ActivityMain host.
 */
package com.welrerio.wifi;

import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;

import remote.ErrorConsumer;

class RequestErrorHandler extends ErrorConsumer {
    final MainListFragment fragment;

    RequestErrorHandler(MainListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRequestError(RequestErrorException e) {
        MainListFragment.getMainActivity(fragment).dismissLoadingDialog();
        MainListFragment.getMainActivity(fragment).showRequestError(e);
    }
}
