package com.tellatec.smartglass.core;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * The binding to the Tellatec service, given by TellatecConnection.onTellatecServiceInitialized.
 */
public abstract class TellatecBinding {
    /**
     * Replace the service's interaction rules for this client; null or empty clears them.
     */
    public abstract void setInteractionRules(@Nullable List<InteractionRule> rules);
}
