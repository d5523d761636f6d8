package com.ixbevo.remoteeye.events

import org.json.JSONObject

/**
 * Posted for "gotValidation": the device was validated, so the invitation dialog closes. Its arguments
 * are not read.
 */
class ValidationEvent(@Suppress("UNUSED_PARAMETER") jsonObject: JSONObject)
