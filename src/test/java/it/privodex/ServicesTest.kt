/*
 * Checks each native service the bridge offers. Each case calls the bridge, idles the main looper
 * so the runOnUiThread block runs, and then inspects what Robolectric recorded: started
 * activities, the Bluetooth socket, logs, preferences, or the WebView's last script or URL.
 * Activities opened for a result are answered with receiveResult, which feeds the result back into
 * MainActivity.
 */
package it.privodex

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.ListView

import com.google.firebase.messaging.FirebaseMessaging
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// The page's native services through the bridge, and the printer-support start.
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val activity = loadedPage()
    private val bridge = bridgeOf(activity)

    @Test
    fun scannedCodeReachesThePage() {
        bridge.scanBarcode()
        idle()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, scan.intent.component?.className)
        // The scanned code reaches the page through xs_barcodeSave as a JSON string.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "8001234567890"))
        idle()
        assertEquals("javascript: xs_barcodeSave(\"8001234567890\")", webOf(activity).lastEvaluatedJavascript)
    }

    @Test
    fun printedTextGoesToThePickedPairedPrinter() {
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // A bonded device named Printer is the only entry, so position 0 picks it.
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("Printer")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        bridge.printText("Ticket 42")
        idle()
        val pick = shadowOf(activity).nextStartedActivityForResult
        val deviceList = Robolectric.buildActivity(DeviceList::class.java, pick.intent).setup().get()
        val list = deviceList.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView
        assertEquals("Printer\n00:11:22:33:44:55", list.adapter.getItem(0))
        // Connecting runs on DeviceList's own thread, so the test awaits until the screen is
        // finishing.
        list.performItemClick(null, 0, 0)
        await { deviceList.isFinishing }
        // Passing back DeviceList's result code makes MainActivity write the stored text to the
        // socket. The test expects the text plus a newline: "Ticket 42\n" is 10 bytes.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(deviceList).resultCode, null)
        val printed = shadowOf(DeviceList.socket).outputStreamSink.readNBytes(10)
        assertEquals("Ticket 42\n", String(printed))
    }

    @Test
    fun sharedTextGoesToTheShareSheet() {
        bridge.shareText("Look at this")
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun pushTokenAndThePagesUserAreSubscribed() {
        // The subscription body is read back from the log under the tag jsonObj request.
        activity.getTokenFirebase()
        idle()
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, activity.tokenFirebase)
        assertEquals("""{"channel":"MOBILEPUSH","connector":"ANDROID","registration":"$token"}""",
            ShadowLog.getLogsForTag("jsonObj request").last().msg)

        // registerUser stores the raw user JSON and subscribes again with that user nested under
        // user.
        bridge.registerUser("""{"id":7}""")
        idle()
        assertEquals("""{"id":7}""", activity.getSharedPreferences(activity.PREFS_NAME, 0).getString(activity.CHIAVE_USER, null))
        assertEquals("""{"channel":"MOBILEPUSH","connector":"ANDROID","registration":"$token","user":{"id":7}}""",
            ShadowLog.getLogsForTag("jsonObj request").last().msg)
    }

    @Test
    fun printerSupportStartsTheWebApp() {
        // start rewrites the settings file even while the server is running, so the next settings
        // request returns this url.
        Vendor.start("url=https://app.example/printer")
        PrinterSupport.init(activity)
        await { webOf(activity).lastLoadedUrl == "https://app.example/printer" }
    }
}
