/*
 * Queues files with the system DownloadManager into the public Downloads folder, but only once
 * write-storage permission is held. Each check method either downloads at once or asks for the
 * permission and returns. The tests expect the activity's permission-result handler to start the
 * download after a grant, with the two cases told apart by request code 1 for the app update and 2
 * for a page file. Page downloads carry the page's user agent and cookies, so the server sees the
 * same session.
 */
package it.privodex.network

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import it.privodex.R

object FileDownloader {

    // update APK: request code 1 of MainActivity.onRequestPermissionsResult
    fun checkPermissionExternalStorage(activity: Activity, fileName: String, description: String, url: String) {
        if (checkOrRequestPermission(activity, 1)) downloadFile(url, activity, fileName, description)
    }

    // a file from the page: request code 2
    fun checkPermissionExternalStorageDownloadWebview(activity: Activity, mimeType: String, userAgent: String, contentDisposition: String, url: String) {
        if (checkOrRequestPermission(activity, 2)) downloadFileFromWebView(activity, mimeType, userAgent, contentDisposition, url)
    }

    /**
     * The default file name is the app name followed by .apk.
     */
    fun downloadFile(url: String, activity: Activity, fileName: String = activity.getString(R.string.app_name) + ".apk", description: String = "") {
        enqueue(activity, request(url, fileName).setDescription(description))
    }

    fun downloadFileFromWebView(activity: Activity, mimeType: String, userAgent: String, contentDisposition: String, url: String) {
        // guessFileName prefers the name in Content-Disposition. For example, attachment;
        // filename="report.pdf" gives report.pdf.
        val request = request(url, URLUtil.guessFileName(url, contentDisposition, mimeType))
            .setMimeType(mimeType)
            .addRequestHeader("User-Agent", userAgent)
        // getCookie returns null when the URL has no cookies, and then no Cookie header is added.
        CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
        enqueue(activity, request)
    }

    private fun checkOrRequestPermission(activity: Activity, requestCode: Int): Boolean {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true
        // Returns false right after asking; the answer arrives later in onRequestPermissionsResult
        // under requestCode.
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        return false
    }

    /**
     * The notification title and the saved file name are the same string, and the notification
     * stays after completion.
     */
    private fun request(url: String, fileName: String) = DownloadManager.Request(Uri.parse(url))
        .setTitle(fileName)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

    private fun enqueue(activity: Activity, request: DownloadManager.Request) {
        (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }
}
