/*
 * Produces the Bag records that describe a voice grammar as a flat stream of instructions: add a
 * token (optionally tagged), open a sequential or alternative group with optional repeat bounds,
 * close the innermost group, or close every open group. The builder factories return the
 * implementations that append these records in call order.
 */
package com.tellatec.smartglass.core.internal;

import android.content.Context;

import com.tellatec.smartglass.core.VoiceCommandDispatcher;
import com.tellatec.smartglass.core.VoiceGrammar;
import com.tellatec.smartglass.core.internal.protocol.Bag;

import java.util.Objects;

public final class VoiceGrammarData {
	public static final int INSTRUCTION_ADD_TOKEN = 1;
	public static final int INSTRUCTION_PUSH_SEQ_GROUP = 2;
	public static final int INSTRUCTION_PUSH_ALT_GROUP = 3;
	public static final int INSTRUCTION_POP_GROUP = 4;
	public static final int INSTRUCTION_POP_ALL_GROUPS = 5;

	public static VoiceGrammar.Builder createVoiceGrammarBuilder(Context context) {
		return new VoiceGrammarImpl.Builder(context);
	}

	public static VoiceCommandDispatcher.Builder createVoiceCommandDispatcherBuilder(Context context) {
		return new VoiceCommandDispatcherImpl.Builder(context);
	}

	static Bag createTokenInstruction(String token) {
		Objects.requireNonNull(token, "token may not be null");
		Bag bag = new Bag();
		bag.put(Bag.Key.VOICE_GRAMMAR_ITEM_TYPE, INSTRUCTION_ADD_TOKEN);
		bag.put(Bag.Key.VOICE_GRAMMAR_ITEM_TOKEN, token);
		return bag;
	}

	/**
	 * Builds on the untagged record, so a null token is rejected there before the tag is added.
	 */
	static Bag createTokenInstruction(String token, int tag) {
		Bag bag = createTokenInstruction(token);
		bag.put(Bag.Key.VOICE_GRAMMAR_ITEM_TAG, tag);
		return bag;
	}

	/**
	 * A negative repeatMax skips the upper-bound check, so (3, -1) is accepted while (3, 2) and
	 * (0, 0) throw. The bounds are stored only when they differ from (1, 1); a plain push is
	 * therefore a record holding just its type.
	 */
	static Bag createGroupInstruction(int instruction, int repeatMin, int repeatMax) {
		if (repeatMin < 0)
			throw new IllegalArgumentException("repeatMin may not be negative");
		if (repeatMax == 0)
			throw new IllegalArgumentException("repeatMax may not be 0");
		if (repeatMax > 0 && repeatMax < repeatMin)
			throw new IllegalArgumentException("repeatMax may not be less than repeatMin");

		Bag bag = new Bag();
		bag.put(Bag.Key.VOICE_GRAMMAR_ITEM_TYPE, instruction);
		if (repeatMin != 1 || repeatMax != 1) {
			bag.put(Bag.Key.VOICE_GRAMMAR_ITEM_MIN, repeatMin);
			bag.put(Bag.Key.VOICE_GRAMMAR_ITEM_MAX, repeatMax);
		}
		return bag;
	}

	static Bag createPopGroupInstruction() {
		Bag bag = new Bag();
		bag.put(Bag.Key.VOICE_GRAMMAR_ITEM_TYPE, INSTRUCTION_POP_GROUP);
		return bag;
	}

	static Bag createPopToRootGroupInstruction() {
		Bag bag = new Bag();
		bag.put(Bag.Key.VOICE_GRAMMAR_ITEM_TYPE, INSTRUCTION_POP_ALL_GROUPS);
		return bag;
	}
}
