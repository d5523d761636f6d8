package com.ixbevo.remoteeye.events

import org.json.JSONObject

/**
 * Posted for "shareRcam"; no subscriber reads its arguments.
 */
class ShareRemoteCameraEvent(@Suppress("UNUSED_PARAMETER") jsonObject: JSONObject)
