package com.ixbevo.remoteeye.events

/**
 * Posted by the mute button. The flag means microphone on: false when muting, true when unmuting.
 */
class MuteButtonClickedEvent(val isMicActive: Boolean)
