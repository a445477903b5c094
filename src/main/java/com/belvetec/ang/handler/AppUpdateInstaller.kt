/*
 * Downloads an APK update and hands it to the system package installer. downloadAndInstall checks
 * the install permission, shows a progress dialog and launches a coroutine. On the IO dispatcher,
 * downloadApk tries each candidate URL in turn through downloadSingleApk and keeps the first
 * non-empty file. installApk then exposes that file through FileProvider and starts an ACTION_VIEW
 * intent. Progress is passed as Int?, where null means the total size is unknown, and updates are
 * posted back to the UI thread.
 */
package com.belvetec.ang.handler

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.util.concurrent.TimeUnit

object AppUpdateInstaller {
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

    fun downloadAndInstall(activity: AppCompatActivity, downloadUrl: String, version: String?) {
        // On Android O and later the app must be allowed to request package installs; if it is
        // not, the user is sent to the settings dialog and nothing is downloaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            showInstallPermissionDialog(activity)
            return
        }

        // The bar starts indeterminate and switches to 0–100 only when the server reports a
        // content length.
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
            max = 100
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // Declared before the dialog so the cancel button's lambda can capture it; it is assigned
        // just below, before the dialog can be shown.
        var downloadJob: Job? = null
        val dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.paidvpn_update_downloading_title))
            .setMessage(activity.getString(R.string.paidvpn_update_downloading_message))
            .setView(progressBar)
            .setNegativeButton(android.R.string.cancel) { _, _ -> downloadJob?.cancel() }
            .create()

        // Running in lifecycleScope means destroying the activity also cancels the download.
        downloadJob = activity.lifecycleScope.launch {
            try {
                dialog.show()
                // Network and file work run on IO, so the progress callback hops back with
                // runOnUiThread before touching the view.
                val apkFile = withContext(Dispatchers.IO) {
                    downloadApk(activity, downloadUrl, version) { progress ->
                        activity.runOnUiThread {
                            // A null progress keeps the bar indeterminate.
                            progressBar.isIndeterminate = progress == null
                            progress?.let { progressBar.progress = it }
                        }
                    }
                }
                dialog.dismiss()
                installApk(activity, apkFile)
            } catch (error: Exception) {
                dialog.dismiss()
                // Cancellation, from the button or the lifecycle, closes the dialog without
                // showing an error toast.
                if (error is CancellationException) return@launch
                activity.toastError(error.message ?: activity.getString(R.string.paidvpn_update_download_failed))
            }
        }
    }

    private fun showInstallPermissionDialog(activity: AppCompatActivity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.paidvpn_update_install_permission_title)
            .setMessage(R.string.paidvpn_update_install_permission_message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    internal suspend fun downloadApk(
        activity: AppCompatActivity,
        downloadUrl: String,
        version: String?,
        onProgress: (Int?) -> Unit
    ): File {
        // A new client is built for each call. callTimeout caps the whole download at 10 minutes,
        // while readTimeout caps any single read stall at 2 minutes.
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
        // Deleting and then recreating the directory clears earlier downloads before the new file
        // is written.
        val updatesDir = File(activity.cacheDir, "updates").apply {
            deleteRecursively()
            mkdirs()
        }
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "1.2 beta/3" becomes "1.2_beta_3"; a null version uses "latest".
        val safeVersion = version?.replace(Regex("[^A-Za-z0-9._-]"), "_") ?: "latest"
        val apkFile = File(updatesDir, "PaidVPN_$safeVersion.apk")

        var lastError: Throwable? = null
        // forEach is inline, so the return below is a non-local return from downloadApk that ends
        // the loop at the first non-empty file.
        downloadUrlCandidates(downloadUrl).forEach { candidateUrl ->
            try {
                downloadSingleApk(activity, client, candidateUrl, apkFile, onProgress)
                if (apkFile.length() > 0L) return apkFile
            } catch (error: Throwable) {
                // Cancellation is rethrown so it is not counted as a failed candidate and the
                // remaining URLs are not tried.
                if (error is CancellationException) throw error
                lastError = error
                // The partial file is removed before the next candidate is tried.
                apkFile.delete()
                LogUtil.w("com.paidvpn.client", "Paid VPN APK download failed: $candidateUrl")
            }
        }

        // Reached only when no candidate produced a file; the last failure's message is shown,
        // falling back to the generic string.
        throw IllegalStateException(lastError?.message ?: activity.getString(R.string.paidvpn_update_download_failed))
    }

    private suspend fun downloadSingleApk(
        activity: AppCompatActivity,
        client: OkHttpClient,
        downloadUrl: String,
        apkFile: File,
        onProgress: (Int?) -> Unit
    ) {
        val request = Request.Builder()
            .url(downloadUrl)
            .get()
            .header("User-Agent", "PaidVPN/0.2.2")
            .build()
        // execute() blocks, which is why this runs on Dispatchers.IO; use closes the response on
        // every exit path.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException(activity.getString(R.string.paidvpn_update_download_failed))
            }

            val body = response.body ?: throw IllegalStateException(activity.getString(R.string.paidvpn_update_download_failed))
            // contentLength is -1 when the size is unknown, and progress is then reported as null.
            val totalBytes = body.contentLength()
            var downloadedBytes = 0L
            onProgress(if (totalBytes > 0L) 0 else null)

            body.byteStream().use { input ->
                FileOutputStream(apkFile).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        // Checks for cancellation between chunks, because the blocking read itself
                        // ignores coroutine cancellation.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        downloadedBytes += read
                        if (totalBytes > 0L) {
                            // Multiplying before dividing keeps integer precision: 5,000 of 20,000
                            // bytes gives 500,000 / 20,000 = 25. coerceIn caps the value when the
                            // body exceeds its declared length.
                            onProgress(((downloadedBytes * 100L) / totalBytes).toInt().coerceIn(0, 100))
                        }
                    }
                }
            }
        }

        // An empty body counts as a failure, so downloadApk moves on to the next candidate.
        if (apkFile.length() <= 0L) {
            throw IllegalStateException(activity.getString(R.string.paidvpn_update_download_failed))
        }
    }

    // The original URL first, then the same API path on each known API base URL.
    private fun downloadUrlCandidates(downloadUrl: String): List<String> {
        // A URL that cannot be parsed, or one outside the app API path, is tried on its own.
        val parsedUri = runCatching { URI(downloadUrl) }.getOrNull()
            ?: return listOf(downloadUrl)
        val apiPath = parsedUri.rawPath.orEmpty()
        if (!apiPath.startsWith("/api/mobile/v1/app/")) return listOf(downloadUrl)

        // Joins the raw path and any non-blank raw query, so the path
        // "/api/mobile/v1/app/download" with query "v=2" becomes
        // "/api/mobile/v1/app/download?v=2"; the raw forms keep percent-encoding.
        val relativeApiUrl = buildString {
            append(apiPath)
            parsedUri.rawQuery?.takeIf { it.isNotBlank() }?.let {
                append('?')
                append(it)
            }
        }
        // distinct drops a base-URL variant that equals the original URL, so no address is fetched
        // twice.
        return sequenceOf(downloadUrl)
            .plus(PaidVpnMobileManager.apiBaseUrlCandidates().asSequence().map { baseUrl ->
                baseUrl + relativeApiUrl
            })
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()
    }

    internal fun installApk(activity: AppCompatActivity, apkFile: File) {
        // The authority must match a FileProvider registered as packageName plus ".cache" that
        // covers the updates directory, or getUriForFile throws.
        val apkUri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.cache",
            apkFile
        )
        // The read-URI grant lets the installer open the content URI, and NEW_TASK starts the
        // installer in its own task.
        val installIntent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(apkUri, APK_MIME_TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(installIntent)
    }
}
