/*
 * Shows an information PDF stored as informationen.pdf in the public Downloads folder, much like
 * EventFragment, but its address is not fixed. The address is first read from a web page, which
 * the GetLink AsyncTask fetches and parses with Jsoup. The task's callback passes the link it
 * finds to download, which queues it with DownloadManager. A download-complete receiver,
 * registered while the view exists, then reloads the PDFView from the file. The permission check,
 * the shortcut for a file already on disk and the "useData" mobile-data rule work as on the event
 * page.
 */
package com.dradelin.phillip.gymnasium_weilheim

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.github.barteksc.pdfviewer.PDFView

import java.io.File
import java.io.IOException

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Unlike EventFragment, it is not open and takes no constructor arguments. The layout, view IDs,
 * file name and request code 0 are written directly into the code.
 */
class InfoFragment : Fragment(), View.OnClickListener {

    private lateinit var file: File
    private lateinit var pdfView: PDFView
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    private lateinit var imageButtonRefreshInfo: ImageButton

    /**
     * Same behaviour as in EventFragment: while the view exists, any completed download triggers a
     * reload attempt.
     */
    private val onComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if(file.exists()) {
                pdfView.fromUri(Uri.fromFile(file)).load()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_info, container, false)

        pdfView = view.findViewById(R.id.PDFViewInfo)
        // This path is both the download destination and the file the receiver reloads, so the two
        // stay in step.
        file = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "informationen.pdf"
        )
        // Opens the same preferences file as EventFragment, so the "useData" setting is shared.
        sharedPreferences = context?.getSharedPreferences(getString(R.string.key), Context.MODE_PRIVATE) as SharedPreferences
        editor = sharedPreferences.edit()
        // Register the function to call when a information has been downloaded
        activity?.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

        imageButtonRefreshInfo = view.findViewById(R.id.imageButtonRefreshInfo)
        imageButtonRefreshInfo.setOnClickListener(this)
        // Check if application is allowed to write to the external storage
        if ((ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            // Request code 0 separates this request from those of the other pages. In this pass
            // the PDF is neither loaded nor fetched, and nothing in this class reacts to the
            // user's answer.
            ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
        } else {
            if (file.exists()) {
                pdfView.fromUri(Uri.fromFile(file)).load()
            } else if(networkAvailable()){
                val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = cm.activeNetworkInfo
                // Downloads are blocked only on a mobile connection with "useData" stored as
                // false. Any other network type, or the default true, goes on to fetch the link.
                if(activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_MOBILE && !sharedPreferences.getBoolean("useData", true)){
                    Toast.makeText(context, resources.getString(R.string.error_noDataUsage), Toast.LENGTH_LONG).show()
                } else {
                    // The page is fetched and parsed in the background. A null link means the fetch
                    // failed or the page holds none, and nothing is downloaded; nor is it once the
                    // fragment has left its activity.
                    GetLink { link -> if (link != null && activity != null) download(link) }.execute()
                }
            }
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.unregisterReceiver(onComplete)
    }

    /**
     * A tap checks neither the permission nor the existing file. It always re-reads the page, so a
     * link that has changed on the site is picked up.
     */
    override fun onClick(v: View?) {
        if(networkAvailable()){
            val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            if(activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_MOBILE && !sharedPreferences.getBoolean("useData", true)){
                Toast.makeText(context, resources.getString(R.string.error_noDataUsage), Toast.LENGTH_LONG).show()
            } else {
                GetLink { link -> if (link != null && activity != null) download(link) }.execute()
            }
        }
    }

    private fun download(link: String){
        // Removing the old copy first makes the download land at the fixed path the receiver loads
        // from.
        if(file.exists()) file.delete()
        val request = DownloadManager.Request(Uri.parse(link))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
        request.setDestinationUri(Uri.fromFile(file))

        // Queuing only starts the transfer; the PDF appears once the completion broadcast reaches
        // onComplete.
        val dm = activity?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(request)
    }

    /**
     * Reads the PDF's link in the background and hands it to [done] on the main thread: null when
     * the page can't be fetched or holds no such link.
     */
    class GetLink(private val done: (String?) -> Unit) : AsyncTask<Void, Void, String>() {
        /**
         * Runs on a background thread, so the page fetch does not block the UI.
         */
        override fun doInBackground(vararg params: Void): String? {

            val link: String?

            try {
                // Jsoup fetches and parses the whole page. Any IOException, such as a lost
                // connection, a timeout or an HTTP error status, ends the task with null.
                val doc: Document = Jsoup.connect("https://www.gymnasium-weilheim.de/index.php?id=57&no_cache=1").get()
                // Takes the first anchor that is a direct child of a div with class
                // tx-jn-phpcontentelement. "abs:href" turns a relative href into a full address
                // based on the page's URL. If no such anchor exists, first() returns null, and the
                // safe call passes that null on.
                link = doc.select("div.tx-jn-phpcontentelement > a").first()?.attr("abs:href")
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

            return link
        }

        /**
         * onPostExecute runs on the main thread, so the callback can touch views and start the
         * download.
         */
        override fun onPostExecute(result: String?) = done(result)
    }

    /**
     * True only for an active network that reports itself connected; no active network gives
     * false.
     */
    private fun networkAvailable(): Boolean{
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }
}
