package online.evtaro.app

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

// Popup WebView client: route URLs attempted in new windows out to external apps or the main page.
internal class PopupWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(popupView: WebView, request: WebResourceRequest): Boolean {
        if (!activity.handleExternalUri(request.url)) {
            activity.webView.loadUrl(request.url.toString())
        }
        // Destruction is posted so the popup is not torn down inside its own callback. Returning
        // true stops it loading anything.
        activity.webView.post { popupView.destroy() }
        return true
    }
}
