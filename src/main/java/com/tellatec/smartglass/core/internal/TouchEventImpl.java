/*
 * Holds the action of a TOUCH bag, read once in the constructor; a bag without TOUCH_ACTION yields
 * 0, and toString prints for example TouchEvent(0).
 */
package com.tellatec.smartglass.core.internal;

import com.tellatec.smartglass.core.TouchEvent;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.Bag.Key;

/**
 * A TOUCH event's data.
 */
class TouchEventImpl extends TouchEvent {
    private final int mAction;

    TouchEventImpl(Bag bag) {
        mAction = bag.get(Key.TOUCH_ACTION, 0);
    }

    @Override
    public int getAction() {
        return mAction;
    }

    @Override
    public String toString() {
        return "TouchEvent(" + mAction + ")";
    }
}
