/*
 * Opens SettingsFragment through the toolbar's settings item and checks what it stores. The dark
 * radio button writes layout 1 and restarts MainActivity with from=settings. That restart reopens
 * the settings directly, in the dark theme. The two switches write stayLoggedIn and useData, and
 * opening the settings again shows the stored states.
 */
package com.dradelin.phillip.gymnasium_weilheim

import android.util.TypedValue
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun site() = serve("nlvertretung/index.html" to "<p>plan</p>")

    /** Chooses the options menu's settings item, as a tap on the toolbar does. */
    private fun openSettings(activity: MainActivity): SettingsFragment {
        // idle() runs pending main-looper work before the toolbar's menu is read.
        idle()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // The settings icon must carry a color filter.
        assertNotNull(menu.findItem(R.id.settings).icon!!.colorFilter)
        menu.performIdentifierAction(R.id.settings, 0)
        idle()
        return screen(activity) as SettingsFragment
    }

    @Test
    fun theDarkThemeIsStoredAndTheSettingsReopenInIt() {
        val activity = loggedIn()
        val view = openSettings(activity).view!!
        assertEquals("Version 5.0.0", view.findViewById<TextView>(R.id.textViewVersion).text)
        view.findViewById<ImageButton>(R.id.imageButtonNoNotifications).performClick()
        // The no-notifications button must open a dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        view.findViewById<AppCompatRadioButton>(R.id.radioButtonDark).performClick()
        assertEquals(1, prefs().getInt("layout", 0))
        // Choosing the dark theme finishes this activity, and the intent it starts carries
        // from=settings.
        assertTrue(activity.isFinishing)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("settings", intent.getStringExtra("from"))

        // Starting from that intent must open SettingsFragment directly, with the dark button
        // checked. The theme's background attribute must resolve to backgroundDark.
        val again = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val settings = screen(again) as SettingsFragment
        assertTrue(settings.view!!.findViewById<AppCompatRadioButton>(R.id.radioButtonDark).isChecked)
        val background = TypedValue()
        again.theme.resolveAttribute(R.attr.attrColorBackgroundMaterial, background, true)
        assertEquals(again.getColor(R.color.backgroundDark), background.data)
    }

    @Test
    fun theSwitchesStoreStayLoggedInAndUseData() {
        val activity = loggedIn()
        var view = openSettings(activity).view!!
        // Each click flips one switch. The asserts use the opposite defaults, so only a value that
        // was written passes.
        view.findViewById<Switch>(R.id.switchLogin).performClick()
        view.findViewById<Switch>(R.id.switchDataUsage).performClick()
        assertTrue(prefs().getBoolean("stayLoggedIn", false))
        assertFalse(prefs().getBoolean("useData", true))

        // Opening the settings again must show both stored values on the switches.
        view = openSettings(activity).view!!
        assertTrue(view.findViewById<Switch>(R.id.switchLogin).isChecked)
        assertFalse(view.findViewById<Switch>(R.id.switchDataUsage).isChecked)
    }
}
