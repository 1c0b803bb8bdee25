/*
 * Wraps an androidx BiometricPrompt bound to one FragmentActivity and forwards its three outcomes
 * to an AuthenticationCallback. Each outcome also carries the user, the page callback name and the
 * initBiomery flag from the latest startScanning call. Those three fields are shared state that
 * every startScanning overwrites, so an outcome always reports the values of the most recent
 * start. The prompt's callbacks run on the activity's main executor, so implementors can touch
 * views directly.
 */
package it.privodex.security

import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import it.privodex.R
import it.privodex.model.User

class BiometryHelper(private val activity: FragmentActivity, private val callback: AuthenticationCallback) {

    /**
     * The empty default bodies let an implementor override only the outcomes it needs;
     * LoginActivity overrides only success.
     */
    interface AuthenticationCallback {
        fun onAuthenticationError(errorCode: Int, errString: CharSequence, nomeCallback: String?, initBiomery: Boolean) {}
        fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult, user: User?, nomeCallback: String?, initBiomery: Boolean) {}
        fun onAuthenticationFailed(nomeCallback: String?, initBiomery: Boolean) {}
    }

    // what the running prompt was started for
    private var user: User? = null
    private var nomeCallback: String? = null
    private var initBiomery = false

    /**
     * The tests call this object directly to play the sensor's outcomes.
     */
    val promptCallback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
            callback.onAuthenticationError(errorCode, errString, nomeCallback, initBiomery)

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
            callback.onAuthenticationSucceeded(result, user, nomeCallback, initBiomery)

        override fun onAuthenticationFailed() = callback.onAuthenticationFailed(nomeCallback, initBiomery)
    }

    private val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), promptCallback)

    fun startScanning(user: User?, nomeCallback: String?, initBiomery: Boolean) {
        this.user = user
        this.nomeCallback = nomeCallback
        this.initBiomery = initBiomery
        // Device credentials are not allowed here, so a negative button text is required. Pressing
        // that button ends the prompt as an error.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.app_name))
            .setNegativeButtonText(activity.getString(android.R.string.cancel))
            .build()
        prompt.authenticate(info)
    }

    fun stopScanning() = prompt.cancelAuthentication()

    /**
     * Clears the stored username and biometric token, which are kept under user_id and
     * face_id_token.
     */
    fun eraseUsernameAndFaceIdTokenFromKeychain() = SharedPrefUtils.remove(activity, "user_id", "face_id_token")
}
