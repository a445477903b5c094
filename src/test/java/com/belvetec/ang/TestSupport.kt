package com.belvetec.ang

import android.app.Application
import android.os.Looper
import com.belvetec.ang.handler.MmkvManager
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PaidVpnApiStub

val app: Application get() = RuntimeEnvironment.getApplication()

// The API stand-in for each test, with the app pointed at it as every run is.
class ApiStandIn : ExternalResource() {
    lateinit var api: PaidVpnApiStub

    override fun before() {
        api = PaidVpnApiStub()
        MmkvManager.encodeSettings("paidvpn_mobile_api_base_url", api.baseUrl)
    }

    override fun after() = api.close()
}

// Clears the remembered API address and routes plain HTTP to the built-in fallback addresses to the
// stand-in, as a proxy on the way would, while the block runs.
fun <T> viaPlainHttpFallbacks(api: PaidVpnApiStub, block: () -> T): T {
    MmkvManager.removeSettings("paidvpn_mobile_api_base_url")
    System.setProperty("http.proxyHost", "127.0.0.1")
    System.setProperty("http.proxyPort", api.baseUrl.substringAfterLast(':'))
    try {
        return block()
    } finally {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }
}

// Runs the main looper until the condition holds, for 20 s at most.
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
