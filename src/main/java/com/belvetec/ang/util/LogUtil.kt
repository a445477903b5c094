/*
 * Thin wrappers over android.util.Log at info, warning and error level; the error call can carry a
 * throwable.
 */
package com.belvetec.ang.util

import android.util.Log

object LogUtil {
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }
}
