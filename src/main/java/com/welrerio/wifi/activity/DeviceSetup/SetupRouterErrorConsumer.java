/*
 * Handles a failed rename request from ActivitySetupRouterOK: it closes the owner's loading
 * dialog, shows a rename-failed notice, and then calls the owner's ss() to go back to the Wi-Fi
 * change screen.
 */
package com.welrerio.wifi.activity.DeviceSetup;

import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;

import remote.ErrorConsumer;

class SetupRouterErrorConsumer extends ErrorConsumer {

    final ActivitySetupRouterOK owner;

    SetupRouterErrorConsumer(ActivitySetupRouterOK ac) {
        this.owner=ac;
    }

    /**
     * The flag from the notice is not checked, so closing it always leaves the setup screen.
     */
    private void onDialogConfirmed( boolean z) {
        this.owner.ss();
    }

    @Override
    public void onRequestError(RequestErrorException requestErrorException) {
        this.owner.dismissLoadingDialog();
        owner.showNotice("", owner.getString(ResourceIds4.renameFailed), z -> onDialogConfirmed(z));
    }
}
