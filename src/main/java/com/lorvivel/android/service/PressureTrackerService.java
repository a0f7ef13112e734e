/*
 * Takes one-shot readings of air pressure, ambient temperature and battery temperature and reports
 * each through SensorDataReporter under its own name. onHandleIntent registers a listener for each
 * available sensor and raises its flag, reports the battery reading at once, then polls until both
 * flags are down. Each listener unregisters itself on its first event, reports and clears its
 * flag; onDestroy unregisters any listener still attached.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.lorvivel.wtf.SensorDataReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class PressureTrackerService
        extends IntentService {
    /**
     * Set on the worker thread in onHandleIntent and cleared by listener callbacks, which arrive
     * on the main looper since no Handler is passed, so volatile lets the polling loop see the
     * change.
     */
    public volatile boolean pressureActive = false;
    public volatile boolean temperatureActive = false;
    public SensorManager sensorManager;
    public SensorEventListener pressureListener = new SensorEventListener() {
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public final void onSensorChanged(SensorEvent event) {
            // Unregistering first keeps this to a single reading per intent, even at the fastest
            // delivery rate.
            PressureTrackerService.this.sensorManager.unregisterListener(this);
            try {
                JSONObject data = new JSONObject();
                data.put("pressure", event.values[0]);

                SensorDataReporter.initialize();
                SensorDataReporter.report("pressure", data, PressureTrackerService.this.getApplicationContext());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            PressureTrackerService.this.pressureActive = false;
        }
    };
    public SensorEventListener temperatureListener = new SensorEventListener() {
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public final void onSensorChanged(SensorEvent event) {
            PressureTrackerService.this.sensorManager.unregisterListener(this);
            try {
                JSONObject data = new JSONObject();
                double d = event.values[0];
                // Round to five decimal places
                d *= 100000.0D;
                long l = Math.round(d);
                data.put("temperature", l / 100000.0D);
                SensorDataReporter.initialize();
                SensorDataReporter.report("ambient_temperature", data, PressureTrackerService.this.getApplicationContext());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            PressureTrackerService.this.temperatureActive = false;
        }
    };

    public PressureTrackerService() {
        super("PressureTrackerService");
    }

    public void onDestroy() {
        super.onDestroy();
        try {
            // sensorManager is only assigned in onHandleIntent, so if that never ran this call
            // throws and the empty catch ignores it.
            if (this.sensorManager.getDefaultSensor(6) != null) {
                this.sensorManager.unregisterListener(this.pressureListener);
            }
        } catch (Exception exception) {
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (this.sensorManager.getDefaultSensor(13) != null) {
                    this.sensorManager.unregisterListener(this.temperatureListener);
                }
            }
        } catch (Exception exception) {
        }
    }

    public void onHandleIntent(Intent intent) {
        this.pressureActive = false;
        this.temperatureActive = false;
        this.sensorManager = ((SensorManager) getSystemService("sensor"));
        // Type 6 is Sensor.TYPE_PRESSURE; rate 0 is SENSOR_DELAY_FASTEST.
        Object sensor = this.sensorManager.getDefaultSensor(6);
        if (sensor != null) {
            this.pressureActive = true;
            this.sensorManager.registerListener(this.pressureListener, (Sensor) sensor, 0);
        }
        // Type 13, TYPE_AMBIENT_TEMPERATURE, exists only from API 14, so older devices skip this
        // listener and its flag stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            sensor = this.sensorManager.getDefaultSensor(13);
            if (sensor != null) {
                this.temperatureActive = true;
                this.sensorManager.registerListener(this.temperatureListener, (Sensor) sensor, 0);
            }
        }
        // A null receiver just returns the last sticky battery broadcast without subscribing.
        Intent batteryIntent = registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        if (batteryIntent != null) {
            // The extra is in tenths of a degree Celsius, so 312 becomes 31.2; a missing extra
            // gives 0.0.
            float f = batteryIntent.getIntExtra("temperature", 0) / 10.0F;
            try {
                JSONObject data = new JSONObject();
                data.put("temperature", f);
                SensorDataReporter.initialize();
                SensorDataReporter.report("battery_temperature", data, getApplicationContext());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
        // Wait until both sensor listeners have reported
        for (; ; ) {
            // IntentService stops once this method returns, so polling every 100 ms keeps it alive
            // until pending readings arrive; with no sensors both flags are already false and the
            // loop ends at once.
            if ((!this.pressureActive) && (!this.temperatureActive)) {
                break;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException interruptedException) {
            }
        }
    }
}
