package online.evtaro.app

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

// Main WebChrome client: titles, file chooser, popups, and web permission prompts.
internal class MainChromeClient(private val activity: MainActivity) : WebChromeClient() {
    override fun onReceivedTitle(view: WebView, title: String?) {
        if (!title.isNullOrEmpty()) activity.statusText.text = title
    }

    override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        // An unanswered earlier chooser is cancelled first, because WebView opens no new chooser
        // until the old callback is answered.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = callback
        // If launching fails, the callback is dropped and false is returned, so WebView handles
        // the request as unhandled.
        return try { activity.openFileChooser(params); true }
               catch (e: Exception) { activity.filePathCallback = null; false }
    }

    /**
     * Intercept window.open() / target=_blank popups. A one-shot popup WebView
     * captures the first URL, hands it to handleExternalUri or the main WebView,
     * and is then destroyed.
     */
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // Without a transport the popup cannot be attached, so the new window is refused.
        val transport = resultMsg.obj as? WebView.WebViewTransport
            ?: return false
        // Spin up a one-shot WebView to capture the URL
        val popupView = WebView(activity)
        popupView.settings.javaScriptEnabled = true
        popupView.webViewClient = PopupWebViewClient(activity)
        transport.webView = popupView
        // Sending the message attaches popupView as the new window; its client then receives the
        // first URL.
        resultMsg.sendToTarget()
        return true
    }

    // Camera access is granted only to the app's own host and its subdomains.
    override fun onPermissionRequest(request: PermissionRequest) {
        // Grant, deny and the permission launcher all run on the UI thread.
        activity.runOnUiThread {
            val isCamera = PermissionRequest.RESOURCE_VIDEO_CAPTURE in request.resources
            val origin = request.origin
            val isMpayHost = origin?.host?.let {
                // The dot prefix limits the suffix match to real subdomains: with host
                // example.com, pay.example.com passes but badexample.com does not.
                it == activity.baseHost || it.endsWith(".${activity.baseHost}")
            } == true
            if (isCamera && isMpayHost) {
                if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                } else {
                    // Held until MultiResultHandler answers it after the runtime prompt.
                    activity.pendingPermissionRequest = request
                    activity.cameraPermLauncher.launch(Manifest.permission.CAMERA)
                }
            } else {
                request.deny()
            }
        }
    }
}
