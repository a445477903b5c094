/*
 * Builds the routing ruleset list, stores it as JSON under PREF_ROUTING_RULESET, and reports
 * whether geo data is present. When geo routing is preferred, the rules name geosite categories.
 * Otherwise the ad domains and private IP ranges are listed literally. Rules are stored in match
 * order, so an ad domain is blocked before the direct rule and the catch-all proxy rule see it.
 */
package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.util.Utils
import com.google.gson.Gson
import java.io.File

object SettingsManager {
    const val PREF_ROUTING_RULESET = "pref_routing_ruleset"
    private const val GEO_DATA_FILE = "geosite.dat"
    /**
     * The file must be larger than this, so a file of exactly 1024 bytes still counts as missing.
     */
    private const val MIN_GEO_DATA_BYTES = 1024L
    /**
     * The IPv4 private, carrier-grade NAT, loopback and link-local ranges, plus IPv6 unique-local
     * and link-local, all routed directly.
     */
    private val PRIVATE_NETWORKS = listOf(
        "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16",
        "172.16.0.0/12", "192.168.0.0/16", "fc00::/7", "fe80::/10"
    )
    // Blocked by name when no geo data can name the ad domains
    private val AD_DOMAINS = listOf(
        "domain:doubleclick.net", "domain:googlesyndication.com",
        "domain:googleadservices.com", "domain:adservice.google.com"
    )

    /**
     * Gson writes these property names as the JSON keys and leaves out null fields, so each rule
     * carries only the matchers it sets.
     */
    private data class RulesetItem(
        val remarks: String,
        val outboundTag: String,
        val domain: List<String>? = null,
        val ip: List<String>? = null,
        val port: String? = null,
        val enabled: Boolean = true
    )

    // Geo data counts only with real content, as the routing asset sync keeps it.
    fun hasPaidVpnGeoData(context: Context): Boolean {
        // No asset directory means there is no geo data.
        val assetDir = Utils.userAssetPath(context) ?: return false
        val geoData = File(assetDir, GEO_DATA_FILE)
        return geoData.isFile && geoData.length() > MIN_GEO_DATA_BYTES
    }

    // Ads blocked first (when on), the local network direct, everything else through the proxy.
    fun resetPaidVpnRoutingRulesets(context: Context, preferGeoRouting: Boolean, adblockEnabled: Boolean) {
        val rulesets = mutableListOf<RulesetItem>()
        if (adblockEnabled) {
            // geosite names resolve only when geo data is present; without it, the literal domain
            // list is used.
            val adDomains = if (preferGeoRouting) listOf("geosite:category-ads-all") else AD_DOMAINS
            rulesets.add(RulesetItem("Блокировка рекламы", "block", domain = adDomains))
        }
        // Without geo data the domain field stays null, and only the IP ranges match local
        // traffic.
        rulesets.add(
            RulesetItem(
                "Локальная сеть напрямую",
                "direct",
                domain = if (preferGeoRouting) listOf("geosite:private") else null,
                ip = PRIVATE_NETWORKS
            )
        )
        // Every port matches, so this rule catches everything the earlier rules miss; it must stay
        // last.
        rulesets.add(RulesetItem("Остальное через VPN", "proxy", port = "0-65535"))
        // Each call overwrites the whole stored list.
        MmkvManager.encodeSettings(PREF_ROUTING_RULESET, Gson().toJson(rulesets))
    }
}
