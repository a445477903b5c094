/*
 * Checks that an exception escaping a thread is stored as the last crash report and is then still
 * passed on to the handler that was set before the test. The companion sets a recording handler
 * once for the class. The test throws from a named thread, reads the stored JSON and compares its
 * fields.
 */
package com.belvetec.ang

import com.belvetec.ang.handler.PaidVpnReportManager
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Alone in its JVM (surefire forks one a class): the Application installs the handler once per process.
@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {
    companion object {
        private val previouslyHandled = mutableListOf<Throwable>()

        @BeforeClass
        @JvmStatic
        fun setPreviousHandler() {
            Thread.setDefaultUncaughtExceptionHandler { _, error -> previouslyHandled.add(error) }
        }
    }

    @Test
    fun uncaughtExceptionIsKeptAsLastCrash() {
        val error = IllegalStateException("boom")
        // join returns only after the thread has died, so its uncaught-exception handler has
        // finished before the file is read.
        Thread({ throw error }, "worker").apply { start() }.join()

        assertTrue(PaidVpnReportManager.hasStoredCrash(app))
        val crash = JsonParser.parseString(File(app.filesDir, "paidvpn_reports/last_crash.json").readText()).asJsonObject
        assertEquals("crash", crash["report_type"].asString)
        assertEquals("worker", crash["thread"].asString)
        // crashed_at is in seconds and must lie within 60 s of now.
        assertTrue(System.currentTimeMillis() / 1000 - crash["crashed_at"].asLong < 60)
        assertTrue(crash["last_crash"].asString.startsWith("java.lang.IllegalStateException: boom"))
        // Exactly this error, and nothing else, must have reached the earlier handler.
        assertEquals(listOf<Throwable>(error), previouslyHandled)
    }
}
