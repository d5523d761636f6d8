/*
 * Mirrors one headset sensor for the client. The constructor reads its id and type from a
 * SENSOR_INFO bag. Adding a listener sends SENSOR_REGISTER through the headset only when the
 * listener map goes from empty to one entry, and removing one sends SENSOR_UNREGISTER only when
 * the last listener leaves. Incoming SENSOR bags are turned into a float array and posted to each
 * listener's handler. The listener map is the shared state, and all three paths hold its lock.
 */
package com.tellatec.smartglass.core.internal;

import android.os.Handler;

import com.tellatec.smartglass.core.Sensor;
import com.tellatec.smartglass.core.SensorEventListener;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.Bag.Key;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A headset sensor, described by a SENSOR_INFO bag. The service is asked for events when the first
 * listener registers and told to stop when the last one leaves.
 */
class SensorImpl extends Sensor {
    private final HeadsetImpl mHeadset;
    private final int mId;
    private final int mType;
    private final Map<SensorEventListener, Handler> mListeners = new HashMap<>();

    SensorImpl(HeadsetImpl headset, Bag info) {
        mHeadset = headset;
        // -1 marks a bag without SENSOR_ID or SENSOR_TYPE.
        mId = info.get(Key.SENSOR_ID, -1);
        mType = info.get(Key.SENSOR_TYPE, -1);
    }

    int getId() {
        return mId;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public boolean registerListener(SensorEventListener listener, int samplingRate, Handler handler) {
        // new Handler() binds to the calling thread's looper, so callbacks come back on the
        // registering thread.
        if (handler == null) handler = new Handler();
        synchronized (mListeners) {
            // Only the first listener's samplingRate reaches the service; on an error result the
            // listener is not added and false is returned.
            if (mListeners.isEmpty()) {
                Bag req = new Bag();
                req.put(Key.SENSOR_ID, mId);
                req.put(Key.SENSOR_RATE, samplingRate);
                if (mHeadset.execute(ServiceAction.SENSOR_REGISTER, req).isError()) return false;
            }
            // Registering the same listener again only replaces its handler.
            mListeners.put(listener, handler);
        }
        return true;
    }

    void unregisterListener(SensorEventListener listener) {
        synchronized (mListeners) {
            if (mListeners.remove(listener) != null && mListeners.isEmpty()) {
                Bag req = new Bag();
                req.put(Key.SENSOR_ID, mId);
                mHeadset.execute(ServiceAction.SENSOR_UNREGISTER, req);
            }
        }
    }

    void handleEvent(ClientEvent event, Bag bag) {
        if (event != ClientEvent.SENSOR) return;
        final long timestamp = bag.get(Key.SENSOR_TIMESTAMP, 0L);
        List<Float> valueList = bag.getAll(Key.SENSOR_VALUE);
        final float[] values = new float[valueList.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = valueList.get(i);
        synchronized (mListeners) {
            // Every listener is posted the same values array and timestamp.
            for (final Map.Entry<SensorEventListener, Handler> entry : mListeners.entrySet()) {
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        entry.getKey().onSensorChanged(SensorImpl.this, timestamp, values);
                    }
                });
            }
        }
    }
}
