/*
 * Shows the login screen, themed from the stored "layout" value. It checks the entered name
 * against four accepted spellings and the password against a fixed string. On a match it saves the
 * "stayLoggedIn" checkbox and sets "loggedIn" to true, then opens MainActivity. Any other input
 * only reveals the wrong-data text.
 */
package com.dradelin.phillip.gymnasium_weilheim

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Same preference file that MainActivity opens, so the theme and login keys written here
        // are the ones it reads.
        sharedPreferences = getSharedPreferences(getString(R.string.key), Context.MODE_PRIVATE)
        // A "layout" value of 0, or no value at all, selects the light theme; any other number
        // selects dark. setTheme must run before setContentView so the inflated views use it.
        when (sharedPreferences.getInt("layout", 0)) {
            0 -> {
                setTheme(R.style.AppTheme_Light)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Dark status bar icons for the light theme exist only from API 23 (M) on.
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
            }
            else -> {
                setTheme(R.style.AppTheme_Dark)
            }
        }
        setContentView(R.layout.activity_login)

        editor = sharedPreferences.edit()

        val buttonLogIn: Button = findViewById(R.id.buttonLogIn)
        buttonLogIn.setOnClickListener(this)

    }


    override fun onClick(v: View) {

        val name = findViewById<EditText>(R.id.editTextName).text.toString()

        // Matching is exact apart from the listed first-letter variants, so "KLASSEN5BIS7" falls
        // to the else branch.
        when (name) {
            "klassen5bis7", "Klassen5bis7",
            "klassen5bis12", "Klassen5bis12" -> {

                val password = findViewById<EditText>(R.id.editTextPassword).text.toString()

                if (password == "PASSWORD") {

                    editor.putBoolean("stayLoggedIn", findViewById<CheckBox>(R.id.checkBox).isChecked).apply()

                    editor.putBoolean("loggedIn", true).apply()

                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    // Finishing removes the login screen, so Back from MainActivity does not
                    // return here.
                    finish()

                } else {

                    findViewById<TextView>(R.id.textViewWrongData).visibility = View.VISIBLE

                }
            }
            else -> {

                findViewById<TextView>(R.id.textViewWrongData).visibility = View.VISIBLE

            }
        }
    }
}
