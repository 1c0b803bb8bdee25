/*
 * Handles the Firebase messaging token result. The token is stored on the activity and sent to
 * subscribePush only when it differs from the token saved after the last successful subscription.
 * Failed tasks are ignored.
 */
package it.privodex

import android.content.SharedPreferences
import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class TokenFirebaseListener(
    private val mainActivity: MainActivity,
    private val settings: SharedPreferences
): OnCompleteListener<String> {

    override fun onComplete(task: Task<String>) {
        if (!task.isSuccessful) return
        // Get the Instance ID token
        mainActivity.tokenFirebase = task.result
        // A missing saved token reads as an empty string, so the first run always subscribes.
        if (mainActivity.tokenFirebase != settings.getString(mainActivity.CHIAVE_TOKEN, "")) {
            if (mainActivity.tokenFirebase != null) {
                Log.e("TokenFIREBASE", mainActivity.tokenFirebase!!)
                mainActivity.subscribePush(mainActivity.tokenFirebase, null)
            } else {
                Log.e("TokenFIREBASE", "ERRORE")
            }
        }
    }
}
