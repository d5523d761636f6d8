package com.tellatec.smartglass.core;

import androidx.annotation.NonNull;

/**
 * A headset touchpad event.
 */
public abstract class TouchEvent {
    /**
     * The callback registered with Headset.registerTouchEventCallback.
     */
    public interface Callback {
        void onTouchEvent(@NonNull TouchEvent event);
    }

    /**
     * The touchpad action, as the service reports it.
     */
    public abstract int getAction();
}
