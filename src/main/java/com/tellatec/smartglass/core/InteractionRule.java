package com.tellatec.smartglass.core;

/**
 * Tells the service which interaction mode (Headset.INTERACTION_MODE_PHONE or
 * Headset.INTERACTION_MODE_HUD) to use while the named activity is in the foreground.
 */
public class InteractionRule {
    public String activityClassName;
    public int interactionMode;

    public InteractionRule(String activityClassName, int interactionMode) {
        this.activityClassName = activityClassName;
        this.interactionMode = interactionMode;
    }

    public InteractionRule copy() {
        return new InteractionRule(activityClassName, interactionMode);
    }
}
