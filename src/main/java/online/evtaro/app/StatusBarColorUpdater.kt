/*
 * Paints the content root and top bar in the sampled colour and switches the system bar icons
 * between dark and light so they stay readable.
 */
package online.evtaro.app

import androidx.core.view.WindowInsetsControllerCompat

// Applies the tint to the root, top bar, and system bar icons.
internal class StatusBarColorUpdater(private val activity: MainActivity, private val color: Int, private val lightBackground: Boolean) : Runnable {

    override fun run() {
        activity.content.setBackgroundColor(color)
        activity.topbar.setBackgroundColor(color)

        val window = activity.window
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // True gives dark icons.
        controller.isAppearanceLightStatusBars = lightBackground
        controller.isAppearanceLightNavigationBars = lightBackground
    }
}
