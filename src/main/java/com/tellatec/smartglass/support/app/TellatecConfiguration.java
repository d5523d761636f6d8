package com.tellatec.smartglass.support.app;

import android.content.res.Configuration;

/**
 * Settings for TellatecApp.init. The settings that act in HUD mode (Headset.INTERACTION_MODE_HUD) hide the
 * system bars and give wrapContext its configuration.
 */
public class TellatecConfiguration {
    /**
     * Recreate every activity when a headset attaches or detaches. Off by default.
     */
    public boolean recreateOnAttachDetach = false;
    /**
     * Hide the navigation bar in HUD mode.
     */
    public boolean hideNavBar = true;
    /**
     * Hide the status bar in HUD mode.
     */
    public boolean hideStatusBar = true;
    /**
     * The configuration TellatecApp.wrapContext applies in HUD mode; by default it changes nothing.
     */
    public Configuration hudConfig = new Configuration();

    public TellatecConfiguration() {
    }

    /**
     * A copy of the other configuration, hudConfig included.
     */
    public TellatecConfiguration(TellatecConfiguration other) {
        recreateOnAttachDetach = other.recreateOnAttachDetach;
        hideNavBar = other.hideNavBar;
        hideStatusBar = other.hideStatusBar;
        hudConfig = new Configuration(other.hudConfig);
    }
}
