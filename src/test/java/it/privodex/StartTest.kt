/*
 * Checks what start-up does for each kind of settings the test server can send, given as extra
 * settings lines to launch. Each case reads the outcome in three places: the latest AlertDialog,
 * the WebView's last URL and headers, and the notice views service_not_avaiable, title_background
 * and caption. Dialogs follow an asynchronous request, so dialog waits for one to appear. Within
 * one test, ShadowAlertDialog.reset runs between launches so an earlier dialog is not read as the
 * new one.
 */
package it.privodex

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// The settings request at start and what the screen then shows.
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun dialog(): AlertDialog {
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Clicks the button, then idles so that whatever the button started on the main looper has
     * run.
     */
    private fun click(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    private fun assertDialog(title: String, message: String?) {
        val dialog = shadowOf(dialog())
        assertEquals(title, dialog.title)
        assertEquals(message, dialog.message)
    }

    private fun assertNotice(activity: MainActivity, title: String, caption: String) {
        assertEquals(View.VISIBLE, activity.find<View>(R.id.service_not_avaiable).visibility)
        assertEquals(title, activity.find<TextView>(R.id.title_background).text)
        assertEquals(caption, activity.find<TextView>(R.id.caption).text)
    }

    @Test
    fun startLoadsTheWebAppFromTheSettingsWithTheAppHeaders() {
        val web = webOf(loadedPage())
        assertEquals("https://app.example/home", web.lastLoadedUrl)
        // Every page load carries these two headers; this app's version is 1.0.0.
        assertEquals(mapOf("X-App-Os" to "android", "X-App-Version" to "1.0.0"), web.lastAdditionalHttpHeaders)
        // No dialog appears, so the plain settings carry no update, maintenance or info notice.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun cleanSessionOnCloseClearsTheCookies() {
        CookieManager.getInstance().setCookie("https://app.example", "session=1")
        // cleanSessionOnClose=true must remove cookies that were set before the start.
        loadedPage("cleanSessionOnClose=true")
        assertNull(CookieManager.getInstance().getCookie("https://app.example"))
    }

    @Test
    fun optionalUpdateLoadsThePageAndUpdateOpensTheStore() {
        // A latestVersion of 1.1.0 is above the app's 1.0.0, and with no minimum the update is
        // optional. A dialog appears, but the page still loads and the notice stays hidden.
        val activity = launch("latestVersion=1.1.0")
        assertDialog("New version", "A new version of the app is available.")
        assertEquals("https://app.example/home", webOf(activity).lastLoadedUrl)
        assertEquals(View.GONE, activity.find<View>(R.id.service_not_avaiable).visibility)
        click(DialogInterface.BUTTON_POSITIVE)
        // Accepting the update opens the store listing for the app's package.
        assertEquals("market://details?id=it.privodex", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun mandatoryUpdateShowsTheNoticeAndDownloadsTheApkOncePermitted() {
        // A minimumVersion of 1.1.0 is above 1.0.0, so the update is mandatory. The server's title
        // and message fill both the dialog and the notice, and no page loads.
        val activity = launch("latestVersion=1.1.0", "minimumVersion=1.1.0",
            "updateTitle=Version 1.1", "updateMessage=Please update", "updateUrl=https://proxy.example/app.apk")
        assertDialog("Version 1.1", "Please update")
        assertNotice(activity, "Version 1.1", "Please update")
        assertNull(webOf(activity).lastLoadedUrl)
        click(DialogInterface.BUTTON_POSITIVE)
        // Without storage permission, the download waits under request code 1.
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)

        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // After the grant, exactly one download of updateUrl is queued under the app-named file.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("https://proxy.example/app.apk", request.uri.toString())
        assertEquals("Privodex.apk", request.destination.lastPathSegment)
    }

    @Test
    fun maintenanceShowsTheServerMessageOrTheDefaultCaption() {
        // maintenanceMessage fills both the dialog and the caption; without it, both show the
        // default caption text.
        val activity = launch("serviceAvailable=false", "maintenanceMessage=Back at 6")
        assertDialog("Service not available", "Back at 6")
        assertNotice(activity, "Service not available", "Back at 6")
        ShadowAlertDialog.reset()
        val defaultCaption = "The service is under maintenance. Please try again later."
        assertNotice(launch("serviceAvailable=false").also { assertDialog("Service not available", defaultCaption) },
            "Service not available", defaultCaption)
    }

    @Test
    fun infoShowsADialogOverTheLoadedPage() {
        // The info notice shows over the loaded page, not in place of it.
        val activity = launch("infoAvailable=true", "infoMessage=New games tonight")
        assertDialog("Attention", "New games tonight")
        assertEquals("https://app.example/home", webOf(activity).lastLoadedUrl)
    }

    @Test
    fun failedSettingsRequestShowsTheErrorAndRetryFetchesAgain() {
        // With the server stopped the settings request fails, and Retry must ask again once the
        // server is back.
        Vendor.stop()
        val activity = startMain()
        assertDialog("Error", "Something went wrong. Please try again.")
        Vendor.start()
        click(DialogInterface.BUTTON_POSITIVE)
        await { webOf(activity).lastLoadedUrl != null }
        assertEquals("https://app.example/home", webOf(activity).lastLoadedUrl)
    }

    @Test
    fun unreadableOrEmptySettingsShowTheError() {
        // A non-JSON body and an empty body both count as a failed settings read, and no page
        // loads.
        for (body in listOf("<html>Bad gateway</html>", "")) {
            ShadowAlertDialog.reset()
            val activity = launch("settingsBody=$body")
            assertDialog("Error", "Something went wrong. Please try again.")
            assertNull(webOf(activity).lastLoadedUrl)
        }
    }

    @Test
    fun failedSettingsRequestWhileOfflineShowsTheNetworkError() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the same failure shows the connection error instead.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        Vendor.stop()
        startMain()
        assertDialog("No connection", "Check your internet connection and try again.")
    }
}
