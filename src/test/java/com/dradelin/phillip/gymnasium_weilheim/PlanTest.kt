package com.dradelin.phillip.gymnasium_weilheim

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlanTest {

    @Test
    fun onlineThePlanIsShownAndStored() {
        serve("nlvertretung/index.html" to "<table><tr><td>5a</td></tr></table>")
        val activity = loggedIn()

        val shown = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL
        assertEquals("<link rel=\"stylesheet\" type=\"text/css\" href=\"style_light.css\" /><table><tr><td>5a</td></tr></table>", shown.data)
        assertEquals("<table><tr><td>5a</td></tr></table>", prefs().getString("htmlString", null))
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.textView_title).visibility)
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.textView_notCurrent).visibility)
    }
}
