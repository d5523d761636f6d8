/*
 * Binds spoken tokens to Runnables. The Builder puts each distinct token into one alternative
 * group of a single grammar, tagged by its first-seen position, and collects the Runnables per
 * tag. When the grammar fires, Callback selects the list by the event's single tag and runs its
 * Runnables in the order they were added. The builder is single-use: build hands its state to the
 * grammar and nulls its own fields.
 */
package com.tellatec.smartglass.core.internal;

import android.content.Context;
import android.os.Handler;

import com.tellatec.smartglass.core.VoiceCommandDispatcher;
import com.tellatec.smartglass.core.VoiceEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class VoiceCommandDispatcherImpl extends VoiceGrammarImpl implements VoiceCommandDispatcher {

    private static final class Callback implements VoiceEvent.Callback {
        /**
         * Indexed by tag; each inner list holds the Runnables for one token.
         */
        private final List<List<Runnable>> mCallbacks;

        private Callback(List<List<Runnable>> callbacks) {
            this.mCallbacks = callbacks;
        }

        @Override
        public void onVoiceEvent(VoiceEvent event) {
            // Events with zero or several tags, or a tag outside the list, run nothing.
            if (event.getTags().size() != 1) return;
            int tag = event.getTags().get(0);
            if (tag < 0 || tag >= mCallbacks.size()) return;
            for (Runnable callback : mCallbacks.get(tag))
                callback.run();
        }
    }

    static final class Builder extends VoiceCommandDispatcher.Builder {
        private VoiceGrammarImpl.Builder mBuilder;
        private List<List<Runnable>> mCallbacks;
        private Map<String, Integer> mTokens;
        private Handler mHandler;

        public Builder(Context context) {
            // The dispatcher object is created up front and given to VoiceGrammarImpl.Builder,
            // which build later returns cast to VoiceCommandDispatcher.
            mBuilder = new VoiceGrammarImpl.Builder(context, new VoiceCommandDispatcherImpl());
            mCallbacks = new ArrayList<>();
            mTokens = new HashMap<>();
            // All tokens share this one alternative group, closed by popToRootGroup in build.
            mBuilder.pushAlternativeGroup();
        }

        @Override
        public VoiceCommandDispatcher.Builder add(String token, Runnable callback) {
            ensureModifiable();
            Objects.requireNonNull(token, "token may not be null");
            Objects.requireNonNull(callback, "callback may not be null");
            List<Runnable> cbs;
            // Tags follow first-seen order: adding "yes", "no", "yes" gives yes=0 and no=1, and
            // the second "yes" callback joins list 0 without a new token.
            Integer tag = mTokens.get(token);
            if (tag == null) {
                tag = mTokens.size();
                mTokens.put(token, tag);
                mBuilder.addToken(token, tag);
                cbs = new ArrayList<>();
                mCallbacks.add(cbs);
            } else {
                cbs = mCallbacks.get(tag);
            }
            cbs.add(callback);
            return this;
        }

        @Override
        public VoiceCommandDispatcher.Builder add(int resourceId, Runnable callback) {
            ensureModifiable();
            // Resolves the string through the builder's context, then behaves like add(String,
            // Runnable).
            return add(mBuilder.context().getString(resourceId), callback);
        }

        @Override
        public VoiceCommandDispatcher.Builder setHandler(Handler handler) {
            ensureModifiable();
            mHandler = handler;
            return this;
        }

        @Override
        public VoiceCommandDispatcher build() {
            ensureModifiable();
            // A grammar without tokens cannot be built.
            if (mTokens.isEmpty()) throw new IllegalStateException("Grammar is empty");
            mBuilder.popToRootGroup().setCallback(new Callback(mCallbacks), mHandler);
            VoiceCommandDispatcher grammar = (VoiceCommandDispatcher)mBuilder.build();
            // Nulling the fields makes ensureModifiable reject every later call on this builder.
            mBuilder = null;
            mCallbacks = null;
            mTokens = null;
            mHandler = null;
            return grammar;
        }

        private void ensureModifiable() {
            if (mCallbacks == null) throw new IllegalStateException(
                    "Grammar builder is no longer modifiable after building the grammar");
        }
    }
}
