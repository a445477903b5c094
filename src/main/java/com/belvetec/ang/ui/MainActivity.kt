/*
 * Shows the selected server's remarks and host:port. When started with EXTRA_FORCE_ACCESS_REFRESH,
 * it first shows the stored values, refreshes access through PaidVpnMobileManager on an IO thread,
 * and then redraws on the main thread. The text view is the whole content, and tests read it as
 * child 0.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.PaidVpnMobileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : BaseActivity() {
    companion object {
        const val EXTRA_FORCE_ACCESS_REFRESH = "paidvpn.extra.FORCE_ACCESS_REFRESH"
    }

    /**
     * setPadding takes pixels, so the padding is 48 pixels on each side.
     */
    private val serverView by lazy { TextView(this).apply { setPadding(48, 48, 48, 48) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(serverView)
        // The stored values are shown at once, so the screen is not empty while a refresh runs.
        showSelectedServer()

        if (intent.getBooleanExtra(EXTRA_FORCE_ACCESS_REFRESH, false)) {
            showLoading()
            // lifecycleScope cancels the work when the activity is destroyed, so the redraw does
            // not reach a dead view.
            lifecycleScope.launch(Dispatchers.IO) {
                PaidVpnMobileManager.refreshAccessFromApi(this@MainActivity)
                // Views may only be touched on the main thread, hence the switch back.
                withContext(Dispatchers.Main) {
                    hideLoading()
                    showSelectedServer()
                }
            }
        }
    }

    private fun showSelectedServer() {
        val endpoint = PaidVpnMobileManager.selectedServerEndpoint()
        val profile = MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it) }
        // Both the endpoint and the stored profile must exist; if either is missing, the no-server
        // text is shown.
        serverView.text = if (endpoint == null || profile == null) {
            getString(R.string.main_no_server)
        } else {
            "${profile.remarks}\n${endpoint.host}:${endpoint.port}"
        }
    }
}
