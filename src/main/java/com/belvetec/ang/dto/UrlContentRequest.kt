/*
 * A URL to GET, with one timeout in milliseconds used for both connecting and reading.
 */
package com.belvetec.ang.dto

data class UrlContentRequest(
    val url: String,
    val timeout: Int
)
