/*
 * Starts a biometric prompt as soon as it is created, with no user, no page callback and
 * initBiomery false. When the prompt succeeds it reopens MainActivity with every extra of its own
 * starting intent copied over, then finishes. Errors and failed tries fall to the interface's
 * empty defaults, so the screen just stays up.
 */
package it.privodex

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt

import it.privodex.model.User
import it.privodex.security.BiometryHelper

// Asks for the biometric login, then goes back to the main screen with the extras it was opened with.
class LoginActivity : AppCompatActivity(), BiometryHelper.AuthenticationCallback {

    var biometryHelper: BiometryHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        biometryHelper = BiometryHelper(this, this)
        biometryHelper?.startScanning(null, null, false)
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult, user: User?, nomeCallback: String?, initBiomery: Boolean) {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtras(this.intent)
        startActivity(intent)
        finish()
    }
}
