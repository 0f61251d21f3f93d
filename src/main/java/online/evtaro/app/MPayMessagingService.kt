package online.evtaro.app

import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM tokens and messages. A new token is cached as fcm_token in mpay_prefs, where
 * FcmTokenReader reads it; a message is shown as a notification whose tap opens its open_url.
 */
class MPayMessagingService : FirebaseMessagingService() {
    companion object {
        // Set by MainActivity while it lives; called on the main thread with each new token.
        var onTokenListener: ((String) -> Unit)? = null
    }

    override fun onNewToken(token: String) {
        getSharedPreferences("mpay_prefs", MODE_PRIVATE).edit().putString("fcm_token", token).apply()
        Handler(Looper.getMainLooper()).post { onTokenListener?.invoke(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val id = System.currentTimeMillis().toInt()
        val tap = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("open_url", data["open_url"])
        val pending = PendingIntent.getActivity(this, id, tap,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, data["channel"] ?: "announcements")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(message.notification?.title ?: data["title"])
            .setContentText(message.notification?.body ?: data["body"])
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        NotificationManagerCompat.from(this).notify(id, notification)
    }
}
