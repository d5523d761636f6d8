package com.tellatec.smartglass.core;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A headset sensor, from Headset.getSensorList.
 */
public abstract class Sensor {
    /**
     * The sensor type, as the service reports it.
     */
    public abstract int getType();

    /**
     * Registers the listener for this sensor's events, delivered on the handler (or on the calling
     * thread's looper when null).
     *
     * @return true if the service accepted the registration
     */
    public abstract boolean registerListener(@NonNull SensorEventListener listener, int samplingRate,
                                             @Nullable Handler handler);
}
