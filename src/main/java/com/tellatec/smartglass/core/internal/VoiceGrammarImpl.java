/*
 * Collects grammar instructions through Builder, then registers them with the service on the first
 * getToken call. That call creates a service-side grammar, uploads the instructions in batches,
 * asks the service to build it and keeps the returned binder token. From then on handleEvent turns
 * VOICE events into VoiceEvent objects and posts them to the callback on its handler. release
 * clears all state under the instance lock and tells the service to drop the token; getToken also
 * runs under that lock, so registration and release cannot interleave.
 */
package com.tellatec.smartglass.core.internal;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.tellatec.smartglass.core.VoiceEvent;
import com.tellatec.smartglass.core.VoiceGrammar;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

class VoiceGrammarImpl implements VoiceGrammar {
	private VoiceEvent.Callback mCallback;
	private Handler mHandler;
	private IBinder mToken;
	private Connection mConnection;
	/**
	 * Null here means either already built (mToken set) or released (mToken null), and getToken
	 * tells the two apart this way.
	 */
	private List<Bag> mInstructions = new ArrayList<>();

	/**
	 * Writes straight into its target; build hands the target over and clears mTarget, so every
	 * later mutating call throws IllegalStateException.
	 */
	static final class Builder extends VoiceGrammar.Builder {
		private final Context mContext;
		private VoiceGrammarImpl mTarget;

		public Builder(Context context) {
			mContext = context;
			mTarget = new VoiceGrammarImpl();
		}

		/**
		 * Lets an existing target be extended; with a null context, the resource-id overloads fail
		 * in context().
		 */
		Builder(Context context, VoiceGrammarImpl target) {
			mContext = context;
			mTarget = target;
		}

		@Override
		public VoiceGrammar.Builder addToken(String token) {
			instructions().add(VoiceGrammarData.createTokenInstruction(token));
			return this;
		}

		@Override
		public VoiceGrammar.Builder addToken(int resourceId) {
			return addToken(context().getString(resourceId));
		}

		@Override
		public VoiceGrammar.Builder addToken(String token, int tag) {
			instructions().add(VoiceGrammarData.createTokenInstruction(token, tag));
			return this;
		}

		@Override
		public VoiceGrammar.Builder addToken(int resourceId, int tag) {
			return addToken(context().getString(resourceId), tag);
		}

		@Override
		public VoiceGrammar.Builder addTokens(List<String> tokens) {
			Objects.requireNonNull(tokens, "tokens may not be null");
			for (String token : tokens)
				addToken(token);
			return this;
		}

		@Override
		public VoiceGrammar.Builder addTokens(List<String> tokens, int tagStart, int tagStep) {
			Objects.requireNonNull(tokens, "tokens may not be null");
			for (String token : tokens) {
				addToken(token, tagStart);
				tagStart += tagStep;
			}
			return this;
		}

		@Override
		public VoiceGrammar.Builder addTokens(int resourceId) {
			return addTokens(Arrays.asList(context().getResources().getStringArray(resourceId)));
		}

		@Override
		public VoiceGrammar.Builder addTokens(int resourceId, int tagStart, int tagStep) {
			return addTokens(Arrays.asList(context().getResources().getStringArray(resourceId)), tagStart, tagStep);
		}

		@Override
		public VoiceGrammar.Builder pushSequentialGroup() {
			return pushSequentialGroup(1, 1);
		}

		@Override
		public VoiceGrammar.Builder pushSequentialGroup(int repeatMin, int repeatMax) {
			instructions().add(VoiceGrammarData.createGroupInstruction(VoiceGrammarData.INSTRUCTION_PUSH_SEQ_GROUP, repeatMin, repeatMax));
			return this;
		}

		@Override
		public VoiceGrammar.Builder pushAlternativeGroup() {
			return pushAlternativeGroup(1, 1);
		}

		@Override
		public VoiceGrammar.Builder pushAlternativeGroup(int repeatMin, int repeatMax) {
			instructions().add(VoiceGrammarData.createGroupInstruction(VoiceGrammarData.INSTRUCTION_PUSH_ALT_GROUP, repeatMin, repeatMax));
			return this;
		}

		@Override
		public VoiceGrammar.Builder popGroup() {
			instructions().add(VoiceGrammarData.createPopGroupInstruction());
			return this;
		}

		@Override
		public VoiceGrammar.Builder popToRootGroup() {
			instructions().add(VoiceGrammarData.createPopToRootGroupInstruction());
			return this;
		}

		@Override
		public VoiceGrammar.Builder setCallback(VoiceEvent.Callback callback, Handler handler) {
			if (mTarget == null || mTarget.mInstructions == null)
				throw new IllegalStateException("Grammar builder is no longer modifiable after building the grammar");
			Objects.requireNonNull(callback, "callback may not be null");
			mTarget.mCallback = callback;
			mTarget.mHandler = handler;
			return this;
		}

		@Override
		public VoiceGrammar build() {
			if (mTarget == null || mTarget.mInstructions == null)
				throw new IllegalStateException("Grammar builder is no longer modifiable after building the grammar");
			if (mTarget.mInstructions.isEmpty())
				throw new IllegalStateException("Empty grammar");
			if (mTarget.mCallback == null)
				throw new IllegalStateException("No callback set for the grammar");
			if (mTarget.mHandler == null)
				mTarget.mHandler = new Handler(Looper.getMainLooper());
			VoiceGrammarImpl target = mTarget;
			mTarget = null;
			return target;
		}

		List<Bag> instructions() {
			if (mTarget == null || mTarget.mInstructions == null)
				throw new IllegalStateException("Grammar builder is no longer modifiable after building the grammar");
			return mTarget.mInstructions;
		}

		Context context() {
			if (mContext == null)
				throw new UnsupportedOperationException("Builder was created without a Context");
			return mContext;
		}
	}

	@Override
	public void release() {
		IBinder token;
		Connection con;
		synchronized (this) {
			token = mToken;
			con = mConnection;
			mInstructions = null;
			mToken = null;
			mConnection = null;
			mCallback = null;
			mHandler = null;
		}

		if (token == null || con == null)
			return;
		Bag request = new Bag();
		request.put(Bag.Key.VOICE_GRAMMAR_TOKEN, token);
		con.execute(ServiceAction.VOICE_GRAMMAR_RELEASE, request);
	}

	/**
	 * mConnection is assigned before build() because build sends every request through it. Later
	 * calls must pass the same connection object, compared by identity.
	 */
	synchronized IBinder getToken(Connection con) {
		if (mToken == null && mInstructions == null)
			throw new IllegalStateException("Grammar already released");
		if (mToken == null) {
			mConnection = con;
			mToken = build();
		} else if (mConnection != con)
			throw new IllegalStateException("Grammar built with a different TellatecBinding");
		return mToken;
	}

	void handleEvent(ClientEvent event, Bag data) {
		switch (event) {
			case VOICE:
				final VoiceEvent.Callback callback;
				final Handler handler;
				synchronized (this) {
					callback = mCallback;
					handler = mHandler;
				}
				if (callback == null || handler == null)
					break;
				// An event with no index (defaulting to -1), no tokens and no tags is dropped.
				int index = data.get(Bag.Key.VOICE_INDEX, -1);
				List<String> tokens = data.getAll(Bag.Key.VOICE_GRAMMAR_ITEM_TOKEN);
				List<Integer> tags = data.getAll(Bag.Key.VOICE_GRAMMAR_ITEM_TAG);
				if (index < 0 && tokens.isEmpty() && tags.isEmpty())
					break;
				VoiceEvent voiceEvent = new VoiceEventImpl(index, tokens, tags);
				// Callback and handler were captured as locals, so an event already posted is
				// still delivered after release.
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onVoiceEvent(voiceEvent);
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * Error 0 passes; 4 and 5 become UnsupportedOperationException, 7 an OutOfMemoryError, and any
	 * other code a RuntimeException carrying the service message.
	 */
	private void handleResponse(Bag response) {
		switch (response.getError()) {
			case 0:
				break;
			case 4:
			case 5:
				throw new UnsupportedOperationException(response.getErrorMessage());
			case 7:
				throw new OutOfMemoryError(response.getErrorMessage());
			default:
				throw new RuntimeException(response.getErrorMessage());
		}
	}

	/**
	 * Runs inside getToken's lock in three phases: create the grammar, append the instructions,
	 * then build it on the service.
	 */
	private IBinder build() {
		Bag request = new Bag();
		Bag response = mConnection.execute(ServiceAction.VOICE_GRAMMAR_NEW, request);

		handleResponse(response);

		IBinder token = response.get(Bag.Key.VOICE_GRAMMAR_TOKEN);
		if (token == null) {
			Log.e("TellatecApi", "Missing voice grammar token in VOICE_GRAMMAR_NEW result");
			throw new RuntimeException("Failed to create a new voice grammar");
		}

		try {
			final int size = mInstructions.size();
			int start = 0;
			// splitIndices holds pending batch end positions in ascending order; curSplit indexes
			// the next one to use and numSplits is its length.
			List<Integer> splitIndices = null;
			int curSplit = 0;
			int numSplits = 0;

			// Trace with ten instructions: [0,10) is rejected, so 5 is inserted at index 0 and
			// [0,5) is retried. Once it is accepted, start becomes 5 and curSplit becomes 1, which
			// equals numSplits, so [5,10) is tried whole and may split again at 7. Inserting at
			// curSplit keeps the list ascending because each midpoint is below the end it
			// replaces.
			while (start != size) {
				int end;
				if (curSplit >= numSplits)
					end = size;
				else
					end = splitIndices.get(curSplit);
				request = new Bag();
				request.put(Bag.Key.VOICE_GRAMMAR_TOKEN, token);
				request.extend(Bag.Key.VOICE_GRAMMAR_ITEM, mInstructions.subList(start, end));
				response = mConnection.execute(ServiceAction.VOICE_GRAMMAR_APPEND, request);
				// Error 8: the batch was rejected, so halve it and retry
				if (response.getError() == 8) {
					// A rejected batch of one instruction cannot be halved further.
					if (end == start + 1)
						throw new RuntimeException("Failed to create grammar");
					if (splitIndices == null)
						splitIndices = new ArrayList<>();
					splitIndices.add(curSplit, (end + start) / 2);
					++numSplits;
				} else {
					handleResponse(response);
					start = end;
					++curSplit;
				}
			}

			request = new Bag();
			request.put(Bag.Key.VOICE_GRAMMAR_TOKEN, token);
			response = mConnection.execute(ServiceAction.VOICE_GRAMMAR_BUILD, request);

			handleResponse(response);
		} catch (Throwable ex) {
			request = new Bag();
			request.put(Bag.Key.VOICE_GRAMMAR_TOKEN, token);
			try {
				mConnection.execute(ServiceAction.VOICE_GRAMMAR_RELEASE, request);
			} catch (Throwable ex2) {
				Log.w("TellatecApi", "Failed to release voice grammar object while handling an exception", ex2);
			}
			if (ex instanceof RuntimeException)
				throw (RuntimeException) ex;
			throw new RuntimeException(ex);
		}

		// The instructions are dropped only on success; after a failure mToken stays null and the
		// list is kept, so a later getToken call tries the whole registration again.
		mInstructions = null;
		return token;
	}
}
