/*
 * Robolectric tests of share-link import, subscription updates, per-subscription storage and the
 * routing rulesets, each checked against what MmkvManager and SettingsManager stored. The helpers
 * read a subscription's profiles back in add order and base64-encode text on a single line.
 * Subscription fetching runs against PaidVpnApiStub, whose recorded requests show whether a GET
 * was made.
 */
package com.belvetec.ang

import android.util.Base64
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.util.Utils
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PaidVpnApiStub

@RunWith(RobolectricTestRunner::class)
class ConfigRulesTest {
    private fun profiles(subscriptionId: String) =
        MmkvManager.decodeServerList(subscriptionId).map { MmkvManager.decodeServerConfig(it)!! }

    /**
     * NO_WRAP keeps the output on one line; a line break would split a link across two batch
     * lines.
     */
    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    @Test
    fun eachShareLinkFormIsImported() {
        // Extra JSON keys such as v are ignored by the parser.
        val vmess = "vmess://" + base64("""{"v":"2","ps":"VM","add":"vm.test","port":"443","id":"uuid-1"}""")
        // One link of each form: VMess JSON, VLESS with a query and encoded remarks, Trojan with
        // an encoded @ and a bracketed IPv6 host, and both Shadowsocks forms.
        val links = listOf(
            vmess,
            "vless://uuid-2@vl.test:8443?security=reality#VL%20one",
            "trojan://p%40ss@[2001:db8::1]:443#TR",
            "ss://" + base64("aes-256-gcm:secret") + "@ss.test:8388#SS",
            "ss://" + base64("chacha20-ietf-poly1305:pw@old.test:8389") + "#OLD"
        )
        // The links are joined with newlines into one plain batch, so the base64 fallback is never
        // used.
        assertEquals(5, AngConfigManager.importBatchConfig(links.joinToString("\n"), "sub", false))

        val byRemarks = profiles("sub").associateBy { it.remarks }
        // Fields in order: type, subscriptionId, remarks, description, server, port, password,
        // method. Import never sets description.
        assertEquals(ProfileItem(EConfigType.VMESS, "sub", "VM", "", "vm.test", "443", "uuid-1"), byRemarks["VM"])
        assertEquals(ProfileItem(EConfigType.VLESS, "sub", "VL one", "", "vl.test", "8443", "uuid-2"), byRemarks["VL one"])
        assertEquals(ProfileItem(EConfigType.TROJAN, "sub", "TR", "", "2001:db8::1", "443", "p@ss"), byRemarks["TR"])
        assertEquals(ProfileItem(EConfigType.SHADOWSOCKS, "sub", "SS", "", "ss.test", "8388", "secret", "aes-256-gcm"), byRemarks["SS"])
        assertEquals(ProfileItem(EConfigType.SHADOWSOCKS, "sub", "OLD", "", "old.test", "8389", "pw", "chacha20-ietf-poly1305"), byRemarks["OLD"])
    }

    @Test
    fun base64BatchReplacesOrAppendsAndJunkChangesNothing() {
        AngConfigManager.importBatchConfig("vless://a@one.test:1#one", "sub", false)
        // The encoded batch holds one link and one line that is not a link. Only the link counts,
        // and it replaces the earlier profile.
        assertEquals(1, AngConfigManager.importBatchConfig(base64("vless://b@two.test:2#two\nnot a link"), "sub", false))
        assertEquals(listOf("two"), profiles("sub").map { it.remarks })
        // Appending keeps the current profiles and adds the new one after them.
        AngConfigManager.importBatchConfig("trojan://c@three.test:3#three", "sub", true)
        assertEquals(listOf("two", "three"), profiles("sub").map { it.remarks })

        // The cases are plain text, a link with no user info, a port out of range, bad Shadowsocks
        // user info, and an unusable VMess body.
        val junk = listOf("hello", "vless://nouser.test:443", "vless://u@host.test:99999", "ss://bad@host.test:1", "vmess://e30=")
        // Each item is passed as the assertion message. Each returns 0, and the next line checks
        // that nothing was removed.
        junk.forEach { assertEquals(it, 0, AngConfigManager.importBatchConfig(it, "sub", false)) }
        assertEquals(listOf("two", "three"), profiles("sub").map { it.remarks })
    }

    @Test
    fun subscriptionUpdateNeedsAnAllowedUrl() {
        PaidVpnApiStub().use { api ->
            val insecure = SubscriptionItem(url = api.baseUrl + "/sub/none", allowInsecureUrl = false)
            assertEquals(0, AngConfigManager.updateConfigViaSub(SubscriptionCache("s", insecure)).configCount)
            assertTrue(api.requests.isEmpty())
            // Once allowed, the URL is fetched exactly once, yet yields no profiles.
            val refused = insecure.copy(allowInsecureUrl = true)
            assertEquals(0, AngConfigManager.updateConfigViaSub(SubscriptionCache("s", refused)).configCount)
            assertEquals(listOf("GET /sub/none"), api.requests)
        }
    }

    @Test
    fun serverListsAreKeptPerSubscription() {
        AngConfigManager.importBatchConfig("vless://a@a.test:1#a\nvless://b@b.test:2#b", "first", false)
        AngConfigManager.importBatchConfig("vless://c@c.test:3#c", "second", false)
        // The subscriptions are stored under the same ids the profiles name.
        MmkvManager.encodeSubscription("first", SubscriptionItem(remarks = "first"))
        MmkvManager.encodeSubscription("second", SubscriptionItem(remarks = "second"))

        assertEquals(listOf("a", "b"), profiles("first").map { it.remarks })
        // The overall guid list spans both subscriptions.
        assertEquals(3, MmkvManager.decodeAllServerList().size)
        // Removes the subscription and both of its profiles.
        MmkvManager.removeSubscription("first")
        assertEquals(listOf("second"), MmkvManager.decodeSubscriptions().map { it.guid })
        assertTrue(profiles("first").isEmpty())
        // Only the second subscription's profile remains in the overall list.
        assertEquals(MmkvManager.decodeServerList("second"), MmkvManager.decodeAllServerList())
    }

    @Test
    fun routingRulesetsFollowGeoDataAndAdblock() {
        fun rulesets(geo: Boolean, adblock: Boolean): List<String> {
            SettingsManager.resetPaidVpnRoutingRulesets(app, geo, adblock)
            return JsonParser.parseString(MmkvManager.decodeSettingsString(SettingsManager.PREF_ROUTING_RULESET)).asJsonArray
                .map { it.asJsonObject.let { rule -> rule["outboundTag"].asString + ":" + (rule["domain"]?.asJsonArray?.first()?.asString ?: rule["ip"]?.asJsonArray?.first()?.asString ?: rule["port"].asString) } }
        }
        // With geo data, the ad rule and the local rule name geosite categories.
        assertEquals(listOf("block:geosite:category-ads-all", "direct:geosite:private", "proxy:0-65535"), rulesets(geo = true, adblock = true))
        assertEquals(listOf("block:domain:doubleclick.net", "direct:10.0.0.0/8", "proxy:0-65535"), rulesets(geo = false, adblock = true))
        // Without adblock, the block rule is left out entirely.
        assertEquals(listOf("direct:geosite:private", "proxy:0-65535"), rulesets(geo = true, adblock = false))
        assertEquals(listOf("direct:10.0.0.0/8", "proxy:0-65535"), rulesets(geo = false, adblock = false))
    }

    @Test
    fun geoDataCountsOnlyWithRealContent() {
        // The file sits in the routing asset directory, and at first it does not exist.
        val geoData = File(Utils.userAssetPath(app), "geosite.dat")
        assertFalse(SettingsManager.hasPaidVpnGeoData(app))
        // Exactly 1024 bytes is still too small; one more byte makes it count.
        geoData.writeBytes(ByteArray(1024))
        assertFalse(SettingsManager.hasPaidVpnGeoData(app))
        geoData.writeBytes(ByteArray(1025))
        assertTrue(SettingsManager.hasPaidVpnGeoData(app))
    }
}
