/*
 * Exposes methods that JavaScript in a WebView can call. They open a URL in another app, download
 * a file, clear cookies and copy text to the clipboard. Each method uses the given Context to
 * start activities or look up system services. Downloads depend on the URL: URLs starting with
 * "data" go to MainActivity's base64 saver, and all others are queued with DownloadManager.
 */
package com.zenlelix.oconnect

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import java.io.File

class WebAppInterface(private val mContext: Context) {

    @JavascriptInterface
    fun redirectUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        mContext.startActivity(intent)
    }

    @JavascriptInterface
    fun downloadUrl(url: String) {
        // The file name is the text after the last slash, so "a/b.pdf" gives "b.pdf". A URL with
        // no slash gives -1 here, and the whole URL becomes the name.
        val pos = url.lastIndexOf('/')
        val fileName = url.substring(pos + 1)
        var storageDirectory =  File(Environment.getExternalStorageDirectory().getPath()+"/oConnect");

        if(!storageDirectory.exists()){
            storageDirectory.mkdirs()
        }

        if(url.startsWith("data")){
            val mainActivity  = MainActivity();
            mainActivity.createAndSaveFileFromBase64Url(url)
        }else{
            val downloadManager = mContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?

            val uri = Uri.parse(url)
            val request = DownloadManager.Request(uri)
            request.setTitle(fileName)
            request.setDescription("Downloading")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            // The download lands in an oConnect subfolder of the public Pictures directory, named
            // with the fileName found above.
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_PICTURES,
                File.separator + "oConnect" + File.separator + fileName
            )
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            downloadManager!!.enqueue(request)
            Toast.makeText(mContext, "downloading", Toast.LENGTH_LONG).show()
        }
    }

    @JavascriptInterface
    fun logout(url: String) {
        // Passing null means no completion callback is run. flush then writes the cookie removal
        // to persistent storage.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush()


    }


    @JavascriptInterface
    fun copyToClipboard(text: String) {
        val clipboard = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager?
        val clip = android.content.ClipData.newPlainText("demo", text)
        // If the clipboard service lookup returned null, the text is not copied and no error is
        // raised.
        clipboard?.setPrimaryClip(clip)
    }

}
