/*
 * Robolectric tests drive MainActivity and its Android bridge. Each test sets a port property,
 * creates the activity, then drains the main looper until an expected effect appears. One port has
 * a listening socket and the other was bound then released, so startup is checked both with the
 * web app loaded and with the offline toast.
 */
package com.zenlelix.oconnect

import android.app.DownloadManager
import android.content.ClipboardManager
import android.os.Environment
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.setupActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Bound to any free port and left open, so connections to it succeed.
     */
    private val server = ServerSocket(0)
    /**
     * Bound then closed at once, leaving a port number with no listener.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    @After fun close() = server.close()

    /**
     * Polls up to 50 times, sleeping 100 ms and draining the main looper each time, so about 5
     * seconds pass before the final assert fails.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(50) { if (!done()) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } }
        assertTrue(done())
    }

    private fun start(port: Int): WebView {
        // Set before setupActivity, because onCreate starts the connectivity check.
        System.setProperty("checkinternet.port", "$port")
        return shadowOf(setupActivity(MainActivity::class.java)).contentView as WebView
    }

    /**
     * Uses the closed port so startup does not load the web app, then fetches the object
     * registered under Android.
     */
    private fun android() = shadowOf(start(closedPort)).getJavascriptInterface("Android") as WebAppInterface

    @Test fun startOnline() {
        val webView = start(server.localPort)
        assertTrue(webView.settings.javaScriptEnabled)
        idleUntil { shadowOf(webView).lastLoadedUrl == MainActivity.WEB_APP_URL }
    }

    @Test fun startOffline() {
        val webView = start(closedPort)
        idleUntil { ShadowToast.getLatestToast() != null }
        assertNull(shadowOf(webView).lastLoadedUrl)
    }

    @Test fun checkInternet() {
        // Each port is tried with both the suspending check and the callback form.
        for ((port, online) in listOf(server.localPort to true, closedPort to false)) {
            System.setProperty("checkinternet.port", "$port")
            assertEquals(online, runBlocking { CheckInternet().check() })
            var answer: Boolean? = null
            // The answer is recorded only when the callback runs on the main looper.
            CheckInternet().check { if (Looper.myLooper() == Looper.getMainLooper()) answer = it }
            idleUntil { answer == online }
        }
    }

    @Test fun redirectUrl() {
        android().redirectUrl("https://a.test")
        assertEquals("https://a.test", shadowOf(getApplication()).nextStartedActivity.dataString)
    }

    @Test fun downloadUrl() {
        android().downloadUrl("https://a.test/f")
        assertEquals(1, shadowOf(getApplication().getSystemService(DownloadManager::class.java)).requestCount)
        assertEquals("downloading", ShadowToast.getTextOfLatestToast())
    }

    @Test fun downloadDataUrl() {
        // The MIME type text/plain maps to extension txt, and the test expects a single file with
        // that extension and the decoded text.
        android().downloadUrl("data:text/plain;base64,aGk=")
        val file = Environment.getExternalStorageDirectory().resolve("oConnect").listFiles()!!.single()
        assertEquals("hi", file.readText())
        assertEquals("txt", file.extension)
    }

    @Test fun logout() {
        CookieManager.getInstance().setCookie("https://a.test", "s=1")
        // Expects every cookie cleared, even with an empty argument.
        android().logout("")
        assertFalse(CookieManager.getInstance().hasCookies())
    }

    @Test fun copyToClipboard() {
        android().copyToClipboard("abc")
        assertEquals("abc", getApplication().getSystemService(ClipboardManager::class.java)!!.text)
    }
}
