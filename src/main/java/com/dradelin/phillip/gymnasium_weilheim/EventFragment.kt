/*
 * Keeps one PDF in the public Downloads folder and shows it in a PDFView. It fetches the PDF with
 * the system DownloadManager when the file is missing, or when the refresh button is tapped.
 * onCreateView sets up the views, the file, the preferences and a download-complete receiver. It
 * then does one of three things: asks for storage permission, loads the file already on disk, or
 * starts a download. A download only queues a request; the view is refreshed later by the
 * receiver, once the system broadcasts that a download has finished. Both paths follow the
 * "useData" preference, which blocks downloads over mobile data when it is false.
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

/**
 * Shows a PDF of the school's site. Q11Fragment and Q12Fragment take the same steps with their own
 * layout, views, file, URL and permission request code.
 */
open class EventFragment(
        private val layout: Int = R.layout.fragment_event,
        private val pdfViewId: Int = R.id.PDFViewEvent,
        private val refreshButtonId: Int = R.id.imageButtonRefreshEvent,
        private val fileName: String = "termine.pdf",
        private val url: String = "https://www.gymnasium-weilheim.de/fileadmin/docs/Termine.pdf",
        private val requestCode: Int = 1
) : Fragment(), View.OnClickListener {

    /**
     * Set in onCreateView. The same path is both the download destination and the source the
     * viewer loads, so the receiver finds the new copy exactly where it looks.
     */
    private lateinit var file: File
    private lateinit var pdfView: PDFView
    /**
     * Read only for the "useData" flag. Its default is true when nothing was stored, so mobile
     * data is allowed unless the user turned it off.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    private lateinit var imageButtonRefreshEvent: ImageButton

    /**
     * Reacts to each download-complete broadcast while the view exists (registered in onCreateView,
     * unregistered in onDestroyView), without checking which download finished.
     */
    private val onComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The check skips the load when no file is present, as after a download that wrote
            // nothing.
            if(file.exists()) {
                pdfView.fromUri(Uri.fromFile(file)).load()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(layout, container, false)

        pdfView = view.findViewById(pdfViewId)
        file = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName
        )
        // The file name comes from the R.string.key resource; InfoFragment opens the same file, so
        // both pages see one "useData" setting.
        sharedPreferences = context?.getSharedPreferences(getString(R.string.key), Context.MODE_PRIVATE) as SharedPreferences
        editor = sharedPreferences.edit()
        // Register the function to call when a event has been downloaded
        activity?.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

        imageButtonRefreshEvent = view.findViewById(refreshButtonId)
        imageButtonRefreshEvent.setOnClickListener(this)
        // Without the permission, this pass neither loads nor downloads. The request code (1 here)
        // keeps this request apart from InfoFragment's code 0 and the Q11 and Q12 pages' 2 and 3.
        if ((ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
        } else {
            // A copy already on disk is shown as it is. It gets replaced only when the refresh
            // button starts a new download.
            if (file.exists()) {
                pdfView.fromUri(Uri.fromFile(file)).load()
            } else if(networkAvailable()){
                val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = cm.activeNetworkInfo
                // Only a mobile connection combined with "useData" stored as false blocks the
                // download. For example, Wi‑Fi with false still downloads, and mobile with the
                // default true still downloads.
                if(activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_MOBILE && !sharedPreferences.getBoolean("useData", true)){
                    Toast.makeText(context, resources.getString(R.string.error_noDataUsage), Toast.LENGTH_LONG).show()
                } else {
                    download()
                }
            }
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Matches the register call in onCreateView, so each created view registers the receiver
        // once and removes it here.
        activity?.unregisterReceiver(onComplete)
    }

    /**
     * Unlike the first pass, a tap checks neither the permission nor the existing file, so it
     * always replaces the PDF when a network is available. With no connection, nothing happens and
     * no message is shown.
     */
    override fun onClick(v: View?) {
        if(networkAvailable()){
            val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            if(activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_MOBILE && !sharedPreferences.getBoolean("useData", true)){
                Toast.makeText(context, resources.getString(R.string.error_noDataUsage), Toast.LENGTH_LONG).show()
            } else {
                download()
            }
        }
    }

    private fun download() {
        // The old copy is removed first, so the new download goes to the path that the receiver
        // and later loads read. The viewer keeps showing the previous document until the receiver
        // reloads it.
        if(file.exists()) file.delete()
        val request = DownloadManager.Request(Uri.parse(url))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
        request.setDestinationUri(Uri.fromFile(file))

        val dm = activity?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns at once. The finished file reaches the screen only through the
        // ACTION_DOWNLOAD_COMPLETE broadcast handled by onComplete.
        dm.enqueue(request)
    }

    /**
     * True only when there is an active network that reports itself connected. No active network
     * gives false.
     */
    private fun networkAvailable(): Boolean{
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

}
