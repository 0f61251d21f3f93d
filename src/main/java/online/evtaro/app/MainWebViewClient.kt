package online.evtaro.app

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

// Main WebView client: navigation, loading, offline fallback, splash, and permission prompts.
internal class MainWebViewClient(private val activity: MainActivity) : WebViewClient() {

    /**
     * This fires once content is drawn, before onPageFinished, so the splash hides and the tint
     * updates sooner. The tint is sampled again on finish.
     */
    override fun onPageCommitVisible(view: WebView, url: String) {
        activity.hideSplash()
        activity.webView.evaluateJavascript(
            "(function(){try{return getComputedStyle(document.body).backgroundColor;}catch(e){return '';}})();",
            PageColorCallback(activity)
        )
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Cleared at every navigation start; onReceivedError sets it again if the main frame
        // fails.
        activity.showingOffline = false
        activity.updateTopbarVisibility(url)
    }
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return activity.handleExternalUri(request.url)
    }
    override fun onPageFinished(view: WebView, url: String) {
        // Repeated on finish because the finished URL can differ from the started one after
        // redirects.
        activity.updateTopbarVisibility(url)
        // onPageFinished still fires after a failed load. Returning here keeps the offline view
        // instead of showing the WebView.
        if (activity.showingOffline) {
            activity.hideSplash()
            return
        }
        // Everything below runs on every finished page, so each injected script must be
        // idempotent. The style tag checks its id before it is added.
        activity.showWebView()

        // Lock viewport zoom — force maximum-scale=1 and user-scalable=no. This
        // prevents accidental pinch-zoom on the webapp.
        activity.webView.evaluateJavascript(
            """(function(){
                 var m=document.querySelector('meta[name=viewport]');
                 if(!m){m=document.createElement('meta');m.name='viewport';
                   (document.head||document.documentElement).appendChild(m);}
                 m.setAttribute('content','width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no');
               })();""", null
        )

        // Inject copy protection CSS:
        //   • Body text + UI chrome: not selectable (no copy from normal UI)
        //   • Inputs/textareas/contenteditable: selectable (user can paste/type normally)
        // Class .selectable on any element re-enables selection.
        activity.webView.evaluateJavascript(
            """(function(){
                 if(document.getElementById('__mpay_nosel')) return;
                 var st=document.createElement('style');
                 st.id='__mpay_nosel';
                 st.textContent=
                   '*{-webkit-user-select:none;user-select:none;'+
                   '-webkit-touch-callout:none;-webkit-tap-highlight-color:transparent;}'+
                   'input,textarea,[contenteditable="true"],.selectable,.selectable *{'+
                   '-webkit-user-select:text!important;user-select:text!important;'+
                   '-webkit-touch-callout:default;}';
                 (document.head||document.documentElement).appendChild(st);
               })();""", null
        )

        // Re-push the current FCM token to the page
        activity.pushTokenToWeb(url, FcmTokenReader.getFcmToken(activity))

        // Sample real page background color so status bar matches
        activity.webView.evaluateJavascript(
            "(function(){try{return getComputedStyle(document.body).backgroundColor;}catch(e){return '';}})();",
            PageColorCallback(activity)
        )

        activity.hideSplash()

        // Ask for notification permission once, on the first finished page load
        val prefs = activity.getSharedPreferences("mpay_prefs", Activity.MODE_PRIVATE)
        if (!prefs.getBoolean("asked_notif", false)) {
            // The flag is written before the prompt, so the prompt appears at most once even if
            // the user dismisses it.
            prefs.edit().putBoolean("asked_notif", true).apply()
            activity.requestNotificationPermission()
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Subresource failures are ignored; only a main-frame failure switches to the offline
        // view.
        if (request?.isForMainFrame == true) {
            val failingUrl = request.url.toString()
            activity.showingOffline = true
            // Saved so the retry button reloads the page that failed.
            activity.pendingUrl = failingUrl
            activity.webView.visibility = View.GONE
            activity.offline.visibility = View.VISIBLE
            activity.hideSplash()
        }
    }
}
