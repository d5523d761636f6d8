package com.tellatec.smartglass.core;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.internal.VoiceGrammarData;

/**
 * A built dispatcher is a VoiceGrammar, so it is passed to Headset.startVoice and stopVoice and
 * has release like any grammar.
 */
public interface VoiceCommandDispatcher extends VoiceGrammar {
    /**
     * VoiceCommandDispatcher builder
     */
    abstract class Builder {
        /**
         * Create a new builder
         */
        public static @NonNull Builder create() {
            return create(null);
        }

        /**
         * Create a new builder
         *
         * @param context a Context, or null
         */
        public static @NonNull Builder create(Context context) {
            // The concrete builder comes from VoiceGrammarData. The no-argument create passes a
            // null context here.
            return VoiceGrammarData.createVoiceCommandDispatcherBuilder(context);
        }

        /**
         * Add a command handler for the specified token
         */
        public abstract @NonNull Builder add(@NonNull String token, @NonNull Runnable cmd);

        /**
         * Add a command handler for the token of the specified string resource
         */
        public abstract @NonNull Builder add(int resourceId, @NonNull Runnable cmd);

        /**
         * Set the Handler used to dispatch commands.
         */
        public abstract @NonNull Builder setHandler(@Nullable Handler handler);

        /**
         * Build the VoiceCommandDispatcher
         */
        public abstract @NonNull VoiceCommandDispatcher build();
    }
}
