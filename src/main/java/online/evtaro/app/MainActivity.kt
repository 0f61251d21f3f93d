/*
 * Hosts the web app in a single full-screen WebView and adds native pieces around it: a splash
 * overlay, a top bar that appears only on outside sites, an offline view, file uploads with a
 * camera option, blob downloads and push notification state. Native state reaches the page through
 * evaluateJavascript, which sets window.__mpayNativeState and fires a 'mpay-native' event. The
 * page reaches the app through a web message listener limited to two https origins. onCreate wires
 * views, result launchers, WebView settings, clients and the FCM token, then loads a deep link or
 * the home page. Lifecycle callbacks save and restore WebView state, flush cookies, and reload the
 * page after more than a minute in the background.
 */
package online.evtaro.app

import android.Manifest
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other use; reading any lateinit field earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    lateinit var content: ViewGroup
    lateinit var topbar: View
    lateinit var statusText: TextView
    lateinit var offline: View
    /**
     * Nullable so that hideSplash can quietly do nothing when the layout has no splash.
     */
    var splashView: View? = null

    /**
     * While this is non-null, onResume skips the background reload, so a page waiting for an
     * upload result is not reloaded under it.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * FileProvider URI the camera app writes its photo into; reset to null when the temp file or
     * URI cannot be created.
     */
    var cameraImageUri: Uri? = null

    // -- FCM and offline tracking --
    val baseHost = "webapp.example"
    /**
     * Used for the first load, the home button, and as the fallback when a deep link fails
     * isOwnSiteUrl.
     */
    val homeUrl = "https://webapp.example/"
    var pendingUrl: String? = null
    var showingOffline = false

    // -- Push permission flow --
    var pendingPermissionRequest: PermissionRequest? = null

    // -- Splash --
    var splashStartTime: Long = 0L
    /**
     * Makes hideSplash run only once, because both the 8-second fallback and later callers may
     * invoke it.
     */
    var splashHideScheduled = false

    // -- Resume-from-background detection --
    var pausedAt: Long = 0L
    var lastLoadTime: Long = 0L

    // -- Activity Result launchers --
    lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    lateinit var notifPermLauncher: ActivityResultLauncher<String>
    lateinit var storagePermLauncher: ActivityResultLauncher<String>
    lateinit var cameraPermLauncher: ActivityResultLauncher<String>

    // ── bridge: window.__mpayNativeState  +  CustomEvent('mpay-native') ──
    fun buildNativeState(): JSONObject {
        // Reflects the system notification setting for this app, independent of the in-app
        // push_enabled preference below.
        val osAllowed = NotificationManagerCompat.from(this).areNotificationsEnabled()
        return JSONObject().apply {
            put("platform", "android")
            put("version", "1.0.0")
            put("versionCode", 1)
            put("pushSupported", true)
            // OS-level permission is reported separately as osAllowed.
            put("pushEnabled", getSharedPreferences("mpay_prefs", MODE_PRIVATE).getBoolean("push_enabled", true))
            put("osAllowed", osAllowed)
            put("token", FcmTokenReader.getFcmToken(this@MainActivity))
            put("channels", JSONArray(NotificationChannels.ids))
        }
    }

    /**
     * Injects state only when the current page's host equals baseHost or ends with "." plus
     * baseHost. A null URL or a URL without a host returns silently. A host that merely ends in
     * baseHost without the dot is rejected.
     */
    fun pushTokenToWeb(url: String?, token: String?) {
        val host = url?.let(Uri::parse)?.host ?: return
        if (host != baseHost && !host.endsWith(".$baseHost")) return
        // The freshly delivered token replaces the one read from preferences by buildNativeState.
        val state = buildNativeState().apply { put("token", token) }.toString()
        // The JSON text is embedded directly as a JavaScript object literal. The try/catch keeps
        // page errors from surfacing, and no result callback is needed.
        webView.evaluateJavascript(
            """(function(){try{
                 window.__mpayNativeState=$state;
                 window.dispatchEvent(new CustomEvent('mpay-native',{detail:window.__mpayNativeState}));
               }catch(e){}})();""".trimIndent(), null
        )
    }

    /**
     * Expects a string starting with the five characters "data:". For example,
     * "data:application/pdf;base64,<payload>" gives meta "application/pdf;base64", MIME
     * "application/pdf" and the extension pdf.
     */
    fun saveDataUrl(dataUrl: String, mimeHint: String?) {
        try {
            val comma = dataUrl.indexOf(',')
            // Without a comma there is no payload, so it returns with no toast.
            if (comma < 0) return
            val meta = dataUrl.substring(5, comma)
            val b64 = dataUrl.substring(comma + 1)
            val data = Base64.decode(b64, Base64.DEFAULT)
            // A blank or missing hint falls back to the part of meta before the first ';'.
            val mime = mimeHint?.takeIf { it.isNotBlank() } ?: meta.substringBefore(';')
            // Checks run in order and the first substring match wins: "image/jpeg" maps to jpg,
            // and anything unmatched, such as "application/octet-stream", gets bin.
            val ext = when {
                mime.contains("csv")  -> "csv"
                mime.contains("pdf")  -> "pdf"
                mime.contains("json") -> "json"
                mime.contains("png")  -> "png"
                mime.contains("jpeg") || mime.contains("jpg") -> "jpg"
                else -> "bin"
            }
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!dir.exists()) dir.mkdirs()
            // The millisecond timestamp keeps names distinct between successive saves.
            val file = File(dir, "mpay_${System.currentTimeMillis()}.$ext")
            FileOutputStream(file).use { it.write(data) }
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // Registers the already-written file so it appears in the system Downloads list,
            // marked as scannable and with a completion notification.
            dm.addCompletedDownload(file.name, file.name, true, mime, file.absolutePath, file.length(), true)
            showToast(file.name)
        } catch (e: Exception) {
            // Any failure (bad Base64, I/O errors, out-of-range substrings) ends here with one
            // generic message.
            showToast(getString(R.string.download_failed))
        }
    }

    // ── helpers ──────────────────────────────────────────────────────
    fun openFileChooser(params: WebChromeClient.FileChooserParams) {
        // Keeps only trimmed, non-blank entries that contain "/". Extension-style entries are
        // dropped, so [".pdf", "image/png", " "] becomes ["image/png"].
        val mimeTypes = params.acceptTypes
            .filter { it.isNotBlank() }
            .map { it.trim() }
            .filter { it.contains("/") }
            .toTypedArray()
        val primaryType = mimeTypes.firstOrNull() ?: "*/*"
        val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (mimeTypes.size > 1) "*/*" else primaryType
            if (mimeTypes.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }
        // Offer the camera too when any file or an image is accepted
        val cameraIntent = if (primaryType == "*/*" || primaryType.startsWith("image/")) {
            try {
                // The photo goes to a temp file in cacheDir. The authority must match a
                // FileProvider declared for "$packageName.fileprovider", otherwise getUriForFile
                // throws and the camera option is dropped.
                val photo = File.createTempFile("upload_", ".jpg", cacheDir)
                cameraImageUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", photo)
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                    // Lets the camera app write into the content URI it is handed.
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                }
            } catch (e: Exception) {
                cameraImageUri = null
                null
            }
        } else null
        // The camera capture is offered as an extra entry next to the content pickers in one
        // chooser.
        val chooser = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, contentIntent)
            putExtra(Intent.EXTRA_TITLE, getString(R.string.choose_file))
            if (cameraIntent != null) putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
        }
        // The chooser result is delivered to the handler registered for fileChooserLauncher in
        // onCreate.
        fileChooserLauncher.launch(chooser)
    }

    // Hands non-web links to other apps; returns false for http(s) so the WebView loads them.
    fun handleExternalUri(uri: Uri): Boolean {
        // The scheme is lowercased so "HTTPS" is also left to the WebView.
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme == "http" || scheme == "https") return false
        val intent = try {
            if (uri.scheme.equals("intent", ignoreCase = true)) {
                // For intent: URIs, clearing component and selector makes resolution depend on
                // action, data and categories. BROWSABLE then limits targets to activities that
                // declare that category.
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }
        } catch (e: Exception) {
            null
        }
        if (intent != null) {
            // If no activity can handle the intent, startActivity throws, and control falls
            // through to the clipboard or toast path.
            try {
                startActivity(intent)
                return true
            } catch (e: Exception) {
            }
        }
        val text = uri.toString()
        // Without a wallet app, payment invoices are copied to the clipboard instead
        val message = when (scheme) {
            "lightning", "bitcoin" -> {
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("invoice", text.substringAfter(":")))
                R.string.invoice_copied
            }
            else -> R.string.no_app_to_open
        }
        showToast(getString(message))
        // Every non-http(s) path returns true, so the WebView never tries to load such a URI
        // itself.
        return true
    }

    /**
     * Used to vet deep-link URLs. Unlike pushTokenToWeb and updateTopbarVisibility, it lowercases
     * the host before comparing.
     */
    private fun isOwnSiteUrl(url: String?): Boolean {
        val uri = url?.let(Uri::parse) ?: return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "https" && scheme != "http") return false
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        return host == baseHost || host.endsWith(".$baseHost")
    }

    // The top bar is hidden on our own site and shown on external pages.
    fun updateTopbarVisibility(url: String) {
        // A URL without a host gives "", which counts as external, so the top bar is shown.
        val host = Uri.parse(url).host ?: ""
        val ownSite = host == baseHost || host.endsWith(".$baseHost")
        topbar.visibility = if (ownSite) View.GONE else View.VISIBLE
    }

    fun requestNotificationPermission() {
        // Below API 33 notifications need no runtime permission, and an already granted permission
        // needs no prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Keeps the splash visible for at least 1650ms after launch.
    fun hideSplash() {
        if (splashHideScheduled) return
        val splash = splashView ?: return
        // Example: started at 1000 ms and called at 1400 ms gives 1650 − 400 = 1250 ms of delay.
        // Any call after 1650 ms is clamped to 0.
        val remaining = (1650L - (SystemClock.elapsedRealtime() - splashStartTime)).coerceAtLeast(0L)
        splashHideScheduled = true
        splash.postDelayed({ splash.visibility = View.GONE }, remaining)
    }

    fun showWebView() {
        // Clears the offline flag together with hiding the offline view, so the two stay in
        // agreement.
        showingOffline = false
        offline.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge, which is why the insets listener below has to pad the content by the
        // system bar sizes.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        content      = findViewById(R.id.contentView)
        webView      = findViewById(R.id.webView)
        topbar       = findViewById(R.id.topbar)
        statusText   = findViewById(R.id.statusText)
        offline      = findViewById(R.id.offlineView)
        splashView   = findViewById(R.id.splashView)

        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(top = bars.top, bottom = bars.bottom)
            // Returning the insets unconsumed lets child views receive them as well.
            insets
        }

        // -- Splash overlay --
        splashStartTime = SystemClock.elapsedRealtime()
        (findViewById<ImageView>(R.id.splashRunner).drawable as? Animatable)?.start()
        // Fallback: hide the splash after 8 seconds at the latest.
        splashView?.postDelayed({ hideSplash() }, 8000)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            // With no WebView history it defers to the dispatcher, whose registered callback
            // finishes the activity.
            if (webView.canGoBack()) webView.goBack() else onBackPressedDispatcher.onBackPressed()
        }
        findViewById<ImageButton>(R.id.btnForward).setOnClickListener {
            if (webView.canGoForward()) webView.goForward()
        }
        findViewById<View>(R.id.btnHome).setOnClickListener { webView.loadUrl(homeUrl) }

        findViewById<View>(R.id.btnRetry).setOnClickListener(NavButtonListener(this, 2))

        // Launchers must be registered in onCreate, before the activity is started. Each
        // MultiResultHandler receives its own integer to tell the launchers apart.
        fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(),
            MultiResultHandler(this, 0)::onActivityResult)

        notifPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(),
            MultiResultHandler(this, 1)::onActivityResult)

        cameraPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(),
            MultiResultHandler(this, 2)::onActivityResult)

        // The granted flag is ignored, so this toast appears whether or not permission was given.
        storagePermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            showToast("Permissions set. Tap download again.")
        }

        // -- WebView settings (hardened) --
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled   = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            loadWithOverviewMode = true
            useWideViewPort      = true
            setSupportZoom(false)
            builtInZoomControls   = false
            displayZoomControls   = false
            textZoom = 100
            mediaPlaybackRequiresUserGesture = false
            // HTTP subresources are blocked on HTTPS pages.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = false
            allowContentAccess = false
            // Appends an app marker to the default user agent so the server can tell requests come
            // from this app.
            userAgentString = "$userAgentString mPayAndroid/1.0.0"

            // Allow algorithmic darkening where the WebView supports it
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(this, true)
            }

            // Safe Browsing
            if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
                WebSettingsCompat.setSafeBrowsingEnabled(this, true)
            }
        }

        // -- WebView cookies: enable cookies, including third-party cookies. --
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, so it takes this webView instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // -- Origin-scoped WebMessageListener, only where the WebView supports it. --
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Any failure while registering the listener is swallowed. The page then gets no
            // mpayNative object, and blob downloads are not saved.
            runCatching {
                WebViewCompat.addWebMessageListener(
                    webView,
                    "mpayNative",
                    setOf("https://$baseHost", "https://www.$baseHost"),
                ) { _, message, _, _, _ ->
                    if (BuildConfig.DEBUG) Log.d("MPay", "webMsg=${message.data}")
                    // DownloadHandler's page script posts blob downloads here as data URLs
                    val msg = runCatching { JSONObject(message.data ?: "") }.getOrNull()
                    // Malformed JSON becomes null and is ignored. A missing "mime" gives "", so
                    // saveDataUrl falls back to the MIME type in the data URL.
                    if (msg?.optString("op") == "downloadBlob") saveDataUrl(msg.getString("data"), msg.optString("mime"))
                }
            }
        }

        // -- Long-press link preview --
        webView.isLongClickable = true
        // Turns off the haptic buzz when a long-press is detected on the WebView.
        webView.isHapticFeedbackEnabled = false
        webView.setOnLongClickListener {
            val hit = webView.hitTestResult
            // Only links, images and image links get the menu; any other hit returns false below,
            // so the WebView's default long-press handling runs.
            if (hit.type == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                hit.type == WebView.HitTestResult.IMAGE_TYPE ||
                hit.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                val url = hit.extra
                AlertDialog.Builder(this)
                    .setTitle(url)
                    .setItems(arrayOf("Open", "Open in Browser", "Copy Link", "Share")) { _, w ->
                        when (w) {
                            0 -> webView.loadUrl(url)
                            1 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url!!)))
                            2 -> (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                    .setPrimaryClip(ClipData.newPlainText("link", url))
                            3 -> startActivity(Intent.createChooser(
                                Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, url) }, null))
                        }
                    }.show()
                // Consuming the long-press keeps the WebView's own selection or context menu from
                // starting.
                true
            } else false
        }

        // -- Downloads: CSV exports, PDFs, etc. --
        webView.setDownloadListener(DownloadHandler(this))

        webView.webViewClient = MainWebViewClient(this)
        webView.webChromeClient = MainChromeClient(this)

        // -- Back navigation: go back in WebView or exit --
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Finishes instead of moving the task back when no WebView history is left.
                if (webView.canGoBack()) webView.goBack() else { finish() }
            }
        })

        // Ensure notification channels exist
        NotificationChannels.createChannels(this)

        // Forward new FCM tokens to the page
        MPayMessagingService.onTokenListener = { token -> pushTokenToWeb(webView.url, token) }
        try {
            // Errors thrown while requesting the token, for example if Firebase is not available,
            // are swallowed. The result, when it arrives, goes to MultiResultHandler with code 3.
            FirebaseMessaging.getInstance().token.addOnCompleteListener(MultiResultHandler(this, 3))
        } catch (e: Exception) {
        }

        // Notification deep-link
        if (savedInstanceState != null) webView.restoreState(savedInstanceState)
        else webView.loadUrl(intent?.getStringExtra("open_url")?.takeIf { isOwnSiteUrl(it) } ?: homeUrl)
    }

    override fun onDestroy() {
        // The static listener captures this activity and its WebView, so it is cleared before they
        // are destroyed.
        MPayMessagingService.onTokenListener = null
        // Destroys the WebView before super.onDestroy finishes tearing down the activity.
        webView.destroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see this one.
        setIntent(intent)
        // The open_url extra is tried first, then the intent data. Either one must pass
        // isOwnSiteUrl, otherwise nothing is loaded.
        val deepLink = intent.getStringExtra("open_url")?.takeIf { isOwnSiteUrl(it) }
            ?: intent.data?.toString()?.takeIf { isOwnSiteUrl(it) }
        if (!deepLink.isNullOrEmpty()) webView.loadUrl(deepLink)
    }

    override fun onPause() {
        webView.onPause()
        // Writes in-memory cookies to persistent storage so they survive if the process is killed
        // in the background.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // -- Resume-from-background: if stopped >60s ago and no file chooser is open, reload
        if (filePathCallback == null) {
            val backgroundDuration = SystemClock.elapsedRealtime() - pausedAt
            // pausedAt is 0 on the first resume, which skips the reload. Example: stopped at
            // 100000 ms and resumed at 170000 ms gives 70000 ms, which is above 60000, so the page
            // reloads.
            if (pausedAt > 0 && backgroundDuration > 60_000) {
                webView.reload()
            }
        }
        // Reset so that a resume that follows no stop never reuses an old timestamp.
        pausedAt = 0
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the back/forward list so that onCreate can restore it instead of loading a fresh
        // URL.
        webView.saveState(outState)
    }

    override fun onStop() {
        // Recorded in onStop rather than onPause, so only a truly hidden activity counts as
        // background time.
        pausedAt = SystemClock.elapsedRealtime()
        super.onStop()
    }
}
