package com.tellatec.smartglass.core.internal.protocol;

/**
 * The events the headset service sends to a client, each with a Bag. All but the attach events
 * carry HEADSET_ID and are routed to that headset.
 */
public enum ClientEvent {
    /** HEADSET_ID, HEADSET_SERIAL, INTERACTION_MODE, CAMERA_INFO and SENSOR_INFO bags. */
    HEADSET_ATTACHED,
    /** HEADSET_ID. */
    HEADSET_DETACHED,
    /** INTERACTION_MODE. */
    INTERACTION_MODE_CHANGED,
    /** DISPLAY_TOKEN, DISPLAY_WIDTH, DISPLAY_HEIGHT, DISPLAY_DENSITY, DISPLAY_FORMAT, DISPLAY_SURFACE. */
    DISPLAY_OPENED,
    /** DISPLAY_TOKEN, DISPLAY_CLOSE_REASON. */
    DISPLAY_CLOSED,
    /** TOUCH_ACTION. */
    TOUCH,
    /** SENSOR_ID, SENSOR_TIMESTAMP, SENSOR_VALUE values. */
    SENSOR,
    /** CAMERA_ID, FRAME_DATA, FRAME_WIDTH, FRAME_HEIGHT, FRAME_FORMAT. */
    CAMERA_FRAME,
    /** CAMERA_ID: the service closed the camera. */
    CAMERA_CLOSED,
    /**
     * VOICE_TOKEN, the recognised VOICE_GRAMMAR_ITEM_TOKEN and VOICE_GRAMMAR_ITEM_TAG values in
     * order, VOICE_INDEX.
     */
    VOICE,
}
