/*
 * Stores per-device user choices in the private "devicePreferences" SharedPreferences file: remote
 * recording permission, see-through transparency, deep link referrer data and whether to ask for
 * permissions. Changes to recording and see-through mode show a Toast, and each new message
 * cancels the previous one first, so only one is visible. Enabling or disabling remote recording
 * also posts the new state with the device UID to the server. The see-through setters are gated by
 * a lock that callers set and clear with seeThroughModeButtonLock and seeThroughModeButtonUnlock.
 * While the lock is on, the setters return false and show why.
 */
package com.ixbevo.remoteeye

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.Toast

import org.json.JSONObject

class DevicePreferences(private val context: Context, private val activity: MainActivity) {
    private var seeThroughModeButtonLocked = false
    /**
     * This flag only selects the message shown on a blocked change. It keeps its last value after
     * unlock until the next lock call.
     */
    private var seeThroughModeButtonLockedBecauseRedDot = false
    private val PREFERENCES_REMOTE_RECORDING = "allowRemoteRecording"
    private val PREFERENCES_FILENAME = "devicePreferences"
    private val PREFERENCES_DEEPLINK_REFERRER = "deeplinkReferrer"
    private val PREFERENCES_DEEPLINK_VOLATILE = "deeplinkVolatile"
    private val PREFERENCES_VIDEO_TRANSPARENT = "seeThroughModeTransparent"
    private val PREFERENCES_REQUEST_PERMISSION = "requestPermission"
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE)
    /**
     * The current Toast is kept so the next message can cancel it before replacing it.
     */
    private var toast = Toast.makeText(context, "", Toast.LENGTH_SHORT)

    fun isRemoteRecordingAllowed(): Boolean {
        // The default is written so the key exists from then on. After that, the getBoolean
        // fallback below is never used.
        if (!preferences.contains(PREFERENCES_REMOTE_RECORDING)) {
            // By default, remote recording allowed
            preferences.edit().putBoolean(PREFERENCES_REMOTE_RECORDING, true).apply()
        }
        return preferences.getBoolean(PREFERENCES_REMOTE_RECORDING, true)
    }

    fun allowRemoteRecording() {
        preferences.edit().putBoolean(PREFERENCES_REMOTE_RECORDING, true).apply()
        toast.cancel()
        toast = Toast.makeText(context, R.string.remoteRecordingOn, Toast.LENGTH_SHORT)
        toast.show()
        // The server is told only after the local value is saved and the Toast is shown.
        sendRemoteRecordingLogger(true)
    }

    fun disableRemoteRecording() {
        preferences.edit().putBoolean(PREFERENCES_REMOTE_RECORDING, false).apply()
        toast.cancel()
        toast = Toast.makeText(context, R.string.remoteRecordingOff, Toast.LENGTH_SHORT)
        toast.show()
        sendRemoteRecordingLogger(false)

    }

    private fun sendRemoteRecordingLogger(active: Boolean) {
        val jObjectData = JSONObject()
        jObjectData.put("active", active)
        // This is the ANDROID_ID read by DeviceInformation.init, or null if init has not run.
        jObjectData.put("uidApi", DeviceInformation.getUidParams())
        ServerRequest.sendWithoutDialogs(context, "https://app.vendor.example/ExternalApps/RemoteRecordingActivation", "remoteRecordingActivation", jObjectData)
    }

    fun isSeeThroughModeTransparent(): Boolean {
        if (!preferences.contains(PREFERENCES_VIDEO_TRANSPARENT)) {
            // By default, transparent mode disabled
            preferences.edit().putBoolean(PREFERENCES_VIDEO_TRANSPARENT, false).apply()
        }
        return preferences.getBoolean(PREFERENCES_VIDEO_TRANSPARENT, false)
    }

    fun setSeeThroughModeDefault(): Boolean{
        // This returns true only when the value was written. On false the stored mode is unchanged
        // and the lock message is shown instead.
        return if (canChangeSeeThroughMode()) {
            preferences.edit().putBoolean(PREFERENCES_VIDEO_TRANSPARENT, false).apply()
            toast.cancel()
            toast = Toast.makeText(context, R.string.see_through_mode_default, Toast.LENGTH_SHORT)
            toast.show()
            true
        } else false
    }

    fun setSeeThroughModeTransparent(): Boolean{
        return if (canChangeSeeThroughMode()) {
            preferences.edit().putBoolean(PREFERENCES_VIDEO_TRANSPARENT, true).apply()
            toast.cancel()
            toast = Toast.makeText(context, R.string.see_through_mode_transparent, Toast.LENGTH_SHORT)
            toast.show()
            true
        } else false
    }

    private fun canChangeSeeThroughMode(): Boolean {
        if (seeThroughModeButtonLocked) {
            toast.cancel()
            toast = if (seeThroughModeButtonLockedBecauseRedDot) {
                Toast.makeText(context, R.string.button_locked_reddot, Toast.LENGTH_SHORT)
            } else {
                Toast.makeText(context, R.string.button_locked_screenCamSharing, Toast.LENGTH_SHORT)
            }
            toast.show()
            return false
        } else return true
    }

    fun seeThroughModeButtonLock(reasonRedDot: Boolean) {
        seeThroughModeButtonLocked = true
        // reasonRedDot picks between the red dot message and the screen or camera sharing message.
        seeThroughModeButtonLockedBecauseRedDot = reasonRedDot

        // On Vuzix Blade, show the video surface again while the button is locked
        if (!DeviceInformation.isVuzixBlade()) return
        if (activity.isStreaming()) {
            activity.getSurfaceView().getChildAt(0).visibility = View.VISIBLE
        }
    }

    fun seeThroughModeButtonUnlock() {
        seeThroughModeButtonLocked = false

        // On Vuzix Blade, hide the video surface again if the transparent mode is active
        if (!DeviceInformation.isVuzixBlade()) return
        // The child is hidden again only if transparent mode is stored and streaming is active, so
        // in default mode it stays visible after unlock.
        if (isSeeThroughModeTransparent() && activity.isStreaming()){
            activity.getSurfaceView().getChildAt(0).visibility = View.INVISIBLE
        }
    }

    fun saveDeepLinkReferrer(referrer: String){
        preferences.edit().putString(PREFERENCES_DEEPLINK_REFERRER, referrer).apply()
    }

    fun retrieveDeeplinkReferrer(): String{
        // This gives "" when nothing was saved. The !! relies on the non-null default supplied
        // here.
        return preferences.getString(PREFERENCES_DEEPLINK_REFERRER, "")!!
    }

    fun saveDeepLinkVolatile(isVolatile: String){
        preferences.edit().putString(PREFERENCES_DEEPLINK_VOLATILE, isVolatile).apply()
    }

    /**
     * The flag is stored as text with the default "false", so callers compare strings rather than
     * booleans.
     */
    fun retrieveDeeplinkVolatile(): String{
        return preferences.getString(PREFERENCES_DEEPLINK_VOLATILE, "false")!!
    }

    fun requestPermission(): Boolean{
        // This is true until setRequestPermission stores a value.
        return preferences.getBoolean(PREFERENCES_REQUEST_PERMISSION, true)
    }

    fun setRequestPermission(request: Boolean){
        preferences.edit().putBoolean(PREFERENCES_REQUEST_PERMISSION, request).apply()
    }
}
