package com.tellatec.smartglass.core;

import androidx.annotation.NonNull;

/**
 * Receives the values of a headset sensor.
 */
public interface SensorEventListener {
    void onSensorChanged(@NonNull Sensor sensor, long timestamp, @NonNull float[] values);
}
