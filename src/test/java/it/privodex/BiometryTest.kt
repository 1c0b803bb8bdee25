/*
 * Drives the biometric flows end to end against the test server. A bridge call starts the prompt,
 * the test plays the sensor by calling promptCallback, and the last JavaScript evaluated in the
 * WebView shows what the page received. Stored credentials are read straight from SharedPrefUtils.
 * Each bridge call must be followed by idle, so that its runOnUiThread block, and with it
 * startScanning, has run before an outcome is played.
 */
package it.privodex

import android.content.Intent

import androidx.biometric.BiometricPrompt

import it.privodex.security.SharedPrefUtils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// what the host's sensor hands over on success
fun fingerprint() = BiometricPrompt.AuthenticationResult::class.java.declaredConstructors[0]
    .apply { isAccessible = true }.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
    as BiometricPrompt.AuthenticationResult

// The page's biometric enrolment and login, and the login screen. The sensor is the
// host's: its outcome comes in through the prompt callback that BiometryHelper registers.
@RunWith(RobolectricTestRunner::class)
class BiometryTest {
    private val activity = loadedPage()
    private val bridge = bridgeOf(activity)
    /**
     * This is a getter, so it reads the helper's callback at each use.
     */
    private val prompt get() = activity.biometryHelper!!.promptCallback

    private fun success() = prompt.onAuthenticationSucceeded(fingerprint())

    /**
     * Waits until the page gets a call with this prefix, then requires the whole string to match
     * exactly.
     */
    private fun pageGets(call: String) {
        await { webOf(activity).lastEvaluatedJavascript?.startsWith("javascript: $call") == true }
        assertEquals("javascript: $call", webOf(activity).lastEvaluatedJavascript)
    }

    private fun stored(key: String) = SharedPrefUtils.get(activity, key)

    /**
     * The page must get codiceEsito 0 for the session s3ss10n-m4r10 and -3 for any other session,
     * with empty data either way.
     */
    private fun enrol(session: String) {
        bridge.initBiometry("""{"username":"mario","sessionToken":"$session"}""", "enrolled")
        idle()
        success()
        pageGets("enrolled({\"codiceEsito\":${if (session == "s3ss10n-m4r10") 0 else -3},\"data\":\"\"})")
    }

    @Test
    fun enrolmentStoresTheTokenTheServerIssuesForTheSession() {
        enrol("s3ss10n-m4r10")
        assertEquals("mario", stored("user_id"))
        assertNotNull(stored("face_id_token"))
    }

    @Test
    fun enrolmentWithAnUnknownSessionStoresNothing() {
        enrol("unknown")
        assertNull(stored("user_id"))
        assertNull(stored("face_id_token"))
    }

    @Test
    fun loginChecksTheStoredTokenAndHandsTheSessionToTheDefaultCallback() {
        enrol("s3ss10n-m4r10")
        // When the callback name is undefined, the page answers through
        // cg_runBiometricLoginCallback, with the enrolled session in data.
        bridge.biometricLogin("undefined")
        idle()
        success()
        pageGets("cg_runBiometricLoginCallback({\"codiceEsito\":0,\"data\":\"s3ss10n-m4r10\"})")
    }

    @Test
    fun aTokenTheServerRejectsErasesTheCredentials() {
        // These credentials are ones the server will not accept, so login must report -1 and
        // remove both keys.
        SharedPrefUtils.put(activity, "user_id", "mario")
        SharedPrefUtils.put(activity, "face_id_token", "forged")
        bridge.biometricLogin("loggedIn")
        idle()
        success()
        pageGets("loggedIn({\"codiceEsito\":-1,\"data\":\"\"})")
        assertNull(stored("user_id"))
        assertNull(stored("face_id_token"))
    }

    @Test
    fun threeFailedTriesEraseTheCredentialsAndCancelAnswersMinusOne() {
        SharedPrefUtils.put(activity, "user_id", "mario")
        SharedPrefUtils.put(activity, "face_id_token", "token")
        bridge.initBiometry("""{"username":"mario","sessionToken":"s3ss10n-m4r10"}""", "enrolled")
        idle()
        // Three failures in one prompt must give -2 and drop the stored token.
        repeat(3) { prompt.onAuthenticationFailed() }
        pageGets("enrolled({\"codiceEsito\":-2,\"data\":\"\"})")
        assertNull(stored("face_id_token"))

        bridge.initBiometry("""{"username":"mario","sessionToken":"s3ss10n-m4r10"}""", "cancelled")
        idle()
        // A user cancel reaches the page as -1.
        prompt.onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "cancelled")
        pageGets("cancelled({\"codiceEsito\":-1,\"data\":\"\"})")
    }

    @Test
    fun loginScreenGoesBackToTheMainScreenWithItsExtras() {
        // These extras must survive the round trip through LoginActivity.
        activity.intent = Intent().putExtra("url_android", "https://app.example/offer").putExtra("action", "OPEN")
        activity.navigateToLogin()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, opened.component?.className)
        // setup runs onCreate, which already starts the prompt, so success can be played right
        // away.
        val login = Robolectric.buildActivity(LoginActivity::class.java, opened).setup().get()
        login.biometryHelper!!.promptCallback.onAuthenticationSucceeded(fingerprint())
        val main = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals("https://app.example/offer", main.getStringExtra("url_android"))
        assertEquals(true, login.isFinishing)
    }
}
