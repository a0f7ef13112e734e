/*
 * Reads the memory of an NfcV tag on a background thread, turns it into a glucose reading and
 * sensor record, then updates the scan screen on the UI thread. The caller must set data, log,
 * scanState and activity before execute: doInBackground fills data block by block, validates and
 * parses it into reading, and sets errorCode, failed and error on failure. onPostExecute reads
 * those same fields to choose between showing the result and retrying or reporting the error. The
 * static lock keeps overlapping scans from running at once.
 */
package nfc;

import androidx.core.content.ContextCompat;

import app.dispatch.ScanState;

import cgm.CgmHelper;
import cgm.CgmReading;

import app.ui2.AnalyticsUtils;
import app.ui2.AppUtils;

import app.debug.HexUtils;

import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;

import app.listeners.NfcConnectionClickListener;

import app.sync.ReportUtils;

import app.prefs.PrefsHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.view.View;

import com.garrotix.R;
import com.garrotix.activities.NFCConnectionActivity;
import com.garrotix.comm.dto.cgm.CGMData;
import com.garrotix.comm.dto.cgm.CGMSensor;

import java.io.IOException;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

public final class NfcScanTask extends AsyncTask<Tag, Void, Tag> {
    /**
     * Shared by every instance; tryLock makes a second scan started while one holds it return null
     * at once instead of waiting.
     */
    public static final ReentrantLock lock = new ReentrantLock();
    public ScanState scanState;
    public boolean failed;
    public Exception error;
    public NFCConnectionActivity activity;
    /**
     * Set to 1 on any failure; onPostExecute treats the scan as successful only when this stays at
     * or below zero.
     */
    public int errorCode;
    public CgmReading reading;
    public byte[] data;
    public String[] log;
    /**
     * Only changes the failure path: attempt 0 also vibrates and logs a failed event before
     * retrying or showing the error.
     */
    public int attempt;

    @Override
    public final Tag doInBackground(Tag... tags) {
        String[] log = this.log;
        ReentrantLock scanLock = lock;
        // If another scan holds the lock, everything below is skipped and null is returned.
        if (scanLock.tryLock()) {
            Tag tag = tags[0];
            NfcV nfcV = NfcV.get(tag);
            try {
                boolean connected = false;
                // Up to three connect attempts, 50 ms apart; after the third failure the last
                // IOException is thrown and the outer catch returns null.
                int tries = 1;
                IOException connectError = null;
                while (true) {
                    if (tries > 3) {
                        break;
                    }
                    try {
                        nfcV.connect();
                        connected = true;
                        break;
                    } catch (IOException e) {
                        connectError = e;
                        connectError.getMessage();
                        Thread.sleep(50L);
                        tries++;
                    }
                }
                if (!connected) {
                    throw connectError;
                }
                byte[] id = tag.getId();
                int block = 0;
                // Blocks are read three at a time at 0, 3, …, 42, so 15 requests fill 45 blocks
                // and data must hold at least 45 × 8 = 360 bytes.
                while (block <= 43) {
                    byte[] memory = this.data;
                    // Request three 8-byte blocks starting at this block; the tag's id goes at offset 2.
                    byte[] command = {96, 35, 0, 0, 0, 0, 0, 0, 0, 0, (byte) block, 2};
                    // Copies the first 8 id bytes into command bytes 2 to 9; a shorter id throws
                    // and the generic catch returns null.
                    System.arraycopy(id, 0, command, 2, 8);
                    byte[] response = null;
                    long startTime = System.currentTimeMillis();
                    // Retries the same request every 100 ms until it succeeds or more than 2000 ms
                    // have passed since the first try; then the failure is recorded, appended to
                    // log[0], and response stays null.
                    while (true) {
                        try {
                            response = nfcV.transceive(command);
                            break;
                        } catch (IOException e2) {
                            if (System.currentTimeMillis() > startTime + 2000) {
                                this.failed = true;
                                ((NFCConnectionActivity) this.scanState.activity).scanning = false;
                                this.error = e2;
                                log[0] = log[0] + "\n" + e2.toString() + "\n";
                                this.errorCode = 1;
                                break;
                            }
                            Thread.sleep(100L);
                        }
                    }
                    if (response == null) {
                        return null;
                    }
                    int length = response.length;
                    HexUtils.hexDump(response.length, response);
                    // Only a 28-byte reply is accepted; its three 8-byte parts start at offsets 2,
                    // 11 and 20. For block 3, part 1 lands at data offset 3 × 8 + 8 = 32.
                    if (response.length == 28) {
                        for (int part = 0; part < 3; part++) {
                            System.arraycopy(response, (part * 9) + 2, memory, (block * 8) + (part * 8), 8);
                        }
                        block += 3;
                    } else {
                        return null;
                    }
                }
            } catch (IOException e) {
                return null;
            } catch (Exception e3) {
                e3.toString();
                return null;
            } finally {
                try {
                    nfcV.close();
                } catch (Exception ignored) {
                } finally {
                    scanLock.unlock();
                }
            }
            try {
                // Invalid data sets the sensor state to 8 and returns null without touching
                // errorCode, so onPostExecute still takes the failure path because tag is null.
                if (!CgmHelper.isValidData(this.data)) {
                    HexUtils.hexDump(this.data.length, this.data);
                    CGMSensor.updateState(this.activity, 8);
                    return null;
                }
                this.reading = CgmHelper.parseReading(this.data, System.currentTimeMillis());
                // Clears the stored serial and the saved sensor id, then reloads the sensor before
                // deciding how to record it.
                PrefsHelper.edit(this.activity, "CGM_PREFS").putStringIfEnabled("LibreSN", "", true);
                CGMSensor sensor = CGMSensor.load(this.activity);
                sensor.id = "";
                sensor.save(this.activity);
                CGMSensor currentSensor = CGMSensor.load(this.activity);
                currentSensor.state = 0;
                // A sensor with an empty id keeps its record and takes its start time from the
                // reading. A start time of -1 means none was read, so now is used with state 7. A
                // sensor started 20 minutes ago (1,200,000 ms < 3,600,000) gets state 9. Any other
                // id is replaced by a fresh record.
                if ("".equals(currentSensor.id)) {
                    currentSensor.startTime = this.reading.sensorStartTime;
                    if (currentSensor.startTime == -1L) {
                        currentSensor.startTime = System.currentTimeMillis();
                        currentSensor.state = 7;
                    } else {
                        // Sensors started less than an hour ago get state 9.
                        currentSensor.state = System.currentTimeMillis() - this.reading.sensorStartTime < 3600000L ? 9 : 0;
                    }
                } else {
                    currentSensor = new CGMSensor("", "Libre", this.reading.sensorStartTime, 0);
                }
                currentSensor.save(this.activity);
                HexUtils.logTimestamps(this.activity, this.reading);
                Context context = this.activity;
                AnalyticsUtils.logEvent(context, "Device", "NFC scan", "Success!", 1L);
                return tag;
            } catch (Throwable th) {
                this.error = new Exception(th);
                this.errorCode = 1;
                return null;
            }
        }
        return null;
    }

    @Override
    public final void onPostExecute(Tag tag) {
        Context context = this.activity;
        Vibrator vibrator = (Vibrator) context.getSystemService("vibrator");
        ScanState scanState = this.scanState;
        // doInBackground returns the tag only after a full read and parse, so this branch needs
        // both that and no recorded error.
        if (tag != null && this.errorCode <= 0) {
            if (vibrator != null) {
                // Two 200 ms pulses 100 ms apart; -1 means the pattern is not repeated.
                vibrator.vibrate(new long[]{0, 200, 100, 200}, -1);
            }
            CgmReading cgmReading = this.reading;
            NFCConnectionActivity connectionActivity = (NFCConnectionActivity) scanState.activity;
            CGMData cgmData = new CGMData(connectionActivity);
            TreeMap treeMap = new TreeMap();
            int userId = PreferenceHelper.getCurrentUserId();
            // The new reading is merged into treeMap and stored, and the outcome is kept on the
            // activity as scanResult.
            CgmHelper.addReadings((NFCConnectionActivity) scanState.activity, userId, cgmData, treeMap, cgmReading, true);
            connectionActivity.scanResult = CgmHelper.storeReadings(connectionActivity, "LibreNFC", treeMap);
            SharedPreferences sharedPreferences = connectionActivity.getSharedPreferences("CGM_PREFS", Context.MODE_PRIVATE);
            boolean saveCalibrated = sharedPreferences.getBoolean("CGM_PREF_SAVE_CALIBRATED_GLUCOSE", true);
            float trend = sharedPreferences.getFloat("CGM_PREF_LAST_TREND", 0.0f);
            long lastGlucoseTime = sharedPreferences.getLong("CGM_PREF_LAST_GLUCOSE_TIME", 0L);
            float glucose = sharedPreferences.getFloat("CGM_PREF_LAST_GLUCOSE_ESTIMATION", 0.0f);
            float rawGlucose = sharedPreferences.getFloat("CGM_PREF_LAST_GLUCOSE_RAW_ESTIMATION", 0.0f);
            // The calibrated estimate is shown only when saving calibrated values is on and the
            // raw estimate is positive. For example, raw 5.2 and calibrated 5.5 shows 5.5, but a
            // raw value of 0 shows the placeholder.
            if (!saveCalibrated || !(rawGlucose > 0.0f)) {
                glucose = rawGlucose;
            }
            // A last value older than 300000 ms is drawn in red; otherwise its color comes from
            // the mmol value.
            int color = ContextCompat.getColor(connectionActivity, ((float) (System.currentTimeMillis() - lastGlucoseTime)) <= 300000.0f ? ReportUtils.getGlucoseColorResIdMmol(glucose) : R.color.HOLO_RED_LIGHT);
            // Trends from 0.06 to 0.111 in size get a curved arrow and larger ones a trend arrow,
            // up or down by sign. Anything strictly between -0.06 and 0.06, such as -0.05, keeps
            // the right arrow.
            int arrowRes = (trend <= -0.06f && trend >= -0.111f) ? R.drawable.ic_fluent_arrow_curve_down_16_regular : R.drawable.ic_fluent_arrow_curve_right_16_regular;
            if (trend < -0.111f) {
                arrowRes = R.drawable.ic_fluent_arrow_trend_down_16_regular;
            }
            if (trend >= 0.06f && trend <= 0.111f) {
                arrowRes = R.drawable.ic_fluent_arrow_curve_up_16_regular;
            }
            if (trend > 0.111f) {
                arrowRes = R.drawable.ic_fluent_arrow_trend_up_16_regular;
            }
            // The placeholder stays unless glucose is positive. mg/dL is converted from the
            // unrounded value, while mmol/L is shown from the value returned by
            // AppUtils.truncateOneDecimal, with one decimal.
            String valueText = PreferenceHelper.isGlucoseUnitMgDl() ? "---" : "--.-";
            if (glucose > 0.0f) {
                float truncated = AppUtils.truncateOneDecimal(glucose);
                if (PreferenceHelper.isGlucoseUnitMgDl()) {
                    valueText = "" + StatsEngine.toMgDl(glucose);
                } else {
                    valueText = AppUtils.formatFloat(truncated, true, 1);
                }
            }
            connectionActivity.trendArrow.setImageDrawable(ContextCompat.getDrawable(connectionActivity, arrowRes));
            connectionActivity.trendArrow.setAlpha(0.4f);
            connectionActivity.glucoseText.setText(valueText);
            connectionActivity.glucoseText.setTextColor(color);
            connectionActivity.unitText.setText(PreferenceHelper.getGlucoseUnit());
            connectionActivity.actionButton.setText(R.string.wizard_done_button);
            // The action button becomes a done button that uses listener mode 2.
            connectionActivity.actionButton.setOnClickListener(new NfcConnectionClickListener(connectionActivity, 2));
            connectionActivity.resultView.setVisibility(View.VISIBLE);
            connectionActivity.progressBar.setVisibility(View.GONE);
            connectionActivity.detailsView.setVisibility(View.VISIBLE);
            connectionActivity.scanning = false;
            return;
        }
        if (this.attempt == 0) {
            if (vibrator != null) {
                vibrator.vibrate(new long[]{0, 100, 100, 100, 100, 100, 100, 100}, -1);
            }
            int code = this.errorCode;
            boolean scanFailed = this.failed;
            Exception exception = this.error;
            NFCConnectionActivity connectionActivity = (NFCConnectionActivity) scanState.activity;
            int retry = scanState.retry;
            // A negative retry count restarts the scan on the stored tag with the count raised by
            // one (-1 passes 0); otherwise the error is shown.
            if (retry < 0) {
                connectionActivity.startScan((Tag) scanState.tag, retry + 1);
            } else {
                connectionActivity.showError(code, scanFailed, exception);
            }
            AnalyticsUtils.logEvent(context, "Device", "NFC scan", "Failed!", 1L);
            return;
        }
        int code = this.errorCode;
        boolean scanFailed = this.failed;
        Exception exception = this.error;
        NFCConnectionActivity connectionActivity = (NFCConnectionActivity) scanState.activity;
        int retry = scanState.retry;
        if (retry < 0) {
            connectionActivity.startScan((Tag) scanState.tag, retry + 1);
        } else {
            connectionActivity.showError(code, scanFailed, exception);
        }
    }
}
