/*
 * Watches the accelerometer and calls the listener when the device is shaken. start registers for
 * readings and seeds the filter with resting gravity; each reading adds the change in acceleration
 * magnitude to a sum that loses 10% per reading, and stop unregisters. A non-null sensor field
 * doubles as the started flag.
 */
package com.alvolor.helpchatter;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
    public SensorManager sensorManager;
    public Sensor sensor;
    public float previousMagnitude;
    public float lastMagnitude;
    public float filteredDelta;
    public OnShakeListener listener;

    public interface OnShakeListener {
        void onShake();
    }

    /**
     * True while started.
     */
    public boolean isEnabled() {
        return sensor != null;
    }

    public void setListener(OnShakeListener listener) {
        this.listener = listener;
    }

    public boolean start(SensorManager sensorManager) {
        // Calling start while already started leaves the registration and the filter state
        // unchanged.
        if (sensor != null) {
            return true;
        }

        this.sensorManager = sensorManager;
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            filteredDelta = 0;
            // Seeding both magnitudes with gravity makes the first delta near zero for a device at
            // rest, not about 9.8.
            lastMagnitude = SensorManager.GRAVITY_EARTH;
            previousMagnitude = SensorManager.GRAVITY_EARTH;
        }
        // False when the device has no accelerometer; the detector then stays stopped and
        // isEnabled stays false.
        return sensor != null;
    }

    public void stop() {
        if (sensor == null) {
            return;
        }
        if (sensorManager == null) {
            return;
        }

        sensorManager.unregisterListener(this, sensor);
        sensorManager = null;
        sensor = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        previousMagnitude = lastMagnitude;
        lastMagnitude = (float)Math.sqrt(x * x + y * y + z * z);
        float delta = lastMagnitude - previousMagnitude;
        // Decaying sum of magnitude changes; a large value means a shake
        filteredDelta = filteredDelta * 0.9f + delta;

        // Example: with a zero sum, a jump in magnitude from 9.8 to 21 gives a delta of 11.2, so
        // the sum is 11.2 and onShake fires; it fires again on each reading while the sum stays
        // above 10. A listener must be set before readings arrive.
        if (filteredDelta > 10) {
            listener.onShake();
        }
    }
}
