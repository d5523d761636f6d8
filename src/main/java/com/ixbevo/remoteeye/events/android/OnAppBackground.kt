package com.ixbevo.remoteeye.events.android

/**
 * Posted by BaseApplication when the whole app goes to the background.
 */
class OnAppBackground
