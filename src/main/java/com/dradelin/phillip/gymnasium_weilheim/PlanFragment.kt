/*
 * Shows a web page downloaded from a fixed address in a WebView, styled by a bundled light or dark
 * stylesheet, and keeps the last good download in shared preferences as an offline copy.
 * onCreateView sets up the views and calls loadWebView, and each swipe-to-refresh calls it again.
 * loadWebView either shows the stored copy at once or starts an Html task. That task's callback
 * shows the fresh page, or the stored one if the download failed, saves fresh pages, and flips two
 * text views in the host activity to mark whether the content is current. All lateinit fields are
 * set in onCreateView before loadWebView first runs, and it relies on them.
 */
package com.dradelin.phillip.gymnasium_weilheim

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL

@Suppress("UNUSED_ANONYMOUS_PARAMETER", "UNUSED_VARIABLE", "DuplicatedCode")
class PlanFragment : Fragment() {
    private lateinit var webView: WebView
    /**
     * Holds the "layout" and "useData" settings and the cached page under "htmlString"; the file
     * name comes from the string resource key.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * One editor is kept for the fragment's life, and every cache write goes through it with
     * apply.
     */
    private lateinit var editor: SharedPreferences.Editor
    private lateinit var textViewNotCurrent: TextView
    private lateinit var textViewTitle: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_plan, container, false)

        // The non-null casts here and below throw if the fragment has no context or activity, or
        // if the activity layout lacks either text view.
        sharedPreferences = context?.getSharedPreferences(getString(R.string.key), Context.MODE_PRIVATE) as SharedPreferences
        editor = sharedPreferences.edit()
        // These text views belong to the host activity's layout, not to this fragment's view, so
        // the fragment changes the activity's header.
        textViewNotCurrent = activity?.findViewById<TextView>(R.id.textView_notCurrent) as TextView
        textViewTitle = activity?.findViewById<TextView>(R.id.textView_title) as TextView

        val background = TypedValue()
        webView = view.findViewById(R.id.webView)
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        // The scale is a percentage, so pages open at twice their normal size.
        webView.setInitialScale(200)
        // With resolveRefs true, the theme attribute resolves to the colour value in
        // background.data, so the WebView matches the theme before content loads.
        context?.theme?.resolveAttribute(R.attr.attrColorBackgroundMaterial, background, true)
        webView.setBackgroundColor(background.data)
        loadWebView()

        // The layout may lack the refresh container; in that case the page loads once and cannot
        // be refreshed.
        val swipeRefreshLayout: SwipeRefreshLayout? = view.findViewById(R.id.swiperefreshPlan)

        swipeRefreshLayout?.let {
            swipeRefreshLayout.setOnRefreshListener {
                loadWebView()
                // loadWebView returns at once; the new content is shown when its download completes.
                swipeRefreshLayout.isRefreshing = false
            }
        }

        return view
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private fun networkAvailable(): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    private fun loadWebView() {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Read once here and used for the connection-type check; networkAvailable makes its own
        // separate query.
        val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo

        //Check if it is light- or darkmode and load the corresponding css file
        if (sharedPreferences.getInt("layout", 0) == 0) {//Light
            // Any "layout" value other than 0 takes the dark branch below; an unset value reads as
            // 0, so light is the default.
            if (networkAvailable()) {//Device connected to internet
                if (networkInfo != null) {
                    if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {//Mobile is used
                        // The default is true, so mobile data is used until the setting is stored
                        // as false.
                        if (sharedPreferences.getBoolean("useData", true)) {//Mobiledata can be used
                            // The page downloads in the background and is shown and stored when it
                            // arrives; a failed download (null) shows the stored copy instead.
                            Html { html ->
                                webView.loadDataWithBaseURL("file:///android_asset/", "<link rel=\"stylesheet\" type=\"text/css\" href=\"style_light.css\" />" + (html ?: sharedPreferences.getString("htmlString", "")), "text/html", "UTF-8", null)
                                // Only successful downloads are saved, so a failure never replaces
                                // the last good copy. An empty page is a non-null string, though,
                                // and is saved.
                                if (html != null) editor.putString("htmlString", html).apply()
                                // Stored content shows the not-current notice and hides the title;
                                // fresh content does the reverse.
                                textViewNotCurrent.visibility = if (html == null) View.VISIBLE else View.GONE
                                textViewTitle.visibility = if (html == null) View.GONE else View.VISIBLE
                            }.execute()
                        } else {//Mobiledata should not be used
                            // Shows the last stored download; if none was ever stored, the page
                            // body is empty.
                            webView.loadDataWithBaseURL("file:///android_asset/", "<link rel=\"stylesheet\" type=\"text/css\" href=\"style_light.css\" />" + sharedPreferences.getString("htmlString", ""), "text/html", "UTF-8", null)
                            textViewNotCurrent.visibility = View.VISIBLE
                            textViewTitle.visibility = View.GONE
                        }
                    } else {//Wifi is used
                        // Every connection type other than mobile, Wi-Fi included, downloads
                        // without checking "useData".
                        Html { html ->
                            webView.loadDataWithBaseURL("file:///android_asset/", "<link rel=\"stylesheet\" type=\"text/css\" href=\"style_light.css\" />" + (html ?: sharedPreferences.getString("htmlString", "")), "text/html", "UTF-8", null)
                            if (html != null) editor.putString("htmlString", html).apply()
                            textViewNotCurrent.visibility = if (html == null) View.VISIBLE else View.GONE
                            textViewTitle.visibility = if (html == null) View.GONE else View.VISIBLE
                        }.execute()
                    }
                } else {//No connection active
                    // This case arises when networkAvailable saw a connected network but the
                    // earlier query here returned none; a download is still tried.
                    Html { html ->
                        webView.loadDataWithBaseURL("file:///android_asset/", "<link rel=\"stylesheet\" type=\"text/css\" href=\"style_light.css\" />" + (html ?: sharedPreferences.getString("htmlString", "")), "text/html", "UTF-8", null)
                        if (html != null) editor.putString("htmlString", html).apply()
                        textViewNotCurrent.visibility = if (html == null) View.VISIBLE else View.GONE
                        textViewTitle.visibility = if (html == null) View.GONE else View.VISIBLE
                    }.execute()
                }
            } else {//No connection
                // Offline, the cache is shown at once and no task starts; with nothing cached,
                // only the stylesheet link loads.
                webView.loadDataWithBaseURL("file:///android_asset/", "<link rel=\"stylesheet\" type=\"text/css\" href=\"style_light.css\" />" + sharedPreferences.getString("htmlString", ""), "text/html", "UTF-8", null)
                textViewNotCurrent.visibility = View.VISIBLE
                textViewTitle.visibility = View.GONE
            }
        } else {
            // This mirrors the light branch step for step and differs only in linking
            // style_dark.css.
            if (networkAvailable()) {//Device connected to internet
                if (networkInfo != null) {
                    if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                        if (sharedPreferences.getBoolean("useData", true)) {
                            // A new task is built on each call; the callback runs on the main
                            // thread, so it may touch the views directly.
                            Html { html ->
                                webView.loadDataWithBaseURL("file:///android_asset/", "<link rel=\"stylesheet\" type=\"text/css\" href=\"style_dark.css\" />" + (html ?: sharedPreferences.getString("htmlString", "")), "text/html", "UTF-8", null)
                                if (html != null) editor.putString("htmlString", html).apply()
                                textViewNotCurrent.visibility = if (html == null) View.VISIBLE else View.GONE
                                textViewTitle.visibility = if (html == null) View.GONE else View.VISIBLE
                            }.execute()
                        } else {
                            // Mobile data is declined, so the stored copy is shown and marked not
                            // current.
                            webView.loadDataWithBaseURL("file:///android_asset/", "<link rel=\"stylesheet\" type=\"text/css\" href=\"style_dark.css\" />" + sharedPreferences.getString("htmlString", ""), "text/html", "UTF-8", null)
                            textViewNotCurrent.visibility = View.VISIBLE
                            textViewTitle.visibility = View.GONE
                        }
                    } else {
                        Html { html ->
                            webView.loadDataWithBaseURL("file:///android_asset/", "<link rel=\"stylesheet\" type=\"text/css\" href=\"style_dark.css\" />" + (html ?: sharedPreferences.getString("htmlString", "")), "text/html", "UTF-8", null)
                            if (html != null) editor.putString("htmlString", html).apply()
                            textViewNotCurrent.visibility = if (html == null) View.VISIBLE else View.GONE
                            textViewTitle.visibility = if (html == null) View.GONE else View.VISIBLE
                        }.execute()
                    }
                } else {
                    Html { html ->
                        webView.loadDataWithBaseURL("file:///android_asset/", "<link rel=\"stylesheet\" type=\"text/css\" href=\"style_dark.css\" />" + (html ?: sharedPreferences.getString("htmlString", "")), "text/html", "UTF-8", null)
                        if (html != null) editor.putString("htmlString", html).apply()
                        textViewNotCurrent.visibility = if (html == null) View.VISIBLE else View.GONE
                        textViewTitle.visibility = if (html == null) View.GONE else View.VISIBLE
                    }.execute()
                }
            } else {
                // This is the dark-theme offline case: the cache is shown without a download
                // attempt.
                webView.loadDataWithBaseURL("file:///android_asset/", "<link rel=\"stylesheet\" type=\"text/css\" href=\"style_dark.css\" />" + sharedPreferences.getString("htmlString", ""), "text/html", "UTF-8", null)
                textViewNotCurrent.visibility = View.VISIBLE
                textViewTitle.visibility = View.GONE
            }
        }
    }

    /**
     * Downloads the plan page in the background and hands it to [done] on the main thread: null when
     * the download fails.
     */
    class Html(private val done: (String?) -> Unit) : AsyncTask<Void, Void, String?>() {
        override fun doInBackground(vararg params: Void?): String? {
            // The address is fixed, so every download fetches the same page.
            val htmlUrl: String = "https://www.gymnasium-weilheim.de/nlvertretung/"
            val stringBuilder = StringBuilder()
            try {
                // Failures while opening the connection or getting the stream skip the inner
                // block, land in the outer catch, and reach the null return at the end.
                val urlConnection = URL(htmlUrl).openConnection()
                val inputStream = urlConnection.getInputStream()
                val bufferedReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                var line: String? = null
                try {
                    // readLine gives null at the end of the stream, which ends the loop;
                    // lines are appended without separators.
                    while (bufferedReader.readLine().also { line = it } != null) {
                        stringBuilder.append(line)
                    }
                } catch (e: IOException) {
                    // Only the stack trace is logged; the caller learns of the failure solely
                    // through the null result.
                    e.printStackTrace()
                    // A page cut off by a read error counts as a failed download.
                    return null
                } finally {
                    try {
                        // Closing the raw stream in finally releases the connection on both
                        // success and read failure. An error while closing is logged and does not
                        // change the result.
                        inputStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                // This is reached only after a complete read, so a page with no lines yields an
                // empty string rather than null.
                return stringBuilder.toString()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * AsyncTask calls this after doInBackground and passes the result, or null, straight to
         * the callback.
         */
        override fun onPostExecute(result: String?) = done(result)
    }
}
