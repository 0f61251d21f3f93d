package online.evtaro.app

import android.view.View

// Top action buttons: 0 = back, 1 = load the base URL, otherwise retry the failed URL.
internal class NavButtonListener(private val activity: MainActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            // Back does nothing on the first history entry, so the press never leaves the WebView.
            0    -> if (activity.webView.canGoBack()) activity.webView.goBack()
            1    -> activity.webView.loadUrl(activity.homeUrl)
            else -> {
                // Retry shows the WebView before reloading; with no recorded failing URL it loads
                // the base URL.
                activity.showWebView()
                activity.webView.loadUrl(activity.pendingUrl ?: activity.homeUrl)
            }
        }
    }
}
