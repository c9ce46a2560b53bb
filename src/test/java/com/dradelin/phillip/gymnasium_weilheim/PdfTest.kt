package com.dradelin.phillip.gymnasium_weilheim

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.Downloads
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfTest {
    private val app = RuntimeEnvironment.getApplication()
    private val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    /** Opens a PDF page from the drawer, is asked for the storage permission with [code] and grants it. */
    private fun open(activity: MainActivity, item: Int, code: Int): Fragment {
        select(activity, item)
        assertEquals(code, shadowOf(activity).lastRequestedPermission.requestCode)
        answerPermission(activity, true)
        return screen(activity)
    }

    private fun downloaded(name: String) = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)

    /** The page downloads [url] into Downloads/[name] and loads the completed download. */
    private fun assertDownloadedAndLoaded(url: String, name: String, content: String) {
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        assertEquals(url, request.uri.toString())
        assertEquals(downloaded(name).path, request.destination.path)
        Downloads.complete(app)
        assertEquals(content, downloaded(name).readText())
        assertTrue(pdfLoaded())
    }

    @Test
    fun eventsAreDownloadedLoadedStoredAndRefreshed() {
        serve("fileadmin/docs/Termine.pdf" to "%PDF termine")
        val activity = loggedIn()
        val fragment = open(activity, R.id.nav_event, 1)
        assertTrue(fragment is EventFragment)
        assertDownloadedAndLoaded("https://www.gymnasium-weilheim.de/fileadmin/docs/Termine.pdf", "termine.pdf", "%PDF termine")

        // stored: shown again without a download
        ShadowLog.clear()
        select(activity, R.id.nav_event)
        assertEquals(1, downloads.requestCount)
        assertTrue(pdfLoaded())

        activity.findViewById<ImageButton>(R.id.imageButtonRefreshEvent).performClick()
        assertEquals(2, downloads.requestCount)
    }

    @Test
    fun onMobileDataWithUseDataOffNothingIsDownloaded() {
        prefs().edit().putBoolean("useData", false).commit()
        val activity = loggedIn()
        open(activity, R.id.nav_event, 1)
        assertEquals(app.getString(R.string.error_noDataUsage), ShadowToast.getTextOfLatestToast())
        activity.findViewById<ImageButton>(R.id.imageButtonRefreshEvent).performClick()
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun infoLinkIsReadFromTheInfoPageDownloadedAndLoaded() {
        serve("index.php" to "<div class=\"tx-jn-phpcontentelement\"><a href=\"fileadmin/docs/Info_2026.pdf\">Informationen</a></div>",
            "fileadmin/docs/Info_2026.pdf" to "%PDF info")
        assertTrue(open(loggedIn(), R.id.nav_info, 0) is InfoFragment)
        assertDownloadedAndLoaded("https://www.gymnasium-weilheim.de/fileadmin/docs/Info_2026.pdf", "informationen.pdf", "%PDF info")
    }

    @Test
    fun withoutTheInfoPageNothingIsDownloaded() {
        serve()
        open(loggedIn(), R.id.nav_info, 0)
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun q11AndQ12AreDownloadedAndLoaded() {
        for ((page, item, code) in listOf(Triple("Q11", R.id.nav_q11, 2), Triple("Q12", R.id.nav_q12, 3))) {
            ShadowLog.clear()
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            serve("fileadmin/docs/$page.pdf" to "%PDF $page")
            val fragment = open(loggedIn(), item, code)
            assertEquals(if (code == 2) Q11Fragment::class.java else Q12Fragment::class.java, fragment.javaClass)
            assertDownloadedAndLoaded("https://www.gymnasium-weilheim.de/fileadmin/docs/$page.pdf", "${page.lowercase()}.pdf", "%PDF $page")
        }
    }

    @Test
    fun aFailedDownloadLoadsNothing() {
        serve()
        open(loggedIn(), R.id.nav_event, 1)
        Downloads.complete(app)
        assertFalse(downloaded("termine.pdf").exists())
        assertFalse(pdfLoaded())
    }
}
