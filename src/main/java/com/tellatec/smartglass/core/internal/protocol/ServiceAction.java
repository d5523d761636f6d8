package com.tellatec.smartglass.core.internal.protocol;

/**
 * The requests a client sends to the headset service, each with a request Bag; the service answers
 * each with a result Bag (error 0 on success). Headset requests carry HEADSET_ID; the keys each
 * one reads and answers are listed beside it.
 */
public enum ServiceAction {
    /** INTERACTION_RULE bags (RULE_ACTIVITY, RULE_MODE); none clears the rules. Not headset-bound. */
    INTERACTION_RULES_SET,
    /** Answers DISPLAY_TOKEN; DISPLAY_OPENED follows with the display's size and surface. */
    DISPLAY_OPEN,
    /** DISPLAY_TOKEN; DISPLAY_CLOSED follows. */
    DISPLAY_CLOSE,
    /** TORCH_MODE 1 (on) or 0 (off). */
    TORCH_SET,
    /** LASER_MODE 1 (on) or 0 (off). */
    LASER_SET,
    /** TOUCHPAD_FLAGS: the union of the flags of every registered callback; TOUCH events follow. */
    TOUCH_REGISTER,
    /** Stops TOUCH events. */
    TOUCH_UNREGISTER,
    /** SENSOR_ID, SENSOR_RATE; SENSOR events follow. */
    SENSOR_REGISTER,
    /** SENSOR_ID. */
    SENSOR_UNREGISTER,
    /** CAMERA_ID. */
    CAMERA_OPEN,
    /** CAMERA_ID, FRAME_WIDTH, FRAME_HEIGHT requested; CAMERA_FRAME events follow. */
    CAMERA_START,
    /** CAMERA_ID; stops CAMERA_FRAME events. */
    CAMERA_STOP,
    /** CAMERA_ID, CAMERA_ZOOM: the zoom level, 0 for none. */
    CAMERA_ZOOM,
    /** CAMERA_ID: focus once. */
    CAMERA_AUTOFOCUS,
    /** CAMERA_ID. */
    CAMERA_CLOSE,
    /** VOICE_FLAGS. */
    VOICE_CONFIGURE,
    /** VOICE_GRAMMAR_TOKEN of a built grammar; answers VOICE_TOKEN, which the VOICE events carry. */
    VOICE_REGISTER,
    /** VOICE_TOKEN. */
    VOICE_UNREGISTER,
    /** Answers VOICE_GRAMMAR_TOKEN of a new, empty grammar. Not headset-bound. */
    VOICE_GRAMMAR_NEW,
    /**
     * VOICE_GRAMMAR_TOKEN, VOICE_GRAMMAR_ITEM instructions (see VoiceGrammarData). Error 8 rejects
     * a batch that is too large: nothing of it is appended.
     */
    VOICE_GRAMMAR_APPEND,
    /** VOICE_GRAMMAR_TOKEN: the grammar is complete. */
    VOICE_GRAMMAR_BUILD,
    /** VOICE_GRAMMAR_TOKEN. */
    VOICE_GRAMMAR_RELEASE,
}
