package online.evtaro.app

import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

// Test-side stand-in for the device's WebView provider, which Robolectric lacks: it answers
// WebViewFeature as a WebView with the web message listener and no APK-only feature (such as
// algorithmic darkening), keeps each listener that addWebMessageListener registers so that a test
// posts to it as a page would, and records every script that the app evaluates.

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        val listeners = HashMap<String, WebViewCompat.WebMessageListener>()

        @JvmStatic
        @Implementation
        fun addWebMessageListener(view: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
            listeners[name] = listener
        }
    }
}

@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    val scripts = ArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}
