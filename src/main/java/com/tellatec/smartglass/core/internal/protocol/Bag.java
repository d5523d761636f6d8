package com.tellatec.smartglass.core.internal.protocol;

import android.os.IBinder;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The unit of data exchanged with the headset service: typed keys, each holding one or more values,
 * plus an error code (0 for success) and message. put() sets a key to one value, extend() appends
 * values, get() reads the first value and getAll() every value in order.
 */
public final class Bag {

    /**
     * A typed key. The type parameter is the type of each value stored under the key.
     */
    public static final class Key<T> {
        // headset
        public static final Key<String> HEADSET_ID = new Key<>("HEADSET_ID");
        public static final Key<String> HEADSET_SERIAL = new Key<>("HEADSET_SERIAL");
        public static final Key<Integer> INTERACTION_MODE = new Key<>("INTERACTION_MODE");
        public static final Key<Bag> INTERACTION_RULE = new Key<>("INTERACTION_RULE");
        public static final Key<String> RULE_ACTIVITY = new Key<>("RULE_ACTIVITY");
        public static final Key<Integer> RULE_MODE = new Key<>("RULE_MODE");
        public static final Key<Integer> TORCH_MODE = new Key<>("TORCH_MODE");
        public static final Key<Integer> LASER_MODE = new Key<>("LASER_MODE");
        // display
        public static final Key<IBinder> DISPLAY_TOKEN = new Key<>("DISPLAY_TOKEN");
        public static final Key<Surface> DISPLAY_SURFACE = new Key<>("DISPLAY_SURFACE");
        public static final Key<Integer> DISPLAY_WIDTH = new Key<>("DISPLAY_WIDTH");
        public static final Key<Integer> DISPLAY_HEIGHT = new Key<>("DISPLAY_HEIGHT");
        public static final Key<Integer> DISPLAY_DENSITY = new Key<>("DISPLAY_DENSITY");
        public static final Key<Integer> DISPLAY_FORMAT = new Key<>("DISPLAY_FORMAT");
        public static final Key<Integer> DISPLAY_CLOSE_REASON = new Key<>("DISPLAY_CLOSE_REASON");
        // touchpad
        public static final Key<Integer> TOUCHPAD_FLAGS = new Key<>("TOUCHPAD_FLAGS");
        public static final Key<Integer> TOUCH_ACTION = new Key<>("TOUCH_ACTION");
        // sensors
        public static final Key<Bag> SENSOR_INFO = new Key<>("SENSOR_INFO");
        public static final Key<Integer> SENSOR_ID = new Key<>("SENSOR_ID");
        public static final Key<Integer> SENSOR_TYPE = new Key<>("SENSOR_TYPE");
        public static final Key<Integer> SENSOR_RATE = new Key<>("SENSOR_RATE");
        public static final Key<Float> SENSOR_VALUE = new Key<>("SENSOR_VALUE");
        public static final Key<Long> SENSOR_TIMESTAMP = new Key<>("SENSOR_TIMESTAMP");
        // cameras
        public static final Key<Bag> CAMERA_INFO = new Key<>("CAMERA_INFO");
        public static final Key<String> CAMERA_ID = new Key<>("CAMERA_ID");
        public static final Key<Integer> CAMERA_TYPE = new Key<>("CAMERA_TYPE");
        public static final Key<Integer> CAMERA_SENSOR_WIDTH = new Key<>("CAMERA_SENSOR_WIDTH");
        public static final Key<Integer> CAMERA_SENSOR_HEIGHT = new Key<>("CAMERA_SENSOR_HEIGHT");
        public static final Key<Integer> CAMERA_ZOOM = new Key<>("CAMERA_ZOOM");
        public static final Key<Integer> FRAME_WIDTH = new Key<>("FRAME_WIDTH");
        public static final Key<Integer> FRAME_HEIGHT = new Key<>("FRAME_HEIGHT");
        public static final Key<Integer> FRAME_FORMAT = new Key<>("FRAME_FORMAT");
        public static final Key<byte[]> FRAME_DATA = new Key<>("FRAME_DATA");
        // voice
        public static final Key<Integer> VOICE_FLAGS = new Key<>("VOICE_FLAGS");
        public static final Key<IBinder> VOICE_TOKEN = new Key<>("VOICE_TOKEN");
        public static final Key<Integer> VOICE_INDEX = new Key<>("VOICE_INDEX");
        public static final Key<IBinder> VOICE_GRAMMAR_TOKEN = new Key<>("VOICE_GRAMMAR_TOKEN");
        public static final Key<Bag> VOICE_GRAMMAR_ITEM = new Key<>("VOICE_GRAMMAR_ITEM");
        public static final Key<Integer> VOICE_GRAMMAR_ITEM_TYPE = new Key<>("VOICE_GRAMMAR_ITEM_TYPE");
        public static final Key<String> VOICE_GRAMMAR_ITEM_TOKEN = new Key<>("VOICE_GRAMMAR_ITEM_TOKEN");
        public static final Key<Integer> VOICE_GRAMMAR_ITEM_TAG = new Key<>("VOICE_GRAMMAR_ITEM_TAG");
        public static final Key<Integer> VOICE_GRAMMAR_ITEM_MIN = new Key<>("VOICE_GRAMMAR_ITEM_MIN");
        public static final Key<Integer> VOICE_GRAMMAR_ITEM_MAX = new Key<>("VOICE_GRAMMAR_ITEM_MAX");

        private final String mName;

        private Key(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    private final Map<Key<?>, List<Object>> mValues = new LinkedHashMap<>();
    private final int mError;
    private final String mErrorMessage;

    /**
     * An empty bag without error.
     */
    public Bag() {
        this(0, null);
    }

    /**
     * An error result: code 0 means success, any other code is an error.
     */
    public Bag(int error, String errorMessage) {
        mError = error;
        mErrorMessage = errorMessage;
    }

    /**
     * Sets the key to this single value, replacing any values it had.
     */
    public synchronized <T> void put(Key<T> key, T value) {
        List<Object> l = new ArrayList<>(1);
        l.add(value);
        mValues.put(key, l);
    }

    /**
     * Appends the values, in order, after any values the key already has.
     */
    public synchronized <T> void extend(Key<T> key, Collection<? extends T> values) {
        List<Object> l = mValues.get(key);
        if (l == null) {
            l = new ArrayList<>(values.size());
            mValues.put(key, l);
        }
        l.addAll(values);
    }

    /**
     * The first value of the key, or null when the key is absent.
     */
    public <T> T get(Key<T> key) {
        return get(key, null);
    }

    /**
     * The first value of the key, or def when the key is absent.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Key<T> key, T def) {
        List<Object> l = mValues.get(key);
        if (l == null || l.isEmpty()) return def;
        return (T) l.get(0);
    }

    /**
     * Every value of the key in order, as a new list; empty when the key is absent.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> getAll(Key<T> key) {
        List<Object> l = mValues.get(key);
        if (l == null) return new ArrayList<>();
        return new ArrayList<>((List<T>) (List<?>) l);
    }

    public synchronized boolean contains(Key<?> key) {
        return mValues.containsKey(key);
    }

    public int getError() {
        return mError;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public boolean isError() {
        return mError != 0;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("Bag");
        if (mError != 0) sb.append("(error ").append(mError).append(": ").append(mErrorMessage).append(')');
        sb.append('{');
        String sep = "";
        for (Map.Entry<Key<?>, List<Object>> e : mValues.entrySet()) {
            sb.append(sep).append(e.getKey()).append('=');
            List<Object> l = e.getValue();
            sb.append(l.size() == 1 ? String.valueOf(l.get(0) instanceof byte[] ? "byte[" + ((byte[]) l.get(0)).length + "]" : l.get(0)) : l.toString());
            sep = ", ";
        }
        return sb.append('}').toString();
    }
}
