/*
 * Checks navigation in a logged-in MainActivity. Each drawer item puts its fragment into
 * fragment_container, the web item starts a view intent, and the toolbar toggle opens the drawer.
 * Back first closes the drawer, then pops the back stack, then finishes the activity. Refusing
 * storage on any of the four PDF pages must return to PlanFragment with a toast. drawerOpen()
 * steps the looper clock and computeScroll together, so the drawer's slide can end before its
 * state is read.
 */
package com.dradelin.phillip.gymnasium_weilheim

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private lateinit var activity: MainActivity
    private lateinit var drawer: DrawerLayout

    @Before
    fun start() {
        // An empty site means no page fetch finds a file.
        serve()
        activity = loggedIn()
        drawer = activity.findViewById(R.id.drawer)
    }

    /** Runs the drawer's slide to its end: Robolectric draws nothing, so nothing else scrolls it. */
    private fun drawerOpen(): Boolean {
        // 50 steps of 20 ms give the slide one second of clock time to finish.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            drawer.computeScroll()
        }
        return drawer.isDrawerOpen(GravityCompat.START)
    }

    @Test
    fun eachDrawerItemOpensItsScreenAndClosesTheDrawer() {
        // Storage is granted first, so the PDF pages stay on screen without a permission answer.
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        for ((item, expected) in listOf(R.id.nav_event to EventFragment::class.java, R.id.nav_info to InfoFragment::class.java,
                R.id.nav_q11 to Q11Fragment::class.java, R.id.nav_q12 to Q12Fragment::class.java,
                R.id.nav_contact to ContactFragment::class.java, R.id.nav_plan to PlanFragment::class.java)) {
            // Opening without animation opens the drawer at once, so the later check shows that
            // the selection closed it.
            drawer.openDrawer(GravityCompat.START, false)
            select(activity, item)
            assertEquals(expected, screen(activity).javaClass)
            assertFalse(drawerOpen())
        }
    }

    @Test
    fun contactShowsTheSchoolsDetails() {
        select(activity, R.id.nav_contact)
        // The contact view's direct children are read in order, and each must be a TextView. Only
        // the name and web strings are expected, so an extra child fails the test.
        val texts = (screen(activity).view as ViewGroup).let { group -> (0 until group.childCount).map { (group.getChildAt(it) as TextView).text.toString() } }
        assertEquals(listOf(activity.getString(R.string.contact_name), activity.getString(R.string.contact_web)), texts)
    }

    @Test
    fun websiteOpensInTheBrowser() {
        select(activity, R.id.nav_web)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.school.example/", intent.dataString)
    }

    @Test
    fun theToggleOpensTheDrawerAndBackClosesItThenPopsThenLeaves() {
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(drawerOpen())
        select(activity, R.id.nav_contact)
        drawer.openDrawer(GravityCompat.START, false)

        // The first back only closes the open drawer and keeps ContactFragment on screen.
        activity.onBackPressed()
        assertFalse(drawerOpen())
        assertTrue(screen(activity) is ContactFragment)
        activity.onBackPressed()
        // idle() runs what the back step left on the main looper before the screen is read.
        idle()
        assertTrue(screen(activity) is PlanFragment)
        assertFalse(activity.isFinishing)
        // With the back stack empty, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRefusedStoragePermissionReturnsToThePlan() {
        // request codes 0 to 3
        for (item in listOf(R.id.nav_info, R.id.nav_event, R.id.nav_q11, R.id.nav_q12)) {
            // Each page asks for storage as it opens. The toast is reset after each pass, so every
            // item's toast is checked on its own.
            select(activity, item)
            answerPermission(activity, false)
            assertTrue(screen(activity) is PlanFragment)
            assertEquals("Berechtigung wird benötigt", ShadowToast.getTextOfLatestToast())
            ShadowToast.reset()
        }
    }
}
