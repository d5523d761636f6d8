/*
 * Wraps one headset camera. Each control call becomes a ServiceAction request that carries
 * CAMERA_ID and is sent through mHeadset.execute in the calling thread. open() records the
 * listener and handler, and every later callback is posted on that handler. Incoming CAMERA_FRAME
 * events are coalesced through mPendingFrame, so at most one delivery runnable is queued at a
 * time. close(), a CAMERA_CLOSED event and disconnect() all go through release, which clears the
 * listener so the final onClosed or onError is reported once.
 */
package com.tellatec.smartglass.core.internal;

import android.os.Handler;
import android.util.Size;

import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.camera.CameraDevice;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.Bag.Key;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A headset camera, described by a CAMERA_INFO bag. It is its own CameraDevice while open: the
 * listener and handler given to open() get its callbacks until it closes or the headset goes.
 */
class CameraImpl extends CameraDevice {
    private final HeadsetImpl mHeadset;
    private final String mId;
    private final CameraCharacteristics mCharacteristics;
    /**
     * The newest frame not yet delivered. A frame arriving while one is pending replaces it, so a
     * slow listener gets the latest frame instead of a growing queue.
     */
    private final AtomicReference<Bag> mPendingFrame = new AtomicReference<>();
    private Listener mListener; // locked by this
    private Handler mHandler; // locked by this

    /**
     * Missing bag entries fall back to an empty id, no types and a 0x0 sensor size. The
     * CAMERA_TYPE values are copied in their bag order.
     */
    CameraImpl(HeadsetImpl headset, Bag info) {
        mHeadset = headset;
        mId = info.get(Key.CAMERA_ID, "");
        List<Integer> typeList = info.getAll(Key.CAMERA_TYPE);
        int[] types = new int[typeList.size()];
        for (int i = 0; i < types.length; i++)
            types[i] = typeList.get(i);
        mCharacteristics = new CameraCharacteristics(types,
                new Size(info.get(Key.CAMERA_SENSOR_WIDTH, 0), info.get(Key.CAMERA_SENSOR_HEIGHT, 0)));
    }

    @Override
    public String getId() {
        return mId;
    }

    CameraCharacteristics getCharacteristics() {
        return mCharacteristics;
    }

    void open(final Listener listener, Handler handler) {
        // On failure the listener is never stored, so the camera stays unopened and only onError,
        // with the service's error code, is posted.
        final Bag res = request(ServiceAction.CAMERA_OPEN);
        if (res.isError()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(CameraImpl.this, res.getError());
                }
            });
            return;
        }
        // Listener and handler are set together, so a non-null listener always has a handler;
        // release depends on this when it posts.
        synchronized (this) {
            mListener = listener;
            mHandler = handler;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(CameraImpl.this);
            }
        });
    }

    @Override
    public boolean startFrames(int width, int height) {
        Bag req = new Bag();
        req.put(Key.CAMERA_ID, mId);
        req.put(Key.FRAME_WIDTH, width);
        req.put(Key.FRAME_HEIGHT, height);
        // Only whether the service accepted is returned; the actual frame size arrives with each
        // frame.
        return !mHeadset.execute(ServiceAction.CAMERA_START, req).isError();
    }

    @Override
    public void stopFrames() {
        request(ServiceAction.CAMERA_STOP);
    }

    @Override
    public void setZoom(int level) {
        Bag req = new Bag();
        req.put(Key.CAMERA_ID, mId);
        req.put(Key.CAMERA_ZOOM, level);
        // The service's answer is ignored here, as in setTorchMode, stopFrames and autoFocus.
        mHeadset.execute(ServiceAction.CAMERA_ZOOM, req);
    }

    @Override
    public void setTorchMode(boolean on) {
        Bag req = new Bag();
        req.put(Key.CAMERA_ID, mId);
        req.put(Key.TORCH_MODE, on ? 1 : 0);
        mHeadset.execute(ServiceAction.TORCH_SET, req);
    }

    @Override
    public void autoFocus() {
        request(ServiceAction.CAMERA_AUTOFOCUS);
    }

    @Override
    public void close() {
        // The local release runs even if the service refuses, so an open camera always gets
        // onClosed; a later CAMERA_CLOSED event then finds no listener and reports nothing more.
        request(ServiceAction.CAMERA_CLOSE);
        closed();
    }

    /**
     * The headset went away: an open camera reports error 2.
     */
    void disconnect() {
        release(2);
    }

    void handleEvent(ClientEvent event, Bag bag) {
        switch (event) {
            case CAMERA_FRAME: {
                Handler handler;
                synchronized (this) {
                    handler = mHandler;
                }
                // Only a frame that finds the slot empty posts a runnable; later frames just
                // overwrite the slot. For frames A, B and C arriving before the handler runs, A
                // posts, B and C overwrite, and the runnable delivers C alone.
                if (handler != null && mPendingFrame.getAndSet(bag) == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Emptying the slot first lets the next arriving frame post a fresh
                            // runnable.
                            Bag frame = mPendingFrame.getAndSet(null);
                            Listener listener;
                            synchronized (CameraImpl.this) {
                                listener = mListener;
                            }
                            // Both are null after release, which drops a runnable that was already
                            // queued when the camera closed.
                            if (frame == null || listener == null) return;
                            byte[] data = frame.get(Key.FRAME_DATA);
                            // A frame bag without data is skipped; missing size or format fields
                            // read as 0.
                            if (data != null)
                                listener.onFrame(CameraImpl.this, data, frame.get(Key.FRAME_WIDTH, 0),
                                        frame.get(Key.FRAME_HEIGHT, 0), frame.get(Key.FRAME_FORMAT, 0));
                        }
                    });
                }
            } break;
            case CAMERA_CLOSED:
                closed();
                break;
            default:
                break;
        }
    }

    private Bag request(ServiceAction action) {
        Bag req = new Bag();
        req.put(Key.CAMERA_ID, mId);
        return mHeadset.execute(action, req);
    }

    private void closed() {
        release(0);
    }

    /**
     * Forgets the listener and tells it once, on its handler: closed, or the error when one is given.
     */
    private void release(final int error) {
        final Listener listener;
        Handler handler;
        synchronized (this) {
            listener = mListener;
            handler = mHandler;
            mListener = null;
            mHandler = null;
        }
        // Clearing the slot makes any queued frame runnable return without delivering.
        mPendingFrame.set(null);
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (error == 0) listener.onClosed(CameraImpl.this);
                    else listener.onError(CameraImpl.this, error);
                }
            });
        }
    }
}
