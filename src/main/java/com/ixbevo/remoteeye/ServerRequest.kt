package com.ixbevo.remoteeye

import android.app.ProgressDialog
import android.content.Context
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.ixbevo.remoteeye.events.ServerResponseEvent
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * REST calls to the server: the JSON object is POSTed to the url through the application's Volley queue,
 * and the answer (the response body as text) comes back on the main thread as a
 * ServerResponseEvent(className, answer). A failed request gives the answer FAILED_ANSWER.
 */
object ServerRequest {

    /**
     * "[]" reads as an empty expert list, is not "OK" and matches no guest-expert answer, so every
     * receiver treats it as a failure.
     */
    const val FAILED_ANSWER = "[]"

    /**
     * With a pleaseWaitText a non-cancelable please-wait dialog shows until the answer arrives; a
     * failureText, when given, is shown as a toast if the request fails.
     */
    fun send(context: Context, url: String, pleaseWaitText: String?, failureText: String?, className: String, params: JSONObject) {
        val dialog = if (pleaseWaitText != null) ProgressDialog.show(context, null, pleaseWaitText, true, false) else null
        post(url, className, params) { failed ->
            dialog?.dismiss()
            if (failed && failureText != null) Toast.makeText(context, failureText, Toast.LENGTH_LONG).show()
        }
    }

    fun sendWithoutDialogs(context: Context, url: String, className: String, params: JSONObject) {
        post(url, className, params) { }
    }

    private fun post(url: String, className: String, params: JSONObject, done: (Boolean) -> Unit) {
        // Volley delivers both outcomes on the main thread.
        val request = object : StringRequest(Request.Method.POST, url,
            Response.Listener { answer ->
                done(false)
                EventBus.getDefault().post(ServerResponseEvent(className, answer))
            },
            Response.ErrorListener { error ->
                done(true)
                EventBus.getDefault().post(ServerResponseEvent(className, FAILED_ANSWER))
            }) {
            override fun getBodyContentType(): String = "application/json; charset=utf-8"
            override fun getBody(): ByteArray = params.toString().toByteArray(Charsets.UTF_8)
        }
        BaseApplication.getInstance().requestQueue.add(request)
    }
}
