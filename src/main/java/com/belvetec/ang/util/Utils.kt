/*
 * Small helpers: open a URI in another app, create UUIDs without dashes, check http and https
 * URLs, and find the routing asset directory.
 */
package com.belvetec.ang.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URI
import java.util.UUID

object Utils {
    fun openUri(context: Context, uriString: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            // When no app can open the URI, the error is logged instead of crashing.
            LogUtil.e("", "No app opens $uriString", error)
        }
    }

    fun getUuid(): String {
        // Gives 32 hex characters, used as profile and subscription keys.
        return UUID.randomUUID().toString().replace("-", "")
    }

    // An http or https URL with a host.
    fun isValidUrl(value: String?): Boolean {
        return runCatching {
            val uri = URI(value.orEmpty().trim())
            (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrBlank()
        }.getOrDefault(false)
    }

    // Where routing assets such as geosite.dat are kept.
    fun userAssetPath(context: Context): String? {
        // getExternalFilesDir returns null when external storage is unavailable. The private
        // fallback is the app_assets directory inside the app's data directory.
        val dir = context.getExternalFilesDir("assets") ?: context.getDir("assets", Context.MODE_PRIVATE)
        return dir?.absolutePath
    }
}
