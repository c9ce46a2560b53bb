/*
 * Builds the settings screen and keeps its controls in step with one SharedPreferences file, whose
 * name comes from a string resource. onCreateView inflates the layout, binds every view and then
 * hands each group of controls to its own setup method. Each setup method first shows the stored
 * value and only then attaches a listener that writes changes back through one shared editor.
 * Choosing a theme saves it and restarts MainActivity so the new theme takes effect.
 */
package com.dradelin.phillip.gymnasium_weilheim

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.fragment.app.Fragment

class SettingsFragment : Fragment() {

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    private lateinit var radioButtonLight: AppCompatRadioButton
    private lateinit var radioButtonDark: AppCompatRadioButton
    private lateinit var switchStayLoggedIn: Switch
    private lateinit var switchDataUsage: Switch
    private lateinit var imageButtonNoNotification: ImageButton
    private lateinit var textViewVersion: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        sharedPreferences = context?.getSharedPreferences(getString(R.string.key), Context.MODE_PRIVATE) as SharedPreferences
        // One editor serves every listener below; each change is committed with apply(), which
        // writes in the background.
        editor = sharedPreferences.edit()

        radioButtonLight = view.findViewById(R.id.radioButtonLight)
        radioButtonDark = view.findViewById(R.id.radioButtonDark)

        switchStayLoggedIn = view.findViewById(R.id.switchLogin)
        switchDataUsage = view.findViewById(R.id.switchDataUsage)
        imageButtonNoNotification = view.findViewById(R.id.imageButtonNoNotifications)
        textViewVersion = view.findViewById(R.id.textViewVersion)

        textViewVersion.text = "Version 5.0.0"

        // Older platforms need the tint set by hand on the AppCompat radio buttons.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
            setTint()

        theme()
        login()
        dataUsage()
        notifications()

        return view
    }

    private fun setTint() { //Needed for radiobuttons on API 21 and below

        val typedValue = TypedValue() //To get the primary color of the app

        context?.theme?.resolveAttribute(R.attr.attrColorPrimary, typedValue, true)
        // The negative attribute means "not checked", so the list covers both states.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf (android.R.attr.state_checked)
        ) //States in which the color should change

        // Both states get the same primary color, so the buttons look alike whether checked or
        // not.
        val colors = intArrayOf(
            typedValue.data, typedValue.data
        ) //Colors to apply to the states
        val colorStateList = ColorStateList(states, colors)
        radioButtonDark.supportButtonTintList = colorStateList //Setting button tint on AppCompatRadiobuttons
        radioButtonLight.supportButtonTintList = colorStateList
    }

    /**
     * Stores the theme under "layout": 0 means light and 1 means dark.
     */
    private fun theme() {

        //sets radiobutton checked
        radioButtonLight.isChecked = sharedPreferences.getInt("layout", 0) == 0
        radioButtonDark.isChecked = sharedPreferences.getInt("layout", 0) == 1

        val intent = Intent(context, MainActivity::class.java) //Intent to restart activity
        intent.putExtra("from", "settings")

        //changes theme, saves it and restarts the activity
        radioButtonLight.setOnCheckedChangeListener { _, _ ->
            if (radioButtonLight.isChecked) {
                context?.setTheme(R.style.AppTheme_Light)
                // Unchecking the other button still fires its listener, but that listener does
                // nothing because its button is no longer checked.
                radioButtonDark.isChecked = false
                editor.putInt("layout", 0).apply()
                startActivity(intent)
                // The activity is finished right after the restart is started, so only the
                // restarted instance stays open. The fade replaces the default transition.
                activity?.finish()
                activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }

        radioButtonDark.setOnCheckedChangeListener { _, _ ->
            if (radioButtonDark.isChecked) {
                context?.setTheme(R.style.AppTheme_Dark)
                radioButtonLight.isChecked = false
                editor.putInt("layout", 1).apply()
                startActivity(intent)
                activity?.finish()
                activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
    }

    /**
     * Stores whether the user stays logged in under "stayLoggedIn", which defaults to false.
     */
    private fun login() {

        //sets switch to correct value
        if (sharedPreferences.getBoolean("stayLoggedIn", false)) switchStayLoggedIn.isChecked = true

        //changes value
        switchStayLoggedIn.setOnCheckedChangeListener { _, _ ->
            if (switchStayLoggedIn.isChecked) editor.putBoolean("stayLoggedIn", true).apply()
            else editor.putBoolean("stayLoggedIn", false).apply()
        }
    }

    /**
     * Stores "useData", which defaults to true, so the switch starts on when nothing is saved.
     */
    private fun dataUsage() {

        //sets switch to correct value
        if (sharedPreferences.getBoolean("useData", true)) switchDataUsage.isChecked = true

        //changes value
        switchDataUsage.setOnCheckedChangeListener { _, _ ->
            if (switchDataUsage.isChecked) editor.putBoolean("useData", true).apply()
            else editor.putBoolean("useData", false).apply()
        }
    }

    /**
     * The info button shows a fixed message; the OK button has no action of its own and only
     * closes the dialog.
     */
    private fun notifications() {

        //Informs the user that for the moment notifications can't be sent
        imageButtonNoNotification.setOnClickListener {

            // The theme wrapper gives the dialog the app's AlertDialog style.
            val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialog))

            builder.setMessage("Leider können wegen Änderungen an der Android Software im Moment keine Benachrichtigungen gesendet werden")
                .setPositiveButton("OK") { _, _ ->

                }

            builder.create().show()
        }
    }
}
