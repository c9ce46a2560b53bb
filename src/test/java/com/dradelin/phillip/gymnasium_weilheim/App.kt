package com.dradelin.phillip.gymnasium_weilheim

import android.content.SharedPreferences
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.Site
import java.io.File

// What the tests share: the app's preferences, the site stand-in's files and the app as a logged-in user starts it.

fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().run { getSharedPreferences(getString(R.string.key), 0) }

fun serve(vararg files: Pair<String, String>) {
    Site.start()
    Site.folder.listFiles()?.forEach { it.deleteRecursively() }
    for ((path, text) in files) File(Site.folder, path).apply { parentFile.mkdirs() }.writeText(text)
}

fun loggedIn(): MainActivity {
    prefs().edit().putBoolean("loggedIn", true).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** True once a PDFView has loaded a file: its decode ends in its own error path, as pdfium can't load on the JVM. */
fun pdfLoaded(): Boolean {
    repeat(300) {
        idle()
        if (ShadowLog.getLogsForTag("PDFView").any { it.msg == "load pdf error" }) return true
        Thread.sleep(10)
    }
    return false
}
