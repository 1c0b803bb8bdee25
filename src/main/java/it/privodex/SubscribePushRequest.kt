/*
 * A Volley JSON POST that replaces the request headers with a JSON content type and an Api-key
 * Authorization header built from BuildConfig.key. subscribePush builds it and passes the same URL
 * and body both as the extra fields and to the base request.
 */
package it.privodex

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import java.util.HashMap

import org.json.JSONObject

class SubscribePushRequest(
    private val activity: MainActivity,
    private val urlRequest: String,
    private val jsonObj: JSONObject,
    private val token: String?,
    method: Int, url: String,
    jsonRequest: JSONObject?,
    listener: Response.Listener<JSONObject>?,
    errorListener: Response.ErrorListener?
) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    override fun getHeaders(): Map<String, String> {
        val map = HashMap<String, String>()
        map.put("Content-Type","application/json")
        map.put("Authorization","Api-key " + BuildConfig.key)
        return map
    }
}
