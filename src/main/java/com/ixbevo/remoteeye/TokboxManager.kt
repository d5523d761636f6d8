/*
 * Runs one OpenTok video call. It builds a session and a camera publisher from a CallEvent,
 * connects, publishes once the session reports it is connected, and subscribes to incoming
 * streams, swapping whichever view fills the activity's surface view. Main-thread EventBus
 * handlers forward resolution and mute changes. They also rebuild the publisher when the video
 * type switches between camera and screen. The instance registers with the EventBus when
 * constructed and unregisters only when an OnDestroy event arrives.
 */
package com.ixbevo.remoteeye

import android.util.Log
import android.view.View
import com.opentok.android.BaseVideoCapturer
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.ixbevo.remoteeye.events.CallEvent
import com.ixbevo.remoteeye.events.MuteButtonClickedEvent
import com.ixbevo.remoteeye.events.VideoResolutionChangeEvent
import com.ixbevo.remoteeye.events.VideoTypeChangeEvent
import com.ixbevo.remoteeye.events.android.OnDestroy
import com.ixbevo.remoteeye.image.ImageDownloadManager
import com.ixbevo.remoteeye.video.CallResolution
import com.ixbevo.remoteeye.video.Subscribers
import com.ixbevo.remoteeye.video.VideoCapturerManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as the session, reconnection and publisher listener for the objects it builds itself, so
 * every callback below concerns this manager's own session or publisher.
 */
class TokboxManager(val mainActivity:MainActivity, private val videoCapturerManager: VideoCapturerManager, private val devicePreferences: DevicePreferences) : Session.SessionListener, PublisherKit.PublisherListener, Session.ReconnectionListener {
    // publish my camera
    private var otPublisher: Publisher? = null

    // subscribe to the webCamVideo, shareScreenVideo, guestCameraAudio
    private val subscribers: Subscribers = Subscribers()

    /**
     * A null session means no call: isStreaming, getSessionId, pauseVideo and onConnected all test
     * it before acting.
     */
    private var otSession: Session? = null

    /**
     * These five ICE fields are filled from the CallEvent's ICE JSON; while includeServers is
     * empty, the plain session builder is used and the other four are ignored.
     */
    private var includeServers = ""
    private var transportPolicy = ""
    private var serverTurn = ""
    private var userName = ""
    private var credential = ""

    /**
     * Kept so the same hint can be put back on the new capturer after a camera/screen switch
     * rebuilds the publisher.
     */
    private var videoContentHint: BaseVideoCapturer.VideoContentHint =
        BaseVideoCapturer.VideoContentHint.NONE

    init {
        EventBus.getDefault().register(this)
    }

    /**
     * The session is built and asked to connect first, then the publisher is built; the publisher
     * is only published later, in onConnected.
     */
    fun setup(callEvent: CallEvent) {
        setupOpenTokSession(callEvent)
        setupOpenTokPublisher(callEvent)
    }

    private fun setupOpenTokPublisher(callEvent: CallEvent) {

        var publisherBuilder = Publisher.Builder(mainActivity)
            .capturer(
                videoCapturerManager.createVideoCapturer(
                    mainActivity,
                    callEvent.getCallResolution()
                )
            )
            .name("ANDROIDSTREAMING")

        // Maps the call resolution onto the SDK's capture resolution; any other CallResolution
        // value adds no resolution call, leaving the builder's default.
        when (callEvent.getCallResolution()) {
            CallResolution.HD ->
                publisherBuilder = publisherBuilder.resolution(Publisher.CameraCaptureResolution.HIGH)
            CallResolution.MEDIUM ->
                publisherBuilder = publisherBuilder.resolution(Publisher.CameraCaptureResolution.MEDIUM)
            CallResolution.LOW ->
                publisherBuilder = publisherBuilder.resolution(Publisher.CameraCaptureResolution.LOW)
            else -> {}
        }

        otPublisher = publisherBuilder.build()
        // The listener is attached before the preview starts, so publisher errors and
        // stream-destroyed callbacks reach this class.
        otPublisher!!.setPublisherListener(this)
        otPublisher!!.startPreview()
        otPublisher!!.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL")
        videoContentHint = callEvent.getVideoContentHint()
        otPublisher!!.capturer.videoContentHint = videoContentHint
        Log.d("VIDEOCONTENTHINT", otPublisher!!.capturer.videoContentHint.toString())

    }

    private fun setupOpenTokSession(callEvent: CallEvent) {
        Log.i("OPENTOK api: ", callEvent.getApiKey())

        var iceServer: List<Session.Builder.IceServer> = listOf()

        // The check compares exact text, so only the literal "{}" skips parsing; anything else,
        // for example "{ }", is parsed and a missing key then throws into the catch below.
        if ((callEvent.getIceConfig() != "{}")) {
            try {
                val iceConfig = JSONObject(callEvent.getIceConfig())
                // Expected shape: an "iceConfig" object holding "includeServers",
                // "transportPolicy" and a "customServers" array; any missing key or wrong type
                // throws and is caught.
                var includeServersShort: JSONObject = iceConfig["iceConfig"] as JSONObject
                includeServers = includeServersShort["includeServers"].toString()
                transportPolicy = includeServersShort["transportPolicy"].toString()
                val customServerShort: JSONArray =
                    includeServersShort["customServers"] as JSONArray
                // Only the second entry (index 1) of customServers supplies the TURN url, username
                // and credential. An array with fewer than two entries throws; the catch below
                // logs it and the default session is built.
                includeServersShort = customServerShort.get(1) as JSONObject
                serverTurn = includeServersShort["urls"].toString()
                userName = includeServersShort["username"].toString()
                credential = includeServersShort["credential"].toString()
                iceServer = listOf(Session.Builder.IceServer(serverTurn, userName, credential))

            } catch (e: Exception) {
                // Only includeServers is cleared, which alone is enough to route the build to the
                // plain session; the other fields may keep values already read but go unused.
                Log.w("IceConfig", e.message.toString())
                includeServers = ""
            }

        } else {
            includeServers = ""
            transportPolicy = ""
            serverTurn = ""
            userName = ""
            credential = ""
        }

        // Example: includeServers "custom" with transportPolicy "relay" gives Custom servers and
        // Relay routing; any other non-empty value, such as "all", gives All for that setting.
        if(includeServers == ""){

            otSession = Session.Builder(mainActivity, callEvent.getApiKey(), callEvent.getSessionId())
                .build()

        }else{
            val includeServersMode = if (includeServers == "custom") {
                Session.Builder.IncludeServers.Custom
            } else {
                Session.Builder.IncludeServers.All
            }

            val transportPolicyMode = if (transportPolicy == "relay") {
                Session.Builder.TransportPolicy.Relay
            } else {
                Session.Builder.TransportPolicy.All
            }

            otSession = Session.Builder(mainActivity, callEvent.getApiKey(), callEvent.getSessionId())
                .setCustomIceServers(iceServer, includeServersMode)
                .setIceRouting(transportPolicyMode)
                .build()
        }


        // Both listeners are set before connect so that onConnected and reconnection callbacks for
        // this session are delivered here.
        otSession!!.setSessionListener(this)
        otSession!!.setReconnectionListener(this)
        otSession!!.connect(callEvent.getToken())
    }

    /**
     * Teardown runs only when both session and publisher exist: it unpublishes first, then
     * destroys the capturer and the publisher. Subscribers are destroyed in every case.
     */
    fun nullifySession() {
        if (otSession != null && otPublisher != null) {
            otSession!!.unpublish(otPublisher)
            otPublisher!!.capturer.destroy()
            otPublisher!!.destroy()
            otSession = null
        }
        subscribers.destroy()
    }

    /**
     * Requires the publisher to have been built by setup; before that the !! throws.
     */
    fun setMicrophone(active: Boolean) {
        otPublisher!!.publishAudio = active
    }

    /**
     * Same precondition as setMicrophone; the returned view is also what the type-switch handler
     * hands to the blue pointer manager.
     */
    fun getView(): View {
        return otPublisher!!.view
    }

    fun isStreaming(): Boolean {
        return otSession != null
    }

    fun getSessionId(): String?{
        return if (otSession == null) {
            null
        } else otSession!!.sessionId
    }

    /**
     * Returns early once nullifySession has cleared the session, so a late connection callback
     * publishes nothing.
     */
    override fun onConnected(session: Session) {
        if (otSession == null) {
            return
        }
        Log.i("OpenTok Events", "onConnected")
        otSession!!.publish(otPublisher)
    }

    /**
     * Every session disconnect stops the image download task, unlocks the see-through button and
     * hands control back to the activity.
     */
    override fun onDisconnected(session: Session) {
        Log.i("OpenTok SessionListener", "onDisconnected")

        ImageDownloadManager.destroyLoadImageTask()

        devicePreferences.seeThroughModeButtonUnlock()

        mainActivity.disconnect()
    }

    /**
     * Camera-type streams can yield both an audio and a video subscriber; non-camera streams are
     * handled only when named as screen sharing, and any other stream is ignored.
     */
    override fun onStreamReceived(session: Session, stream: Stream) {
        Log.i("OpenTok SessionListener", "onStreamReceived: " + stream.name)

        if (stream.streamVideoType == Stream.StreamVideoType.StreamVideoTypeCamera) {

            if (stream.hasAudio()) {
                if (subscribers.getOtSubscriberAudio() != null) {
                    Log.i("n/a", "this is just to remove useless warning")
                }
                subscribers.createSubscriberAudio(mainActivity, stream)
                otSession!!.subscribe(subscribers.getOtSubscriberAudio())
            }

            // A new video subscriber replaces the previous one, which is destroyed first, and its
            // view replaces everything in the surface view.
            if (stream.hasVideo()) {
                if (subscribers.getOtSubscriberVideo() != null) {
                    subscribers.getOtSubscriberVideo().destroy()
                }
                subscribers.createSubscriberVideo(mainActivity, stream)
                otSession!!.subscribe(subscribers.getOtSubscriberVideo())

                // Only the SHARECAMSTREAMING name locks the button; other camera streams with
                // video still take over the surface view.
                if (isWebCamVideo(stream)) {
                    devicePreferences.seeThroughModeButtonLock(false)
                }
                mainActivity.getSurfaceView().removeAllViews()
                mainActivity.getSurfaceView().addView(subscribers.getOtSubscriberVideo().view)
            }

        } else if (isScreenSharing(stream)) {

            if(subscribers.getOtSubscriberShareScreen() != null) {
                subscribers.getOtSubscriberShareScreen().destroy()
            }
            subscribers.createSubscriberShareScreen(mainActivity, stream)
            // The share-screen subscriber asks for 5 frames per second.
            subscribers.getOtSubscriberShareScreen().preferredFrameRate = 5.0f
            otSession!!.subscribe(subscribers.getOtSubscriberShareScreen())

            devicePreferences.seeThroughModeButtonLock(false)
            mainActivity.getSurfaceView().removeAllViews()
            mainActivity.getSurfaceView().addView(subscribers.getOtSubscriberShareScreen().view)
        }
    }


    /**
     * Exact name match; a stream named "SHARECAMSTREAMING2" does not count.
     */
    private fun isWebCamVideo(stream: Stream): Boolean{
        return (stream.name == "SHARECAMSTREAMING")
    }

    private fun isScreenSharing(stream: Stream): Boolean{
        return (stream.name == "SHARESCREENSTREAMING")
    }

    /**
     * Substring match, unlike the two checks above, so a name such as "GUESTAUDIO-2" counts.
     */
    private fun isGuestAudio(stream: Stream): Boolean{
        return (stream.name.contains("GUESTAUDIO"))
    }

    /**
     * A dropped screen-share or webcam stream puts this device's own publisher view back; a guest
     * audio drop is ignored; any other dropped stream, e.g. one named "X", ends the call via
     * disconnect.
     */
    override fun onStreamDropped(session: Session, stream: Stream) {
        Log.i("OpenTok SessionListener", "onStreamDropped: " + stream.name)

        if (isScreenSharing(stream) || isWebCamVideo(stream)) {

            devicePreferences.seeThroughModeButtonUnlock()
            mainActivity.getSurfaceView().removeAllViews()
            mainActivity.getSurfaceView().addView(otPublisher!!.view)

        } else if(!isGuestAudio(stream)) {
            mainActivity.disconnect()
        }
    }

    /**
     * Session errors are only logged, while publisher errors below also show the user an error
     * message.
     */
    override fun onError(session: Session, opentokError: OpentokError) {
        Log.e("OpenTok SessionListener", opentokError.message)
    }

    override fun onReconnecting(session: Session) {
        Log.i("OpenTok Events", "onReconnecting")
    }

    /**
     * Calls freezeFrame once for each pointer name after the connection comes back.
     */
    override fun onReconnected(session: Session) {
        Log.i("OpenTok Events", "onReconnected")
        videoCapturerManager.freezeFrame(false, true, "hidePointer")
        videoCapturerManager.freezeFrame(false, true, "hideGreenPointer")
    }

    override fun onStreamCreated(publisherKit: PublisherKit, stream: Stream) {
        Log.i("OT PublisherListener", "onStreamCreated: " + stream.name)
    }

    /**
     * When its stream ends, the publisher is destroyed unless the stream name contains GUESTAUDIO.
     */
    override fun onStreamDestroyed(publisherKit: PublisherKit, stream: Stream) {
        Log.i("OT PublisherListener", "onStreamDestroyed: " + stream.name)
        if (!isGuestAudio(stream)) {
            publisherKit.destroy()
        }
    }

    override fun onError(publisherKit: PublisherKit, opentokError: OpentokError) {
        Log.e("OT PublisherListener", opentokError.message)
        ErrorMessages.tokBoxError(mainActivity)
    }

    /**
     * No-op without a session; otherwise it toggles the outgoing video only, and audio is
     * untouched.
     */
    fun pauseVideo(pause: Boolean) {
        if (otSession != null) {
            otPublisher!!.publishVideo = !pause
        }
    }

    /**
     * Only the capturer parameters change; the publisher is not rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: VideoResolutionChangeEvent) {
        videoCapturerManager.changeVideoParameters(event)
    }

    /**
     * Switches the outgoing video between camera and screen type by rebuilding the capturer and
     * the publisher while keeping the mute state, content hint and capture size.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: VideoTypeChangeEvent) {

        if (!isStreaming()) return

        // Returns when the publisher already has the requested type, so repeated events cause no
        // rebuild.
        if (otPublisher!!.publisherVideoType == PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen && event.screenType) {
            return
        }

        if (otPublisher!!.publisherVideoType == PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeCamera && !event.screenType) {
            return
        }

        // The mute state is saved before both tracks are switched off, and restored after
        // republishing.
        val publishAudio = otPublisher!!.publishAudio
        otPublisher!!.publishVideo = false
        otPublisher!!.publishAudio = false

        val videoCapturer = otPublisher!!.capturer
        // Capture settings are read before the old capturer is destroyed, because their width and
        // height drive the new publisher's resolution and capturer parameters.
        val captureSettings = videoCapturer.captureSettings
        // screen sharing runs at no less than 7 fps
        val desiredFrameRate =
            Math.max(videoCapturerManager.supportedFrameRates.minOrNull()!!, 7)


        videoCapturer.destroy()

        val newVideoCapturer = videoCapturerManager.createVideoCapturer(
            mainActivity,
            videoCapturerManager.callResolution!!
        )

        // The old publisher leaves the session before its replacement is built and published.
        otSession!!.unpublish(otPublisher)

        var publisherBuilder = Publisher.Builder(mainActivity)
            .capturer(newVideoCapturer)
            .name("ANDROIDSTREAMING")

        // Example: a width of 1280 gives HIGH, 640 gives MEDIUM, and any other width, such as 320,
        // gives LOW.
        publisherBuilder = when (captureSettings.width) {
            1280 ->
                publisherBuilder.resolution(Publisher.CameraCaptureResolution.HIGH)
            640 ->
                publisherBuilder.resolution(Publisher.CameraCaptureResolution.MEDIUM)
            else ->
                publisherBuilder.resolution(Publisher.CameraCaptureResolution.LOW)
        }

        // For screen type the capturer gets desiredFrameRate; for example, supported rates {5, 15,
        // 30} give max(5, 7) = 7, and {10, 30} give 10. An empty rate list makes minOrNull()!!
        // throw. Camera type always uses 15.
        if (event.screenType) {
            publisherBuilder.frameRate(Publisher.CameraCaptureFrameRate.FPS_7)
            videoCapturerManager.setNewParameters(
                captureSettings.width,
                captureSettings.height,
                desiredFrameRate
            )
        } else {
            publisherBuilder.frameRate(Publisher.CameraCaptureFrameRate.FPS_15)
            videoCapturerManager.setNewParameters(
                captureSettings.width,
                captureSettings.height,
                15
            )
        }

        // The new publisher gets the same listener, preview and fill style as in
        // setupOpenTokPublisher.
        otPublisher = publisherBuilder.build()

        otPublisher!!.setPublisherListener(this)
        otPublisher!!.startPreview()
        otPublisher!!.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL")

        if (event.screenType) {
            // Audio fallback is turned off only for screen type; camera type leaves the SDK
            // setting as built.
            otPublisher!!.setAudioFallbackEnabled(false)
            otPublisher!!.setPublisherVideoType(PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen)
        } else {
            otPublisher!!.setPublisherVideoType(PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeCamera)
        }

        // The publisher is published first and the new capturer is started afterwards.
        otSession!!.publish(otPublisher)
        newVideoCapturer.startCapture()

        mainActivity.getSurfaceView().removeAllViews()
        mainActivity.getSurfaceView().addView(otPublisher!!.view)

        // In transparent see-through mode the own preview stays in the layout but is hidden.
        if (DeviceInformation.isSeeThroughModeTransparent()) {
            otPublisher!!.view.visibility = View.INVISIBLE
        } else {
            otPublisher!!.view.visibility = View.VISIBLE
        }

        otPublisher!!.publishAudio = publishAudio

        // The new capturer gets back the hint first set from the CallEvent.
        otPublisher!!.capturer.videoContentHint = videoContentHint
        mainActivity.bluePointerManager.setCurrentView(getView())
    }

    /**
     * Destroys the publisher, then disconnects; the resulting onDisconnected callback unlocks the
     * button and calls mainActivity.disconnect.
     */
    fun forceStopPublisher() {
        otPublisher!!.destroy()
        otSession!!.disconnect()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(muteButtonClickedEvent: MuteButtonClickedEvent) {
        // Forwards the mic state to setMicrophone, so it needs a built publisher.
        setMicrophone(muteButtonClickedEvent.isMicActive)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        // After this no further bus events reach the instance; it is the only place registration
        // is undone.
        EventBus.getDefault().unregister(this)
    }
}
