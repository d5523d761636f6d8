package com.ixbevo.remoteeye.events

/**
 * The answer (the response body as text) to a ServerRequest, tagged with the className the request was
 * sent with. A failed request gives the message "[]": an empty expert list, not "OK", and none of the
 * guest-expert answers, so every receiver treats it as a failure.
 */
class ServerResponseEvent(val className: String, val message: String)
