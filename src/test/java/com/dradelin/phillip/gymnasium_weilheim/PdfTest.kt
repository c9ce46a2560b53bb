/*
 * Runs the PDF pages against the served site and the download requests that DownloadManager
 * records. A page asks for storage and then enqueues its PDF into the public Downloads folder.
 * Downloads.complete then fetches each request and broadcasts its completion, and only after that
 * does the page load the file. The shared helpers check the request's URL and destination, one
 * more request per refresh, no new request when a stored copy is shown, and no completion receiver
 * left after leaving the page. The info page first reads its link from index.php, and further
 * tests cover useData, a missing link and a failed download.
 */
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
import stubs.Site
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class PdfTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the shadow of the DownloadManager the pages enqueue into. Its requests are numbered
     * from 0, in the order they were made.
     */
    private val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    /** Opens a PDF page from the drawer, is asked for the storage permission with [code] and grants it. */
    private fun open(activity: MainActivity, item: Int, code: Int): Fragment {
        select(activity, item)
        // The request code tells the pages apart: 0 info, 1 events, 2 Q11, 3 Q12.
        assertEquals(code, shadowOf(activity).lastRequestedPermission.requestCode)
        answerPermission(activity, true)
        return screen(activity)
    }

    private fun downloaded(name: String) = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)

    /** The page downloads [url] into Downloads/[name] and loads the completed download. */
    private fun assertDownloadedAndLoaded(url: String, name: String, content: String) {
        // settle() lets background work, such as the info link lookup, finish before a request is
        // read. requestCount - 1 is the newest request, so after a refresh it is request 1.
        settle()
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        assertEquals(url, request.uri.toString())
        assertEquals(downloaded(name).path, request.destination.path)
        // Completion writes the served bytes to the destination and broadcasts. The page must wait
        // for that before it loads the file.
        Downloads.complete(app)
        assertEquals(content, downloaded(name).readText())
        assertTrue(pdfLoaded())
    }

    /** After a first download: [refresh] downloads and loads it again; the stored copy is shown without a download; a page left no longer waits for downloads. */
    private fun assertRefreshedStoredAndLeft(activity: MainActivity, item: Int, refresh: Int, url: String, name: String, content: String) {
        // Clearing the log makes the next pdfLoaded() see only this load's message and not the
        // first one's.
        ShadowLog.clear()
        activity.findViewById<ImageButton>(refresh).performClick()
        assertDownloadedAndLoaded(url, name, content)
        // The first download plus the refresh make 2 requests.
        assertEquals(2, downloads.requestCount)

        ShadowLog.clear()
        // Reopening the page with the file already in Downloads must load it and leave the count
        // at 2.
        select(activity, item)
        assertTrue(pdfLoaded())
        assertEquals(2, downloads.requestCount)
        select(activity, R.id.nav_plan)
        // Once the plan is shown, no receiver for download completion may remain registered.
        assertFalse(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) })
    }

    @Test
    fun eventsAreDownloadedLoadedStoredAndRefreshed() {
        serve("fileadmin/docs/Termine.pdf" to "%PDF termine")
        val activity = loggedIn()
        val fragment = open(activity, R.id.nav_event, 1)
        assertTrue(fragment is EventFragment)
        val url = "https://www.gymnasium-weilheim.de/fileadmin/docs/Termine.pdf"
        // The file is stored under a lower-case name, termine.pdf, not under the URL's file name.
        assertDownloadedAndLoaded(url, "termine.pdf", "%PDF termine")
        assertRefreshedStoredAndLeft(activity, R.id.nav_event, R.id.imageButtonRefreshEvent, url, "termine.pdf", "%PDF termine")
    }

    @Test
    fun onMobileDataWithUseDataOffNothingIsDownloaded() {
        // With useData false, neither the first download nor the refresh may record a request.
        prefs().edit().putBoolean("useData", false).commit()
        val activity = loggedIn()
        open(activity, R.id.nav_event, 1)
        assertEquals(app.getString(R.string.error_noDataUsage), ShadowToast.getTextOfLatestToast())
        activity.findViewById<ImageButton>(R.id.imageButtonRefreshEvent).performClick()
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun infoLinkIsReadFromTheInfoPageDownloadedLoadedStoredAndRefreshed() {
        // The link's href is relative, and the download URL is expected to be it resolved against
        // the school's host.
        serve("index.php" to "<div class=\"tx-jn-phpcontentelement\"><a href=\"fileadmin/docs/Info_2026.pdf\">Informationen</a></div>",
            "fileadmin/docs/Info_2026.pdf" to "%PDF info")
        // on a slow network the page shows without waiting for the link
        Site.slow = CountDownLatch(1)
        val activity = loggedIn()
        // The latch holds every answer from the site, yet the page is already on screen and
        // nothing is enqueued, so the link lookup does not block opening.
        assertTrue(open(activity, R.id.nav_info, 0) is InfoFragment)
        assertEquals(0, downloads.requestCount)
        // Releasing the latch lets the lookup get its answer, and the helper's settle() waits for
        // the download to be enqueued.
        Site.slow.countDown()
        val url = "https://www.gymnasium-weilheim.de/fileadmin/docs/Info_2026.pdf"
        assertDownloadedAndLoaded(url, "informationen.pdf", "%PDF info")
        assertRefreshedStoredAndLeft(activity, R.id.nav_info, R.id.imageButtonRefreshInfo, url, "informationen.pdf", "%PDF info")
    }

    @Test
    fun withoutTheInfoPageOrItsLinkNothingIsDownloaded() {
        serve()
        val activity = loggedIn()
        open(activity, R.id.nav_info, 0)
        // The first lookup found no index.php at all, and the refresh finds a page without the
        // link. Neither may enqueue a download.
        serve("index.php" to "<p>Keine Informationen</p>")
        activity.findViewById<ImageButton>(R.id.imageButtonRefreshInfo).performClick()
        settle()
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun q11AndQ12AreDownloadedAndLoaded() {
        for ((page, item, code) in listOf(Triple("Q11", R.id.nav_q11, 2), Triple("Q12", R.id.nav_q12, 3))) {
            ShadowLog.clear()
            // The previous pass granted storage, so it is denied again to make this page ask with
            // its own code.
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            serve("fileadmin/docs/$page.pdf" to "%PDF $page")
            // A new logged-in activity for each page keeps the first pass's screen out of the
            // second.
            val fragment = open(loggedIn(), item, code)
            assertEquals(if (code == 2) Q11Fragment::class.java else Q12Fragment::class.java, fragment.javaClass)
            assertDownloadedAndLoaded("https://www.gymnasium-weilheim.de/fileadmin/docs/$page.pdf", "${page.lowercase()}.pdf", "%PDF $page")
        }
    }

    @Test
    fun aFailedDownloadLoadsNothing() {
        serve()
        open(loggedIn(), R.id.nav_event, 1)
        // With nothing served, the fetch fails before the destination is opened, so the file is
        // never created. The request is marked failed but is still broadcast, and the page must
        // load nothing.
        Downloads.complete(app)
        assertFalse(downloaded("termine.pdf").exists())
        assertFalse(pdfLoaded())
    }
}
