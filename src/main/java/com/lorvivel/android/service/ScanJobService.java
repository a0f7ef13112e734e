package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.CollectorCallback;
import com.lorvivel.wtf.DataCollectionUtils;
import com.lorvivel.wtf.EventTracker;
import com.lorvivel.wtf.JobRegistry;
import com.lorvivel.wtf.PermissionsProvider;
import com.lorvivel.wtf.RemoteDevicesCollector;
import com.lorvivel.wtf.PreferenceStore;
import com.lorvivel.wtf.SyncTrigger;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScanJobService extends JobService {
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public boolean onStartJob(final JobParameters params) {

		PermissionsProvider.getInstance(getApplicationContext());

		RemoteDevicesCollector collector = new RemoteDevicesCollector(
				getApplicationContext(),
				new CollectorCallback() {
					@Override
					public void onFinished() {
						// Passing false ends this run without asking the scheduler to retry it.
						jobFinished(params, false);
					}
				}
		);

		if (collector.isScanning()) {
			Logger.log(
					this.getApplicationContext(),
					Logger.Level.WARNING,
					Logger.Category.DATA,
					Logger.Type.SCAN,
					"ScanJobService",
					"onStartJob",
					"Remote devices scanning in process"
			);
			// A scan is already running, so this job reports no pending work and ends at once.
			return false;
		}

		JobRegistry.register(getApplicationContext(), 3);
		// 15 * 60 * 1000 = 900,000 ms, the same interval ScanService uses with the same key.
		boolean shouldScan = SyncTrigger.shouldRun(getApplicationContext(), "KEY_LAST_SCAN_DATA", 15 * 60 * 1000l);

		Logger.log(this.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SCAN, ScanJobService.class.getSimpleName(),
				"onStartJob()", " shouldScan = " + shouldScan);

		EventTracker.track(this, "SCAN");

		if (shouldScan) {
			if (!DataCollectionUtils.isKeepAliveDisabled(this.getApplicationContext())) {
				Intent keepAliveIntent = new Intent(this.getApplicationContext(), KeepAliveSyncIntentService.class);
				getApplicationContext().startService(keepAliveIntent);
			}

			// When start() returns true, the job stays active until the collector's onFinished
			// calls jobFinished.
			return collector.start();
		}
		else {
			return false;
		}
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		if (!DataCollectionUtils.isKeepAliveDisabled(this.getApplicationContext())) {
			getApplicationContext().stopService(new Intent(this.getApplicationContext(), KeepAliveSyncIntentService.class));
		}

		// The stop time is stored as the last scan time, so the next interval check counts from
		// here even when a scan was cut short.
		PreferenceStore.getInstance(getApplicationContext()).preferences.edit().putLong("KEY_LAST_SCAN_DATA", System.currentTimeMillis()).apply();
		Logger.log(this.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SCAN, "ScanJobService", "onStopJob()", null);
		return false;
	}
}
