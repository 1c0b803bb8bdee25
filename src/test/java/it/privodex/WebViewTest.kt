/*
 * Checks how MainActivity's WebView handles links, back navigation, downloads, file uploads and
 * full-screen video. Most cases call the WebViewClient, DownloadListener or WebChromeClient the
 * activity installs, then read what Robolectric recorded. Permission prompts are answered through
 * onRequestPermissionsResult with the code the activity asked under: 2 for storage on a page
 * download and 300 for the camera in the file chooser. Activities opened for a result are answered
 * with receiveResult.
 */
package it.privodex

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Deep links, navigation, downloads, uploads and full-screen video in the WebView.
@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    /**
     * These are the headers every in-app page load must carry.
     */
    private val headers = mapOf("X-App-Os" to "android", "X-App-Version" to "1.0.0")

    /**
     * The extras that mark an intent as a deep link: url_android with the action DEEP_LINK.
     */
    private fun deepLink(url: String) = Intent().putExtra("url_android", url).putExtra("action", "DEEP_LINK")

    @Test
    fun deepLinkLoadsItsUrlAndBackStartsTheWebApp() {
        Vendor.start()
        // With a deep link, the activity loads the link's URL in place of the settings page.
        val activity = Robolectric.buildActivity(MainActivity::class.java, deepLink("https://app.example/offer")).setup().get()
        assertEquals("https://app.example/offer", webOf(activity).lastLoadedUrl)
        assertEquals(headers, webOf(activity).lastAdditionalHttpHeaders)
        // Back from a deep link fetches the settings and loads the web app's home.
        activity.onBackPressed()
        await { webOf(activity).lastLoadedUrl == "https://app.example/home" }

        // A deep link that arrives while the activity is running loads at once through
        // onNewIntent.
        activity.onNewIntent(deepLink("https://app.example/news"))
        assertEquals("https://app.example/news", webOf(activity).lastLoadedUrl)
        assertEquals(headers, webOf(activity).lastAdditionalHttpHeaders)
    }

    @Test
    fun linksLoadInTheWebViewOrOutsideAndBackWalksTheHistory() {
        val activity = loadedPage()
        val web = activity.find<WebView>(R.id.web_container)
        val client = shadowOf(web).webViewClient
        // A link on the app's own host stays in the WebView and keeps the headers.
        client.shouldOverrideUrlLoading(web, "https://app.example/next")
        assertEquals("https://app.example/next", shadowOf(web).lastLoadedUrl)
        assertEquals(headers, shadowOf(web).lastAdditionalHttpHeaders)
        // A custom scheme and an address on another host both leave the WebView as ACTION_VIEW
        // intents.
        for (url in listOf("whatsapp://send?text=hi", "https://external.example/promo")) {
            client.shouldOverrideUrlLoading(web, url)
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }
        // checkActivities(true) makes starting an intent that no activity handles throw. The
        // custom-scheme link must then be absorbed, and the WebView stays on its page.
        shadowOf(activity.application).checkActivities(true)
        client.shouldOverrideUrlLoading(web, "whatsapp://send?text=hi")
        assertEquals("https://app.example/next", shadowOf(web).lastLoadedUrl)
        // With two history entries the WebView can go back, so back press must call goBack once
        // instead of leaving.
        listOf("https://app.example/home", "https://app.example/next").forEach { shadowOf(web).pushEntryToHistory(it) }
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun pageDownloadAsksForStorageThenGoesToTheDownloadManager() {
        val activity = loadedPage()
        CookieManager.getInstance().setCookie("https://app.example/report", "session=1")
        // The last argument is the content length.
        webOf(activity).downloadListener.onDownloadStart("https://app.example/report", "Agent/1",
            "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        // Storage is not granted yet, so the download waits under request code 2.
        assertEquals(2, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The queued request carries the name from Content-Disposition, the MIME type, the page's
        // user agent and its cookie.
        val request = shadowOf(shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).getRequest(0))
        assertEquals("report.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "Agent/1" })
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second == "session=1" })
    }

    /**
     * Minimal chooser parameters: open a single file of any type.
     */
    private val chooserParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    @Test
    fun fileChooserOffersTheCameraAndHandsTheChosenFileToThePage() {
        val activity = loadedPage()
        var chosen: Array<Uri>? = emptyArray()
        // Opening the chooser first asks for the camera under request code 300.
        activity.webviewChromeClient.onShowFileChooser(null, { chosen = it }, chooserParams)
        assertEquals(300, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(300, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // With the camera granted, a chooser opens under request code 101 and offers image capture
        // as an initial intent.
        assertEquals(101, chooser.requestCode)
        @Suppress("DEPRECATION")
        val camera = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // RESULT_OK with no data is read as a camera shot, so the page gets mCapturedImageURI, a
        // file named Documento.jpg.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(activity.mCapturedImageURI), chosen)
        assertEquals("Documento.jpg", chosen!![0].lastPathSegment)

        activity.webviewChromeClient.onShowFileChooser(null, { chosen = it }, chooserParams)
        // With the camera denied, the plain GET_CONTENT chooser opens without the capture option.
        activity.onRequestPermissionsResult(300, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        val plain = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, plain.intent.action)
        // A cancelled pick must hand null to the page's callback.
        shadowOf(activity).receiveResult(plain.intent, Activity.RESULT_CANCELED, null)
        assertNull(chosen)
    }

    @Test
    fun fullScreenVideoCoversTheWindowAndIsRemovedAgain() {
        val activity = loadedPage()
        val video = View(activity)
        var hidden = false
        // The full-screen view is attached to the window's decor view.
        activity.webviewChromeClient.onShowCustomView(video) { hidden = true }
        assertEquals(activity.window.decorView, video.parent)
        // Hiding the view detaches it and calls the callback the WebView passed.
        activity.webviewChromeClient.onHideCustomView()
        assertNull(video.parent)
        assertTrue(hidden)
    }
}
