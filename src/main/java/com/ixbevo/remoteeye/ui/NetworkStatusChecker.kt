/*
 * Measures download throughput every few seconds and shows a blinking network warning icon when it
 * is low. The constructor sets up the blinking animation, hides the icon, and posts a Runnable
 * that reposts itself after each run. Each run starts a DummyDownloader, which fetches a fixed
 * image on a background thread, counts its bytes and times the transfer. Its onPostExecute hands
 * bytes and milliseconds to updateIcon, which decides whether the icon blinks. An OnDestroy event
 * clears the pending Runnable and unregisters from the EventBus, ending the cycle.
 */
package com.ixbevo.remoteeye.ui

import android.os.AsyncTask
import android.os.Handler
import android.util.Log
import android.widget.TextView
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.events.android.OnDestroy
import com.ixbevo.remoteeye.fontawesome.FontManager
import java.io.BufferedInputStream
import java.net.URL
import java.util.Calendar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NetworkStatusChecker (mainActivity: MainActivity)
{
    /********************************/
    /*             Timers           */
    /********************************/
    private val handler = Handler() // Handler for the periodic speed check

    /**
     * Both periods are 10 000 ms. The streaming check in run therefore gives a 10 s interval
     * either way.
     */
    private val mainScreenTimer: Long = 10000
    private val streamingTimer: Long = 10000
    private val imageUrl = "https://app.vendor.example/Images/dummySpeedTest.png"

    /********************************/
    /*        Network Status UI     */
    /********************************/
    private val networkStatusIcon: TextView = mainActivity.findViewById(R.id.img_networkStatus)
    private val blinkingAnimation: AlphaAnimation

    /**
     * The alpha goes from 1 to 0 in 500 ms and back in 500 ms, so one full blink takes 1 s.
     */
    private val animationCycleDuration = 500L // duration of each half of the blinking cycle
    /**
     * Compared against kilobits per second, using 1000 bits per kilobit.
     */
    private val networkSpeedWarningLimit = 100

    init {
        //Create animations
        blinkingAnimation = AlphaAnimation(1.toFloat(), 0.toFloat())
        blinkingAnimation.duration = animationCycleDuration
        blinkingAnimation.interpolator = LinearInterpolator()
        blinkingAnimation.repeatCount = Animation.INFINITE
        blinkingAnimation.repeatMode = Animation.REVERSE

        //Assign icons
        networkStatusIcon.typeface = FontManager.getTypeface(mainActivity, "FontAwesome/FontAwesome.ttf")
        networkStatusIcon.clearAnimation()
        // The icon starts hidden and only appears after the first measurement, about 10 s after
        // construction.
        networkStatusIcon.visibility = TextView.INVISIBLE

        //Check the network speed periodically
        handler.postDelayed(object : Runnable {
            override fun run() {
                //Measure network download speed
                DummyDownloader(this@NetworkStatusChecker).execute(imageUrl)

                //GET TIMER IN FUNCTION OF STREAMING MODE ON/OFF
                var timer = mainScreenTimer
                if (mainActivity.isStreaming)
                    timer = streamingTimer

                // Reposting from inside run keeps the cycle going.
                // removeCallbacksAndMessages(null) in the OnDestroy handler is what stops it.
                handler.postDelayed(this, timer)
            }
        }, mainScreenTimer) //Always cold start as if streaming is off and check again in 10 seconds.
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onDestroyEvent: OnDestroy) {
        // The check stops with the activity that shows its icon.
        handler.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Converts to kilobits per second. For example, 50 000 bytes in 2000 ms gives 400 000 bits
     * over 2 s, which is 200 kbps, so the icon is hidden. 10 000 bytes in 2000 ms gives 40 kbps,
     * so it blinks.
     */
    fun updateIcon(totalTime: Long, fileSize: Long)
    {
        val elapsedTimeInSeconds = totalTime / 1000.toFloat()
        val totalSizeInBits = (fileSize * 8).toFloat()
        val bitsPerSecond = totalSizeInBits / elapsedTimeInSeconds
        val kbpsSecond = bitsPerSecond / 1000

        // totalTime stays 0 when the download throws before timing ends, and 0/0 gives NaN, which
        // fails the < test. The explicit zero check is what makes a failed download show the
        // warning.
        if (elapsedTimeInSeconds == 0f || kbpsSecond < networkSpeedWarningLimit)
        {
            networkStatusIcon.visibility = TextView.VISIBLE
            networkStatusIcon.startAnimation(blinkingAnimation)
        }
        else
        {
            networkStatusIcon.clearAnimation()
            networkStatusIcon.visibility = TextView.INVISIBLE
        }
    }
    
    /**
     * AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread.
     * totalTime is written in the first and read in the second.
     */
    class DummyDownloader(private val networkStatusChecker: NetworkStatusChecker) : AsyncTask<String, Void, Long>()
    {
        private var totalTime: Long = 0

        /**
         * Only url[0] is used. The return value is the number of bytes read, which is 0 or a
         * partial count if an exception interrupts the transfer.
         */
        override fun doInBackground(vararg url : String) : Long
        {
            var totalSize : Long = 0

            try
            {
                val startTime: Long = Calendar.getInstance().getTimeInMillis()

                val u = URL(url[0])
                val conn = u.openConnection()
                val inputStream = conn.getInputStream()
                val inputBuffer = BufferedInputStream(inputStream)
                val data = ByteArray(1024)

                var bytesRead = 0
                // use closes the buffered stream, and with it the connection's input stream, even
                // when a read throws.
                inputBuffer.use {
                    do
                    {
                        // read returns -1 at end of stream, which ends the loop. Only positive
                        // counts are added.
                        bytesRead = inputBuffer.read(data)
                        if (bytesRead > 0) totalSize += bytesRead.toLong()
                    }while (bytesRead != -1)
                }

                val endTime: Long = Calendar.getInstance().getTimeInMillis()
                totalTime = endTime - startTime
            }
            catch (e: Exception)
            {
                Log.e("#####", "DummyDownloader EXCEPTION! " + e.javaClass + " --> " + e.message)
            }

            return totalSize
        }

        override fun onPostExecute(totalBytes: Long) {
            super.onPostExecute(totalBytes)

            networkStatusChecker.updateIcon(totalTime, totalBytes)
        }
    }
}
