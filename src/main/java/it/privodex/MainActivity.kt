/*
 * Hosts a WebView web app and connects it to native features. On start it restores the biometric
 * failure count, then either opens a notification deep link or fetches a remote settings JSON with
 * Volley. That settings JSON decides whether update, maintenance or info dialogs appear and which
 * page loads. The page reaches native code through the "android" JavaScript interface, and results
 * go back through WebAppInterface.setCallback or evaluateJavascript. Fields carry state between
 * callbacks: responseGetUrl and the download fields feed onRequestPermissionsResult,
 * filePathCallback and mCapturedImageURI feed onActivityResult, and isRedirected links
 * onLoadResource to onResume. The companion object holds the Bluetooth socket and message used for
 * printing.
 */
package it.privodex

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothSocket
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.cloudpos.scanserver.aidl.IScanService
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.zxing.integration.android.IntentIntegrator

import it.activities.MainInstance
import it.privodex.model.PostCallResponse
import it.privodex.model.User
import it.privodex.model.responseGetUrl.ResponseGetUrl
import it.privodex.network.FileDownloader
import it.privodex.network.NetworkManager
import it.privodex.security.BiometryHelper
import it.privodex.security.SharedPrefUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream

import kotlinx.android.synthetic.main.main_activity.*

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity(), BiometryHelper.AuthenticationCallback {

    var loggedUser: User? = null
    private val TAG = MainActivity::class.java.simpleName

    /**
     * Created in onCreate with this activity as its callback. After the third counted biometric
     * failure it is used to erase the stored username and token and to stop scanning.
     */
    var biometryHelper: BiometryHelper? = null

    /**
     * Consecutive counted biometric failures. Every change is written to shared prefs under
     * CHIAVE_BIOMETRY_ERRORS_COUNTER, so the count survives a restart and onCreate reloads it.
     * Reaching 3 wipes the stored credentials and resets it to 0.
     */
    var counterBiometryError: Int = 0

    var scanService: IScanService? = null
    /**
     * onDestroy unbinds scanConn only when scanService is non-null, so the two must be set
     * together.
     */
    var scanConn: ServiceConnection? = null

    @SuppressLint("SetTextI18n")
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence, nomeCallback: String?, initBiomery : Boolean) {
        super.onAuthenticationError(errorCode, errString, nomeCallback, initBiomery)


        // Example: the counter is at 2 and a lockout error arrives, so it becomes 3 and the block
        // below runs. A cancel never increments, so a cancel alone cannot trigger the wipe.
        if(errorCode !=BiometricPrompt.ERROR_USER_CANCELED &&  errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            setIncrementBiometryCounter()
        }else if(initBiomery) {
            val biometryCallback = PostCallResponse(-1, "")
            WebAppInterface(this).setCallback(nomeCallback, biometryCallback)
        }


        // On the third failure the counter resets first. The stored username and face id token are
        // then erased, so later logins must enrol again. Code -2 is reported only in enrolment
        // mode.
        if(this.counterBiometryError == 3) {

            resetBiometryCounter()

            this.biometryHelper?.eraseUsernameAndFaceIdTokenFromKeychain()
            this.biometryHelper?.stopScanning()

            if(initBiomery) {
                val biometryCallback = PostCallResponse(-2, "")
                WebAppInterface(this).setCallback(nomeCallback, biometryCallback)
            }

        }
    }

    /**
     * Persisting on every increment is what lets onCreate restore a partially used failure budget.
     */
    fun setIncrementBiometryCounter() {
        this.counterBiometryError+=1
        SharedPrefUtils.setInt(this, CHIAVE_BIOMETRY_ERRORS_COUNTER, this.counterBiometryError)
    }
    fun resetBiometryCounter() {
        this.counterBiometryError = 0
        SharedPrefUtils.setInt(this, CHIAVE_BIOMETRY_ERRORS_COUNTER, this.counterBiometryError)
    }
    @SuppressLint("SetTextI18n")
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult, user:User?, nomeCallback: String?, initBiomery: Boolean) {
        super.onAuthenticationSucceeded(result, user, nomeCallback,initBiomery)

        if(initBiomery && user != null) {
            getBiometricToken(user, nomeCallback)
        }else {
            checkToken(nomeCallback)
        }

        this.resetBiometryCounter()

    }
    @SuppressLint("SetTextI18n")
    override fun onAuthenticationFailed(nomeCallback: String?, initBiomery: Boolean) {
        super.onAuthenticationFailed(nomeCallback, initBiomery)

        setIncrementBiometryCounter()

        if(this.counterBiometryError == 3) {

            this.resetBiometryCounter()

            this.biometryHelper?.eraseUsernameAndFaceIdTokenFromKeychain()
            this.biometryHelper?.stopScanning()

            if(initBiomery) {
                val biometryCallback = PostCallResponse(-2, "")
                WebAppInterface(this).setCallback(nomeCallback, biometryCallback)
            }
        }
    }

    /**
     * Set only when a settings response parses successfully in getUrl. onRequestPermissionsResult
     * reads its version url to resume an update download.
     */
    var responseGetUrl : ResponseGetUrl? = null
    /**
     * With extras present, a missing "action" key still becomes the text "null" through
     * toString(). So this is non-null whenever the launch intent had any extras, and onBackPressed
     * then restarts the web app.
     */
    var actionNotification: String? = null

    /**
     * Sent with every loadUrl issued from this class. X-App-Version stays null if the package info
     * could not be read.
     */
    val headerWebView = HashMap<String, String?>()

    @SuppressLint("PackageManagerGetSignatures", "SetJavaScriptEnabled")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        MainInstance.setLocalInstance(this)
        manager = packageManager
        // Read once here. Its versionName fills the X-App-Version header.
        info = manager?.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        //add header to Loading Custom WebView
        headerWebView.put("X-App-Os",  "android")
        headerWebView.put("X-App-Version",  info?.versionName)

        this.biometryHelper = BiometryHelper(this, this)

        // The !! relies on hasKey having just confirmed the value exists.
        if(SharedPrefUtils.hasKey(this, CHIAVE_BIOMETRY_ERRORS_COUNTER)) {
            val savedCounterBiometry = SharedPrefUtils.getInt(this, CHIAVE_BIOMETRY_ERRORS_COUNTER)
            this.counterBiometryError = savedCounterBiometry!!
        }

        // A notification intent with action DEEP_LINK skips the settings request and opens its
        // url_android directly. Any other extras fall back to the normal start.
        if (intent.extras != null) {
            urlNotifica = intent.extras!!["url_android"].toString()
            actionNotification = intent.extras!!["action"].toString()
            if (actionNotification == "DEEP_LINK")
                bindWebContainer(urlNotifica.toString())
            else
                startWebApp()
        } else {
            startWebApp()
        }

    }

    /**
     * Sets only the WebView settings and loads the URL with the app headers. Unlike loadWebView it
     * attaches no clients, no download listener and no JavaScript interface.
     */
    private fun bindWebContainer(urlNotifica: String) {
        web_container.settings.javaScriptEnabled = true
        web_container.settings.allowFileAccess = true //permette l'accesso ai file dal webview. Necessario per l'upload
        web_container.settings.loadWithOverviewMode = true
        web_container.settings.useWideViewPort = true

        web_container.settings.domStorageEnabled = true
        web_container.settings.pluginState = WebSettings.PluginState.ON
        web_container.settings.allowFileAccess = true
        web_container.loadUrl(urlNotifica, headerWebView)
    }


    /**
     * printerSupport is compared as text. "true" hands the start to PrinterSupport.init, and
     * "false" fetches settings and, when Play services report success, the push token. Any other
     * value starts nothing.
     */
    private fun startWebApp() {
        if (BuildConfig.printerSupport == "true") {
            PrinterSupport.init(this)
        } else if (BuildConfig.printerSupport == "false") {
            getUrl()
            if (checkPlayServices(this)) {
                Log.e("playServicesAviable", checkPlayServices(this).toString())
                getTokenFirebase()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "ObsoleteSdkInt", "RestrictedApi")
    private fun loadWebView(responseGetUrl: ResponseGetUrl) {

        web_container?.settings?.javaScriptEnabled = true
        //Abilito l'uso del localstorage
        web_container.settings.domStorageEnabled = true
        web_container.settings.pluginState = WebSettings.PluginState.ON
        web_container.settings.allowFileAccess = true //permette l'accesso ai file dal webview. Necessario per l'upload
        //Per il download dei file intercetto il calback dal web
        web_container?.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            this.mimeType = mimeType
            urlDownloadWebview = url
            this.contentDisposition = contentDisposition
            this.userAgent = userAgent
            FileDownloader.checkPermissionExternalStorageDownloadWebview(this, mimeType, userAgent, contentDisposition, url)
        }

        web_container.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onLoadResource(
                view: WebView?,
                url: String?
            ) {    //resource start and redirect webview when found whatsapp string in url
                super.onLoadResource(view, url)
                // isRedirected lets a page trigger only one external open. It stays set until
                // onResume steps back and clears it.
                if(!isRedirected) {
                    val currentUrl = view?.getUrl()
                    if (currentUrl != null) {
                        Log.e("onLoadResource:URL", currentUrl)
                    }

                    // The check uses the view's current page URL, not the resource URL being
                    // loaded, so a matching page is handed to shouldOverrideUrlLoading once its
                    // resources start.
                    if (currentUrl != null && currentUrl.contains("whatsapp://")) {
                        isRedirected = true
                        view?.let { shouldOverrideUrlLoading(it, currentUrl) }
                    }

                    if (currentUrl != null) {
                        // urlExternalOpen holds substrings. Any one contained in the page URL
                        // sends it out of the WebView.
                        if(responseGetUrl.urlExternalOpen.any { currentUrl.contains(it) }) {
                            isRedirected = true
                            view?.let { shouldOverrideUrlLoading(it, currentUrl) }
                        }
                    }
                }
            }

            // Always returns true, so the WebView never navigates by itself. Matching scheme links
            // and urlExternalOpen matches go to another app through ACTION_VIEW. Every other link
            // is reloaded here so it carries headerWebView.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.e("URL", url)
                if (url.contains("whatsapp://")) {
                    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // With no app for the scheme, the exception is only logged, and the link is
                    // still reported as handled.
                    try {
                        startActivity(webIntent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                    return true
                } else if (responseGetUrl.urlExternalOpen.any { url.contains(it) }) {
                    // compile-time constant comparison
                    val fixappUrl = if ("brandone".contains("brandtwoTest"))
                        url.replace("app=1", "app=0")
                            .replace("hideApp=true", "hideApp=false")
                    else
                        url
                    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fixappUrl))
                    startActivity(webIntent)
                } else
                    view.loadUrl(url, headerWebView)
                return true
            }


        }

        // This client handles fullscreen custom views and the page's file chooser requests.
        web_container.setWebChromeClient(webviewChromeClient)

        web_container.setOnKeyListener(View.OnKeyListener { _, _, _ ->
            if (keyCode != null) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (web_container!!.canGoBack()) {
                        web_container.goBack()
                        return@OnKeyListener true
                    }
                }
            }
            false
        })

        // Page scripts reach WebAppInterface under the global name "android".
        web_container.addJavascriptInterface(
            WebAppInterface(this),
            "android"
        )

        // Must stay last: this call decides which page, if any, is loaded.
        managerVersionUpdate(responseGetUrl)
    }

    /**
     * Branches are checked in this order: mandatory update, optional update, maintenance off, info
     * message, then a normal load. A mandatory update or maintenance shows the
     * service_not_avaiable overlay and loads no page. Empty update texts fall back to string
     * resources. properties.url is forced with !!, so every loading branch needs it. Example:
     * updateAvailable with mandatory false loads the page and then shows the optional dialog.
     */
    private fun managerVersionUpdate(responseGetUrl: ResponseGetUrl) {
        //Manage update new version
        var newVersionTitle =  responseGetUrl.version.updateTitle
        if(newVersionTitle.isEmpty())
            newVersionTitle = getString(R.string.new_version)

        var newVersionMessage =  responseGetUrl.version.updateMessage
        if(newVersionMessage.isEmpty())
            newVersionMessage = getString(R.string.new_version_caption)

        if (responseGetUrl.version.updateAvailable && responseGetUrl.version.mandatory == true) {
            service_not_avaiable?.visibility = View.VISIBLE
            title_background?.text = newVersionTitle
            caption.text = newVersionMessage
            // The page stays unloaded, so updating is the only way forward. The overlay remains
            // even if this dialog is dismissed.
            showAlertNewVersionAvailable(responseGetUrl.version.url, newVersionTitle, newVersionMessage)
        } else if (responseGetUrl.version.updateAvailable && responseGetUrl.version.mandatory == false) {
            web_container.loadUrl(responseGetUrl.properties?.url!!, headerWebView)
            showAlertOptionalNewVersionAvailable(responseGetUrl.version.url, newVersionMessage, newVersionTitle)
        } else if (responseGetUrl.maintenance.serviceAvailable == false) {
            service_not_avaiable.visibility = View.VISIBLE
            title_background.text = getString(R.string.service_not_avaiable_title)
            // A null or empty maintenance message falls back to the string resource. The same text
            // fills the overlay caption and the dialog.
            var maintenanceMessage =
                if(responseGetUrl.maintenance.maintenanceMessage.isNullOrEmpty())
                    getString(R.string.service_not_avaiable_caption)
                else
                    responseGetUrl.maintenance.maintenanceMessage
            caption.text = maintenanceMessage
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.service_not_avaiable_title))
                .setMessage(maintenanceMessage)
                .show()
        } else if (responseGetUrl.info.infoAvailable == true) {
            // ADD INFO CHECK
            web_container.loadUrl(responseGetUrl.properties?.url!!, headerWebView)
            // The page loads first, and the info dialog then sits over it with a no-op OK button.
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.attention))
                .setMessage(responseGetUrl.info.infoMessage)
                .setPositiveButton(getString(R.string.ok)) { _, _ -> }
                .show()
        } else {
            // No update, maintenance or info flag applies, so the page loads directly.
            web_container.loadUrl(responseGetUrl.properties?.url!!, headerWebView)
            //continuo a funzionare
        }
    }

    /**
     * Not cancelable, so the user must choose "not now", which only dismisses, or update.
     */
    private fun showAlertOptionalNewVersionAvailable(url: String, newVersionMessage: String, newVersionTitle: String) {
        AlertDialog.Builder(this)
            .setTitle(newVersionTitle)
            .setMessage(newVersionMessage)
            .setCancelable(false)
            .setNegativeButton(getString(R.string.not_now)) { _, _ -> }
            .setPositiveButton(getString(R.string.update), DialogInterface.OnClickListener { di: DialogInterface?, i: Int ->
                updateApp(url)
            }).show()
    }

    /**
     * Uses the default cancelable dialog. Closing it leaves the overlay in place.
     */
    private fun showAlertNewVersionAvailable(url: String, newVersionTitle: String, newVersionMessage: String) {
        AlertDialog.Builder(this)
            .setTitle(newVersionTitle)
            .setMessage(newVersionMessage)
            .setPositiveButton(getString(R.string.update), DialogInterface.OnClickListener { di: DialogInterface?, i: Int ->
                updateApp(url)
            }).show()
    }

    /**
     * An empty url opens the app's store page through the market scheme, with a web fallback when
     * no store app handles it. Otherwise the APK, named after app_name, is downloaded through
     * FileDownloader after its storage permission check.
     */
    private fun updateApp(url: String) {
        if (url.isEmpty()) {
            val appPackageName = packageName
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$appPackageName")
                    )
                )
            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                    )
                )
            }
        } else {
            FileDownloader.checkPermissionExternalStorage(this, getString(R.string.app_name) + ".apk", "", url)
        }
    }

    //Per il download dell'update
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Reset before each result, so the flag ends true only after a grant in case 1 or 2.
        mWriteExternalPermissionGranted = false
        when (requestCode) {
            // Case 1 resumes the update download from responseGetUrl's version url.
            1 -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    mWriteExternalPermissionGranted = true
                    if (responseGetUrl?.version != null)
                        FileDownloader.downloadFile(responseGetUrl?.version!!.url, this)
                }
            }
            // Case 2 resumes the WebView download from the fields saved by the download listener.
            2 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mWriteExternalPermissionGranted = true
                    FileDownloader.downloadFileFromWebView(this, mimeType, userAgent, contentDisposition, urlDownloadWebview)
                }
            }
            // A denied camera still opens the chooser, but without the camera option, so the
            // page's pending file request gets an answer.
            REQUEST_CAMERA -> {
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startFileChooser()
                } else {
                    startFileChooser(false)
                }
            }
        }
    }

    /**
     * After a notification launch, the first back press clears the flag and runs the normal
     * settings-driven start. Later presses walk WebView history before leaving the activity.
     */
    override fun onBackPressed() {
        if (actionNotification != null) {
            actionNotification = null
            startWebApp()
        } else if (web_container.canGoBack()) {
            web_container.goBack()
        } else {
            super.onBackPressed()
        }
    }

    //SALVATAGGIO PARAMETRI CONDIVISI
    fun saveTokenShared(token: String?) {
        // TokenFirebaseListener compares the incoming token with this value to skip repeat
        // subscriptions. It is written only after a successful subscribe.
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        settings.edit().putString(CHIAVE_TOKEN, token).apply()
    }

    fun saveUserShared(user: String?) {
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        settings.edit().putString(CHIAVE_USER, user).apply()
    }
    //END SALVATAGGIO PARAMER

    public override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // When the activity is already running, a new notification intent opens its deep link in
        // the existing WebView.
        if (intent != null && intent.extras != null) {
            checkNotification(intent)
        }
    }

    //SHARE
    fun shareText(stringUrl: String?) {
        // A null chooser title leaves the share sheet to the system's default title.
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, stringUrl)
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, null))
    }

    //STAMPA BARCODE
    fun getResizedBitmap(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap? {
        // Width and height are scaled separately, so the aspect ratio can change. Example: 200x100
        // to 400x50 gives scaleWidth 2.0 and scaleHeight 0.5.
        val width = bm.width
        val height = bm.height
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight)

        // "RECREATE" THE NEW BITMAP
        val resizedBitmap = Bitmap.createBitmap(
            bm, 0, 0, width, height, matrix, false
        )
        // createBitmap can return the source itself. Only when it returns a new bitmap is the
        // source recycled, and callers must not use bm after this call.
        if (resizedBitmap != bm)
            bm.recycle()
        return resizedBitmap
    }

    fun convert(bitmap: Bitmap, config: Bitmap.Config?): Bitmap {
        // config is forced with !!, so a null config throws here. The source is drawn unscaled at
        // the origin onto a bitmap of the same size.
        val convertedBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, config!!)
        val canvas = Canvas(convertedBitmap)
        val paint = Paint()
        paint.color = Color.BLACK
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return convertedBitmap
    }

    //Funzione pubblica per la scansione Barcode
    fun xs_barcodeSave(code: String) {
        // JSONObject.quote turns the code into an escaped JavaScript string literal, so quotes or
        // backslashes in a barcode keep the call intact. For example, ab"c becomes "ab\"c". The
        // call runs on the UI thread because the WebView must be touched there.
        runOnUiThread { web_container.evaluateJavascript("javascript: xs_barcodeSave(" + JSONObject.quote(code) + ")", null) }
    }
    //ottieni informazioni sulla connessione di rete attiva corrente.
    private val isOnline: Boolean
        get() {
            // Returns false when the ConnectivityManager is missing or there is no active network.
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val netInfo = cm?.activeNetworkInfo
            return netInfo != null && netInfo.isConnected
        }

    //REGISTRAZIONE NOTIFICHE PUSH
    fun subscribePush(token: String?, user: JSONObject?) {
        // The body looks like {"channel":"MOBILEPUSH","connector":"ANDROID","registration":token},
        // with "user" added only when a user is given. Errors are ignored. Because the token is
        // saved only on success, the next token check subscribes again.
        val queue = requestQueue.value
        Log.e("baseUrlApps2Push", BuildConfig.baseUrlApps2Push)
        val urlRequest = BuildConfig.baseUrlApps2Push + "services/v1/recipients/subscribe"
        val jsonObj = JSONObject()
        jsonObj.put("channel", "MOBILEPUSH")
        jsonObj.put("connector", "ANDROID")
        jsonObj.put("registration", token)
        if (user != null)
            jsonObj.put("user", user)
        Log.e("jsonObj request",jsonObj.toString())
        val request: JsonObjectRequest = SubscribePushRequest(
            this,
            urlRequest,
            jsonObj,
            token,
            Request.Method.POST,
            urlRequest,
            jsonObj,
            Response.Listener<JSONObject> { response ->
                saveTokenShared(token)
                Log.d("RESP :SUCCESS SUBSCRIBE", response.toString())
            },
            Response.ErrorListener { }
        )
        // A 20 second timeout with one retry and a backoff multiplier of 1.0.
        request.retryPolicy = DefaultRetryPolicy(20000, 1, 1.0f)
        queue.add(request)
    }

    fun getImageUri(inContext: Context, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        // Inserts the bitmap into MediaStore with the title "Documento" and returns the URI string
        // it reports.
        val path = MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, "Documento", null)
        return Uri.parse(path)
    }

    fun handleIntent(intent: Intent) {
        // Only logs the "action" extra when present.
        val extras = intent.getStringExtra("action")
        if (extras != null)
            Log.d(TAG, extras)
    }

    fun createIstanceCookie(context: Context) {
        // Cookie sync instances are needed only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context)
        }
    }

    override fun onDestroy() {
        // isInitialized avoids building a queue just to stop it when no request was ever made.
        if (requestQueue.isInitialized())
            requestQueue.value.stop()
        if (scanService != null) {
            unbindService(scanConn!!)
            scanService = null
            scanConn = null
        }
        super.onDestroy()
    }

    @SuppressLint("WrongConstant")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)

        if (requestCode != 101) {
            if (result != null) {
                // A scan with contents is passed to the page. A cancelled scan has null contents
                // and is dropped.
                if (result.contents != null) {
                    try {
                        xs_barcodeSave(result.contents)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Log.e("Error", e.message.toString())
                    }
                }
            } else {
                try {

                    // Stored in the companion so printNewLine and later prints share the same
                    // socket and stream.
                    btsocket = DeviceList.socket

                    if (btsocket != null) {
                        var stream: OutputStream? = null
                        try {
                            stream = btsocket?.outputStream
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        outputStream = stream
                        // off the UI thread: the wait and the socket writes block
                        Thread {
                            try {
                                try {
                                    Thread.sleep(1000)
                                } catch (e: InterruptedException) {
                                    e.printStackTrace()
                                }

                                outputStream = btsocket?.outputStream

                                outputStream?.write(message!!.toByteArray())

                                printNewLine()

                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }.start()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        } else {
            if (resultCode == RESULT_OK) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // No result intent means the camera branch was taken, so the prepared file URI
                    // is reported.
                    if (data == null && mCapturedImageURI != null) {
                        filePathCallback?.onReceiveValue(arrayOf(mCapturedImageURI!!))
                    } else if (data != null && data.extras != null) {
                        try {
                            // Copies parcelable extras when "data" is one, though only map["data"]
                            // is read next. A failed cast to Bitmap lands in the catch and answers
                            // null.
                            val map = HashMap<String, Parcelable?>()
                            for (key in data.extras!!.keySet()) {
                                if (data.extras!!.get("data") is Parcelable) {
                                    map[key] = data.extras?.getParcelable<Parcelable>(key)
                                }
                            }
                            val url = getImageUri(this, map["data"] as Bitmap)
                            filePathCallback?.onReceiveValue(if (url != null) arrayOf(url) else null)
                        } catch (e: Exception) {
                            filePathCallback?.onReceiveValue(null)
                        }

                    } else {
                        // Gallery or file picks are decoded by the platform helper from the result
                        // intent.
                        filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
                    }
                }

                // Cleared after an OK result so a stale callback is not answered twice.
                this.filePathCallback = null
            } else {
                // Cancelling still answers the page with null so its file request completes.
                filePathCallback?.onReceiveValue(null)
            }
        }
    }


    /**
     * Mirrors the launch-time notification handling for intents delivered to a running activity.
     * It reapplies the WebView settings before loading the deep link with the app headers.
     */
    fun checkNotification(myintent: Intent) {
        if (myintent.extras != null) {

            urlNotifica = myintent.extras!!["url_android"].toString()

            actionNotification = myintent.extras!!["action"].toString()

            if (actionNotification == "DEEP_LINK") {

                web_container.settings.javaScriptEnabled = true
                web_container.settings.loadWithOverviewMode = true
                web_container.settings.useWideViewPort = true

                web_container.settings.domStorageEnabled = true
                web_container.settings.pluginState = WebSettings.PluginState.ON
                web_container.settings.allowFileAccess = true

                urlNotifica?.let { web_container.loadUrl(it, headerWebView) }
            }
        }
    }


    fun getTokenFirebase() {
        // The listener gets the activity and the PREFS_NAME preferences so it can compare the new
        // token with the saved one.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(TokenFirebaseListener(this, getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)))
    }

    //Get url and update notification
    @SuppressLint("PackageManagerGetSignatures", "ObsoleteSdkInt")
    fun getUrl() {

        val queue = requestQueue.value
        var packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        // compile-time constant comparison selects the settings endpoint
        val baseUrl = if ("brandone".contains("brandone"))
            "https://proxy.example/app/APService/getSettingBet?os=android&version="
        else
            "https://proxy.example/app/APService/getSettingBetappinfo/?os=android&version="
        val url = "$baseUrl${packageInfo.versionName}&name=${BuildConfig.name}"
        Log.e("URL", "---> " + url)
        val request = StringRequest(Request.Method.GET, url,
            { response ->

                val responseGetUrlJson = try {
                    Gson().fromJson(
                        response,
                        ResponseGetUrl::class.java
                    )
                } catch (e: JsonSyntaxException) {
                    null
                } ?: return@StringRequest showErrorNetwork()
                responseGetUrl = responseGetUrlJson
                this.url = responseGetUrlJson.properties.url ?: ""
                // Cookies are cleared before the page loads, so cleanSessionOnClose starts every
                // launch without the previous web session.
                if (responseGetUrlJson.cleanSessionOnClose) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        CookieManager.getInstance().removeAllCookies { }
                    } else {
                        CookieManager.getInstance()?.removeAllCookie()
                    }
                }
                loadWebView(responseGetUrlJson)

            }, { error ->
                showErrorNetwork()
            }
        )
        request.retryPolicy = DefaultRetryPolicy(20000, 1, 1.0f)
        queue.add(request)
    }

    fun navigateToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // Forwards the launching intent's extras, so notification data reaches the login screen.
        intent.putExtras(this.intent)
        startActivity(intent)
        finish()
    }

    private fun checkPlayServices(context: Context): Boolean {
        // Returns true only when the Play services check reports SUCCESS. A non-resolvable result
        // is also logged as unsupported.
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(context)
        if (result != ConnectionResult.SUCCESS) {
            return if (googleAPI.isUserResolvableError(result)) {
                false
            } else {
                Log.e(TAG, "This device is not supported.")
                false
            }
        }
        return true
    }


    //checkPermissionCameraChooseFile (Manages Choose File from Web page)

    fun checkPermissionCameraChooseFile() {
        // A missing camera permission is requested with REQUEST_CAMERA, and
        // onRequestPermissionsResult then opens the chooser with or without the camera.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        } else {
            //GESTIONE OPERAZIONE
            startFileChooser()
        }
    }

    /**
     * With the camera allowed, the page's chooser intent is wrapped so a capture option appears
     * beside it. mCapturedImageURI is prepared as Documento.jpg in the app's external files
     * directory. Both paths use request code 101 so onActivityResult routes the answer to
     * filePathCallback.
     */
    fun startFileChooser(startWithCameraChoose: Boolean = true){
        if(!startWithCameraChoose) {
            startActivityForResult(mFileChooserParams?.createIntent(), 101)
        } else {
            val intent = Intent.createChooser(mFileChooserParams?.createIntent(), "")
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            mCapturedImageURI = Uri.fromFile(File(getExternalFilesDir(null), "Documento.jpg"))
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(takePictureIntent))
            startActivityForResult(intent, 101)
        }
    }

    fun checkToken(nomeCallBack: String?) {


        // A missing name, or the text "undefined" passed from JavaScript, falls back to
        // cg_runBiometricLoginCallback.
        val nomeFunzioneChiamataBack  = if(nomeCallBack.isNullOrEmpty() || nomeCallBack == "undefined") "cg_runBiometricLoginCallback" else nomeCallBack

        var faceIdToken = SharedPrefUtils.get(this, "face_id_token")
        var username = SharedPrefUtils.get(this, CHIAVE_USER)

        // Sends the stored face id token and username for verification. Code 0 is reported when
        // the reply carries data, otherwise -1 with that data. A request failure erases the stored
        // credentials and reports -1.
        NetworkManager.checkToken(applicationContext, faceIdToken, username, {

            val codiceEsito = if(it.data!=null) 0 else -1

            val biometryCallback = PostCallResponse(codiceEsito, it.data)
            WebAppInterface(this).setCallback(nomeFunzioneChiamataBack, biometryCallback)


        }, {
            //Funzione da eseguire in caso di fallimento
            val biometryCallback = PostCallResponse(-1, "")
            this.biometryHelper?.eraseUsernameAndFaceIdTokenFromKeychain()
            WebAppInterface(this).setCallback(nomeFunzioneChiamataBack, biometryCallback)


        })
    }

    fun getBiometricToken(user: User, nomeFunzioneBack: String? ) {

        // Stays -3 unless the server code is 0 and both username and token are present. The lambda
        // changes this local before building the reply.
        var codiceEsito = -3

        NetworkManager.getBiometricToken(applicationContext, user.sessionToken, {
            // The username is stored even when the reply has no token data. Code 0 requires the
            // token as well.
            if(user.username!=null && it.codiceEsito != null && it.codiceEsito == 0) {
                SharedPrefUtils.put(
                    this,
                    CHIAVE_USER,
                    user.username!!
                )
                if (it.data != null) {
                    SharedPrefUtils.put(
                        this,
                        "face_id_token",
                        it.data!!
                    )
                    codiceEsito = 0
                }
            }


            val biometryCallback = PostCallResponse(codiceEsito, "")
            WebAppInterface(this).setCallback(nomeFunzioneBack, biometryCallback)

        }, {
            //Funzione da eseguire in caso di fallimento
            showErrorNetwork()
            val biometryCallback = PostCallResponse(codiceEsito, "")
            WebAppInterface(this).setCallback(nomeFunzioneBack, biometryCallback)
        })
    }

    /**
     * Handles fullscreen custom views such as HTML video and the page's file inputs. Show saves
     * the window's UI flags and orientation, and hide restores them and tells the WebView the view
     * is gone.
     */
    val webviewChromeClient = object : WebChromeClient() {

        protected var mFullscreenContainer: FrameLayout? = null
        private var mCustomView: View? = null

        override fun onHideCustomView() {
            (window.decorView as FrameLayout).removeView(this.mCustomView)
            this.mCustomView = null
            window.decorView.systemUiVisibility = this.mOriginalSystemUiVisibility
            requestedOrientation = this.mOriginalOrientation
            this.mCustomViewCallback!!.onCustomViewHidden()
            this.mCustomViewCallback = null
        }


        private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
        private var mOriginalOrientation: Int = 0


        private var mOriginalSystemUiVisibility: Int = 0

        override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            // A second show while one view is visible hides the current one instead of stacking.
            if (this.mCustomView != null) {
                onHideCustomView()
                return
            }
            this.mCustomView = view
            this.mOriginalSystemUiVisibility = window.decorView.systemUiVisibility
            this.mOriginalOrientation = requestedOrientation
            this.mCustomViewCallback = callback
            (window.decorView as FrameLayout).addView(this.mCustomView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE
        }


        // Returning true means the activity will answer filePathCallback later. The callback is
        // stored after the permission check, because the answer arrives only after another
        // activity returns.
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
            mFileChooserParams = fileChooserParams
            checkPermissionCameraChooseFile()
            this@MainActivity.filePathCallback = filePathCallback
            return true
        }
    }


    /**
     * The message depends on connectivity at the moment of the failure. Both dialogs are not
     * cancelable, and retry calls getUrl again.
     */
    fun showErrorNetwork() {
        if(isOnline) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.generic_error_title))
                .setMessage(getString(R.string.generic_error_caption))
                .setPositiveButton(getString(R.string.retry)) { dialog, which ->
                    getUrl()
                }.setCancelable(false)
                .show()
        }else {

            AlertDialog.Builder(this)
                .setTitle(getString(R.string.network_error_title))
                .setMessage(getString(R.string.network_error_caption))
                .setPositiveButton(getString(R.string.retry)) { dialog, which ->
                    getUrl()
                }.setCancelable(false)
                .show()

        }
    }

    override fun onPause() {
        super.onPause()
        // Stops any load in progress while the activity is in the background.
        web_container?.stopLoading()
    }

    override fun onResume() {
        super.onResume()
        // After an external redirect, returning to the app steps the WebView back off the
        // redirecting page. The flag is then cleared so redirects work again.
        if(isRedirected && findViewById<WebView>(R.id.web_container) != null && web_container.canGoBack()) {
            findViewById<WebView>(R.id.web_container)?.goBack()
        }
        isRedirected = false
    }

    /**
     * Shared across instances, so the Bluetooth socket, its stream and the text to print outlive a
     * single activity.
     */
    companion object{
        var btsocket: BluetoothSocket? = null
        var outputStream: OutputStream? = null
        var message: String? = null

        /**
         * Writes a single byte 10, a line feed. Write errors are only logged.
         */
        fun printNewLine() {
            try {
                outputStream?.write(10)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    //Variable
    var urlNotifica: String? = null

    // one Volley queue for the activity's requests, stopped at destroy
    private val requestQueue = lazy { Volley.newRequestQueue(this) }

    var info: PackageInfo? = null
    var manager: PackageManager? = null

    /**
     * Set false at the start of every permission result and true only on a granted storage
     * request.
     */
    var mWriteExternalPermissionGranted = true

    /**
     * Request code for the camera permission, matched in onRequestPermissionsResult.
     */
    val REQUEST_CAMERA = 300
    /**
     * The page waits until this callback receives a value. onActivityResult answers it with URIs
     * or null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Points at Documento.jpg in the app's external files directory once startFileChooser prepares
     * a camera option.
     */
    var mCapturedImageURI: Uri? =  null
    var mFileChooserParams: WebChromeClient.FileChooserParams? = null
    var keyCode: Int? = null
    /**
     * Set when a page leaves for another app and cleared in onResume.
     */
    var isRedirected: Boolean = false
    /**
     * Set by TokenFirebaseListener before subscribing.
     */
    var tokenFirebase: String? = null

    //constants
    //Get URL and notification service (Custom server)
    var url: String = ""
    /**
     * Preferences file holding the push token and user id. TokenFirebaseListener reads the token
     * from it.
     */
    val PREFS_NAME = "MyPrefsFile"
    var CHIAVE_TOKEN = "token"
    var CHIAVE_USER = "user_id"
    var CHIAVE_BIOMETRY_ERRORS_COUNTER = "counter_errore_biometria"
    //Downlod manager parameters
    var mimeType: String = ""
    /**
     * Set by the download listener and consumed by permission request code 2.
     */
    var urlDownloadWebview: String = ""
    var contentDisposition: String = ""
    var userAgent: String = ""

}
