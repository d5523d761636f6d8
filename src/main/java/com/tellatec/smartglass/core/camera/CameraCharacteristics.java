package com.tellatec.smartglass.core.camera;

import android.util.Size;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties of a headset camera, read with get(key).
 */
public final class CameraCharacteristics {

    public static final class Key<T> {
        private final String mName;

        private Key(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * The camera's types, as the service lists them; Headset.findCamera looks them up.
     */
    public static final Key<int[]> TYPES = new Key<>("TYPES");
    /**
     * The full size of the camera sensor. Frames of a smaller size can be zoomed digitally, by
     * cropping, up to sensor height / frame height times without losing detail.
     */
    public static final Key<Size> SENSOR_SIZE = new Key<>("SENSOR_SIZE");

    private final Map<Key<?>, Object> mValues = new HashMap<>();

    public CameraCharacteristics(int[] types, Size sensorSize) {
        mValues.put(TYPES, types);
        mValues.put(SENSOR_SIZE, sensorSize);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        return (T) mValues.get(key);
    }
}
