package com.tellatec.smartglass.core;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.internal.VoiceGrammarData;

import java.util.List;

/**
 * A grammar defining voice commands recognized by the voice track.
 *
 * Pass an instance of VoiceGrammar to {@link Headset#startVoice} to start processing voice commands.
 */
public interface VoiceGrammar {

    /**
     * Pass this as maxRepeat to leave the repeat count without an upper limit. -1 lies outside any
     * real count, so it cannot clash with one.
     */
    int REPEAT_UNBOUNDED = -1;

    /**
     * Release this VoiceGrammar instance.
     *
     * @see Headset#startVoice
     * @see Headset#stopVoice
     */
    void release();

    /**
     * Groups form a stack. Each push makes the new group current, popGroup returns to the one
     * below, and popToRootGroup returns to the root. Tokens and tags always go into the current
     * group, so an unmatched push changes where later tokens land.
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
            // The concrete builder comes from VoiceGrammarData. The no-argument create reaches
            // here with a null context.
            return VoiceGrammarData.createVoiceGrammarBuilder(context);
        }

        /**
         * Push a new group of AND expressions
         */
        public abstract @NonNull Builder pushSequentialGroup();

        /**
         * Push a new group of AND expressions with repeat range
         */
        public abstract @NonNull Builder pushSequentialGroup(int minRepeat, int maxRepeat);

        /**
         * Push a new group of OR expressions
         */
        public abstract @NonNull Builder pushAlternativeGroup();

        /**
         * Push a new group of OR expressions with repeat range
         */
        public abstract @NonNull Builder pushAlternativeGroup(int minRepeat, int maxRepeat);

        /**
         * Pop the current group and set the previous group as new current group
         */
        public abstract @NonNull Builder popGroup();

        /**
         * Pop any group and set root as current group
         */
        public abstract @NonNull Builder popToRootGroup();

        /**
         * Add a set of tokens to the current group
         */
        public abstract @NonNull Builder addTokens(@NonNull List<String> tokens);

        /**
         * Add a set of tokens to the current group, tagged from tagStart by 1
         */
        public @NonNull Builder addTokens(@NonNull List<String> tokens, int tagStart) {
            // The tokens get the tags tagStart, tagStart + 1, and so on; use the three-argument
            // form for another step.
            return addTokens(tokens, tagStart, 1);
        }

        /**
         * Add a set of tokens to the current group, tagged from tagStart by tagStep
         */
        public abstract @NonNull Builder addTokens(
                @NonNull List<String> tokens, int tagStart, int tagStep
        );

        /**
         * Add a string-array resource's tokens to the current group
         */
        public abstract @NonNull Builder addTokens(int resourceId);

        /**
         * Add a string-array resource's tokens to the current group, tagged from tagStart by 1
         */
        public @NonNull Builder addTokens(int resourceId, int tagStart) {
            // The same tag rule applies as for the token-list overload.
            return addTokens(resourceId, tagStart, 1);
        }

        /**
         * Add a string-array resource's tokens to the current group, tagged from tagStart by tagStep
         */
        public abstract @NonNull Builder addTokens(int resourceId, int tagStart, int tagStep);

        /**
         * Add a token to the current group
         */
        public abstract @NonNull Builder addToken(@NonNull String token);

        /**
         * Add a token to the current group with a tag
         */
        public abstract @NonNull Builder addToken(@NonNull String token, int tag);

        /**
         * Add the token of a string resource to the current group
         */
        public abstract @NonNull Builder addToken(int resourceId);

        /**
         * Add the token of a string resource to the current group with a tag
         */
        public abstract @NonNull Builder addToken(int resourceId, int tag);

        /**
         * Set the callback for voice events encoded with this grammar
         *
         * @param cb callback for voice events
         * @param handler the Handler on which the callback should be invoked, or null
         */
        public abstract @NonNull Builder setCallback(@NonNull VoiceEvent.Callback cb, @Nullable Handler handler);

        /**
         * Build the VoiceGrammar
         */
        public abstract @NonNull VoiceGrammar build();
    }
}
