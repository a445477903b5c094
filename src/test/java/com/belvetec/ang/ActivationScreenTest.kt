/*
 * Robolectric tests of the activation screen and of MainActivity's access refresh. They run
 * against the API held by the standIn rule and check the requests it recorded. Each test starts
 * the screen the way the launcher would and drives its views through view binding. It then waits
 * for background work before reading status text, toasts, stored subscriptions and started
 * activities. Where a test needs access on or off without the API, it sets the expiry directly
 * through MmkvManager.
 */
package com.belvetec.ang

import android.content.Intent
import android.view.View
import com.belvetec.ang.databinding.ActivityActivationBinding
import com.belvetec.ang.databinding.LayoutTlsBinding
import com.belvetec.ang.databinding.MenuAdblockSwitchBinding
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.PaidVpnMobileManager
import com.belvetec.ang.ui.ActivationActivity
import com.belvetec.ang.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivationScreenTest {
    @get:Rule
    val standIn = ApiStandIn()
    /**
     * Read through the rule on each access, so the current test's API is always used.
     */
    private val api get() = standIn.api


    // As Android starts the app: the launcher activity that the manifest names.
    private fun launch(): ActivityController<ActivationActivity> {
        // Resolving the launcher intent checks what the manifest declares, not just that the class
        // exists.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(ActivationActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(ActivationActivity::class.java, intent).setup()
    }

    /**
     * The activity's layout root is the first child of the content frame; it is bound again on
     * each access.
     */
    private val ActivationActivity.binding get() = ActivityActivationBinding.bind(findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0))

    private fun status(activity: ActivationActivity) = activity.binding.tvActivationStatus.text.toString()

    @Test
    fun launcherOpensActivationScreenWithTheApplication() {
        // The manifest must name AngApplication, and its onCreate must already have initialized
        // MMKV, whose directory the next line checks.
        assertTrue(app is AngApplication)
        assertTrue(java.io.File(app.filesDir, "mmkv").isDirectory)
        val activity = launch().get()
        assertEquals(app.getString(R.string.activation_title), activity.binding.tvActivationTitle.text.toString())
        // Without active access, the open-app button stays hidden.
        assertEquals(View.GONE, activity.binding.btnOpenApp.visibility)
    }

    @Test
    fun codeFieldKeepsSixDigitsWithADash() {
        val field = launch().get().binding.etActivationCode
        // Non-digits are dropped, the digits are cut to six, and a dash goes after the third, so
        // 12-34 5678 gives 123-456.
        field.setText("12-34 5678")
        assertEquals("123-456", field.text.toString())
        field.setText("123")
        // Three digits or fewer get no dash.
        assertEquals("123", field.text.toString())
    }

    @Test
    fun shortCodeShowsItsErrorAndSendsNothing() {
        val activity = launch().get()
        // Five digits, one short of a full code.
        activity.binding.etActivationCode.setText("12345")
        activity.binding.btnCodeLogin.performClick()
        assertEquals(app.getString(R.string.activation_code_required), status(activity))
        assertEquals(app.getString(R.string.activation_code_required), ShadowToast.getTextOfLatestToast())
        // Validation fails before any request reaches the API.
        assertTrue(api.requests.isEmpty())
    }

    @Test
    fun paidCodeActivatesAndOpensMain() {
        val code = api.payActivationCode()
        val activity = launch().get()
        // Digits are appended one at a time, as typing would, so the formatting is checked while
        // the code is entered.
        code.forEach { activity.binding.etActivationCode.append(it.toString()) }
        assertEquals("${code.take(3)}-${code.drop(3)}", activity.binding.etActivationCode.text.toString())
        activity.binding.btnCodeLogin.performClick()
        // Activation runs off the main thread; the status leaves its loading text once activation
        // ends.
        waitUntil { status(activity) != app.getString(R.string.activation_loading) }

        assertEquals(app.getString(R.string.activation_success), status(activity))
        assertEquals(app.getString(R.string.activation_success), ShadowToast.getTextOfLatestToast())
        // Activation stores a subscription named PAID with three servers and selects the first
        // one.
        val subscription = MmkvManager.decodeSubscriptions().single { it.subscription.remarks == "PAID" }
        val servers = MmkvManager.decodeServerList(subscription.guid)
        assertEquals(3, servers.size)
        assertEquals(servers.first(), MmkvManager.getSelectServer())
        assertEquals("nl1.vpn.test", MmkvManager.decodeServerConfig(servers.first())!!.server)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // MainActivity is told to refresh access, and the activation screen finishes, so pressing
        // back does not return to it.
        assertTrue(next.getBooleanExtra("paidvpn.extra.FORCE_ACCESS_REFRESH", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedCodeShowsFailure() {
        val activity = launch().get()
        // A code the API was never paid for.
        activity.binding.etActivationCode.setText("654321")
        activity.binding.btnCodeLogin.performClick()
        waitUntil { status(activity) != app.getString(R.string.activation_loading) }
        assertEquals(app.getString(R.string.activation_failure), status(activity))
        assertFalse(PaidVpnMobileManager.hasActiveAccess())
        // No activity starts after a failure.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun openSiteShowsStatusAndOpensBrowser() {
        val activity = launch().get()
        activity.binding.btnOpenSite.performClick()
        // The status changes before the browser opens.
        assertEquals(app.getString(R.string.activation_open_site_status), status(activity))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://activation.example", browser.dataString)
    }

    @Test
    fun openAppShowsOnlyWithActiveAccessReadOnResume() {
        val controller = launch()
        val activity = controller.get()
        assertEquals(View.GONE, activity.binding.btnOpenApp.visibility)

        // The expiry is in epoch seconds; a value one hour ahead counts as active.
        MmkvManager.encodeSettings("paidvpn_mobile_active_until", System.currentTimeMillis() / 1000L + 3600)
        // Visibility is recomputed on resume, so the button appears only after a pause and resume.
        controller.pause().resume()
        assertEquals(View.VISIBLE, activity.binding.btnOpenApp.visibility)
        activity.binding.btnOpenApp.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("paidvpn.extra.FORCE_ACCESS_REFRESH", false))
    }

    @Test
    fun mainRefreshesAccessAndShowsTheSelectedServer() {
        assertTrue(PaidVpnMobileManager.activate(app, api.payActivationCode()))
        // Setting the expiry to zero makes access inactive until MainActivity's refresh restores
        // it from the API.
        MmkvManager.encodeSettings("paidvpn_mobile_active_until", 0L)
        val intent = Intent(app, MainActivity::class.java).putExtra("paidvpn.extra.FORCE_ACCESS_REFRESH", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Both the restored access and the config request must be seen before the screen is
        // checked.
        waitUntil { PaidVpnMobileManager.hasActiveAccess() && api.requests.contains("GET /api/mobile/v1/config") }
        // Waits for the main-thread redraw posted after the refresh.
        waitUntil { shadowOf(android.os.Looper.getMainLooper()).isIdle }
        // The TextView is child 0 because the spinner is added after it.
        val text = (activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.widget.TextView).text
        assertEquals("PAID\nnl1.vpn.test:443", text.toString())
    }

    @Test
    fun viewBindingsInflateTheirLayouts() {
        val inflater = launch().get().layoutInflater
        assertEquals(R.id.tv_activation_title, ActivityActivationBinding.inflate(inflater).tvActivationTitle.id)
        assertEquals(R.id.sp_stream_security, LayoutTlsBinding.inflate(inflater).spStreamSecurity.id)
        val switch = MenuAdblockSwitchBinding.inflate(inflater)
        // The switch layout's root view is the switch itself.
        assertTrue(switch.root === switch.switchAdblock)
    }
}
