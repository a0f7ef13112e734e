package com.lorvivel.core.data.collectors.receivers;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.location.Location;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.DataCollectionUtils;
import com.lorvivel.wtf.PersistableLocation;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class GoogleLocationReceiverJob extends JobService {
	@Override
	public boolean onStartJob(final JobParameters params) {

		Logger.log(this,
				Logger.Level.INFO,
				Logger.Category.JOB_SERVICE,
				Logger.Type.LOCATION,
				"GoogleLocationReceiverJob",
				"onStartJob",
				null);

		Location location = PersistableLocation.fromBundle(params.getExtras().getPersistableBundle("EXTRA_DATA")).toLocation();

		String action = params.getExtras().getString("EXTRA_ACTION");

		DataCollectionUtils.handleLocation(getApplicationContext(), action, location);

		jobFinished(params, false);
		// The work finishes inside onStartJob, so the job reports nothing still running.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		return false;
	}

}
