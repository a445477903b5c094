/*
 * Stand-in for the Android host: starts the app under Robolectric as a phone would, from the
 * manifest's launcher intent with its Application, the API stand-in running and the setting
 * paidvpn_mobile_api_base_url pointed at it, and prints what the activation screen shows. With
 * -Dcode=NNNNNN it types that code, taps "log in with code" and shows the stand-in's answer; it buys
 * nothing, so the stand-in refuses the code. Run it with the README's start command.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        PaidVpnApiStub().use { api ->
            MmkvManager.encodeSettings("paidvpn_mobile_api_base_url", api.baseUrl)
            val app = RuntimeEnvironment.getApplication()
            println("Application: ${app.javaClass.name}; API stand-in at ${api.baseUrl}")
            val activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

            val code = System.getProperty("code") ?: return
            println("Typing $code and tapping \"${activity.requireViewById<TextView>(R.id.btn_code_login).text}\"")
            activity.requireViewById<EditText>(R.id.et_activation_code).setText(code)
            activity.requireViewById<View>(R.id.btn_code_login).performClick()
            val status = activity.requireViewById<TextView>(R.id.tv_activation_status)
            idleWhile { status.text.toString() == app.getString(R.string.activation_loading) }
            show(activity)
        }
    }

    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { show(it) }
    }

    private fun idleWhile(busy: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        do {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        } while (busy() && System.currentTimeMillis() < deadline)
    }

    // Every visible text on the screen, one a line.
    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName} ==")
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) println("  ${view.javaClass.simpleName}: ${view.text}")
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
    }
}
