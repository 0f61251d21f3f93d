/*
 * Registers a default-importance notification channel for each id in ids, so that pushes naming
 * one of them in their channel field have a channel to post to.
 */
package online.evtaro.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * Creates the notification channels that buildNativeState announces to the page.
 */
object NotificationChannels {
    val ids = listOf("payments", "payouts", "security", "announcements")

    fun createChannels(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (id in ids) {
            // Display name only: payouts becomes Payouts.
            val name = id.replaceFirstChar { it.uppercase() }
            manager.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT))
        }
    }
}
