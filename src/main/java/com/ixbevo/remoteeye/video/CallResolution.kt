package com.ixbevo.remoteeye.video

/**
 * Frame size of a call. "getCallOT" names it (HD, MEDIUM or LOW); "changeVideoResolution" gives
 * the frame height (720, 480 or 240).
 */
enum class CallResolution(val width: Int, val height: Int) {
    HD(1280, 720),
    MEDIUM(640, 480),
    LOW(320, 240);

    companion object {
        fun fromHeight(height: Int): CallResolution = values().first { it.height == height }
    }
}
