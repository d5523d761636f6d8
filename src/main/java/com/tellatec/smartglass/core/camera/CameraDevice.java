package com.tellatec.smartglass.core.camera;

import androidx.annotation.NonNull;

/**
 * An open headset camera, given by Headset.openCamera through Listener.onOpened. Frames flow to
 * the listener between startFrames and stopFrames.
 */
public abstract class CameraDevice {

    /**
     * Camera callbacks, invoked on the handler given to Headset.openCamera.
     */
    public interface Listener {
        void onOpened(@NonNull CameraDevice camera);

        /**
         * The camera was closed, by close() or by the service.
         */
        void onClosed(@NonNull CameraDevice camera);

        /**
         * The camera could not be opened, or was lost (error 2: the headset disconnected).
         */
        void onError(@NonNull CameraDevice camera, int error);

        /**
         * One frame: data in the given ImageFormat (NV21 from the headset) and size.
         */
        void onFrame(@NonNull CameraDevice camera, @NonNull byte[] data, int width, int height, int format);
    }

    @NonNull
    public abstract String getId();

    /**
     * Start sending frames of the requested size; the camera may send another size, which each
     * frame states.
     *
     * @return true if the camera started
     */
    public abstract boolean startFrames(int width, int height);

    public abstract void stopFrames();

    /**
     * Set the digital zoom level, 0 for none.
     */
    public abstract void setZoom(int level);

    /**
     * Turn the camera's flash light on or off.
     */
    public abstract void setTorchMode(boolean on);

    /**
     * Focus once.
     */
    public abstract void autoFocus();

    /**
     * Close the camera; onClosed follows.
     */
    public abstract void close();
}
