/*
 * Starts the test server with every line of a settings file, read from the settings system
 * property or else stubs/settings.properties. It then launches MainActivity and prints the outcome
 * instead of asserting it. It waits for either a page load or a dialog, because either one ends
 * the start-up. After that it prints the URL and headers, any dialog's title and message, and the
 * notice screen's visibility and texts.
 */
package it.privodex

import android.view.View
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.io.File

// The app's start as its host runs it (README): the vendor stand-in up with the given settings,
// MainActivity launched, then what the screen shows printed. Not part of the default test run.
@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun launchApp() {
        val settings = File(System.getProperty("settings", "stubs/settings.properties")).readLines()
        val activity = launch(*settings.toTypedArray())
        val web = webOf(activity)
        await { web.lastLoadedUrl != null || ShadowAlertDialog.getLatestAlertDialog() != null }
        println("page loaded: ${web.lastLoadedUrl} with headers ${web.lastAdditionalHttpHeaders}")
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("dialog: ${shadowOf(it).title} / ${shadowOf(it).message}") }
        val notice = activity.find<View>(R.id.service_not_avaiable)
        println("notice screen visible: ${notice.visibility == View.VISIBLE}" +
            " (${activity.find<TextView>(R.id.title_background).text} / ${activity.find<TextView>(R.id.caption).text})")
    }
}
