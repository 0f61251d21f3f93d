/*
 * Delivers activity and task results back to MainActivity, picking the branch by the action code
 * fixed at construction: 0 finishes a file chooser, 1 re-pushes the push token, and any other code
 * answers a pending web camera request. The same class also completes the token fetch task. Each
 * branch reads the activity field it consumes and then clears it, so a later result never reaches
 * a stale callback or request.
 */
package online.evtaro.app

import android.app.Activity
import android.net.Uri
import android.webkit.PermissionRequest
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

// Activity result callbacks: file-chooser launcher (ActivityResult), a permission launcher
// whose result re-pushes the FCM token (Boolean), the camera-permission launcher (Boolean),
// and the deferred FCM-token fetch (Task<String> completion).
internal class MultiResultHandler(private val activity: MainActivity, private val action: Int) :
    ActivityResultCallback<Any>, OnCompleteListener<String> {

    override fun onActivityResult(result: Any) {
        when (action) {
            0 -> { // file chooser
                val chooserResult = result as ActivityResult
                val cb = activity.filePathCallback
                // Cleared before delivery so the callback stored by onShowFileChooser is answered
                // only once.
                activity.filePathCallback = null
                if (cb != null) {
                    var results: Array<Uri>? = null
                    if (chooserResult.resultCode == Activity.RESULT_OK) {
                        val data = chooserResult.data
                        val clip = data?.clipData
                        // Multi-select returns clipData and a single pick returns dataString; with
                        // neither, the captured camera image URI is used.
                        if (clip != null) {
                            results = Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                        } else if (data?.dataString != null) {
                            results = arrayOf(Uri.parse(data.dataString))
                        } else {
                            val camUri = activity.cameraImageUri
                            if (camUri != null) results = arrayOf(camUri)
                        }
                    }
                    // Null, on cancel or with no result, tells the WebView the chooser closed
                    // empty.
                    cb.onReceiveValue(results)
                    activity.cameraImageUri = null
                }
            }
            1 -> { // re-push the FCM token whatever the permission result
                activity.pushTokenToWeb(activity.webView.url, FcmTokenReader.getFcmToken(activity))
            }
            else -> { // camera permission for a pending web request
                val granted = result as Boolean
                val request = activity.pendingPermissionRequest
                activity.pendingPermissionRequest = null
                if (request != null) {
                    if (granted) request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    else request.deny()
                }
            }
        }
    }

    override fun onComplete(task: Task<String>) {
        if (task.isSuccessful) {
            val token = task.result
            if (token != null) {
                // The token is saved under fcm_token, then pushed to the current page URL.
                activity.getSharedPreferences("mpay_prefs", Activity.MODE_PRIVATE).edit().putString("fcm_token", token).apply()
                activity.pushTokenToWeb(activity.webView.url, token)
            }
        }
    }
}
