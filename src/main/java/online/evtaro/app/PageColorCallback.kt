/*
 * Turns the page's computed background colour string into a status bar tint, posting
 * StatusBarColorUpdater on the UI thread only for a mostly opaque colour.
 */
package online.evtaro.app

import android.graphics.Color
import android.webkit.ValueCallback
import androidx.core.graphics.ColorUtils

// Parse "r, g, b[, a]" from getComputedStyle and tint status bar.
internal class PageColorCallback(private val activity: MainActivity) : ValueCallback<String?> {
    override fun onReceiveValue(raw: String?) {
        val color = raw?.trim()?.trim('"')?.let {
            val nums = Regex("""[\d.]+|^$""").findAll(it).map(GroupStringMapper).toList()
            if (nums.size < 3) return@let null
            try {
                // Skip (mostly) transparent backgrounds
                if (nums.size < 4 || nums[3].toFloat() >= 0.95f) {
                    // "rgba(0, 0, 0, 0)" yields alpha 0 and no tint; "rgb(255, 255, 255)" yields
                    // white.
                    Color.rgb(nums[0].toFloat().toInt(), nums[1].toFloat().toInt(), nums[2].toFloat().toInt())
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        } ?: return
        // White has luminance 1, so it asks for dark icons.
        val lightBackground = ColorUtils.calculateLuminance(color) > 0.5
        activity.runOnUiThread(StatusBarColorUpdater(activity, color, lightBackground))
    }
}
