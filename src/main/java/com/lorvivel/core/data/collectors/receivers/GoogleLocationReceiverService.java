package com.lorvivel.core.data.collectors.receivers;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.DataCollectionUtils;

/**
 * Each intent is handled on a worker thread, one at a time.
 */
public class GoogleLocationReceiverService extends IntentService {
	public GoogleLocationReceiverService() {
		super("GoogleLocationReceiverService");
	}

	@Override
	public void onHandleIntent(@Nullable Intent intent) {
		// Intents without location data are dropped before anything is logged.
		if (null == intent || !intent.hasExtra("EXTRA_DATA")) {
			return;
		}

		Logger.log(
				this,
				Logger.Level.INFO,
				Logger.Category.RECEIVER,
				Logger.Type.LOCATION,
				"GoogleLocationReceiverService",
				"onHandleIntent",
				null
		);

		Location location = intent.getParcelableExtra("EXTRA_DATA");
		String action = intent.getStringExtra("EXTRA_ACTION");

		// A missing or empty action skips handling. The location itself is not null-checked.
		if (!TextUtils.isEmpty(action)) {
			DataCollectionUtils.handleLocation(this, action, location);
		}
	}
}
