/*
 * The result of an update check: whether an update exists, plus optional release details.
 */
package com.belvetec.ang.dto

data class CheckUpdateResult(
    val hasUpdate: Boolean,
    val latestVersion: String? = null,
    val body: String? = null,
    val downloadUrl: String? = null,
    val isPreRelease: Boolean = false
)
