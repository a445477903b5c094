/*
 * Runs blocking GET requests through HttpURLConnection. fetch opens and configures the connection,
 * hands a 2xx response to a reader, and always disconnects. The public calls turn exceptions into
 * a logged null or false. A non-2xx response gives null or false without any log line.
 */
package com.belvetec.ang.util

import com.belvetec.ang.dto.UrlContentRequest
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object HttpUtil {
    // The body of a successful GET, or null.
    fun getUrlContent(request: UrlContentRequest): String? {
        return runCatching {
            // The body is read inside fetch's try block, before disconnect in finally closes the
            // stream.
            fetch(request) { connection -> connection.inputStream.bufferedReader().use { it.readText() } }
        }.onFailure {
            LogUtil.w("", "GET failed: ${request.url}")
        }.getOrNull()
    }

    // Saves the body of a successful GET to the file; true when it holds any bytes.
    fun downloadToFile(request: UrlContentRequest, file: File): Boolean {
        return runCatching {
            // The parent directories are created first, so a new asset path can be written.
            fetch(request) { connection ->
                file.parentFile?.mkdirs()
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                // An empty body counts as a failure.
                file.length() > 0L
            } ?: false
        }.onFailure {
            LogUtil.w("", "Download failed: ${request.url}")
        }.getOrDefault(false)
    }

    private fun <T> fetch(request: UrlContentRequest, read: (HttpURLConnection) -> T): T? {
        // A malformed URL throws here, before any connection exists, and the caller's runCatching
        // catches it.
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = request.timeout
            connection.readTimeout = request.timeout
            connection.instanceFollowRedirects = true
            // Reading responseCode sends the request. HttpURLConnection follows redirects only
            // within the same protocol.
            return if (connection.responseCode in 200..299) read(connection) else null
        } finally {
            connection.disconnect()
        }
    }
}
