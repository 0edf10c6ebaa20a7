/*
 * Hosts the web app in a WebView whose page scripts can reach a bridge object named Android. The
 * page loads only when the connectivity check reports online; otherwise a toast is shown. It also
 * writes base64 data URLs to files.
 */
package com.zenlelix.oconnect

import android.app.Activity
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import java.io.File

class MainActivity : Activity() {

    companion object {
        // The web app's address (a placeholder)
        const val WEB_APP_URL = "https://example.com/"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(WebAppInterface(this), "Android")
        setContentView(webView)
        CheckInternet().check { online ->
            if (online) {
                webView.loadUrl(WEB_APP_URL)
            } else {
                Toast.makeText(this, "No internet connection", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun createAndSaveFileFromBase64Url(url: String) {
        // For data:text/plain;base64,aGk= the text from index 5 up to the first ';' is text/plain,
        // giving extension txt, so the url must contain ';' and ','.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(url.substring(5, url.indexOf(';')))
        // Bytes after the first comma are base64-decoded into a file named by the current
        // milliseconds under oConnect in external storage.
        File(Environment.getExternalStorageDirectory().path + "/oConnect", "${System.currentTimeMillis()}.$extension")
            .writeBytes(Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT))
    }
}
