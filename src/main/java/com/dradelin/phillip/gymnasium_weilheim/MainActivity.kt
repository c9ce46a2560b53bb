/*
 * Hosts the app's navigation. It first checks login state and applies the theme, then sets up the
 * toolbar, drawer and a single fragment container. After that it swaps fragments in response to
 * drawer items, the settings menu entry and permission results. "loggedIn" is set by LoginActivity
 * and cleared in onStop, so only "stayLoggedIn" keeps a user past the activity stopping. Most
 * swaps go on the back stack, which onBackPressed pops before leaving the activity.
 */
package com.dradelin.phillip.gymnasium_weilheim

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sharedPreferences = getSharedPreferences(getString(R.string.key), Context.MODE_PRIVATE)

        // The login screen opens only when both flags are false. finish() does not return from
        // onCreate, so the theme, layout and fragments below are still set up before the activity
        // closes.
        if (!sharedPreferences.getBoolean("loggedIn", false) && !sharedPreferences.getBoolean("stayLoggedIn", false)) {

            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
            finish()

        }

        when (sharedPreferences.getInt("layout", 0)) {
            0 -> {
                setTheme(R.style.AppTheme_Light)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
            }
            else -> {
                setTheme(R.style.AppTheme_Dark)
            }
        }
        // The theme is chosen by the same "layout" rule as in LoginActivity and must be set before
        // this inflation.
        setContentView(R.layout.activity_main)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val toggle = ActionBarDrawerToggle(this, findViewById(R.id.drawer), findViewById(R.id.toolbar), 0, 0)
        findViewById<DrawerLayout>(R.id.drawer).addDrawerListener(toggle)
        toggle.syncState()

        findViewById<NavigationView>(R.id.nav).setNavigationItemSelectedListener(this)

        // PlanFragment is the start screen and is not on the back stack, so Back from it leaves
        // the activity.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, PlanFragment()).commit()

        // wenn von den Einstellungen in die MainActivity gewechselt wird
        if (intent.extras?.getString("from") == "settings") {
            // Settings is pushed above the plan, so Back from it returns to PlanFragment.
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, SettingsFragment()).addToBackStack(null).commit()
        }
    }

    // nach Anfrage nach einer bestimmten Berechtigung
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Request codes 0 to 3 pick the fragment to show once permission is granted: Info, Event,
        // Q11 or Q12. Only the first grant result is checked, and an empty result counts as
        // denied. Any other code only reaches super.
        when (requestCode) {

            // zu InfoFragment
            0 -> {

                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    supportFragmentManager.beginTransaction().replace(R.id.fragment_container, InfoFragment()).commit()

                } else {

                    // On denial the plan is shown as a back-stack entry, and a long toast explains
                    // that the permission is needed.
                    supportFragmentManager.beginTransaction().replace(R.id.fragment_container, PlanFragment()).addToBackStack(null).commit()
                    Toast.makeText(this@MainActivity, "Berechtigung wird benötigt", Toast.LENGTH_LONG).show()

                }
            }
            // zu EventFragment
            1 -> {

                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    supportFragmentManager.beginTransaction().replace(R.id.fragment_container, EventFragment()).commit()

                } else {

                    supportFragmentManager.beginTransaction().replace(R.id.fragment_container, PlanFragment()).addToBackStack(null).commit()
                    Toast.makeText(this@MainActivity, "Berechtigung wird benötigt", Toast.LENGTH_LONG).show()

                }
            }
            // zu Q11Fragment
            2 -> {

                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    supportFragmentManager.beginTransaction().replace(R.id.fragment_container, Q11Fragment()).commit()

                } else {

                    supportFragmentManager.beginTransaction().replace(R.id.fragment_container, PlanFragment()).addToBackStack(null).commit()
                    Toast.makeText(this@MainActivity, "Berechtigung wird benötigt", Toast.LENGTH_LONG).show()

                }
            }
            // zu Q12Fragment
            3 -> {

                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    supportFragmentManager.beginTransaction().replace(R.id.fragment_container, Q12Fragment()).commit()

                } else {

                    supportFragmentManager.beginTransaction().replace(R.id.fragment_container, PlanFragment()).addToBackStack(null).commit()
                    Toast.makeText(this@MainActivity, "Berechtigung wird benötigt", Toast.LENGTH_LONG).show()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // Menu wird erstellt
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu, menu)

        val typedValue = TypedValue()
        // Only the first menu item's icon is tinted. Its colour comes from a theme attribute, so
        // it follows the light or dark theme chosen in onCreate.
        val drawable = menu?.getItem(0)?.icon
        theme.resolveAttribute(R.attr.attrColorForegroundMaterial, typedValue, true)
        // With resolveRefs set to true, typedValue.data holds the final colour int that SRC_ATOP
        // paints over the icon.
        drawable?.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_ATOP)

        return true
    }

    // wenn der Benutzer ein Item aus dem Menu auswählt
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.settings -> {
                supportFragmentManager.beginTransaction().replace(R.id.fragment_container, SettingsFragment()).addToBackStack(null).commit()
            }
        }
        // The result from super is returned for every item, including settings.
        return super.onOptionsItemSelected(item)
    }

    // wenn der Benutzer ein Item aus der NavigationView auswählt
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_plan -> {
                supportFragmentManager.beginTransaction().replace(R.id.fragment_container, PlanFragment()).addToBackStack(null).commit()
            }
            R.id.nav_event -> {
                supportFragmentManager.beginTransaction().replace(R.id.fragment_container, EventFragment()).addToBackStack(null).commit()
            }
            R.id.nav_info -> {
                supportFragmentManager.beginTransaction().replace(R.id.fragment_container, InfoFragment()).addToBackStack(null).commit()
            }
            R.id.nav_q11 -> {
                supportFragmentManager.beginTransaction().replace(R.id.fragment_container, Q11Fragment()).addToBackStack(null).commit()
            }
            R.id.nav_q12 -> {
                supportFragmentManager.beginTransaction().replace(R.id.fragment_container, Q12Fragment()).addToBackStack(null).commit()
            }
            R.id.nav_web -> {
                // Opens the school website in an external app through ACTION_VIEW, so the fragment
                // back stack stays as it is.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.school.example/")))
            }
            R.id.nav_contact -> {
                supportFragmentManager.beginTransaction().replace(R.id.fragment_container, ContactFragment()).addToBackStack(null).commit()
            }
        }

        // The drawer closes after any item. Returning true marks the item as selected.
        findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        return true

    }

    // wenn der Benutzer den Backbutton drückt
    override fun onBackPressed() {
        // Order matters: an open drawer takes Back first, then an empty back stack leaves the
        // activity, otherwise one fragment is popped.
        when {

            // Wenn der Drawer geöffnet ist
            findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(GravityCompat.START) -> {

                findViewById<DrawerLayout>(R.id.drawer).closeDrawers()

            }

            // Wenn kein vorheriges Fragment im Backstack
            supportFragmentManager.backStackEntryCount == 0 -> {

                super.onBackPressed()

            }

            // wenn es vorherige Fragments im Backstack gibt
            else -> {

                supportFragmentManager.popBackStack()

            }
        }
    }

    override fun onStop() {
        // Clearing "loggedIn" here means a later onCreate sends the user to login unless
        // "stayLoggedIn" was saved as true. For example, with the checkbox unticked, leaving the
        // app and coming back after the activity is recreated shows the login screen again.
        sharedPreferences.edit().putBoolean("loggedIn", false).apply()

        super.onStop()
    }

}
