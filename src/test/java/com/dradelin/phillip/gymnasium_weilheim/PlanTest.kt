/*
 * Checks the plan that MainActivity shows in its WebView. Online, it fetches
 * nlvertretung/index.html in the background, stores the HTML under htmlString and shows it after a
 * stylesheet link, with the title visible. Without a fresh download, the stored HTML is shown and
 * the not-current text replaces the title. This covers a failing site, mobile data with useData
 * off, and no network. The layout preference chooses between the light and dark stylesheets.
 */
package com.dradelin.phillip.gymnasium_weilheim

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Site
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class PlanTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * This is what the WebView last got through loadDataWithBaseURL, or null before any load.
     */
    private fun shown(activity: MainActivity) = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL?.data

    private fun css(name: String): String {
        // The asset must exist and must not be empty, so the expected link names a real
        // stylesheet.
        assertTrue(app.assets.open(name).readBytes().isNotEmpty())
        return "<link rel=\"stylesheet\" type=\"text/css\" href=\"$name\" />"
    }

    private fun assertCurrent(activity: MainActivity, current: Boolean) {
        assertEquals(if (current) View.VISIBLE else View.GONE, activity.findViewById<TextView>(R.id.textView_title).visibility)
        assertEquals(if (current) View.GONE else View.VISIBLE, activity.findViewById<TextView>(R.id.textView_notCurrent).visibility)
    }

    @Test
    fun onlineThePlanIsDownloadedShownStoredAndRefreshed() {
        serve("nlvertretung/index.html" to "<table><tr><td>5a</td></tr></table>")
        // on a slow network the screen shows without waiting for the download
        Site.slow = CountDownLatch(1)
        val activity = loggedIn()
        // While the latch holds the site nothing has been shown yet, so the screen did not wait
        // for the download.
        assertNull(shown(activity))
        Site.slow.countDown()
        settle()
        assertEquals(css("style_light.css") + "<table><tr><td>5a</td></tr></table>", shown(activity))
        assertEquals("<table><tr><td>5a</td></tr></table>", prefs().getString("htmlString", null))
        assertCurrent(activity, true)

        serve("nlvertretung/index.html" to "<p>neu</p>")
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swiperefreshPlan)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
        assertEquals(css("style_light.css") + "<p>neu</p>", shown(activity))
    }

    @Test
    fun withoutDownloadTheStoredPlanIsShownAsNotCurrent() {
        // the site fails while the device is online: the stored plan stays
        serve()
        // The stored plan is written before the activity starts, so a failed fetch has HTML to
        // fall back to.
        prefs().edit().putString("htmlString", "<p>alt</p>").commit()
        var activity = loggedIn()
        settle()
        assertEquals(css("style_light.css") + "<p>alt</p>", shown(activity))
        // A failed download leaves the stored HTML unchanged.
        assertEquals("<p>alt</p>", prefs().getString("htmlString", null))
        assertCurrent(activity, false)

        // mobile data, which the settings don't allow
        serve("nlvertretung/index.html" to "<p>neu</p>")
        prefs().edit().putBoolean("useData", false).commit()
        activity = loggedIn()
        // The stored plan, not the newly served one, must show right after start without settle().
        assertEquals(css("style_light.css") + "<p>alt</p>", shown(activity))
        assertCurrent(activity, false)

        // offline, in the dark theme
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        // layout 1 chooses style_dark.css.
        prefs().edit().putInt("layout", 1).commit()
        activity = loggedIn()
        assertEquals(css("style_dark.css") + "<p>alt</p>", shown(activity))
        assertCurrent(activity, false)
    }
}
