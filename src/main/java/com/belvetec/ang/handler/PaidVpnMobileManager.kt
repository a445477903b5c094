/*
 * Manages the paid VPN account: it talks to a JSON mobile API, keeps the returned access state in
 * MMKV settings, and turns the returned subscription URL into imported and selected server
 * profiles. Each public entry point (activation, login, demo, promo, restore, refresh, order
 * polling) sends a payload carrying the persistent install id. A successful reply passes through
 * saveActivation, which stores the token, expiry, active-until time, adblock features and
 * bootstrap URL lists. applyServerAccess then imports the subscription, selects a server and
 * downloads routing assets in the background. All HTTP goes through apiRequest, which tries a
 * ranked list of base URLs and remembers the first one that answers with success.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.os.Build
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.io.File
import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object PaidVpnMobileManager {
    /**
     * Remarks value that tags the managed subscription and every profile imported from it; logout
     * and importPaidVpnSubscription find that subscription by this value.
     */
    private const val PAIDVPN_SUBSCRIPTION_REMARKS = "PAID"
    private const val PAIDVPN_ROUTING_PRESET_INDEX = 5
    /**
     * These keys name the MMKV settings that carry state between calls; logout clears access,
     * order and adblock state but never the install id or the remembered base URLs.
     */
    private const val PREF_INSTALL_ID = "paidvpn_mobile_install_id"
    private const val PREF_ACCESS_TOKEN = "paidvpn_mobile_access_token"
    private const val PREF_TOKEN_EXPIRES_AT = "paidvpn_mobile_token_expires_at"
    private const val PREF_ACTIVE_UNTIL = "paidvpn_mobile_active_until"
    private const val PREF_ADBLOCK_ENABLED = "paidvpn_mobile_adblock_enabled"
    private const val PREF_ADBLOCK_LOCAL_ENABLED = "paidvpn_mobile_adblock_local_enabled"
    private const val PREF_ADBLOCK_STATUS = "paidvpn_mobile_adblock_status"
    private const val PREF_ADBLOCK_MESSAGE = "paidvpn_mobile_adblock_message"
    private const val PREF_API_BASE_URL = "paidvpn_mobile_api_base_url"
    private const val PREF_API_BASE_URLS = "paidvpn_mobile_api_base_urls"
    private const val PREF_SUBSCRIPTION_BASE_URLS = "paidvpn_mobile_subscription_base_urls"
    private const val PREF_LAST_REFRESH_AT = "paidvpn_mobile_last_refresh_at"
    private const val PREF_PENDING_ORDER_ID = "paidvpn_mobile_pending_order_id"
    private const val MOBILE_APP_VERSION = "0.2.2"
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Candidate base URLs are tried one after another, so a request that fails everywhere can take
     * several of these 20-second call limits before apiRequest gives up.
     */
    private val httpClient = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Built only when the selected profile has a non-blank host and a port that parses as an
     * integer.
     */
    data class ServerEndpoint(
        val host: String,
        val port: Int
    )

    /**
     * error holds the server's error code, or network_error or invalid_response when there is no
     * usable reply; orderId is set when the server created an order that refreshPendingOrder can
     * poll later.
     */
    data class DemoAccessResult(
        val activated: Boolean,
        val error: String = "",
        val message: String = "",
        val telegramUrl: String = "",
        val orderId: String = ""
    )

    /**
     * confirmed is true once the server reports the order as paid or returns a subscription URL,
     * even when the import that follows fails.
     */
    data class PendingOrderRefreshResult(
        val activated: Boolean,
        val confirmed: Boolean = false
    )

    data class LoginResult(
        val activated: Boolean,
        val error: String = "",
        val message: String = ""
    )

    data class PromoCodeResult(
        val activated: Boolean,
        val error: String = "",
        val message: String = ""
    )

    /**
     * ok is true only for a 2xx reply whose body is a JSON object; enabled falls back to the local
     * effective adblock state when the reply omits it.
     */
    data class AdblockRequestResult(
        val ok: Boolean,
        val status: String = "",
        val enabled: Boolean = false,
        val message: String = "",
        val error: String = ""
    )

    /**
     * obj is null when the body is not a JSON object; successful mirrors OkHttp's 2xx check;
     * baseUrl records which candidate answered so it can be remembered.
     */
    private data class ApiResponse(
        val statusCode: Int,
        val obj: JsonObject?,
        val successful: Boolean,
        val baseUrl: String
    )

    /**
     * Six-digit input is exchanged for access data at /activate; any other input is wrapped as if
     * the server had returned it as subscription_url, so a pasted link or config text goes through
     * the same import path. Returns false when the code lookup gives no reply object.
     */
    fun activate(context: Context, activationInput: String): Boolean {
        val input = activationInput.trim()
        val activation = if (isActivationCode(input)) {
            fetchAccessByActivationCode(input) ?: return false
        } else {
            JsonObject().apply { addProperty("subscription_url", input) }
        }
        return applyServerAccess(context, activation)
    }

    /**
     * The email is trimmed and lowercased and the password is sent unchanged; because the payload
     * has a password field, apiRequest only uses HTTPS or loopback base URLs for this call.
     */
    fun login(context: Context, email: String, password: String): LoginResult {
        val payload = mobilePayload()
        payload.addProperty("email", email.trim().lowercase())
        payload.addProperty("password", password)
        return runCatching {
            val response = apiPost("/api/mobile/v1/login", payload)
                ?: return@runCatching LoginResult(false, "network_error")
            val obj = response.obj
            if (!response.successful || obj == null) {
                return@runCatching LoginResult(
                    false,
                    apiErrorCode(obj),
                    apiMessage(obj)
                )
            }

            // Storing the token first means the access is kept even if the import inside
            // applyServerAccess then fails.
            saveActivation(obj)
            MmkvManager.encodeSettings(PREF_PENDING_ORDER_ID, "")
            LoginResult(applyServerAccess(context, obj))
        }.onFailure { throwable ->
            LogUtil.e("", "Paid VPN mobile login failed", throwable)
        }.getOrDefault(LoginResult(false, "network_error"))
    }

    /**
     * With no stored token this falls back to restore by install id. Otherwise it calls /me and
     * then /config with the token, merges the /me fields into the config reply, saves the result
     * and imports its subscription. Any missing reply or rejected token also falls back to
     * restore.
     */
    fun refreshAccessFromApi(context: Context): Boolean {
        val token = accessToken()
        if (token.isBlank()) {
            return restoreAccessFromApi(context)
        }

        return runCatching {
            val meResponse = apiGet("/api/mobile/v1/me", token)
                ?: return@runCatching restoreAccessFromApi(context)
            if (meResponse.statusCode == 401 || meResponse.statusCode == 403) {
                return@runCatching restoreAccessFromApi(context)
            }
            // A failed /me is not fatal: its data is left out of the merge, and the config call
            // alone decides the result.
            val meObj = if (meResponse.successful) meResponse.obj else null
            meObj?.let { saveActivation(it) }

            val configResponse = apiGet("/api/mobile/v1/config", token)
                ?: return@runCatching restoreAccessFromApi(context)
            if (configResponse.statusCode == 401 || configResponse.statusCode == 403) {
                return@runCatching restoreAccessFromApi(context)
            }
            if (!configResponse.successful) {
                return@runCatching false
            }

            val obj = configResponse.obj ?: return@runCatching false
            // Fields from /me overwrite the same fields in the config reply; for example an
            // active_until that is nested under subscription in /me is lifted to the top level and
            // wins over the config value.
            meObj?.let { mergeAccessState(obj, it) }
            saveActivation(obj)
            MmkvManager.encodeSettings(
                PREF_LAST_REFRESH_AT,
                System.currentTimeMillis() / 1000L
            )
            applyServerAccess(context, obj)
        }.onFailure { throwable ->
            LogUtil.e("", "Paid VPN mobile refresh failed", throwable)
        }.getOrDefault(false)
    }

    /**
     * Sends only the install-id payload with no token, so the server can restore access for this
     * device after the token is lost or rejected.
     */
    private fun restoreAccessFromApi(context: Context): Boolean {
        return runCatching {
            val response = apiPost("/api/mobile/v1/restore", mobilePayload()) ?: return@runCatching false
            if (!response.successful) {
                return@runCatching false
            }
            val obj = response.obj ?: return@runCatching false
            saveActivation(obj)
            MmkvManager.encodeSettings(
                PREF_LAST_REFRESH_AT,
                System.currentTimeMillis() / 1000L
            )
            applyServerAccess(context, obj)
        }.onFailure { throwable ->
            LogUtil.e("", "Paid VPN mobile restore failed", throwable)
        }.getOrDefault(false)
    }

    /**
     * A non-2xx reply may carry a link (telegram_url, else registration_url) that the caller can
     * show instead of demo access.
     */
    fun startDemoAccess(context: Context): DemoAccessResult {
        return runCatching {
            val response = apiPost("/api/mobile/v1/demo", mobilePayload())
                ?: return@runCatching DemoAccessResult(false, "network_error")
            val obj = response.obj
            if (!response.successful) {
                val error = apiErrorCode(obj)
                val message = apiMessage(obj)
                val telegramUrl = obj?.get("telegram_url")?.asString
                    ?: obj?.get("registration_url")?.asString
                    .orEmpty()
                return@runCatching DemoAccessResult(false, error, message, telegramUrl)
            }

            if (obj == null) {
                return@runCatching DemoAccessResult(false, "invalid_response")
            }
            val error = apiErrorCode(obj)
            // The pending order id is stored before success is decided, so a demo request that
            // created an order but returned an error can still be followed up with
            // refreshPendingOrder.
            val orderId = savePendingOrderFromResponse(obj)
            // An error code alone does not fail the request: a reply that has both an error and a
            // subscription_url still goes on to activation.
            if (error.isNotBlank() && obj.get("subscription_url")?.asString.isNullOrBlank()) {
                return@runCatching DemoAccessResult(
                    false,
                    error,
                    apiMessage(obj),
                    orderId = orderId
                )
            }
            saveActivation(obj)
            MmkvManager.encodeSettings(PREF_PENDING_ORDER_ID, "")
            DemoAccessResult(applyServerAccess(context, obj))
        }.onFailure { throwable ->
            LogUtil.e("", "Paid VPN mobile demo failed", throwable)
        }.getOrDefault(DemoAccessResult(false, "network_error"))
    }

    /**
     * A blank code is rejected locally with promo_code_invalid and no request; the code is
     * otherwise sent trimmed.
     */
    fun applyPromoCode(context: Context, promoCode: String): PromoCodeResult {
        val normalizedCode = promoCode.trim()
        if (normalizedCode.isBlank()) {
            return PromoCodeResult(false, "promo_code_invalid")
        }

        val payload = mobilePayload().apply {
            addProperty("promo_code", normalizedCode)
        }
        return runCatching {
            val response = apiPost("/api/mobile/v1/promo", payload)
                ?: return@runCatching PromoCodeResult(false, "network_error")
            val obj = response.obj
            if (!response.successful || obj == null) {
                return@runCatching PromoCodeResult(
                    false,
                    apiErrorCode(obj),
                    apiMessage(obj)
                )
            }
            saveActivation(obj)
            MmkvManager.encodeSettings(PREF_PENDING_ORDER_ID, "")
            PromoCodeResult(applyServerAccess(context, obj))
        }.onFailure { throwable ->
            LogUtil.e("", "Paid VPN mobile promo failed", throwable)
        }.getOrDefault(PromoCodeResult(false, "network_error"))
    }

    /**
     * A blank message is replaced by a fixed default text. The token is attached only when one is
     * stored, and with a token apiRequest skips plain-HTTP base URLs.
     */
    fun requestDeveloperContact(screen: String, message: String): Boolean {
        val payload = mobilePayload().apply {
            addProperty("screen", screen)
            addProperty(
                "message",
                message.ifBlank { "Пользователь нажал кнопку «Предложить идею»." }
            )
        }
        return runCatching {
            val response = apiPost("/api/mobile/v1/developer/contact", payload, accessToken())
            response?.successful == true
        }.onFailure { throwable ->
            LogUtil.e("", "Paid VPN developer contact failed", throwable)
        }.getOrDefault(false)
    }

    /**
     * Returns telegram_url when it is non-blank, else registration_url, and an empty string on any
     * failure or non-2xx reply.
     */
    fun telegramBindUrl(): String {
        return runCatching {
            val response = apiPost("/api/mobile/v1/telegram/bind", mobilePayload()) ?: return@runCatching ""
            if (!response.successful) {
                return@runCatching ""
            }
            response.obj?.get("telegram_url")?.asString
                ?.takeIf { it.isNotBlank() }
                ?: response.obj?.get("registration_url")?.asString.orEmpty()
        }.onFailure { throwable ->
            LogUtil.e("", "Paid VPN Telegram bind URL failed", throwable)
        }.getOrDefault("")
    }

    fun pendingOrderId(): String {
        return MmkvManager.decodeSettingsString(PREF_PENDING_ORDER_ID).orEmpty()
    }

    /**
     * Reads order.public_id; only a non-blank id overwrites the stored one, so a reply without an
     * order keeps an earlier pending id.
     */
    private fun savePendingOrderFromResponse(obj: JsonObject?): String {
        val orderId = obj?.get("order")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.get("public_id")
            ?.asString
            ?.takeIf { it.isNotBlank() }
            .orEmpty()
        if (orderId.isNotBlank()) {
            MmkvManager.encodeSettings(PREF_PENDING_ORDER_ID, orderId)
        }
        return orderId
    }

    /**
     * Requires both a stored token and a base URL. Example: minIntervalSeconds 3600, last refresh
     * at 1000 and now 4500 gives 3500, so false; a never-set last refresh of 0 gives true at once.
     */
    fun shouldAutoRefreshAccess(minIntervalSeconds: Long): Boolean {
        val hasGeneratedAccess = !accessToken().isBlank() && isMobileApiConfigured()
        if (!hasGeneratedAccess) {
            return false
        }

        val now = System.currentTimeMillis() / 1000L
        val lastRefreshAt = MmkvManager.decodeSettingsLong(PREF_LAST_REFRESH_AT, 0L)
        return now - lastRefreshAt >= minIntervalSeconds
    }

    fun hasAccessToken(): Boolean {
        return !accessToken().isBlank()
    }

    /**
     * Only local state is cleared here; no logout request is sent.
     */
    fun logout() {
        MmkvManager.removeSettings(PREF_ACCESS_TOKEN)
        MmkvManager.removeSettings(PREF_TOKEN_EXPIRES_AT)
        MmkvManager.encodeSettings(PREF_ACTIVE_UNTIL, 0L)
        MmkvManager.encodeSettings(PREF_LAST_REFRESH_AT, 0L)
        MmkvManager.encodeSettings(PREF_PENDING_ORDER_ID, "")
        MmkvManager.encodeSettings(PREF_ADBLOCK_ENABLED, false)
        MmkvManager.encodeSettings(PREF_ADBLOCK_LOCAL_ENABLED, false)
        MmkvManager.encodeSettings(PREF_ADBLOCK_STATUS, "")
        MmkvManager.encodeSettings(PREF_ADBLOCK_MESSAGE, "")

        // Every subscription tagged with the paid remarks is removed, not only the one last
        // imported.
        MmkvManager.decodeSubscriptions()
            .filter { it.subscription.remarks == PAIDVPN_SUBSCRIPTION_REMARKS }
            .forEach { MmkvManager.removeSubscription(it.guid) }
    }

    fun accessToken(): String {
        return MmkvManager.decodeSettingsString(PREF_ACCESS_TOKEN).orEmpty()
    }

    fun currentActiveUntil(): Long {
        return MmkvManager.decodeSettingsLong(PREF_ACTIVE_UNTIL, 0L)
    }

    /**
     * Example: activeUntil 1000 and now 999 gives true; at now 1000 it is already false.
     */
    fun hasActiveAccess(nowSeconds: Long = System.currentTimeMillis() / 1000L): Boolean {
        return currentActiveUntil() > nowSeconds
    }

    /**
     * A stored 0 means access was never granted or was logged out, so it counts as neither active
     * nor expired; activeUntil 1000 at now 1000 counts as expired.
     */
    fun hasExpiredAccess(nowSeconds: Long = System.currentTimeMillis() / 1000L): Boolean {
        val activeUntil = currentActiveUntil()
        return activeUntil > 0 && activeUntil <= nowSeconds
    }

    fun currentInstallId(): String {
        return installId()
    }

    fun apiBaseUrl(): String? {
        return mobileApiBaseUrl()
    }

    /**
     * Returns at once when access time and a server profile are both present. Without a token no
     * network call is made; otherwise a refresh must succeed and both checks must pass again.
     */
    fun ensureAccessReady(context: Context): Boolean {
        val isReady = hasActiveAccess() && hasUsableConfig()
        if (isReady) {
            return true
        }
        if (!hasAccessToken()) {
            return false
        }

        val refreshed = refreshAccessFromApi(context)
        return refreshed && hasActiveAccess() && hasUsableConfig()
    }

    /**
     * Polls the stored order with the install id as a header instead of a token. Returns not
     * activated when there is no pending order or no usable reply.
     */
    fun refreshPendingOrder(context: Context): PendingOrderRefreshResult {
        val orderId = pendingOrderId()
        if (orderId.isBlank()) {
            return PendingOrderRefreshResult(false)
        }

        return runCatching {
            val response = apiGet(
                "/api/mobile/v1/orders/${orderId}",
                headers = mapOf("X-Install-Id" to installId())
            )
                ?: return@runCatching PendingOrderRefreshResult(false)
            if (!response.successful) {
                return@runCatching PendingOrderRefreshResult(false)
            }

            val obj = response.obj ?: return@runCatching PendingOrderRefreshResult(false)
            // Prefers order.status and falls back to a top-level status.
            val statusValue = obj.get("order")
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.get("status")
                ?.asString
                ?: obj.get("status")?.asString
                .orEmpty()
            // Without a subscription URL the order counts as confirmed only when its status equals
            // paid, ignoring case.
            if (obj.get("subscription_url")?.asString.isNullOrBlank()) {
                return@runCatching PendingOrderRefreshResult(
                    false,
                    statusValue.equals("paid", ignoreCase = true)
                )
            }
            saveActivation(obj)
            val activated = applyServerAccess(context, obj)
            // The pending id is kept when the import fails, so the next poll tries the import
            // again.
            if (activated) {
                MmkvManager.encodeSettings(PREF_PENDING_ORDER_ID, "")
            }
            PendingOrderRefreshResult(activated, true)
        }.onFailure { throwable ->
            LogUtil.e("", "Paid VPN mobile order refresh failed", throwable)
        }.getOrDefault(PendingOrderRefreshResult(false))
    }

    fun hasImportedConfig(): Boolean = hasUsableConfig()

    /**
     * Falls back to selectPrimaryServer, so calling this can change the selected server when the
     * current selection is missing or cannot be decoded.
     */
    fun hasUsableConfig(): Boolean {
        val selectedServerGuid = MmkvManager.getSelectServer().orEmpty()
        if (selectedServerGuid.isNotBlank() && MmkvManager.decodeServerConfig(selectedServerGuid) != null) {
            return true
        }

        return selectPrimaryServer()
    }

    /**
     * Picks the first server whose config decodes, from one subscription or from all servers, and
     * makes it the selected server; returns false when none decodes.
     */
    fun selectPrimaryServer(subscriptionId: String? = null): Boolean {
        val serverGuids = if (subscriptionId.isNullOrBlank()) {
            MmkvManager.decodeAllServerList()
        } else {
            MmkvManager.decodeServerList(subscriptionId)
        }

        val firstGuid = serverGuids.firstOrNull {
            MmkvManager.decodeServerConfig(it) != null
        } ?: return false
        MmkvManager.setSelectServer(firstGuid)
        // The subscription id is recorded only when the caller passed one.
        if (subscriptionId != null) {
            MmkvManager.encodeSettings("cache_subscription_id", subscriptionId)
        }
        return true
    }

    /**
     * Example: a profile with port string "443" gives port 443; a non-numeric or missing port
     * gives null.
     */
    fun selectedServerEndpoint(): ServerEndpoint? {
        if (!hasUsableConfig()) {
            return null
        }

        val guid = MmkvManager.getSelectServer().orEmpty()
        val config = MmkvManager.decodeServerConfig(guid) ?: return null
        val host = config.server?.takeIf { it.isNotBlank() } ?: return null
        val port = config.serverPort?.toIntOrNull() ?: return null
        return ServerEndpoint(host, port)
    }

    /**
     * The built-in entries in apiBaseUrlCandidates pass its filters, so this is true unless those
     * filters change.
     */
    fun isMobileApiConfigured(): Boolean {
        return mobileApiBaseUrl() != null
    }

    /**
     * The local switch defaults to true when never stored, but it only counts while the server
     * grants adblock.
     */
    fun isAdblockEnabled(): Boolean {
        return hasAdblockAccess() &&
            MmkvManager.decodeSettingsBool(PREF_ADBLOCK_LOCAL_ENABLED, true)
    }

    fun hasAdblockAccess(): Boolean {
        return MmkvManager.decodeSettingsBool(PREF_ADBLOCK_ENABLED, false)
    }

    /**
     * Rulesets are rebuilt at once; for example, turning the switch on without server access still
     * passes false to the rebuild.
     */
    fun setAdblockLocalEnabled(context: Context, enabled: Boolean) {
        MmkvManager.encodeSettings(PREF_ADBLOCK_LOCAL_ENABLED, enabled)
        SettingsManager.resetPaidVpnRoutingRulesets(
            context,
            SettingsManager.hasPaidVpnGeoData(context),
            isAdblockEnabled()
        )
    }

    fun adblockStatus(): String {
        return MmkvManager.decodeSettingsString(PREF_ADBLOCK_STATUS).orEmpty()
    }

    fun adblockMessage(): String {
        return MmkvManager.decodeSettingsString(PREF_ADBLOCK_MESSAGE).orEmpty()
    }

    /**
     * Needs a stored token and never falls back to restore. saveActivation applies the returned
     * features before the rulesets are rebuilt, so the rebuild sees the new grant.
     */
    fun requestAdblock(context: Context): AdblockRequestResult {
        val token = accessToken()
        if (token.isBlank()) {
            return AdblockRequestResult(false, error = "access_token_missing")
        }

        return runCatching {
            val response = apiPost("/api/mobile/v1/adblock/request", mobilePayload(), token)
                ?: return@runCatching AdblockRequestResult(false, error = "network_error")
            val obj = response.obj
            if (!response.successful || obj == null) {
                return@runCatching AdblockRequestResult(
                    false,
                    message = apiMessage(obj),
                    error = apiErrorCode(obj)
                )
            }

            saveActivation(obj)
            SettingsManager.resetPaidVpnRoutingRulesets(
                context,
                SettingsManager.hasPaidVpnGeoData(context),
                isAdblockEnabled()
            )
            val adblock = obj.get("features")
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.get("adblock")
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
            // status prefers the top-level status and then features.adblock.status.
            AdblockRequestResult(
                ok = true,
                status = obj.get("status")?.asString ?: adblock?.get("status")?.asString.orEmpty(),
                enabled = adblock?.get("enabled")?.asBoolean ?: isAdblockEnabled(),
                message = apiMessage(obj)
            )
        }.onFailure { throwable ->
            LogUtil.e("", "Paid VPN mobile adblock request failed", throwable)
        }.getOrDefault(AdblockRequestResult(false, error = "network_error"))
    }

    /**
     * Returns false when the reply has no non-blank subscription_url, after saving any bootstrap
     * URLs it carries.
     */
    private fun applyServerAccess(context: Context, response: JsonObject): Boolean {
        saveBootstrap(response)
        val url = response.get("subscription_url")?.asString?.takeIf { it.isNotBlank() } ?: return false
        val preferGeoRouting = SettingsManager.hasPaidVpnGeoData(context)
        val imported = importAccessLink(context, url, preferGeoRouting)
        if (imported) {
            // The application context is passed because the download thread can outlive the
            // caller.
            syncRoutingAssetsAsync(context.applicationContext, response)
        }
        return imported
    }

    private fun importAccessLink(
        context: Context,
        accessLink: String,
        preferGeoRouting: Boolean
    ): Boolean {
        // Rulesets are rebuilt before the import, using the geo-data flag known at this time; the
        // background asset sync rebuilds them again afterwards.
        SettingsManager.resetPaidVpnRoutingRulesets(
            context,
            preferGeoRouting,
            isAdblockEnabled()
        )

        return if (isSubscriptionUrl(accessLink)) {
            importPaidVpnSubscription(accessLink)
        } else {
            // Text that is not an http(s) URL is imported as config entries; if no usable server
            // results, all subscriptions are updated and usability is checked again.
            AngConfigManager.importBatchConfig(accessLink, "", false)
            if (!hasImportedConfig()) {
                AngConfigManager.updateConfigViaSubAll()
            }
            hasImportedConfig()
        }
    }

    /**
     * Reuses the subscription found by paid remarks or by equal URL, otherwise makes a new guid,
     * then tries each candidate URL in order. The first update that yields at least one config
     * selects a server and ends the loop.
     */
    private fun importPaidVpnSubscription(subscriptionUrl: String): Boolean {
        val existing = MmkvManager.decodeSubscriptions()
            .firstOrNull {
                it.subscription.remarks == PAIDVPN_SUBSCRIPTION_REMARKS ||
                    it.subscription.url == subscriptionUrl
            }
        // A blank guid would store the subscription under an empty key, so import stops there.
        val subscriptionId = existing?.guid ?: Utils.getUuid()
        if (subscriptionId.isBlank()) {
            return false
        }

        for (candidateUrl in subscriptionUrlCandidates(subscriptionUrl)) {
            val subscription = existing?.subscription ?: SubscriptionItem()
            subscription.remarks = PAIDVPN_SUBSCRIPTION_REMARKS
            subscription.url = candidateUrl
            subscription.enabled = true
            subscription.autoUpdate = true
            subscription.allowInsecureUrl = true
            subscription.userAgent = ""
            // The subscription is stored before updating because the update reads the URL from the
            // cache object passed to it.
            MmkvManager.encodeSubscription(subscriptionId, subscription)

            val result = AngConfigManager.updateConfigViaSub(
                SubscriptionCache(subscriptionId, subscription)
            )
            // Profiles are retagged after every attempt, including attempts that yield no configs.
            sanitizePaidVpnProfiles(subscriptionId)
            if (result.configCount > 0) {
                selectPrimaryServer(subscriptionId)
                return true
            }
        }

        return false
    }

    /**
     * Every profile of the subscription gets the paid remarks and description and is bound to the
     * subscription id, then is written back.
     */
    private fun sanitizePaidVpnProfiles(subscriptionId: String) {
        if (subscriptionId.isBlank()) return

        MmkvManager.decodeServerList(subscriptionId).forEach { guid ->
            val profile = MmkvManager.decodeServerConfig(guid) ?: return@forEach
            profile.remarks = PAIDVPN_SUBSCRIPTION_REMARKS
            profile.description = PAIDVPN_SUBSCRIPTION_REMARKS
            profile.subscriptionId = subscriptionId
            MmkvManager.encodeServerConfig(guid, profile)
        }
    }

    /**
     * The prefix check uses the lowercased value, while Utils.isValidUrl receives the value as
     * given.
     */
    private fun isSubscriptionUrl(value: String): Boolean {
        val normalized = value.trim().lowercase()
        return (normalized.startsWith("http://") || normalized.startsWith("https://")) &&
            Utils.isValidUrl(value)
    }

    /**
     * The code is sent as typed after trimming; on any failure or non-2xx reply this returns null,
     * which makes activate return false.
     */
    private fun fetchAccessByActivationCode(code: String): JsonObject? {
        val payload = mobilePayload().apply {
            addProperty("activation_code", code)
        }
        return runCatching {
            val response = apiPost("/api/mobile/v1/activate", payload) ?: return@runCatching null
            if (!response.successful) {
                return@runCatching null
            }
            val obj = response.obj ?: return@runCatching null
            saveActivation(obj)
            obj
        }.onFailure { throwable ->
            LogUtil.e("", "Paid VPN mobile activation failed", throwable)
        }.getOrNull()
    }

    private fun syncRoutingAssets(context: Context, response: JsonObject): Boolean {
        // Without a routing_assets array nothing is downloaded, and the result is whether geo data
        // already exists.
        val assetsJson = response.get("routing_assets")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return SettingsManager.hasPaidVpnGeoData(context)
        val assetDir = Utils.userAssetPath(context)
        if (assetDir.isNullOrBlank()) return false

        val dir = File(assetDir)
        dir.mkdirs()

        assetsJson.forEach { element ->
            if (!element.isJsonObject) return@forEach

            val asset = element.asJsonObject
            val name = asset.get("name")?.asString.orEmpty()
            val url = asset.get("url")?.asString.orEmpty()
            // Only names on the fixed list in isAllowedRoutingAsset are written, so a reply cannot
            // choose other file names in the asset directory.
            if (!isAllowedRoutingAsset(name) || url.isBlank()) return@forEach

            // Assets already present with real content are kept
            val target = File(dir, name)
            // Example: an existing 1024-byte file is downloaded again, while a 1025-byte file is
            // kept.
            if (target.isFile && target.length() > 1024) return@forEach

            // Downloading to a .tmp file and renaming it means a failed download leaves the
            // previous target file in place.
            val temp = File(dir, "$name.tmp")
            val downloaded = HttpUtil.downloadToFile(
                UrlContentRequest(url, 30000),
                temp
            )
            if (downloaded) {
                if (target.exists()) target.delete()
                temp.renameTo(target)
            } else {
                temp.delete()
            }
        }

        // The return value reflects the files on disk after the loop, not whether each download
        // succeeded.
        return SettingsManager.hasPaidVpnGeoData(context)
    }

    private fun syncRoutingAssetsAsync(context: Context, response: JsonObject) {
        Thread {
            runCatching {
                val hasGeoData = syncRoutingAssets(context, response)
                SettingsManager.resetPaidVpnRoutingRulesets(
                    context,
                    hasGeoData,
                    isAdblockEnabled()
                )
            }.onFailure {
                LogUtil.w("", "Paid VPN routing assets sync failed")
            }
        }.apply {
            name = "paidvpn-routing-assets"
            // As a daemon thread it does not keep the process alive; failures are only logged.
            isDaemon = true
        }.start()
    }

    private fun isAllowedRoutingAsset(name: String): Boolean {
        return when (name) {
            "",
            "geosite.dat",
            "" -> true
            else -> false
        }
    }

    /**
     * Each request body carries these three fields. Example: a manufacturer "Acme" and a model
     * "X1" give the device name "Acme X1".
     */
    private fun mobilePayload(): JsonObject {
        return JsonObject().apply {
            addProperty("install_id", installId())
            addProperty(
                "device_name",
                listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim()
            )
            addProperty("app_version", MOBILE_APP_VERSION)
        }
    }

    /**
     * The install id is created once and then reused; it identifies the device to restore, demo,
     * order polling and other calls.
     */
    private fun installId(): String {
        val existing = MmkvManager.decodeSettingsString(PREF_INSTALL_ID).orEmpty()
        if (existing.isNotBlank()) {
            return existing
        }

        val created = UUID.randomUUID().toString()
        MmkvManager.encodeSettings(PREF_INSTALL_ID, created)
        return created
    }

    /**
     * Only fields present in the reply are written, so a partial reply keeps the earlier token,
     * expiry or active-until time. The last-refresh time is always reset to now.
     */
    private fun saveActivation(obj: JsonObject) {
        saveBootstrap(obj)
        obj.get("access_token")?.asString?.takeIf { it.isNotBlank() }?.let {
            MmkvManager.encodeSettings(PREF_ACCESS_TOKEN, it)
        }
        obj.get("token_expires_at")?.asLong?.let {
            MmkvManager.encodeSettings(PREF_TOKEN_EXPIRES_AT, it)
        }
        activeUntilFrom(obj)?.let {
            MmkvManager.encodeSettings(PREF_ACTIVE_UNTIL, it)
        }
        saveFeatures(obj)
        MmkvManager.encodeSettings(PREF_LAST_REFRESH_AT, System.currentTimeMillis() / 1000L)
    }

    /**
     * A top-level active_until wins; otherwise subscription.active_until is used, and null when
     * neither exists.
     */
    private fun activeUntilFrom(obj: JsonObject): Long? {
        obj.get("active_until")?.asLong?.let { return it }
        return obj.get("subscription")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.get("active_until")
            ?.asLong
    }

    private fun saveFeatures(obj: JsonObject) {
        val adblock = obj.get("features")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.get("adblock")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?: return

        adblock.get("enabled")?.asBoolean?.let { enabled ->
            // The local switch turns on when adblock is granted anew; while it stays granted, the
            // user's choice holds
            val grantedAnew = enabled && !hasAdblockAccess()
            MmkvManager.encodeSettings(PREF_ADBLOCK_ENABLED, enabled)
            if (grantedAnew) {
                MmkvManager.encodeSettings(PREF_ADBLOCK_LOCAL_ENABLED, true)
            }
            // Revoking the grant also turns off the local switch, so a later grant counts as new
            // and turns it back on.
            if (!enabled) {
                MmkvManager.encodeSettings(PREF_ADBLOCK_LOCAL_ENABLED, false)
            }
        }
        adblock.get("status")?.asString?.let {
            MmkvManager.encodeSettings(PREF_ADBLOCK_STATUS, it)
        }
        adblock.get("message")?.asString?.let {
            MmkvManager.encodeSettings(PREF_ADBLOCK_MESSAGE, it)
        }
    }

    /**
     * Copies the listed keys from /me into the config reply, replacing existing values, so
     * saveActivation stores the /me view of the account.
     */
    private fun mergeAccessState(target: JsonObject, source: JsonObject) {
        listOf(
            "access_token",
            "token_expires_at",
            "active_until",
            "subscription",
            "status",
            "user_id",
            "server_name",
            "features"
        ).forEach { key ->
            source.get(key)?.let { target.add(key, it) }
        }
        activeUntilFrom(source)?.let { target.addProperty("active_until", it) }
    }

    /**
     * GET has no body and is used with a token or with extra headers.
     */
    private fun apiGet(
        path: String,
        token: String = "",
        headers: Map<String, String> = emptyMap()
    ): ApiResponse? {
        return apiRequest("GET", path, null, token, headers)
    }

    private fun apiPost(
        path: String,
        payload: JsonObject,
        token: String = ""
    ): ApiResponse? {
        return apiRequest("POST", path, payload, token)
    }

    /**
     * Tries each candidate base URL in order and returns the first response that is neither a 5xx
     * nor a token rejection; returns null when no candidate gives such a response.
     */
    private fun apiRequest(
        method: String,
        path: String,
        payload: JsonObject?,
        token: String = "",
        headers: Map<String, String> = emptyMap()
    ): ApiResponse? {
        // A password or token goes to no plain-HTTP address but this device's own
        val carriesSecret = token.isNotBlank() || payload?.has("password") == true
        val baseUrls = apiBaseUrlCandidates().filter { !carriesSecret || keepsSecrets(it) }
        for (baseUrl in baseUrls) {
            val requestBuilder = Request.Builder()
                .url("$baseUrl$path")
                .header("Accept", "application/json")
            headers.forEach { (name, value) -> requestBuilder.header(name, value) }
            if (token.isNotBlank()) {
                // Set after the extra headers, so it replaces any Authorization header they
                // supply.
                requestBuilder.header("Authorization", "Bearer $token")
            }
            if (payload != null) {
                requestBuilder.method(method, payload.toString().toRequestBody(jsonMediaType))
            } else {
                requestBuilder.method(method, null)
            }

            // Connection errors and timeouts move on to the next candidate instead of ending the
            // request.
            val response = runCatching {
                httpClient.newCall(requestBuilder.build()).execute().use {
                    val body = it.body.string()
                    ApiResponse(
                        statusCode = it.code,
                        obj = parseJsonObject(body),
                        successful = it.isSuccessful,
                        baseUrl = baseUrl
                    )
                }
            }.onFailure {
                LogUtil.w("", "Paid VPN API failed: $baseUrl$path")
            }.getOrNull() ?: continue

            // Any successful base URL becomes the first candidate next time, and any bootstrap
            // lists in the reply are stored before the caller sees them.
            if (response.successful) {
                rememberApiBaseUrl(response.baseUrl)
                response.obj?.let { saveBootstrap(it) }
            }

            // Move on to the next base URL on server errors or a rejected token
            val shouldTryNext = response.statusCode >= 500 ||
                (token.isNotBlank() && (response.statusCode == 401 || response.statusCode == 403))
            // A 4xx reply such as 400 or 404 is returned at once to the caller; a 503 or a
            // rejected token moves on to the next candidate.
            if (!shouldTryNext) {
                return response
            }
        }

        return null
    }

    /**
     * Order of preference: last successful URL, the stored bootstrap list, then the built-in
     * lists. Entries are split on commas and newlines, trimmed and stripped of trailing slashes;
     * non-http(s) entries are dropped, and duplicates keep their first position.
     */
    fun apiBaseUrlCandidates(): List<String> {
        val rememberedBaseUrl = MmkvManager.decodeSettingsString(PREF_API_BASE_URL).orEmpty()
        val rememberedBaseUrls = MmkvManager.decodeSettingsString(PREF_API_BASE_URLS).orEmpty()
        return sequenceOf(
            rememberedBaseUrl,
            rememberedBaseUrls,
            "https://mobile.vpn.example,http://203.0.113.10:8088,http://203.0.113.11:8088",
            "https://mobile.vpn.example"
        )
            .flatMap { it.split(',', '\n') }
            .map { it.trim().trimEnd('/') }
            .filter { it.startsWith("http://") || it.startsWith("https://") }
            .filterNot { it.contains("api.example.com") }
            .distinct()
            .toList()
    }

    internal fun keepsSecrets(baseUrl: String): Boolean {
        return baseUrl.startsWith("https://") || baseUrl.toHttpUrlOrNull()?.host in setOf("127.0.0.1", "localhost")
    }

    private fun rememberApiBaseUrl(baseUrl: String) {
        if (baseUrl.isBlank()) return
        MmkvManager.encodeSettings(PREF_API_BASE_URL, baseUrl.trimEnd('/'))
    }

    /**
     * Reads the nested bootstrap object, or the reply itself when it holds one of the URL arrays
     * at the top level. A list is replaced only when it still has entries after filtering.
     */
    private fun saveBootstrap(obj: JsonObject) {
        val bootstrap = obj.get("bootstrap")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: if (obj.get("api_base_urls")?.isJsonArray == true || obj.get("subscription_base_urls")?.isJsonArray == true) {
                obj
            } else {
                return
            }

        val apiBaseUrls = jsonStringArray(bootstrap, "api_base_urls")
        if (apiBaseUrls.isNotEmpty()) {
            MmkvManager.encodeSettings(PREF_API_BASE_URLS, apiBaseUrls.joinToString("\n"))
        }

        val subscriptionBaseUrls = jsonStringArray(bootstrap, "subscription_base_urls")
        if (subscriptionBaseUrls.isNotEmpty()) {
            MmkvManager.encodeSettings(PREF_SUBSCRIPTION_BASE_URLS, subscriptionBaseUrls.joinToString("\n"))
        }
    }

    private fun jsonStringArray(obj: JsonObject, key: String): List<String> {
        val array = obj.get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        return array
            .mapNotNull { element ->
                element.asString
                    ?.trim()
                    ?.trimEnd('/')
                    ?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
            }
            .distinct()
    }

    private fun subscriptionUrlCandidates(subscriptionUrl: String): List<String> {
        val candidates = mutableListOf(subscriptionUrl)
        val parsed = runCatching { URI(subscriptionUrl) }.getOrNull() ?: return candidates
        val subscriptionPath = buildString {
            append(parsed.rawPath.orEmpty())
            if (!parsed.rawQuery.isNullOrBlank()) {
                append("?")
                append(parsed.rawQuery)
            }
        }
        if (subscriptionPath.isBlank()) return candidates

        val remembered = MmkvManager.decodeSettingsString(PREF_SUBSCRIPTION_BASE_URLS).orEmpty()
        val configuredBaseUrls = remembered.split(',', '\n')
            .map { it.trim().trimEnd('/') }
            .filter { it.startsWith("http://") || it.startsWith("https://") }

        configuredBaseUrls.forEach { baseUrl ->
            val next = "$baseUrl$subscriptionPath"
            if (!candidates.contains(next)) {
                candidates.add(next)
            }
        }

        return candidates
    }

    /**
     * Returns null for a body that does not parse or that is valid JSON but not an object, such as
     * an array or an empty body.
     */
    private fun parseJsonObject(text: String): JsonObject? {
        return runCatching {
            JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject
        }.getOrNull()
    }

    /**
     * Both helpers return an empty string when the reply or the field is missing.
     */
    private fun apiErrorCode(obj: JsonObject?): String {
        return obj?.get("error")?.asString.orEmpty()
    }

    private fun apiMessage(obj: JsonObject?): String {
        return obj?.get("message")?.asString.orEmpty()
    }

    /**
     * The first candidate is the last successful base URL when one is stored.
     */
    private fun mobileApiBaseUrl(): String? {
        return apiBaseUrlCandidates().firstOrNull()
    }

    /**
     * Spaces are ignored, so "123 456" counts as a code, while "12345" or "12a456" do not.
     */
    private fun isActivationCode(value: String): Boolean {
        val normalized = value.trim().replace(" ", "")
        return normalized.length == 6 && normalized.all { it.isDigit() }
    }
}
