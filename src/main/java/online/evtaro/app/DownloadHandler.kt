package online.evtaro.app

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil

// Download handler: blob URLs come back to Kotlin over the bridge, data URLs are saved directly;
// standard downloads go via DownloadManager.
internal class DownloadHandler(private val activity: MainActivity) : DownloadListener {
    override fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // blob: URLs are NOT visible to DownloadManager. Fetch the bytes in JS, hop
        // base64 back over the bridge, and let Kotlin write the file.
        if (url.startsWith("blob:")) {
            // The bytes come back later through mpayNative as a data URL. Fetch or read failures
            // are dropped silently, with no toast.
            activity.webView.evaluateJavascript(
                """(function(){
                 fetch('$url').then(function(r){return r.blob();}).then(function(b){
                   var fr=new FileReader();
                   fr.onloadend=function(){
                     try{ mpayNative.postMessage(JSON.stringify({
                       op:'downloadBlob', mime:b.type||'${mimetype ?: ""}', data:fr.result
                     })); }catch(e){}
                   };
                   fr.readAsDataURL(b);
                 }).catch(function(){});
               })();""".trimIndent(), null
            )
            return
        }
        // data: URLs already carry their bytes and are saved directly.
        if (url.startsWith("data:")) {
            activity.saveDataUrl(url, mimetype)
            return
        }
        try {
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                // DownloadManager fetches outside the WebView, so the page's cookies and user
                // agent are copied onto the request.
                val cookie = CookieManager.getInstance().getCookie(url)
                if (cookie != null) addRequestHeader("Cookie", cookie)
                addRequestHeader("User-Agent", userAgent)
                setMimeType(mimetype)
                // The name comes from Content-Disposition, then the URL path, with an extension
                // guessed from the MIME type. It also names the saved file under Downloads.
                val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
                setTitle(filename)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            }
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            activity.showToast(activity.getString(R.string.download_started))
        } catch (e: Exception) {
            activity.showToast(activity.getString(R.string.download_failed))
        }
    }
}
