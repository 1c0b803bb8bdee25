/*
 * Runs one test server process for the whole JVM and defines the helpers the tests share for
 * starting MainActivity and waiting on it. start always rewrites target/test-settings.properties,
 * then starts the server only if none is alive. The server's pid goes into the vendor.pid system
 * property, and running uses that property to find the process again across test classes.
 */
package it.privodex

import android.os.Looper
import android.view.View
import android.webkit.WebView

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import java.io.File

// Runs stubs/VendorServer.java in its own process for the tests, with the stubs' settings plus each test's own lines.
object Vendor {
    private const val SETTINGS = "target/test-settings.properties"

    fun start(vararg settings: String) {
        // The "\n" prefix puts the extra lines after the base text. For example, a=1 and b=2
        // append "\na=1\nb=2", and no extras append just "\n".
        File(SETTINGS).writeText(File("stubs/settings.properties").readText() + settings.joinToString("\n", "\n"))
        if (running() != null) return
        val java = System.getProperty("java.home") + "/bin/java"
        val process = ProcessBuilder(java, "stubs/VendorServer.java", SETTINGS).redirectErrorStream(true).start()
        System.setProperty("vendor.pid", process.pid().toString())
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Blocks until the server prints its first line of output.
        println(process.inputStream.bufferedReader().readLine())
    }

    fun stop() {
        // Waits for the process to exit, so a following start finds no live server.
        running()?.let { it.destroy(); it.onExit().get() }
    }

    private fun running() =
        System.getProperty("vendor.pid")?.let { ProcessHandle.of(it.toLong()).orElse(null) }?.takeIf { it.isAlive }
}

fun launch(vararg settings: String): MainActivity {
    Vendor.start(*settings)
    return startMain()
}

/**
 * Returns only after the first page load.
 */
fun loadedPage(vararg settings: String): MainActivity =
    launch(*settings).also { activity -> await { webOf(activity).lastLoadedUrl != null } }

// the bridge as MainActivity registers it for the page
fun bridgeOf(activity: MainActivity) = webOf(activity).getJavascriptInterface("android") as WebAppInterface

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun <T : View> MainActivity.find(id: Int): T = findViewById<T>(id)!!

fun webOf(activity: MainActivity) = shadowOf(activity.find<WebView>(R.id.web_container))

// Volley answers on the main looper: idle it until the condition holds.
fun await(condition: () -> Boolean) {
    // Fails with "timed out" after 15 seconds. Each round idles the main looper and sleeps 20 ms
    // so background threads can make progress.
    val end = System.currentTimeMillis() + 15000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(20)
    }
}
