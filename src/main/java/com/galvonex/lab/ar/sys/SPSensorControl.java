/*
 * Turns Android sensor readings into orientation, accelerometer, magnetic-field and
 * rotation-matrix notifications for registered callbacks. In the advanced mode, one
 * SensorEventHandler receives both accelerometer and magnetic events and low-pass filters each.
 * After either kind of event it derives a rotation matrix, remaps it for the display rotation and
 * converts it to azimuth, pitch and roll in degrees. In the basic mode, another handler forwards
 * the platform orientation sensor readings instead. Both handlers share the outer filtered arrays,
 * pause flags, callback lists and time and degree thresholds. The constructor must run with an
 * authorized SPEnv so that the sensor manager exists before any start or add method is called.
 */
package com.galvonex.lab.ar.sys;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.view.Surface;

import com.galvonex.lab.ar.SPEnv;

import java.util.ArrayList;
import java.util.List;

public class SPSensorControl {
	private final static String TAG = SPSensorControl.class.getSimpleName();

	/**
	 * Values for orientationType: ADVANCE fuses accelerometer and magnetic field, BASIC reads the
	 * orientation sensor.
	 */
	public static final int ORIENTATION_BASIC = 0;
	public static final int ORIENTATION_ADVANCE = 1;

	private SensorManager sensorManager;

	private boolean hasRotationCallbacks;
	private boolean orientationPaused, accelerometerPaused, geoMagneticPaused;
	/**
	 * The zero-filled arrays seed the low-pass filters, so filtered accelerometer and magnetic
	 * values start near zero and approach the real readings over many events.
	 */
	private float[] orientationValues = new float[3], accelerometerValues = new float[3], geoMagneticValues = new float[3];
	/**
	 * Minimum milliseconds between reported orientation readings, taken from the global config or
	 * 0, which lets every strictly later timestamp through; the fallback to basic mode raises 0 to
	 * 200.
	 */
	private int orientationType, orientationDelayMillis = SPEnv.getInstance()
			.getGlobalConfig().has("orientation_minimum_time_interval") ? SPEnv
			.getInstance().getGlobalConfig()
			.optInt("orientation_minimum_time_interval") : 0;
	/**
	 * Minimum azimuth change in degrees between consecutive gated readings for callbacks to fire;
	 * 0 lets every gated reading through, and the basic-mode fallback raises 0 to 1.
	 */
	private float orientationFilterDegree = SPEnv.getInstance()
			.getGlobalConfig().has("orientation_minimum_degree_interval") ? SPEnv
			.getInstance().getGlobalConfig()
			.optInt("orientation_minimum_degree_interval") : 0;
	/**
	 * Failed rotation-matrix attempts tolerated before falling back to basic mode; sensorDelay
	 * stays -1 until the constructor resolves it.
	 */
	private int orientationFailRetries, sensorDelay = -1;

	private List<OrientationChangedCallback> orientationCallbacks = new ArrayList<OrientationChangedCallback>();
	private List<AccelerometerChangedCallback> accelerometerCallbacks = new ArrayList<AccelerometerChangedCallback>();
	private List<GeoMagneticChangedCallback> geoMagneticCallbacks = new ArrayList<GeoMagneticChangedCallback>();
	private List<RotationMatrixChangedCallback> rotationMatrixCallbacks = new ArrayList<RotationMatrixChangedCallback>();
	private Context context;
	/**
	 * interval is only compared inside the change-rate check; displayRotation is set by
	 * setDisplayRotaion and, at its initial -1, matches no case in the upright azimuth offset.
	 */
	private int interval = 1000, displayRotation = -1;

	public int getOrientationType() {
		return orientationType;
	}

	public void setOrientationType(int mode) {
		this.orientationType = mode;
	}

	/**
	 * Receives events from either the legacy SensorListener or the SensorEventListener API and
	 * routes both into processSensorData with a millisecond timestamp. Each instance keeps its own
	 * timing, retry and matrix state, while the filtered readings and callbacks live in the outer
	 * class.
	 */
	private final class SensorEventHandler implements CombinedSensorListener {
		float[] filteredAccelerometer, filteredGeoMagnetic;

		@Override
		public final void onSensorChanged(int sensorType, float[] values) {

			// map legacy SensorListener ids to Sensor types
			if (sensorType == SensorManager.SENSOR_ORIENTATION)
				sensorType = Sensor.TYPE_ORIENTATION;
			else if (sensorType == SensorManager.SENSOR_MAGNETIC_FIELD)
				sensorType = Sensor.TYPE_MAGNETIC_FIELD;
			else if (sensorType == SensorManager.SENSOR_ACCELEROMETER)
				sensorType = Sensor.TYPE_ACCELEROMETER;

			// The lock is this handler, so the two handler instances do not exclude each other;
			// legacy events carry no timestamp, so wall-clock time is used.
			synchronized (this) {
				processSensorData(sensorType, values,
						System.currentTimeMillis());
			}
		}

		@Override
		public final void onAccuracyChanged(int sensor, int accuracy) {
		}

		@Override
		public final void onSensorChanged(SensorEvent event) {
			synchronized (this) {
				// SensorEvent timestamps are nanoseconds; dividing by 1e6 yields milliseconds to
				// match orientationDelayMillis.
				processSensorData(event.sensor.getType(), event.values,
						(long) (event.timestamp / 1e6));
			}
		}

		@Override
		public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		long lastEventTime, currentTime = 0, elapsedTime = 0, lastSampleTime = 0, lastChangeTime = 0;
		float azimuth = 0, pitch = 0, roll = 0, previousAzimuth = 0,
				previousPitch = 0, previousRoll = 0, changeRate = 0,
				lastReportedAzimuth;
		
		/**
		 * 16-element arrays make getRotationMatrix and remapCoordinateSystem work with 4x4
		 * matrices; outR is reused, so callbacks receive clones of it.
		 */
		float[] R = new float[16];
		float[] I = new float[16];
		float[] outR = new float[16];
		float[] orientation = new float[3];
		int retryCount;
		float smoothingFactor = .05f;

		/**
		 * Magnetic and accelerometer readings are filtered, forwarded, then fall through to the
		 * fused orientation below, while basic orientation readings are handled and returned
		 * inside the switch.
		 */
		private void processSensorData(int sensorType, float[] values,
				long sensorTimeStamp) {
			// Time gate: lastEventTime advances only when more than orientationDelayMillis has
			// passed, and later checks treat lastEventTime == sensorTimeStamp as "this reading
			// passed". With a 200 ms delay and lastEventTime 1000, a reading at 1150 is held back
			// and one at 1201 is reported.
			if ((sensorTimeStamp - lastEventTime) > orientationDelayMillis) {
				lastEventTime = sensorTimeStamp;
			}
			switch (sensorType) {
			case Sensor.TYPE_MAGNETIC_FIELD:
				// low-pass filter against the previous reading
				filteredGeoMagnetic = values.clone();
				// Each axis keeps 5% of the new reading and 95% of the previous filtered value;
				// with a previous value of 0 and a raw 40, the result is 2.
				filteredGeoMagnetic[0] = filteredGeoMagnetic[0] * smoothingFactor + geoMagneticValues[0]
						* (1 - smoothingFactor);
				filteredGeoMagnetic[1] = filteredGeoMagnetic[1] * smoothingFactor + geoMagneticValues[1]
						* (1 - smoothingFactor);
				filteredGeoMagnetic[2] = filteredGeoMagnetic[2] * smoothingFactor + geoMagneticValues[2]
						* (1 - smoothingFactor);

				// A fresh array is assigned on each reading, so arrays already handed to callbacks
				// are not overwritten by later readings.
				geoMagneticValues = filteredGeoMagnetic.clone();
				if (!geoMagneticPaused) {
					for (GeoMagneticChangedCallback callback : geoMagneticCallbacks) {
						callback.onGeoMagneticChanged(geoMagneticValues);
					}
				}
				// Falls through to the rotation-matrix computation after the switch.
				break;

			case Sensor.TYPE_ACCELEROMETER:
				// low-pass filter against the previous reading
				filteredAccelerometer = values.clone();
				filteredAccelerometer[0] = filteredAccelerometer[0]
						* smoothingFactor + accelerometerValues[0]
						* (1 - smoothingFactor);
				filteredAccelerometer[1] = filteredAccelerometer[1]
						* smoothingFactor + accelerometerValues[1]
						* (1 - smoothingFactor);
				filteredAccelerometer[2] = filteredAccelerometer[2]
						* smoothingFactor + accelerometerValues[2]
						* (1 - smoothingFactor);

				accelerometerValues = filteredAccelerometer.clone();
				if (!accelerometerPaused) {
					for (AccelerometerChangedCallback callback : accelerometerCallbacks) {
						callback.onAccelerometerChanged(accelerometerValues);
					}
				}
				break;

			case Sensor.TYPE_ORIENTATION:
				orientationValues = values.clone();

				// Shifts azimuth by 90 degrees, wrapping with % 360: 300 becomes 30.
				if (SPEnv.arOrientation == 2) {
					orientationValues[0] = (orientationValues[0] + 90) % 360;
				}

				currentTime = sensorTimeStamp;
				azimuth = orientationValues[0];
				pitch = orientationValues[1];
				roll = orientationValues[2];

				// A zero lastSampleTime marks the first orientation sample, which only seeds the
				// previous values.
				if (lastSampleTime == 0) {
					lastSampleTime = currentTime;
					lastChangeTime = currentTime;
					previousAzimuth = azimuth;
					previousPitch = pitch;
					previousRoll = roll;
				} else {
					elapsedTime = currentTime - lastSampleTime;
					// changeRate is the change in the summed angles per millisecond; a sum moving
					// from 100 to 150 over 100 ms gives 0.5, above the 0.2 threshold, which moves
					// lastChangeTime. Samples with equal or older timestamps leave the previous
					// values and lastSampleTime untouched.
					if (elapsedTime > 0) {
						changeRate = Math.abs(azimuth + pitch + roll
								- previousAzimuth - previousPitch - previousRoll)
								/ elapsedTime;
						if (changeRate > 0.2f) {
							if ((currentTime - lastChangeTime) < interval) {
							} else {
							}

							lastChangeTime = currentTime;
						}

						previousAzimuth = azimuth;
						previousPitch = pitch;
						previousRoll = roll;

						lastSampleTime = currentTime;
					}
				}
				
				// Reports only gated readings whose azimuth moved at least orientationFilterDegree
				// since the previous gated reading, and only if lastSampleTime was updated for
				// this sample. lastReportedAzimuth is updated even when nothing is reported, so
				// with a 1 degree filter the gated azimuths 10.0, 10.6, 11.2 report only 10.0,
				// since each later step is 0.6.
				if (!orientationPaused && lastEventTime == sensorTimeStamp) {
					if (Math.abs(orientationValues[0] - lastReportedAzimuth) >= orientationFilterDegree
							&& lastSampleTime == currentTime) {
						for (OrientationChangedCallback callback : orientationCallbacks) {
							callback.onOrientationChanged(orientationValues);
						}
					}
					lastReportedAzimuth = orientationValues[0];					
				}
				// Basic orientation readings never reach the rotation-matrix code.
				return;

			}

			// getRotationMatrix combines gravity and magnetic field; R is filled only when it
			// returns true.
			if (accelerometerValues != null && geoMagneticValues != null
					&& !orientationPaused) {
				boolean success = SensorManager.getRotationMatrix(R, I,
						accelerometerValues, geoMagneticValues);

				if (success) {
					// The rotation here comes from SPEnv on every computation, independent of the
					// displayRotation field.
					int displaRotation = SPEnv
							.getDisplayRotation(context);

					// Remapping happens here only for rotation-matrix consumers; each gets its own
					// copy of outR plus the rotation used. An unmatched rotation leaves outR as it
					// was last filled.
					if (rotationMatrixCallbacks.size() > 0) {
						switch (displaRotation) {
						case Surface.ROTATION_0:
							SensorManager.remapCoordinateSystem(R,
									SensorManager.AXIS_X, SensorManager.AXIS_Y,
									outR);
							break;

						case Surface.ROTATION_90:
							SensorManager
									.remapCoordinateSystem(
											R,
											SensorManager.AXIS_Y,
											SensorManager.AXIS_MINUS_X, outR);
							break;

						case Surface.ROTATION_180:
							SensorManager.remapCoordinateSystem(R,
									SensorManager.AXIS_MINUS_X,
									SensorManager.AXIS_MINUS_Y, outR);
							break;

						case Surface.ROTATION_270:
							SensorManager
									.remapCoordinateSystem(
											R,
											SensorManager.AXIS_MINUS_Y,
											SensorManager.AXIS_X, outR);
							break;

						default:
							break;
						}

						for (RotationMatrixChangedCallback callback : rotationMatrixCallbacks) {
							callback.onRotationMatrixChanged(outR.clone(), displaRotation);
						}

					}

					// device held upright, or no rotation matrix consumers
					boolean upright = hasRotationCallbacks
							&& ((Math.abs(accelerometerValues[0]) < 4 && Math
									.abs(accelerometerValues[1]) < 4))
							|| !hasRotationCallbacks;

					// Because && binds tighter than ||, upright is true when no rotation callback
					// is registered, or when both x and y accelerations are below 4 in magnitude;
					// with a callback, x=2, y=3 counts as upright and x=5 does not.
					if (upright) {
						switch (displaRotation) {
						case Surface.ROTATION_0:
							SensorManager.remapCoordinateSystem(R,
									SensorManager.AXIS_Y,
									SensorManager.AXIS_Z, outR);
							break;

						case Surface.ROTATION_90:
							SensorManager.remapCoordinateSystem(R,
									SensorManager.AXIS_Y,
									SensorManager.AXIS_X, outR);
							break;

						case Surface.ROTATION_180:
							SensorManager.remapCoordinateSystem(R,
									SensorManager.AXIS_X,
									SensorManager.AXIS_Y, outR);
							break;

						case Surface.ROTATION_270:
							SensorManager.remapCoordinateSystem(R,
									SensorManager.AXIS_Z,
									SensorManager.AXIS_Y, outR);
							break;

						default:
							break;
						}

					} else {
						// Every rotation uses the same X/Z remap when not upright.
						switch (displaRotation) {
						case Surface.ROTATION_0:
						case Surface.ROTATION_90:
						case Surface.ROTATION_180:
						case Surface.ROTATION_270:
						default:
							SensorManager.remapCoordinateSystem(R,
									SensorManager.AXIS_X, SensorManager.AXIS_Z,
									outR);
							break;
						}
					}

					// getOrientation yields azimuth, pitch and roll in radians, converted to
					// degrees here.
					SensorManager.getOrientation(outR, orientation);
					orientation[0] = (float) Math.toDegrees(orientation[0]);
					orientation[1] = (float) Math.toDegrees(orientation[1]);
					orientation[2] = (float) Math.toDegrees(orientation[2]);

					if (upright) {

						// Upright readings move azimuth back 90 degrees and derive pitch from
						// roll, leaving roll as is. For ROTATION_0 a roll of 30 gives pitch -120,
						// and a roll of exactly 0 gives 90.
						switch (displaRotation) {
						case Surface.ROTATION_0:
							orientation[0] -= 90;
							orientation[1] = -orientation[2];
							orientation[1] = -orientation[2]
									- (orientation[2] == 0 ? -90 : 90);
							break;

						case Surface.ROTATION_90:
							orientation[0] -= 90;

							orientation[1] = -orientation[2]
									- (orientation[2] >= 0 ? -180 : 180);
							break;

						case Surface.ROTATION_180:
							orientation[0] -= 90;
							orientation[1] = -orientation[2]
									- (orientation[2] == 0 ? -90 : 90);
							break;

						case Surface.ROTATION_270:
							orientation[0] -= 90;
							orientation[1] = -orientation[2]
									- (orientation[2] > 0 ? -180 : 180);
							// This second assignment replaces the first: roll 30 gives pitch 60,
							// roll -30 gives 120 and roll -120 gives -150.
							orientation[1] = -orientation[2]
									- (orientation[2] > 0 ? -90
											: orientation[2] > -90 ? -90
													: 270);
							break;

						default:
							break;
						}
					} else {
						switch (displaRotation) {
						case Surface.ROTATION_0:
							orientation[1] -= 90;
							break;

						case Surface.ROTATION_90:
							orientation[1] -= 90;
							break;

						case Surface.ROTATION_180:
							break;

						case Surface.ROTATION_270:
							// A positive pitch is negated and any other is lowered by 90: 20
							// becomes -20, -20 becomes -110.
							orientation[1] = orientation[1] > 0 ? -orientation[1]
									: orientation[1] - 90;
							break;

						default:
							break;
						}
					}

					if (upright) {
						// Uses the displayRotation field from setDisplayRotaion rather than the
						// local rotation, adding 90, 180 or 270 degrees to azimuth.
						switch (displayRotation) {
						case Surface.ROTATION_90:
							orientation[0] += 90;
							break;

						case Surface.ROTATION_180:
							orientation[0] += 180;
							break;

						case Surface.ROTATION_270:
							orientation[0] += 270;
							break;

						case Surface.ROTATION_0:
						default:
							break;
						}
					}

					// Wraps azimuth into 0 up to 360: -30 becomes 330 and 400 becomes 40. After
					// the -90 shift and the offsets the input stays above -360, so the result is
					// never negative.
					orientation[0] = (orientation[0] + 360) % 360;

					// A copy, so the reused orientation buffer does not change arrays passed to
					// callbacks.
					orientationValues = orientation.clone();
					if (!orientationPaused && lastEventTime == sensorTimeStamp) {
						if (Math.abs(orientationValues[0] - lastReportedAzimuth) >= orientationFilterDegree) {
							for (OrientationChangedCallback callback : orientationCallbacks)
								callback.onOrientationChanged(orientationValues);							
						}
						// As in the basic path, the degree filter compares gated readings only.
						lastReportedAzimuth = orientationValues[0];					
					}

				} else {
					// retryCount counts failed matrices and is not reset by successes here; with
					// the default of 50, the 52nd failure triggers the fallback.
					if (retryCount > orientationFailRetries) {
						// fall back to the basic orientation sensor
						stopOrientationListener();
						orientationType = ORIENTATION_BASIC;
						if (SPSensorControl.this.orientationDelayMillis == 0)
							SPSensorControl.this.orientationDelayMillis = 200;

						if (SPSensorControl.this.orientationFilterDegree == 0)
							SPSensorControl.this.orientationFilterDegree = 1;

						startOrientationListener();
					} else {
						retryCount++;
					}
				}
			}
		}
	}

	/**
	 * Returns early without a context or sensor manager when SPEnv is not authorized, so the start
	 * and add methods then have no manager to register with.
	 */
	public SPSensorControl(Context context) {

		if (!SPEnv.getInstance().isAuthorized())
			return;

		this.context = context;

		boolean forceBasicOrientation = SPEnv.getInstance().getGlobalConfig()
				.optBoolean("sensor_orientation_without_accelerometer");

		// The whole expression requires !forceBasicOrientation, which also makes the left part
		// true, so the type is ADVANCE exactly when the config flag is false.
		this.orientationType = (SPReflect.isGetRotationAvailable()
				|| !forceBasicOrientation) && !forceBasicOrientation ? ORIENTATION_ADVANCE
				: ORIENTATION_BASIC;

		String failRetries = SPEnv.getInstance().getGlobalConfig()
				.optString("sensor_orientation_fail_retries");

		// An empty value gives 50; a non-numeric one throws NumberFormatException out of the
		// constructor.
		this.orientationFailRetries = failRetries.length() == 0 ? 50
				: Integer.parseInt(failRetries);

		try {
			// A non-empty value is read as the name of a public static int field of SensorManager,
			// such as SENSOR_DELAY_UI; getInt(null) works because the field is static. Any failure
			// leaves -1, replaced by SENSOR_DELAY_GAME below.
			this.sensorDelay = SPEnv.getInstance().getGlobalConfig()
					.optString("orientation_sensor_delay_type").length() == 0 ? SensorManager.SENSOR_DELAY_GAME
					: SensorManager.class.getField(
							SPEnv.getInstance().getGlobalConfig()
									.optString("orientation_sensor_delay_type"))
							.getInt(null);
		} catch (NoSuchFieldException ex) {
		} catch (IllegalAccessException ex) {
		} catch (Exception ex) {
		}

		if (sensorDelay == -1)
			sensorDelay = SensorManager.SENSOR_DELAY_GAME;

		if (sensorManager == null)
			sensorManager = (SensorManager) this.context
					.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Lets one handler object serve both the legacy and the current sensor listener APIs.
	 */
	private interface CombinedSensorListener extends SensorEventListener,
			SensorListener {
	}

	public final boolean addOrientationListener(SensorEventListener listener) {
		// The non-short-circuit & attempts both registrations even if the first fails, and returns
		// true only when both succeed.
		if (this.orientationType == SPSensorControl.ORIENTATION_ADVANCE)
			return sensorManager.registerListener(listener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					sensorDelay)
					& sensorManager.registerListener(listener,
							sensorManager
									.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
							sensorDelay);
		else
			return sensorManager.registerListener(listener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					sensorDelay);
	}

	public final boolean addAccelerometerListener(SensorEventListener listener) {
		return sensorManager
				.registerListener(listener,
						sensorManager
								.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						sensorDelay);
	}

	public final void removeListener(SensorEventListener listener) {
		sensorManager.unregisterListener(listener);
	}

	/**
	 * Unregisters only from the first sensor of the given type; the int is a sensor type, and
	 * nothing happens when the device has none.
	 */
	public final void removeListener(SensorEventListener listener,
			int accelerometer) {

		List<Sensor> listSensors = getSensorList(accelerometer);

		if (listSensors.size() > 0) {
			sensorManager.unregisterListener(listener, listSensors.get(0));
		}
	}

	public final boolean startOrientationListener() {
		// In advanced mode the accelerometerListener handler receives both accelerometer and
		// magnetic events, the pair processSensorData needs for the rotation matrix.
		return this.orientationType == ORIENTATION_ADVANCE ? addOrientationListener(accelerometerListener)
				: addOrientationListener(orientationListener);
	}

	public final boolean startAccelerometerListener() {
		return addAccelerometerListener(accelerometerListener);
	}

	public final void stopOrientationListener() {
		if (this.orientationType == ORIENTATION_ADVANCE)
			removeListener(accelerometerListener);
		else
			removeListener(orientationListener);
	}

	public final void stopAccelerometerListener() {
		removeListener(accelerometerListener);
	}

	private List<Sensor> getSensorList(int accelerometer) {
		return sensorManager.getSensorList(accelerometer);
	}

	private boolean isSensorSupported(int sensorType) {
		return getSensorList(sensorType).size() > 0;

	}

	final public boolean isOrientationSupported() {
		return isSensorSupported(Sensor.TYPE_ORIENTATION);
	}

	final public boolean isAccelerometerSupported() {
		return isSensorSupported(Sensor.TYPE_ACCELEROMETER);
	}

	/**
	 * Separate handler instances give the basic and advanced modes separate timing and retry
	 * state.
	 */
	private final SensorEventListener orientationListener = new SensorEventHandler();
	private final SensorEventListener accelerometerListener = new SensorEventHandler();

	public void setOrientationDelayMillis(int value) {
		orientationDelayMillis = value;
	}

	public void setOrientationFilterDegree(float value) {
		orientationFilterDegree = value;
	}

	public interface OrientationChangedCallback {

		/**
		 * Notify the listener of a new orientation reading (azimuth, pitch,
		 * roll) in degrees.
		 * 
		 * @param values
		 *            Orientation values.
		 */
		public void onOrientationChanged(float values[]);
	}

	public interface AccelerometerChangedCallback {

		/**
		 * Notify the listener of a new filtered accelerometer reading.
		 * 
		 * @param values
		 *            Acceleration along the x, y and z axes.
		 */
		public void onAccelerometerChanged(float values[]);
	}

	public interface GeoMagneticChangedCallback {
		public void onGeoMagneticChanged(float values[]);
	}

	public interface RotationMatrixChangedCallback {
		public void onRotationMatrixChanged(float values[], int displayRotation);
	}

	public interface SensorChangedCallback extends
			AccelerometerChangedCallback, OrientationChangedCallback {

	}

	/**
	 * Returns the callback's current index, used as its id for removal. Removing one shifts every
	 * later callback down one place, so ids handed out for them no longer match their positions.
	 */
	public int addOrientationChangedCallback(
			OrientationChangedCallback callback) {
		orientationCallbacks.add(callback);
		return orientationCallbacks.size() - 1;
	}

	public int addAccelerometerChangedCallback(
			AccelerometerChangedCallback callback) {
		accelerometerCallbacks.add(callback);
		return accelerometerCallbacks.size() - 1;
	}

	public void removeOrientationChangedCallback(int id) {
		// Ids at or past the end are ignored; negative ids reach ArrayList.remove and throw
		// IndexOutOfBoundsException.
		if (id < orientationCallbacks.size())
			orientationCallbacks.remove(id);
	}

	public void removeAccelerometerChangedCallback(int id) {
		if (id < accelerometerCallbacks.size())
			accelerometerCallbacks.remove(id);
	}

	public int addGeoMagneticChangedCallback(GeoMagneticChangedCallback callback) {
		geoMagneticCallbacks.add(callback);
		return geoMagneticCallbacks.size() - 1;
	}

	public void removeGeoMagneticChangedCallback(int id) {
		if (id < geoMagneticCallbacks.size())
			geoMagneticCallbacks.remove(id);
	}

	public int addRotationMatrixChangedCallback(
			RotationMatrixChangedCallback callback) {
		// A registered callback makes the upright decision depend on accelerometer tilt.
		hasRotationCallbacks = true;
		rotationMatrixCallbacks.add(callback);
		return rotationMatrixCallbacks.size() - 1;
	}

	public void removeRotationMatrixChangedCallback(int id) {
		if (id < rotationMatrixCallbacks.size())
			rotationMatrixCallbacks.remove(id);

		// Once the list is empty, every fused reading is treated as upright again.
		if (rotationMatrixCallbacks.size() == 0)
			hasRotationCallbacks = false;

	}

	/**
	 * Pausing orientation also skips the whole rotation-matrix computation, including
	 * rotation-matrix callbacks and the failure count.
	 */
	public void setOrientationPaused(boolean paused) {
		orientationPaused = paused;
	}

	/**
	 * Filtering continues while paused, so accelerometer values stay current for the fused
	 * orientation.
	 */
	public void setAccelerometerPaused(boolean paused) {
		accelerometerPaused = paused;
	}

	public void setInterval(int value) {
		this.interval = value;
	}

	public void setDisplayRotaion(int displayRotation) {
		this.displayRotation = displayRotation;
	}

}
