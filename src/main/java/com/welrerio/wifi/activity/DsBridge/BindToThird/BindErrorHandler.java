/*
 * Reports a failed unbind request back to BindToAlexaActivity. It closes the loading dialog and
 * shows the unbind-failure text with {skillname} filled in. This is the same message as the false
 * branch of onUnbindResult.
 */
package com.welrerio.wifi.activity.DsBridge.BindToThird;

import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.ResourceIds4;

import remote.ErrorConsumer;

/**
 * Holds the activity and skill name given at construction, so the error path can use them without
 * reaching back into the activity's fields.
 */
class BindErrorHandler extends ErrorConsumer
{
	final BindToAlexaActivity activity;
	final String skillName;

	BindErrorHandler(BindToAlexaActivity activity, String skillName) {
		this.activity = activity;
		this.skillName = skillName;
	}

	@Override
	public void onError(RequestErrorException e) {
		activity.dismissLoadingDialog();
		activity.showSimpleDialog("", activity.getString(ResourceIds4.alexa_unbind_failed).replace("{skillname}", skillName));
	}
}
