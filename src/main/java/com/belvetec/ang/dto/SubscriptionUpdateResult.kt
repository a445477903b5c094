/*
 * How many profiles a subscription update imported; zero when it imported none.
 */
package com.belvetec.ang.dto

data class SubscriptionUpdateResult(
    val configCount: Int = 0
)
