/*
 * Turns share links into stored server profiles. A subscription update fetches its URL through
 * HttpUtil and passes the body to importBatchConfig. importBatchConfig splits the text into lines
 * and parses each with parseShareLink; only when at least one line parses does it replace or
 * append the subscription's profiles in MmkvManager. parseShareLink chooses a parser by scheme and
 * treats any exception as a rejected line. It keeps a profile only when it has a host and a port
 * from 1 to 65535. decodeBase64 handles both the whole-batch fallback and the base64 parts inside
 * VMess and Shadowsocks links.
 */
package com.belvetec.ang.handler

import android.util.Base64
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.Utils
import com.google.gson.JsonParser
import java.net.URI
import java.net.URLDecoder

object AngConfigManager {
    /**
     * In milliseconds, and used for both connecting and reading.
     */
    private const val SUBSCRIPTION_TIMEOUT = 15000

    /**
     * Imports share links, one a line, given plain or base64-encoded, as profiles of the
     * subscription. Unless appending, they replace its profiles; nothing changes when no line is a
     * link. Returns how many were imported.
     */
    fun importBatchConfig(server: String?, subscriptionId: String, append: Boolean): Int {
        // A null batch becomes empty text, which parses to no profiles, so the call returns 0.
        val text = server.orEmpty().trim()
        // Plain lines are tried first. The whole text is decoded as base64 only when not one line
        // parses, so a plain batch with even one good link is never decoded. Decoding arbitrary
        // text can still succeed and simply yield bytes that hold no links.
        val profiles = parseBatch(text).ifEmpty { parseBatch(decodeBase64(text)) }
        // Returning here, before anything is removed, keeps the old profiles when a fetch or a
        // paste holds nothing usable.
        if (profiles.isEmpty()) return 0

        if (!append) {
            // Replacing drops every profile whose subscriptionId matches; the new profiles are
            // then stored below.
            MmkvManager.removeServerViaSubid(subscriptionId)
        }
        profiles.forEach { profile ->
            profile.subscriptionId = subscriptionId
            // A blank guid makes MmkvManager create a new one, so importing the same link again
            // adds a fresh entry instead of updating the old one.
            MmkvManager.encodeServerConfig("", profile)
        }
        return profiles.size
    }

    fun updateConfigViaSubAll(): SubscriptionUpdateResult {
        // Disabled subscriptions are skipped. Each enabled one is fetched in turn over the
        // network, so this call blocks until every fetch ends or times out.
        val configCount = MmkvManager.decodeSubscriptions()
            .filter { it.subscription.enabled }
            .sumOf { updateConfigViaSub(it).configCount }
        return SubscriptionUpdateResult(configCount)
    }

    // Fetches the subscription's URL and imports what it lists in place of its profiles.
    fun updateConfigViaSub(subscription: SubscriptionCache): SubscriptionUpdateResult {
        val url = subscription.subscription.url.trim()
        // Anything other than an http or https URL with a host is rejected before any request is
        // made.
        if (!Utils.isValidUrl(url)) return SubscriptionUpdateResult()
        // Plain http is fetched only when the subscription allows it; otherwise no request is made
        // at all.
        if (!subscription.subscription.allowInsecureUrl && !url.startsWith("https://", ignoreCase = true)) {
            return SubscriptionUpdateResult()
        }
        // A failed request or a non-2xx response gives null, which leaves the profiles untouched.
        val content = HttpUtil.getUrlContent(UrlContentRequest(url, SUBSCRIPTION_TIMEOUT))
            ?: return SubscriptionUpdateResult()
        // append is always false here, so the subscription's profiles match the latest fetch.
        return SubscriptionUpdateResult(importBatchConfig(content, subscription.guid, false))
    }

    private fun parseBatch(text: String?): List<ProfileItem> {
        // Each line is trimmed of surrounding spaces so the scheme prefixes match; lines that fail
        // to parse are dropped.
        return text.orEmpty().lines().mapNotNull { parseShareLink(it.trim()) }
    }

    // A vmess://, vless://, trojan:// or ss:// link with a host and a valid port, else null.
    private fun parseShareLink(link: String): ProfileItem? {
        // runCatching turns URI syntax errors, malformed JSON and other parser exceptions into one
        // rejected line instead of a failed batch.
        val profile = runCatching {
            when {
                link.startsWith("vmess://") -> parseVmess(link)
                link.startsWith("vless://") -> parseUserInfoLink(URI(link), EConfigType.VLESS)
                link.startsWith("trojan://") -> parseUserInfoLink(URI(link), EConfigType.TROJAN)
                link.startsWith("ss://") -> parseShadowsocks(link)
                else -> null
            }
        }.getOrNull() ?: return null
        // A link with no port arrives as "-1" from URI.port and fails the range check below; so
        // does a port such as 99999.
        val port = profile.serverPort?.toIntOrNull() ?: return null
        return profile.takeIf { !it.server.isNullOrBlank() && port in 1..65535 }
    }

    // vmess://BASE64({"ps": remarks, "add": host, "port": port, "id": user id, ...})
    private fun parseVmess(link: String): ProfileItem? {
        // Everything after the scheme must be base64 JSON; a body that cannot be decoded yields
        // null.
        val json = decodeBase64(link.removePrefix("vmess://")) ?: return null
        // asJsonObject throws for JSON that is not an object, and parseShareLink catches the
        // exception.
        val obj = JsonParser.parseString(json).asJsonObject
        // Only ps, add, port and id are read. Other keys such as v are ignored, and a missing key
        // leaves its field null.
        return ProfileItem(
            EConfigType.VMESS,
            remarks = obj.get("ps")?.asString.orEmpty(),
            server = obj.get("add")?.asString,
            serverPort = obj.get("port")?.asString,
            password = obj.get("id")?.asString
        )
    }

    // scheme://user-info@host:port?params#remarks
    private fun parseUserInfoLink(uri: URI, configType: EConfigType): ProfileItem? {
        // The user info is percent-decoded, so %40 in a password becomes @. A link with no user
        // info, or with blank user info, is rejected.
        val userInfo = uri.rawUserInfo?.let { urlDecode(it) }?.takeIf { it.isNotBlank() } ?: return null
        // The fragment is percent-decoded into remarks, so VL%20one becomes VL one; URLDecoder
        // also turns + into a space. URI keeps the brackets around an IPv6 host, so they are
        // stripped here.
        return ProfileItem(
            configType,
            remarks = urlDecode(uri.rawFragment.orEmpty()),
            server = uri.host?.removeSurrounding("[", "]"),
            serverPort = uri.port.toString(),
            password = userInfo
        )
    }

    // ss://BASE64(method:password)@host:port#remarks, or the older ss://BASE64(method:password@host:port)#remarks
    private fun parseShadowsocks(link: String): ProfileItem? {
        val body = link.removePrefix("ss://")
        // Only the part before # can be base64, because the remarks follow in plain text.
        val encoded = body.substringBefore('#')
        // Base64 never contains @, so an @ here marks the newer form, in which only the user info
        // is encoded.
        val uri = if (encoded.contains('@')) {
            URI(link)
        } else {
            URI("ss://" + (decodeBase64(encoded) ?: return null) + body.removePrefix(encoded))
        }
        val rawUserInfo = uri.rawUserInfo ?: return null
        // A colon means a plain, percent-encoded method:password. Base64 user info cannot contain
        // a colon, so otherwise it is decoded.
        val userInfo = if (rawUserInfo.contains(':')) urlDecode(rawUserInfo) else decodeBase64(rawUserInfo) ?: return null
        // The split is at the first colon, so a password may itself contain colons. With no colon
        // both parts are empty, and the link is rejected.
        val method = userInfo.substringBefore(':', "")
        val password = userInfo.substringAfter(':', "")
        if (method.isBlank() || password.isBlank()) return null
        return ProfileItem(
            EConfigType.SHADOWSOCKS,
            remarks = urlDecode(uri.rawFragment.orEmpty()),
            server = uri.host?.removeSurrounding("[", "]"),
            serverPort = uri.port.toString(),
            password = password,
            method = method
        )
    }

    // Standard or URL-safe base64, padded or not; null when the text is neither.
    private fun decodeBase64(text: String): String? {
        val trimmed = text.trim()
        // Blank text yields null, which parseBatch treats as having no lines.
        if (trimmed.isEmpty()) return null
        // DEFAULT throws on the - and _ of the URL-safe alphabet, so URL_SAFE is tried next; the
        // first decode that succeeds is used.
        return listOf(Base64.DEFAULT, Base64.URL_SAFE).firstNotNullOfOrNull { flags ->
            runCatching { String(Base64.decode(trimmed, flags), Charsets.UTF_8) }.getOrNull()
        }
    }

    /**
     * Decodes as UTF-8. A malformed % escape throws, and parseShareLink catches it.
     */
    private fun urlDecode(value: String): String = URLDecoder.decode(value, "UTF-8")
}
