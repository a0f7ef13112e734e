/*
 * Progress task for the setup screen: start() asks the server profile whether another device is
 * registered and, if so, posts OtherDeviceRegistrationRunnable to the UI thread; otherwise it
 * connects through LorvivelSetupActivity.connectLorvivel.
 */
package com.garrotix.activities;

import api.ApiClient;
import app.ui2.PlaybackListener;

public final class ConnectCallback implements PlaybackListener {
	public final LorvivelSetupActivity activity;

	public ConnectCallback(final LorvivelSetupActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void start() {

		try {
			if (new ApiClient(this.activity).checkProfile().hasOtherDeviceRegistration()) {
				this.activity.runOnUiThread(new OtherDeviceRegistrationRunnable(this));
				return;
			}
		} catch (Exception e) {
			ApiClient.handleError(e, this.activity);
			return;
		}

		LorvivelSetupActivity.connectLorvivel(this.activity);
	}

	@Override
	public final void end() {

	}
}
