/*
 * A stored subscription paired with the guid it is kept under.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionCache(
    val guid: String,
    val subscription: SubscriptionItem
)
