package com.tellatec.smartglass.core;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.camera.CameraDevice;

import java.util.List;

/**
 * The object for managing a connected headset.
 */
public abstract class Headset {

    /**
     * Touchpad flags are distinct bits (1, 2, 4), so they can be OR-ed into the flags argument of
     * registerTouchEventCallback. For example, OVERRIDE_ALL | INHIBIT_UI_OPTIMIZATION is 6. A new
     * flag must take the next free bit, 8, or it would alias an existing combination.
     */
    public static final int TOUCHPAD_FLAG_OVERRIDE_NAVIGATION = 1;
    public static final int TOUCHPAD_FLAG_OVERRIDE_ALL = 2;
    public static final int TOUCHPAD_FLAG_INHIBIT_UI_OPTIMIZATION = 4;

    /**
     * Voice flags are single bits from 1 to 32 that are OR-ed together for configureVoiceCommands.
     * For example, INHIBIT_GO_BACK | INHIBIT_DISPLAY_WAKEUP gives 34, and 0 sets none. They are
     * separate from the touchpad flags, so the same number means different things in each set.
     */
    public static final int VOICE_FLAG_INHIBIT_COMMAND_DISCOVERY = 1;
    public static final int VOICE_FLAG_INHIBIT_GO_BACK = 2;
    public static final int VOICE_FLAG_INHIBIT_VISUAL_FEEDBACK = 4;
    public static final int VOICE_FLAG_INHIBIT_UI_OPTIMIZATION = 8;
    public static final int VOICE_FLAG_INHIBIT_DISPLAY_SUSPEND = 16;
    public static final int VOICE_FLAG_INHIBIT_DISPLAY_WAKEUP = 32;

    /**
     * These are the only two values getInteractionMode documents, and they are the mode passed to
     * InteractionModeListener. Code that switches on the mode should handle both.
     */
    public static final int INTERACTION_MODE_PHONE = 0;
    public static final int INTERACTION_MODE_HUD = 1;

    /**
     * The listener receives the headset whose mode changed, so one listener registered on several
     * headsets can tell them apart. It is invoked on the handler given at registration.
     */
    public interface InteractionModeListener {
        void onHeadsetInteractionModeChanged(@NonNull Headset headset, int mode);
    }

    /**
     * Get the headset serial number.
     *
     * @return a {@link String} with the serial number
     */
    @NonNull
    public abstract String getSerialNumber();

    /**
     * Open the display with a surface.
     *
     * @param listener The callback used for the display surface
     * @param handler  The handler to invoke with surface callbacks.
     */
    public abstract void openDisplaySurface(@NonNull DisplayListener listener, @Nullable Handler handler);

    /**
     * Open the display.
     *
     * @param listener The callback used to update the display
     * @param handler  The handler to invoke with surface callbacks.
     */
    public abstract void openDisplay(@NonNull DisplayListener listener, @Nullable Handler handler);

    /**
     * Close the display.
     */
    public abstract void closeDisplay();

    /**
     * Discover available camera identifiers, for use in {@link #getCameraCharacteristics} and {@link
     * #openCamera}.
     *
     * @return an array of camera identifiers
     */
    @NonNull
    public abstract String[] getCameraIdList();

    /**
     * Find a camera identifier matching the given facing.
     *
     * @param facing a camera facing constant
     *
     * @return the camera identifier or null if none is found
     */
    @Nullable
    public abstract String findCamera(int facing);

    /**
     * Get the characteristics of the specified camera.
     *
     * @param cameraId The id of the camera device to query.
     *
     * @return the camera characteristics
     *
     * @see #getCameraIdList
     */
    @NonNull
    public abstract CameraCharacteristics getCameraCharacteristics(@NonNull String cameraId);

    /**
     * Open a connection to the camera with the given ID.
     *
     * @param cameraId The unique identifier of the camera device to open.
     * @param listener to receive the callbacks
     * @param handler  The handler to invoke the listener on.
     */
    public abstract void openCamera(@NonNull String cameraId, @NonNull CameraDevice.Listener listener,
                                    @Nullable Handler handler);

    /**
     * Turn the camera flash light on or off.
     *
     * @param on {@code true} to turn the flash light on, {@code false} to turn it off
     */
    public abstract void setTorchMode(boolean on);

    /**
     * Register a callback to be notified about interaction mode changes.
     *
     * @param cb      the callback object
     * @param handler the handler to use for invoking the callback
     */
    public abstract void registerInteractionModeListener(@NonNull InteractionModeListener cb, @Nullable Handler handler);

    /**
     * Unregister a callback that was notified about interaction mode changes.
     *
     * @param cb the callback object
     */
    public abstract void unregisterInteractionModeListener(@NonNull InteractionModeListener cb);

    /**
     * Get the interaction mode
     *
     * @return the current interaction mode ({@link #INTERACTION_MODE_PHONE} or {@link
     * #INTERACTION_MODE_HUD})
     */
    public abstract int getInteractionMode();

    /**
     * Register a callback to receive touch events from the headset.
     *
     * @param cb      the callback object
     * @param handler the handler to use for invoking the callback
     */
    public void registerTouchEventCallback(@NonNull TouchEvent.Callback cb, @Nullable Handler handler) {
        // The short form always asks for TOUCHPAD_FLAG_OVERRIDE_NAVIGATION and nothing else.
        // Callers wanting other flags, or none, must use the three-argument overload. Changing
        // this default changes behaviour for every short-form caller.
        registerTouchEventCallback(cb, handler, Headset.TOUCHPAD_FLAG_OVERRIDE_NAVIGATION);
    }

    /**
     * Register a callback to receive touch events from the headset.
     *
     * @param cb      the callback object
     * @param handler the handler to use for invoking the callback
     * @param flags   headset touch event capturing flags
     */
    public abstract void registerTouchEventCallback(@NonNull TouchEvent.Callback cb, @Nullable Handler handler,
                                                    int flags);

    /**
     * Unregister a {@link TouchEvent.Callback} callback.
     *
     * @param cb the callback object
     */
    public abstract void unregisterTouchEventCallback(@NonNull TouchEvent.Callback cb);

    /**
     * Get a list of available sensors.
     *
     * @param type of sensors requested
     *
     * @return a list of the sensor objects of the specified type
     */
    @NonNull
    public abstract List<Sensor> getSensorList(int type);

    /**
     * Get the default sensor for a given type.
     *
     * @param type of sensor requested
     *
     * @return {@code null} if the sensor list is empty, otherwise the first sensor of the requested
     *         type.
     */
    @Nullable
    public Sensor getDefaultSensor(int type) {
        // getSensorList is declared non-null, so an empty list, not null, means there is no sensor
        // of this type. Checking for empty here avoids an IndexOutOfBoundsException from get(0).
        List<Sensor> l = getSensorList(type);
        if (l.isEmpty()) return null;
        // Which sensor counts as the default depends entirely on the order getSensorList returns.
        return l.get(0);
    }

    /**
     * Register for sensor events with the specified delivery mode.
     *
     * @param cb            the callback to receive sensor events
     * @param sensor        the sensor to register for
     * @param samplingRate  the delivery rate of sensor events
     * @param handler       the handler to invoke the callback on
     */
    public boolean registerSensorListener(@NonNull SensorEventListener cb, @NonNull Sensor sensor,
                                          int samplingRate, @Nullable Handler handler) {
        // Registration is handed to the Sensor itself, with the handler passed through as given,
        // possibly null. The boolean result is whatever the sensor reports.
        return sensor.registerListener(cb, samplingRate, handler);
    }

    /**
     * Unregister a sensor event listener.
     *
     * @param cb the callback to unregister
     */
    public abstract void unregisterSensorListener(@NonNull SensorEventListener cb);

    /**
     * Turn the laser pointer on or off.
     *
     * @param on if {@code true}, turn the laser pointer on
     */
    public abstract void setLaserPointer(boolean on);

    /**
     * Register voice commands.
     */
    @Deprecated
    public abstract boolean registerVoiceCommands(@NonNull String[] commands, @NonNull VoiceEvent.Callback cb,
                                                  @Nullable Handler handler);

    /**
     * Unregister registered voice commands.
     *
     * @param cb a {@code VoiceEvent.Callback} implementation provided by the client
     */
    @Deprecated
    public abstract void unregisterVoiceCommands(@NonNull VoiceEvent.Callback cb);

    /**
     * Start looking up voice commands with the given grammar.
     *
     * @param g the {@code VoiceGrammar} used by the headset to track for voice commands
     *
     * @return {@code true} on success
     */
    public abstract boolean startVoice(@NonNull VoiceGrammar g);

    /**
     * Stop looking up voice commands with the given grammar.
     *
     * @param g the {@code VoiceGrammar} used by the headset to track for voice commands
     */
    public abstract void stopVoice(@NonNull VoiceGrammar g);

    /**
     * Stop looking up voice commands for all grammars.
     */
    public abstract void stopVoiceAll();

    /**
     * Set the headset voice event flags
     *
     * @param flags optionally OR-ed combination of voice event flags
     */
    public abstract void configureVoiceCommands(int flags);
}
