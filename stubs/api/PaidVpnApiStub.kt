/*
 * Stand-in for the Paid VPN mobile API server, which cannot be had here. It runs on the JDK's HTTP
 * server, bound to 127.0.0.1 on a free port, and answers every /api/mobile/v1 path that the app
 * calls, the subscription URL it hands out (base64 of the share links in servers.txt beside this
 * file), the routing asset it names and the update APK. Every answer is computed from its state:
 * tokens it issued, install ids it saw, orders, payments, reports and contact messages.
 *
 * It holds no valid code, account or promo code and marks nothing paid: by default it refuses every
 * code, login and promo code, answers the demo with a pending order and keeps orders unpaid. Only
 * a test's own call to a pay* member records a payment; from then on it honours it.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

class PaidVpnApiStub : AutoCloseable {
    private class Access(var activeUntil: Long, var adblock: Boolean = false)
    private class Grant(val days: Int, var installId: String? = null)
    private class Account(val password: String, val activeUntil: Long)
    private class Order(val id: String, val installId: String, var activeUntil: Long = 0L)
    private class Release(val version: String, val versionCode: Int, val channel: String, val notes: String)
    private class Reply(val status: Int, val obj: JsonObject)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val servers = File("stubs/api/servers.txt").readLines().filter { it.isNotBlank() }
    private val releases = listOf(
        Release("0.2.2", 4000045, "stable", "Текущая версия"),
        Release("0.2.3-beta1", 4000046, "beta", "Бета: быстрее подключение")
    )
    private val accessByInstall = ConcurrentHashMap<String, Access>()
    private val installByToken = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, Grant>()
    private val accounts = ConcurrentHashMap<String, Account>()
    private val promoCodes = ConcurrentHashMap<String, Int>()
    private val orders = ConcurrentHashMap<String, Order>()
    private val telegramBindCodes = ConcurrentHashMap<String, String>()

    /** Every request ("POST /api/mobile/v1/activate"), every report as sent, every contact message. */
    val requests = CopyOnWriteArrayList<String>()
    val reports = CopyOnWriteArrayList<JsonObject>()
    val contactMessages = CopyOnWriteArrayList<JsonObject>()
    /** Every bearer token that came with a request. */
    val tokens = CopyOnWriteArrayList<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    //region Payments: only a test's own call makes one

    /** A paid activation code giving [days] of access to the first install that uses it. */
    fun payActivationCode(days: Int = 30): String {
        var code: String
        do {
            code = Random.nextInt(0, 1_000_000).toString().padStart(6, '0')
        } while (codes.putIfAbsent(code, Grant(days)) != null)
        return code
    }

    fun payAccount(email: String, password: String, days: Int = 30) {
        accounts[email.lowercase()] = Account(password, now() + days * DAY)
    }

    /** A paid promo code, good once, adding [days] of access. */
    fun payPromoCode(days: Int = 7): String {
        val code = "PROMO-" + UUID.randomUUID().toString().take(8).uppercase()
        promoCodes[code] = days
        return code
    }

    /** Marks an order that the app placed paid, with [days] of access. */
    fun payOrder(orderId: String, days: Int = 3) {
        val order = orders[orderId] ?: throw IllegalArgumentException("No order $orderId")
        order.activeUntil = now() + days * DAY
    }

    //endregion

    override fun close() {
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        requests.add("${exchange.requestMethod} $path")
        val body = if (exchange.requestMethod == "POST") {
            exchange.requestBody.readBytes().toString(Charsets.UTF_8).let { JsonParser.parseString(it).asJsonObject }
        } else {
            JsonObject()
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        token?.let { tokens.add(it) }
        val installId = body.get("install_id")?.asString ?: exchange.requestHeaders.getFirst("X-Install-Id").orEmpty()
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

        when {
            path.startsWith("/sub/") -> {
                val install = installByToken[path.removePrefix("/sub/")]
                if (install == null || !isActive(install)) {
                    sendBytes(exchange, 403, "forbidden".toByteArray())
                } else {
                    val links = servers.joinToString("\n").toByteArray()
                    sendBytes(exchange, 200, Base64.getEncoder().encode(links))
                }
            }
            path == "/assets/geosite.dat" -> sendBytes(exchange, 200, geoData())
            path == "$API/app/download" -> {
                val release = releases.firstOrNull { it.version == query["version"] }
                if (release == null) sendBytes(exchange, 404, ByteArray(0)) else sendBytes(exchange, 200, apk(release))
            }
            else -> {
                val reply = route(exchange.requestMethod, path.removePrefix(API), body, token, installId, query)
                sendBytes(exchange, reply.status, reply.obj.toString().toByteArray())
            }
        }
    }

    private fun route(
        method: String,
        path: String,
        body: JsonObject,
        token: String?,
        installId: String,
        query: Map<String, String>
    ): Reply = when ("$method $path") {
        "POST /activate" -> activate(installId, body.get("activation_code")?.asString.orEmpty())
        "POST /login" -> login(installId, body.get("email")?.asString.orEmpty(), body.get("password")?.asString.orEmpty())
        "POST /restore" -> if (accessByInstall.containsKey(installId)) {
            Reply(200, accessResponse(installId))
        } else {
            error(404, "access_not_found", "Доступ для этого устройства не найден")
        }
        "POST /demo" -> demo(installId)
        "POST /promo" -> promo(installId, body.get("promo_code")?.asString.orEmpty())
        "POST /developer/contact" -> {
            contactMessages.add(body.deepCopy().apply { addProperty("authorized", token != null && installByToken.containsKey(token)) })
            Reply(200, JsonObject().apply { addProperty("ok", true) })
        }
        "POST /telegram/bind" -> {
            val bindCode = telegramBindCodes.getOrPut(installId) { UUID.randomUUID().toString().take(12) }
            Reply(200, JsonObject().apply { addProperty("telegram_url", "https://t.me/paid_vpn_stub_bot?start=$bindCode") })
        }
        "POST /adblock/request" -> withToken(token) { install -> requestAdblock(install) }
        "GET /me" -> withToken(token) { install -> Reply(200, accessState(install)) }
        "GET /config" -> withToken(token) { install ->
            if (isActive(install)) Reply(200, accessResponse(install, token)) else error(402, "access_expired", "Доступ закончился")
        }
        "POST /reports" -> {
            reports.add(body)
            Reply(200, JsonObject().apply {
                addProperty("ok", true)
                addProperty("report_id", "report-${reports.size}")
            })
        }
        "GET /app/latest" -> latestRelease(query["channel"] ?: "stable")
        else -> if (method == "GET" && path.startsWith("/orders/")) {
            order(path.removePrefix("/orders/"), installId)
        } else {
            error(404, "not_found", "Нет такого метода")
        }
    }

    private fun activate(installId: String, code: String): Reply {
        val grant = codes[code] ?: return error(404, "activation_code_invalid", "Код не найден или не оплачен")
        synchronized(grant) {
            if (grant.installId != null && grant.installId != installId) {
                return error(409, "activation_code_used", "Код уже использован на другом устройстве")
            }
            if (grant.installId == null) {
                grant.installId = installId
                extendAccess(installId, grant.days)
            }
        }
        return Reply(200, accessResponse(installId))
    }

    private fun login(installId: String, email: String, password: String): Reply {
        val account = accounts[email.lowercase()]
        if (account == null || account.password != password) {
            return error(401, "invalid_credentials", "Неверный e-mail или пароль")
        }
        accessByInstall.getOrPut(installId) { Access(0L) }.activeUntil = account.activeUntil
        return Reply(200, accessResponse(installId))
    }

    private fun demo(installId: String): Reply {
        val order = orders.values.firstOrNull { it.installId == installId }
            ?: Order("order-" + UUID.randomUUID().toString().take(8), installId).also { orders[it.id] = it }
        if (order.activeUntil > 0L) {
            return paidOrderReply(order)
        }
        return Reply(200, JsonObject().apply {
            addProperty("error", "order_pending")
            addProperty("message", "Демо-доступ откроется после подтверждения заказа")
            add("order", orderJson(order))
        })
    }

    private fun order(orderId: String, installId: String): Reply {
        val order = orders[orderId]?.takeIf { it.installId == installId }
            ?: return error(404, "order_not_found", "Заказ не найден")
        if (order.activeUntil == 0L) {
            return Reply(200, JsonObject().apply { add("order", orderJson(order)) })
        }
        return paidOrderReply(order)
    }

    private fun paidOrderReply(order: Order): Reply {
        val access = accessByInstall.getOrPut(order.installId) { Access(0L) }
        access.activeUntil = maxOf(access.activeUntil, order.activeUntil)
        return Reply(200, accessResponse(order.installId).apply { add("order", orderJson(order)) })
    }

    private fun promo(installId: String, code: String): Reply {
        val days = promoCodes.remove(code) ?: return error(404, "promo_code_invalid", "Промокод не найден")
        extendAccess(installId, days)
        return Reply(200, accessResponse(installId))
    }

    private fun requestAdblock(installId: String): Reply {
        if (!isActive(installId)) return error(402, "access_expired", "Доступ закончился")
        accessByInstall.getValue(installId).adblock = true
        return Reply(200, JsonObject().apply {
            add("features", features(installId))
            addProperty("message", "Блокировка рекламы включена")
        })
    }

    private fun latestRelease(channel: String): Reply {
        val release = releases.lastOrNull { it.channel == channel } ?: releases.first()
        return Reply(200, JsonObject().apply {
            addProperty("ok", true)
            addProperty("version", release.version)
            addProperty("version_code", release.versionCode)
            addProperty("download_url", "$baseUrl$API/app/download?version=${release.version}")
            addProperty("release_notes", release.notes)
            addProperty("channel", release.channel)
        })
    }

    private fun withToken(token: String?, reply: (String) -> Reply): Reply {
        val installId = token?.let { installByToken[it] } ?: return error(401, "token_invalid", "Войдите снова")
        return reply(installId)
    }

    private fun extendAccess(installId: String, days: Int) {
        val access = accessByInstall.getOrPut(installId) { Access(0L) }
        access.activeUntil = maxOf(access.activeUntil, now()) + days * DAY
    }

    private fun isActive(installId: String) = (accessByInstall[installId]?.activeUntil ?: 0L) > now()

    private fun accessState(installId: String): JsonObject {
        val activeUntil = accessByInstall[installId]?.activeUntil ?: 0L
        return JsonObject().apply {
            addProperty("user_id", installId)
            addProperty("status", if (activeUntil > now()) "active" else "expired")
            addProperty("active_until", activeUntil)
            add("features", features(installId))
        }
    }

    // A new token unless one is given; the subscription, routing assets and this server's address.
    private fun accessResponse(installId: String, token: String? = null): JsonObject {
        val accessToken = token ?: UUID.randomUUID().toString().also { installByToken[it] = installId }
        return accessState(installId).apply {
            addProperty("access_token", accessToken)
            addProperty("token_expires_at", now() + 30 * DAY)
            addProperty("subscription_url", "$baseUrl/sub/$accessToken")
            add("routing_assets", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("name", "geosite.dat")
                    addProperty("url", "$baseUrl/assets/geosite.dat")
                })
            })
            add("bootstrap", JsonObject().apply {
                add("api_base_urls", JsonArray().apply { add(baseUrl) })
                add("subscription_base_urls", JsonArray().apply { add(baseUrl) })
            })
        }
    }

    private fun features(installId: String) = JsonObject().apply {
        val enabled = accessByInstall[installId]?.adblock == true
        add("adblock", JsonObject().apply {
            addProperty("enabled", enabled)
            addProperty("status", if (enabled) "enabled" else "available")
            addProperty("message", if (enabled) "Реклама блокируется" else "Можно запросить блокировку рекламы")
        })
    }

    private fun orderJson(order: Order) = JsonObject().apply {
        addProperty("public_id", order.id)
        addProperty("status", if (order.activeUntil > 0L) "paid" else "pending")
    }

    private fun error(status: Int, code: String, message: String) = Reply(status, JsonObject().apply {
        addProperty("error", code)
        addProperty("message", message)
    })

    private fun sendBytes(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    // Domain lists are not real geo data: 4 KiB of entries that fill the file the app checks.
    private fun geoData(): ByteArray =
        (0 until 256).joinToString("\n") { "domain:ads$it.stub.test" }.toByteArray().copyOf(4096)

    // A zip, as an APK is, naming its version.
    private fun apk(release: Release): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("version.txt"))
            // Unlike a real APK, this archive holds only this text entry, with no
            // AndroidManifest.xml, no classes.dex and no signature, so Android's package installer
            // would refuse to install it.
            zip.write("${release.version} (${release.versionCode})".toByteArray())
            zip.closeEntry()
        }
        return bytes.toByteArray()
    }

    private fun now() = System.currentTimeMillis() / 1000L

    private companion object {
        const val API = "/api/mobile/v1"
        const val DAY = 86_400L
    }
}
