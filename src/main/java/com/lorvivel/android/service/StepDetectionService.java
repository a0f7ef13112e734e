/*
 * Counts steps per wall-clock minute and saves each finished minute's total through StepsDatabase,
 * notifying WakeUpManager as it does. Steps come either from the hardware step-detector sensor,
 * whose event times are shifted onto LorvivelTimeStampUtil time by sensorTimeOffset, or from
 * broadcasts sent by a separately run custom detector service. onCreate picks the hardware path
 * when the device has the sensor. A burst of hardware steps switches to the custom path, and a
 * stop broadcast switches back. stepCount and currentMinute are shared between the listener and
 * receiver callbacks and the handler thread, so the rollover and increment take the service's
 * monitor.
 */
package com.lorvivel.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener2;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DatabaseValues;
import com.lorvivel.android.database.StepsDatabase;
import com.lorvivel.android.service.stepdetection.CustomStepDetectorServiceWithWakelock;
import com.lorvivel.android.utils.AppInfoUtil;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.ValueWriter;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.wtf.PreferenceStore;
import com.lorvivel.wtf.WakeUpManager;

/**
 * This service is to detect steps and save the steps count with real timestamps
 */
@SuppressLint("NewApi")
public class StepDetectionService extends Service {

	public static final int INITIAL_VALUE = 0;
	/**
	 * defaultStepListener only calibrates sensorTimeOffset, while customStepListener counts
	 * hardware steps; customStepListener being non-null also tells StepHandler that the hardware
	 * path is active.
	 */
	public SensorEventListener2 defaultStepListener;
	public SensorEventListener2 customStepListener;
	public SensorManager sensorManager;
	public Sensor stepSensor;
	/**
	 * Long.MIN_VALUE means the offset between sensor time and LorvivelTimeStampUtil time is unknown;
	 * hardware steps are dropped until it is set.
	 */
	public long sensorTimeOffset = Long.MIN_VALUE;

	/**
	 * The number of steps counted so far in the minute that starts at currentMinute.
	 */
	public int stepCount;

	/**
	 * The start of the minute being counted, in milliseconds, rounded down to a whole minute by
	 * toMinute.
	 */
	public long currentMinute;

	public StepHandler handler;

	public Looper looper;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

        // Messages from onStartCommand are processed on this background thread, and its looper is
        // quit in onDestroy.
        HandlerThread thread = new HandlerThread("StepDetectionService", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        handler = new StepHandler(looper);

		 Logger.log(getApplicationContext(), Logger.Level.DEBUG,
                 Logger.Category.SERVICE, Logger.Type.SENSOR,
                 getClass().getSimpleName(), "onCreate()", null);

		currentMinute = toMinute(LorvivelTimeStampUtil.getInstance().getTime(getApplicationContext()));
		stepCount = INITIAL_VALUE;
		sensorTimeOffset = Long.MIN_VALUE;

		boolean hasStepSensor = AppInfoUtil.hasStepSensor(this);

        // Records whether the step sensor feature exists, as a continuous-source value, before a
        // detection path is chosen.
        ContentValues values = DatabaseValues.create(getApplicationContext(), "hasStepDetectorSensorFeature", String.valueOf(hasStepSensor), Consts.Source.continuous.name());
        ValueWriter.write(this, values);

		if (hasStepSensor) {
			startAndroidStepDetectorSensor();
		}
        else {
			// Without a hardware sensor, counting depends on custom detection, which itself does
			// nothing when custom steps are disabled.
			startCustomStepsDetection();
		}
	}

    @Override
    public void onDestroy() {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG,
                Logger.Category.SERVICE, Logger.Type.SENSOR,
                getClass().getSimpleName(), "onDestroy()", null);

        // Both paths are torn down because either may be active; resetStepDetector also stops the
        // custom service and unregisters its receivers.
        stopAndroidStepDetectorSensor();
        resetStepDetector();
        looper.quit();
        super.onDestroy();
    }

    /**
     * Handles one message per start command. On the hardware path it flushes the sensor's batched
     * events so pending steps reach customStepListener. Otherwise it saves a minute that has
     * ended, even when no new step has arrived to trigger the rollover in recordSteps.
     */
    public final class StepHandler extends Handler {

        public StepHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (sensorManager != null && customStepListener != null) {
                sensorManager.flush(customStepListener);
            } else synchronized (StepDetectionService.this) {
                long time = LorvivelTimeStampUtil.getInstance().getTime(StepDetectionService.this.getApplicationContext());

                time /= 1000;
                time /= 60;

                // Compares whole-minute indexes: with currentMinute at 120000 and the clock at
                // 185000, index 3 differs from 2, so the count for 120000 is saved and counting
                // restarts at 180000.
                if (time != currentMinute / 1000L / 60L) {
                    if (stepCount > 0) {
                        // Steps counted from broadcasts are saved with high accuracy, the same
                        // value stepsChangedReceiver passes to recordSteps.
                        StepsDatabase.getInstance().saveSteps(StepDetectionService.this, currentMinute, stepCount, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, "STEPS_SERVICE");
                        WakeUpManager.getInstance().onStepsRecorded(StepDetectionService.this, stepCount);
                    }
                    stepCount = INITIAL_VALUE;
                    currentMinute = toMinute(LorvivelTimeStampUtil.getInstance().getTime(StepDetectionService.this.getApplicationContext()));
                }
            }
        }
    }


	/**
	 * Adds one step at deviceTimestamp, in milliseconds. When the timestamp falls in a different
	 * minute, earlier or later, a non-zero count is first saved under currentMinute with the given
	 * accuracy and counting restarts at that minute. For example, currentMinute 60000 holding 4
	 * steps and a step at 125000 saves 4 for 60000, then leaves currentMinute at 120000 and
	 * stepCount at 1.
	 */
	public static void recordSteps(StepDetectionService service, long deviceTimestamp, int accuracy) {
		synchronized (service) {

		if (service.currentMinute / 1000L / 60L != deviceTimestamp / 1000L / 60L) {

			long minute = service.toMinute(deviceTimestamp);

			if (service.stepCount != INITIAL_VALUE) {
                StepsDatabase.getInstance().saveSteps(service, service.currentMinute, service.stepCount, accuracy, "STEPS_SERVICE");
                WakeUpManager.getInstance().onStepsRecorded(service, service.stepCount);
            }

			service.stepCount = INITIAL_VALUE;
			service.currentMinute = minute;
		}

		service.stepCount = service.stepCount + 1;
		}
	}

    /**
     * Rounds a millisecond time down to the start of its minute; for example, 125000 becomes
     * 120000.
     */
    public final long toMinute(long serverTime) {
        return ( serverTime / 60000L ) * 60000L;
    }

    /**
	 * Stops custom step detection and resets the step count
	 */
	public final void resetStepDetector() {
		Logger.log(getApplicationContext(), Logger.Level.DEBUG,
                Logger.Category.SERVICE, Logger.Type.SENSOR,
                getClass().getSimpleName(), "resetStepDetector()", null);
		stepCount = INITIAL_VALUE;
		// unregisterReceiver throws when the receiver is not registered, as on the hardware path,
		// and ignoring that lets the rest of the teardown run.
		try{ unregisterReceiver(stepsChangedReceiver); } catch (Exception e) {}
		try{ unregisterReceiver(stopCustomReceiver); } catch (Exception e) {}
		stopService(new Intent(this, CustomStepDetectorServiceWithWakelock.class));
		reportToDeviceState("endCustom");
	}

	/**
	 * Writes the given detection state label as an on-change value.
	 */
	public final void reportToDeviceState(String status){
        ContentValues values = DatabaseValues.create(getApplicationContext(), "stepsService", status, Consts.Source.onChange.name());
        ValueWriter.write(getApplicationContext(), values);

		Logger.log(getApplicationContext(),
				Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, getClass().getSimpleName(),
				"reportToDeviceState()", null);
	}

	/**
	 * Listeners are created only when null, so defaultStepListener is reused across restarts,
	 * while customStepListener is rebuilt with fresh burst counters after
	 * stopAndroidStepDetectorSensor nulls it. Nothing is registered when getDefaultSensor finds no
	 * step detector.
	 */
	public final void startAndroidStepDetectorSensor() {

		if (defaultStepListener == null) {
			defaultStepListener = new SensorEventListener2() {

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {

				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
						// event.timestamp is in nanoseconds, so two divisions by 1000 give
						// milliseconds. The offset maps sensor time to clock time; for example, a
						// sensor time of 5000 ms with the clock at 1000000 ms gives 995000.
						long time = event.timestamp / 1000L / 1000L;
						sensorTimeOffset = LorvivelTimeStampUtil.getInstance().getTime(getApplicationContext()) - time;
						if(sensorManager != null) {
							// One event is enough for calibration, so the listener removes itself;
							// each restart of the hardware path registers it again, which
							// refreshes the offset.
							sensorManager.unregisterListener(defaultStepListener);
						}
					}
				}

				@Override
				public void onFlushCompleted(Sensor sensor) {

				}
			};
		}


		if (customStepListener == null) {
			customStepListener = new SensorEventListener2() {

				// A burst is more than 30 steps within 10 s of the burst's first step;
				// lastStepTime marks that first step, not the latest one.
				static final long STEP_THRESHOLD_IN_MILLIS = 10000L;
				static final int CONSECUTIVE_STEPS_THRESHOLD = 30;

				public long lastStepTime = Long.MIN_VALUE;
				public int count = 0;

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {

						// Events handled before any calibration event has arrived are dropped,
						// because their clock time cannot be computed.
						if (sensorTimeOffset == Long.MIN_VALUE) {
							return;
						}

						long timeinMillis = event.timestamp / 1000L / 1000L;
						timeinMillis = timeinMillis + sensorTimeOffset;

						/**
						 * check consecutive steps. if they exceed the threshold, switch to custom step
						 * detection
						 */

						if (lastStepTime > 0L && timeinMillis - lastStepTime <= STEP_THRESHOLD_IN_MILLIS) {
							// Steps within 10 s of the first one raise count, and the first step
							// counts as 1. The 31st such step makes count 31, which is over 30, so
							// if custom steps are enabled the paths switch and the method returns
							// before recordSteps, leaving that step unrecorded.
							count++;
							if (count > CONSECUTIVE_STEPS_THRESHOLD
									&& PreferenceStore.getInstance(getApplicationContext()).isCustomStepsEnabled()) {
								stopAndroidStepDetectorSensor();
								reportToDeviceState("defaultToCustom");
								startCustomStepsDetection();
                                return;
							}
						} else {
							// Reached on the first step, while lastStepTime is still
							// Long.MIN_VALUE, or once more than 10 s have passed since the burst
							// began; a new burst starts with count 1.
							lastStepTime = timeinMillis;
							count = 1;
						}
						// Hardware-detected steps are saved with SENSOR_STATUS_UNRELIABLE
						// accuracy.
						recordSteps(StepDetectionService.this, timeinMillis, SensorManager.SENSOR_STATUS_UNRELIABLE);
					}
				}

				@Override
				public void onFlushCompleted(Sensor sensor) {
				}
			};
		}

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);

		if (stepSensor != null) {
			int maxDelayMicros = 0;
			// On the one manufacturer matched here, batching stays off, with a maximum latency of
			// 0.
			if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
                int fifoReservedEventCount = stepSensor.getFifoReservedEventCount();
                // Use batching: max report latency is a third of the reserved FIFO event count in seconds, capped at 10
                if (fifoReservedEventCount > 1) {
                    // For example, a 300-event FIFO gives min(100, 10) = 10 s, which is 10000000
                    // µs, and a 12-event FIFO gives 4 s; a FIFO of one event or fewer leaves the
                    // latency at 0.
                    maxDelayMicros = Math.min(fifoReservedEventCount / 3, 10) * 1000 * 1000/*convert to micros*/;
                }
            }

			// The counting listener may be batched, while the calibration listener uses a latency
			// of 0 so its events are not held in the FIFO.
			sensorManager.registerListener(customStepListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL, maxDelayMicros);
			sensorManager.registerListener(defaultStepListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL, 0);

			reportToDeviceState("startDefault");

			Logger.log(getApplicationContext(), Logger.Level.DEBUG,
                    Logger.Category.SERVICE, Logger.Type.SENSOR,
                    getClass().getSimpleName(), "startAndroidStepDetectorSensor()", null);
		}
	}

	/**
	 * collect steps
	 */

	public BroadcastReceiver stepsChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

            // Broadcasts are ignored while step tracking is disabled.
            if (!PreferenceStore.getInstance(context.getApplicationContext()).isStepTrackingEnabled()) {
                return;
            }

			// Each broadcast counts as one step, stamped with the current clock time rather than a
			// sensor time.
			if ("com.steps.STEPS_CHANGED".equals(intent.getAction())) {
                long time = LorvivelTimeStampUtil.getInstance().getTime(context);
                recordSteps(StepDetectionService.this, time, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
            }
		}

	};

	/**
	 * Does nothing when custom steps are disabled; otherwise both receivers are registered before
	 * CustomStepDetectorServiceWithWakelock is started.
	 */
	public final void startCustomStepsDetection() {

        if (!PreferenceStore.getInstance(this).isCustomStepsEnabled()) {
            return;
        }

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.steps.STEPS_CHANGED");
		registerNotExported(stepsChangedReceiver, filter);

		IntentFilter stopFilter = new IntentFilter();
		stopFilter.addAction("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID");
		registerNotExported(stopCustomReceiver, stopFilter);

		startService(new Intent(this, CustomStepDetectorServiceWithWakelock.class));
		reportToDeviceState("startCustom");

		Logger.log(getApplicationContext(), Logger.Level.DEBUG,
                Logger.Category.SERVICE, Logger.Type.SENSOR,
                getClass().getSimpleName(), "startCustomStepsDetection()", null);
	}

	/**
	 * RECEIVER_NOT_EXPORTED exists only from API 33. It keeps other apps from delivering the step
	 * actions; the custom detector services send them from within this app.
	 */
	private void registerNotExported(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * On the stop action, the custom path is torn down and the hardware path restarted, and a
	 * device without the sensor is left with no detection running.
	 */
	public BroadcastReceiver stopCustomReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
            if ("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID".equals(intent.getAction())) {
                resetStepDetector();
                reportToDeviceState("customToDefault");
                startAndroidStepDetectorSensor();
            }
		}

	};

	public final void stopAndroidStepDetectorSensor() {
		Logger.log(getApplicationContext(), Logger.Level.DEBUG,
                Logger.Category.SERVICE, Logger.Type.SENSOR,
                getClass().getSimpleName(), "stopAndroidStepDetectorSensor()", null);

		// The current minute's count is zeroed without being saved.
		stepCount = INITIAL_VALUE;
		// The guard uses customStepListener because it is nulled below, so a second call
		// unregisters nothing.
		if (sensorManager != null && customStepListener != null) {
			sensorManager.unregisterListener(customStepListener);
			sensorManager.unregisterListener(defaultStepListener);
		}
		sensorManager = null;
		// Nulling customStepListener switches StepHandler to its minute-closing branch and makes
		// the next start create a new counting listener.
		customStepListener = null;

		reportToDeviceState("endDefault");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start command posts one message, with startId attached as arg1.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        handler.sendMessage(msg);

		return super.onStartCommand(intent, flags, startId);
	}
}
