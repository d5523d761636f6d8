package com.tellatec.smartglass.support.app;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.TouchEvent;

/**
 * The content a HudActivity shows on the headset display; it receives the headset's touchpad
 * events while it shows.
 */
public class HudPresentation extends Presentation {

    public HudPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }

    /**
     * The touchpad flags to register with while showing; by default
     * Headset.TOUCHPAD_FLAG_OVERRIDE_NAVIGATION, as the short registerTouchEventCallback form.
     */
    public int getTouchpadFlags() {
        return Headset.TOUCHPAD_FLAG_OVERRIDE_NAVIGATION;
    }

    /**
     * A headset touchpad event; override to handle it.
     */
    public void onTouchEvent(TouchEvent event) {
    }
}
