package com.garrotix.activities;

import com.lorvivel.wtf.gh0;
import com.lorvivel.wtf.xm0;

/**
 * Runs the connect flow for the setup screen once a check for another device's registration has
 * passed.
 */
public final class ConnectCallback implements xm0.t {
	public final LorvivelSetupActivity activity;

	public ConnectCallback(final LorvivelSetupActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void start() {

		try {
			// A registration on another device stops the connect; a failed check reports the error
			// and also stops it.
			if (new gh0(this.activity).p().hasOtherDeviceRegistration()) {
				this.activity.runOnUiThread(new OtherDeviceRegistrationRunnable(this));
				return;
			}
		} catch (Exception e) {
			gh0.w(this.activity, e);
			return;
		}

		LorvivelSetupActivity.connectLorvivel(this.activity);
	}

	@Override
	public final void end() {

	}
}
