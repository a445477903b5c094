/*
 * Asks a paid VPN update server whether a newer app build exists and turns its JSON reply into a
 * CheckUpdateResult. checkForUpdate runs on the IO dispatcher and tries each base URL from
 * PaidVpnMobileManager.apiBaseUrlCandidates in order. It returns the first call that does not
 * throw, even a no-update result, and logs and skips servers that throw. Each request sends the
 * fixed version name, version code and package. The reply is judged by its version code, or by its
 * dotted version string when no positive code is given.
 */
package com.belvetec.ang.handler

import com.google.gson.JsonParser
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.LogUtil
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UpdateCheckerManager {
    private const val APP_VERSION = "0.2.2"
    private const val APP_VERSION_CODE = 4000045

    suspend fun checkForUpdate(includePreRelease: Boolean = false): CheckUpdateResult {
        return withContext(Dispatchers.IO) {
            val candidates = PaidVpnMobileManager.apiBaseUrlCandidates()

            for (apiBaseUrl in candidates) {
                try {
                    return@withContext checkPaidVpnServerForUpdate(apiBaseUrl, includePreRelease)
                } catch (t: Throwable) {
                    // The exception is swallowed here, so only the server's base URL reaches the
                    // log.
                    LogUtil.w("com.paidvpn.client", "Paid VPN update check failed: $apiBaseUrl")
                }
            }

            // Reached both when the candidate list is empty and when every candidate threw, so
            // callers cannot tell these cases apart.
            throw IllegalStateException("Paid VPN update server is not configured")
        }
    }

    private fun checkPaidVpnServerForUpdate(apiBaseUrl: String, includePreRelease: Boolean): CheckUpdateResult {
        // Appended last, so only pre-release checks end the query with the beta channel.
        val channel = if (includePreRelease) "&channel=beta" else ""
        val url = "$apiBaseUrl/api/mobile/v1/app/latest?version=${
            URLEncoder.encode(APP_VERSION, "UTF-8")
        }&version_code=$APP_VERSION_CODE&package=${
            URLEncoder.encode("com.paidvpn.client", "UTF-8")
        }$channel"

        // A null body becomes an exception so that checkForUpdate falls through to the next
        // candidate.
        val content = HttpUtil.getUrlContent(
            UrlContentRequest(
                url = url,
                timeout = 5000,
            )
        ) ?: throw IllegalStateException("Failed to check Paid VPN update")
        val json = JsonParser.parseString(content).asJsonObject
        // A missing or false "ok" returns normally with no update, which stops the failover loop.
        if (json.get("ok")?.asBoolean != true) {
            return CheckUpdateResult(false)
        }

        val latestVersion = json.get("version")?.asString?.removePrefix("v").orEmpty()
        // An absent, non-primitive or non-numeric version_code becomes 0, which selects the string
        // comparison below.
        val latestVersionCode = json.get("version_code")?.takeIf { it.isJsonPrimitive }?.asString?.toIntOrNull() ?: 0
        val downloadUrl = json.get("download_url")?.asString.orEmpty()
        if (latestVersion.isBlank() || downloadUrl.isBlank()) {
            return CheckUpdateResult(false)
        }

        LogUtil.i("com.paidvpn.client", "Found Paid VPN version: $latestVersion (current: $APP_VERSION)")

        // Prefer the numeric version code when the server provides one
        val isReleaseUpdate = if (latestVersionCode > 0) {
            // For example, a server code of 4000046 beats the local 4000045 whatever the version
            // strings say.
            latestVersionCode > APP_VERSION_CODE
        } else {
            compareVersions(latestVersion, APP_VERSION) > 0
        }
        if (!isReleaseUpdate) {
            return CheckUpdateResult(false)
        }

        val body = json.get("release_notes")?.asString.orEmpty()
        val isPreRelease = json.get("channel")?.asString == "beta" || json.get("asset")?.asString == "beta"
        return CheckUpdateResult(
            hasUpdate = true,
            latestVersion = latestVersion,
            body = body,
            downloadUrl = downloadUrl,
            isPreRelease = isPreRelease,
        )
    }

    private fun compareVersions(version1: String, version2: String): Int {
        val parts1 = versionParts(version1)
        val parts2 = versionParts(version2)
        val maxSize = maxOf(parts1.size, parts2.size)
        for (index in 0 until maxSize) {
            val part1 = parts1.getOrElse(index) { 0 }
            val part2 = parts2.getOrElse(index) { 0 }
            if (part1 != part2) {
                return part1 - part2
            }
        }
        return 0
    }

    private fun versionParts(version: String): List<Int> {
        // Only the first four digit runs are kept and separators are ignored, so "0.2.3-beta1"
        // gives [0, 2, 3, 1]. A digit run too large for Int becomes 0, and a string with no digits
        // gives [0].
        val parts = Regex("""\d+""")
            .findAll(version)
            .take(4)
            .map { it.value.toIntOrNull() ?: 0 }
            .toList()
        return parts.ifEmpty { listOf(0) }
    }
}
