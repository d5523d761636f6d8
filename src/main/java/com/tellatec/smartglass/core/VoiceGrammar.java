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
         * Add a set of tokens to the current group, with the last range argument fixed to 1
         */
        public @NonNull Builder addTokens(@NonNull List<String> tokens, int minRepeat) {
            // maxRepeat is fixed at 1, so minRepeat 0 makes the tokens optional and 1 requires
            // exactly one. Any larger minRepeat exceeds the maximum, so use the three-argument
            // form for repeats.
            return addTokens(tokens, minRepeat, 1);
        }

        /**
         * Add a set of tokens to the current group with repeat range
         */
        public abstract @NonNull Builder addTokens(
                @NonNull List<String> tokens, int minRepeat, int maxRepeat
        );

        /**
         * Add a tag to the current group
         */
        public abstract @NonNull Builder addTokens(int tag);

        /**
         * Add a tag to the current group, with the last range argument fixed to 1
         */
        public @NonNull Builder addTokens(int tag, int minRepeat) {
            // The same range rule applies as for the token-list overload: only minRepeat 0 or 1
            // keeps the minimum within the fixed maximum of 1.
            return addTokens(tag, minRepeat, 1);
        }

        /**
         * Add a tag to the current group with repeat range
         */
        public abstract @NonNull Builder addTokens(int tag, int minRepeat, int maxRepeat);

        /**
         * Add a token to the current group
         */
        public abstract @NonNull Builder addToken(@NonNull String token);

        /**
         * Add a token to the current group with repeat range
         */
        public abstract @NonNull Builder addToken(@NonNull String token, int repeat);

        /**
         * Add a tag to the current group
         */
        public abstract @NonNull Builder addToken(int tag);

        /**
         * Add a tag to the current group with repeat range
         */
        public abstract @NonNull Builder addToken(int tag, int repeat);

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
