package online.evtaro.app

import android.view.View
import android.webkit.WebView

// Disable the long-press context menu everywhere except in editable text fields.
internal class LongPressListener(private val activity: MainActivity) : View.OnLongClickListener {
    /**
     * Every long press outside an editable field is swallowed, links and images included.
     */
    override fun onLongClick(v: View?): Boolean =
        // Returning true consumes the long press; text fields keep the default behaviour
        activity.webView.hitTestResult.type != WebView.HitTestResult.EDIT_TEXT_TYPE
}
