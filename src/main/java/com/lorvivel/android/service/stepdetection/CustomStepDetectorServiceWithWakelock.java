package com.lorvivel.android.service.stepdetection;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Step detection from the accelerometer, for devices whose step detector is missing or unused:
 * while it runs it holds a partial wake lock and broadcasts "com.steps.STEPS_CHANGED" for each
 * step, which StepDetectionService counts. A step is the acceleration's magnitude rising through
 * 12 m/s^2, at most one every 250 ms.
 */
public class CustomStepDetectorServiceWithWakelock extends Service implements SensorEventListener {

    static final float STEP_THRESHOLD = 12f;
    static final long MIN_STEP_INTERVAL_NANOS = 250000000L;

    public PowerManager.WakeLock wakeLock;
    public SensorManager sensorManager;
    public boolean above;
    public long lastStepNanos;

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lorvivel:CustomStepDetector");
        wakeLock.acquire();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        boolean nowAbove = Math.sqrt(x * x + y * y + z * z) > STEP_THRESHOLD;
        if (nowAbove && !above && event.timestamp - lastStepNanos >= MIN_STEP_INTERVAL_NANOS) {
            lastStepNanos = event.timestamp;
            sendBroadcast(new Intent("com.steps.STEPS_CHANGED"));
        }
        above = nowAbove;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
