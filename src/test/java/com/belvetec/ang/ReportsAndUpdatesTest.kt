package com.belvetec.ang

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.belvetec.ang.handler.AppUpdateInstaller
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.PaidVpnReportManager
import com.belvetec.ang.handler.UpdateCheckerManager
import com.belvetec.ang.ui.MainActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReportsAndUpdatesTest {
    @get:Rule
    val standIn = ApiStandIn()
    private val api get() = standIn.api
    /**
     * Tests write this file directly to act as a crash recorded earlier.
     */
    private val crashFile get() = File(app.filesDir, "paidvpn_reports/last_crash.json")

    @Before
    fun setUp() {
        // FileProvider keeps the first cache folder it saw; Robolectric gives each test a new one
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    // A content URI from the app's own FileProvider
    private fun attachment(name: String, bytes: ByteArray): Uri {
        val file = File(app.cacheDir, "updates/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // getUriForFile throws when no path configured for the authority covers the file, so
        // attachments are written under cacheDir/updates.
        return FileProvider.getUriForFile(app, "com.belvetec.ang.cache", file)
    }

    @Test
    fun manualReportCarriesAttachmentsAndTheStoredCrash() {
        crashFile.apply { parentFile!!.mkdirs(); writeText("""{"report_type":"crash"}""") }
        val log = "log line".toByteArray()
        val result = PaidVpnReportManager.sendManualReport(
            app, "Не подключается", listOf(attachment("app.log", log), attachment("screen.png", ByteArray(2048) { 7 }))
        )

        assertEquals(PaidVpnReportManager.ReportSendResult(true, "report-1"), result)
        val report = api.reports.single()
        assertEquals("manual", report["report_type"].asString)
        assertEquals("Не подключается", report["message"].asString)
        // The stored crash file is sent verbatim, as a string, in last_crash.
        assertEquals("""{"report_type":"crash"}""", report["last_crash"].asString)
        assertTrue(report["diagnostics"].asJsonObject.has("network"))
        val attachments = report["attachments"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("app.log", "screen.png"), attachments.map { it["filename"].asString })
        assertArrayEquals(log, Base64.decode(attachments[0]["data_base64"].asString, Base64.DEFAULT))
        // size is the raw byte count, not the length of the base64 text.
        assertEquals(2048, attachments[1]["size"].asInt)
        // Sending the report consumes the stored crash.
        assertFalse(PaidVpnReportManager.hasStoredCrash(app))
    }

    @Test
    fun reportLeavesTheTokenOffPlainHttpFallbacks() = viaPlainHttpFallbacks(api) {
        MmkvManager.encodeSettings("paidvpn_mobile_access_token", "token")
        assertTrue(PaidVpnReportManager.sendManualReport(app).success)
        assertEquals(1, api.reports.size)
        assertEquals(listOf<String>(), api.tokens)
    }

    @Test
    fun tooLargeAttachmentsAbortTheReport() {
        // A single file of 3 MiB plus one byte (3,145,729) is refused by itself. Two files of
        // 2,700,000 bytes each, 5,400,000 in all, are refused together, although each is under 3
        // MiB.
        val oneTooLarge = listOf(attachment("big.bin", ByteArray(3 * 1024 * 1024 + 1)))
        assertFalse(PaidVpnReportManager.sendManualReport(app, attachments = oneTooLarge).success)
        val tooMuchInAll = listOf(attachment("a.bin", ByteArray(2_700_000)), attachment("b.bin", ByteArray(2_700_000)))
        assertFalse(PaidVpnReportManager.sendManualReport(app, attachments = tooMuchInAll).success)
        assertTrue(api.reports.isEmpty())
    }

    @Test
    fun updateCheckFindsTheBetaAndNothingNewerOnStable() {
        assertFalse(runBlocking { UpdateCheckerManager.checkForUpdate() }.hasUpdate)

        val beta = runBlocking { UpdateCheckerManager.checkForUpdate(includePreRelease = true) }
        assertTrue(beta.hasUpdate && beta.isPreRelease)
        assertEquals("0.2.3-beta1", beta.latestVersion)
        assertEquals("Бета: быстрее подключение", beta.body)
        assertEquals("${api.baseUrl}/api/mobile/v1/app/download?version=0.2.3-beta1", beta.downloadUrl)
    }

    private fun mainActivity(installsAllowed: Boolean): MainActivity {
        // Sets the shadow's answer for canRequestPackageInstalls before the activity starts.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(installsAllowed)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun updateInstallAsksForThePermissionFirst() {
        val activity = mainActivity(installsAllowed = false)
        AppUpdateInstaller.downloadAndInstall(activity, "${api.baseUrl}/api/mobile/v1/app/download?version=0.2.3-beta1", "0.2.3-beta1")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.paidvpn_update_install_permission_title),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(api.requests.isEmpty())
    }

    @Test
    fun updateIsDownloadedThenHandedToTheInstaller() {
        val activity = mainActivity(installsAllowed = true)
        // A dead host: the same API path is then fetched from the API base URL
        AppUpdateInstaller.downloadAndInstall(activity, "http://127.0.0.1:1/api/mobile/v1/app/download?version=0.2.3-beta1", "0.2.3 beta1")
        // Download and install run off the main thread, so the test idles the main looper until an
        // activity has been started.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The version's space becomes an underscore in the file name: "0.2.3 beta1" gives
        // PaidVPN_0.2.3_beta1.apk.
        assertEquals("content://com.belvetec.ang.cache/updates/PaidVPN_0.2.3_beta1.apk", install.dataString)
        assertTrue(File(app.cacheDir, "updates/PaidVPN_0.2.3_beta1.apk").length() > 0)
    }

    @Test
    fun failedDownloadShowsTheError() {
        val activity = mainActivity(installsAllowed = true)
        AppUpdateInstaller.downloadAndInstall(activity, "${api.baseUrl}/files/none.apk", "9.9")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.paidvpn_update_download_failed), ShadowToast.getTextOfLatestToast())
        // After the failed download no installer is started.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
