package com.ixbevo.remoteeye.events

import com.ixbevo.remoteeye.video.CallResolution
import com.opentok.android.BaseVideoCapturer
import org.json.JSONObject

/**
 * an abstraction for creating event object out of the json string
 *
 * "getCallOT" carries "A" as [api key, session id, token, call resolution, ICE config, video content hint].
 * The resolution and the hint are matched by constant name, ignoring case ("HD", "MEDIUM", "LOW"; "NONE",
 * "MOTION", ...); an unknown or missing resolution gives MEDIUM and an unknown or missing hint NONE. The ICE
 * config is JSON text (or an object) and "{}" when it is missing or empty.
 */
class CallEvent(jsonObject: JSONObject) {

    private val args = jsonObject.getJSONArray("A")
    private val apiKey: String = args.getString(0)
    private val sessionId: String = args.getString(1)
    private val token: String = args.getString(2)
    private val callResolution: CallResolution =
        CallResolution.values().firstOrNull { it.name.equals(args.optString(3), ignoreCase = true) } ?: CallResolution.MEDIUM
    private val iceConfig: String = args.optString(4, "{}").ifBlank { "{}" }
    private val videoContentHint: BaseVideoCapturer.VideoContentHint =
        BaseVideoCapturer.VideoContentHint.values().firstOrNull { it.name.equals(args.optString(5), ignoreCase = true) }
            ?: BaseVideoCapturer.VideoContentHint.NONE

    fun getApiKey(): String {
        return apiKey
    }

    fun getSessionId(): String {
        return sessionId
    }

    fun getToken(): String {
        return token
    }

    fun getCallResolution(): CallResolution {
        return callResolution
    }

    fun getIceConfig(): String {
        return iceConfig
    }

    fun getVideoContentHint(): BaseVideoCapturer.VideoContentHint {
        return videoContentHint
    }
}
