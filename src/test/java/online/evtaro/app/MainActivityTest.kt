/*
 * Drives MainActivity under Robolectric to check launch, splash timing, link routing, popups,
 * downloads, file picking, permissions, push and lifecycle behaviour. Each test builds its own
 * activity through launch, then plays the platform's part by calling the WebView client and chrome
 * callbacks directly. It reads results back from the WebView shadow, the activity shadow, toasts
 * and dialogs. Time moves only when idle advances the main looper, so splash and resume timings
 * are checked to the millisecond. Every script the activity evaluates is recorded, and that record
 * is how the injected page state and the message bridge name are read.
 */
package online.evtaro.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/**
 * Three shadows replace WebViewFeature, WebViewCompat and WebView. androidx.webkit is listed as
 * instrumented so that its static calls reach those shadows instead of running as they are.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class, RecordingShadowWebView::class],
    instrumentedPackages = ["androidx.webkit"],
)
class MainActivityTest {
    /**
     * Own-site start page: the fallback for rejected deep links and the target of the Home button.
     */
    private val home = "https://webapp.example/"

    /**
     * setup runs create, start, postCreate, resume and visible, so each test starts from a shown
     * activity; intent carries the deep-link extras or data.
     */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Advances the main looper clock by ms and runs whatever falls due, then drains tasks already
     * queued; with ms 0 it only runs posted work such as the token listener call.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).run { idleFor(Duration.ofMillis(ms)); idle() }

    /**
     * Idles until the splash is exactly ms old on the elapsed-realtime clock, e.g. start 1000, now
     * 1200 and ms 1649 idles 1449 ms.
     */
    private fun idleUntilSplashAge(activity: MainActivity, ms: Long) =
        idle(activity.splashStartTime + ms - SystemClock.elapsedRealtime())

    /**
     * Shortcuts to the WebView shadow and to the client callbacks the activity registered on it.
     */
    private val MainActivity.web get() = shadowOf(webView)
    private val MainActivity.scripts get() = Shadow.extract<RecordingShadowWebView>(webView).scripts
    private val MainActivity.client get() = web.webViewClient
    private val MainActivity.chrome get() = web.webChromeClient
    /**
     * Reads the page-derived colour; content's background has to be a ColorDrawable or the cast
     * throws.
     */
    private val MainActivity.tint get() = (content.background as ColorDrawable).color
    /**
     * Text of the first clipboard item; throws if nothing was ever copied.
     */
    private val MainActivity.clip get() = (getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text

    /**
     * A main-frame GET with a user gesture, the shape of a tapped link; only the URL varies
     * between tests.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Camera-only request that records whether the activity called grant or deny; answer stays
     * null until one of them is called.
     */
    private class CameraRequest(origin: String) : PermissionRequest() {
        private val from = Uri.parse(origin)
        var answer: String? = null
        override fun getOrigin(): Uri = from
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    /**
     * Chooser parameters with one accept type; multiple switches to MODE_OPEN_MULTIPLE, which the
     * activity is expected to turn into EXTRA_ALLOW_MULTIPLE.
     */
    private fun chooserParams(type: String, multiple: Boolean = false) = object : FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = arrayOf(type)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    /**
     * Replies to the newest runtime prompt with its own request code so that the activity can
     * match the pending request; it passes a single result, so it only fits one-permission
     * prompts.
     */
    private fun answerPermission(activity: MainActivity, result: Int) {
        val prompt = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun launchShowsSplashSetsUpWebViewAndLoadsHome() {
        val activity = launch().get()
        // Prints which views are shown for reading in the test output; it asserts nothing.
        println("MainActivity shows: url=${activity.web.lastLoadedUrl} splash=${activity.splashView!!.isShown} " +
            "webView=${activity.webView.isShown} topbar=${activity.topbar.isShown} offline=${activity.offline.isShown}")
        assertEquals(home, activity.web.lastLoadedUrl)
        with(activity.webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            // The app's tag is appended to the default user agent, not substituted for it.
            assertTrue(userAgentString.endsWith(" mPayAndroid/1.0.0"))
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
        // At a splash age of 7999 ms, one millisecond short of the 8 s cap, the splash is still
        // up.
        idleUntilSplashAge(activity, 7999)
        assertEquals(View.VISIBLE, activity.splashView!!.visibility)
        idle(100) // the 8 s count from when the splash view is attached, a frame after start
        assertEquals(View.GONE, activity.splashView!!.visibility)
    }

    @Test
    fun splashHidesOnceDrawnButNoSoonerThan1650ms() {
        val activity = launch().get()
        // A committed-visible page counts as drawn, but the splash must still hold until it is
        // 1650 ms old and then hide on the next millisecond.
        activity.client.onPageCommitVisible(activity.webView, home)
        idleUntilSplashAge(activity, 1649)
        assertEquals(View.VISIBLE, activity.splashView!!.visibility)
        idle(1)
        assertEquals(View.GONE, activity.splashView!!.visibility)
    }

    @Test
    fun deepLinksOpenOwnSitePagesOnly() {
        val pay = "https://pay.webapp.example/invoice/7"
        // open_url on a subdomain of the own site is loaded as given.
        assertEquals(pay, launch(Intent().putExtra("open_url", pay)).get().web.lastLoadedUrl)
        // A host that merely ends with the site name, without a dot before it, falls back to home.
        val controller = launch(Intent().putExtra("open_url", "https://badwebapp.example/"))
        assertEquals(home, controller.get().web.lastLoadedUrl)
        // A VIEW intent's data URI delivered to the running activity is honoured as well.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example/pay")))
        assertEquals("https://webapp.example/pay", controller.get().web.lastLoadedUrl)
        // The site name inside a query string does not count, and a rejected link on a running
        // activity leaves the current page loaded rather than going home.
        controller.newIntent(Intent().putExtra("open_url", "http://evil.example/?webapp.example"))
        assertEquals("https://webapp.example/pay", controller.get().web.lastLoadedUrl)
    }

    @Test
    fun finishedPageGetsScriptsNativeStateTintAndOneNotificationPrompt() {
        val activity = launch().get()
        // The token is stored before the page finishes so that the injected state carries it.
        activity.getSharedPreferences("mpay_prefs", 0).edit().putString("fcm_token", "tok-1").apply()
        activity.client.onPageFinished(activity.webView, home)
        val scripts = activity.scripts.joinToString("\n")
        // The injected scripts must contain the user-scalable=no viewport text, the __mpay_nosel
        // marker and the 'mpay-native' name.
        assertTrue("user-scalable=no" in scripts && "__mpay_nosel" in scripts && "'mpay-native'" in scripts)
        // The greedy match takes everything from the first brace after __mpayNativeState= to the
        // last brace followed by a semicolon.
        val state = JSONObject(Regex("""__mpayNativeState=(\{.*\});""").find(scripts)!!.groupValues[1])
        // Expected values: platform android, version 1.0.0, the stored token and four channels, as
        // many as NotificationChannels.ids has.
        assertEquals("android 1.0.0 tok-1 4", listOf("platform", "version", "token").joinToString(" ") { state.getString(it) } +
            " " + state.getJSONArray("channels").length())
        assertTrue(state.has("pushEnabled") && state.has("osAllowed"))

        // Answers the colour probe, the last evaluated script, with a JSON-quoted CSS value as
        // evaluateJavascript delivers it.
        activity.web.lastEvaluatedJavascriptCallback.onReceiveValue("\"rgb(250, 250, 250)\"")
        assertEquals(Color.rgb(250, 250, 250), activity.tint)
        assertEquals(Color.rgb(250, 250, 250), (activity.topbar.background as ColorDrawable).color)
        // A near-white colour asks for dark status-bar icons, which is the light appearance.
        assertTrue(WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars)

        // The first finished page asks for POST_NOTIFICATIONS; a second finish must not ask again,
        // so the last prompt stays the same object.
        val prompt = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), prompt.requestedPermissions)
        activity.client.onPageFinished(activity.webView, home)
        assertSame(prompt, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun pageColourSampleSkipsTransparentAndEmptyAndDarkPagesGetLightIcons() {
        val activity = launch().get()
        fun sample(value: String?) {
            // Each sample starts a fresh probe at page commit and answers its callback.
            activity.client.onPageCommitVisible(activity.webView, home)
            activity.web.lastEvaluatedJavascriptCallback.onReceiveValue(value)
        }
        sample("\"rgb(20, 30, 40)\"")
        assertEquals(Color.rgb(20, 30, 40), activity.tint)
        // A dark colour switches the status-bar icons to light.
        assertFalse(WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
        // Fully transparent, empty and null results are all ignored, so the earlier colour stays.
        for (skipped in listOf("\"rgba(255, 255, 255, 0)\"", "\"\"", null)) sample(skipped)
        assertEquals(Color.rgb(20, 30, 40), activity.tint)
    }

    @Test
    fun topBarShowsOnOtherSitesWithTitleAndNavigates() {
        val activity = launch().get()
        // A page off the own site shows the top bar with the received title.
        activity.client.onPageStarted(activity.webView, "https://other.example/", null)
        activity.chrome.onReceivedTitle(activity.webView, "Other shop")
        assertEquals(View.VISIBLE, activity.topbar.visibility)
        assertEquals("Other shop", activity.statusText.text.toString())
        // Back uses the WebView history when it has any.
        activity.web.setCanGoBack(true)
        activity.findViewById<View>(R.id.btnBack).performClick()
        assertEquals(1, activity.web.goBackInvocations)
        // Moving elsewhere first makes the Home check prove a fresh load of home.
        activity.webView.loadUrl("https://other.example/next")
        activity.findViewById<View>(R.id.btnHome).performClick()
        assertEquals(home, activity.web.lastLoadedUrl)
        // A finished page on an own-site subdomain hides the bar again.
        activity.client.onPageFinished(activity.webView, "https://shop.webapp.example/")
        assertEquals(View.GONE, activity.topbar.visibility)
    }

    @Test
    fun linksOutOpenAppsOrCopyInvoicesOrToast() {
        val activity = launch().get()
        // Plain https links stay in the WebView (false), even off-site.
        assertFalse(activity.client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/")))
        // An intent: link is consumed and launched in its package, with the explicit component
        // cleared and the BROWSABLE category added.
        assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView,
            request("intent://pay/1#Intent;scheme=wallet;package=com.wallet;component=com.wallet/.Pay;end")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.wallet", started.`package`)
        assertNull(started.component)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))

        // From here startActivity throws when no activity resolves, which drives the fallbacks
        // below.
        shadowOf(activity.application).checkActivities(true)
        // A lightning: link with no handler copies the part after the scheme and shows a toast.
        assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, request("lightning:lnbc1invoice")))
        assertEquals("lnbc1invoice", activity.clip)
        assertEquals(activity.getString(R.string.invoice_copied), ShadowToast.getTextOfLatestToast())
        // Any other unresolvable scheme is still consumed (true) and only shows a toast.
        assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, request("unknownscheme:thing")))
        assertEquals(activity.getString(R.string.no_app_to_open), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun popupHandsItsFirstUrlToTheMainWebViewAndIsDestroyed() {
        val activity = launch().get()
        // The transport travels inside onCreateWindow's message; the activity must put a new popup
        // WebView into it and send it.
        val transport = activity.webView.WebViewTransport()
        assertTrue(activity.chrome.onCreateWindow(activity.webView, false, true,
            Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        // Lets the sent message be delivered, which fills transport.webView.
        idle()
        val popup = transport.webView
        // The popup's first navigation is cancelled (true) and handed on; after the next idle the
        // main WebView has loaded it and the popup has been destroyed.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://webapp.example/terms")))
        idle()
        assertEquals("https://webapp.example/terms", activity.web.lastLoadedUrl)
        assertTrue(shadowOf(popup).wasDestroyCalled())
    }

    @Test
    fun failedLoadShowsOfflineViewAndRetryReloadsTheFailedUrl() {
        val activity = launch().get()
        // An error on a main-frame URL, followed by that same URL finishing, shows the offline
        // view in place of the WebView.
        activity.client.onReceivedError(activity.webView, request("https://webapp.example/wallet"), null)
        activity.client.onPageFinished(activity.webView, "https://webapp.example/wallet")
        assertEquals(View.VISIBLE, activity.offline.visibility)
        assertEquals(View.GONE, activity.webView.visibility)
        // Retry swaps the views back and reloads the failed URL, not home.
        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(View.GONE, activity.offline.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals("https://webapp.example/wallet", activity.web.lastLoadedUrl)
    }

    @Test
    fun fileChooserAnswersPickedFilesCameraPhotoOrNull() {
        // FileProvider caches its roots statically, beyond one Robolectric application
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        val activity = launch().get()
        // Records each chooser answer in order; null means the page got no files.
        val answers = ArrayList<List<Uri>?>()
        // Opens a chooser and returns the intent the activity started for a result.
        fun choose(type: String, multiple: Boolean = false): Intent {
            activity.chrome.onShowFileChooser(activity.webView, { answers += it?.toList() }, chooserParams(type, multiple))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        fun answer(chooser: Intent, code: Int, data: Intent?) = shadowOf(activity).receiveResult(chooser, code, data)
        val (one, two) = Uri.parse("content://docs/1") to Uri.parse("content://docs/2")

        // Non-image types offer no camera intent.
        assertNull(choose("application/pdf").getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        // Opening a second chooser answers the still-pending pdf chooser with null, which is why
        // one null is already recorded.
        var chooser = choose("image/*")
        assertNull(answers.single())
        // Image types prepare a camera output URI; RESULT_OK with no data means a photo was taken,
        // so that URI is the answer.
        val photo = activity.cameraImageUri!!
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)
        answer(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), answers.last())

        // A single pick arrives as the result's data URI.
        answer(choose("*/*"), Activity.RESULT_OK, Intent().setData(one))
        assertEquals(listOf(one), answers.last())
        // Multiple picks are read from clipData in item order.
        chooser = choose("*/*", multiple = true)
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        answer(chooser, Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri(null, one).apply { addItem(ClipData.Item(two)) }
        })
        assertEquals(listOf(one, two), answers.last())
        // A cancelled chooser answers null.
        answer(choose("image/*"), Activity.RESULT_CANCELED, null)
        assertNull(answers.last())
    }

    @Test
    fun cameraGoesToOwnSiteOriginsOnlyAfterThePrompt() {
        val activity = launch().get()
        // Each request goes through onPermissionRequest; answer shows what the activity did.
        fun ask(origin: String) = CameraRequest(origin).also { activity.chrome.onPermissionRequest(it) }
        // An origin that only resembles the site is denied at once, with no prompt.
        assertEquals("denied", ask("https://webappXexample.com").answer)
        // An own-site origin without the CAMERA permission raises a runtime prompt, and the web
        // request is answered with that prompt's result.
        val own = ask("https://webapp.example")
        answerPermission(activity, PackageManager.PERMISSION_GRANTED)
        assertEquals("granted", own.answer)
        val refused = ask("https://pay.webapp.example")
        answerPermission(activity, PackageManager.PERMISSION_DENIED)
        assertEquals("denied", refused.answer)
        // Once the app holds CAMERA, own-site requests are granted without a prompt.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        assertEquals("granted", ask("https://webapp.example").answer)
    }

    @Test
    fun downloadsGoThroughDownloadManagerOrStraightIntoDownloads() {
        val activity = launch().get()
        // The WebView's download listener; each case below is told apart by its URL scheme.
        val listener = activity.web.downloadListener
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The cookie for the download URL must be sent along with the page's user agent as request
        // headers.
        CookieManager.getInstance().setCookie(home, "sid=42")
        listener.onDownloadStart("https://webapp.example/export?id=1", "UA/1", "attachment; filename=\"report.csv\"", "text/csv", 10)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        assertTrue(request.requestHeaders.map { "${it.first}: ${it.second}" }.containsAll(listOf("Cookie: sid=42", "User-Agent: UA/1")))
        // The saved name comes from the Content-Disposition filename.
        assertEquals("report.csv", File(request.destination.path!!).name)
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())

        // A data: URL is decoded and written into Downloads; the toast text is the saved file
        // name, which is used to read the file back.
        listener.onDownloadStart("data:text/csv;base64,YSxi", "UA/1", null, "text/csv", 3)
        assertEquals("a,b", File(downloads, ShadowToast.getTextOfLatestToast()).readText())

        // A blob: URL is read by an evaluated script that posts the data back over the message
        // bridge; the bridge name is taken from that script.
        listener.onDownloadStart("blob:https://webapp.example/7f3a", "UA/1", null, "application/pdf", 0)
        val bridge = Regex("""(\w+)\.postMessage""").find(activity.scripts.last())!!.groupValues[1]
        // Plays the page's reply: a downloadBlob message with a data URL, sent from the own origin
        // as the main frame; the reply proxy discards answers.
        ShadowWebViewCompat.listeners[bridge]!!.onPostMessage(activity.webView,
            WebMessageCompat("""{"op":"downloadBlob","mime":"application/pdf","data":"data:application/pdf;base64,JVBERg=="}"""),
            Uri.parse("https://webapp.example"), true, object : JavaScriptReplyProxy() {
                override fun postMessage(message: String) {}
                override fun postMessage(message: ByteArray) {}
            })
        assertEquals("%PDF", File(downloads, ShadowToast.getTextOfLatestToast()).readText())

        // An ftp: URL is not downloaded and ends in the failure toast.
        listener.onDownloadStart("ftp://files.example/a.bin", "UA/1", null, null, 1)
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dataUrlsGetTheirExtensionFromTheMimeType() {
        val activity = launch().get()
        // Known types map to their usual extension; an unlisted one, zip here, gets bin.
        val cases = mapOf("application/pdf" to "pdf", "image/png" to "png", "image/jpeg" to "jpg",
            "application/json" to "json", "application/zip" to "bin")
        for ((mime, ext) in cases) {
            activity.saveDataUrl("data:$mime;base64,AA==", null)
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith(".$ext"))
        }
        // The second argument overrides the data URL's own type, so an octet-stream payload passed
        // with text/csv is saved as .csv.
        activity.saveDataUrl("data:application/octet-stream;base64,AA==", "text/csv")
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(".csv"))
    }

    @Test
    fun pushTokensReachThePageAndMessagesOpenTheirUrl() {
        val controller = launch()
        val activity = controller.get()
        // Launch has already created every channel.
        val notifications = activity.getSystemService(NotificationManager::class.java)
        assertEquals(setOf("payments", "payouts", "security", "announcements"),
            shadowOf(notifications).notificationChannels.map { (it as NotificationChannel).id }.toSet())

        // The service runs in the same Robolectric application, so its prefs write is visible to
        // the activity.
        val service = Robolectric.buildService(MPayMessagingService::class.java).create().get()
        // The listener call is posted to the main looper; idle runs it, and the activity then
        // pushes fresh state carrying the token to the page.
        service.onNewToken("new-token")
        idle()
        assertEquals("new-token", FcmTokenReader.getFcmToken(activity))
        assertTrue("\"token\":\"new-token\"" in activity.scripts.last())
        // A completed token fetch through MultiResultHandler is stored and pushed in the same way.
        MultiResultHandler(activity, 3).onComplete(Tasks.forResult("fetched-token"))
        assertEquals("fetched-token", FcmTokenReader.getFcmToken(activity))
        assertTrue("\"token\":\"fetched-token\"" in activity.scripts.last())

        // A data-only message: title and body fall back to the data fields, the channel comes from
        // data, and the tap intent carries open_url.
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com")
            .addData("open_url", "https://webapp.example/payments/9").addData("channel", "payments").build())
        val shown = shadowOf(notifications).allNotifications.single()
        assertEquals("payments", shown.channelId)
        // Delivering the notification's saved tap intent to the running activity loads its
        // open_url.
        controller.newIntent(shadowOf(shown.contentIntent).savedIntent)
        assertEquals("https://webapp.example/payments/9", activity.web.lastLoadedUrl)
    }

    @Test
    fun notificationAnswerPushesTheNativeStateAgain() {
        val activity = launch().get()
        // The finished page raises the notification prompt; scripts are cleared so that only what
        // the answer triggers is counted.
        activity.client.onPageFinished(activity.webView, home)
        activity.scripts.clear()
        // Even a denial pushes exactly one state script carrying osAllowed.
        answerPermission(activity, PackageManager.PERMISSION_DENIED)
        assertTrue("\"osAllowed\"" in activity.scripts.single())
    }

    @Test
    fun longPressOnALinkOffersOpenBrowserCopyAndShare() {
        val activity = launch().get()
        val link = "https://webapp.example/pay/1"
        // A long press on an anchor is consumed and opens a four-item menu.
        activity.web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link))
        assertTrue(shadowOf(activity.webView).onLongClickListener.onLongClick(activity.webView))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = dialog.listView.adapter
        assertEquals(listOf("Open", "Open in Browser", "Copy Link", "Share"), (0 until items.count).map { items.getItem(it).toString() })
        // Item 2, Copy Link, puts the link on the clipboard.
        dialog.listView.performItemClick(null, 2, 2)
        assertEquals(link, activity.clip)
        // On a text field the long press is not consumed, which leaves the default handling in
        // place.
        activity.web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null))
        assertFalse(shadowOf(activity.webView).onLongClickListener.onLongClick(activity.webView))
    }

    @Test
    fun backGoesBackInHistoryElseClosesTheApp() {
        val activity = launch().get()
        // With history, back goes back and the activity stays; without history, the activity
        // finishes.
        activity.web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resumeAfterAMinuteReloadsAndStateSurvivesRecreation() {
        val controller = launch()
        val activity = controller.get()
        // Stops the activity, advances the clock by ms, then restarts and resumes it.
        fun away(ms: Long) {
            controller.pause().stop()
            idle(ms)
            controller.restart().resume()
        }
        // After 30 s away there is no reload and after 61 s there is one, so the threshold lies
        // between the two.
        away(30_000)
        assertEquals(0, activity.web.reloadInvocations)
        away(61_000)
        assertEquals(1, activity.web.reloadInvocations)
        // While a file chooser is pending, coming back after 61 s does not reload.
        activity.chrome.onShowFileChooser(activity.webView, {}, chooserParams("application/pdf"))
        away(61_000)
        assertEquals(1, activity.web.reloadInvocations)

        // recreate restores the WebView state, so the newest history entry is its URL again.
        activity.web.pushEntryToHistory("https://webapp.example/history")
        controller.recreate()
        assertEquals("https://webapp.example/history", controller.get().webView.url)
    }
}
