/*
 * Posts JSON bodies to the biometry endpoints under BuildConfig.baseUrlBiometry through Volley and
 * parses each JSON reply into a PostCallResponse with Gson. Callers get onSuccess with the parsed
 * reply, or onError with no detail for any network or HTTP failure. Both callbacks run where
 * Volley delivers, on the main thread.
 */
package it.privodex.network

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson

import it.privodex.BuildConfig
import it.privodex.model.PostCallResponse

import org.json.JSONObject

object NetworkManager {

    // one Volley queue for these calls, made on the first one
    private var queue: RequestQueue? = null

    fun getBiometricToken(context: Context, sessionToken: String?, onSuccess: (PostCallResponse) -> Unit, onError: () -> Unit) =
        post(context, "GetBiometricToken", JSONObject().put("sessionToken", sessionToken), onSuccess, onError)

    fun checkToken(context: Context, faceIdToken: String?, username: String?, onSuccess: (PostCallResponse) -> Unit, onError: () -> Unit) =
        post(context, "CheckBiometricToken", JSONObject().put("faceIdToken", faceIdToken).put("username", username), onSuccess, onError)

    /**
     * The queue is built lazily on the application context, so it does not keep the first caller's
     * activity.
     */
    private fun post(context: Context, endpoint: String, body: JSONObject, onSuccess: (PostCallResponse) -> Unit, onError: () -> Unit) {
        // The URL is the base followed by the endpoint name, for example the base plus
        // CheckBiometricToken.
        val request = JsonObjectRequest(Request.Method.POST, BuildConfig.baseUrlBiometry + endpoint, body,
            { response -> onSuccess(Gson().fromJson(response.toString(), PostCallResponse::class.java)) },
            { onError() })
        (queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }).add(request)
    }
}
