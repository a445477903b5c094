package com.belvetec.ang.ui

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityActivationBinding
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.extension.toastSuccess
import com.belvetec.ang.handler.PaidVpnMobileManager
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivationActivity : BaseActivity() {
    companion object {
        const val EXTRA_FORCE_SHOW = "paidvpn.extra.FORCE_SHOW"
    }

    /**
     * Inflated on first access, which is the setContentView call in onCreate, so every later
     * binding use sees the same view tree.
     */
    private val binding by lazy { ActivityActivationBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setupPaidChrome()

        binding.btnCodeLogin.setOnClickListener { loginWithCode() }
        binding.btnOpenSite.setOnClickListener { openWebsite() }
        binding.btnOpenApp.setOnClickListener {
            openMain()
        }
        setupActivationCodeFormatter()
        // onResume calls this again, so access gained while the screen was in the background still
        // shows the open-app button.
        updateUi()
    }

    private fun setupPaidChrome() {
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // Clearing the light-status-bar flag with a bitwise and of its inverse keeps all other
        // visibility flags as they were.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        // The light-navigation-bar flag exists only from API 26, so it is cleared only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        }
    }

    override fun onResume() {
        super.onResume()
        updateUi()
    }

    private fun updateUi() {
        val hasAccess = PaidVpnMobileManager.hasActiveAccess()
        binding.btnOpenApp.visibility = if (hasAccess) View.VISIBLE else View.GONE
        binding.btnOpenApp.isEnabled = hasAccess
        binding.tvActivationStatus.text = if (hasAccess) getString(R.string.activation_success) else ""
    }

    private fun loginWithCode() {
        if (!ensureApiConfigured()) return

        // Digits only, so the dash added by the formatter is dropped: "123-456" becomes "123456"
        // and passes the length check.
        val code = binding.etActivationCode.text?.toString().orEmpty().filter { it.isDigit() }
        if (code.length != 6) {
            showStatusError(getString(R.string.activation_code_required))
            return
        }

        // Inputs are disabled before the request starts, so the code cannot be sent a second time
        // while activate is still running.
        setBusy(true, getString(R.string.activation_loading))

        // activate runs on the IO dispatcher; its result is handled on Main because views may only
        // be touched there, and lifecycleScope drops the work if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            val isActive = PaidVpnMobileManager.activate(this@ActivationActivity, code)

            withContext(Dispatchers.Main) {
                // setBusy(false) reads hasActiveAccess again, so the open-app button reflects the
                // state after activation.
                setBusy(false)
                if (isActive) {
                    binding.tvActivationStatus.text = getString(R.string.activation_success)
                    toastSuccess(R.string.activation_success)
                    openMain()
                } else {
                    showStatusError(getString(R.string.activation_failure))
                }
            }
        }
    }

    // Keeps the code field as up to six digits shown as "123-456".
    private fun setupActivationCodeFormatter() {
        binding.etActivationCode.addTextChangedListener(object : TextWatcher {
            private var formatting = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(editable: Editable?) {
                // replace below fires this listener again; the formatting flag makes that nested
                // call return at once.
                if (formatting || editable == null) return
                val raw = editable.toString().filter { it.isDigit() }.take(6)
                // Up to three digits stay as they are; "12345" becomes "123-45", and a pasted
                // "1234567" is cut to "123-456".
                val formatted = if (raw.length > 3) "${raw.take(3)}-${raw.drop(3)}" else raw
                // When the text already matches there is nothing to replace, which also ends the
                // re-entry without moving the cursor.
                if (editable.toString() == formatted) return

                formatting = true
                editable.replace(0, editable.length, formatted)
                // Rewriting the whole text would leave the cursor in the wrong place, so it is
                // moved to the end.
                binding.etActivationCode.setSelection(formatted.length)
                formatting = false
            }
        })
    }

    /**
     * An empty status leaves the current status text alone, as when busy mode ends after a result
     * was already shown.
     */
    private fun setBusy(isBusy: Boolean, status: String = "") {
        binding.etActivationCode.isEnabled = !isBusy
        binding.btnCodeLogin.isEnabled = !isBusy
        binding.btnOpenSite.isEnabled = !isBusy
        val hasAccess = PaidVpnMobileManager.hasActiveAccess()
        binding.btnOpenApp.visibility = if (hasAccess) View.VISIBLE else View.GONE
        // The button is enabled only when not busy and access is active, even if it is visible.
        binding.btnOpenApp.isEnabled = !isBusy && hasAccess
        if (status.isNotBlank()) {
            binding.tvActivationStatus.text = status
        }
        if (isBusy) {
            showLoading()
        } else {
            hideLoading()
        }
    }

    private fun ensureApiConfigured(): Boolean {
        // When the API is not configured, the user sees an error in both the status line and a
        // toast, and no request is sent.
        if (PaidVpnMobileManager.isMobileApiConfigured()) return true
        showStatusError(getString(R.string.activation_api_not_configured))
        return false
    }

    private fun showStatusError(message: String) {
        binding.tvActivationStatus.text = message
        toastError(message)
    }

    private fun openWebsite() {
        binding.tvActivationStatus.text = getString(R.string.activation_open_site_status)
        Utils.openUri(this, "https://activation.example")
    }

    private fun openMain() {
        // The extra asks MainActivity to refresh its access check, and finish removes this screen
        // from the back stack.
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_FORCE_ACCESS_REFRESH, true)
        )
        finish()
    }
}
