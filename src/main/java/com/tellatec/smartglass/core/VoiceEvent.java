package com.tellatec.smartglass.core;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * A recognized voice command event.
 */
public abstract class VoiceEvent {
    /**
     * The callback that will be run when a new {@link VoiceEvent} is delivered.
     */
    public interface Callback {
        /**
         * Called when a voice event is received
         */
        void onVoiceEvent(@NonNull VoiceEvent event);
    }

    /**
     * Return the list of recognized voice command tokens in order of appearance
     */
    @NonNull
    public abstract List<String> getTokens();

    /**
     * Return the list of recognized voice command tags in order of appearance
     */
    @NonNull
    public abstract List<Integer> getTags();

    /**
     * Get the index of the corresponding speech command
     */
    @Deprecated
    public abstract int getCommandIndex();
}
