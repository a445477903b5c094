/*
 * A subscription's settings, stored as JSON; allowInsecureUrl lets updates fetch URLs that are not
 * https.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    var autoUpdate: Boolean = false,
    var allowInsecureUrl: Boolean = false,
    var userAgent: String = ""
)
