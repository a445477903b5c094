/*
 * Collects diagnostic reports: an uncaught-exception handler saves the crashing thread's stack
 * trace, with device and selected-profile details, as JSON in the app's private files directory,
 * and a manual send builds a fresh report that embeds that saved crash, recent log lines, network
 * probe results and user-picked files, then posts it to the API. The saved crash file is the state
 * both paths share: the handler overwrites it, the manual send reads it, and it is deleted only
 * after a server answers ok true. install must run early for crashes to be caught, and
 * sendManualReport blocks on network and process calls, so it runs off the main thread.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Base64
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvetec.ang.util.LogUtil
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object PaidVpnReportManager {
    private const val REPORT_DIR = "paidvpn_reports"
    private const val LAST_CRASH_FILE = "last_crash.json"

    /**
     * Guards against chaining the handler onto itself. A call that sees the flag already set
     * returns at once.
     */
    @Volatile
    private var installed = false

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * The 45 s call timeout caps the whole exchange, including sending a body that may carry
     * several megabytes of Base64 attachments.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(45, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .build()

    /**
     * reportId stays empty when the server sends no report_id or when the send fails.
     */
    data class ReportSendResult(
        val success: Boolean,
        val reportId: String = ""
    )

    fun install(context: Context) {
        // Without this guard a second install would capture this object's own handler as
        // previousHandler and save each crash twice.
        if (installed) return
        installed = true

        // The application context is kept, so the handler holds no Activity alive for the rest of
        // the process.
        val appContext = context.applicationContext
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Runs synchronously on the dying thread, before control passes on, so the file
                // exists before the process ends. A failure here is only logged, and the crash
                // still reaches the previous handler.
                saveCrash(appContext, thread, throwable)
            } catch (error: Throwable) {
                LogUtil.e("com.paidvpn.client", "Failed to save crash report", error)
            }
            // Handing the throwable on keeps the platform's normal crash behaviour. With no
            // earlier handler the process is ended with status 2.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable)
            } else {
                exitProcess(2)
            }
        }
    }

    fun sendManualReport(
        context: Context,
        message: String = "manual",
        attachments: List<Uri> = emptyList()
    ): ReportSendResult {
        // An empty candidate list means there is nowhere to send, so no payload, logcat read or
        // probes are done.
        val baseUrls = PaidVpnMobileManager.apiBaseUrlCandidates()
        if (baseUrls.isEmpty()) return ReportSendResult(false)

        // The payload is built once and the same JSON text is reused for every URL and every
        // retry.
        val payload = buildBasePayload(context, reportType = "manual").apply {
            addProperty("message", message.ifBlank { "manual" })
            // The whole saved crash JSON is embedded as one string, cut to its first 120,000
            // characters.
            readLastCrash(context)?.let { addProperty("last_crash", truncate(it, 120_000)) }
            addProperty("logcat", truncate(readLogcat(), 180_000))
            // Probes use only the first base URL's host. Any failure leaves an empty object rather
            // than ending the report.
            add("diagnostics", runCatching { diagnostics(baseUrls.first()) }.getOrDefault(JsonObject()))
            try {
                add("attachments", attachmentsPayload(context, attachments))
            } catch (error: Throwable) {
                LogUtil.e("com.paidvpn.client", "Failed to attach files to Paid VPN report", error)
                // This return leaves sendManualReport itself, because apply is inline: an
                // attachment over a limit or an unreadable file means nothing is sent.
                return ReportSendResult(false)
            }
        }

        // Two rounds over all URLs: with three candidates, at most six requests. The first success
        // ends both loops.
        repeat(2) { attempt ->
            for (baseUrl in baseUrls) {
                val request = Request.Builder()
                    .url("$baseUrl/api/mobile/v1/reports")
                    .post(payload.toString().toRequestBody(jsonMediaType))
                    .header("Accept", "application/json")
                    .apply {
                        // The token is read for every request, and the header is left out when it
                        // is blank or the address is plain HTTP to another machine.
                        PaidVpnMobileManager.accessToken().takeIf { it.isNotBlank() && PaidVpnMobileManager.keepsSecrets(baseUrl) }?.let {
                            header("Authorization", "Bearer $it")
                        }
                    }
                    .build()

                // Any exception, such as a network error, a body that is not JSON, or a non-object
                // body, is logged and counts as a failure for this URL only.
                val result = runCatching {
                    httpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) return@use ReportSendResult(false)
                        val json = JsonParser.parseString(response.body.string()).asJsonObject
                        // A 2xx reply counts as success only when its JSON holds ok true. A
                        // missing ok is false, so the next URL is tried.
                        val ok = json.get("ok")?.asBoolean ?: false
                        // The stored crash is cleared only once a server confirms, so it is resent
                        // with later reports until one succeeds.
                        if (ok) clearLastCrash(context)
                        ReportSendResult(ok, json.get("report_id")?.asString.orEmpty())
                    }
                }.getOrElse { error ->
                    LogUtil.e("com.paidvpn.client", "Failed to send Paid VPN report to $baseUrl", error)
                    ReportSendResult(false)
                }

                if (result.success) return result
            }
            if (attempt == 0) {
                // The 700 ms pause runs only between the first and second round, never after the
                // last.
                runCatching { Thread.sleep(700) }
            }
        }
        return ReportSendResult(false)
    }

    fun hasStoredCrash(context: Context): Boolean {
        val crashFile = reportFile(context, LAST_CRASH_FILE)
        // An empty file counts as no crash, unlike readLastCrash, which returns any existing
        // file's text.
        return crashFile.isFile && crashFile.length() > 0L
    }

    private fun saveCrash(context: Context, thread: Thread, throwable: Throwable) {
        val payload = buildBasePayload(context, reportType = "crash").apply {
            addProperty("thread", thread.name)
            // Seconds since the epoch, unlike the millisecond elapsed times in the probes.
            addProperty("crashed_at", System.currentTimeMillis() / 1000)
            addProperty("last_crash", stackTrace(throwable))
        }
        // mkdirs is needed on the first crash, when the directory does not exist yet. Writing
        // replaces any earlier crash, so only the latest is kept.
        reportDir(context).mkdirs()
        reportFile(context, LAST_CRASH_FILE).writeText(payload.toString(), Charsets.UTF_8)
    }

    private fun buildBasePayload(context: Context, reportType: String): JsonObject {
        val selectedGuid = MmkvManager.getSelectServer().orEmpty()
        // A blank selection skips decoding, and selectedProfile stays null, so each profile field
        // below becomes an empty string.
        val selectedProfile = selectedGuid.takeIf { it.isNotBlank() }
            ?.let { MmkvManager.decodeServerConfig(it) }
        val endpoint = PaidVpnMobileManager.selectedServerEndpoint()

        return JsonObject().apply {
            addProperty("report_type", reportType)
            addProperty("install_id", PaidVpnMobileManager.currentInstallId())
            // trim drops the joining space when either build field is empty.
            addProperty("device_name", listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim())
            addProperty("android_sdk", Build.VERSION.SDK_INT)
            addProperty("app_version", "0.2.2")
            addProperty("app_version_code", 4000045)
            addProperty("package_name", "com.paidvpn.client")
            addProperty("pending_order_id", PaidVpnMobileManager.pendingOrderId())
            addProperty("has_access_token", PaidVpnMobileManager.hasAccessToken())
            addProperty("selected_server_guid", selectedGuid)
            addProperty("server_count", MmkvManager.decodeAllServerList().size)
            addProperty("subscription_count", MmkvManager.decodeSubscriptions().size)
            add(
                "selected_profile",
                JsonObject().apply {
                    addProperty("remarks", selectedProfile?.remarks.orEmpty())
                    addProperty("server", selectedProfile?.server.orEmpty())
                    addProperty("server_port", selectedProfile?.serverPort.orEmpty())
                    addProperty("config_type", selectedProfile?.configType?.name.orEmpty())
                    addProperty("subscription_id", selectedProfile?.subscriptionId.orEmpty())
                }
            )
            add(
                "endpoint",
                JsonObject().apply {
                    addProperty("host", endpoint?.host.orEmpty())
                    // With no endpoint the host is empty and the port is 0.
                    addProperty("port", endpoint?.port ?: 0)
                }
            )
        }
    }

    private fun readLastCrash(context: Context): String? {
        val crashFile = reportFile(context, LAST_CRASH_FILE)
        return if (crashFile.isFile) crashFile.readText(Charsets.UTF_8) else null
    }

    private fun clearLastCrash(context: Context) {
        // A failed delete is ignored; the file is then sent again with the next report.
        runCatching {
            reportFile(context, LAST_CRASH_FILE).delete()
        }
    }

    private fun readLogcat(): String {
        return runCatching {
            // -d dumps the buffer and exits, -t 500 keeps the last 500 lines, and -s hides every
            // tag except the four listed.
            val process = Runtime.getRuntime().exec(
                arrayOf(
                    "logcat",
                    "-d",
                    "-v",
                    "time",
                    "-t",
                    "500",
                    "-s",
                    "GoLog",
                    "com.paidvpn.client",
                    "AndroidRuntime",
                    "System.err"
                )
            )
            // The output is read while logcat runs, so that a full pipe cannot stall it. The wait is
            // capped at 5 s; on timeout the process is destroyed.
            var output = ""
            val reader = thread {
                output = runCatching { process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } }.getOrDefault("")
            }
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroy()
            }
            reader.join()
            // stderr is read only after stdout finishes and is appended after it; blank parts are
            // dropped, so output with no errors gets no trailing newline.
            val errors = process.errorStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            listOf(output, errors).filter { it.isNotBlank() }.joinToString("\n")
        }.getOrElse { error ->
            LogUtil.e("com.paidvpn.client", "Failed to read logcat for report", error)
            ""
        }
    }

    private fun diagnostics(baseUrl: String): JsonObject {
        // Falls back to a fixed address when the API URL cannot be parsed
        val host = runCatching { URL(baseUrl).host }.getOrDefault("203.0.113.24")
        // distinct drops the API host when it equals one of the fixed names, so each host is
        // probed once.
        val hosts = listOf(
            "www.whatsapp.com",
            "web.whatsapp.com",
            "static.whatsapp.net",
            "mmg.whatsapp.net",
            "graph.facebook.com",
            "www.facebook.com",
            host
        ).distinct()

        val dns = JsonObject().apply {
            hosts.forEach { domain -> add(domain, dnsProbe(domain)) }
        }
        // The fallback address is probed on its own port, all other hosts on 443
        val tcp443 = JsonObject().apply {
            hosts.forEach { domain -> add(domain, tcpProbe(domain, if (domain == "203.0.113.24") 8088 else 443)) }
        }
        return JsonObject().apply {
            add(
                "network",
                JsonObject().apply {
                    add("dns", dns)
                    add("tcp_443", tcp443)
                }
            )
        }
    }

    private fun dnsProbe(host: String): JsonObject {
        val started = System.currentTimeMillis()
        return runCatching {
            // At most eight unique addresses are kept. ok is false when resolution returns none
            // without throwing.
            val addresses = InetAddress.getAllByName(host).mapNotNull { it.hostAddress }.distinct().take(8)
            JsonObject().apply {
                addProperty("ok", addresses.isNotEmpty())
                // Elapsed time is recorded on both success and failure, so a slow timeout is
                // visible as well as the error.
                addProperty("elapsed_ms", System.currentTimeMillis() - started)
                add("addresses", JsonArray().apply { addresses.forEach { add(it) } })
            }
        }.getOrElse { error ->
            JsonObject().apply {
                addProperty("ok", false)
                addProperty("elapsed_ms", System.currentTimeMillis() - started)
                // Error text is cut to 300 characters to bound the report size.
                addProperty("error", error.message.orEmpty().take(300))
            }
        }
    }

    private fun tcpProbe(host: String, port: Int): JsonObject {
        val started = System.currentTimeMillis()
        return runCatching {
            // Resolving the host happens when the address object is built, so elapsed_ms covers
            // DNS time plus a connect of up to 4.5 s.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 4500)
            }
            JsonObject().apply {
                addProperty("ok", true)
                addProperty("port", port)
                addProperty("elapsed_ms", System.currentTimeMillis() - started)
            }
        }.getOrElse { error ->
            JsonObject().apply {
                addProperty("ok", false)
                addProperty("port", port)
                addProperty("elapsed_ms", System.currentTimeMillis() - started)
                addProperty("error", error.message.orEmpty().take(300))
            }
        }
    }

    private fun attachmentsPayload(context: Context, uris: List<Uri>): JsonArray {
        // A running total across files: with files of 2, 2 and 2 MiB, the third pushes it to 6 MiB
        // and the whole set is rejected.
        var totalSize = 0L
        return JsonArray().apply {
            // URIs past the fourth are dropped silently, with no error.
            uris.take(MAX_ATTACHMENTS).forEach { uri ->
                val meta = attachmentMeta(context, uri)
                // The size checked is the metadata size; the size written below is the number of
                // bytes read.
                if (meta.size > MAX_ATTACHMENT_BYTES) {
                    throw IllegalArgumentException("Файл ${meta.name} больше 3 МБ")
                }
                totalSize += meta.size
                if (totalSize > MAX_ATTACHMENTS_TOTAL_BYTES) {
                    throw IllegalArgumentException("Вложения больше 5 МБ")
                }
                // A provider that returns no stream yields an empty attachment rather than an
                // error.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                add(
                    JsonObject().apply {
                        addProperty("filename", meta.name.take(180))
                        addProperty("content_type", meta.contentType.take(120))
                        addProperty("size", bytes.size)
                        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside
                        // the JSON string.
                        addProperty("data_base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                    }
                )
            }
        }
    }

    private data class AttachmentMeta(
        val name: String,
        val contentType: String,
        val size: Long
    )

    private fun attachmentMeta(context: Context, uri: Uri): AttachmentMeta {
        /**
         * The fallback name is the last part of the URI path, or attachment when the URI has none;
         * a provider's display name replaces it below.
         */
        var displayName = uri.lastPathSegment?.substringAfterLast('/') ?: "attachment"
        var size = 0L
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0) displayName = cursor.getString(nameIndex) ?: displayName
                    // Only the first row is read. A provider's size of 0 or a null column leads to
                    // the byte count below.
                    if (sizeIndex >= 0) size = cursor.getLong(sizeIndex)
                }
            }
        val contentType = context.contentResolver.getType(uri) ?: "application/octet-stream"
        // When the provider reports no size, the stream's bytes are counted, and 0 if the
        // stream cannot be opened. A 0 passes both limit checks.
        if (size <= 0L) {
            size = runCatching {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // Reads to the end and sums each chunk's length, so a large file is counted
                    // without being held in memory.
                    generateSequence { input.read(buffer).takeIf { it >= 0 } }.sumOf { it.toLong() }
                } ?: 0L
            }.getOrDefault(0L)
        }
        return AttachmentMeta(displayName, contentType, size)
    }

    private fun reportDir(context: Context) = File(context.filesDir, REPORT_DIR)

    private fun reportFile(context: Context, name: String) = File(reportDir(context), name)

    /**
     * The PrintWriter is closed inside also, which flushes it into the StringWriter before
     * toString reads the text.
     */
    private fun stackTrace(throwable: Throwable): String =
        StringWriter().also { writer ->
            PrintWriter(writer).use { throwable.printStackTrace(it) }
        }.toString()

    /**
     * Cuts by characters, not bytes: a 200,000-character logcat keeps its first 180,000.
     */
    private fun truncate(value: String, maxLength: Int): String =
        if (value.length <= maxLength) value else value.take(maxLength)

    /**
     * Limits for attachmentsPayload: four files, 3 MiB each and 5 MiB in total, all counted in
     * bytes before Base64 grows them by about a third.
     */
    private const val MAX_ATTACHMENTS = 4
    private const val MAX_ATTACHMENT_BYTES = 3 * 1024 * 1024
    private const val MAX_ATTACHMENTS_TOTAL_BYTES = 5 * 1024 * 1024
}
