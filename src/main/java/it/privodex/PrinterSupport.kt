/*
 * init only delegates to MainActivity.getUrl; the tests expect that to load the URL from the
 * settings.
 */
package it.privodex

// The start of a build with printer support (BuildConfig.printerSupport "true").
object PrinterSupport {
    fun init(activity: MainActivity) = activity.getUrl()
}
