// Stand-in for Android's download service, which Robolectric's ShadowDownloadManager only records:
// complete() carries out each enqueued request that is not done yet. It fetches the request's URI
// (the Site stand-in answers for the school's host), writes the request's destination file and
// sends DownloadManager.ACTION_DOWNLOAD_COMPLETE, as the service does for a failed download too.
package stubs

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.URL

object Downloads {
    fun complete(context: Context) {
        val manager = shadowOf(context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        for (id in 0L until manager.requestCount) {
            val request = shadowOf(manager.getRequest(id))
            if (request.status != 0) continue
            request.status = try {
                URL(request.uri.toString()).openStream().use { input ->
                    File(request.destination.path!!).outputStream().use { input.copyTo(it) }
                }
                DownloadManager.STATUS_SUCCESSFUL
            } catch (e: IOException) {
                DownloadManager.STATUS_FAILED
            }
            context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
