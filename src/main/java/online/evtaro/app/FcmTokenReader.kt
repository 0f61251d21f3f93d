package online.evtaro.app

import android.content.Context

/**
 * Reads the cached FCM registration token, or an empty string if none is stored.
 */
object FcmTokenReader {
    fun getFcmToken(ctx: Context): String =
        ctx.getSharedPreferences("mpay_prefs", Context.MODE_PRIVATE)
           .getString("fcm_token", "") ?: ""
}
