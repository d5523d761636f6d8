package com.ixbevo.remoteeye.events.android

import android.app.Activity

/**
 * Posted by MainActivity from onPause.
 */
class OnPause(val activity: Activity)
