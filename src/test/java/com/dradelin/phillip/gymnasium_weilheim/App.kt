package com.dradelin.phillip.gymnasium_weilheim

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Looper
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.Site
import java.io.File
import java.util.concurrent.CountDownLatch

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

/** Answers the storage permission dialog that [activity] opened, as the system hands the user's answer back. */
fun answerPermission(activity: Activity, grant: Boolean) {
    if (grant) shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val dialog = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
    idle()
}

/** Chooses a drawer item, as a tap on it does. */
fun select(activity: MainActivity, item: Int) {
    activity.findViewById<NavigationView>(R.id.nav).menu.performIdentifierAction(item, 0)
    idle()
}

fun screen(activity: MainActivity): Fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the app's background tasks finish, then what they hand to the main thread run: AsyncTask.execute runs them one after another. */
fun settle() {
    idle()
    val done = CountDownLatch(1)
    AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
    done.await()
    idle()
}

/** True once a PDFView has loaded a file: its decode ends in its own error path, as pdfium can't load on the JVM. */
fun pdfLoaded(): Boolean {
    repeat(300) {
        idle()
        if (ShadowLog.getLogsForTag("PDFView").any { it.msg == "load pdf error" }) return true
        Thread.sleep(10)
    }
    return false
}
