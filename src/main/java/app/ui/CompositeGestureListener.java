package app.ui;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galrivik.barcodereader.BarcodeCaptureActivity;

import camera.CameraManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Mode 0 scrolls and flings a GlucoseChartView, and mode 1 does tap-to-focus in
 * BarcodeCaptureActivity. Other modes keep the default behaviour.
 */
public final class CompositeGestureListener extends GestureDetector.SimpleOnGestureListener {

	public final int mode;
	public final KeyEvent.Callback view;

	public CompositeGestureListener(KeyEvent.Callback view, int mode) {
		this.mode = mode;
		this.view = view;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		switch (mode) {
			case 0:
				// The mask keeps the action code and drops the pointer index bits.
				int action = e.getAction() & 0xff;
				if (action == MotionEvent.ACTION_DOWN) {
					GlucoseChartView glucoseChartView = (GlucoseChartView) view;
					// remember current scroll position when pressing down
					glucoseChartView.lastScrollPoint.x = glucoseChartView.scroller.getStartX();
					glucoseChartView.lastScrollPoint.y = glucoseChartView.scroller.getStartY();
					// abort any running animation
					glucoseChartView.scroller.abortAnimation();
				}
				return true; // return true to start receiving events
			default:
				return super.onDown(e);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		switch (mode) {
			case 0:
				GlucoseChartView glucoseChartView = (GlucoseChartView) view;
				// launch a new fling, starting at current position
				// note: velocityX/velocityY means dragging speed, so
				// invert it to use with flings
				int left = glucoseChartView.scroller.getStartX();
				int top = glucoseChartView.scroller.getStartY();
				// The limits are unbounded, so this fling is never clamped to the chart's extent.
				glucoseChartView.scroller.fling(left, top, (int) -velocityX, (int) -velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
				glucoseChartView.invalidate();
				return true; // return true when event was processed
			default:
				return super.onFling(e1, e2, velocityX, velocityY);
		}

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		switch (mode) {
			case 0:
				GlucoseChartView glucoseChartView = (GlucoseChartView) view;
				// Truncation to int drops sub-pixel distances on each event.
				glucoseChartView.scrollContentBy((int) distanceX, (int) distanceY);
				return true; // return true when event was processed
			default:
				return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		switch (mode) {
			case 1:
				BarcodeCaptureActivity activity = (BarcodeCaptureActivity) view;
				// Focus the camera on the tapped area
				float x = e.getRawX();
				float y = e.getRawY();
				boolean result = true;

				if (activity.cameraSource != null) {
					// Mark that a tap focus was requested
					activity.tapFocusPending = true;

					// Cancel auto focus
					synchronized (activity.cameraSource.lock) {
						if (activity.cameraSource.camera != null) {
							activity.cameraSource.camera.cancelAutoFocus();
						}
					}

					// Find the camera through the first field of type Camera
					Camera camera = null;
					// Only the first Camera-typed field of CameraManager is tried, and the loop
					// stops there even if the read failed or gave null.
					Field[] field = CameraManager.class.getDeclaredFields();
					for (Field value : field) {
						if (value.getType() == Camera.class) {
							value.setAccessible(true);

							try {
								camera = (Camera) value.get(activity.cameraSource);

								if (camera != null) {
									break;
								}

							} catch (IllegalAccessException e1) {
								e1.printStackTrace();
							}

							break;
						}
					}

					if (camera != null) {
						boolean focusModeSupported = false;

						// we need auto focus to cancel focusing on the old area
						List<String> modes = camera.getParameters().getSupportedFocusModes();

						for (String m : modes) {
							if (m.equalsIgnoreCase("continuous-picture")) {
								focusModeSupported = true;
								break;
							}
						}

						// Records whether continuous-picture focus is supported.
						activity.autoFocusEnabled = focusModeSupported;
						camera.cancelAutoFocus();

						Camera.Parameters params = camera.getParameters();
						// AUTO mode makes the autoFocus call below use the tapped area.
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

						int maxFocusAreas = params.getMaxNumFocusAreas();

						// Devices reporting zero focus areas get only the mode change.
						if (maxFocusAreas > 0) {
							int FOCUS_RANGE = 1000;
							int AREA_SIZE = 100;
							// left and top edges of the focus area, kept inside the camera's range
							int newX = Float.valueOf((x / activity.cameraPreview.getWidth()) * (2 * FOCUS_RANGE) - FOCUS_RANGE).intValue();
							if (Math.abs(newX) + AREA_SIZE / 2 > FOCUS_RANGE) {
								newX = newX > 0 ? FOCUS_RANGE - AREA_SIZE : -FOCUS_RANGE + AREA_SIZE / 2;
							} else {
								newX -= AREA_SIZE / 2;
							}
							int newY = Float.valueOf((y / activity.cameraPreview.getHeight()) * (2 * FOCUS_RANGE) - FOCUS_RANGE).intValue();
							if (Math.abs(newY) + AREA_SIZE / 2 > FOCUS_RANGE) {
								newY = newY > 0 ? FOCUS_RANGE - AREA_SIZE : -FOCUS_RANGE + AREA_SIZE / 2;
							} else {
								newY -= AREA_SIZE / 2;
							}
							Rect focusTapArea = new Rect(newX, newY, newX + AREA_SIZE, newY + AREA_SIZE);
							ArrayList<Camera.Area> myFocusArea = new ArrayList<>();
							// 800 falls within Camera.Area's weight range of 1 to 1000.
							myFocusArea.add(new Camera.Area(focusTapArea, 800));
							params.setFocusAreas(myFocusArea);
						}

						try {
							// setParameters may throw RuntimeException. It is ignored and
							// autofocus still runs.
							camera.setParameters(params);
						} catch (Exception e1) {
							// parameters rejected, focus with the current ones
						}

						camera.autoFocus(activity.listener);
					}
				} else {
					result = super.onSingleTapConfirmed(e);
				}
				return result;
			default:
				return super.onSingleTapConfirmed(e);
		}
	}
}
