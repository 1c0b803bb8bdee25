/*
 * Exposes methods to the page's JavaScript, and each one moves onto the UI thread through
 * runOnUiThread before it touches the activity, its WebView or its biometric helper. Results go
 * back to the page by evaluating a call to the function the page named. printText keeps the text
 * in MainActivity.message and opens DeviceList for a result under REQUEST_PRINT.
 */
package it.privodex

import android.content.Intent
import android.webkit.JavascriptInterface

import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator

import it.privodex.model.PostCallResponse
import it.privodex.model.User

import kotlinx.android.synthetic.main.main_activity.*

import org.json.JSONObject

// The bridge the page reaches as `android`; the page's calls come on a background thread.
class WebAppInterface(private val activity: MainActivity) {

    /**
     * For example, the name ok with PostCallResponse(0, "") evaluates javascript:
     * ok({"codiceEsito":0,"data":""}).
     */
    fun setCallback(nomeCallback: String?, response: PostCallResponse) {
        activity.runOnUiThread {
            activity.web_container.evaluateJavascript("javascript: $nomeCallback(" + Gson().toJson(response) + ")", null)
        }
    }

    @JavascriptInterface
    fun initBiometry(user: String, nomeCallback: String?) = activity.runOnUiThread {
        activity.biometryHelper?.startScanning(Gson().fromJson(user, User::class.java), nomeCallback, true)
    }

    @JavascriptInterface
    fun biometricLogin(nomeCallback: String?) = activity.runOnUiThread {
        activity.biometryHelper?.startScanning(null, nomeCallback, false)
    }

    @JavascriptInterface
    fun scanBarcode() = activity.runOnUiThread { IntentIntegrator(activity).initiateScan() }

    @JavascriptInterface
    fun printText(text: String) = activity.runOnUiThread {
        MainActivity.message = text
        activity.startActivityForResult(Intent(activity, DeviceList::class.java), REQUEST_PRINT)
    }

    @JavascriptInterface
    fun shareText(text: String?) = activity.runOnUiThread { activity.shareText(text) }

    @JavascriptInterface
    fun registerUser(user: String?) = activity.runOnUiThread {
        activity.saveUserShared(user)
        // A null user is passed on as null; otherwise the text is parsed as a JSON object.
        activity.subscribePush(activity.tokenFirebase, user?.let { JSONObject(it) })
    }

    companion object {
        const val REQUEST_PRINT = 102
    }
}
