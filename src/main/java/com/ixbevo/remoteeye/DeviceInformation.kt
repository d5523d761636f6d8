/*
 * Classifies the running device by matching substrings of Build.MANUFACTURER and Build.MODEL, and
 * derives per-device settings from that: a numeric type code, a resolution, zoom levels, picture
 * quality, an orientation correction and a JSON capability string. The is* predicates are the base
 * for every other method, so each result depends on which predicate matches first in its chain.
 * init must run with an Activity before UID, SERIAL_NUMBER and the app version code are read.
 * Until then getUidParams returns null, and the ML and Maps flags in getDeviceConfig are false.
 * The remote recording and see-through values come from the same "devicePreferences" file that
 * DevicePreferences writes.
 */
package com.ixbevo.remoteeye

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.Surface

import androidx.core.content.ContextCompat
import androidx.core.util.Pair

import com.ixbevo.remoteeye.integrations.PartnerIntegrator
import com.ixbevo.remoteeye.video.CallResolution

import org.json.JSONObject
import org.otwebrtc.ContextUtils

object DeviceInformation {

    /**
     * These are pairs of pixel sizes returned by getResolution. vuzix and vuzixM400M4000 hold the
     * same values, and so do moverio and oDG.
     */
    private val vuzixResolution = Pair (640, 360)
    private val vuzixM400M4000Resolution = Pair (640, 360)
    private val vuzixBladeResolution = Pair (400, 400)
    private val madgaze5xResolution = Pair (800, 480)
    private val moverioResolution = Pair (1280,720)
    private val oDGResolution = Pair (1280,720)
    private val realWearResolution = Pair(854, 480)
    private val ora2Resolution = Pair (800,480)

    var EMAIL: String? = null
    /**
     * After init this is never null: it holds "" when the serial is unavailable.
     */
    var SERIAL_NUMBER: String? = null
    var UID: String? = null
    /**
     * This stays null if init has not run or the package lookup failed, and showMachineLearning
     * and showMaps then return false.
     */
    private var APP_VERSION_CODE: Int? = null


    /**
     * The match is case-sensitive, and it is also true for the M400 and M300, because only "Blade"
     * models are excluded.
     */
    fun isVuzix(): Boolean {
        return (Build.MANUFACTURER.contains("vuzix") && !Build.MODEL.contains("Blade"))
    }
    fun isVuzixBlade(): Boolean {
        return (Build.MANUFACTURER.contains("vuzix") && Build.MODEL.contains("Blade"))
    }
    /**
     * A true result here implies that isVuzix is also true, since the model is not a Blade.
     */
    fun isVuzixM400M4000(): Boolean {
        return (Build.MANUFACTURER.contains("vuzix") && Build.MODEL.contains("Vuzix M400"))
    }
    fun isVuzixM300ORM3000(): Boolean {
        return (Build.MANUFACTURER.contains("vuzix") && Build.MODEL.contains("M300"))
    }
    fun isMoverio(): Boolean {
        // isMoverio and isMoverioBt40 split EPSON devices on "EMBT4", so exactly one of them is
        // true for any EPSON manufacturer string.
        return (Build.MANUFACTURER.contains("EPSON") && !Build.MODEL.contains("EMBT4"))
    }

    fun isMoverioBt40(): Boolean {
        return (Build.MANUFACTURER.contains("EPSON") && Build.MODEL.contains("EMBT4"))
    }

    private fun isMadGaze(): Boolean {
        return (Build.MANUFACTURER.contains("alps") && Build.MODEL.contains("Gaze"))
    }

    fun isRealWear(): Boolean {
        return (Build.MANUFACTURER.contains("RealWear") )
    }
    private fun isODG(): Boolean {
        return (Build.MANUFACTURER.contains("Osterhout_Design_Group"))
    }
    private fun isOptinvent(): Boolean {
        return (Build.MANUFACTURER.contains("chipsip"))
    }
    fun isGoogleGlass(): Boolean {
        return (Build.MANUFACTURER.contains("Google") && Build.MODEL.contains("Glass"))
    }
    /**
     * Unlike the Build checks, this and isOtgCamera depend on attached hardware state held by
     * PartnerIntegrator, so their results can change while the app runs.
     */
    fun isTellatec(): Boolean{
        return PartnerIntegrator.tellatec.tellatecConnected()
    }
    private fun isOtgCamera(): Boolean {
        return PartnerIntegrator.otgCamera.isConnected
    }

    /** SMARTGLASS MODEL? / MOBILE MODEL? **/
    fun isSmartglass() : Boolean {
        // M300 models are covered through isVuzix. Tellatec and OTG cameras are not in the list,
        // so a phone with either attached still counts as mobile.
        return isMoverio() || isMoverioBt40() || isVuzix() || isVuzixM400M4000() || isVuzixBlade() || isMadGaze() || isODG() || isRealWear() || isOptinvent() || isGoogleGlass()
    }
    fun isMobile() : Boolean {
        return !isSmartglass()
    }



    private fun getDeviceTypeCode(): Int {
        val device_vuzix = 3
        val device_mobile = 2 // default value
        val device_vuzix_blade = 4
        val device_vuzix_m400 = 5
        val device_vuzix_m300_m3000 = 6
        val device_moverio = 7
        val device_madgaze = 8
        val device_realwear = 9
        val device_googleglass = 10
        val device_tellatec = 11
        val device_otg = 12
        val device_moverioBT40 = 13

        // The first match wins. Blade, M400 and M300 are tested before isVuzix because isVuzix is
        // also true for them. A smartglass with an Tellatec attached reports its glasses code, not
        // 11. ODG and Optinvent have no code here and report 2.
        val deviceType =
            if (isVuzixBlade()) {
                device_vuzix_blade
            }else{
                if (isVuzixM400M4000()) {
                    device_vuzix_m400
                }else{
                    if (isVuzixM300ORM3000()) {
                        device_vuzix_m300_m3000
                    }else{
                        if (isVuzix()) {
                            device_vuzix
                        }  else{
                            if (isMoverio())
                            {
                                device_moverio
                            }else{
                                if (isMadGaze())
                                {
                                    device_madgaze
                                }else{
                                    if (isRealWear())
                                    {
                                        device_realwear
                                    }else{
                                        if (isGoogleGlass())
                                        {
                                            device_googleglass
                                        }else {
                                            if (isTellatec())
                                            {
                                                device_tellatec
                                            }else{
                                                if (isOtgCamera())
                                                {
                                                    device_otg
                                                }else{
                                                    // BT40 is tested after Tellatec and OTG. An EPSON
                                                    // EMBT4 with nothing attached reports 13, but with a
                                                    // Tellatec attached it reports 11.
                                                    if (isMoverioBt40()) {
                                                        device_moverioBT40
                                                    }else{
                                                        device_mobile
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
        return deviceType
    }

    /**
     * The order differs from getDeviceTypeCode. An M400 already matches isVuzix and gets
     * vuzixResolution, which has the same values. An M300 also gets vuzixResolution, and a Blade
     * gets (400, 400). Phones and Google Glass fall back to moverioResolution, (1280, 720).
     */
    fun getResolution(): Pair<Int, Int>{
        val resolution =
            if (isMoverio() || isMoverioBt40()) {
                moverioResolution
            } else {
                if (isVuzix()) {
                    vuzixResolution
                } else {
                    if (isVuzixM400M4000()) {
                        vuzixM400M4000Resolution
                    } else {
                        if (isVuzixBlade()) {
                            vuzixBladeResolution
                        } else {
                            if (isMadGaze()) {
                                madgaze5xResolution
                            } else {
                                if (isRealWear()) {
                                    realWearResolution
                                } else {
                                    if (isODG()) {
                                        oDGResolution
                                    } else {
                                        if (isOptinvent()) {
                                            ora2Resolution
                                        } else
                                            moverioResolution
                                    }
                                }
                            }
                        }
                    }
                }
            }
        return resolution
    }

    /**
     * This returns 5 for non-Blade Vuzix models and for EPSON devices other than the BT40, and 1
     * for everything else.
     */
    fun getZoomAdaptation() : Int {
        return  if (isVuzix() ||isMoverio()) {
            5
        } else {
            1
        }
    }

    fun getZoomNumberOfLevels (callResolution: CallResolution) : Int{
        // Tellatec takes priority because it is an attached camera whose zoom depends on the call
        // resolution. An OTG camera reports 0 levels.
        return if (isTellatec()) PartnerIntegrator.tellatec.getZoomNumberOfLevels(callResolution)
        else if (isOtgCamera()) 0
        else if (isRealWear()) 5
        else 6
    }

    fun getCameraPictureQuality() = if (isOptinvent() || isMadGaze()) 50 else 80

    fun getUidParams() : String? {
       return UID
    }
    /**
     * The numeric code is returned as a decimal string, for example "2" for a phone with nothing
     * attached.
     */
    fun getDeviceType() : String{
        return getDeviceTypeCode().toString()
    }

    fun init(activity: Activity){

        UID = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        // Before Android O, Build.SERIAL is read directly. From O on, getSerial is called only
        // when READ_PHONE_STATE is granted, and a SecurityException still gives "". Without the
        // permission, SERIAL_NUMBER keeps its previous value, which is null on the first call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            SERIAL_NUMBER = Build.SERIAL
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            SERIAL_NUMBER = try {
                Build.getSerial()
            } catch (e: SecurityException) {
                ""
            }
        }
        // The "unknown" placeholder and null are both turned into "", so callers can read the
        // serial without a null check.
        if (SERIAL_NUMBER == "unknown" || SERIAL_NUMBER == null) {
            SERIAL_NUMBER = ""
        }

        try {
            // On failure the error is logged and APP_VERSION_CODE keeps its previous value, which
            // is null on the first call.
            APP_VERSION_CODE = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
            Log.i ("#####", "APP VERSION CODE = " + APP_VERSION_CODE)
        } catch (e: Exception){
            val errorMessage = e.message.toString()
            e.printStackTrace()
            Log.e ("#####", "Error trying to get app version code:\n" + errorMessage + "\n" + Unit)
        }



    }

    // Generalmente el valor es el del rotation, excepto cuando un dispositivo queda con una rotación de 180º que se muestra como 0º
    fun getRealOrientation(rotation: Int): Int {
        // The result mixes degrees with Surface constants. ROTATION_270 always gives 180.
        // ROTATION_0 gives 180 on a non-Blade Vuzix, and ROTATION_180 gives 180 on RealWear. Every
        // other case, including ROTATION_90, returns the input constant unchanged.
        return when(rotation){
            Surface.ROTATION_0-> {
                if (isVuzix()){ 180 } else rotation
            }
            Surface.ROTATION_180-> {
                if (isRealWear()){ 180 } else rotation
            }
            Surface.ROTATION_270 -> 180
            else -> rotation
        }

    }

    /**
     * The flashlight is reported as missing only on non-BT40 Moverio, Vuzix Blade, Optinvent and
     * Google Glass.
     */
    private fun hasFlashLight(): Boolean {
        return !isMoverio() && !isVuzixBlade() && !isOptinvent() && !isGoogleGlass()
    }

    private fun getProductName(): String {
        return Build.MANUFACTURER + " " + Build.MODEL
    }

    private fun isRemoteRecordingAllowed(): Boolean {
        // This reads the same file and key as DevicePreferences with the same default, true, but
        // it never writes the default when the key is missing.
        val sharedPreferences: SharedPreferences = ContextUtils.getApplicationContext().getSharedPreferences("devicePreferences", Context.MODE_PRIVATE)
        return sharedPreferences.getBoolean("allowRemoteRecording", true)
    }

    fun isSeeThroughModeTransparent(): Boolean {
        val sharedPreferences: SharedPreferences = ContextUtils.getApplicationContext().getSharedPreferences("devicePreferences", Context.MODE_PRIVATE)
        return sharedPreferences.getBoolean("seeThroughModeTransparent", false)
    }

    private fun showAutoFocusButton(): Boolean {
        return isTellatec()
    }

    private fun showQualityButton(): Boolean {
        return !isTellatec() && !isOtgCamera() && !isMadGaze()
    }

    private fun receivePDFDocuments(): Boolean {
        return !isGoogleGlass() && !isMadGaze()
    }


    /**
     * This is always false, so the JSON always reports the pointer button as hidden.
     */
    private fun showHidePointerButton(): Boolean {
        return false
    }

    /**
     * Files are not sent from a Blade, Google Glass, MadGaze, or when an OTG camera is connected.
     */
    fun sendFiles(): Boolean {
        return !isVuzixBlade() && !isGoogleGlass() && !isOtgCamera() && !isMadGaze()
    }

    fun isVersionLollipopOrGreater(): Boolean {
        return android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP
    }

    fun canCallExperts(): Boolean {
        return !isMadGaze()
    }

    private fun showMachineLearning(): Boolean {
        // Needs a known version code above 51. For example, 51 gives false and 52 gives true,
        // unless the device is an Tellatec.
        return if (APP_VERSION_CODE != null) {
            APP_VERSION_CODE!! > 51 && !isTellatec()
        } else {
            false
        }
    }

    private fun showMaps(): Boolean {
        // Tellatec devices count as mobile here, so they can get Maps even though they cannot get
        // ML.
        return if (APP_VERSION_CODE != null) {
            APP_VERSION_CODE!! > 51 && !isSmartglass()
        } else {
            false
        }
    }

    /**
     * The object is rebuilt on each call, so it reflects the current attached hardware and
     * preferences. For a phone with nothing attached and version code 60, flashlight,
     * allowRemoteRecording (default), showQualityButton, downDocuments, showML and showMaps are
     * true, and showAutoFocusButton is false.
     */
    fun getDeviceConfig(): String {
        val jObjectData = JSONObject()
        jObjectData.put("name", getProductName())
        jObjectData.put("flashlight", hasFlashLight())
        jObjectData.put("allowRemoteRecording", isRemoteRecordingAllowed())
        jObjectData.put("showAutoFocusButton", showAutoFocusButton())
        jObjectData.put("showQualityButton", showQualityButton())
        jObjectData.put("downDocuments", receivePDFDocuments())
        // This key is constant and does not depend on the device.
        jObjectData.put("screenshotProvidedByDevice", true)

        jObjectData.put("showHidePointerButton", showHidePointerButton())
        jObjectData.put("showML", showMachineLearning())
        jObjectData.put("showMaps", showMaps())

        return jObjectData.toString()
    }
}
