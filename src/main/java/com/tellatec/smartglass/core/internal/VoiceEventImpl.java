/*
 * Immutable voice event holding the matched command index, the tokens and the tags, with a null
 * list read as empty.
 */
package com.tellatec.smartglass.core.internal;

import com.tellatec.smartglass.core.VoiceEvent;

import java.util.Collections;
import java.util.List;

class VoiceEventImpl extends VoiceEvent {

    private final int mIndex;
    private final List<String> mTokens;
    private final List<Integer> mTags;

    VoiceEventImpl(int index, List<String> tokens, List<Integer> tags) {
        mIndex = index;
        // Wrapped as read-only views rather than copied, so later changes to the lists passed in
        // still show through.
        mTokens = tokens == null ? Collections.<String>emptyList() : Collections.unmodifiableList(tokens);
        mTags = tags == null ? Collections.<Integer>emptyList() : Collections.unmodifiableList(tags);
    }

    @Override
    public int getCommandIndex() {
        return mIndex;
    }

    @Override
    public List<String> getTokens() {
        return mTokens;
    }

    @Override
    public List<Integer> getTags() {
        return mTags;
    }

    @Override
    public String toString() {
        // Example: tokens ["open", "door"] and tags [1, 2] give VoiceEvent({open, door}, {1, 2});
        // the command index is not included.
        final StringBuilder sb = new StringBuilder();
        sb.append("VoiceEvent(");
        addList(sb, mTokens);
        sb.append(", ");
        addList(sb, mTags);
        sb.append(')');
        return sb.toString();
    }

    /**
     * The first element is written bare and each later one after ", "; an empty list gives {}.
     */
    private <E> void addList(StringBuilder sb, List<E> list) {
        sb.append('{');
        int size = list.size();
        if (size > 0) {
            sb.append(list.get(0).toString());
        }
        if (size > 1) {
            for (int i = 1; i < size; i++) {
                sb.append(", ").append(list.get(i).toString());
            }
        }
        sb.append('}');
    }
}
