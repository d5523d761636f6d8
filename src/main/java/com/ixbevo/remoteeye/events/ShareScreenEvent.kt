package com.ixbevo.remoteeye.events

import org.json.JSONObject

/**
 * Posted for "shareScreen"; no subscriber reads its arguments.
 */
class ShareScreenEvent(@Suppress("UNUSED_PARAMETER") jsonObject: JSONObject)
