package it.privodex

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startLoadsTheWebAppFromTheSettingsWithTheAppHeaders() {
        val web = webOf(launch())
        await { web.lastLoadedUrl != null }
        assertEquals("https://app.example/home", web.lastLoadedUrl)
        assertEquals(mapOf("X-App-Os" to "android", "X-App-Version" to "1.0.0"), web.lastAdditionalHttpHeaders)
    }
}
