package com.tellatec.smartglass.core;

import android.view.Display;
import android.view.Surface;

/**
 * Receives the outcome of Headset.openDisplay (onDisplayOpened) or Headset.openDisplaySurface
 * (onDisplaySurfaceOpened), and the close of either. Close reasons: 0 closed normally, 1 closed
 * because the headset disconnected, any other value is an error (4: the display could not be
 * opened).
 */
public interface DisplayListener {
    void onDisplaySurfaceOpened(Surface surface, int width, int height, int format);

    void onDisplayOpened(Display display);

    void onDisplayClosed(int reason);
}
