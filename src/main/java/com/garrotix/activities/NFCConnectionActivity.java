/*
 * Runs one NFC scan of an NfcV tag in a window narrower than the screen. onCreate leaves at once
 * if the PREF_ENABLE_LIBRE_NFC preference is off or the device has no NFC adapter; otherwise it
 * binds the views and sizes the window. Each onResume reads the current intent. If no scan is
 * running, it switches the panel to the scanning state and, for a tech-discovered intent with a
 * tag, vibrates and starts an NfcScanTask through startScan. It then registers foreground
 * dispatch, so later tags come back to this single-top activity through onNewIntent. The shared
 * scanning flag is set when a scan starts and cleared only by showError.
 */
package com.garrotix.activities;

import androidx.core.content.ContextCompat;

import app.database.LogEntry;

import app.dispatch.ScanState;

import app.ui2.UiHelper;

import nfc.NfcScanTask;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;

import com.garrotix.R;

import java.util.List;

import androidx.appcompat.app.AppCompatActivity;

import app.insulin.PreferenceHelper;

import app.listeners.NfcConnectionClickListener;

public class NFCConnectionActivity extends AppCompatActivity {

	/**
	 * showError treats a code equal to this value as "no code" and leaves it out of the details
	 * line.
	 */
	public static final int INITIAL_CODE = 0;

	public ImageView nfcIcon;

	public TextView subtitleText;

	public ImageView iconView;

	public TextView statusText;

	public TextView actionButton;

	public View scanPanel;

	public View errorPanel;

	public ContentLoadingProgressBar progressBar;

	public LogEntry lastEntry;
	public View secondaryButton;
	public TextView detailText;
	public View rootPanel;
	/** Result panel shown after a successful scan, holding the trend arrow, value and unit. */
	public View resultView;
	public ImageView trendArrow;
	public TextView glucoseText;
	public TextView unitText;
	/** Details under the result, shown with it. */
	public View detailsView;
	/** How many readings the last scan stored. */
	public int scanResult;

	public NFCConnectionActivity() {
	}

	/**
	 * Turns this activity's manifest component on or off through the package manager, so the
	 * system can or cannot launch it; DONT_KILL_APP keeps the app's process running while the
	 * state changes.
	 */
	public static void setActivityEnabled(Context ctx, boolean enabled) {
		ComponentName cn = new ComponentName(ctx, NFCConnectionActivity.class);
		PackageManager pm = ctx.getPackageManager();
		int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
				pm.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Does nothing on devices without an NFC adapter. The NfcV tech list limits dispatch to that
	 * tag type, and FLAG_ACTIVITY_SINGLE_TOP sends the tag intent to the existing instance through
	 * onNewIntent. The PendingIntent must be mutable so the system can add the tag extras to it.
	 */
	public static void enableNfcForeground(AppCompatActivity activity) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		if (adapter == null) return;

		Intent iNfc = new Intent(activity, NFCConnectionActivity.class);
		iNfc.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pNfc = PendingIntent.getActivity(activity, 0, iNfc, PendingIntent.FLAG_MUTABLE);
		IntentFilter nfcv = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		String[][] techList = {{"android.nfc.tech.NfcV"},};

		adapter.enableForegroundDispatch(activity, pNfc, new IntentFilter[]{nfcv}, techList);
	}

	public boolean scanning = false;

	/**
	 * Fills every field of a new NfcScanTask, including a 360-byte buffer and two empty log
	 * strings, so no result from an earlier task carries over. The attempt count goes both into
	 * the ScanState and into the task. The task runs on the shared thread pool rather than the
	 * serial AsyncTask executor, so it does not queue behind other tasks.
	 */
	public final void startScan(Tag tag, int attempts) {
		ScanState state = new ScanState(this, attempts, tag, 4);
		NfcScanTask task = new NfcScanTask();
		task.failed = false;
		task.error = null;
		task.errorCode = 0;
		task.data = new byte[360];
		task.log = new String[]{"", ""};
		task.activity = this;
		task.scanState = state;
		task.attempt = attempts;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag);
	}

	/**
	 * Builds an HTML status made of a bold failure line, a hint line and an optional small details
	 * line. For example, code 5, timeout true and an IOException with the message "Tag lost" give
	 * "code=5, timeout, IOException: Tag lost". With code 0, no timeout and a null exception, the
	 * details stay empty and only the first two lines show.
	 */
	public final void showError(int code, boolean timeout, Exception e) {
		progressBar.setVisibility(View.GONE);
		iconView.setVisibility(View.VISIBLE);
		secondaryButton.setVisibility(View.GONE);
		statusText.setTextColor(ContextCompat.getColor(this, R.color.error));
		StringBuilder subtitle = new StringBuilder();
		subtitle.append("<b>");
		subtitle.append(getString(R.string.nfc_scan_failed));
		subtitle.append("</b>");
		subtitle.append("<br/>");
		subtitle.append(getString(R.string.scan_nfc_failed_label));

		StringBuilder details = new StringBuilder();
		if (code != INITIAL_CODE) {
			details.append("code=").append(code);
		}
		if (timeout) {
			if (details.length() > 0) {
				details.append(", ");
			}
			details.append("timeout");
		}
		if (e != null) {
			if (details.length() > 0) {
				details.append(", ");
			}
			final String msg = e.getMessage();
			details.append(e.getClass().getSimpleName());
			if (msg != null && !msg.isEmpty()) {
				details.append(": ");
				details.append(msg);
			}
		}
		if (details.length() > 0) {
			subtitle.append("<br/>");
			subtitle.append("<br/>");
			subtitle.append("<small>").append(details).append("</small>");
		}

		statusText.setText(UiHelper.toSpanned(subtitle.toString()));
		actionButton.setText(R.string.cancel);
		// Clearing the flag lets the next onResume that holds an intent start a new scan.
		scanning = false;
	}

	@Override
	public final void onCreate(Bundle b) {
		super.onCreate(b);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		// The preference defaults to false, so the activity closes immediately until that
		// preference is set to true.
		if (!sharedPref.getBoolean("PREF_ENABLE_LIBRE_NFC", false)) {
			UiHelper.showToast(getApplicationContext(), "Diabetes:M NFC scan is disabled!");
			finish();
			return;
		}

		// walk the running tasks up to the first one of this app
		final ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
		for (ActivityManager.RunningTaskInfo task : tasks) {
			task.topActivity.getShortClassName();

			if (task.topActivity.getPackageName().equals(getPackageName())) {
				break;
			}
		}

		UiHelper.applyLanguage(this, "NFCConnectionActivity");
		setContentView(R.layout.activity_nfcconnection);

		final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		if (nfcAdapter == null) {
			// Stop here, we definitely need NFC
			Toast.makeText(this, "This device doesn't support NFC.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Unlike a missing adapter, a disabled adapter only shows a toast, and setup continues.
		if (!nfcAdapter.isEnabled()) {
			Toast.makeText(this, "NFC is disabled.", Toast.LENGTH_LONG).show();
		}

		rootPanel = findViewById(R.id.rootPanel);
		scanPanel = findViewById(R.id.scanPanel);
		errorPanel = findViewById(R.id.errorPanel);
		progressBar = findViewById(R.id.progressBar);
		iconView = findViewById(R.id.iconView);
		statusText = findViewById(R.id.titleText);
		subtitleText = findViewById(R.id.subtitleText);
		detailText = findViewById(R.id.detailText);
		nfcIcon = findViewById(R.id.nfcIcon);

		actionButton = findViewById(R.id.actionButton);
		// Both buttons share one listener class, and its second argument tells them apart: 0 for
		// the action button, 1 for the secondary one.
		actionButton.setOnClickListener(new NfcConnectionClickListener(this, 0));

		secondaryButton = findViewById(R.id.secondaryButton);
		secondaryButton.setOnClickListener(new NfcConnectionClickListener(this, 1));

		resultView = findViewById(R.id.resultPanel);
		trendArrow = findViewById(R.id.trendArrow);
		glucoseText = findViewById(R.id.glucoseText);
		unitText = findViewById(R.id.unitText);
		detailsView = findViewById(R.id.resultDetails);

		final WindowManager windowManager = getWindowManager();
		final Display disp = windowManager.getDefaultDisplay();
		final Point outputPointSize = new Point();
		disp.getSize(outputPointSize);

		WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
		layout.copyFrom(getWindow().getAttributes());
		// The window is the display width minus a margin; for example, a 1080 px wide display and
		// a 64 px margin give a 1016 px wide window.
		layout.width = outputPointSize.x - this.getResources().getDimensionPixelOffset(R.dimen.nfc_dialog_margin);
		layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(layout);

		// Landscape mode overrides that width with half the screen width.
		if (UiHelper.isLandscape(this)) {
			// For example, a 2400 px wide display gives a 1200 px wide window.
			getWindow().setLayout(outputPointSize.x / 2, WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public final void onNewIntent(Intent iIntent) {
		super.onNewIntent(iIntent);
		// onResume reads getIntent(), so replacing the intent here makes it see the newly
		// delivered tag rather than the intent that first started the activity.
		setIntent(iIntent);
	}

	@Override
	public final void onPause() {
		// Foreground dispatch has to be turned off before the activity leaves the foreground; any
		// exception is caught so that super.onPause still runs.
		final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		if (adapter != null) try {
			adapter.disableForegroundDispatch(this);
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();

		PreferenceHelper.initialize(this, true);

		Intent iIntent = getIntent();

		// The panel switches to the scanning state before the intent's action is checked. The flag
		// stops a resume from starting a second scan while one is already running.
		if (iIntent != null && !scanning) {
			scanning = true;

			// hide error
			// show progressBar
			scanPanel.setVisibility(View.VISIBLE);
			errorPanel.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			iconView.setVisibility(View.GONE);

			statusText.setTextColor(ContextCompat.getColor(this, R.color.base_content));
			statusText.setText(R.string.scanning_caption);
			String action = iIntent.getAction();
			if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
				Tag tag = iIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

				if (tag == null) {
					// A tech-discovered intent with no tag shows the failure panel with an empty
					// details line.
					showError(0, false, null);
				} else {
					tag.getTechList();

					// vibrate
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					// Vibrates for 100 ms as feedback that a tag was detected.
					v.vibrate(100);

					// The first try passes 0 as the attempt count.
					startScan(tag, 0);
				}
			}
		}

		// This runs on every resume, whether or not a scan started, and pairs with the disable
		// call in onPause.
		enableNfcForeground(this);
	}

}
