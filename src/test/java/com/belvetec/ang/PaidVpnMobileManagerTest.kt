package com.belvetec.ang

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.PaidVpnMobileManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.util.Utils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaidVpnMobileManagerTest {
    @get:Rule
    val standIn = ApiStandIn()
    private val api get() = standIn.api


    /**
     * Gives null both when no subscription is remarked PAID and when several are, so the !! uses
     * below fail on duplicates as well as on absence.
     */
    private fun paidSubscription() = MmkvManager.decodeSubscriptions().singleOrNull { it.subscription.remarks == "PAID" }

    /**
     * The stored routing ruleset text, or empty when unset, so the contains checks never meet
     * null.
     */
    private fun rulesets() = MmkvManager.decodeSettingsString(SettingsManager.PREF_ROUTING_RULESET).orEmpty()

    private fun loginPaidAccount() {
        api.payAccount("user@mail.test", "secret")
        assertTrue(PaidVpnMobileManager.login(app, " User@Mail.test ", "secret").activated)
    }

    @Test
    fun subscriptionUrlActivatesInsteadOfACode() {
        assertTrue(PaidVpnMobileManager.activate(app, api.payActivationCode()))
        val url = paidSubscription()!!.subscription.url
        PaidVpnMobileManager.logout()

        // The test expects the subscription's share links to import as three servers.
        assertTrue(PaidVpnMobileManager.activate(app, url))
        assertEquals(3, MmkvManager.decodeServerList(paidSubscription()!!.guid).size)
        assertFalse(PaidVpnMobileManager.activate(app, "$url-unknown"))
    }

    @Test
    fun loginWithEmailAndPassword() {
        api.payAccount("user@mail.test", "secret")
        // A wrong password gets 401 invalid_credentials, which comes back as the result's error
        // and leaves no access.
        val refused = PaidVpnMobileManager.login(app, "user@mail.test", "wrong")
        assertEquals("invalid_credentials", refused.error)
        assertFalse(PaidVpnMobileManager.hasActiveAccess())

        loginPaidAccount()
        assertTrue(PaidVpnMobileManager.hasActiveAccess())
        assertTrue(PaidVpnMobileManager.hasAccessToken())
        assertTrue(PaidVpnMobileManager.hasUsableConfig())
    }

    @Test
    fun refreshUsesTheTokenAndFallsBackToRestore() {
        // Nothing has logged in yet, so there is no token to refresh with and both calls fail.
        assertFalse(PaidVpnMobileManager.refreshAccessFromApi(app))
        assertFalse(PaidVpnMobileManager.ensureAccessReady(app))
        loginPaidAccount()
        assertFalse(PaidVpnMobileManager.shouldAutoRefreshAccess(3600))
        assertTrue(PaidVpnMobileManager.shouldAutoRefreshAccess(0))

        // Zeroing the stored expiry makes access look lapsed, so ensureAccessReady must go to the
        // API; the test expects both /me and /config among the requests.
        MmkvManager.encodeSettings("paidvpn_mobile_active_until", 0L)
        assertTrue(PaidVpnMobileManager.ensureAccessReady(app))
        assertTrue(api.requests.containsAll(listOf("GET /api/mobile/v1/me", "GET /api/mobile/v1/config")))
        assertTrue(PaidVpnMobileManager.hasActiveAccess())

        MmkvManager.encodeSettings("paidvpn_mobile_access_token", "rejected")
        assertTrue(PaidVpnMobileManager.refreshAccessFromApi(app))
        assertTrue(api.requests.contains("POST /api/mobile/v1/restore"))
        assertNotEquals("rejected", PaidVpnMobileManager.accessToken())
    }

    @Test
    fun demoWaitsForItsOrderToBePaid() {
        val demo = PaidVpnMobileManager.startDemoAccess(app)
        assertFalse(demo.activated)
        assertEquals("order_pending", demo.error)
        assertEquals(demo.orderId, PaidVpnMobileManager.pendingOrderId())
        assertEquals(PaidVpnMobileManager.PendingOrderRefreshResult(false, false), PaidVpnMobileManager.refreshPendingOrder(app))

        // payOrder gives the order three days, so the next poll gets the paid reply that also
        // extends the install's access. The manager then clears the pending order id.
        api.payOrder(demo.orderId)
        assertEquals(PaidVpnMobileManager.PendingOrderRefreshResult(true, true), PaidVpnMobileManager.refreshPendingOrder(app))
        assertEquals("", PaidVpnMobileManager.pendingOrderId())
        assertTrue(PaidVpnMobileManager.hasActiveAccess())
    }

    @Test
    fun promoCodeIsAppliedOnce() {
        // A blank code is refused before anything is sent, as the empty request log shows.
        assertEquals("promo_code_invalid", PaidVpnMobileManager.applyPromoCode(app, "  ").error)
        assertTrue(api.requests.isEmpty())

        val promo = api.payPromoCode()
        assertTrue(PaidVpnMobileManager.applyPromoCode(app, " $promo ").activated)
        assertTrue(PaidVpnMobileManager.hasActiveAccess())
        assertEquals("promo_code_invalid", PaidVpnMobileManager.applyPromoCode(app, promo).error)
    }

    @Test
    fun developerContactAndTelegramBind() {
        // With an empty message the test expects a fixed default text for the settings screen,
        // sent together with the install id.
        assertTrue(PaidVpnMobileManager.requestDeveloperContact("settings", ""))
        val message = api.contactMessages.single()
        assertEquals("settings", message["screen"].asString)
        assertEquals("Пользователь нажал кнопку «Предложить идею».", message["message"].asString)
        assertEquals(PaidVpnMobileManager.currentInstallId(), message["install_id"].asString)

        val url = PaidVpnMobileManager.telegramBindUrl()
        assertTrue(url, url.startsWith("https://t.me/"))
        assertEquals(url, PaidVpnMobileManager.telegramBindUrl())
    }

    @Test
    fun adblockIsRequestedThenSwitchedLocally() {
        assertEquals("access_token_missing", PaidVpnMobileManager.requestAdblock(app).error)
        loginPaidAccount()
        assertFalse(PaidVpnMobileManager.hasAdblockAccess())

        val result = PaidVpnMobileManager.requestAdblock(app)
        assertTrue(result.ok && result.enabled)
        assertEquals("enabled", result.status)
        assertEquals("enabled", PaidVpnMobileManager.adblockStatus())
        assertEquals("Реклама блокируется", PaidVpnMobileManager.adblockMessage())
        assertTrue(PaidVpnMobileManager.isAdblockEnabled())
        assertTrue(rulesets().contains("\"block\""))

        // Switching adblock off locally keeps the granted access but takes the block rule out of
        // the ruleset.
        PaidVpnMobileManager.setAdblockLocalEnabled(app, false)
        assertTrue(PaidVpnMobileManager.hasAdblockAccess())
        assertFalse(PaidVpnMobileManager.isAdblockEnabled())
        assertFalse(rulesets().contains("\"block\""))
        // A refresh that reports adblock still granted keeps the user's choice
        assertTrue(PaidVpnMobileManager.refreshAccessFromApi(app))
        assertFalse(PaidVpnMobileManager.isAdblockEnabled())
    }

    @Test
    fun accessStateAndServerSelection() {
        val builtIn = listOf("https://mobile.vpn.example", "http://203.0.113.10:8088", "http://203.0.113.11:8088")
        // The remembered address set by the rule comes first, followed by the built-in addresses
        // in a fixed order.
        assertEquals(listOf(api.baseUrl) + builtIn, PaidVpnMobileManager.apiBaseUrlCandidates())
        assertFalse(PaidVpnMobileManager.hasExpiredAccess())
        assertEquals(null, PaidVpnMobileManager.selectedServerEndpoint())

        assertTrue(PaidVpnMobileManager.activate(app, api.payActivationCode()))
        val activeUntil = PaidVpnMobileManager.currentActiveUntil()
        // The boundary is strict. At activeUntil - 1 access is active; at activeUntil itself it
        // counts as expired and no longer active.
        assertTrue(PaidVpnMobileManager.hasActiveAccess(activeUntil - 1))
        assertTrue(PaidVpnMobileManager.hasExpiredAccess(activeUntil))
        assertFalse(PaidVpnMobileManager.hasActiveAccess(activeUntil))
        // After activation the first imported server is the selected one.
        assertEquals(PaidVpnMobileManager.ServerEndpoint("nl1.vpn.test", 443), PaidVpnMobileManager.selectedServerEndpoint())

        val servers = MmkvManager.decodeServerList(paidSubscription()!!.guid)
        MmkvManager.setSelectServer(servers[1])
        assertEquals(PaidVpnMobileManager.ServerEndpoint("de1.vpn.test", 8443), PaidVpnMobileManager.selectedServerEndpoint())
        // selectPrimaryServer moves the selection back from the second server to the first in the
        // paid subscription's list.
        assertTrue(PaidVpnMobileManager.selectPrimaryServer(paidSubscription()!!.guid))
        assertEquals(servers[0], MmkvManager.getSelectServer())

        // The bootstrap list that the API sent comes before the built-in addresses
        MmkvManager.removeSettings("paidvpn_mobile_api_base_url")
        assertEquals(api.baseUrl, PaidVpnMobileManager.apiBaseUrlCandidates().first())
    }

    @Test
    fun secretsGoToNoPlainHttpFallback() = viaPlainHttpFallbacks(api) {
        api.payAccount("user@mail.test", "secret")
        assertEquals("network_error", PaidVpnMobileManager.login(app, "user@mail.test", "secret").error)
        MmkvManager.encodeSettings("paidvpn_mobile_access_token", "token")
        assertEquals("network_error", PaidVpnMobileManager.requestAdblock(app).error)
        // What carries no secret still reaches the fallback
        PaidVpnMobileManager.startDemoAccess(app)
        assertEquals(listOf("POST /api/mobile/v1/demo"), api.requests)
    }

    @Test
    fun logoutClearsAccessAndThePaidSubscription() {
        // Logout must undo everything set up before it: token, access, adblock, the pending demo
        // order, the PAID subscription and every stored server.
        loginPaidAccount()
        PaidVpnMobileManager.requestAdblock(app)
        PaidVpnMobileManager.startDemoAccess(app)
        PaidVpnMobileManager.logout()

        assertFalse(PaidVpnMobileManager.hasAccessToken())
        assertFalse(PaidVpnMobileManager.hasActiveAccess())
        assertFalse(PaidVpnMobileManager.hasAdblockAccess())
        assertEquals("", PaidVpnMobileManager.pendingOrderId())
        assertEquals(null, paidSubscription())
        assertTrue(MmkvManager.decodeAllServerList().isEmpty())
    }

    @Test
    fun routingAssetsAreDownloadedAfterActivation() {
        assertTrue(PaidVpnMobileManager.activate(app, api.payActivationCode()))
        // Downloading happens in the background, so the test idles the main looper until the
        // ruleset mentions geosite.
        waitUntil { rulesets().contains("geosite:") }
        assertTrue(File(Utils.userAssetPath(app), "geosite.dat").length() > 1024)
        assertTrue(SettingsManager.hasPaidVpnGeoData(app))
    }
}
