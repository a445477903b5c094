/*
 * Gives activities an indeterminate spinner centred over their content. The spinner is created on
 * first use and shown or hidden on the main thread through showLoading and hideLoading.
 */
package com.belvetec.ang.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    // Laid over the content the first time it is needed, centred.
    private val loadingView by lazy {
        ProgressBar(this).apply {
            isIndeterminate = true
            // The first use must come after setContentView. The spinner then lies on top of the
            // layout and after it among the children, which leaves the layout at child 0.
            findViewById<FrameLayout>(android.R.id.content)?.addView(
                this,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }
    }

    fun showLoading() {
        loadingView.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loadingView.visibility = View.GONE
    }
}
