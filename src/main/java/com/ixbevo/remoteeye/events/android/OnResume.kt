package com.ixbevo.remoteeye.events.android

import android.app.Activity

/**
 * Posted by MainActivity from onResume, and after a pause once the network is back.
 */
class OnResume(val activity: Activity)
