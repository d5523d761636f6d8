package com.ixbevo.remoteeye.events.android

import android.app.Activity

/**
 * Posted by MainActivity from onDestroy: what it built for its screen lets go of the bus and its
 * timers and receivers.
 */
class OnDestroy(val activity: Activity)
