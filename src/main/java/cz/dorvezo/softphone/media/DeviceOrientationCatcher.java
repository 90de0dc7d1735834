/*
 * Derives a screen rotation from accelerometer and magnetometer readings. startCatching registers
 * one listener for both sensors. Once both have reported, each event builds a rotation matrix and
 * turns pitch and roll into degrees. Those values are averaged over a sliding window and mapped to
 * a Surface.ROTATION_* value, and the callback is called only when that value changes.
 * stopCatching unregisters the listener so catching can be started again.
 */
package cz.dorvezo.softphone.media;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;

public class DeviceOrientationCatcher {
    private static final Log LOG = new Log(DeviceOrientationCatcher.class);

    /**
     * The length of the averaging window for both pitch and roll.
     */
    private int mSmoothness;
    private float[] pitches;
    private float[] rolls;
    private float averagePitch = 0;
    private float averageRoll = 0;
    /**
     * Starts at 0, which equals Surface.ROTATION_0. Because the callback fires only on a change,
     * this starting value is never reported.
     */
    private int orientation = 0;
    private SensorManager mSensorManager;
    private Sensor mAccelerometerSensor;
    private Sensor mMagnetometerSensor;
    private boolean mCatching = false;
    private OnRotationChangedListener callback;
    private SensorEventListener mSensorEventListener = new SensorEventListener() {

        float[] mGravity;
        float[] mGeomagnetic;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Each sensor replaces only its own latest reading, so nothing is computed until both
            // have arrived at least once.
            if (event.sensor == mAccelerometerSensor)
                mGravity = event.values;
            if (event.sensor == mMagnetometerSensor)
                mGeomagnetic = event.values;
            if (mGravity != null && mGeomagnetic != null) {
                float R[] = new float[9];
                float I[] = new float[9];
                // When this returns false, the event is ignored and the averages stay unchanged.
                boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
                if (success) {
                    float orientationValues[] = new float[3];
                    SensorManager.getOrientation(R, orientationValues);
                    // Index 1 is pitch and index 2 is roll, both in radians; addValue converts
                    // them to degrees.
                    averagePitch = addValue(orientationValues[1], pitches);
                    averageRoll = addValue(orientationValues[2], rolls);
                    int newOrientation = calculateOrientation();
                    if (newOrientation != orientation) {
                        orientation = newOrientation;
                        if (callback != null)
                            callback.orientationChanged(orientation);
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    public DeviceOrientationCatcher(@NonNull Context context, int smoothness) {
        // The window is clamped to 1..100 samples. It starts filled with zeros, so the average
        // ramps up over the first mSmoothness events.
        mSmoothness = Math.min(Math.max(smoothness, 1), 100);
        pitches = new float[mSmoothness];
        rolls = new float[mSmoothness];
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public int getOrientation() {
        return orientation;
    }

    // Shifts the window by one, stores the new value in degrees and returns the window's average
    private float addValue(float value, float[] array) {
        // Rounded to whole degrees. For example, with a window of 3 holding [10, 20, 30], adding
        // 40 gives [20, 30, 40] and returns 30.
        value = Math.round(Math.toDegrees(value));
        float sum = 0;
        for (int i = 1; i < mSmoothness; i++) {
            array[i - 1] = array[i];
            sum += array[i];
        }
        array[mSmoothness - 1] = value;
        sum += value;
        return sum / mSmoothness;
    }

    private int calculateOrientation() {
        // Gives hysteresis. While at 0 or 180, it stays portrait as long as the roll is within
        // ±30°. For example, at ROTATION_0 with roll 25 and pitch -5, the result stays ROTATION_0.
        if ((orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) && (averageRoll > -30 && averageRoll < 30)) {
            if (averagePitch > 0)
                return Surface.ROTATION_180;
            else
                return Surface.ROTATION_0;
        } else {
            // From a landscape rotation, portrait returns only when the pitch reaches 30°. For
            // example, at ROTATION_90 with roll 25 and pitch -5, the result becomes ROTATION_270.
            if (Math.abs(averagePitch) >= 30 ) {
                if (averagePitch > 0)
                    return Surface.ROTATION_180;
                else
                    return Surface.ROTATION_0;
            } else {
                if (averageRoll > 0)
                    return Surface.ROTATION_270;
                else
                    return Surface.ROTATION_90;
            }
        }
    }

    /**
     * delay is passed to registerListener as the sampling period for both sensors. A second call
     * while running only logs, so the listener is never registered twice.
     */
    public void startCatching(int delay){
        if(mCatching) {
            LOG.warning("This DeviceOrientationCatcher is already catching!");
            return;
        }
        mSensorManager.registerListener(mSensorEventListener, mAccelerometerSensor, delay);
        mSensorManager.registerListener(mSensorEventListener, mMagnetometerSensor, delay);
        mCatching = true;
        LOG.info("Started catching of device orientation data with delay: " + delay);
    }

    public void stopCatching(){
        // Unregisters from both sensors at once. The window contents and the orientation are kept,
        // so a restart continues from them.
        mSensorManager.unregisterListener(mSensorEventListener);
        mCatching = false;
        LOG.info("Stopped catching of device orientation data");
    }

    public void setChangedCallback(OnRotationChangedListener callback){
        this.callback = callback;
    }

    public interface OnRotationChangedListener{
        void orientationChanged(int orientation);
    }
}
