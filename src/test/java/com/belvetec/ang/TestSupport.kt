package com.belvetec.ang

import android.app.Application
import android.os.Looper
import com.belvetec.ang.handler.MmkvManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PaidVpnApiStub

val app: Application get() = RuntimeEnvironment.getApplication()

// The API stand-in, with the app pointed at it as every run is.
fun startApi(): PaidVpnApiStub =
    PaidVpnApiStub().also { MmkvManager.encodeSettings("paidvpn_mobile_api_base_url", it.baseUrl) }

// Runs the main looper until the condition holds, for 20 s at most.
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
