package com.tellatec.smartglass.support.app;

import android.app.Activity;
import android.view.Display;

/**
 * An activity that shows its own presentation on the headset display while it is in the
 * foreground and a headset is connected (see TellatecApp).
 */
public abstract class HudActivity extends Activity {
    /**
     * Create the presentation to show on the headset display, or null for none.
     */
    public abstract HudPresentation onCreateHudPresentation(Display display);
}
