package com.dradelin.phillip.gymnasium_weilheim

import android.Manifest
import android.app.Activity
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Downloads
import stubs.Site
import java.io.File

/**
 * The start (see README): runs the app in Robolectric from its launcher activity, with the stand-ins
 * of stubs/ serving stubs/site, and prints the activity that shows and the texts on its screen.
 * -Dlogin=name:password logs in on the login screen; -Dpage=nav_event (a drawer item) then opens
 * that page, allows storage and completes its downloads.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private lateinit var activity: Activity

    private fun follow() {
        while (true) {
            val next = shadowOf(activity).nextStartedActivity ?: return
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is WebView -> listOf(shadowOf(view).lastLoadDataWithBaseURL?.data ?: "")
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf((if (view.text.isEmpty()) view.hint ?: "" else view.text).toString())
        else -> emptyList()
    }

    @Test
    fun start() {
        File("stubs/site").copyRecursively(Site.folder, true)
        Site.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        follow()
        System.getProperty("login")?.split(":", limit = 2)?.let { (name, password) ->
            activity.findViewById<EditText>(R.id.editTextName).setText(name)
            activity.findViewById<EditText>(R.id.editTextPassword).setText(password)
            activity.findViewById<Button>(R.id.buttonLogIn).performClick()
            follow()
        }
        System.getProperty("page")?.let { page ->
            shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            activity.findViewById<NavigationView>(R.id.nav).menu.performIdentifierAction(activity.resources.getIdentifier(page, "id", activity.packageName), 0)
            settle()
            Downloads.complete(RuntimeEnvironment.getApplication())
            follow()
        }
        settle() // the app's downloads of pages run in the background
        println("Activity: " + activity.javaClass.simpleName)
        texts(activity.window.decorView).filter { it.isNotBlank() }.forEach { println("  " + it) }
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()?.forEach {
            println("  Download: ${it.name} (${it.length()} bytes)")
        }
    }
}
