/*
 * Drives the login flow in Robolectric. A MainActivity started without a login finishes and starts
 * LoginActivity, and the test fills that screen's name, password and stay checkbox, then clicks
 * log in. The outcome is read from the app's preferences, the intents that were started and the
 * wrong-data text. The first test also checks two things: stopping MainActivity clears loggedIn,
 * and stayLoggedIn still lets a later start through.
 */
package com.dradelin.phillip.gymnasium_weilheim

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun site() = serve()

    private fun logIn(name: String, password: String, stay: Boolean): LoginActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A fresh MainActivity with loggedIn unset must finish. The intent it started is reused,
        // so LoginActivity starts the way the app starts it.
        assertTrue(main.isFinishing)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        login.findViewById<EditText>(R.id.editTextName).setText(name)
        login.findViewById<EditText>(R.id.editTextPassword).setText(password)
        login.findViewById<CheckBox>(R.id.checkBox).isChecked = stay
        login.findViewById<Button>(R.id.buttonLogIn).performClick()
        return login
    }

    @Test
    fun aNewUserLogsInAndIsLoggedOutWhenTheAppStops() {
        val login = logIn("Klassen5bis12", "PASSWORD", true)
        assertTrue(login.isFinishing)
        assertTrue(prefs().getBoolean("loggedIn", false))
        assertTrue(prefs().getBoolean("stayLoggedIn", false))
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertFalse(main.get().isFinishing)
        // Stopping the activity, without finishing it, is enough to clear loggedIn.
        main.pause().stop()
        assertFalse(prefs().getBoolean("loggedIn", true))
        // stayLoggedIn lets the next start pass the login
        assertFalse(Robolectric.buildActivity(MainActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun aWrongPasswordOrNameIsRefused() {
        // Both names are wrong. The first pair also has the password in lower case, and the second
        // keeps the right password, so a wrong name alone must be refused.
        for ((name, password) in listOf("klassen5bis7" to "password", "klassen5bis13" to "PASSWORD")) {
            val login = logIn(name, password, false)
            // A refused login keeps LoginActivity open, shows the wrong-data text and leaves
            // loggedIn unset. The preferences carry over between passes, so the second pass also
            // checks that the first set nothing.
            assertFalse(login.isFinishing)
            assertEquals(View.VISIBLE, login.findViewById<TextView>(R.id.textViewWrongData).visibility)
            assertFalse(prefs().getBoolean("loggedIn", false))
        }
    }
}
